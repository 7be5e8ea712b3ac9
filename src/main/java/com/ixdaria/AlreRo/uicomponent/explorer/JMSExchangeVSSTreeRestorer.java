package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.obc.core.profile.RestoreSet;

import javax.swing.Icon;

/**
 * Restore tree for Exchange VSS backups, where only database-level nodes may be restored.
 */
public class JMSExchangeVSSTreeRestorer extends JFileTreeRestorer {
	public JMSExchangeVSSTreeRestorer(ComponentController controller, RestoreOption ro) {
		super(controller, ro);
	}

	protected final void addFileToTree(RestoreFile rf) {
		if (rootNode == null || rf == null)
			return;

		RestoreFileNode3 node = rootNode.findNode(rf);
		if (node == null)
			return;

		node.refresh();
		rootNode.add(node);
	}

	protected final RestoreFileNode3 createFileNode(RestoreFile rf, RestoreSet rs, Icon icon, String displayName, boolean isLocked,
			boolean isActive, boolean canSelect, boolean isFile) {
		return new ExchangeRestoreNode(rf, rs, icon, displayName, isLocked, isActive, canSelect, isFile, restoreOption);
	}

	/**
	 * Public static method that validates that the file selected is a database node.
	 * 
	 * @param ro
	 *            RestoreOption that specifies the file type, original or alternate.
	 * @param rf
	 *            RestoreFile that specifies the file to be validated.
	 * @throws RestoreOptionException
	 *             If rf represents an entity only used during backup.
	 */
	public static void checkDatabaseSelection(RestoreOption ro, RestoreFile rf) throws RestoreOptionException {
		if (ro == null || rf == null)
			return;

		boolean isInvalid = false;
		// Rejects structural nodes: root, server, end-point annotation, hidden, and empty type.
		if (!isRestorableNode(rf, ro)) {
			isInvalid = true;
		}

		if (isInvalid) {
			String msg = null;
			msg = UIResources.resources.getMessage("CAN_ONLY_SELECT_DB_NODE_MSG");
			msg = UIResources.resources.getMessage("IN_ORIGINAL_AND_ALTERNATE_RESTORATION", msg);
			throw new RestoreOptionException(msg);
		}
	}

	/**
	 * Public static method that returns a boolean that determines whether a restore file represents an actual database.
	 * 
	 * @param rf
	 *            RestoreFile that specifies the file to be examined.
	 * @param ro
	 *            RestoreOption that specifies the file type, original or alternate.
	 * @return boolean that signifies whether the file represents an actual database.
	 */
	public static boolean isRestorableNode(RestoreFile rf, RestoreOption ro) {
		// Cloud restores accept every node; otherwise rf and its type must be non-null.
		if (ro.isCloudType())
			return true;

		String type = rf.getExtType();
		// Any type not in this list, including unknown ones, counts as restorable.
		return !type.equals("") && !type.equals("ROOT_TYPE") && !type.equals("END_POINT_ANNOTATION_TYPE") &&
			!type.equals("SERVER_TYPE") && !type.equals("HIDDEN");
	}
}
