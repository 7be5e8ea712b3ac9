package com.ixdaria.afc.util;

/**
 * Runtime helper of the database back-ends; an instance holds no state.
 */
public final class RuntimeUtil
{
	public RuntimeUtil()
	{
	}
}
