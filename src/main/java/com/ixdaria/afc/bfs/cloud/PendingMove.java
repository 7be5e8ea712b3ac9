package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.cloud.CloudManager;

/**
 * A physical file moved on a cloud destination, kept so the move can be undone.
 */
final class PendingMove
{
	private CloudManager cloudManager;

	private String fromPath;

	private String toPath;

	PendingMove(CloudManager cloudManager, String fromPath, String toPath)
	{
		this.cloudManager = cloudManager;
		this.fromPath = fromPath;
		this.toPath = toPath;
	}

	final CloudManager getCloudManager()
	{
		return cloudManager;
	}

	final String getFromPath()
	{
		return fromPath;
	}

	final String getToPath()
	{
		return toPath;
	}
}
