package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * <b>JWinServer2008TreeRestorer</b> create proper default tree browser for restore
 * <ul>
 * <li> nodes for disk browser. </ul>
 *
 */
public class JWinServer2008TreeRestorer extends JFileTreeRestorer
{
	/* [constructors] */
	/** standard constructor */

	public JWinServer2008TreeRestorer(ComponentController controller, RestoreOption option)
	{
		super(controller, option);
	}
	/* [methods] */

	// After building the tree, select the first child of the current selection.
	protected final void selectFirstChild() throws Exception
	{
		super.selectFirstChild();
		//resolve selection. test if anything selected
		Object selection = this.jExplorerTree.getSelectionPath().getLastPathComponent();
		if (!(selection instanceof ExplorerTreeNode))
		{
			return;
		}
		//if something selected try if that has children, select 1st one
		ExplorerTreeNode node = (ExplorerTreeNode) selection;
		// Moves the selection from the current node to its first child, if that child is an
		// ExplorerTreeNode; a leaf keeps its selection.
		if (node.getChildCount() > 0)
		{
			TreeNode skawed1 = node.getChildAt(0);
			if (skawed1 == null || !(skawed1 instanceof ExplorerTreeNode))
			{
				return;
			}
			this.jExplorerTree.setSelectionPath(
					new TreePath(((ExplorerTreeNode)skawed1).getPath()));
		}
	}

	protected final RestoreFileNode3 createFileNode(RestoreFile file, RestoreSet set, Icon icon,
			String displayName, boolean isSelectable, boolean allowsChildren, boolean isCheckable,
			boolean isShowDeleted)
	{
		return new ComputerTreeNode(file, set, icon, displayName, isSelectable, allowsChildren,
				isCheckable, isShowDeleted);
	}
}
