/*
 * Source page for SQL Server backup sets: a bordered, non-scrolling panel holding a tree explorer.
 * The explorer is created on the first load with a set and dropped when the set is cleared.
 * getSelectPrompt supplies the database-selection message.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.alrero.backup.AppResources;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.explorer.JMSSQLTreeExplorer;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetMSSQLBuSrcPanel extends JBSetSourcePanel implements Keyed {

	private JMSSQLTreeExplorer sqlExplorer = null;
	private JPanel jMSSQLBuSrcPanel;

	public JBSetMSSQLBuSrcPanel(ComponentController parentController) {
		super(parentController);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getKey() {
		return "BS_Source_MSSQL.html";
	}

	/**
	 * Gives the database-selection message as this page's select prompt. The Exchange panel throws
	 * the same message from save.
	 */
	protected String getSelectPrompt() {
		return AppResources.messages.getMessage("SELECT_DATABASE_MSG");
	}

	protected void loadSourceContent() throws Exception {
		if(backupSet == null) {
			// Clearing the set removes the explorer and forgets it, so the next set gets a new
			// explorer.
			if (sqlExplorer != null) {
				jMSSQLBuSrcPanel.remove(sqlExplorer);
			}
			sqlExplorer = null;
			return;
		}

		// The explorer is built only when absent, so later loads keep the existing one.
		if(sqlExplorer == null) {
			sqlExplorer = new JMSSQLTreeExplorer(parentFrame);
			sqlExplorer.setBackupSet(backupSet);
			jMSSQLBuSrcPanel.add(sqlExplorer, BorderLayout.CENTER);
		}
	}

	protected void setControlsEnabled(boolean b) {
		if (sqlExplorer != null) {
			sqlExplorer.setEnabled(b);
		}
	}

	private void jbInit() throws Exception {
		jMSSQLBuSrcPanel = new JPanel();

		// The line border uses the inherited borderColor, as in the Exchange panel.
		jMSSQLBuSrcPanel.setBorder(BorderFactory.createLineBorder(borderColor));
		jMSSQLBuSrcPanel.setOpaque(false);
		jMSSQLBuSrcPanel.setLayout(new BorderLayout());

		this.setSourceContent(jMSSQLBuSrcPanel);
		showScrollable(false);
	}
}
