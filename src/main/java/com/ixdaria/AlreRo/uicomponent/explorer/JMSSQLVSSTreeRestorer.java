package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;

/**
 * Restore tree for Microsoft SQL Server VSS backups, where the root and the system databases
 * folder may not be restored themselves.
 */
public class JMSSQLVSSTreeRestorer extends JFileTreeRestorer {
	public JMSSQLVSSTreeRestorer(ComponentController controller, RestoreOption ro) {
		super(controller, ro);
	}

	protected final RestoreFileNode3 createFileNode(RestoreFile rf, RestoreSet rs, Icon icon, String displayName, boolean isLocked,
			boolean isActive, boolean canSelect, boolean isFile) {
		return new SQLRestoreNode(rf, rs, icon, displayName, isLocked, isActive, canSelect, isFile, restoreOption);
	}

	/**
	 * Returns whether a restore file is an instance or a database that can be restored.
	 */
	public static boolean isRestorableNode(RestoreFile rf, RestoreOption ro) {
		// Cloud restores accept every node.
		if (ro.isCloudType())
			return true;

		String type = rf.getExtType();
		return !type.equals("") && !type.equals("ROOT_TYPE") && !type.equals("SQL_SYS_DATABASE_FOLDER_TYPE");
	}
}
