package com.alrero.backup;

import java.util.ArrayList;

/**
 * A licence group whose module quotas are fixed by the class: subclasses add their quotas to
 * entries once, when the class is loaded.
 */
public abstract class VerifySettingsManager extends License
{
	protected static final ArrayList<ModuleQuota> entries = new ArrayList<ModuleQuota>();

	protected VerifySettingsManager(LicenseContext context)
	{
		super(context, entries);
	}
}
