/*
 * Holds the one shared core resource bundle in RESOURCES; the private constructor allows no other
 * instance.
 */
package com.ixdaria.obc.core;

import com.alrero.backup.FreeSpaceMessages;

public class ObcRes extends FreeSpaceMessages
{
	public static final ObcRes RESOURCES = new ObcRes("cbCoreRes");
	
	private ObcRes(String sResourceName)
	{
		super(sResourceName);
	}
}
