package com.alrero.backup;

/**
 *  Enum for ResourcePoolScope
 *
 *  The resource pool scope.
 */
public enum ResourcePoolScope
{
	Null,
	Base,
	Host,
	Level,
	Resources;

	/**
	 * The order matches the declaration, so index 0 is Null and index 4 is Resources.
	 */
	private static final ResourcePoolScope[] constants = new ResourcePoolScope[]{Null, Base, Host, Level, Resources}.clone();

	/**
	 * An index outside 0..4 throws ArrayIndexOutOfBoundsException.
	 */
	public static ResourcePoolScope fromIndex(short idx)
	{
		return constants[idx];
	}
}
