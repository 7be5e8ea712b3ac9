/*
 * A tree node for a virtual-machine backup source. loadFiles lists the child nodes once through
 * the explorer's nodeManager into childNodes, and getFileCount triggers it. buildChildren then
 * appends synthesized cluster, server, VM or file nodes for selection paths that no listed child
 * covers. It wraps each entry in a VMTreeNode through createChild. createChild also passes down
 * only the selection paths strictly below that child, so the synthesis repeats at each level.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.microsoft.MSVMManager$VMNode;
import com.ixdaria.afc.microsoft.MSVMManager$Node;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.ArrayList;

import javax.swing.Icon;

public final class VMTreeNode extends ExplorerTreeNode
{
	/**
	 * Child nodes from the listing plus any added by buildChildren. It stays null when nothing was
	 * listed or added.
	 */
	private ArrayList childNodes = null;
	private ArrayList itemPaths = null;
	private final JMSVMTreeExplorer explorer;

	public VMTreeNode(JMSVMTreeExplorer treeExplorer, Object obj, BackupSet bs, Icon icon, String name, boolean selectable, boolean childrenBuilt, boolean selected, boolean isExpandable, ArrayList allSelectionPaths)
	{
		super(obj, bs, icon, name, selectable, childrenBuilt, selected, isExpandable);
		this.explorer = treeExplorer;
		this.itemPaths = allSelectionPaths;
	}

	protected ExplorerTreeNode createChild(Object obj, boolean b)
	{
		if (obj != null && obj instanceof MSVMManager$Node)
		{
			MSVMManager$Node n = (MSVMManager$Node)obj;
			String type = n.getType();

			Icon icon = JMSVMTreeExplorer.getNodeIcon(type, backupSet != null ? backupSet.getApplicationVersion() : "");
			String name = n.getName();

			// Passed into the constructor's childrenBuilt slot; it is true for every node other
			// than cluster and server nodes.
			boolean isNotExpandable = !(n instanceof MSVMManager.ClusterNode) && !(n instanceof MSVMManager.ServerNode);

			ArrayList allSelectionPath = toSelectionPathList(n, itemPaths);
			// The selectable flag b is also passed as the initial selected state.
			return new VMTreeNode(explorer, obj, backupSet, icon, name, b, isNotExpandable, isExpandable(), b, allSelectionPath);
		}

		return null;
	}

	/**
	 * Collects the item paths lying below the given node; file nodes get none.
	 */
	private static ArrayList toSelectionPathList(MSVMManager$Node n, ArrayList paths)
	{
		// File nodes never carry selection paths, and an empty result is returned as null rather
		// than an empty list.
		if (n == null || "F".equals(n.getType()))
			return null;
		ArrayList list = new ArrayList();
		if (paths != null && paths.size() > 0)
		{
			String nodePath = toSelectionPath(n);
			for (int i = 0; i < paths.size(); i++)
			{
				String path = paths.get(i).toString();
				// Keeps paths that start with the node's path but are not the node's own path.
				if (!path.equals(nodePath) && path.startsWith(nodePath))
					list.add(path);
			}
		}
		return list.size() > 0 ? list : null;
	}

	public int getFileCount()
	{
		loadFiles();
		if (childNodes == null) return 0;
		return childNodes.size();
	}

	protected String getFilePath()
	{
		return toSelectionPath(userObject);
	}

	private static String toSelectionPath(Object obj)
	{
		if (obj != null && obj instanceof MSVMManager$Node) return ((MSVMManager$Node)obj).getSelectionPath();
		return null;
	}

	protected void buildChildren()
	{
		// Called for its side effect of loading childNodes before the coverage check.
		getFileCount();
		if (itemPaths != null && itemPaths.size() > 0)
		{
			for (int i = 0; i < itemPaths.size(); i++)
			{
				String s = itemPaths.get(i).toString();
				if (s == null) throw new NullPointerException("[JVMwareTreeExplorer][isPathInItemList] sPath is NULL");
				boolean b = false;
				if (childNodes != null)
				{
					for (int j = 0; j < childNodes.size(); j++)
					{
						// A selection path counts as covered when it starts with any listed
						// child's selection path; covered paths add nothing.
						if (s.startsWith(toSelectionPath(childNodes.get(j))))
						{
							b = true;
							break;
						}
					}
				}

				if (!b)
				{
					MSVMManager$Node n = null;
					if (s != null && s.length() != 0)
					{
						String selectionPath = toSelectionPath(this.userObject);
						if (s.startsWith(selectionPath))
						{
							// The split fields are read by depth: index 1 names the root's child,
							// index 2 a VM under a cluster or server, index 3 a file under a VM.
							// Paths with too few fields produce no node.
							String[] fields = StringUtil.split(s, MSVMManager$Node.PATH_SEPARATOR);
							// Under the root, a root name equal to this failover-cluster string
							// yields a cluster child; any other root name yields a server child.
							if (userObject instanceof VMRootNode && fields.length >= 2)
								n = "Microsoft Hyper-V Server R2 (Failover Cluster)".equals(((VMRootNode)userObject).getRootName()) ? new VMClusterNode(explorer, fields[1]) : new VMServerNode(explorer, fields[1]);
							else if ((userObject instanceof MSVMManager.ClusterNode || userObject instanceof MSVMManager.ServerNode) && fields.length >= 3) n = new VMNode(explorer, selectionPath, fields[2]);
							else if (userObject instanceof MSVMManager$VMNode && fields.length >= 4) n = new VMFileNode(explorer, selectionPath, fields[3], false);
						}
					}

					if (n != null)
					{
						if (childNodes == null) childNodes = new ArrayList();
						childNodes.add(n);
					}
				}
			}
		}

		if (childNodes != null && childNodes.size() > 0)
		{
			for (int i = 0; i < childNodes.size(); i++)
			{
				Object o = childNodes.get(i);
				if (o instanceof MSVMManager$Node)
				{
					MSVMManager$Node n = (MSVMManager$Node)o;
					// File-type nodes (type "F") are created unselectable; all others are
					// selectable.
					ExplorerTreeNode child = createChild(n, !"F".equals(n.getType()));
					if (child != null) add(child);
				}
			}
		}
	}

	protected synchronized void loadFiles()
	{
		if (filesListed)
		{
			return;
		}
		// Retrieve the child nodes of this node
		String selectionPath = toSelectionPath(userObject);
		// Leaf nodes and nodes without a selection path are never listed.
		if (selectionPath != null && !JMSVMTreeExplorer.isLeafNode(userObject))
		{
			try
			{
				ArrayList l = explorer.nodeManager.listChildNodes(selectionPath);
				// Copied into a new list so that buildChildren's additions go to this node's own
				// list.
				if (l != null) childNodes = new ArrayList(l);
			}
			catch (VSSDatabaseExpt ex)
			{
				// Listing errors are shown to the user rather than thrown, leaving childNodes
				// unchanged.
				JMainPanel.showColoredMessage(explorer.parentComponent, explorer.sectionColor, 0, ex.getMessage());
			}
		}

		// Set even after a failure, so listing is attempted at most once per node.
		filesListed = true;
	}
}
