package com.alrero.backup;

import java.util.ArrayList;

/**
 * A licence of this client: who holds it (machine serial and licence key), whether it is a trial
 * and whether it was checked by the licence server, and the quota of each licensed module.
 */
public abstract class License
{
	private final LicenseContext context;
	private final ArrayList<ModuleQuota> entries;

	protected License(LicenseContext context, ArrayList<ModuleQuota> entries)
	{
		this.context = context;
		this.entries = entries != null ? entries : new ArrayList<ModuleQuota>();
	}

	public abstract int getLicenseType();

	public abstract String getProductName();

	public final String getMachineSerial()
	{
		return context.getMachineSerial();
	}

	public final String getLicenseKey()
	{
		return context.getLicenseKey();
	}

	public final String getVendorName()
	{
		return context.getVendorName();
	}

	public final boolean isTrialMode()
	{
		return context.isTrialMode();
	}

	/**
	 * True when the licence was not confirmed by the licence server.
	 */
	public final boolean isOfflineMode()
	{
		return context.isOfflineMode();
	}

	/**
	 * The quota of a module, 0 when the licence does not cover it.
	 */
	public final long getQuota(long moduleId)
	{
		for (ModuleQuota entry : entries)
		{
			if (entry.getModuleId() == moduleId)
				return entry.getQuota();
		}
		return 0L;
	}
}
