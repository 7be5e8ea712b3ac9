package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree for choosing items: the subclass builds the tree (buildTree) on each reload, the nodes load
 * their children when expanded, and a click on a node's check box selects or deselects it.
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
		jExplorerTree.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				TreePath path = jExplorerTree.getPathForLocation(e.getX(), e.getY());
				if (!jExplorerTree.isEnabled() || path == null || !(path.getLastPathComponent() instanceof ExplorerTreeNode))
					return;
				ExplorerTreeNode node = (ExplorerTreeNode) path.getLastPathComponent();
				Rectangle bounds = jExplorerTree.getPathBounds(path);
				// the check box is the first 20 pixels of the row
				if (bounds != null && e.getX() < bounds.x + 20 && node.isSelectable())
				{
					node.select();
					onNodeTicked();
				}
			}
		});
		add(new JIxdariaScrollPane(jExplorerTree), BorderLayout.CENTER);
	}

	/**
	 * Called after a node's check box was clicked: the tree shows the new selection.
	 */
	protected void onNodeTicked()
	{
		jExplorerTree.repaint();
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
