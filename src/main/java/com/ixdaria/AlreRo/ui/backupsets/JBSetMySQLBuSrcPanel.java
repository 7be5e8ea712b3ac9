/*
 * Supplies the MySQL source step of a backup set. A bordered, transparent BorderLayout panel is
 * built once and handed to the base class as the source content. loadSourceContent, driven by the
 * inherited backupSet field, puts a MySQL tree explorer in that panel's centre when a set is
 * present and drops it when the set is null. setControlsEnabled passes the enabled state to
 * whichever explorer currently exists.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.explorer.JMySQLTreeExplorer;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetMySQLBuSrcPanel extends JBSetSourcePanel implements Keyed {

	/**
	 * Null until loadSourceContent runs with a backup set, and null again once the set is cleared,
	 * so every use checks it first.
	 */
	private JMySQLTreeExplorer treeExplorer = null;

	// components
	private JPanel jMySQLBuSrcPanel;

	/**
	 ***************************************************************
	 * Creates the panel.
	 * @param parentFrame
	 **************************************************************
	 */
	public JBSetMySQLBuSrcPanel(ComponentController parentFrame) {
		super(parentFrame);
		jbInit();
	}

	/**
	 **************************************************************
	 * Initialize the GUI.
	 **************************************************************
	 */
	private void jbInit() {
		try {
			jMySQLBuSrcPanel = new JPanel();
			jMySQLBuSrcPanel.setBorder(BorderFactory.createLineBorder(borderColor));
			jMySQLBuSrcPanel.setOpaque(false);
			jMySQLBuSrcPanel.setLayout(new BorderLayout());
			
			// Registered once here with the base class; loadSourceContent later only adds or
			// removes the explorer inside this panel.
			setSourceContent(jMySQLBuSrcPanel);
			showScrollable(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 **************************************************************
	 * Gets the key for loading corresponding help page.
	 *  @return multi-language key
	 **************************************************************
	 */
	public final String getKey() {
		return "BS_Source_MySQL.html";
	}

	/**
	 **************************************************************
	 * Gets the message asking the user to select a database.
	 **************************************************************
	 */
	protected final String getSelectPrompt() {
		return UIResources.resources.getMessage("SELECT_DATABASE_MSG");
	}

	/**
	 **************************************************************
	 * Loads the MySQL source selection screen.
	 * @throws Exception
	 **************************************************************
	 */
	protected final void loadSourceContent() throws Exception {
		if (backupSet == null) {
			if (treeExplorer != null) {
				jMySQLBuSrcPanel.remove(treeExplorer);
			}
			treeExplorer = null;
			return;
		}
		
		// Only the first load with a set builds an explorer; later calls keep the existing one
		// until a null set clears it.
		if (treeExplorer == null) {
			treeExplorer = new JMySQLTreeExplorer(parentFrame);
			treeExplorer.setBackupSet(backupSet);
			
			jMySQLBuSrcPanel.add(treeExplorer, BorderLayout.CENTER);
		}
	}

	/**
	 **************************************************************
	 * Enables or disables the components on the MySQL source selection screen.
	 * @param b
	 **************************************************************
	 */
	protected final void setControlsEnabled(boolean b) {
		if (treeExplorer != null) {
			treeExplorer.setEnabled(b);
		}
	}
}
