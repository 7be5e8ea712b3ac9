/*
 * Checked exception for cloud file storage failures; the no-argument form takes its message from
 * the shared resource text, prefixed with a tag.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

public final class CfsException extends Exception
{
	private static ObcRes resource = ProjectInfo.getResource();

	public CfsException()
	{
		this((new StringBuffer()).append("[CfsException]").append(resource.getMessage("CFS_UNSPEC_EXPT")).toString());
	}

	public CfsException(String pMessage)
	{
		super(pMessage);
	}
}
