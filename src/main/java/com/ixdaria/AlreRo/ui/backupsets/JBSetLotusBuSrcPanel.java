/*
 * Source page for Lotus backup sets, showing a Lotus tree explorer in a non-scrolling panel. The
 * explorer is built on the first load from the set's backup file index, which must be a
 * LotusBackupBase, and is dropped when the set is cleared. getKey picks a help key from the set's
 * type.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.explorer.JLotusTreeExplorer;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.alrero.backup.AppResources;
import com.alrero.backup.Keyed;
import com.alrero.backup.LotusBackupBase;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class JBSetLotusBuSrcPanel extends JBSetSourcePanel implements Keyed {

	private JLotusTreeExplorer lotusExplorer = null;
	private JPanel jLotusBuSrcPanel;

	public JBSetLotusBuSrcPanel(ComponentController parentController) {
		super(parentController);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getKey() {
		String type = null;
		if(backupSet != null) {
			type = backupSet.getType();
		} 
		
		// The type is trimmed before matching, so " Lotus Notes " maps to BS_Source_IBMNotes.html.
		// A null, blank or other type gives null.
		if(type == null || "".equals(type = type.trim())) {
			return null;
		}

		if("Lotus Domino".equals(type)) {
			return "BS_Source_IBMDomino.html";
		} else if("Lotus Notes".equals(type)) {
			return "BS_Source_IBMNotes.html";
		}

		return null;
	}

	protected void loadSourceContent() throws Exception {
		if(backupSet == null) {
			// Clearing the set removes the explorer and forgets it, so the next set gets a new
			// explorer.
			if (lotusExplorer != null) {
				jLotusBuSrcPanel.remove(lotusExplorer);
			}
			lotusExplorer = null;
			return;
		}
		// The explorer is built only when absent; an existing one is left as it is.
		if(lotusExplorer == null) {
			BackupFileIndex bfi = AppResources.getBackupFileIndex(backupSet);
			if(bfi instanceof LotusBackupBase) {
				lotusExplorer = new JLotusTreeExplorer(parentFrame, (LotusBackupBase) bfi);
				lotusExplorer.setBackupSet(backupSet);
				lotusExplorer.loadTree();
				jLotusBuSrcPanel.add(lotusExplorer, BorderLayout.CENTER);
			} else {
				// Any other index type stops the load with this exception and leaves the explorer
				// null.
				throw new Exception("Fail to get Lotus manager");
			}
		}
	}

	protected void setControlsEnabled(boolean b) {
		if (lotusExplorer != null) {
			lotusExplorer.setEnabled(b);
		}
	}

	private void jbInit() throws Exception {
		jLotusBuSrcPanel = new JPanel();

		jLotusBuSrcPanel.setOpaque(false);
		jLotusBuSrcPanel.setLayout(new BorderLayout());

		this.setSourceContent(jLotusBuSrcPanel);
		showScrollable(false);
	}
}
