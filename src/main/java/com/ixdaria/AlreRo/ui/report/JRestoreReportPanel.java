/*
 * Top-level restore report page with a title above either a "no backup set found" message or the
 * restore table report. Both sit in the same inner panel, and refresh picks which one is visible
 * by whether BackupSetActions returns any backup sets, loading the table's report only when it
 * does. getKey returns a fixed page key.
 */
package com.ixdaria.AlreRo.ui.report;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JRestoreReportPanel extends JPanel implements UIConstants, Keyed
{
    public JRestoreReportPanel(ComponentController owner)
    {
        // Assigned before jbInit because jbInit passes owner to the table report panel it creates.
        this.owner = owner;
        try
        {
            jbInit();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final String getKey()
    {
    	return "Report_Restore.html";
    }

    private void jbInit()
    {
        jRestoreReportPanel = new JPanel();
        titleLabel = new JSubTitleLabel();
        jRestorePanel = new JPanel();
        noBackupSetLabel = new JIxdariaTextLabel();

        setOpaque(false);
        setLayout(new BorderLayout());

        // Indents the whole report 32 pixels from the top and 50 from the left.
        jRestoreReportPanel.setBorder(BorderFactory.createEmptyBorder(32, 50, 0, 0));
        jRestoreReportPanel.setOpaque(false);
        jRestoreReportPanel.setLayout(new BorderLayout());

        titleLabel.setForeground(REPORT_SECTION_COLOR);
        titleLabel.setText("Restore Report");
        jRestoreReportPanel.add(titleLabel, BorderLayout.NORTH);

        jRestorePanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        jRestorePanel.setOpaque(false);
        jRestorePanel.setLayout(new BorderLayout());

        noBackupSetLabel.setText("No backup set found");
        jRestorePanel.add(noBackupSetLabel, BorderLayout.NORTH);

        jRestoreReportPanel.add(jRestorePanel, BorderLayout.CENTER);

        add(jRestoreReportPanel, BorderLayout.CENTER);

		// The message label holds NORTH and the table holds CENTER of jRestorePanel, so refresh
		// only needs to toggle their visibility.
		tableReportPanel = new JRestoreBSetTableReportPanel(owner);

        jRestorePanel.add(tableReportPanel, BorderLayout.CENTER);

        // Localized text replaces the English defaults set earlier in this method.
        titleLabel.setText(UIResources.resources.getMessage("RESTORE_REPORT"));
    	noBackupSetLabel.setText(UIResources.resources.getMessage("NO_BACKUP_SET_FOUND"));
    }

    /**
     * A null or empty list of backup sets shows the message and hides the table; otherwise the
     * table is shown and its report reloaded, so each call re-queries the data.
     */
    public final void refresh()
    {
    	ArrayList backupSetIDs = BackupSetActions.getBackupSets();
    	if(backupSetIDs == null || backupSetIDs.isEmpty())
    	{
        	noBackupSetLabel.setVisible(true);
        	tableReportPanel.setVisible(false);
    	}
    	else
    	{
    		noBackupSetLabel.setVisible(false);
    		tableReportPanel.setVisible(true);

    		tableReportPanel.loadReport();
    	}
    }

    private ComponentController owner;
    private JPanel jRestoreReportPanel;
    private JSubTitleLabel titleLabel;

    private JPanel jRestorePanel;
    private JIxdariaTextLabel noBackupSetLabel;

    private JRestoreBSetTableReportPanel tableReportPanel;
}
