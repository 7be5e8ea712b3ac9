package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.obc.core.profile.BackupSet;

import javax.swing.Icon;

/**
 * Node of the Oracle explorer: the database server or one of its tablespaces. The explorer adds
 * the children itself, so the node builds none.
 */
public class OracleTreeNode extends ExplorerTreeNode
{
	public OracleTreeNode(JOracleTreeExplorer explorer, Object userObject, BackupSet backupSet, Icon icon, String label, boolean expandable, boolean checked, boolean selectable)
	{
		super(userObject, backupSet, icon, label, checked, selectable, expandable, false);
	}

	protected final void buildChildren()
	{
	}

	protected final ExplorerTreeNode createChild(Object userObject, boolean isVirtualFile)
	{
		return null;
	}
}
