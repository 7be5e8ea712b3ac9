/*
 * Requests a file list from the server, at an address made of the file path, the GetFileList name
 * and the server host. The class is not final, so subclasses can override getStubURI to use other
 * paths.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * This class is for retrieving File List 
 * 
 */

public class FileListBlock extends BackupBlock
{
	public FileListBlock(String osName, String oArch, String user, String type, int queuePriority, ProjectInfo info)
	{
		super(osName, oArch, user, type, queuePriority, info);
	}

	public String getStubURI()
	{
		return (projectInfo.getConstant().getFilePath() + "GetFileList." + Edition.obcName) + getServerHost();
	}	
}
