/*
 * Wraps a cloud backup file set for one directory and path and keeps that path so callers can read
 * it back through getPath.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.Iterator;

public final class CloudFileDeleter extends CloudBackupFileSet
{
	private String path;

	public CloudFileDeleter(
		String dir,
		String path,
		String eol,
		boolean caseSensitive,
		GeneralEvent event,
		CloudBackupFileOps fileOps,
		Iterator filterIt,
		String setId,
		ProjectInfo projectInfo,
		String sourceName,
		String targetName,
		BackupSetEvent bsEvent)
	{
		// The caseSensitive argument is not forwarded; the superclass always gets false here,
		// along with a fixed true as its last argument.
		super(dir, path, eol, false, event, fileOps, filterIt, setId, true);
		this.path = path;
	}

	public String getPath()
	{
		return this.path;
	}
}
