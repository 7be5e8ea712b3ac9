/*
 * Requests the file list for backups under the path from getDominoPath. It keeps every parameter
 * of FileListBlock and changes only the address that getStubURI builds.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * 
 * This class is for retrieving File List (Domino backups only) 
 * 
 */

public final class DominoFileListBlock extends FileListBlock
{
	public DominoFileListBlock(String osName, String oArch, String user, String type, int queuePriority, ProjectInfo info)
	{
		super(osName, oArch, user, type, queuePriority, info);
	}

	public final String getStubURI()
	{
		return (projectInfo.getConstant().getDominoPath() + "GetFileList." + Edition.obcName) + getServerHost();			
	}	
}
