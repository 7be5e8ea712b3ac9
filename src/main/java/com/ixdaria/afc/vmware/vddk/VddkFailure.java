package com.ixdaria.afc.vmware.vddk;

/**
 * Throwed when fail to communicate with VDDK (Virtual Disk Development Kit).
 *
 * @see com.ixdaria.afc.vmware.vddk.VddkSession
 */
public final class VddkFailure extends VddkException2
{

	public VddkFailure(String msg)
	{
		super(msg);
	}

	public VddkFailure(String msg, Exception e)
	{
		super(msg, e);
	}
}
