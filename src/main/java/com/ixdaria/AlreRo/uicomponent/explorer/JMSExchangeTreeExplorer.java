package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.alrero.backup.AppResources;
import com.alrero.backup.ExchangeBackupHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

/**
 * Tree explorer for Microsoft Exchange Server backup sources.
 * <p>
 * The TreeExplorer is a subset of JTreeExplorer using the MSExchangeBackupManager backup manager.
 * <p>
 * 
 * @see {@link com.ixdaria.afc.microsoft.MSExchangeBackupManager} for more information.
 */

public class JMSExchangeTreeExplorer extends JTreeExplorer {
	/**
	 * Set by buildTree; getBackupManager throws NullPointerException if it is called before that.
	 */
	protected ExchangeBackupHandler backupManager = null;

	private ExchangeTreeNode rootNode = null;

	/**
	 * Main constructor for the Exchange explorer component.
	 * <p>
	 */
	public JMSExchangeTreeExplorer(ComponentController controller) {
		super(controller);
		// The event object is created and then dropped; only its constructor's side effects
		// matter.
		new MSExchangeBackupEvent();
	}

	public final MSExchangeBackupManager getBackupManager() {
		return backupManager.getManager();
	}

	public static String trimLeadingSeparator(String s) {
		if (s == null || "".equals(s.trim()))
			return s;

		s = s.trim();

		// Only one leading separator is removed, so "\\\\a" becomes "\\a".
		if (s.startsWith(File.separator))
			s = s.substring(1);

		return s;
	}

	/**
	 * Build the tree from the Exchange backup manager and expand the server node
	 */
	protected final void buildTree() throws Exception {
		BackupFileIndex bfs = AppResources.getBackupManager(backupSet);

		// Any handler other than an Exchange one stops the build before the tree is created.
		if (bfs instanceof ExchangeBackupHandler)
			backupManager = (ExchangeBackupHandler) bfs;
		else
			throw new Exception("[JMSExchangeTreeExplorer.buildTree] Backup manager is invalid");

		// The superclass build calls createRootNode, which sets rootNode used just below.
		super.buildTree();

		jExplorerTree.setRootVisible(false);

		// rootNode is null if createRootNode returned early, and this line would then throw.
		TreePath path = new TreePath(rootNode.getPath());
		jExplorerTree.expandPath(path);
	}

	/**
	 * Create the tree of Exchange server components as its root.
	 * 
	 * @return TreeNode that holds the Microsoft Exchange Server service to protect.
	 */
	protected final ExplorerTreeNode createRootNode() {
		if (backupManager == null)
			return null;

		ExchangeTreeNode root = new ExchangeTreeNode(this);

		// Selected and deselected source paths
		ArrayList selectedNodes = new ArrayList(backupSet.getSelectedSourceList());
		selectedNodes.addAll(backupSet.getDeselectedSourceList());

		String sName = "Microsoft Exchange Server";
		String sType = "ROOT_TYPE";
		Icon ic = ExchangeIcons.getIconForType(backupSet.getApplicationVersion(), sType);
		Iterator it = null;

		// Only the first listed node is used; it supplies the name, type and icon of the visible
		// root.
		Collection collections = backupManager.list("");

		if (collections != null && collections.size() > 0) {
			it = collections.iterator();
			if (it.hasNext()) {
				IVSSBasic$Node vssnode = (IVSSBasic$Node) it.next();
				sName = vssnode.getName();
				sType = vssnode.getType();

				ic = ExchangeIcons.getIconForType(backupSet.getApplicationVersion(), sType);
			}
		}
		rootNode = new ExchangeTreeNode(this, new File(sName), backupSet, ic, sName, true, false, isSelectable(), false, selectedNodes);
		rootNode.loadChildren();
		root.add(rootNode);

		return root;
	}

	/**
	 * The explorer argument is not used; the result depends only on the type string.
	 */
	static boolean isNotDatabaseType(JMSExchangeTreeExplorer explorer, String type) {
		if ("MAILBOX_DATABASE_TYPE".equals(type) ||
				"PUBLIC_FOLDER_DATABASE_TYPE".equals(type) || 
				"DATABASE_TYPE".equals(type)||
				"STORAGE_GROUP_TYPE".equals(type))
			return false;
		else
			return true;
	}
}
