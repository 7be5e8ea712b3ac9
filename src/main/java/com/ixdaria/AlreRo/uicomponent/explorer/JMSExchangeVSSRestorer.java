package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.ComponentFileMap;
import com.alrero.backup.ExchangeBackupHandler;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;

public class JMSExchangeVSSRestorer extends JFileRestorer {
	public JMSExchangeVSSRestorer(ComponentController controller, RestoreOption ro) {
		super(controller, ro);

		// The default tree restorer is swapped for the VSS one, and the file table is wired to the
		// new tree.
		jFolderPanel.remove(treeRestorer);
		treeRestorer = new JMSExchangeVSSTreeRestorer(componentController, restoreOption);
		treeRestorer.setBorder(null);
		jFolderPanel.add(treeRestorer, BorderLayout.CENTER);
		treeRestorer.setFileTable(fileTable);
	}

	/**
	 * Public method that performs validation on key elements of the restore option, e.g. item selection, destination validation.
	 * 
	 * @param ro
	 *            RestoreOption that specifies the restore option to be validated.
	 * @throws Exception
	 *             If there is a validation error.
	 */
	public final void validateSelection(RestoreOption ro) throws Exception {
		// Checks from the superclass run first; cloud restores skip the Exchange-specific checks
		// below.
		super.validateSelection(ro);

		if (ro.isCloudType())
			return;
		
		RestoreSet rs = ro.getRestoreSet();
		ArrayList selectedSrc = rs.getSelectedSrc();
		Iterator it = selectedSrc.iterator();

		while (it.hasNext()) {
			RestoreFile rf = (RestoreFile) it.next();
			JMSExchangeVSSTreeRestorer.checkDatabaseSelection(ro, rf);
		}

		// Database-type restores allow only one source.
		if (ro.isDbType() && selectedSrc.size() > 1) {
			String msg = null;
			msg = UIResources.resources.getMessage("CAN_ONLY_SELECT_ONE_DB_AT_A_TIME_MSG");
			msg = UIResources.resources.getMessage("IN_ALTERNATE_RESTORATION", msg);
			throw new RestoreOptionException(msg);
		}

		// Only the first source is checked for a partial selection; an empty selection would throw
		// here.
		if (rs.isPartial((RestoreFile) selectedSrc.get(0))) {
			String msg = null;
			msg = UIResources.resources.getMessage("MUST_SELECT_ALL_FILES_OF_DB_NODE_MSG");
			msg = UIResources.resources.getMessage("IN_ORIGINAL_AND_ALTERNATE_RESTORATION", msg);
			throw new RestoreOptionException(msg);
		}
	}

	protected final void updateTreeState() {
		super.updateTreeState();

		if (!isTreeReady())
			reloadTree();
	}

	protected final void initBackupManager() throws MSExchangeExpt {
		// The handler is not kept; constructing it fails with MSExchangeExpt if it cannot be created
		new ExchangeBackupHandler(restoreOption.getRestoreSet(), new ComponentFileMap(), "", "", new VSSDatabaseEvent());
	}
}
