/*
 * Builds a scrollable settings page for one backup set and moves values between its controls and
 * that set: continuous-backup interval and file size limit, retention period and unit, temporary
 * directory, the shadow-copy switch and encryption info. The constructor builds the controls, then
 * removes the continuous-backup and shadow-copy sections when CDP is unsupported, or swaps their
 * contents for a message panel in the free edition. It then sets localized texts and fills the
 * controls from a new defaulted backup set. Later, reloadSettings refills the controls from the
 * inherited backupSet field, and save writes the controls back into that same object.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import static com.ixdaria.AlreRo.ui.UIResources.resources;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JNotSupportedByFreeEditionMsgPanel;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractCDPSettings;
import com.ixdaria.obx.cxp.cloud.DatabaseCDPSettings;
import com.ixdaria.obx.cxp.cloud.FileCDPSettings;
import com.ixdaria.obx.cxp.cloud.RetentionPolicySettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.IdLabel;
import com.alrero.backup.Keyed;
import com.alrero.backup.PlatformFlags;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import lombok.SneakyThrows;

public class JBSetLiteOtherPanel extends JBSetBasicPanel implements Keyed
{
	/**
	 * Each entry's value is the interval in minutes, matching its label (60 is "1 hour", 12 * 60
	 * is "12 hours"). save falls back to 30 when the selection is not a DayRange, and
	 * populateFromBackupSet falls back to the 30 entry when a stored value is not listed.
	 */
	private DayRange[] timeIntervalItems = new DayRange[] { new DayRange(5, resources.getMessage("V0_MINUTES", "5")), new DayRange(10, resources.getMessage("V0_MINUTES", "10")), new DayRange(20, resources.getMessage("V0_MINUTES", "20")), new DayRange(30, resources.getMessage("V0_MINUTES", "30")), new DayRange(60, resources.getMessage("V0_HOUR", "1")), new DayRange(2 * 60, resources.getMessage("V0_HOURS", "2")), new DayRange(3 * 60, resources.getMessage("V0_HOURS", "3")), new DayRange(4 * 60, resources.getMessage("V0_HOURS", "4")), new DayRange(6 * 60, resources.getMessage("V0_HOURS", "6")), new DayRange(8 * 60, resources.getMessage("V0_HOURS", "8")), new DayRange(12 * 60, resources.getMessage("V0_HOURS", "12")) };

	/**
	 * Each id is a size in bytes and each label is that size in MB, since x << 20 is x * 1048576
	 * (25 << 20 = 26214400). The largest, 1000 << 20 = 1048576000, still fits in an int.
	 */
	private IdLabel[] fileSizeItems = new IdLabel[] { new IdLabel(25 << 20, "25"), new IdLabel(50 << 20, "50"), new IdLabel(100 << 20, "100"), new IdLabel(500 << 20, "500"), new IdLabel(1000 << 20, "1000") };

	/**
	 * Passed to the temp-dir panel and to the Windows credential check that save runs for UNC
	 * working directories.
	 */
	private ComponentController owner;
	/**
	 * Set only when CDP is supported in the free edition and null otherwise, so updateDisplayTexts
	 * checks it for null before refreshing.
	 */
	private JNotSupportedByFreeEditionMsgPanel continuousBackupNotSupportedPanel;
	private JNotSupportedByFreeEditionMsgPanel shadowCopyNotSupportedPanel;
	private JIxdariaTextLabel continuousBackupSwitchLabel;
	private JPanel jContinuousBackupContentPanel;
	private JPanel jContinuousBackupOnOffPanel;
	private JPanel jContinuousBackupPanel;
	private JPanel jContinuousBackupSettingsPanel;
	private JSubTitleLabel continuousBackupTitle;
	private JIxdariaSwitch continuousBackupSwitch;
	private JIxdariaTextLabel shadowCopyLabel;
	private JBSetEncryptionContentPanel encryptionPanel;
	private JPanel jEncryptionVSSOptionPanel;
	private JIxdariaTextParagraph retentionDescription;
	private JIxdariaComboBox maxFileSizeComboBox;
	private JIxdariaTextLabel maxFileSizeLabel;
	private JPanel jMaxFileSizeLimitPanel;
	private JIxdariaTextLabel megabyteLabel;
	private JPanel jOtherPanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JPanel jRegularTimeIntervalPanel;
	private JPanel jRetentionContentPanel;
	private JPanel jRetentionPolicyPanel;
	private JBSetRetentionPolicyPeriodPanel retentionPeriodPanel;
	private JSubTitleLabel retentionPolicyTitle;
	private JPanel jShadowCopyContentPanel;
	private JPanel jShadowCopyPanel;
	private JSubTitleLabel shadowCopyTitle;
	private JIxdariaSwitch shadowCopySwitch;
	private JBSetTempDirContentPanel tempDirContentPanel;
	private JPanel jTempDirPanel;
	private JSubTitleLabel tempDirTitle;
	private JIxdariaComboBox intervalComboBox;
	private JIxdariaTextLabel intervalLabel;
	private JPanel jTopPanel;

	@Override
	public final String getKey()
	{
		return "BS_Others_Lite.html";
	}

	/**
	 * Construction order matters: initComponents creates every field used below, the section
	 * removal needs those panels, and updateDisplayTexts must run after the free-edition panels
	 * exist so their messages get set.
	 */
	public JBSetLiteOtherPanel(ComponentController owner)
	{
		this.owner = owner;
		try
		{
			initComponents();

			this.intervalComboBox.setModel(new DefaultComboBoxModel(timeIntervalItems));
			maxFileSizeComboBox.setModel(new DefaultComboBoxModel(fileSizeItems));

			// Without CDP both sections leave the layout entirely, and save and
			// populateFromBackupSet skip them by testing the same flag.
			if(!PlatformFlags.cdpSupported)
			{
				jTopPanel.remove(jContinuousBackupPanel);
				jEncryptionVSSOptionPanel.remove(jShadowCopyPanel);
			}
			else if(EnvironmentFlags.isFreeEdition)
			{
				// In the free edition only the section contents are swapped for a message panel.
				// The switches and combo boxes still exist, and save and populateFromBackupSet
				// still read and fill them.
				jContinuousBackupPanel.remove(jContinuousBackupContentPanel);
				continuousBackupNotSupportedPanel = new JNotSupportedByFreeEditionMsgPanel();
				jContinuousBackupPanel.add(continuousBackupNotSupportedPanel.getContentPanel(), BorderLayout.CENTER);

				jShadowCopyPanel.remove(jShadowCopyContentPanel);
				shadowCopyNotSupportedPanel = new JNotSupportedByFreeEditionMsgPanel();
				jShadowCopyPanel.add(shadowCopyNotSupportedPanel.getContentPanel(), BorderLayout.CENTER);
			}

			// set texts for translate or re-translate
			updateDisplayTexts();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// populate controls with back up set settings
		BackupSet backupSet = new BackupSet(ProjectHolder.getProjectInfo());
		BackupSetActions.initBackupSetDefaults(backupSet, null, null);
		populateFromBackupSet(backupSet);
	}

	/**
	 * The editor item is read rather than the selection because the combo box is editable. A
	 * chosen preset is an IdLabel and already holds bytes. Typed text is taken as megabytes: "75"
	 * gives 75 << 20 = 78643200 bytes. Empty or non-numeric text leaves -1, and a negative number
	 * shifts to a negative result; both raise the invalid-size exception. "0" passes because the
	 * test is >= 0.
	 */
	private long getMaxFileSizeBytes() throws Exception
	{
		// check max file size
		Object item = maxFileSizeComboBox.getEditor().getItem();
		if(item instanceof IdLabel)
		{
			return ((IdLabel)item).getId();
		}
		else
		{
			String s = item.toString().trim();
			long maxSize = -1;
			try
			{
				// Two shifts of 10 multiply by 1048576, turning megabytes into bytes.
				maxSize = (Long.parseLong(s) << 10) << 10;
			}
			catch(Exception e)
			{
				// parsing failed, just use a negative number to invoke invalid file size exception below
			}

			if(maxSize >= 0)
			{
				return maxSize;
			}
			else
				throw new Exception(resources.getMessage("INVALID_FILE_SIZE", resources.getMessage("APPLY_TO_FILES"), s));
		}
	}

	/**
	 * Creates missing CDP settings lazily and attaches them to the set, so later calls return the
	 * same object. Type "FILE" gets FileCDPSettings and every other type gets DatabaseCDPSettings.
	 * populateFromBackupSet also calls this, so just loading a set adds the settings to it.
	 */
	private static AbstractCDPSettings getOrCreateCdpSettings(BackupSet bSet)
	{
		AbstractCDPSettings settings = bSet.getCdpSettings();
		if(settings == null)
		{
			if("FILE".equals(bSet.getType()))
				settings = new FileCDPSettings();
			else
				settings = new DatabaseCDPSettings();
			bSet.setCdpSettings(settings);
		}
		return settings;
	}

	/**
	 * SneakyThrows lets the checked exceptions from the size parse and the unit check escape
	 * without a throws clause. Steps run in order: CDP, retention, temporary directory, then
	 * shadow copy. A throw or the false return part-way leaves the earlier fields already written
	 * to backupSet.
	 */
	@Override
	@SneakyThrows
	public final boolean save()
	{
		if(backupSet == null)
		{
			return false;
		}

		// add cdp settings
		if(PlatformFlags.cdpSupported)
		{
			AbstractCDPSettings settings = getOrCreateCdpSettings(backupSet);

			// save cdp backup interval info
			Object item = intervalComboBox.getSelectedItem();
			// A non-DayRange selection, such as no selection, stores the 30-minute default.
			settings.setBackupInterval((item instanceof DayRange) ? ((DayRange)item).getValue() : 30);

			// Only file sets carry a size limit, which matches populateFromBackupSet hiding that
			// row for other types.
			if(settings instanceof FileCDPSettings)
			{
				// save max file size
				long maxFileSizeBytes = getMaxFileSizeBytes();
				((FileCDPSettings)settings).setMaxFileSize(maxFileSizeBytes);
			}

			backupSet.setRunCdpOnThisComputer(continuousBackupSwitch.isSwitchOn());
		}

		// save period/unit info
		RetentionPolicySettings settings = getOrCreateRetentionPolicySettings(backupSet);
		// This panel always stores the retention type as "SIMPLE"; only period and unit come from
		// the controls.
		settings.setType("SIMPLE");
		settings.setPeriod(retentionPeriodPanel.getPeriod());

		String unit = retentionPeriodPanel.getUnit();
		// Only the empty string is rejected here. A null unit does not equal "" and passes on to
		// setUnit.
		if("".equals(unit))
		{
			throw new Exception(resources.getMessage("INVALID_RETENTION_POLICY_UNIT"));
		}
		settings.setUnit(unit);

		String workingDir = tempDirContentPanel.getTempDirPath();
		boolean dirSaved = false;
		// if it is a UI backup set, then no need to validate the authentication
		if(BackupSetActions.isUiBackupSet(backupSet) == true || EnvironmentFlags.isFreeEdition == true)
		{
			dirSaved = true;
		}
		else if(BackupSet.isUNCPath(workingDir))
		{
			// if it is UNC path, must check authentication information
			if(BackupSetActions.checkWindowsUserAuth(owner, backupSet))
			{
				dirSaved = true;
			}
		}
		else
		{
			// not UNC path, no need to check windows authentication information
			dirSaved = true;
		}

		if(dirSaved)
		{
			backupSet.setWorkingDir(workingDir);
			backupSet.setDeleteTempFile(tempDirContentPanel.isRemoveTempFiles());
		}
		else
			return false;

		// The panel is visible only for file sets, as set in populateFromBackupSet, so other types
		// keep their stored shadow-copy value.
		if(PlatformFlags.cdpSupported && jShadowCopyPanel.isVisible())
		{
			// save shadow-copy setting
			backupSet.setShadowCopyEnabled(shadowCopySwitch.isSwitchOn());
		}

		return true;
	}

	@Override
	protected final void reloadSettings()
	{
		if(backupSet == null)
		{
			return;
		}
		populateFromBackupSet(backupSet);
	}

	@Override
	protected final void setControlsEnabled(boolean b)
	{
		continuousBackupSwitch.setEnabled(b);
		encryptionPanel.setEnabled(b);
		maxFileSizeComboBox.setEnabled(b);
		shadowCopySwitch.setEnabled(b);
		intervalComboBox.setEnabled(b);
		tempDirContentPanel.setEnabled(b);
		retentionPeriodPanel.setEnabled(b);
	}

	private void populateFromBackupSet(BackupSet backupSet)
	{
		if(PlatformFlags.cdpSupported)
		{
			// Shows shadow copy only for "FILE" sets. The save and load steps below test this same
			// visibility.
			jShadowCopyPanel.setVisible(backupSet == null || "FILE".equals(backupSet.getType()));
		}

		// load cdp & continuous backup settings
		if(PlatformFlags.cdpSupported)
		{
			continuousBackupSwitch.setSwitchOn(backupSet.isRunCdpOnThisComputer());
			AbstractCDPSettings settings = getOrCreateCdpSettings(backupSet);

			// populate cdp backup interval info
			int idx = DayRange.indexOfValue(timeIntervalItems, settings.getBackupInterval());
			if(idx == -1)
			{
				idx = DayRange.indexOfValue(timeIntervalItems, 30);
			}
			intervalComboBox.setSelectedIndex(idx);

			if(settings instanceof FileCDPSettings)
				updateMaxFileSizeField((FileCDPSettings)settings);
			else
				updateMaxFileSizeField(null);
			// Runs after the switch is set, so the interval and size rows follow the loaded on or
			// off state.
			updateContinuousBackupVisibility();
		}

		// load period/unit settings
		RetentionPolicySettings settings = getOrCreateRetentionPolicySettings(backupSet);
		int period = settings.getPeriod();
		String unit = settings.getUnit();
		retentionPeriodPanel.setPeriod(period);
		retentionPeriodPanel.setUnit(unit);

		// load temp dir settings
		String workingDir = backupSet.getWorkingDir();
		tempDirContentPanel.setTempDirPath(workingDir);
		boolean isDeleteTempFile = backupSet.isDeleteTempFile();
		tempDirContentPanel.setRemoveTempFiles(isDeleteTempFile);
		// Called after the path is set so the shown free space matches the loaded directory.
		tempDirContentPanel.updateFreeSpace();

		if(PlatformFlags.cdpSupported && jShadowCopyPanel.isVisible())
		{
			// load shadow-copy settings
			boolean isShadowCopyEnabled = backupSet != null && backupSet.isShadowCopyEnabled();
			shadowCopySwitch.setSwitchOn(isShadowCopyEnabled);
		}

		encryptionPanel.setEncryptionInfo(backupSet.getCrypto());
	}

	/**
	 * Replaces the placeholder texts set in initComponents with resource messages, and has the
	 * child panels and switches refresh their own texts too.
	 */
	private void updateDisplayTexts()
	{
		continuousBackupTitle.setText(resources.getMessage("CONTINUOUS_BACKUP"));
		intervalLabel.setText(resources.getMessage("DEFINE_HOW_OFTEN_BACKUP_RUN"));
		maxFileSizeLabel.setText(resources.getMessage("ONLY_APPLY_TO_FILES_SMALLER_THAN"));
		megabyteLabel.setText(resources.getMessage("UNIT_MEGABYTE_SHORT_FORM"));
		continuousBackupSwitchLabel.setText(resources.getMessage("BACKUP_WHENEVER_CHANGE_MADE"));
		retentionPolicyTitle.setText(resources.getMessage("RETENTION_POLICY"));
		retentionDescription.setText(resources.getMessage("HOW_TO_RETAIN_FILES_IN_BACKUP_SET"));
		tempDirTitle.setText(resources.getMessage("TEMPORARY_DIRECTORY"));
		shadowCopyTitle.setText(resources.getMessage("VOLUME_SHADOW_COPY"));
		shadowCopyLabel.setText(resources.getMessage("ENABLE_WINDOWS_VSS_FOR_OPEN_FILE_BACKUP"));
		retentionPeriodPanel.refreshLabels();
		encryptionPanel.refreshTexts();

		continuousBackupSwitch.refreshText();
		shadowCopySwitch.refreshText();

		if(continuousBackupNotSupportedPanel != null)
		{
			continuousBackupNotSupportedPanel.setMessages();
		}

		if(shadowCopyNotSupportedPanel != null)
		{
			shadowCopyNotSupportedPanel.setMessages();
		}
	}

	/**
	 * A stored size that equals a preset in bytes selects that entry. Otherwise the editor shows
	 * whole megabytes by integer division: 75 << 20 shows "75", and 30 MB plus one byte shows
	 * "30". Passing null hides the row, which populateFromBackupSet does for non-file sets.
	 */
	private void updateMaxFileSizeField(FileCDPSettings settings)
	{
		if(settings != null)
		{
			int idx = IdLabel.indexOfId(fileSizeItems, settings.getMaxFileSize());
			if(idx != -1)
			{
				maxFileSizeComboBox.setSelectedIndex(idx);
			}
			else
			{
				long maxFileSizeMB = settings.getMaxFileSize() / 1048576L;
				maxFileSizeComboBox.setSelectedItem(Long.toString(maxFileSizeMB));
			}
			jMaxFileSizeLimitPanel.setVisible(true);
		}
		else
		{
			jMaxFileSizeLimitPanel.setVisible(false);
		}
	}

	/**
	 * Creates missing retention settings lazily and attaches them to the set, so save and load
	 * work on the same object.
	 */
	private static RetentionPolicySettings getOrCreateRetentionPolicySettings(BackupSet bSet)
	{
		RetentionPolicySettings settings = bSet.getRetentionPolicySettings();
		if(settings == null)
		{
			settings = new RetentionPolicySettings();
			bSet.setRetentionPolicySettings(settings);
		}
		return settings;
	}

	/**
	 * Called on load and on every click of the switch, so the interval and size rows show only
	 * while continuous backup is on.
	 */
	private void updateContinuousBackupVisibility()
	{
		jContinuousBackupSettingsPanel.setVisible(continuousBackupSwitch.isSwitchOn());
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		jOtherPanel = new JPanel();
		jTopPanel = new JPanel();
		jContinuousBackupPanel = new JPanel();
		continuousBackupTitle = new JSubTitleLabel();
		jContinuousBackupContentPanel = new JPanel();
		jContinuousBackupOnOffPanel = new JPanel();
		continuousBackupSwitchLabel = new JIxdariaTextLabel();
		// After the base click handling, visibility is recomputed from the switch state.
		continuousBackupSwitch = new JIxdariaSwitch()
		{
			@Override
			public final void onMouseClick(MouseEvent evt)
			{
				super.onMouseClick(evt);
				updateContinuousBackupVisibility();
			}
		};
		jContinuousBackupSettingsPanel = new JPanel();
		jRegularTimeIntervalPanel = new JPanel();
		intervalLabel = new JIxdariaTextLabel();
		intervalComboBox = new JIxdariaComboBox();
		jMaxFileSizeLimitPanel = new JPanel();
		maxFileSizeLabel = new JIxdariaTextLabel();
		maxFileSizeComboBox = new JIxdariaComboBox();
		megabyteLabel = new JIxdariaTextLabel();
		jRetentionPolicyPanel = new JPanel();
		retentionPolicyTitle = new JSubTitleLabel();
		jRetentionContentPanel = new JPanel();
		retentionDescription = new JIxdariaTextParagraph();
		retentionPeriodPanel = new JBSetRetentionPolicyPeriodPanel();
		jTempDirPanel = new JPanel();
		tempDirTitle = new JSubTitleLabel();
		tempDirContentPanel = new JBSetTempDirContentPanel(owner);
		jEncryptionVSSOptionPanel = new JPanel();
		jShadowCopyPanel = new JPanel();
		shadowCopyTitle = new JSubTitleLabel();
		jShadowCopyContentPanel = new JPanel();
		shadowCopyLabel = new JIxdariaTextLabel();
		shadowCopySwitch = new JIxdariaSwitch();
		encryptionPanel = new JBSetEncryptionContentPanel();

		setOpaque(false);
		setLayout(new BorderLayout());

		// With no horizontal scrollbar the content width follows the viewport, and only vertical
		// scrolling occurs.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		scrollablePanel.setBorder(BorderFactory.createEmptyBorder(32, 50, 40, 50));
		scrollablePanel.setLayout(new BorderLayout());

		jOtherPanel.setOpaque(false);
		jOtherPanel.setLayout(new BorderLayout());

		jTopPanel.setOpaque(false);
		jTopPanel.setLayout(new BorderLayout(0, 32));

		jContinuousBackupPanel.setOpaque(false);
		jContinuousBackupPanel.setLayout(new BorderLayout());

		continuousBackupTitle.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
		continuousBackupTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
		// Texts set in this method are placeholders that updateDisplayTexts overwrites with
		// resource messages.
		continuousBackupTitle.setText("Continuous Backup");
		jContinuousBackupPanel.add(continuousBackupTitle, BorderLayout.NORTH);

		jContinuousBackupContentPanel.setOpaque(false);
		jContinuousBackupContentPanel.setLayout(new BorderLayout());

		jContinuousBackupOnOffPanel.setOpaque(false);
		jContinuousBackupOnOffPanel.setLayout(new BorderLayout());

		continuousBackupSwitchLabel.setText("Backup whenever a change is made");
		jContinuousBackupOnOffPanel.add(continuousBackupSwitchLabel, BorderLayout.NORTH);

		continuousBackupSwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		continuousBackupSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
		jContinuousBackupOnOffPanel.add(continuousBackupSwitch, BorderLayout.CENTER);

		jContinuousBackupContentPanel.add(jContinuousBackupOnOffPanel, BorderLayout.CENTER);

		jContinuousBackupSettingsPanel.setOpaque(false);
		jContinuousBackupSettingsPanel.setLayout(new BorderLayout());

		jRegularTimeIntervalPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		jRegularTimeIntervalPanel.setOpaque(false);

		GridBagLayout jRegularBackupPanelLayout = new GridBagLayout();
		// Columns 1 and rows 1 are fixed 5 and 4 pixel gaps, which is why the label sits at row 0
		// and the combo box at row 2.
		jRegularBackupPanelLayout.columnWidths = new int[] { 0, 5, 0 };
		jRegularBackupPanelLayout.rowHeights = new int[] { 0, 4, 0 };
		jRegularTimeIntervalPanel.setLayout(jRegularBackupPanelLayout);

		intervalLabel.setText("Define how often backup run");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1;
		jRegularTimeIntervalPanel.add(intervalLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jRegularTimeIntervalPanel.add(intervalComboBox, gridBagConstraints);

		jContinuousBackupSettingsPanel.add(jRegularTimeIntervalPanel, BorderLayout.NORTH);

		jMaxFileSizeLimitPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		jMaxFileSizeLimitPanel.setOpaque(false);

		GridBagLayout jMaxFileSizeLimitPanelLayout = new GridBagLayout();
		// Columns 1 and 3 are 5-pixel gaps. The combo box sits in column 0, the "MB" label in
		// column 2, and the caption spans all five columns.
		jMaxFileSizeLimitPanelLayout.columnWidths = new int[] { 0, 5, 0, 5, 0 };
		jMaxFileSizeLimitPanelLayout.rowHeights = new int[] { 0, 4, 0 };
		jMaxFileSizeLimitPanel.setLayout(jMaxFileSizeLimitPanelLayout);

		maxFileSizeLabel.setText("Only apply to files smaller than");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1.0;
		jMaxFileSizeLimitPanel.add(maxFileSizeLabel, gridBagConstraints);

		// Editable so a size not among the presets can be typed; getMaxFileSizeBytes parses that
		// text as megabytes.
		maxFileSizeComboBox.setEditable(true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weighty = 1.0;
		jMaxFileSizeLimitPanel.add(maxFileSizeComboBox, gridBagConstraints);

		megabyteLabel.setText("MB");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1.0;
		jMaxFileSizeLimitPanel.add(megabyteLabel, gridBagConstraints);

		jContinuousBackupSettingsPanel.add(jMaxFileSizeLimitPanel, BorderLayout.CENTER);

		// Kept in the SOUTH slot so hiding it leaves the title and switch row in place.
		jContinuousBackupContentPanel.add(jContinuousBackupSettingsPanel, BorderLayout.SOUTH);

		jContinuousBackupPanel.add(jContinuousBackupContentPanel, BorderLayout.CENTER);

		// This is the slot the constructor removes when CDP is unsupported, letting retention move
		// to the top.
		jTopPanel.add(jContinuousBackupPanel, BorderLayout.NORTH);

		jRetentionPolicyPanel.setOpaque(false);
		jRetentionPolicyPanel.setLayout(new BorderLayout(0, 14));

		retentionPolicyTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
		retentionPolicyTitle.setText("Retention Policy");
		jRetentionPolicyPanel.add(retentionPolicyTitle, BorderLayout.NORTH);

		jRetentionContentPanel.setOpaque(false);
		jRetentionContentPanel.setLayout(new BorderLayout());

		retentionDescription.setText("How to retain the files in the backup set, which have been deleted in the backup source");
		jRetentionContentPanel.add(retentionDescription, BorderLayout.CENTER);

		retentionPeriodPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jRetentionContentPanel.add(retentionPeriodPanel, BorderLayout.SOUTH);

		jRetentionPolicyPanel.add(jRetentionContentPanel, BorderLayout.CENTER);

		jTopPanel.add(jRetentionPolicyPanel, BorderLayout.CENTER);

		jOtherPanel.add(jTopPanel, BorderLayout.NORTH);

		jTempDirPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jTempDirPanel.setOpaque(false);
		jTempDirPanel.setLayout(new BorderLayout(0, 14));

		tempDirTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
		tempDirTitle.setText("Temporary Directory");
		jTempDirPanel.add(tempDirTitle, BorderLayout.NORTH);
		jTempDirPanel.add(tempDirContentPanel, BorderLayout.CENTER);

		jOtherPanel.add(jTempDirPanel, BorderLayout.CENTER);

		jEncryptionVSSOptionPanel.setOpaque(false);
		jEncryptionVSSOptionPanel.setLayout(new BorderLayout());

		jShadowCopyPanel.setOpaque(false);
		jShadowCopyPanel.setLayout(new BorderLayout());

		shadowCopyTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
		shadowCopyTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
		shadowCopyTitle.setText("Volume Shadow Copy");
		jShadowCopyPanel.add(shadowCopyTitle, BorderLayout.NORTH);

		jShadowCopyContentPanel.setOpaque(false);
		jShadowCopyContentPanel.setLayout(new BorderLayout());

		shadowCopyLabel.setText("Enable Windows' Volume Shadow Copy for open file backup");
		jShadowCopyContentPanel.add(shadowCopyLabel, BorderLayout.NORTH);

		shadowCopySwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		shadowCopySwitch.setForeground(BACKUP_SETS_SECTION_COLOR);
		jShadowCopyContentPanel.add(shadowCopySwitch, BorderLayout.CENTER);

		jShadowCopyPanel.add(jShadowCopyContentPanel, BorderLayout.CENTER);

		// The shadow-copy panel is the child the constructor removes when CDP is unsupported. The
		// encryption panel below stays in every case.
		jEncryptionVSSOptionPanel.add(jShadowCopyPanel, BorderLayout.CENTER);

		encryptionPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jEncryptionVSSOptionPanel.add(encryptionPanel, BorderLayout.SOUTH);

		jOtherPanel.add(jEncryptionVSSOptionPanel, BorderLayout.SOUTH);

		// NORTH keeps the content at its preferred height at the top of the scroll view instead of
		// stretching it.
		scrollablePanel.add(jOtherPanel, BorderLayout.NORTH);

		scrollPane.setViewportView(scrollablePanel);

		add(scrollPane, BorderLayout.CENTER);
	}
}
