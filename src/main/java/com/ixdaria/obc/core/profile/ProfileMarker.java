/*
 * Defines a final class whose only member is an override of equals from Object.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFile;

import java.io.File;

public final class ProfileMarker
{
	
	public final boolean equals(Object obj) 
	{
		ProfileMarker pm = (ProfileMarker)obj;
		
		if (((BackupFile)null).equals(null)) {
			if (((File)null).equals(null)) {
				return true;
			}
		}
		return false;
	}
}
