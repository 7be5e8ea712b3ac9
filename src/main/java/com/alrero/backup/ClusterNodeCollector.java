/*
 * Describes one cluster node as two entries instead of scanning files. loadRoot2 inserts a folder
 * named after the local machine. loadLocalFiles2 inserts one file entry,
 * machineName/backupFolderName, for the node's image tar, with its size read from a tar stream
 * opened through the backup set. Neither method uses the preloaded map or the backup root.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class ClusterNodeCollector extends BackupFileCollector
{
	/**
	 * Read once when the object is built; used both as the folder name and as the prefix of the
	 * tar entry's name.
	 */
	private String machineName = PlatformFlags.getLocalMachineName();

	private SystemStateBackupHandler nodeInfo;

	public ClusterNodeCollector(ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long modifiedSince, boolean mSelectAll, SystemStateBackupHandler nodeInfo, String backupTo, File backupRoot)
	{
		super(res, backupSet, backupSetEvent, modifiedSince, mSelectAll, backupTo, backupRoot);
		this.nodeInfo = nodeInfo;
	}

	protected final ArrayList<String> loadRoot2(MailFileFilter mailFileFilter, BlockDB newDb)
	{
		// The values that convertToBackupFile takes from the file system are overridden, forcing
		// the entry to be a folder.
		BackupFileLocal bf = convertToBackupFile(new File(machineName), machineName);
		bf.setExtType("MSSVR08_NODE_MACHINE");
		bf.setType("T");
		bf.setFileSystemObjectType((byte) 0);
		newDb.insert(new BackupFileKey<>("Current", bf), bf);

		return null;
	}

	protected final ArrayList<String> loadLocalFiles2(MailFileFilter mailFileFilter, String base, String preloadPathKey, BlockDB newDb)
	{
		String nodeFilePath = nodeInfo.getWindowsImageBackupPath();
		String backupFolderName = nodeInfo.getBackupFolderName();
		BackupFileLocal bf = convertToBackupFile(new File(nodeFilePath), new StringBuffer().append(machineName).append(File.separator).append(backupFolderName).toString());

		long nSize = 0;
		// If opening or sizing the stream fails, the stack trace is printed, the size stays 0 and
		// the entry is still inserted. The finally block closes the stream whenever it was opened.
		try
		{
			TarStream tarStream = backupSet.getTarInputStream(nodeFilePath);

			try
			{
				nSize = tarStream.getSize();
			}
			finally
			{
				tarStream.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		bf.setType("F");
		// The modified time is the current time, so every listing reports a new timestamp for the
		// tar entry.
		bf.setLastModified(Long.toString(System.currentTimeMillis()));
		bf.setFileSize(nSize);
		bf.setOriginalFileSize(nSize);
		bf.setActualOrgFileSize(Long.toString(nSize));
		bf.setFilePermission(nodeInfo.getSourceVolumeReport());
		bf.setExtType("MSSVR08_NODE_TAR_FILE");
		bf.setFileSystemObjectType((byte) 2);
		newDb.insert(new BackupFileKey<>("Current", bf), bf);

		return null;
	}
}
