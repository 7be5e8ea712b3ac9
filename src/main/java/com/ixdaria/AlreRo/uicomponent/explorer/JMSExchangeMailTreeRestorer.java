package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.util.ArrayList;
import java.util.Locale;

import javax.swing.Icon;

/**
 * Restore tree for Exchange mail-level backups; nodes are ExchangeMailRestoreTreeNode and
 * destinations are checked against server and store levels.
 */
public class JMSExchangeMailTreeRestorer extends JFileTreeRestorer {
	protected final static Locale locale = Locale.ENGLISH;
	/**
	 * The ASCII unit separator character (0x1F), kept as a one-character string.
	 */
	protected static String unitSeparator = new Character('\u001f').toString();

	public JMSExchangeMailTreeRestorer(ComponentController controller, RestoreOption ro) {
		super(controller, ro);
	}

	protected final void addFileToTree(RestoreFile rf) {
		if (rootNode == null || rf == null)
			return;

		// Only a node already known to the tree is refreshed and re-added; an unknown file is
		// ignored.
		RestoreFileNode3 node = rootNode.findNode(rf);
		if (node == null)
			return;

		node.refresh();
		rootNode.add(node);
	}

	protected final RestoreFileNode3 createFileNode(RestoreFile rf, RestoreSet rs, Icon icon, String displayName, boolean isLocked, boolean isActive, boolean canSelect, boolean isFile) {
		return new ExchangeMailRestoreTreeNode(this, rf, rs, icon, displayName, isLocked, isActive, canSelect, isFile, restoreOption);
	}

	/**
	 * Public static method that validates that the destination selected is not a server or store node.
	 * 
	 * @param ro
	 *            RestoreOption that specifies the restore option selected.
	 * @param destination
	 *            RestoreFile that specifies the destination selected during alternate restoration.
	 * @param isListView
	 *            Whether the selection was made in the list view.
	 * @throws RestoreOptionException
	 *             If the selection is invalid.
	 */
	public static void checkMailboxOnly(RestoreOption ro, RestoreFile destination, boolean isListView) throws RestoreOptionException {
		if (ro == null || destination == null)
			return;

		RestoreSet rs = ro.getRestoreSet();
		if (rs == null)
			return;

		boolean isInvalid = false;
		// File-type restores skip the type check, so any destination passes for them.
		if (!ro.isFileType()) {
			// getExtType must not return null here, or the equals calls throw.
			String type = destination.getExtType();
			/*
			 * A server or store node cannot be selected, only a mailbox or something under a mailbox.
			 */
			isInvalid = type.equals("SERVER_TYPE") || type.equals("PRIVATE_STORE_TYPE") || type.equals("PUBLIC_STORE_TYPE");
		}

		if (isInvalid)
			throw new RestoreOptionException(UIResources.resources.getMessage("RESTORE_ALTERNATE_ALLOW_MAILBOX_ONLY_MSG"));
	}

	/**
	 * Private static method that checks whether the destination and the selected sources of the restore set belong to different user mailboxes.
	 * 
	 * @param rs
	 *            RestoreSet that specifies the restore set selected for the restore.
	 * @param destination
	 *            RestoreFile that specifies the initially selected destination.
	 * @return boolean that specifies whether the set and destination creates a mismatch.
	 */
	private static boolean isMailboxMismatch(RestoreSet rs, RestoreFile destination) {
		// Without a destination, the first source that yields a mailbox becomes the reference the
		// others must match.
		String destMailbox = null;
		if (destination != null) {
			try {
				destMailbox = getUserMailboxPath(destination.getFullPath(), rs != null ? rs.getVersion() : null);
			}
			catch (TreeExplorerException e) {
				// A path that stops short of the user level or lies in the public folder store
				// counts as a mismatch at once.
				return true;
			}
			catch (Throwable e) {
			}
		}

		ArrayList<RestoreFile> selectedSrcs = null;
		if (rs != null)
			selectedSrcs = rs.getSelectedSrc();

		if (selectedSrcs != null) {
			for (RestoreFile rf : selectedSrcs) {
				String srcMailbox = null;

				try {
					srcMailbox = getUserMailboxPath(rf.getFullPath(), rs != null ? rs.getVersion() : null);
				}
				catch (TreeExplorerException e) {
					return true;
				}
				catch (Throwable e) {
				}

				// Sources with no resolvable mailbox never cause a mismatch; with sources in
				// mailboxes A, null, A the result is false.
				if (srcMailbox != null) {
					if (destMailbox == null)
						destMailbox = srcMailbox;
					else {
						if (!destMailbox.equals(srcMailbox))
							return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Public static method that checks whether the selected sources of an already selected restore set belong to more than one user mailbox.
	 * 
	 * @param rs
	 *            RestoreSet that specifies the already selected restore set.
	 * @return boolean that specifies whether the restore set creates a mismatch.
	 */
	public static boolean hasMailboxMismatch(RestoreSet rs) {
		// Passing a null destination makes the first selected source the reference mailbox.
		return isMailboxMismatch(rs, null);
	}

	/**
	 * Private static method that extracts a user's mailbox path from a file entry.
	 * 
	 * @param sFullPath
	 *            String that specifies the file entry.
	 * @param sVersion
	 *            String that specifies the version of this backup set.
	 * @return String that specifies the path to the user's mailbox.
	 * @throws TreeExplorerException
	 *             If the path does not reach the user level or lies in the public folder store.
	 */
	private static String getUserMailboxPath(String sFullPath, String sVersion) throws TreeExplorerException {
		if (sFullPath == null)
			throw new IllegalArgumentException("[JMSExchangeMailTreeRestorer.getUserMailboxPath] sFullPath == null");

		// Paths are split on backslash, and the user segment sits at an index that depends on the
		// backup set version.
		String[] sArray = StringUtil.split(sFullPath, "\\");
		int i = MAPIExMessageBackupManager.getUserIndex(sVersion);
		// With a user index of 2, a path needs at least three segments to reach the user level.
		if (sArray.length < i + 1)
			throw new TreeExplorerException();

		int iStoreI = MAPIExMessageBackupManager.getStoreFolderIndex(sVersion);
		String sPublic = MAPIExMessageBackupManager.getPublicFolderStoreName(sVersion);
		// This reads the store segment without a bounds check of its own, so the store index must
		// not exceed the user index.
		if (!sPublic.equals(sArray[iStoreI]))
			return StringUtil.join(sArray, "\\", i + 1);

		throw new TreeExplorerException();
	}
}
