package com.alrero.backup;

/**
 * Specifies the types of configuration describing a network device.
 */
public enum NetworkConfigType {
	/** Non-initialized value. */
	Null, 

	/** Settings that are supplied by the caller must be used. */
	Custom, 

	/** The caller needs to get the settings from a DHCP server. */
	Dhcp, 

	/** Fixed configuration. */
	Fixed, 

	/** Unknown configuration. */
	Unknown;

	/**
	 * Decodes a stored ordinal by position, so new constants must be appended, never inserted or
	 * reordered.
	 */
	public static NetworkConfigType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	/**
	 * Cached copy of values() so each lookup avoids allocating a fresh array.
	 */
	private static final NetworkConfigType[] constants = NetworkConfigType.values().clone();
}
