package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.FileUtil;

import java.io.File;

/**
 * Post restore of a Hyper-V file: the permission field of these sets holds the VM component
 * description, so no permission is applied; the restored file gets the time of the backup.
 */
public final class PostRestoreHyperVTask extends PostRestoreFileTask
{
	public PostRestoreHyperVTask(RestoreOption context, DownloadFileSet fileSet, String restorePath, File localFile)
	{
		super(context, fileSet, restorePath, localFile, null);
	}

	public final void run()
	{
		if (context.isStopRequested() || !fileSet.isFile() || !FileUtil.exists(destDir))
		{
			return;
		}
		FileUtil.setLastModified(destDir, fileSet.getLastModified().getTime());
	}
}
