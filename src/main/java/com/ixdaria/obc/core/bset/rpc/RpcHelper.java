package com.ixdaria.obc.core.bset.rpc;

/**
 * Helper that sends requests to the backup server.
 */
public class RpcHelper
{
	public RpcHelper()
	{
	}
}
