/*
 * Supplies the Oracle source step of a backup set and checks the tablespace selection on save. As
 * in the other source panels, a bordered BorderLayout panel becomes the base class's source
 * content. When a backup set is loaded, loadSourceContent reads four tablespace name lists from
 * the set's Oracle manager and builds a tree explorer over the full list. save then compares those
 * lists with the user's selection, warns about tablespaces left out, and otherwise accepts it.
 * Clearing the backup set resets the explorer and all four lists together, so save sees them as
 * unloaded.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.explorer.JOracleTreeExplorer;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.alrero.backup.AppResources;
import com.alrero.backup.Keyed;
import com.alrero.backup.OracleDbBackupSet;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import lombok.SneakyThrows;

public class JBSetOracleBuSrcPanel extends JBSetSourcePanel implements Keyed {

	private JOracleTreeExplorer treeExplorer = null;

	/**
	 * Every tablespace in the set; drives both the explorer and the check in save. The three lists
	 * below hold the subsets save tests each unselected name against.
	 */
	private ArrayList<String> tableSpaceNames = null;

	private ArrayList<String> systemTableSpaceNames = null;

	private ArrayList<String> temporaryTableSpaceNames = null;

	private ArrayList<String> restrictedTableSpaceNames = null;

	// components
	private JPanel jOracleBuSrcPanel;

	/**
	 ***************************************************************
	 * Creates the panel.
	 * @param parentFrame
	 **************************************************************
	 */
	public JBSetOracleBuSrcPanel(ComponentController parentFrame) {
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
			jOracleBuSrcPanel = new JPanel();
			jOracleBuSrcPanel.setBorder(BorderFactory.createLineBorder(borderColor));
			jOracleBuSrcPanel.setOpaque(false);
			jOracleBuSrcPanel.setLayout(new BorderLayout());
			
			setSourceContent(jOracleBuSrcPanel);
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
		return "BS_Source_Oracle.html";
	}

	/**
	 **************************************************************
	 * Gets the message asking the user to select a tablespace.
	 **************************************************************
	 */
	protected final String getSelectPrompt() {
		return UIResources.resources.getMessage("SELECT_TABLESPACE_MSG");
	}

	/**
	 **************************************************************
	 * Loads the Oracle source selection screen.
	 * @throws Exception
	 **************************************************************
	 */
	protected final void loadSourceContent() throws Exception {
		if (backupSet == null) {
			if (treeExplorer != null) {
				jOracleBuSrcPanel.remove(treeExplorer);
				// Revalidates and repaints so the removed explorer disappears from the screen.
				jOracleBuSrcPanel.revalidate();
				jOracleBuSrcPanel.repaint();
			}
			treeExplorer = null;
			tableSpaceNames = null;
			systemTableSpaceNames = null;
			temporaryTableSpaceNames = null;
			restrictedTableSpaceNames = null;
			return;
		}
		
		if (treeExplorer == null) {
			// A null manager also fails the instanceof test, so it is reported with the same
			// exception as a manager of another type.
			BackupFileIndex manager = AppResources.getManager(backupSet);
			if (!(manager instanceof OracleDbBackupSet)) {
				throw new Exception("Fail to get Oracle manager");
			}
			OracleDbBackupSet oracleBackupSet = (OracleDbBackupSet) manager;
			tableSpaceNames = oracleBackupSet.getTablespaceNames();
			systemTableSpaceNames = oracleBackupSet.getSystemDatafileNames();
			temporaryTableSpaceNames = oracleBackupSet.getTemporaryTablespaceNames();
			restrictedTableSpaceNames = oracleBackupSet.getUndoTablespaceNames();		
			// Lists are read before the explorer is built because the explorer receives the full
			// tablespace list.
			treeExplorer = new JOracleTreeExplorer(parentFrame, tableSpaceNames);
			treeExplorer.setBackupSet(backupSet);
			
			jOracleBuSrcPanel.add(treeExplorer, BorderLayout.CENTER);
		}
	}

	/**
	 **************************************************************
	 * Enables or disables the components on the Oracle source selection screen.
	 * @param b
	 **************************************************************
	 */
	protected final void setControlsEnabled(boolean b) {
		if (treeExplorer != null) {
			treeExplorer.setEnabled(b);
		}
	}

	/**
	 **************************************************************
	 * Checks the selected backup source and warns about missing tablespaces.
	 * @return true if tablespaces are available for the selection.
	 **************************************************************
	 */
	@SneakyThrows
	public final boolean save() {
		// Returns false without any check or message when no set is loaded, the explorer is
		// absent, or the set has no tablespaces.
		if (backupSet == null) {
			return false;
		}

		if (treeExplorer == null) {
			return false;
		}

		if (tableSpaceNames == null || tableSpaceNames.isEmpty()) {
			return false;
		}

		ArrayList<String> missingTableSpaceName = new ArrayList<String>();
		ArrayList<String> missingSystemTableSpaceName = new ArrayList<String>();
		
		if (backupSet.isNoSrcSelected()) {
			// The checked exception escapes without a throws clause through Lombok's SneakyThrows
			// and carries the select-tablespace prompt.
			throw new Exception(getSelectPrompt());
		} else {
			for (String tableSpaceName : tableSpaceNames) {
				// A tablespace counts as selected by its path under the archive-log name. Example:
				// names [SYSTEM, USERS, UNDO1], undo [UNDO1], system [SYSTEM], none selected: the
				// first list gets SYSTEM and USERS, UNDO1 is skipped, and the second list gets
				// SYSTEM.
				if (!backupSet.isSelected(OracleDbBackupSet.getArchiveLogFileNames() + File.separator + tableSpaceName)) {
					if (!restrictedTableSpaceNames.contains(tableSpaceName)) {
						missingTableSpaceName.add(tableSpaceName);
					}
					if (systemTableSpaceNames.contains(tableSpaceName) 
							|| temporaryTableSpaceNames.contains(tableSpaceName)) {
						missingSystemTableSpaceName.add(tableSpaceName);
					}
				}
			}

			String message = "";
			if (missingTableSpaceName.size() > 0) {
				String tableSpace = "";
				// Joins the names as quoted, comma-separated text in list order, e.g. "SYSTEM",
				// "USERS".
				for (String s : missingTableSpaceName) {
					if (!"".equals(tableSpace)) {
						tableSpace += ", ";
					}
					tableSpace += "\"" + s + "\"";
				}
				
				message += "Original database restoration will NOT be supported. Missing tablespace(s) " + tableSpace + ".";
			}
			if (missingSystemTableSpaceName.size() > 0) {
				String tableSpace = "";
				for (String s : missingSystemTableSpaceName) {
					if (!"".equals(tableSpace)) {
						tableSpace += ", ";
					}
					tableSpace += "\"" + s + "\"";
				}
				
				// A blank line separates the two warnings when both apply.
				if (!"".equals(message)) {
					message += "\r\n" + "\r\n";
				}
				message += "Alternate database restoration will NOT be supported. Missing tablespace(s) " + tableSpace + ".";
			}
			if (!"".equals(message)) {
				// The warning is only shown; a selection with missing tablespaces is still
				// accepted.
				JBackupSetDetailsPanel.showMessage(parentFrame, 2, message);		
			}

			return true;
		}
	}

}
