package com.alrero.backup;

import com.ixdaria.afc.lic.bean.ResponseModuleUsage;

import java.util.ArrayList;

/**
 * The backup sets use more of a module than the licence grants. The licence itself is valid.
 */
public class ModuleUsageException extends LicenseException
{
	private final ArrayList<ResponseModuleUsage> moduleUsages;
	private boolean shown = false;

	public ModuleUsageException(String message, License license, ArrayList<ResponseModuleUsage> moduleUsages)
	{
		super(message, license);
		this.moduleUsages = moduleUsages != null ? moduleUsages : new ArrayList<ResponseModuleUsage>();
	}

	public final ArrayList<ResponseModuleUsage> getModuleUsages()
	{
		return moduleUsages;
	}

	public final void markShown()
	{
		shown = true;
	}
}
