package com.alrero.backup;

/**
 *  Enum for VmHostScope
 *
 *  The VM host scope.
 */
public enum VmHostScope
{
	Null,
	Base,
	Host,
	Vm;

	/**
	 * The order matches the declaration, so index 0 is Null and index 3 is Vm.
	 */
	private static final VmHostScope[] constants = new VmHostScope[]{Null, Base, Host, Vm}.clone();

	/**
	 * An index outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	public static VmHostScope fromIndex(short idx)
	{
		return constants[idx];
	}
}
