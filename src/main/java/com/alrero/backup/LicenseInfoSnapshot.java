package com.alrero.backup;

import com.ixdaria.afc.lic.LicModuleConstant.Module;

/**
 * What a licence grants, taken at one moment for display: its key and which modules it covers.
 */
public final class LicenseInfoSnapshot
{
	private final License license;

	public LicenseInfoSnapshot(License license)
	{
		this.license = license;
	}

	public final String getLicenseKey()
	{
		return license != null ? license.getLicenseKey() : "";
	}

	private boolean isEnabled(Module module)
	{
		return license != null && license.getQuota(module.getId()) > 0;
	}

	public final boolean isBasicEnabled()
	{
		return isEnabled(Module.BASIC);
	}

	public final boolean isDominoEnabled()
	{
		return isEnabled(Module.DOMINO);
	}

	public final boolean isNotesEnabled()
	{
		return isEnabled(Module.NOTES);
	}

	public final boolean isMsExchangeEnabled()
	{
		return isEnabled(Module.MSEX);
	}

	public final boolean isMsvmEnabled()
	{
		return isEnabled(Module.MSVM);
	}

	public final boolean isMssqlEnabled()
	{
		return isEnabled(Module.MSSQL);
	}

	/**
	 * The number of VMware hosts the licence covers; Integer.MAX_VALUE stands for no limit.
	 */
	public final long getVmwareHostCount()
	{
		return license != null ? license.getQuota(Module.VMWARE.getId()) : 0L;
	}

	public final boolean isWinSysEnabled()
	{
		return isEnabled(Module.WIN_SYS);
	}

	public final boolean isMysqlEnabled()
	{
		return isEnabled(Module.MYSQL);
	}

	public final boolean isOracleEnabled()
	{
		return isEnabled(Module.ORACLE);
	}

	public final boolean isVmwareEnabled()
	{
		return isEnabled(Module.VMWARE);
	}
}
