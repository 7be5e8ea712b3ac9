/*
 * Builds a tree of SQL Server backup sources for a backup set and adds a popup submenu for viewing
 * and changing a database's recovery model. createRootNode looks up the SQL Server VSS backup
 * manager, normalises the server setting from the set's MSSQL settings, and works out the instance
 * list. It then adds one node per node listed by the manager, plus one per selected or deselected
 * path whose root was not listed. onNodeClicked reads the clicked database's recovery model and
 * ticks the matching radio item, and each radio item's listener calls setRecoveryModel for the
 * popup's selected node. backupManager is assigned in createRootNode and used without a null check
 * by the later methods, so the tree must be built before either runs.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.microsoft.SQLServerMgr$SQLInstance;
import com.ixdaria.afc.microsoft.SQLServerMgr$SQLDataBase;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.MSSQLSettings;
import com.alrero.backup.AppResources;
import com.alrero.cb.SQLServerVSSBackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Tree explorer for Microsoft SQL Server backup sources.<br>
 * 
 * The TreeExplorer is a subset of JTreeExplorer using the SQL Server VSS backup manager.<br>
 */

public class JMSSQLTreeExplorer extends JTreeExplorer {
	/**
	 * Assigned only in createRootNode; onNodeClicked and setRecoveryModel dereference it directly.
	 */
	SQLServerVSSBackup backupManager = null;

	/**
	 * Holds either the manager's instances filtered to local ones, or a single instance built from
	 * the server setting.
	 */
	private ArrayList instances = null;

	JMenu cRMMenu = null;
	JRadioButtonMenuItem cmi_RM_Full = null;
	JRadioButtonMenuItem cmi_RM_BulkLogged = null;
	JRadioButtonMenuItem cmi_RM_Simple = null;	

	/**
	 * Either the host name or the part of the server setting before its first backslash, as
	 * derived in createRootNode.
	 */
	private String instanceName = "";

	/**
	 * Main constructor for the SQL explorer component.
	 * <p>
	 */
	public JMSSQLTreeExplorer(ComponentController controller) {
		super(controller);
		cRMMenu = new JMenu(UIResources.resources.getMessage("RECOVERY_MODEL"));
		cmi_RM_Full = new JRadioButtonMenuItem(UIResources.resources.getMessage("MSSQL_FULL"));
		cmi_RM_BulkLogged = new JRadioButtonMenuItem(UIResources.resources.getMessage("MSSQL_BULK_LOGGED"));
		cmi_RM_Simple = new JRadioButtonMenuItem(UIResources.resources.getMessage("MSSQL_SIMPLE"));
		hintMessage = UIResources.resources.getMessage("NOT_NECESSARY_TO_BACK_UP_TEMPDB");

		// The button group makes the three recovery-model items mutually exclusive, so ticking one
		// unticks the others.
		ButtonGroup group1 = new ButtonGroup();
		group1.add(cmi_RM_Full);
		group1.add(cmi_RM_Simple);
		group1.add(cmi_RM_BulkLogged);

		popupMenu.addSeparator();
		// Recovery mode - FULL, Bulk Logged or SIMPLE
		cmi_RM_Full.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ExplorerTreeNode tn = popupMenu.getSelectedNode();
				if (tn instanceof SQLNode) {
					setRecoveryModel(((SQLNode) tn).getDatabaseName(), ((SQLNode) tn).getDatabase(),
							"FULL");
				}
			}
		});
		cmi_RM_Full.setFont(AppResources.defaultFont);
		cRMMenu.add(cmi_RM_Full);
		cmi_RM_BulkLogged.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ExplorerTreeNode tn = popupMenu.getSelectedNode();
				if (tn instanceof SQLNode) {
					setRecoveryModel(((SQLNode) tn).getDatabaseName(), ((SQLNode) tn).getDatabase(),
							"BULK_LOGGED");
				}
			}
		});
		cmi_RM_BulkLogged.setFont(AppResources.defaultFont);
		cRMMenu.add(cmi_RM_BulkLogged);
		cmi_RM_Simple.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ExplorerTreeNode tn = popupMenu.getSelectedNode();
				if (tn instanceof SQLNode) {
					setRecoveryModel(((SQLNode) tn).getDatabaseName(), ((SQLNode) tn).getDatabase(),
							"SIMPLE");
				}
			}
		});
		cmi_RM_Simple.setFont(AppResources.defaultFont);
		cRMMenu.add(cmi_RM_Simple);
		popupMenu.add(cRMMenu);
	}

	/**
	 * Trims first, then drops at most one leading platform separator; null or blank input is
	 * returned unchanged and untrimmed.
	 */
	public static String trimLeadingSeparator(String s) {
		if (s == null || "".equals(s.trim()))
			return s;

		s = s.trim();

		if (s.startsWith(File.separator))
			s = s.substring(1);

		return s;
	}

	/**
	 * Create the tree of SQL server components as its root.
	 * 
	 * @return ExplorerTreeNode that holds the Microsoft SQL Server nodes to protect.
	 */
	protected final ExplorerTreeNode createRootNode() throws Exception {
		// Without a backup set, the manager lookup is skipped and the method later returns an
		// empty SQLNode.
		if (backupSet != null) {
			// The cast assumes the set's manager is a SQLServerVSSBackup and throws
			// ClassCastException otherwise.
			backupManager = (SQLServerVSSBackup) AppResources.getBackupManager(backupSet);
			String hostName = backupManager.getHostName2();
			String server = "";

			AbstractApplicationSettings settings = backupSet.getApplicationSettings();

			if (settings instanceof MSSQLSettings) {
				MSSQLSettings mssqlSettings = (MSSQLSettings) settings;

				server = mssqlSettings.getServer();

				// replace front-slash by back-slash, eg. "test"/"demo" to "test"\"demo"
				server = StringUtil.replace(server, "/", "\\");

				// remove leading or tailing "\"
				while (server.startsWith("\\"))
					server = server.substring(1);
				// For example, "/host/inst/" becomes "host\inst" after the slash replacement and
				// these two loops.
				while (server.endsWith("\\"))
					server = server.substring(0, server.length() - 1);

				// An empty setting falls back to the host name, and the normalised value is
				// written back into the settings.
				if ("".equals(server))
					server = hostName;

				mssqlSettings.setServer(server);
			}

			// When the server is the host itself, all instances reported by the manager are
			// fetched and only the local ones are kept.
			if (hostName.equals(server)) {
				instanceName = hostName;

				instances = backupManager.getSqlInstances();

				if (instances != null) {
					ArrayList allInstanceList = instances;
					ArrayList localInstances = new ArrayList();
					for (int i = 0; i < allInstanceList.size(); i++) {
						SQLServerMgr$SQLInstance instance = (SQLServerMgr$SQLInstance) allInstanceList.get(i);
						if (instance.isLocal())
							localInstances.add(instance);
					}
					instances = localInstances;
				}
			}
			else {
				// For example, "srv\SQLEXPRESS" gives "srv", while "." or "(local)" gives the host
				// name and "srv" stays "srv". The single instance keeps the full server string and
				// counts as local only when instanceName equals the host name.
				int i = server.indexOf("\\");
				if (i != -1)
					instanceName = server.substring(0, i);
				else if (".".equals(server) || server.indexOf("(") != -1)
					instanceName = hostName;
				else
					instanceName = server;
				
				boolean isLocal = false;
				if (hostName.equals(instanceName))
					isLocal = true;

				SQLServerMgr$SQLInstance instance = new SQLServerMgr$SQLInstance(server, isLocal);
				instances = new ArrayList();
				instances.add(instance);
			}
			
			jExplorerTree.setRootVisible(false);
		}

		// Records the root paths already added, so the selection pass below never adds a second
		// node for the same root.
		ArrayList avilaibleNodeList = new ArrayList();

		if (backupSet == null)
			return new SQLNode(this);

		// Selected and deselected source paths
		ArrayList selectedNodes = new ArrayList(backupSet.getSelectedSourceList());
		selectedNodes.addAll(backupSet.getDeselectedSourceList());

		SQLNode root = new SQLNode(this);

		if (backupManager == null)
			return root;

		Collection col = backupManager.listNodes("");

		if (col != null && col.size() > 0) {
			Iterator it = col.iterator();

			while (it.hasNext()) {
				IVSSBasic$Node vssnode = (IVSSBasic$Node) it.next();
				try {
					String path = vssnode.getSelectionPath();
					// An empty selection path, or any exception while building a node, returns the
					// root with the nodes built so far and also skips the selection pass.
					if ("".equals(path))
						return root;

					String name = vssnode.getDisplayName();
					if ("".equals(name))
						name = path;

					String type = SQLServerVSSBackup.getUploadType(path, true);

					SQLNode node = new SQLNode(this, new File(path), backupSet, SqlIcons.getIcon(type), name, true, true, isSelectable(), false,
							selectedNodes);

					node.loadChildren();
					root.add(node);
					avilaibleNodeList.add(path);
				}
				catch (Exception e) {
					return root;
				}
			}
		}

		// Saved String selections whose first segment was not listed by the manager still get a
		// root node, built from a LocalFileEntry. For example, "inst2\db1" and "inst2\db2" add a
		// single "inst2" node.
		for (int i = 0; i < selectedNodes.size(); i++) {
			Object selection = selectedNodes.get(i);

			if (selection instanceof String) {
				String selectionPath = (String) selection;
				String[] sArray = StringUtil.split(selectionPath, File.separator);
				String rootPath = sArray.length > 0 ? sArray[0] : selectionPath;

				if (!avilaibleNodeList.contains(rootPath)) {
					String type = SQLServerVSSBackup.getUploadType(rootPath, true);
					SQLNode rootNode = new SQLNode(this, new LocalFileEntry(rootPath, true), backupSet, SqlIcons.getIcon(type),
							rootPath, true, true, isSelectable(), false, selectedNodes);

					rootNode.loadChildren();
					root.add(rootNode);

					avilaibleNodeList.add(rootPath);
				}
			}
		}

		return root;
	}

	protected final void onNodeClicked(MouseEvent e, ExplorerTreeNode tn) {
		if (tn instanceof SQLNode) {
			// Sync menu with the recovery model of the selected database
			SQLServerMgr$SQLDataBase db = ((SQLNode) tn).getDatabase();
			if (db != null) {
				// The model is queried with the set's login credentials on every click on a
				// database node.
				String recoveryModel = backupManager.getRecoveryModel(((SQLNode) tn).getDatabaseName(), backupSet.getMSSQLLoginID(),
						backupSet.getMSSQLPassword(), db);

				if (DebugLog.debugEnabled) {
					Object o = ((SQLNode) tn).getUserObject();
					if (o != null && o instanceof File) {
						String name = ((File) o).getName();

						System.out.println("Instance (" + name + "): " + ((SQLNode) tn).getDatabaseName());
						System.out.println("Recovery model (" + name + "): " + recoveryModel);
					}
				}

				if ("FULL".equals(recoveryModel)) {
					cmi_RM_Full.setSelected(true);
				}
				else if ("SIMPLE".equals(recoveryModel)) {
					cmi_RM_Simple.setSelected(true);
				}
				else if ("BULK_LOGGED".equals(recoveryModel)) {
					cmi_RM_BulkLogged.setSelected(true);
				}
				else {
					// Reached for any model other than the three known ones.
					cmi_RM_Full.setSelected(false);
					cmi_RM_Simple.setSelected(false);
					cmi_RM_BulkLogged.setSelected(false);
				}
			}
		}
		// The menu items are updated before the base class handles the click.
		super.onNodeClicked(e, tn);
	}

	protected final void setRecoveryModel(String dbPath, SQLServerMgr$SQLDataBase db, String model) {
		// Makes no call to the manager when the path or database is null or the model is unknown.
		// It also skips the call when the model already equals db.getMode().
		if (dbPath == null || db == null)
			return;

		if (!"FULL".equals(model) && !"BULK_LOGGED".equals(model)
				&& !"SIMPLE".equals(model)) {
			return;
		}

		if (model.equals(db.getMode()))
			return;

		backupManager.setRecoveryModel(dbPath, backupSet.getMSSQLLoginID(), backupSet.getMSSQLPassword(), db, model);
	}
}
