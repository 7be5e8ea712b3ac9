/*
 * Builds a checksum request for the server. The constructor fills the block's parameters, and
 * getStubURI joins the file path, the GetChecksum name and the server host into the target
 * address.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * This class is for retrieving checksum information from server.
 * 
 */

public final class ChecksumBlock extends BackupBlock
{
	public ChecksumBlock(String myname, String user, String client, String type, String compLevel, 
		int queuePriority, 
		ProjectInfo info, 
		String checksum, 
		String chk_job_name)

	{
		super(myname, user, client, type, (long)1, compLevel, info);
		// Only the exact value "I" adds CHECKSUM=LAST. Any other value, null included, leaves that
		// parameter unset, while CHK_JOB is always set.
		if ("I".equals(checksum))
			set("CHECKSUM" ,"LAST");
				
		set("CHK_JOB", chk_job_name);
	}

	public final String getStubURI()
	{
		return (projectInfo.getConstant().getFilePath() + "GetChecksum." + Edition.obcName) + getServerHost();	
	}	
}
