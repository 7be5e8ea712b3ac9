package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree of the items a backup set can back up (files, databases, virtual machines...): the
 * subclass builds the root node, the nodes load their children when expanded, and a click on a
 * node's check box selects or deselects it in the backup set.
 */
public abstract class JTreeExplorer extends JPanel implements UIConstants
{
	public static boolean debug = false;

	protected final ComponentController parentComponent;
	protected BackupSet backupSet;
	protected Color sectionColor = BACKUP_SETS_SECTION_COLOR;
	protected JTree jExplorerTree;
	protected DefaultTreeModel treeModel = new DefaultTreeModel(null);
	protected ExplorerTreeNode rootNode;
	protected String hintMessage;
	protected ExplorerPopupMenu popupMenu = new ExplorerPopupMenu();

	public JTreeExplorer(ComponentController parentComponent)
	{
		super(new BorderLayout());
		this.parentComponent = parentComponent;
		setOpaque(false);
		jExplorerTree = new JTree(treeModel);
		jExplorerTree.setCellRenderer(new ExplorerTreeCellRenderer());
		jExplorerTree.setRowHeight(0);
		jExplorerTree.setShowsRootHandles(true);
		jExplorerTree.setToolTipText("");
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
				onMouse(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
					onMouse(e);
			}
		});
		add(new JIxdariaScrollPane(jExplorerTree), BorderLayout.CENTER);
	}

	private void onMouse(MouseEvent e)
	{
		if (!jExplorerTree.isEnabled())
			return;
		TreePath path = jExplorerTree.getPathForLocation(e.getX(), e.getY());
		if (path == null || !(path.getLastPathComponent() instanceof ExplorerTreeNode))
			return;
		ExplorerTreeNode node = (ExplorerTreeNode) path.getLastPathComponent();
		if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
		{
			jExplorerTree.setSelectionPath(path);
			if (popupMenu.getComponentCount() > 0)
			{
				popupMenu.selectedNode = node;
				onNodeClicked(e, node);
				popupMenu.show(jExplorerTree, e.getX(), e.getY());
			}
			return;
		}
		Rectangle bounds = jExplorerTree.getPathBounds(path);
		// the check box is the first 20 pixels of the row
		if (bounds != null && e.getX() < bounds.x + 20 && isSelectable() && node.isSelectable())
		{
			node.select();
			jExplorerTree.repaint();
		}
		onNodeClicked(e, node);
	}

	/**
	 * Called for a click on a node, and before its popup menu is shown.
	 */
	protected void onNodeClicked(MouseEvent e, ExplorerTreeNode node)
	{
	}

	public void setBackupSet(BackupSet backupSet)
	{
		this.backupSet = backupSet;
		loadTree();
	}

	public BackupSet getBackupSet()
	{
		return backupSet;
	}

	public void loadTree()
	{
		try
		{
			buildTree();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JMainPanel.showColoredMessage(parentComponent, sectionColor, JOptionPane.ERROR_MESSAGE, e.getMessage());
		}
	}

	protected void buildTree() throws Exception
	{
		rootNode = createRootNode();
		if (rootNode != null)
			rootNode.loadChildren();
		treeModel.setRoot(rootNode);
	}

	protected abstract ExplorerTreeNode createRootNode() throws Exception;

	/**
	 * Whether the nodes of this explorer can be selected for backup; an explorer that only picks a
	 * location returns false.
	 */
	protected boolean isSelectable()
	{
		return true;
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		jExplorerTree.setEnabled(enabled);
	}

	/**
	 * True when child equals parent or lies under it, with '/' or '\' as the separator.
	 */
	public static boolean isSubPath(String parent, String child)
	{
		if (parent == null || child == null)
			return false;
		if (parent.endsWith("/") || parent.endsWith("\\"))
			parent = parent.substring(0, parent.length() - 1);
		if (child.equals(parent))
			return true;
		return child.startsWith(parent) && child.length() > parent.length()
			&& (child.charAt(parent.length()) == '/' || child.charAt(parent.length()) == '\\');
	}

	/**
	 * The explorer's node menu; it knows the node it was opened on.
	 */
	public static class ExplorerPopupMenu extends JPopupMenu
	{
		private ExplorerTreeNode selectedNode;

		public ExplorerTreeNode getSelectedNode()
		{
			return selectedNode;
		}
	}
}
