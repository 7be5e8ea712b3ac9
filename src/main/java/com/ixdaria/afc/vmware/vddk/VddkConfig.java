package com.ixdaria.afc.vmware.vddk;

public final class VddkConfig
{
	public static final boolean disabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.vddk.disable"));
	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.vddk.debug"));
	public static final String confPath  = System.getProperty("com.ixdaria.afc.vmware.vddk.conf");
	public static final boolean staging = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.vddk.staging"));
	/**
	 * When set, each changed disk entry opens its own VDDK stream instead of registering one with
	 * the backup job.
	 */
	public static final boolean directMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.vddk.direct"));
}
