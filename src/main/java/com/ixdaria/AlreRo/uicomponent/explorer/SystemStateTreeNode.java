/*
 * An ExplorerTreeNode for system state entries whose build methods are empty: buildChildren adds
 * nothing and createChild returns null. Neither constructor keeps the explorer argument; the
 * second forwards the rest to the base class.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.obc.core.profile.BackupSet;

import javax.swing.Icon;

public class SystemStateTreeNode extends ExplorerTreeNode
{
	public SystemStateTreeNode(JSystemStateTreeExplorer parentExplorer)
	{
	}
	
	public SystemStateTreeNode(JSystemStateTreeExplorer parentExplorer, Object userObject, BackupSet backupSet, Icon icon, String label, boolean isSelectable, boolean isExpandable, boolean filesListed, boolean subTreeBuilt)
	{
		super(userObject, backupSet, icon, label, isSelectable, isExpandable, filesListed, subTreeBuilt);
	}

	protected final void buildChildren()
	{
		
	}
	
	protected final ExplorerTreeNode createChild(Object userObject, boolean isSelectable)
	{
		// Returns null, so this class never produces a child node.
		return null;
	}
}
