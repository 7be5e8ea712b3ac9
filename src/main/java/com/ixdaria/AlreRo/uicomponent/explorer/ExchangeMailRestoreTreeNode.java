package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;

/**
 * Restore tree node of Exchange mail backup sets; it and its children keep their tree and the
 * restore option.
 */
public final class ExchangeMailRestoreTreeNode extends RestoreFileNode3
{
	private final JMSExchangeMailTreeRestorer tree;
	private final RestoreOption restoreOption;

	private ExchangeMailRestoreTreeNode(JMSExchangeMailTreeRestorer tree, RestoreFile restoreFile, RestoreSet restoreSet, String containerPath, RestoreOption restoreOption)
	{
		super(restoreFile, restoreSet, containerPath);
		this.tree = tree;
		this.restoreOption = restoreOption;
	}

	public ExchangeMailRestoreTreeNode(JMSExchangeMailTreeRestorer tree, RestoreFile restoreFile, RestoreSet restoreSet, Icon icon, String displayName, boolean checked, boolean selectable, boolean hasChild,
			boolean listed, RestoreOption restoreOption)
	{
		super(restoreFile, restoreSet, icon, displayName, checked, selectable, hasChild, listed);
		this.tree = tree;
		this.restoreOption = restoreOption;
	}

	protected RestoreFileNode3 createChild(RestoreFile childFile)
	{
		String containerPath = (userObject instanceof RestoreFile ? ((RestoreFile) userObject).getFullPath() : "");
		return new ExchangeMailRestoreTreeNode(tree, childFile, restoreSet, containerPath, restoreOption);
	}
}
