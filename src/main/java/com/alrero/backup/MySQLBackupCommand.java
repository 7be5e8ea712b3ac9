package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Destination job of a MySQL backup set: the selected databases are dumped by the MySQL manager
 * into a spool area when the shadow copy starts, and the dump files are uploaded from there. The
 * dumps of databases whose spooling failed are left as they stand at the destination.
 */
final class MySQLBackupCommand extends DestinationBackupJob implements JobDescriptor
{
	private final MySQLBackupMgr backupManager;
	private final File spoolDir;
	private final ArrayList<String> failedDatabases;

	/** Failed database names per backup job, shared by the commands of all its destinations. */
	private static final Map<CloudBackupSetCmd, ArrayList<String>> SHARED_FAILED_DATABASES = new WeakHashMap<CloudBackupSetCmd, ArrayList<String>>();

	private static ArrayList<String> sharedFailedDatabases(CloudBackupSetCmd jobControl)
	{
		synchronized (SHARED_FAILED_DATABASES)
		{
			ArrayList<String> list = SHARED_FAILED_DATABASES.get(jobControl);
			if (list == null)
			{
				list = new ArrayList<String>();
				SHARED_FAILED_DATABASES.put(jobControl, list);
			}
			return list;
		}
	}

	/**
	 * Takes the names of the databases the manager reports as not spooled
	 * ("DB_SPOOL_ERROR=MySQL/name").
	 */
	private final EventAdapter spoolErrorListener = new EventAdapter()
	{
		public final void onStart(FiredEvent e)
		{
			String text = String.valueOf(e.getData());
			String prefix = "DB_SPOOL_ERROR=";
			if (!text.startsWith(prefix))
				return;
			String path = text.substring(prefix.length());
			int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
			failedDatabases.add(pos < 0 ? path : path.substring(pos + 1));
		}
	};

	public MySQLBackupCommand(BackupFileIndex bfi, BackupSet bset, String jobName, String backupType, BackupSetEvent event,
							  String workingDirPath, CloudBackupSetCmd jobControl, AbstractDestination destination) throws IOException
	{
		super(bset, jobName, (backupType == null || "".equals(backupType)) ? "DATABASE" : backupType, event, workingDirPath, jobControl, destination);
		if (!(bfi instanceof MySQLBackupMgr))
			throw new RuntimeException("[MySQLBackupCommand] MySQL backup manager is required");
		this.backupManager = (MySQLBackupMgr)bfi;
		this.failedDatabases = sharedFailedDatabases(jobControl);
		this.spoolDir = new File(new File(bset.getWorkingDir(), bset.getID()), "SpoolArea");
	}

	protected final ArrayList getSourcePaths(BackupSet backupSet)
	{
		return new ArrayList(1);
	}

	protected final void createFileBackup(boolean isUploadAllow)
	{
		fileBackup = new MySQLDumpFilter(info, backupSet, remoteBackup, event, backupTypeCode, requestGenerator, backupSet.getID(), failedDatabases);
	}

	protected final UploadProvider createBackupFileSource()
	{
		return new MySqlCollector(resource, backupSet, event, startTime, true, workingDirPath, spoolDir);
	}

	/**
	 * Dumps the selected databases into the spool area, once for all destinations.
	 */
	protected final void startShadowCopy()
	{
		synchronized (jobControl)
		{
			if (!jobControl.isRunStartShadowCopy(destination.getId()))
				return;

			if (spoolDir.exists())
				FileUtil.deleteDir(spoolDir);
			spoolDir.mkdirs();

			if (isStopState())
				return;

			event.addListener(spoolErrorListener);
			try
			{
				backupManager.setBackupContext(spoolDir.getAbsolutePath(), startTime, event);
				backupManager.backupDatabases();
			}
			finally
			{
				event.removeListener(spoolErrorListener);
			}
		}
	}

	protected final void finishShadowCopy()
	{
		synchronized (jobControl)
		{
			if (!jobControl.isRunEndShadowCopy(destination.getId()))
				return;

			if (backupSet.isDeleteTempFile())
			{
				FileUtil.deleteDir(spoolDir);
				String msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_DELETE_TEMP_FILE"), spoolDir.getAbsolutePath());
				event.fireLogLocalInfoEvent(msg);
				event.fireLogServerInfoEvent(msg);
			}
		}
	}
}
