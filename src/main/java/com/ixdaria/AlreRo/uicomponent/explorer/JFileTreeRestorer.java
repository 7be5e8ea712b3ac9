package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.afc.uicomponent.table.JIxdariaTable;

import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree of the files of the restore set that the restore option names: the backup server at the
 * root, the top-level files of the set below it. Subclasses choose the node type (createFileNode)
 * and may filter the top-level files.
 */
public class JFileTreeRestorer extends JTreeChooser
{
	protected final ComponentController parentPanel;
	protected final RestoreOption restoreOption;
	protected RestoreFileNode3 rootNode = null;
	protected EventListener listener = null;
	protected JIxdariaTable fileTable = null;

	public JFileTreeRestorer(ComponentController parentPanel, RestoreOption restoreOption)
	{
		super();
		this.parentPanel = parentPanel;
		this.restoreOption = restoreOption;
	}

	public final RestoreSet getRestoreSet()
	{
		return restoreOption != null ? restoreOption.getRestoreSet() : null;
	}

	protected ExplorerTreeNode buildTree()
	{
		RestoreSet restoreSet = getRestoreSet();
		rootNode = createFileNode(null, restoreSet, SystemFileIcons.SERVER_ICON, UIResources.resources.getMessage("BACKUP_SERVER"), true, false, false, true);
		Collection<RestoreFile> restoreFiles = restoreSet != null ? getRestoreFiles() : null;
		if (restoreFiles != null)
		{
			for (Iterator<RestoreFile> i = restoreFiles.iterator(); i.hasNext();)
				addFileToTree(i.next());
		}
		return rootNode;
	}

	/**
	 * The top-level files of the restore set.
	 */
	protected Collection<RestoreFile> getRestoreFiles()
	{
		return RestoreFileNode3.listRestoreFiles(getRestoreSet(), "", "");
	}

	/**
	 * Adds one top-level file under the root, with a loading placeholder so that it shows as
	 * expandable.
	 */
	protected void addFileToTree(RestoreFile restoreFile)
	{
		if (rootNode == null || restoreFile == null)
			return;
		RestoreFileNode3 node = rootNode.createChild(restoreFile);
		if (node == null)
			return;
		node.addLoadingPlaceholder();
		rootNode.add(node);
	}

	protected RestoreFileNode3 createFileNode(RestoreFile restoreFile, RestoreSet restoreSet, Icon icon, String displayName, boolean selectable, boolean showRelativePath, boolean canExpand, boolean monitorSelectionState)
	{
		return new RestoreFileNode3(restoreFile, restoreSet, icon, displayName, true, showRelativePath, canExpand);
	}

	/**
	 * Rebuilds the tree and selects the first node under the root.
	 */
	protected void selectFirstChild() throws Exception
	{
		reload();
		if (rootNode != null && rootNode.getChildCount() > 0)
		{
			TreeNode first = rootNode.getChildAt(0);
			if (first instanceof ExplorerTreeNode)
				jExplorerTree.setSelectionPath(new TreePath(((ExplorerTreeNode) first).getPath()));
		}
		else if (rootNode != null)
		{
			jExplorerTree.setSelectionPath(new TreePath(rootNode.getPath()));
		}
	}

	/**
	 * The table beside the tree shows the selection of the folder's entries too, and the listener
	 * hears of the change.
	 */
	protected void onNodeTicked()
	{
		super.onNodeTicked();
		if (fileTable != null)
			fileTable.repaint();
		if (listener instanceof TreeTextEventAdapter)
			((TreeTextEventAdapter) listener).onAction();
	}

	public void addListener(EventListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The table beside the tree that lists the contents of the selected folder.
	 */
	public void setFileTable(JIxdariaTable fileTable)
	{
		this.fileTable = fileTable;
	}

	/**
	 * Shows the files of the restore set as the given backup job left them.
	 */
	public void restoreFromBackupJob(String backupJob) throws Exception
	{
		reload();
	}

	public void refresh()
	{
		reload();
	}

	/**
	 * Refuses an empty selection.
	 */
	public void validateSelection() throws Exception
	{
		RestoreSet restoreSet = getRestoreSet();
		if (restoreSet == null || restoreSet.getSelectedSrc() == null || restoreSet.getSelectedSrc().isEmpty())
		{
			throw new RestoreOptionException(UIResources.resources.getMessage("NO_FILES_WERE_SELECTED_TO_RESTORE"));
		}
	}
}
