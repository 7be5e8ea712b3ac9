package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * This class is for retrieving the current XML index from server.
 * 
 */

public final class XmlIndexBlock extends BackupBlock
{
	/**
	 * Request block for the current XML index; queuePriority is passed to the parent unchanged.
	 */
	public XmlIndexBlock(String myname, String user, String client, String type, int queuePriority, ProjectInfo info)

	{
		super(myname, user, client, type, queuePriority, info); 
	}

	public final String getStubURI()
	{
		return (projectInfo.getConstant().getFilePath() + "GetCurrentXmlIndex." + Edition.obcName) + getServerHost();	
	}	
}
