package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;

/**
 * Restore tree node of MySQL backup sets; it and its children keep the restore option.
 */
public final class MySQLDatabaseNode extends RestoreFileNode3
{
	private final RestoreOption restoreOption;

	private MySQLDatabaseNode(RestoreFile restoreFile, RestoreSet restoreSet, String containerPath, RestoreOption restoreOption)
	{
		super(restoreFile, restoreSet, containerPath);
		this.restoreOption = restoreOption;
	}

	public MySQLDatabaseNode(RestoreFile restoreFile, RestoreSet restoreSet, Icon icon, String displayName, boolean checked, boolean selectable, boolean hasChild,
			boolean listed, RestoreOption restoreOption)
	{
		super(restoreFile, restoreSet, icon, displayName, checked, selectable, hasChild, listed);
		this.restoreOption = restoreOption;
	}

	protected RestoreFileNode3 createChild(RestoreFile childFile)
	{
		String containerPath = (userObject instanceof RestoreFile ? ((RestoreFile) userObject).getFullPath() : "");
		return new MySQLDatabaseNode(childFile, restoreSet, containerPath, restoreOption);
	}
}
