package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

/**
 * Node of the Exchange server tree: its children are listed by the explorer's backup manager
 * under the node's path; only the selection paths below a node are handed on to its children.
 */
public final class ExchangeTreeNode extends ExplorerTreeNode
{
	private final JMSExchangeTreeExplorer explorer;
	private ArrayList<String> selectionPaths = null;

	public ExchangeTreeNode(JMSExchangeTreeExplorer explorer)
	{
		super();
		this.explorer = explorer;
	}

	private ExchangeTreeNode(JMSExchangeTreeExplorer explorer, Object userObject)
	{
		super(userObject);
		this.explorer = explorer;
	}

	public ExchangeTreeNode(JMSExchangeTreeExplorer explorer, Object userObject, BackupSet backupSet, Icon icon, String displayText, boolean selected, boolean isDir,
			boolean isSelectable, boolean isExpandable, ArrayList selectionPaths)
	{
		super(userObject, backupSet, icon, displayText, selected, isSelectable, true, isDir || isExpandable || userObject instanceof File);
		this.explorer = explorer;
		this.selectionPaths = filterSelectionPaths(selectionPaths);
	}

	private String getNodePath()
	{
		if (userObject instanceof IVSSBasic$Node)
			return ((IVSSBasic$Node) userObject).getSelectionPath();
		if (userObject instanceof File)
			return ((File) userObject).getPath();
		return null;
	}

	private ArrayList<String> filterSelectionPaths(ArrayList<String> paths)
	{
		String parentPath = getNodePath();
		if (paths == null || parentPath == null)
			return paths;
		ArrayList<String> result = new ArrayList<String>();
		for (String path : paths)
		{
			if (JTreeExplorer.isSubPath(parentPath, path))
				result.add(path);
		}
		return result;
	}

	protected void buildChildren()
	{
		String path = getNodePath();
		if (path == null || explorer.backupManager == null)
			return;
		Collection content = explorer.backupManager.list(path);
		if (content == null)
			return;
		String version = (backupSet != null ? backupSet.getApplicationVersion() : null);
		for (Object o : content)
		{
			if (o instanceof IVSSBasic$Node)
			{
				IVSSBasic$Node node = (IVSSBasic$Node) o;
				Icon icon = ExchangeIcons.getIconForType(version, node.getType());
				add(new ExchangeTreeNode(explorer, node, backupSet, icon, node.getName(), false, true, isSelectable(), isExpandable(), selectionPaths));
			}
		}
	}

	protected ExplorerTreeNode createChild(Object userObject, boolean isSelectable)
	{
		return new ExchangeTreeNode(explorer, userObject);
	}

	protected String getFilePath()
	{
		String path = getNodePath();
		return (path != null ? path : super.getFilePath());
	}
}
