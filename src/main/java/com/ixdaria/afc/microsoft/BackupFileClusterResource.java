/*
 * A restore file whose file-permission string encodes a cluster group resource. The constructor
 * decodes that string and keeps its dependency list.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.bfs.RestoreFile;
import com.alrero.backup.LineCommandUtil;

import java.util.ArrayList;

public class BackupFileClusterResource extends RestoreFile
{
	/**
	 * Stays null if decoding fails, because the constructor swallows every exception.
	 */
	private ArrayList<String> arrDependencies = null;
	
	public BackupFileClusterResource(RestoreFile aRestorFile)
	{
		super(aRestorFile);
		
		try
		{
			MSClusterManager$ClusterGroupResource clusterGroupResource = new MSClusterManager$ClusterGroupResource("");
			clusterGroupResource.parseBytes(LineCommandUtil.stringToBytes(aRestorFile.getFilePermission()));
			arrDependencies = new ArrayList(clusterGroupResource.getDependencies());
		}
		catch (Exception e)
		{
		}
	}
	
	public ArrayList<String> getDependencies()
	{
		return arrDependencies;
	}
}
