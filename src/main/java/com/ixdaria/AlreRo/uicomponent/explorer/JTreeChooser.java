package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree for choosing one item: the subclass builds the tree (buildTree) on each reload, and the
 * nodes load their children when expanded.
 */
public abstract class JTreeChooser extends JPanel implements UIConstants
{
	protected JTree jExplorerTree;
	protected DefaultTreeModel treeModel = new DefaultTreeModel(null);

	public JTreeChooser()
	{
		super(new BorderLayout());
		setOpaque(false);
		jExplorerTree = new JTree(treeModel);
		jExplorerTree.setCellRenderer(new ExplorerTreeCellRenderer());
		jExplorerTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		jExplorerTree.setShowsRootHandles(true);
		jExplorerTree.addTreeWillExpandListener(new TreeWillExpandListener()
		{
			public void treeWillExpand(TreeExpansionEvent e)
			{
				Object node = e.getPath().getLastPathComponent();
				if (node instanceof ExplorerTreeNode && ((ExplorerTreeNode) node).loadChildren())
					treeModel.nodeStructureChanged((ExplorerTreeNode) node);
			}

			public void treeWillCollapse(TreeExpansionEvent e)
			{
			}
		});
		add(new JIxdariaScrollPane(jExplorerTree), BorderLayout.CENTER);
	}

	public void reload()
	{
		treeModel.setRoot(buildTree());
	}

	protected abstract ExplorerTreeNode buildTree();

	/**
	 * The node selected in the tree, or null.
	 */
	public ExplorerTreeNode getSelectedNode()
	{
		Object node = jExplorerTree.getLastSelectedPathComponent();
		return node instanceof ExplorerTreeNode ? (ExplorerTreeNode) node : null;
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		jExplorerTree.setEnabled(enabled);
	}
}
