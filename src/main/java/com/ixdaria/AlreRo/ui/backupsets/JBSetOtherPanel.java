/*
 * Builds a scrollable settings page for a backup set's remaining options (temporary directory,
 * archived log deletion, follow link, file permissions, volume shadow copy, compression and
 * encryption) and copies values between its controls and a BackupSet. The constructor nests
 * BorderLayout and GridBagLayout panels, removes sections the platform does not support, applies
 * localized texts, then shows the values of a freshly defaulted BackupSet. loadFromBackupSet fills
 * the controls and shows or hides sections by the backup set's type. save writes the controls back
 * into the inherited backupSet field, skipping sections that are hidden and switches whose section
 * was removed. Clicking the archived log switch shows or hides the retention day row through
 * updateRetentionVisibility.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.Environment;
import com.alrero.backup.Keyed;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import lombok.SneakyThrows;

public class JBSetOtherPanel extends JBSetBasicPanel implements Keyed 
{

	/**
	 * Fixed retention choices, ordered by day count. loadFromBackupSet looks up a stored day count
	 * here by index; a count that is not listed, such as 30, is passed to the combo as the text
	 * "30" instead, and getRetentionDays parses such text back to a number.
	 */
	private DayRange[] retentionDayOptions = new DayRange[] {
		new DayRange(1),
		new DayRange(2),
		new DayRange(3),
		new DayRange(4),
		new DayRange(5),
		new DayRange(6),
		new DayRange(7),
		new DayRange(8),
		new DayRange(9),
		new DayRange(10),
		new DayRange(14),
		new DayRange(21),
		new DayRange(28),
		new DayRange(60),		
		new DayRange(100),
		new DayRange(365)	
	};
	/**
	 * Each pair holds the compression key stored in the backup set, read with getName, and its
	 * localized label. The labels are fetched while fields are initialised, before the constructor
	 * body runs, so UIResources must be ready before this panel is built.
	 */
	private	NamePair[] compressTypeOptions = new NamePair[] {
		new NamePair("", UIResources.resources.getMessage("COMPRESS_TYPE_NONE")),
		new NamePair("GzipDefaultCompression", UIResources.resources.getMessage("COMPRESS_TYPE_NORMAL")),
		new NamePair("GzipBestSpeedCompression", UIResources.resources.getMessage("COMPRESS_TYPE_FAST"))
	};
	/**
	 * Passed to the temporary directory panel and to the Windows user check in save.
	 */
	private ComponentController parentWindow;
	private JIxdariaSwitch deleteArchivedLogSwitch;
	private JSubTitleLabel archivedLogTitle;
	private JIxdariaTextLabel filePermissionLabel;
	private JPanel jCompressionContentPanel;
	private JPanel jCompressionEncryptionPanel;
	private JPanel jCompressionPanel;
	private JSubTitleLabel compressionTitle;
	private JIxdariaComboBox compressTypeComboBox;
	private JIxdariaTextLabel compressTypeLabel;
	private JPanel jDeleteArchivedLogCheckboxPanel;
	private JIxdariaComboBox retentionDayComboBox;
	private JPanel jDeleteArchivedLogComboBoxPanel;
	private JIxdariaTextLabel daysLabel;
	private JIxdariaTextLabel deleteArchivedLogLabel;
	private JPanel jDeleteRetentionDayConfigPanel;
	private JIxdariaTextLabel retentionDayLabel;
	private JIxdariaTextLabel shadowCopyLabel;
	private JBSetEncryptionContentPanel encryptionPanel;
	private JPanel jFileOptionsPanel;
	private JPanel jFilePermissionContentPanel;
	private JPanel jFilePermissionPanel;
	private JSubTitleLabel filePermissionTitle;
	private JIxdariaSwitch uploadPermissionSwitch;
	private JPanel jFollowLinkContentPanel;
	private JIxdariaTextLabel followLinkLabel;
	private JPanel jFollowLinkPanel;
	private JSubTitleLabel followLinkTitle;
	private JIxdariaSwitch followLinkSwitch;
	private JPanel jOracleOptionPanel;
	private JPanel jOtherPanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JPanel jShadowCopyContentPanel;
	private JPanel jShadowCopyPanel;
	private JSubTitleLabel shadowCopyTitle;
	private JIxdariaSwitch shadowCopySwitch;
	private JBSetTempDirContentPanel tempDirPanel;
	private JPanel jTempDirOraclePanel;
	private JPanel jTempDirPanel;
	private JSubTitleLabel tempDirTitle;

	public JBSetOtherPanel(ComponentController parentWindow)
	{
		this.parentWindow = parentWindow;
		
		// Any exception thrown while building the layout is only printed, so construction
		// continues and the default values below are still loaded.
		try
		{
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			jOtherPanel = new JPanel();
			jTempDirOraclePanel = new JPanel();
			jTempDirPanel = new JPanel();
			tempDirTitle = new JSubTitleLabel();
			tempDirPanel = new JBSetTempDirContentPanel(parentWindow);
			jOracleOptionPanel = new JPanel();
			archivedLogTitle = new JSubTitleLabel();
			jDeleteArchivedLogCheckboxPanel = new JPanel();
			deleteArchivedLogLabel = new JIxdariaTextLabel();
			// Subclassed so that each click first lets the switch handle the event and then shows
			// or hides the retention day row to match the switch's new state.
			deleteArchivedLogSwitch = new JIxdariaSwitch() {
				@Override
				protected void onMouseClick(MouseEvent me)
				{
					super.onMouseClick(me);
					updateRetentionVisibility(JBSetOtherPanel.this);
				}
			};
			jDeleteRetentionDayConfigPanel = new JPanel();
			retentionDayLabel = new JIxdariaTextLabel();
			jDeleteArchivedLogComboBoxPanel = new JPanel();
			daysLabel = new JIxdariaTextLabel();
			retentionDayComboBox = new JIxdariaComboBox();
			jFileOptionsPanel = new JPanel();
			jFollowLinkPanel = new JPanel();
			followLinkTitle = new JSubTitleLabel();
			jFollowLinkContentPanel = new JPanel();
			followLinkLabel = new JIxdariaTextLabel();
			followLinkSwitch = new JIxdariaSwitch();
			jFilePermissionPanel = new JPanel();
			filePermissionTitle = new JSubTitleLabel();
			jFilePermissionContentPanel = new JPanel();
			filePermissionLabel = new JIxdariaTextLabel();
			uploadPermissionSwitch = new JIxdariaSwitch();
			jShadowCopyPanel = new JPanel();
			shadowCopyTitle = new JSubTitleLabel();
			jShadowCopyContentPanel = new JPanel();
			shadowCopyLabel = new JIxdariaTextLabel();
			shadowCopySwitch = new JIxdariaSwitch();
			jCompressionEncryptionPanel = new JPanel();
			jCompressionPanel = new JPanel();
			compressionTitle = new JSubTitleLabel();
			jCompressionContentPanel = new JPanel();
			compressTypeLabel = new JIxdariaTextLabel();
			compressTypeComboBox = new JIxdariaComboBox();
			encryptionPanel = new JBSetEncryptionContentPanel();
			
			setOpaque(false);
			setLayout(new BorderLayout());
			
			// Horizontal scrolling is turned off, so content wider than the view is not reachable
			// by scrolling sideways.
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			
			scrollablePanel.setBorder(BorderFactory.createEmptyBorder(32, 50, 40, 50));
			scrollablePanel.setLayout(new BorderLayout());
			
			jOtherPanel.setOpaque(false);
			jOtherPanel.setLayout(new BorderLayout());
			
			jTempDirOraclePanel.setOpaque(false);
			jTempDirOraclePanel.setLayout(new BorderLayout());
			
			jTempDirPanel.setOpaque(false);
			// The vertical gap of 14 separates each section title from its content; the other
			// section panels built later use the same gap.
			jTempDirPanel.setLayout(new BorderLayout(0, 14));
			
			tempDirTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
			// These English texts are replaced by localized messages near the end of the
			// constructor.
			tempDirTitle.setText("Temporary Directory");
			jTempDirPanel.add(tempDirTitle, BorderLayout.NORTH);
			jTempDirPanel.add(tempDirPanel, BorderLayout.CENTER);
			
			jTempDirOraclePanel.add(jTempDirPanel, BorderLayout.NORTH);
			
			jOracleOptionPanel.setOpaque(false);
			jOracleOptionPanel.setLayout(new BorderLayout());
			
			// The empty top border of 32 spaces this section from the one above; the other titles
			// below use the same border.
			archivedLogTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
			archivedLogTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
			archivedLogTitle.setText("Archived Log Deletion");
			jOracleOptionPanel.add(archivedLogTitle, BorderLayout.NORTH);
			
			jDeleteArchivedLogCheckboxPanel.setOpaque(false);
			jDeleteArchivedLogCheckboxPanel.setLayout(new BorderLayout());
			
			deleteArchivedLogLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
			deleteArchivedLogLabel.setText("Delete the archived logs after backup");
			jDeleteArchivedLogCheckboxPanel.add(deleteArchivedLogLabel, BorderLayout.NORTH);
			
			deleteArchivedLogSwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			deleteArchivedLogSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
			jDeleteArchivedLogCheckboxPanel.add(deleteArchivedLogSwitch, BorderLayout.CENTER);
			
			jDeleteRetentionDayConfigPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			jDeleteRetentionDayConfigPanel.setOpaque(false);
			jDeleteRetentionDayConfigPanel.setLayout(new BorderLayout(0, 4));
			
			retentionDayLabel.setText("Delete archived logs that are older than the following days");
			jDeleteRetentionDayConfigPanel.add(retentionDayLabel, BorderLayout.NORTH);
			
			jDeleteArchivedLogComboBoxPanel.setOpaque(false);
			jDeleteArchivedLogComboBoxPanel.setLayout(new GridBagLayout());
			
			daysLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			daysLabel.setText("days");
			// The combo sits in column 0 at its preferred width. The days label in column 1 has
			// weightx 1, so that column takes all extra width and both stay pinned to the left.
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.anchor = GridBagConstraints.LINE_START;
			gridBagConstraints.weightx = 1.0;
			jDeleteArchivedLogComboBoxPanel.add(daysLabel, gridBagConstraints);
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.anchor = GridBagConstraints.LINE_START;
			jDeleteArchivedLogComboBoxPanel.add(retentionDayComboBox, gridBagConstraints);
			
			jDeleteRetentionDayConfigPanel.add(jDeleteArchivedLogComboBoxPanel, BorderLayout.CENTER);
			
			// The retention day row sits south of the switch, so hiding it through
			// updateRetentionVisibility leaves the label and switch in place.
			jDeleteArchivedLogCheckboxPanel.add(jDeleteRetentionDayConfigPanel, BorderLayout.SOUTH);
			
			jOracleOptionPanel.add(jDeleteArchivedLogCheckboxPanel, BorderLayout.CENTER);
			
			jTempDirOraclePanel.add(jOracleOptionPanel, BorderLayout.CENTER);
			
			// jOtherPanel stacks three groups: temp directory plus Oracle options in the north,
			// file options in the center and compression plus encryption in the south.
			jOtherPanel.add(jTempDirOraclePanel, BorderLayout.NORTH);
			
			jFileOptionsPanel.setOpaque(false);
			jFileOptionsPanel.setLayout(new BorderLayout());
			
			jFollowLinkPanel.setOpaque(false);
			jFollowLinkPanel.setLayout(new BorderLayout(0, 14));
			
			followLinkTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
			followLinkTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
			followLinkTitle.setText("Follow Link");
			jFollowLinkPanel.add(followLinkTitle, BorderLayout.NORTH);
			
			jFollowLinkContentPanel.setOpaque(false);
			jFollowLinkContentPanel.setLayout(new BorderLayout());
			
			followLinkLabel.setText("Follow link of the backup files");
			jFollowLinkContentPanel.add(followLinkLabel, BorderLayout.NORTH);
			
			followLinkSwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			followLinkSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
			jFollowLinkContentPanel.add(followLinkSwitch, BorderLayout.CENTER);
			
			jFollowLinkPanel.add(jFollowLinkContentPanel, BorderLayout.CENTER);
			
			jFileOptionsPanel.add(jFollowLinkPanel, BorderLayout.NORTH);
			
			jFilePermissionPanel.setOpaque(false);
			jFilePermissionPanel.setLayout(new BorderLayout(0, 14));
			
			filePermissionTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
			filePermissionTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
			filePermissionTitle.setText("File Permissions");
			jFilePermissionPanel.add(filePermissionTitle, BorderLayout.NORTH);
			
			jFilePermissionContentPanel.setOpaque(false);
			jFilePermissionContentPanel.setLayout(new BorderLayout());
			
			filePermissionLabel.setText("Backup files' permissions");
			jFilePermissionContentPanel.add(filePermissionLabel, BorderLayout.NORTH);
			
			uploadPermissionSwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			uploadPermissionSwitch.setForeground(BACKUP_SETS_SECTION_COLOR);
			jFilePermissionContentPanel.add(uploadPermissionSwitch, BorderLayout.CENTER);
			
			jFilePermissionPanel.add(jFilePermissionContentPanel, BorderLayout.CENTER);
			
			jFileOptionsPanel.add(jFilePermissionPanel, BorderLayout.SOUTH);
			
			jShadowCopyPanel.setOpaque(false);
			jShadowCopyPanel.setLayout(new BorderLayout());
			
			shadowCopyTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
			shadowCopyTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
			shadowCopyTitle.setText("Volume Shadow Copy");
			jShadowCopyPanel.add(shadowCopyTitle, BorderLayout.NORTH);
			
			jShadowCopyContentPanel.setOpaque(false);
			jShadowCopyContentPanel.setLayout(new BorderLayout());
			
			shadowCopyLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
			shadowCopyLabel.setText("Enable Windows' Volume Shadow Copy for open file backup");
			jShadowCopyContentPanel.add(shadowCopyLabel, BorderLayout.NORTH);
			
			shadowCopySwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			shadowCopySwitch.setForeground(BACKUP_SETS_SECTION_COLOR);
			jShadowCopyContentPanel.add(shadowCopySwitch, BorderLayout.CENTER);
			
			jShadowCopyPanel.add(jShadowCopyContentPanel, BorderLayout.CENTER);
			
			// Shadow copy sits in the center, between follow link in the north and file
			// permissions in the south, so removing either outer section leaves the rest in order.
			jFileOptionsPanel.add(jShadowCopyPanel, BorderLayout.CENTER);
			
			jOtherPanel.add(jFileOptionsPanel, BorderLayout.CENTER);
			
			jCompressionEncryptionPanel.setOpaque(false);
			jCompressionEncryptionPanel.setLayout(new BorderLayout());
			
			jCompressionPanel.setOpaque(false);
			jCompressionPanel.setLayout(new BorderLayout(0, 14));
			
			compressionTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
			compressionTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
			compressionTitle.setText("Compressions");
			jCompressionPanel.add(compressionTitle, BorderLayout.NORTH);
			
			jCompressionContentPanel.setOpaque(false);
			// Row heights {0, 4, 0} make row 1 an empty 4 pixel spacer between the label in row 0
			// and the combo in row 2.
			GridBagLayout jCompressionContentPanelLayout = new GridBagLayout();
			jCompressionContentPanelLayout.columnWidths = new int[] {0};
			jCompressionContentPanelLayout.rowHeights = new int[] {0, 4, 0};
			jCompressionContentPanel.setLayout(jCompressionContentPanelLayout);
			
			compressTypeLabel.setText("Select compression type");
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
			gridBagConstraints.weightx = 1.0;
			jCompressionContentPanel.add(compressTypeLabel, gridBagConstraints);
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 2;
			gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
			jCompressionContentPanel.add(compressTypeComboBox, gridBagConstraints);
			
			jCompressionPanel.add(jCompressionContentPanel, BorderLayout.CENTER);
			
			jCompressionEncryptionPanel.add(jCompressionPanel, BorderLayout.CENTER);
			encryptionPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
			jCompressionEncryptionPanel.add(encryptionPanel, BorderLayout.SOUTH);
			
			jOtherPanel.add(jCompressionEncryptionPanel, BorderLayout.SOUTH);
			
			scrollablePanel.add(jOtherPanel, BorderLayout.NORTH);
			
			scrollPane.setViewportView(scrollablePanel);
			
			add(scrollPane, BorderLayout.CENTER);
			
			// The combo models are built on the same arrays that loadFromBackupSet searches, so an
			// index returned by findByName or findByDays selects the matching combo entry.
			compressTypeComboBox.setModel(new DefaultComboBoxModel<NamePair>(compressTypeOptions));
			
			retentionDayComboBox.setModel(new DefaultComboBoxModel<DayRange>(retentionDayOptions));
			
			// shadow copy is only available on Windows
			if(!Environment.isWindows)
			{
				// The section is removed rather than hidden. save and loadFromBackupSet test the
				// same Environment flags before touching these switches, so their values are never
				// read or written when the section is absent.
				jFileOptionsPanel.remove(jShadowCopyPanel);
			}

			// hide file permission options where they are unsupported
			if(Environment.isFilePermissionUnsupported)
			{
				jFileOptionsPanel.remove(jFilePermissionPanel);
			}
			
			// localized texts
			tempDirTitle.setText(UIResources.resources.getMessage("TEMPORARY_DIRECTORY"));
			archivedLogTitle.setText(UIResources.resources.getMessage("ARCHIVED_LOG_DELETION"));
			deleteArchivedLogLabel.setText(UIResources.resources.getMessage("DELETE_ARCHIVED_LOGS_AFTER_BACKUP"));
			retentionDayLabel.setText(UIResources.resources.getMessage("DELETE_ARCHIVED_LOGS_OLDER_THAN_FOLLOWING_DAYS"));
			daysLabel.setText(UIResources.resources.getMessage("UNIT_DAYS"));
			followLinkTitle.setText(UIResources.resources.getMessage("FOLLOW_LINK"));
			followLinkLabel.setText(UIResources.resources.getMessage("FOLLOW_LINK_OF_BACKUP_FILES"));
			filePermissionTitle.setText(UIResources.resources.getMessage("FILE_PERMISSIONS"));
			filePermissionLabel.setText(UIResources.resources.getMessage("BACKUP_FILES_PERMISSIONS"));
			shadowCopyTitle.setText(UIResources.resources.getMessage("VOLUME_SHADOW_COPY"));
			shadowCopyLabel.setText(UIResources.resources.getMessage("ENABLE_WINDOWS_VSS_FOR_OPEN_FILE_BACKUP"));
			compressionTitle.setText(UIResources.resources.getMessage("COMPRESSIONS"));
			compressTypeLabel.setText(UIResources.resources.getMessage("SELECT_COMPRESSION_TYPE"));
			// The child panel and each switch refresh their own texts, since their labels are not
			// set here.
			encryptionPanel.refreshTexts();
			followLinkSwitch.refreshText();
			shadowCopySwitch.refreshText();
			uploadPermissionSwitch.refreshText();
			deleteArchivedLogSwitch.refreshText();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Runs outside the try block, so the page shows default values even if building the layout
		// failed. The backup set built here is only used for display and is not assigned to the
		// backupSet field.
		BackupSet defaultBackupSet = new BackupSet(ProjectHolder.getProjectInfo());
		// init the backup set with all default options
		BackupSetActions.initBackupSetDefaults(defaultBackupSet, null, null);
		// display default settings
		loadFromBackupSet(defaultBackupSet);
	}
	
	/**
	 * Returns a fixed key for the Keyed interface; the same value is returned for every instance.
	 */
	public final String getKey()
	{
		return "BS_Others.html";
	}

	/**
	 * Returns false and writes nothing when there is no backup set or the Windows user check
	 * fails; otherwise writes every visible option and returns true. The temporary directory is
	 * handled first so a failed check stops the save before any other field changes.
	 */
	public final boolean save()
	{
		if (backupSet == null)
		{
			return false;
		}

		boolean saved = true;

		// Save temp dir
		String tempDir = tempDirPanel.getTempDirPath();
		// The user check is only made on Windows, for backup sets that isUiBackupSet rejects, and
		// only when the temp directory is a UNC path. For example a local path such as C:\temp
		// skips the check and is saved directly.
		if (Environment.isWindows && !BackupSetActions.isUiBackupSet(backupSet) && BackupSet.isUNCPath(tempDir)
				&& !BackupSetActions.checkWindowsUserAuth(parentWindow, backupSet))
		{
			saved = false;
		}
		else
		{
			backupSet.setWorkingDir(tempDir);
			// Set delete temporary files
			backupSet.setDeleteTempFile(tempDirPanel.isRemoveTempFiles());
		}

		if (!saved)
		{
			return false;
		}

		// OracleOptionPanel
		if (jOracleOptionPanel.isVisible())
		{
			// getRetentionDays may throw for an invalid day entry. The exception leaves save,
			// after the temp directory and its delete flag have already been written to the backup
			// set.
			int days = getRetentionDays();			
			if (backupSet != null)
			{
				backupSet.setLogRetentionDays(days);
			}
		}
		
		// jFileOptionsPanel
		if (jFileOptionsPanel.isVisible())
		{
			backupSet.setFollowLink(followLinkSwitch.isSwitchOn());

			// The Environment checks match the sections removed in the constructor, so switches
			// that are not on screen are never read.
			if (Environment.isWindows)
			{
				backupSet.setShadowCopyEnabled(shadowCopySwitch.isSwitchOn());
			}

			if (!Environment.isFilePermissionUnsupported)
			{
				backupSet.setUploadPermission(uploadPermissionSwitch.isSwitchOn());
			}
		}
		
		// If the selection is not a NamePair, the stored compression type is left unchanged.
		Object compressTypeValue = compressTypeComboBox.getSelectedItem();
		if (compressTypeValue instanceof NamePair)
		{
			backupSet.setCompressType(((NamePair) compressTypeValue).getName());
		}

		return true;
	}

	/**
	 * To get the number of retention days
	 * 
	 * @return The retention days, or -1 if archived log deletion is off
	 * @throws Exception
	 */
	@SneakyThrows
	private int getRetentionDays() 
	{
		// -1 marks deletion as turned off; loadFromBackupSet treats any negative stored value the
		// same way.
		if(!deleteArchivedLogSwitch.isSwitchOn())
		{
			return -1;
		}
		// A DayRange entry gives its day count directly, for example the entry for 14 returns 14.
		Object daysObj = this.retentionDayComboBox.getSelectedItem();
		if (daysObj instanceof DayRange)
		{
			return ((DayRange)daysObj).getDays();
		}
		else
		{
			int retentionDays;
			try
			{
				// Other selections are text passed in by loadFromBackupSet for unlisted counts.
				// Surrounding spaces are trimmed, so " 30 " gives 30, while "abc" fails to parse
				// and throws with the localized message and the rejected text appended.
				retentionDays = Integer.parseInt(daysObj.toString().trim());
			}
			catch (Exception e)
			{
				throw new Exception
				(
				  UIResources.resources.getMessage("INVALID_DAY_NUMBER_ARCHIVED_LOG_DELETION") 
				  + " - \"" + daysObj.toString() + "\""
				);
			}
			// Zero is accepted, a negative number such as "-5" is rejected with the same message
			// as text that does not parse.
			if(retentionDays < 0)
			{
				throw new Exception
				(
				  UIResources.resources.getMessage("INVALID_DAY_NUMBER_ARCHIVED_LOG_DELETION") 
				  + " - \"" + daysObj.toString() + "\""
				);
			}
			return retentionDays;			
		}
	}
	
	/**
	 * Copies the given backup set into the controls and decides which sections are visible. It is
	 * used for the constructor defaults and by reloadSettings.
	 */
	private void loadFromBackupSet(BackupSet backupSet)
	{
		String s = backupSet.getWorkingDir();
		backupSet.getType();

		tempDirPanel.setTempDirPath(s);
		boolean deleteFlag = backupSet.isDeleteTempFile();
		tempDirPanel.setRemoveTempFiles(deleteFlag);
		// Called after the new path has been set, so it works on the path just loaded.
		tempDirPanel.updateFreeSpace();

		/*
		 * *************************************************************
		 * when it's Oracle type, Other Options panel should be visible
		 * *************************************************************
		 */
		jOracleOptionPanel.setVisible(backupSet != null && "Oracle Database Server".equals(backupSet.getType()));

		/*
		 * *************************************************************
		 * when it's File type, File Options panel should be visible
		 * *************************************************************
		 */
		jFileOptionsPanel.setVisible(backupSet == null || "FILE".equals(backupSet.getType()));

		// Show file options for file backup set only
		if (jFileOptionsPanel.isVisible())
		{
			// Set follow link
			boolean bOn = (backupSet != null) ? backupSet.isFollowLink() : false;
			// The file options section is visible only for type "FILE" and the Oracle section only
			// for type "Oracle Database Server"; any other type hides both, and save then skips
			// them.
			followLinkSwitch.setSwitchOn(bOn);

			if(Environment.isWindows)
			{
				// The shadow copy and permission switches are loaded only when their sections were
				// kept in the constructor, using the same Environment checks as save.
				bOn = (backupSet != null) ? backupSet.isShadowCopyEnabled() : false;
				shadowCopySwitch.setSwitchOn(bOn);		
			}

			if(!Environment.isFilePermissionUnsupported)
			{
				bOn = (backupSet != null) ? backupSet.isUploadPermission() : false;
				uploadPermissionSwitch.setSwitchOn(bOn);
			}
		}
		
		// Set the retention days of archived oracle logs
		if (jOracleOptionPanel.isVisible()) 
		{
			// 60 is shown when nothing else applies. A stored negative value turns the switch off
			// and still selects 60, so turning deletion on later starts from 60. Stored 7 turns
			// the switch on and selects index 6; stored 30 is not listed, so the combo is given
			// the text "30".
			int retentionDays = 60;			
			if (backupSet != null) 
			{
				retentionDays = backupSet.getLogRetentionDays();
			}
			if (retentionDays < 0) 
			{
				deleteArchivedLogSwitch.setSwitchOn(false);
				retentionDays = 60;
			}
			else
			{
				deleteArchivedLogSwitch.setSwitchOn(true);				
			}
			// findByDays returns the index of the matching option or -1, for example 365 gives 15.
			int pos = DayRange.findByDays(retentionDayOptions, retentionDays);
			if (pos != -1)
			{
				retentionDayComboBox.setSelectedIndex(pos);
			}
			else
			{
				retentionDayComboBox.setSelectedItem(Integer.toString(retentionDays));
			}
		}
		
		// An unknown stored compression type falls back to GzipDefaultCompression, which selects
		// index 1.
		String compressType = (backupSet != null) ? backupSet.getCompressType() : "GzipDefaultCompression";
		int pos = NamePair.findByName(compressTypeOptions, compressType);
		if (pos == -1)
		{
			pos = NamePair.findByName(compressTypeOptions, "GzipDefaultCompression");
		}
		compressTypeComboBox.setSelectedIndex(pos);
		// The backup set's encryption settings are handed to the encryption panel to display.
		encryptionPanel.setEncryptionInfo(backupSet.getCrypto());
	}

	@Override
	protected final void reloadSettings()
	{
		// Without a backup set there is nothing to reload, and the controls keep their current
		// values.
		if (backupSet == null)
		{
			return;
		}
		loadFromBackupSet(backupSet);
	}

	@Override
	protected final void setControlsEnabled(boolean enabled)
	{
		// Every editable control is switched, including those in hidden or removed sections, so
		// their state stays in line whenever a section becomes visible again.
		deleteArchivedLogSwitch.setEnabled(enabled);
		retentionDayComboBox.setEnabled(enabled);
		compressTypeComboBox.setEnabled(enabled);
		uploadPermissionSwitch.setEnabled(enabled);
		followLinkSwitch.setEnabled(enabled);
		shadowCopySwitch.setEnabled(enabled);
		tempDirPanel.setEnabled(enabled);
		encryptionPanel.setEnabled(enabled);
	}

	/**
	 * Static helper that takes the panel as a parameter because it is called from the switch's
	 * anonymous subclass. The retention day row is shown only while the switch is on.
	 */
	static void updateRetentionVisibility(JBSetOtherPanel panel)
	{
		panel.jDeleteRetentionDayConfigPanel.setVisible(panel.deleteArchivedLogSwitch.isSwitchOn());
	}
}
