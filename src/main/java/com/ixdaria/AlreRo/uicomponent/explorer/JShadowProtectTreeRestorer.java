/*
 * Provides a tree restorer that builds plain RestoreFileNode nodes. After the superclass selects
 * the first child, it moves the selection one level deeper to that node's first child, when one
 * exists.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JShadowProtectTreeRestorer extends JFileTreeRestorer
{

    public JShadowProtectTreeRestorer(ComponentController componentcontroller, RestoreOption restoreoption)
    {
        super(componentcontroller, restoreoption);
    }

    protected final void selectFirstChild()
        throws Exception
    {
        super.selectFirstChild();
        TreePath selectionPath = jExplorerTree.getSelectionPath();
        Object value = selectionPath.getLastPathComponent();
        if (!(value instanceof ExplorerTreeNode))
            return;
        ExplorerTreeNode node = (ExplorerTreeNode) value;
        if (node == null)
            return;
        // Returns early, keeping the superclass selection, when the selected node has no children
        // or its first child is not an ExplorerTreeNode.
        if (node.getChildCount() <= 0)
            return;
        TreeNode firstChild = node.getChildAt(0);
        if (firstChild == null)
            return;
        if (!(firstChild instanceof ExplorerTreeNode))
            return;
        // The new path comes from the child's getPath, the array of nodes from the root down to
        // that child.
        TreePath dstPath = new TreePath(((ExplorerTreeNode) firstChild).getPath());
        jExplorerTree.setSelectionPath(dstPath);
    }

    protected final RestoreFileNode3 createFileNode(RestoreFile restoreFile, RestoreSet restoreSet, Icon icon, String displayName, boolean isLeaf, boolean recursive, boolean isLocal, boolean isExcluded)
    {
        return new RestoreFileNode(restoreFile, restoreSet, icon, displayName, isLeaf, recursive, isLocal, isExcluded);
    }
}
