package com.ixdaria.AlreRo.ui.report;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBSetTable;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.JobStatus;
import com.alrero.backup.LogSummary;
import com.alrero.backup.NamePair;
import com.alrero.backup.ReportManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Table of the backup jobs of a period (the last 7, 30 or 90 days), newest first, with one row
 * per job of a backup set on a destination; a row opens its details. The restore report reuses
 * the filters and the table and loads restore rows instead.
 */
public class JBackupBSetTableReportPanel extends JPanel implements UIConstants
{
	protected final ComponentController parentFrame;
	protected ReportManager owner;
	protected JBSetTable table;
	/** Backup set id and destination id to report on; "ALL" for all. */
	protected String destinationFilter = "ALL";
	protected String jobFilter = "ALL";
	protected String statusFilter = JobStatus.ALL.name();

	private final JIxdariaComboBox periodCombo = new JIxdariaComboBox();

	public JBackupBSetTableReportPanel(ComponentController parentFrame)
	{
		this.parentFrame = parentFrame;
		this.owner = (ProjectHolder.getProjectInfo() != null ? ProjectHolder.getProjectInfo().getReportManager() : null);
		table = new JBSetTable(parentFrame, new Object[]
		{
			UIResources.resources.getMessage("BACKUP_SET"), UIResources.resources.getMessage("DESTINATION"),
			UIResources.resources.getMessage("TIME"), UIResources.resources.getMessage("STATUS")
		});
		setOpaque(false);
		setLayout(new BorderLayout(0, 10));
		periodCombo.setModel(new DefaultComboBoxModel(new NamePair[]
		{
			new NamePair("7", UIResources.resources.getMessage("LAST_7_DAYS")),
			new NamePair("30", UIResources.resources.getMessage("LAST_30_DAYS")),
			new NamePair("90", UIResources.resources.getMessage("LAST_90_DAYS"))
		}));
		periodCombo.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				loadReport();
			}
		});
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		filterPanel.setOpaque(false);
		filterPanel.add(new JIxdariaTextLabel(UIResources.resources.getMessage("PERIOD"), null));
		filterPanel.add(periodCombo);
		add(filterPanel, BorderLayout.NORTH);
		JIxdariaScrollPane scrollPane = new JIxdariaScrollPane();
		scrollPane.setViewportView(table);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * The ids of the backup sets of the profile, which the report may show.
	 */
	protected final ArrayList<String> getBackupSetFilter()
	{
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<BackupSet> backupSets = BackupSetActions.getBackupSets();
		if (backupSets != null)
		{
			for (BackupSet backupSet : backupSets)
			{
				ids.add(backupSet.getID());
			}
		}
		return ids;
	}

	/**
	 * Loads the rows of the chosen period into the table.
	 */
	public final void loadReport()
	{
		Object period = periodCombo.getSelectedItem();
		int days = (period instanceof NamePair ? Integer.parseInt(((NamePair) period).getName()) : 7);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_MONTH, 1);
		end.set(Calendar.HOUR_OF_DAY, 0);
		end.set(Calendar.MINUTE, 0);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		Calendar start = (Calendar) end.clone();
		start.add(Calendar.DAY_OF_MONTH, -days);
		setRows(loadRows(start.getTime(), end.getTime(), new LogSummary()));
	}

	protected ArrayList loadRows(Date startDate, Date endDate, LogSummary logSummary)
	{
		ArrayList rows = new ArrayList();
		if (owner == null)
		{
			return rows;
		}
		try
		{
			rows = owner.getBackupSummary(startDate, endDate, getBackupSetFilter(), destinationFilter, jobFilter, JobStatus.parse(statusFilter), logSummary);
		}
		catch (Exception e)
		{
			System.out.println("[JBackupBSetTableReportPanel] " + e.getMessage());
		}
		return rows;
	}

	protected void setRows(ArrayList rows)
	{
		table.setItems(rows);
	}
}
