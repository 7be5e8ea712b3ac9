/*
 * Top-level backup report section: a titled area that shows either a no-backup-set message or a
 * JBackupBSetTableReportPanel with the report. refresh asks BackupSetActions for the current
 * backup sets, switches which of the two is visible, and loads the table only when sets exist.
 * Both widgets are built once in the constructor, and afterwards only their visibility changes.
 */
package com.ixdaria.AlreRo.ui.report;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Keyed;

import java.util.ArrayList;

import javax.swing.JPanel;

public class JBackupReportPanel
		extends JPanel
		implements UIConstants, Keyed
{
	private ComponentController parentFrame;

	private JBackupBSetTableReportPanel backupSetTablePanel;
	
	public JBackupReportPanel(ComponentController parentFrame)
	{
		this.parentFrame = parentFrame;
		try
		{
			initComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Constant key returned to satisfy the Keyed interface.
	 */
	@Override public final String getKey(){return "Report_Backup.html";}
	
	
	public final void refresh()
	{
        // A null or empty list hides the table and shows the message; otherwise the table reloads
        // on every call, so calling refresh again picks up changed report data.
        ArrayList backupSets = BackupSetActions.getBackupSets();
        if (backupSets == null || backupSets.isEmpty())
        {
			noBackupLabel.setVisible(true);
			backupSetTablePanel.setVisible(false);
        }
        else
        {
        	noBackupLabel.setVisible(false);
        	backupSetTablePanel.setVisible(true);
        	backupSetTablePanel.loadReport();
        }
	}
	

	/**
	 * Declared after the methods but assigned in initComponents, which the constructor runs before
	 * refresh can be called.
	 */
	private JSubTitleLabel backupTitleLabel;
	private JPanel jBackupPanel;
	private JIxdariaTextLabel noBackupLabel;
	private JPanel jBackupReportPanel;

	private void initComponents()
	{
		jBackupReportPanel = new JPanel();
		backupTitleLabel = new JSubTitleLabel();
		jBackupPanel = new JPanel();
		noBackupLabel = new JIxdariaTextLabel();

		setOpaque(false);
        setLayout(new java.awt.BorderLayout());

        // Indents the whole report 32 pixels from the top and 50 from the left.
        jBackupReportPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 50, 0, 0));
        jBackupReportPanel.setOpaque(false);
        jBackupReportPanel.setLayout(new java.awt.BorderLayout());

        backupTitleLabel.setForeground(REPORT_SECTION_COLOR);
        backupTitleLabel.setText("Backup Report");
        jBackupReportPanel.add(backupTitleLabel, java.awt.BorderLayout.NORTH);

        jBackupPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 0, 0, 0));
        jBackupPanel.setOpaque(false);
        jBackupPanel.setLayout(new java.awt.BorderLayout());

        noBackupLabel.setText("No backup set found");
        jBackupPanel.add(noBackupLabel, java.awt.BorderLayout.NORTH);

        jBackupReportPanel.add(jBackupPanel, java.awt.BorderLayout.CENTER);

		
        add(jBackupReportPanel, java.awt.BorderLayout.CENTER);

        // The table shares the controller and sits below the message in jBackupPanel; initial
        // visibility is not set here, so refresh decides which one shows.
        backupSetTablePanel = new JBackupBSetTableReportPanel(parentFrame);
        jBackupPanel.add(backupSetTablePanel, java.awt.BorderLayout.CENTER );
        
		// Localized texts replace the English placeholders set above.
		backupTitleLabel.setText(UIResources.resources.getMessage("BACKUP_REPORT"));
		noBackupLabel.setText(UIResources.resources.getMessage("NO_BACKUP_SET_FOUND"));
	}


}
