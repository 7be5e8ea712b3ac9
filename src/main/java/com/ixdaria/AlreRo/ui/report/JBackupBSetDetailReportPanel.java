/*
 * Shows one backup report row as a two-column form of labels and values, with a View log button
 * and a close button. updateFromData takes a BackupReportRow and finds its backup set and
 * destination in the current settings. If either is not found, it falls back to the names stored
 * in the row. It then formats the job, time, status and five file-count rows and writes them into
 * the value widgets. The row is kept in reportData so showLog can open that job's log later, and
 * closeSetTable hands closing back to the enclosing JBSetTable.
 */
package com.ixdaria.AlreRo.ui.report;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBSetTable;
import com.ixdaria.AlreRo.uicomponent.JBackupLogPanel;
import com.ixdaria.AlreRo.uicomponent.JBoldTextLabel;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JCancelButton;
import com.ixdaria.AlreRo.uicomponent.JIconTextItem;
import com.ixdaria.AlreRo.uicomponent.table.TableUtil;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.BackupDateUtil;
import com.alrero.backup.BackupReportRow;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.FileCountSummary;
import com.alrero.backup.JobStatus;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Implements UIConstants so REPORT_SECTION_COLOR can be used unqualified, as showLog and
 * initComponents do.
 */
public class JBackupBSetDetailReportPanel
		extends JPanel
		implements UIConstants
{
	// Detail of a backup set for the summary in the backup report
	private BackupReportRow reportData;

	/**
	 * Owning controller, passed on to each log panel that showLog opens.
	 */
	private ComponentController parentFrame;

	private JBoldTextLabel backupSetLabel;
	private JIconTextItem backupSetItem;
	private JPanel jBasePanel;
	private JPanel jBottomPanel;
	private JPanel jButtonPanel;
	private JCancelButton closeButton;
	private JBoldTextLabel deletedFilesLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel deletedFilesValue;
	private JBoldTextLabel destinationLabel;
	private JIconTextItem destinationItem;
	private JBoldTextLabel jobLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel jobValue;
	private JBoldTextLabel movedFilesLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel movedFilesValue;
	private JPanel jNamePanel;
	private JBoldTextLabel newFilesLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel newFilesValue;
	private JBoldTextLabel statusLabel;
	/**
	 * Bullet label whose bullet type comes from getStatusIndex and whose text comes from
	 * getStatusMessage.
	 */
	private JBulletLabel statusValue;
	private JBoldTextLabel timeLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel timeValue;
	/**
	 * Footnote explaining the number format that formatSizeSummary produces for the rows marked
	 * with an asterisk.
	 */
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel unitNoteLabel;
	private JBoldTextLabel permissionsLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel permissionsValue;
	private JBoldTextLabel updatedFilesLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel updatedFilesValue;
	private JPanel jValuePanel;
	private JIxdariaButton viewLogButton;

	/**
	 * Any exception while building the widgets is printed and swallowed, so the panel is still
	 * constructed even if initComponents stopped partway.
	 */
	public JBackupBSetDetailReportPanel(ComponentController parentFrame)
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

	public final void updateFromData(BackupReportRow data)
	{
		// Stored before the null check, so passing null clears the row that showLog uses while the
		// values on screen stay as they were.
		reportData = data;
		if(data == null)
		{
			return;
		}

		try
		{
			String backupSetID = data.getBackupSetId();

			// Backup Set
			String backupSetName = "";
			Icon backupSetIcon;
			// A null result sends the display to the name and type saved in the row itself, so a
			// row still shows something when no matching set is found.
			BackupSet backupSet = TableUtil.getBackupSet(backupSetID);
			if (backupSet == null)
			{
				BackupSetListItem item = new BackupSetListItem(data.getBackupSetName(), data.getBackupSetType());
				backupSetIcon = item.getSizedIcon(0);
				backupSetName = item.getDisplayName();
			}
			else
			{
				BackupSetListItem item = new BackupSetListItem(backupSet);
				backupSetIcon = item.getSizedIcon(0);
				backupSetName = item.getDisplayName();
			}

			// Destination
			String destinationName = "";
			Icon destinationIcon;
			// Looked up under the backup set ID together with the row's destination ID; on null
			// the row's stored destination name and type are used, as for the backup set.
			AbstractDestination dest = TableUtil.getDestination(backupSetID, data.getDestinationId());
			if (dest == null)
			{
				DestinationListItem item = new DestinationListItem(data.getDestinationName(), data.getDestinationType());
				destinationIcon = item.getIcon(24);
				destinationName = item.getDisplayName();
			}
			else
			{
				DestinationListItem item = new DestinationListItem(dest);
				destinationIcon = item.getIcon(24);
				destinationName = item.getDisplayName();
			}

			String time = "";

			// Job
			String date = data.getJobId();
			// The job ID is parsed as a date-time by BackupDateUtil, so it must be in the form
			// that parser accepts; the result is reformatted as yyyy-MM-dd, HH:mm:ss.
			Date dt = BackupDateUtil.parseDateTime(date);
			String job = LogUtil.formatDate(dt, "yyyy-MM-dd, HH:mm:ss");

			// Time
			Date startTime = new Date(data.getStartTime());
			Date endTime = new Date(data.getEndTime());
			// Only a backup set found in settings supplies a time zone, so rows resolved from
			// stored names get no zone suffix.
			TimeZone timezone = (backupSet == null? null : backupSet.getTimeZone());
			// A run within one day shows one date and two clock times, for example TODAY, 10:00:00
			// - 10:05:30, with yyyy-MM-dd in place of the TODAY message on other days; a run
			// spanning days shows full date and time at both ends.
			if(TableUtil.isSameDay(startTime, endTime))
			{
				String runTime = LogUtil.formatDate(startTime, "HH:mm:ss");
				String endRunTime = LogUtil.formatDate(endTime, "HH:mm:ss");
				if (TableUtil.isToday(startTime))
				{
					time = new StringBuffer().append(UIResources.resources.getMessage("TODAY")).append(", ").append(runTime).append(" - ").append(endRunTime).toString();
				}
				else
				{
					String backupDate = LogUtil.formatDate(startTime, "yyyy-MM-dd");
					time = new StringBuffer().append(backupDate).append(", ").append(runTime).append(" - ").append(endRunTime).toString();
				}
			}
			else
			{
				String runTime = LogUtil.formatDate(startTime, "yyyy-MM-dd, HH:mm:ss");
				String endRunTime = UIResources.resources.getMessage("UNKNOWN");
				// An end time of 0 milliseconds is shown as the UNKNOWN message rather than being
				// formatted as a date.
				if (endTime.getTime() != 0)
				{
					endRunTime = LogUtil.formatDate(endTime, "yyyy-MM-dd, HH:mm:ss");
				}
				time = new StringBuffer().append(runTime).append(" - ").append(endRunTime).toString();
			}
			if (timezone != null)
			{
				// The zone's short display name, such as UTC, is appended in brackets after the
				// whole range.
				time = new StringBuffer().append(time).append(" (").append(timezone.getDisplayName(false, TimeZone.SHORT)).append(")").toString();
			}

			// Status
			JobStatus status = data.getStatus();
			int statusIndex = getStatusIndex(status);
			String statusMsg = getStatusMessage(status);

			// New files
			FileCountSummary newFiles = data.getNewFiles();
			// All five file categories go through the same formatter, so every row follows the
			// format explained by the unit note at the bottom of the panel.
			String newFileStr = formatSizeSummary(newFiles);

			// Updated files
			FileCountSummary updatedFiles = data.getUpdatedFiles();
			String updatedFileStr = formatSizeSummary(updatedFiles);

			// Permissions updated
			FileCountSummary permissionsUpdated = data.getUpdatedPermissions();
			String permissionStr = formatSizeSummary(permissionsUpdated);

			// Moved files
			FileCountSummary movedFiles = data.getMovedFiles();
			String movedFileStr = formatSizeSummary(movedFiles);

			// Deleted files
			FileCountSummary deletedFiles = data.getDeletedFiles();
			String deletedFileStr = formatSizeSummary(deletedFiles) ;

			// Every value is computed before the first widget is touched, so an exception while
			// reading or formatting the row leaves the whole display unchanged rather than half
			// updated.
			backupSetItem.setIcon(backupSetIcon);
			backupSetItem.setName(backupSetName);

			destinationItem.setIcon(destinationIcon);
			destinationItem.setName(destinationName);

			jobValue.setText(job);
			timeValue.setText(time);
			statusValue.setBulletType(statusIndex);
			statusValue.setText(statusMsg);
			newFilesValue.setText(newFileStr);
			updatedFilesValue.setText(updatedFileStr);
			permissionsValue.setText(permissionStr);
			movedFilesValue.setText(movedFileStr);
			deletedFilesValue.setText(deletedFileStr);
		} catch (Exception e)
		{
			// Leave the displayed values as they are
		}
	}

	// Index of the status bullet icon
	public static int getStatusIndex(JobStatus status)
	{
		// IN_PROGRESS maps to 2, COMPLETED to 3, COMPLETED_WITH_WARNING and INTERRUPTED share 5,
		// and every other status, null included, falls through to 1; the value goes straight to
		// the bullet label's setBulletType.
		if (status == JobStatus.IN_PROGRESS)
		{
			return 2;
		}
		if (status == JobStatus.COMPLETED)
		{
			return 3;
		}
		if (status == JobStatus.COMPLETED_WITH_WARNING || status == JobStatus.INTERRUPTED)
		{
			return 5;
		}

		return 1;
	}

	public static String getStatusMessage(JobStatus status)
	{
		// COMPLETED_WITH_ERROR is shown with the FAILED message; null or any status not listed
		// here gives the UNKNOWN message.
		if (status == JobStatus.IN_PROGRESS)
		{
			return UIResources.resources.getMessage("IN_PROGRESS");
		}
		else if (status == JobStatus.COMPLETED)
		{
			return UIResources.resources.getMessage("COMPLETED_SUCCESSFULLY");
		}
		else if (status == JobStatus.COMPLETED_WITH_WARNING)
		{
			return UIResources.resources.getMessage("COMPLETED_WITH_WARNING");
		}
		else if (status == JobStatus.COMPLETED_WITH_ERROR)
		{
			return UIResources.resources.getMessage("FAILED");
		}
		else if (status == JobStatus.INTERRUPTED)
		{
			return UIResources.resources.getMessage("INTERRUPTED");
		}
		else if (status == JobStatus.INCOMPLETE)
		{
			return UIResources.resources.getMessage("INCOMPLETE");
		}
		else if (status == JobStatus.MISSED)
		{
			return UIResources.resources.getMessage("MISSED");
		}
		else
		{
			return UIResources.resources.getMessage("UNKNOWN");
		}
	}

	/**
	 * Builds the text for one file category: just the count when it is zero, otherwise count
	 * [zipped/unzipped (ratio)], with both sizes formatted by NumberUtil.formatBytes.
	 */
	private static String formatSizeSummary(FileCountSummary summary)
	{
		long numFile = summary.getFileCount();
		String valueStr = new StringBuffer().append(numFile).toString();
		// With no files the sizes and ratio are skipped, so an empty category reads simply 0.
		if(numFile == 0)
		{
			return valueStr;
		}

		long zippedSize = summary.getZippedSize();
		String zippedStr = NumberUtil.formatBytes(zippedSize, 1);

		long unzippedSize = summary.getUnzippedSize();
		String unzippedStr = NumberUtil.formatBytes(unzippedSize, 1);

		// Compression ratio
		String compRatioStr = "";
		// The ratio is the share saved by compression. Zero zipped bytes counts as fully saved,
		// 100%. No unzipped bytes, or a zipped size larger than the unzipped one, shows 0%, which
		// also keeps the division below from dividing by zero or going negative.
		if (zippedSize == 0)
		{
			compRatioStr = "100%";
		}
		else if (unzippedSize == 0 || unzippedSize < zippedSize)
		{
			compRatioStr = "0%";
		}
		else
		{
			// Integer division truncates: zipped 30 of 120 gives 100 - 25 = 75%, and zipped 1 of 3
			// gives 100 - 33 = 67%.
			String tmp = Long.toString(100 - ((zippedSize * 100) / unzippedSize));
			compRatioStr = new StringBuffer().append(tmp).append("%").toString();
		}

		return new StringBuffer().append(numFile).append(" [").append(zippedStr).append("/").append(unzippedStr).append(" (").append(compRatioStr).append(")]").toString();
	}

	void showLog(MouseEvent e)
	{
		// Does nothing until updateFromData has received a non-null row; the popup shows the log
		// for that row's backup set, job and destination.
		if(reportData != null)
		{
			JBackupLogPanel logpanel = new JBackupLogPanel(parentFrame, REPORT_SECTION_COLOR, reportData.getBackupSetId(), reportData.getJobId(), reportData.getDestinationId(), "");
			logpanel.showPopup();
		}
	}

	void closeSetTable(ActionEvent e)
	{
		// Walks up from the clicked close button to the nearest enclosing JBSetTable and asks it
		// to close the detail, so this panel has to be placed inside one.
		JBSetTable panel = (JBSetTable) SwingUtilities.getAncestorOfClass(com.ixdaria.AlreRo.uicomponent.JBSetTable.class, (Component)e.getSource());
		panel.closeDetail();
	}

	private void initComponents()
	{
		// Widgets are created first, then styled and placed; the anonymous subclasses route a
		// click on View log to showLog and the close action to closeSetTable.
		jBasePanel = new JPanel();
		jNamePanel = new JPanel();
		backupSetLabel = new JBoldTextLabel();
		destinationLabel = new JBoldTextLabel();
		jobLabel = new JBoldTextLabel();
		timeLabel = new JBoldTextLabel();
		statusLabel = new JBoldTextLabel();
		newFilesLabel = new JBoldTextLabel();
		updatedFilesLabel = new JBoldTextLabel();
		permissionsLabel = new JBoldTextLabel();
		movedFilesLabel = new JBoldTextLabel();
		deletedFilesLabel = new JBoldTextLabel();
		jValuePanel = new JPanel();
		backupSetItem = new JIconTextItem();
		destinationItem = new JIconTextItem();
		jobValue = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		timeValue = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		statusValue = new JBulletLabel();
		newFilesValue = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		updatedFilesValue = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		permissionsValue = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		movedFilesValue = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		deletedFilesValue = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		jBottomPanel = new JPanel();
		unitNoteLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		viewLogButton = new JIxdariaButton(){
            @Override
            protected final void onMouseClick(java.awt.event.MouseEvent e) {
                showLog(e);
            }			
		};
		jButtonPanel = new JPanel();
		closeButton = new JCancelButton() {
            @Override
            protected final void handleAction(java.awt.event.ActionEvent e) {
                closeSetTable(e);
            }
		};

		// White body framed by a 2-pixel line in the report section color.
		setBackground(new java.awt.Color(255, 255, 255));
        setBorder(javax.swing.BorderFactory.createLineBorder(UIConstants.REPORT_SECTION_COLOR, 2));
        setLayout(new java.awt.BorderLayout());

        jBasePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jBasePanel.setOpaque(false);
        jBasePanel.setLayout(new java.awt.BorderLayout());

        // 30 pixels of right padding keep the label column apart from the values.
        jNamePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 30));
        jNamePanel.setOpaque(false);
        // Both columns use a single-column grid with the same 2-pixel gap, so the i-th label lines
        // up with the i-th value; adding a row means adding to both panels at the same position.
        jNamePanel.setLayout(new java.awt.GridLayout(0, 1, 0, 2));

        // The English texts set here are placeholders; the localized messages at the end of this
        // method overwrite them.
        backupSetLabel.setText("Backup set");
        jNamePanel.add(backupSetLabel);

        destinationLabel.setText("Destination");
        jNamePanel.add(destinationLabel);

        jobLabel.setText("Job");
        jNamePanel.add(jobLabel);

        timeLabel.setText("Time");
        jNamePanel.add(timeLabel);

        statusLabel.setText("Status");
        jNamePanel.add(statusLabel);

        newFilesLabel.setText("New files *");
        jNamePanel.add(newFilesLabel);

        updatedFilesLabel.setText("Updated files *");
        jNamePanel.add(updatedFilesLabel);

        permissionsLabel.setText("Updated access permissions *");
        jNamePanel.add(permissionsLabel);

        movedFilesLabel.setText("Moved files *");
        jNamePanel.add(movedFilesLabel);

        deletedFilesLabel.setText("Deleted files *");
        jNamePanel.add(deletedFilesLabel);

        jBasePanel.add(jNamePanel, java.awt.BorderLayout.WEST);

        jValuePanel.setOpaque(false);
        jValuePanel.setLayout(new java.awt.GridLayout(0, 1, 0, 2));

        // Both icon items use 24-pixel icons, matching the size requested from DestinationListItem
        // in updateFromData.
        backupSetItem.setIconSize(24);
        jValuePanel.add(backupSetItem);

        destinationItem.setIconSize(24);
        jValuePanel.add(destinationItem);

        jValuePanel.add(jobValue);

        jValuePanel.add(timeValue);

        jValuePanel.add(statusValue);

        jValuePanel.add(newFilesValue);

        jValuePanel.add(updatedFilesValue);

        jValuePanel.add(permissionsValue);

        jValuePanel.add(movedFilesValue);

        jValuePanel.add(deletedFilesValue);

        jBasePanel.add(jValuePanel, java.awt.BorderLayout.CENTER);

        jBottomPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 0, 0, 0));
        jBottomPanel.setOpaque(false);
        jBottomPanel.setLayout(new java.awt.BorderLayout());

        unitNoteLabel.setText("* Unit = No of files [Total zipped size / Total unzipped size (compression ratio)]");
        jBottomPanel.add(unitNoteLabel, java.awt.BorderLayout.NORTH);

        // 12 pixels of top padding separate the button from the unit note.
        viewLogButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 0, 0, 0));
        viewLogButton.setButtonText("View log");

        jBottomPanel.add(viewLogButton, java.awt.BorderLayout.PAGE_END);

        jBasePanel.add(jBottomPanel, java.awt.BorderLayout.SOUTH);

        jButtonPanel.setOpaque(false);
        jButtonPanel.setLayout(new java.awt.BorderLayout());
        // In the NORTH slot the close button keeps its own height and stays at the top of the
        // right edge instead of stretching over all rows.
        jButtonPanel.add(closeButton, java.awt.BorderLayout.NORTH);

        jBasePanel.add(jButtonPanel, java.awt.BorderLayout.EAST);

        add(jBasePanel, java.awt.BorderLayout.CENTER);
        
        // These localized texts must come after the placeholders above, since the last setText
        // wins; the asterisk ties the five file rows to the unit note.
        backupSetLabel.setText(UIResources.resources.getMessage("BACKUP_SET"));
        destinationLabel.setText(UIResources.resources.getMessage("DESTINATION"));
        jobLabel.setText(UIResources.resources.getMessage("JOB"));
        timeLabel.setText(UIResources.resources.getMessage("TIME"));
        statusLabel.setText(UIResources.resources.getMessage("STATUS"));
        newFilesLabel.setText(new StringBuffer().append(UIResources.resources.getMessage("NEW_FILES")).append(" *").toString());
        updatedFilesLabel.setText(new StringBuffer().append(UIResources.resources.getMessage("UPDATED_FILES")).append(" *").toString());
        permissionsLabel.setText(new StringBuffer().append(UIResources.resources.getMessage("UPDATED_ACCESS_PERMISSIONS")).append(" *").toString());
        movedFilesLabel.setText(new StringBuffer().append(UIResources.resources.getMessage("MOVED_FILES")).append(" *").toString());
        deletedFilesLabel.setText(new StringBuffer().append(UIResources.resources.getMessage("DELETED_FILES")).append(" *").toString());
        unitNoteLabel.setText(new StringBuffer("* ").append(UIResources.resources.getMessage("BACKUP_UNIT_EXPLANATION_MSG")).toString());
        viewLogButton.setButtonText(UIResources.resources.getMessage("VIEW_LOG"));
	}

}
