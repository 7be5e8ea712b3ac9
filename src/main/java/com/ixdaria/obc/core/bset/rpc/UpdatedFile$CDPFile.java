/*
 * Sends updated-file requests to the CdpUpdatedFile endpoint under the file path. It reuses the
 * UpdatedFile constructor and parameters unchanged and differs only in the address built by
 * getStubURI.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

public class UpdatedFile$CDPFile extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
{	
	public UpdatedFile$CDPFile(String osName, String oArch, String user, String type, int queuePriority,
								ProjectInfo info)
	{
		super(osName, oArch, user, type, queuePriority, info);
	}
	
	public String getStubURI()
	{
		return (projectInfo.getConstant().getFilePath() + "CdpUpdatedFile." + Edition.obcName) + getServerHost();
	}		
	
}
