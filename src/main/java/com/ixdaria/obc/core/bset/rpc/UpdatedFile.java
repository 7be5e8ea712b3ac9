/*
 * Base updated-file request whose constructor passes every argument to BackupBlock. getStubURI
 * builds the address from the file path, and each UpdatedFile$ subclass overrides only that
 * method.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

public class UpdatedFile extends BackupBlock
{	
	public UpdatedFile(String osName, String oArch, String user, String type, int queuePriority, ProjectInfo info)
	{
		super(osName, oArch, user, type, queuePriority, info);
	}
	public String getStubURI()
	{
		return (projectInfo.getConstant().getFilePath() + "UpdatedFile." + Edition.obcName) + getServerHost();
	}

}
