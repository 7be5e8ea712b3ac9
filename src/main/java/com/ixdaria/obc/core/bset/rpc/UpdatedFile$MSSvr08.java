/*
 * Sends updated-file requests under the path from getWinServer2008Path. It reuses the UpdatedFile
 * constructor and parameters unchanged, so only the address built by getStubURI differs.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

public class UpdatedFile$MSSvr08 extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
{	
	public UpdatedFile$MSSvr08(String osName, String oArch, String user, String type, int queuePriority,
								ProjectInfo info)
	{
		super(osName, oArch, user, type, queuePriority, info);
	}
	
	public String getStubURI()
	{
		return (projectInfo.getConstant().getWinServer2008Path() + "UpdatedFile." + Edition.obcName) + getServerHost();
	}
	
}
