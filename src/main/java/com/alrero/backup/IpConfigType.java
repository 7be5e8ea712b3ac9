package com.alrero.backup;

/**
 * Specifies the types of configurations which apply to each IP address.
 */
public enum IpConfigType {
	/** Non-initialized value. */
	Null, 

	/** Acquired by an &quot;auto-configed&quot; mechanism. */
	Auto, 

	/** Uses settings provided by the caller. */
	Custom, 

	/** Use a DHCP server. */
	Dhcp, 

	/** Fixed configuration. */
	Fixed, 

	/** Use IPv6 stateless auto configuration. */
	Stateless, 

	/** Unknown configuration. */
	Unknown;

	/**
	 * Decodes a stored ordinal; a value outside 0 to 6 throws ArrayIndexOutOfBoundsException
	 * rather than returning null.
	 */
	public static IpConfigType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	/**
	 * Cached once so decoding does not clone values() on every call.
	 */
	private static final IpConfigType[] constants = IpConfigType.values().clone();
}
