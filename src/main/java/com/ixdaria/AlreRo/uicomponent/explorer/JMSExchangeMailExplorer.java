package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.AppResources;

import java.io.File;
import java.util.Collection;

import javax.swing.Icon;

/**
 * Tree of the mailboxes of an Exchange mail backup set: each level is listed by the backup set's
 * backup manager under the path of the node.
 */
public class JMSExchangeMailExplorer extends JTreeExplorer
{
	public JMSExchangeMailExplorer(ComponentController controller)
	{
		super(controller);
		jExplorerTree.setRootVisible(false);
	}

	protected ExplorerTreeNode createRootNode() throws Exception
	{
		BackupFileIndex manager = (backupSet != null ? AppResources.getBackupManager(backupSet) : null);
		MailboxNode root = new MailboxNode(manager, new File(""), backupSet, SystemFileIcons.ROOT_ICON, "", false, false, true, true);
		root.loadChildren();
		return root;
	}

	static final class MailboxNode extends ExplorerTreeNode
	{
		private final BackupFileIndex manager;

		MailboxNode(BackupFileIndex manager, Object userObject, BackupSet backupSet, Icon icon, String label, boolean checked, boolean selectable, boolean expandable, boolean hasChildren)
		{
			super(userObject, backupSet, icon, label, checked, selectable, expandable, hasChildren);
			this.manager = manager;
		}

		protected void buildChildren()
		{
			if (manager == null)
			{
				return;
			}
			Collection<String> paths = manager.listPaths(getFilePath());
			if (paths == null)
			{
				return;
			}
			for (String path : paths)
			{
				File file = new File(path);
				add(new MailboxNode(manager, file, backupSet, SystemFileIcons.DIR_ICON, file.getName(), false, true, true, true));
			}
		}

		protected ExplorerTreeNode createChild(Object userObject, boolean isSelectable)
		{
			return new MailboxNode(manager, userObject, backupSet, SystemFileIcons.DIR_ICON, String.valueOf(userObject), false, isSelectable, true, true);
		}
	}
}
