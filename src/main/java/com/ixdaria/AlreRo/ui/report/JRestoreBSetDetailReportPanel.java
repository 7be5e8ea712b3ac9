/*
 * Shows the details of one restore job in a bordered box: a column of captions beside a column of
 * values, a note on units, a View log button and a cancel button. The constructor calls jbInit to
 * build the layout with English placeholder text, then initForeignLanguageString to swap in the
 * localized captions. setBackupSetInfo stores one BSetReportRow and fills the value column,
 * preferring the live backup set and destination from TableUtil and falling back to names stored
 * in the row. The stored row is read again when View log is clicked, while cancel asks the
 * enclosing JBSetTable to close the detail view.
 */
package com.ixdaria.AlreRo.ui.report;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBSetTable;
import com.ixdaria.AlreRo.uicomponent.JBoldTextLabel;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JCancelButton;
import com.ixdaria.AlreRo.uicomponent.JIconTextItem;
import com.ixdaria.AlreRo.uicomponent.JRestoreLogPanel;
import com.ixdaria.AlreRo.uicomponent.table.TableUtil;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.BSetReportRow;
import com.alrero.backup.BackupDateUtil;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.JobStatus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JRestoreBSetDetailReportPanel extends JPanel implements UIConstants
{
	/**
	 * Row shown last, or null; handleViewLog reads it later to know which backup set and job to
	 * open.
	 */
	private BSetReportRow backupSetInfo;
	private ComponentController owner;

    /**
     * Builds the components first and localizes them second, because the localization step writes
     * into labels that jbInit creates. An exception in either step is only printed, so the panel
     * may be left partly built.
     */
    public JRestoreBSetDetailReportPanel(ComponentController owner)
    {
        this.owner = owner;
        try
        {
            jbInit();
            initForeignLanguageString();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void jbInit()
    {
        jBasePanel = new JPanel();
        jNamePanel = new JPanel();
        backupSetLabel = new JBoldTextLabel();
        destinationLabel = new JBoldTextLabel();
        jobLabel = new JBoldTextLabel();
        timeLabel = new JBoldTextLabel();
        statusLabel = new JBoldTextLabel();
        downloadedFilesLabel = new JBoldTextLabel();
        jValuePanel = new JPanel();
        backupSetItem = new JIconTextItem();
        destinationItem = new JIconTextItem();
        jobValue = new JIxdariaTextLabel();
        timeValue = new JIxdariaTextLabel();
        statusValue = new JBulletLabel();
        downloadedFilesValue = new JIxdariaTextLabel();
        jBottomPanel = new JPanel();
        unitNote = new JIxdariaTextLabel();
        // Anonymous subclasses route the button events to this panel's handleViewLog and
        // handleCancel, which need the stored row and this component's ancestry.
        viewLogButton = new JIxdariaButton()
        {
            protected final void onMouseClick(MouseEvent e)
            {
                JRestoreBSetDetailReportPanel.this.handleViewLog(e);
            }
        };
        jButtonPanel = new JPanel();
        cancelButton = new JCancelButton()
        {
            protected final void handleAction(ActionEvent e)
            {
                JRestoreBSetDetailReportPanel.this.handleCancel(e);
            }
        };

    	// White background inside a 2-pixel border in REPORT_SECTION_COLOR.
    	setBackground(new Color(255,255,255));
        setBorder(BorderFactory.createLineBorder(REPORT_SECTION_COLOR, 2));
        setLayout(new BorderLayout());

        jBasePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jBasePanel.setOpaque(false);
        jBasePanel.setLayout(new BorderLayout());

        jNamePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
        jNamePanel.setOpaque(false);
        // Single column, any number of rows, 2-pixel vertical gap; jValuePanel uses the same grid
        // with the same six rows, so each caption lines up with its value only while both panels
        // add their rows in the same order.
        jNamePanel.setLayout(new GridLayout(0, 1, 0, 2));
        // English defaults, overwritten by initForeignLanguageString right after construction.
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
        downloadedFilesLabel.setText("Downloaded files *");
        jNamePanel.add(downloadedFilesLabel);
        jBasePanel.add(jNamePanel, BorderLayout.WEST);

        jValuePanel.setOpaque(false);
        jValuePanel.setLayout(new GridLayout(0, 1, 0, 2));
        backupSetItem.setIconSize(24);
        jValuePanel.add(backupSetItem);
        destinationItem.setIconSize(24);
        jValuePanel.add(destinationItem);
        jValuePanel.add(jobValue);
        jValuePanel.add(timeValue);
        jValuePanel.add(statusValue);
        jValuePanel.add(downloadedFilesValue);
        jBasePanel.add(jValuePanel, BorderLayout.CENTER);

        jBottomPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        jBottomPanel.setOpaque(false);
        jBottomPanel.setLayout(new BorderLayout());
        unitNote.setText("* Unit = No of files (Download size)");
        jBottomPanel.add(unitNote, BorderLayout.NORTH);
        viewLogButton.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        viewLogButton.setButtonText("View log");
        jBottomPanel.add(viewLogButton, BorderLayout.PAGE_END);
        jBasePanel.add(jBottomPanel, BorderLayout.SOUTH);

        jButtonPanel.setOpaque(false);
        jButtonPanel.setLayout(new BorderLayout());
        jButtonPanel.add(cancelButton, BorderLayout.NORTH);

        jBasePanel.add(jButtonPanel, BorderLayout.EAST);

        add(jBasePanel, BorderLayout.CENTER);
    }

    private void initForeignLanguageString()
    {
    	backupSetLabel.setText(UIResources.resources.getMessage("BACKUP_SET"));
    	destinationLabel.setText(UIResources.resources.getMessage("DESTINATION"));
    	jobLabel.setText(UIResources.resources.getMessage("JOB"));
    	timeLabel.setText(UIResources.resources.getMessage("TIME"));
    	statusLabel.setText(UIResources.resources.getMessage("STATUS"));
    	// The asterisk ties this caption to the unit note below, which begins with the same mark.
    	downloadedFilesLabel.setText(UIResources.resources.getMessage("DOWNLOADED_FILES") + "*");
    	unitNote.setText("* " + UIResources.resources.getMessage("RESTORE_UNIT_EXPLANATION_MSG"));
    	viewLogButton.setButtonText(UIResources.resources.getMessage("VIEW_LOG"));
    }

    public final void setBackupSetInfo(final BSetReportRow backupSetInfo)
    {
    	// Stored before the null check, so a null row disables View log but leaves the previously
    	// shown values on screen.
    	this.backupSetInfo = backupSetInfo;

        if(backupSetInfo == null)
        {
        	return;
        }

    	try
    	{
	    	String backupSetId = backupSetInfo.getBackupSetId();
	    	BackupSet backupSet = TableUtil.getBackupSet(backupSetId);
	        // Uses the live backup set when TableUtil finds it by ID, and otherwise builds the
	        // item from the name and type recorded in the report row, so deleted sets still
	        // display.
	        BackupSetListItem backupSetListItem = backupSet == null ?
	        		new BackupSetListItem(backupSetInfo.getBackupSetName(), backupSetInfo.getBackupSetType()) : new BackupSetListItem(backupSet);
	    	Icon backupSetIcon = backupSetListItem.getSizedIcon(0);
	    	String backupSetName = backupSetListItem.getName();

	        // Destination is looked up by both backup set ID and destination ID, with the same
	        // fallback to the row's stored name and type.
	        AbstractDestination destination = TableUtil.getDestination(backupSetId, backupSetInfo.getDestinationId());
	        DestinationListItem destinationListItem = destination == null ?
	        		new DestinationListItem(backupSetInfo.getDestinationName(), backupSetInfo.getDestinationType()) : new DestinationListItem(destination);
		    Icon destinationIcon = destinationListItem.getIcon(24);
	    	String destinationName = destinationListItem.getName();

	    	// The job ID is itself a date-time string, parsed by BackupDateUtil and reformatted
	    	// for the Job row.
	    	String lastBackupDateTimeString = backupSetInfo.getJobId();
        	Date lastBackupDateTime = BackupDateUtil.parseDateTime(lastBackupDateTimeString);
    	    String jobDateTime = LogUtil.formatDate(lastBackupDateTime, "yyyy-MM-dd, HH:mm:ss");

        	Date startTime = new Date(backupSetInfo.getStartTime());
        	Date endTime = new Date(backupSetInfo.getEndTime());
        	// The time zone is taken only from a live backup set; with the fallback item no zone
        	// suffix is added.
        	TimeZone timeZoneLocation = backupSet != null ? backupSet.getTimeZone() : null;

    	    String timeValue = "";
            // Same-day jobs show one date and two times, e.g. a job from 09:15:00 to 09:20:30
            // today gives the localized TODAY text followed by ", 09:15:00 - 09:20:30"; on another
            // day the yyyy-MM-dd date replaces that text.
            if(TableUtil.isSameDay(startTime, endTime))
            {
            	String startTimeString = LogUtil.formatDate(startTime, "HH:mm:ss");
            	String endTimeString = LogUtil.formatDate(endTime, "HH:mm:ss");

                if(TableUtil.isToday(startTime))
                {
                	String today = UIResources.resources.getMessage("TODAY");

                	timeValue = today + ", " + startTimeString + " - " + endTimeString;
                }
                else
                {
                	String startDateString = LogUtil.formatDate(startTime, "yyyy-MM-dd");

            	    timeValue = startDateString + ", " + startTimeString + " - " + endTimeString;
                }
            }
            else
            {
            	String unknown = UIResources.resources.getMessage("UNKNOWN");
        	    String start = LogUtil.formatDate(startTime, "yyyy-MM-dd, HH:mm:ss");
        	    String end = unknown;

        	    // An end time of 0 is treated as not recorded and shows the localized UNKNOWN text
        	    // instead of a formatted epoch date.
        	    if(endTime.getTime() != 0)
        	    {
        	    	end = LogUtil.formatDate(endTime, "yyyy-MM-dd, HH:mm:ss");
        	    }

        	    timeValue = start + " - " + end;
            }

            if(timeZoneLocation != null)
            {
            	// Appends the zone's short standard-time name in parentheses; the false argument
            	// picks the non-daylight name.
            	timeValue = timeValue + " (" + timeZoneLocation.getDisplayName(false, TimeZone.SHORT) + ")";
            }

            JobStatus jobStatus = backupSetInfo.getJobStatus();
            // Bullet type and status text both come from static helpers on
            // JBackupBSetDetailReportPanel, so backup and restore details show statuses the same
            // way.
            int statusBulletType = JBackupBSetDetailReportPanel.getStatusIndex(jobStatus);

            String jobStatusMessage = JBackupBSetDetailReportPanel.getStatusMessage(jobStatus);

            long downloadedFilesValue = backupSetInfo.getDownloadedFileCount();
        	String downloadedFilesString = downloadedFilesValue + "";
        	// The size is appended only for a non-zero count, e.g. 12 files gives "12 (" plus the
        	// NumberUtil.formatBytes result plus ")", while 0 files gives just "0".
        	if(downloadedFilesValue != 0)
        	{
        		long downloadedFilesSize = backupSetInfo.getDownloadedSize();

        		String downloadedFilesSizeString = NumberUtil.formatBytes(downloadedFilesSize, 1);
        		downloadedFilesString = downloadedFilesString + " (" + downloadedFilesSizeString + ")";
        	}

        	// All setters run after every value is built, so an exception while building values
        	// leaves every label as it was rather than half updated.
        	backupSetItem.setIcon(backupSetIcon);
        	backupSetItem.setName(backupSetName);
        	destinationItem.setIcon(destinationIcon);
        	destinationItem.setName(destinationName);
        	jobValue.setText(jobDateTime);
        	this.timeValue.setText(timeValue);
        	statusValue.setBulletType(statusBulletType);
        	statusValue.setText(jobStatusMessage);
        	this.downloadedFilesValue.setText(downloadedFilesString);
    	}
        catch(Exception e)
        {
        	// leave the shown values unchanged
        }
    }

    private JPanel jBasePanel;
    private JPanel jNamePanel;

    private JBoldTextLabel backupSetLabel;
    private JBoldTextLabel destinationLabel;
    private JBoldTextLabel jobLabel;
    private JBoldTextLabel timeLabel;
    private JBoldTextLabel statusLabel;
    private JBoldTextLabel downloadedFilesLabel;

    private JPanel jValuePanel;

    private JIconTextItem backupSetItem;
    private JIconTextItem destinationItem;
    private JIxdariaTextLabel jobValue;
    private JIxdariaTextLabel timeValue;
    private JBulletLabel statusValue;
    private JIxdariaTextLabel downloadedFilesValue;

    private JPanel jBottomPanel;
    private JIxdariaTextLabel unitNote;
    private JIxdariaButton viewLogButton;
    /**
     * Opens a restore log popup for the stored row's backup set ID and job ID; when no row has
     * been set, nothing happens.
     */
    private void handleViewLog(MouseEvent e)
    {
        if(backupSetInfo != null)
        {
        	JRestoreLogPanel logPanel = new JRestoreLogPanel(owner, REPORT_SECTION_COLOR, backupSetInfo.getBackupSetId(), backupSetInfo.getJobId(), "");

        	logPanel.showPopup();
        }
    }

    private JPanel jButtonPanel;
    private JCancelButton cancelButton;

    private void handleCancel(ActionEvent e)
    {
        // Walks up from the clicked button to the enclosing JBSetTable, so this panel must be
        // shown inside such a table for cancel to work.
        JBSetTable jBSetTable = (JBSetTable) SwingUtilities.getAncestorOfClass(JBSetTable.class, (Component)e.getSource());

        jBSetTable.closeDetail();
    }

}
