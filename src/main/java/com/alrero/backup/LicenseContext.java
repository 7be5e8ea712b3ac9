package com.alrero.backup;

/**
 * What a licence was issued for: machine serial, licence key and vendor, with its trial and
 * offline state.
 */
public final class LicenseContext
{
	private final String machineSerial;
	private final String licenseKey;
	private final String vendorName;
	private final boolean trialMode;
	private final boolean offlineMode;

	public LicenseContext(String machineSerial, String licenseKey, String vendorName, boolean trialMode, boolean offlineMode)
	{
		this.machineSerial = machineSerial;
		this.licenseKey = licenseKey;
		this.vendorName = vendorName;
		this.trialMode = trialMode;
		this.offlineMode = offlineMode;
	}

	public final String getMachineSerial()
	{
		return machineSerial;
	}

	public final String getLicenseKey()
	{
		return licenseKey;
	}

	public final String getVendorName()
	{
		return vendorName;
	}

	public final boolean isTrialMode()
	{
		return trialMode;
	}

	public final boolean isOfflineMode()
	{
		return offlineMode;
	}
}
