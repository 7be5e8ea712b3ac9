/*
 * Sends updated-file requests under the path from getShadowProtectPath. It reuses the UpdatedFile
 * constructor and parameters unchanged, so only the address built by getStubURI differs.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

public class UpdatedFile$ShadowProtect extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
{	
	public UpdatedFile$ShadowProtect(String osName, String oArch, String user, String type, int queuePriority,
								ProjectInfo info)
	{
		super(osName, oArch, user, type, queuePriority, info);
	}
	
	public String getStubURI()
	{
		return (projectInfo.getConstant().getShadowProtectPath() + "UpdatedFile." + Edition.obcName) + getServerHost();
	}		
	
}
