/*
 * Backup change filter that skips the dump files of the given databases. A file is skipped when
 * its full path is exactly MySQL, a separator, a database name and .sql.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.ArrayList;
import java.util.Iterator;

public final class MySQLDumpFilter extends BackupSetChangeFile
{
	private ArrayList<String> fileNames;

	/**
	 * Constructor. The given names are the databases whose dump files are matched.<br>
	 * <br>
	 */
	public MySQLDumpFilter(ProjectInfo projectInfo, BackupSet backupSet, RemoteBDB remoteBDBIndex, BackupSetEvent setEvent, String backupType, RequestGenerator requestGen, String bsetId, ArrayList<String> fileNames)
	{
		super(projectInfo, backupSet, remoteBDBIndex, setEvent, backupType, requestGen, bsetId);

		this.fileNames = fileNames;
	}

	public final boolean shouldSkip(BackupFile file)
	{

		String filePath = file.getFullPath();
		// The separator is taken from the file's own path. For database shop and separator '/',
		// the expected path is MySQL/shop.sql, and the comparison is exact and case-sensitive.
		char separator = FileUtil.getSeparator(filePath);
		Iterator<String> iterator = this.fileNames.iterator();
		while (iterator.hasNext())
		{
			String name = (String) iterator.next();
			StringBuffer path = new StringBuffer(128);
			path.append("MySQL");
			path.append(separator);
			path.append(name);
			path.append(".sql");

			if (path.toString().equals(filePath))
			{
				return true;
			}
		}
		// An empty name list never skips anything.
		return false;

	}

	@Override
	protected final boolean onClose()
	{
		return true;

	}

}
