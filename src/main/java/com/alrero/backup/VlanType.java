package com.alrero.backup;

/**
 * Kind of VLAN spec of a distributed switch port setting, as tagged in a serialized switch config. The tag is the ordinal, so
 * the order must not change.
 */
public enum VlanType {
	Null,
	Pvlan,
	TrunkVlan,
	VlanId,
	Base;

	/**
	 * Positional decode of a stored tag; a negative tag (no value) gives Null.
	 */
	public static VlanType fromCode(short code) {
		return code < 0 ? Null : constants[code];
	}

	private static final VlanType[] constants = VlanType.values().clone();
}
