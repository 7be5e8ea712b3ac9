package com.alrero.backup;

/**
 * The origin of an IP address.
 */
public enum IpAddressOriginType {
	/** Non-initialized value. */
	Null, 

	/** An IP address provided by the caller. */
	Custom, 

	/** Fixed IP address. */
	Fixed, 

	/** An IP address is built by using a prefix plus the local MAC address. */
	Prefix, 

	/** Unknown configuration. */
	Unknown, 

	/** An IP address provided by vSphere. */
	VM;

	/**
	 * Ordinal lookup; VM is last at 5, so appending keeps existing ordinals valid.
	 */
	public static IpAddressOriginType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	/**
	 * Held privately so callers cannot alter the shared lookup array.
	 */
	private static final IpAddressOriginType[] constants = IpAddressOriginType.values().clone();
}
