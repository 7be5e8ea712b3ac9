package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.MySQLBackupMgr;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Tree of the databases of the MySQL server of a backup set, under a "MySQL" root; a database is
 * selected as the source path "MySQL&lt;separator&gt;database", the form the backup matches.
 */
public class JMySQLTreeExplorer extends JTreeExplorer
{
	public JMySQLTreeExplorer(ComponentController controller)
	{
		super(controller);
		jExplorerTree.setRootVisible(true);
	}

	protected ExplorerTreeNode createRootNode() throws Exception
	{
		MySQLNode root = new MySQLNode(new File("MySQL"), backupSet, SystemFileIcons.ROOT_ICON, "MySQL", true, isSelectable(), true, true);
		root.loadChildren();
		return root;
	}

	/**
	 * The root lists the databases; a database has no children.
	 */
	static final class MySQLNode extends ExplorerTreeNode
	{
		MySQLNode(Object userObject, BackupSet backupSet, Icon icon, String label, boolean checked, boolean selectable, boolean expandable, boolean hasChildren)
		{
			super(userObject, backupSet, icon, label, checked, selectable, expandable, hasChildren);
		}

		protected void buildChildren()
		{
			if (getParent() != null || backupSet == null)
			{
				return;
			}
			ArrayList<String> databases;
			try
			{
				databases = new MySQLBackupMgr(backupSet).listDatabases();
			}
			catch (Exception e)
			{
				return;
			}
			for (String database : databases)
			{
				add(new MySQLNode(new File("MySQL" + File.separator + database), backupSet, SystemFileIcons.DIR_ICON, database, false, isSelectable(), false, false));
			}
		}

		protected ExplorerTreeNode createChild(Object userObject, boolean isSelectable)
		{
			return new MySQLNode(userObject, backupSet, SystemFileIcons.DIR_ICON, String.valueOf(userObject), false, isSelectable, false, false);
		}
	}
}
