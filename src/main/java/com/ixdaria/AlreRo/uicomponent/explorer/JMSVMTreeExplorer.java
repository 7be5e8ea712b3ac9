package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.microsoft.MSVMManager$Node;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.alrero.backup.AppResources;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.alrero.backup.HyperVBackupMgr;

import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Explorer of a Hyper-V host or failover cluster: the server (or cluster) at the root, its virtual
 * machines below, and their files below them. The nodes list their children through the backup
 * set's Hyper-V backup manager.
 */
public class JMSVMTreeExplorer extends JTreeExplorer
{
	protected HyperVBackupMgr nodeManager = null;

	public JMSVMTreeExplorer(ComponentController parentComponent)
	{
		super(parentComponent);
		jExplorerTree.setRootVisible(true);
	}

	protected ExplorerTreeNode createRootNode()
	{
		if (backupSet == null)
			return null;
		BackupFileIndex manager = AppResources.getBackupManager(backupSet);
		if (!(manager instanceof HyperVBackupMgr))
			return null;
		nodeManager = (HyperVBackupMgr) manager;

		String rootName = MSVMManager.isClusterBackupSet(backupSet.getType()) ? "Microsoft Hyper-V Server R2 (Failover Cluster)" : "Microsoft Hyper-V Server";
		ArrayList selectionPaths = new ArrayList(backupSet.getSelectedSourceList());
		selectionPaths.addAll(backupSet.getDeselectedSourceList());
		VMRootNode root = new VMRootNode(this, rootName);
		return new VMTreeNode(this, root, backupSet, getNodeIcon(root.getType(), backupSet.getApplicationVersion()), rootName, isSelectable(), false, isSelectable(), true, selectionPaths);
	}

	/**
	 * Files ("F") are the leaves; the root, servers, clusters and machines have children.
	 */
	public static boolean isLeafNode(Object node)
	{
		return !(node instanceof MSVMManager$Node) || "F".equals(((MSVMManager$Node) node).getType());
	}

	public static Icon getNodeIcon(String type, String applicationVersion)
	{
		if ("F".equals(type))
			return SystemFileIcons.FILE_ICON;
		if ("ROOT_TYPE".equals(type))
			return SystemFileIcons.COMPUTER_ICON;
		return SystemFileIcons.SERVER_ICON;
	}
}
