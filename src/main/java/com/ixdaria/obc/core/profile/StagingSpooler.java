/*
 * Copies an incoming stream into a staging file and later deletes it. The file lives in
 * <workingDir>/<id>/<id>_staging, under the last segment of the given path. spoolStream must run
 * before removeStagingFile with the same path, because the shared spooled flag, set by the last
 * spool call, decides whether removal happens at all.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.util.FileUtil;
import com.alrero.backup.BackupSetActions;

import java.io.File;
import java.io.InputStream;

public final class StagingSpooler
{
	private BackupSet backupSet = null;
	private boolean spooled = false;

	private StagingSpooler(BackupSet backupSet)
	{
		this.backupSet = backupSet;
		this.spooled = false;
	}

	/**
	 * A null backup set gives null rather than an instance.
	 */
	public static StagingSpooler create(BackupSet backupSet)
	{
		if (backupSet != null)
		{
			return new StagingSpooler(backupSet);
		}
		return null;
	}

	private File getStagingFile(String sflPath)
	{
		// lastIndexOf gives -1 when no separator is found, so the whole path becomes the name.
		// Example: "a/b/c.sfl" with "/" as separator gives "c.sfl".
		String stagingFileName = sflPath.substring(sflPath.lastIndexOf(FileUtil.getSeparator(sflPath)) + 1);
		return new File(backupSet.getWorkingDir() + File.separator + backupSet.getID() + File.separator + backupSet.getID() + "_staging", stagingFileName);
	}

	public final InputStream spoolStream(InputStream stream, String sflPath)
	{
		InputStream spooledStream = null;
		try
		{
			System.out.println("Processing File: " + sflPath);
			File stagingFile = getStagingFile(sflPath);
			File stagingFileFolder = stagingFile.getParentFile();
			// A new folder is created when missing; otherwise any earlier file of the same name is
			// deleted first.
			if (!stagingFileFolder.exists())
			{
				FileUtil.makeDirectories(stagingFileFolder, true);
			}
			else
			{
				if (stagingFile.exists())
				{
					stagingFile.delete();
				}
			}
			System.out.println("Spool Stream to file: " + stagingFile.getAbsolutePath() + " ...");
			spooledStream = BackupSetActions.spoolToFile(stream, stagingFile.getAbsolutePath());
			System.out.println("Spool Stream to file: " + stagingFile.getAbsolutePath() + " Completed");
			spooled = true;
		}
		catch (Exception e)
		{
			// On failure the method returns null and clears spooled, so a later removeStagingFile
			// call does nothing.
			System.out.println("Unable to Spool Stream to file. Reason=" + e.getMessage());
			spooled = false;
		}
		return spooledStream;
	}

	public final void removeStagingFile(String sflPath)
	{
		// The flag reflects only the most recent spoolStream call on this instance, whichever path
		// it was for.
		if (!spooled)
		{
			return;
		}
		File stagingFile = getStagingFile(sflPath);
		if (stagingFile.exists())
		{
			System.out.println("Remove staging file: " + sflPath);
			stagingFile.delete();
		}
	}
}
