package com.alrero.backup;

import com.ixdaria.afc.lic.bean.ResponseModuleUsage;

import java.util.ArrayList;

/**
 * The module usage is over the quota; jobs still run under the licence it carries.
 */
public class ModuleUsageOverflowException extends ModuleUsageException
{
	public ModuleUsageOverflowException(String message, License license, ArrayList<ResponseModuleUsage> moduleUsages)
	{
		super(message, license, moduleUsages);
	}

	/**
	 * The licence whose module usage overflowed.
	 */
	public final License getModuleUsage()
	{
		return getLicense();
	}
}
