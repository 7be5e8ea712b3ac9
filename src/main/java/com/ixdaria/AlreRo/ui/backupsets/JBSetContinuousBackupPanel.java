/*
 * Shows and edits a backup set's continuous backup settings: an on/off switch and a run interval,
 * plus a size limit, a system-file option and an exclude filter list for file sets, or a backup
 * type for database sets. Data comes in through reloadSettings. It fetches or creates the set's
 * settings object, and loadSettings copies it into the controls, choosing sections by the object's
 * runtime type. save writes the controls back into that same object and into the set's run flag.
 * The exclude list rows and the settings' filter list are kept in the same order, so one row index
 * addresses both. New or edited filters come back from popup panels through the shared dispatcher.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backup.JBackupTypePanel;
import com.ixdaria.AlreRo.uicomponent.LifecycleListener;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.obx.cxp.cloud.AbstractCDPSettings;
import com.ixdaria.obx.cxp.cloud.DatabaseCDPSettings;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.ixdaria.obx.cxp.cloud.FileCDPFilter;
import com.ixdaria.obx.cxp.cloud.FileCDPSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.FilterListItem;
import com.alrero.backup.IdLabel;
import com.alrero.backup.Keyed;
import com.alrero.backup.ListItem;
import com.alrero.backup.ListenerAdapter;
import com.alrero.backup.ValueChangedEvent;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/**
 * Most methods reach backupSet through getOrCreateSettings and assume it is non-null; only save
 * and reloadSettings check it first.
 */
public class JBSetContinuousBackupPanel extends JBSetBasicPanel implements Keyed
{
	/**
	 * Passed to the filter popups and to the backup type panel; it must be set before
	 * initComponents runs, because that method builds the backup type panel from it.
	 */
	private ComponentController uiContext;
	/**
	 * Every filter popup opened from the exclude list gets this dispatcher, and the listener added
	 * in the constructor turns each FileCDPFilter it carries into a new row and settings entry.
	 */
	private EventMulticaster dispatcher = new EventMulticaster();

	/**
	 * Backup interval choices, each value a count of minutes: 60 is labelled as one hour and 720
	 * as twelve hours. loadSettings and save map between these values and the combo, and 30 is the
	 * fallback when a stored or selected value is not found here.
	 */
	private DayRange[] intervalOptions = {
		new DayRange(5, UIResources.resources.getMessage("V0_MINUTES", "5")), 
		new DayRange(10, UIResources.resources.getMessage("V0_MINUTES", "10")), 
		new DayRange(20, UIResources.resources.getMessage("V0_MINUTES", "20")), 
		new DayRange(30, UIResources.resources.getMessage("V0_MINUTES", "30")), 
		new DayRange(60, UIResources.resources.getMessage("V0_HOUR", "1")), 
		new DayRange(120, UIResources.resources.getMessage("V0_HOURS", "2")), 
		new DayRange(180, UIResources.resources.getMessage("V0_HOURS", "3")), 
		new DayRange(240, UIResources.resources.getMessage("V0_HOURS", "4")), 
		new DayRange(360, UIResources.resources.getMessage("V0_HOURS", "6")), 
		new DayRange(480, UIResources.resources.getMessage("V0_HOURS", "8")), 
		new DayRange(720, UIResources.resources.getMessage("V0_HOURS", "12"))
	};

	/**
	 * Preset size limits with the id in bytes and the label in megabytes, since shifting left by
	 * 20 multiplies by 1048576: 25L << 20 is 26214400. loadFileSizeLimit matches stored sizes
	 * against these ids.
	 */
	private IdLabel[] sizeOptions = {
		new IdLabel(25L << 20, "25"), new IdLabel(50L << 20, "50"),
		new IdLabel(100L << 20, "100"), new IdLabel(500L << 20, "500"), new IdLabel(1000L << 20, "1000")
	};

	/**
	 * Creates new form JBSetContinuousBackupPanel
	 */
	public JBSetContinuousBackupPanel(final ComponentController uiContext)
	{
		// Assigned before initComponents, which hands it to the JBackupTypePanel it creates.
		this.uiContext = uiContext;
		try
		{
			// Creates every component with placeholder English text; all the calls below use
			// fields created here.
			initComponents();

			// The combos hold the option objects themselves, so a selection comes back as a
			// DayRange, or as an IdLabel unless the user typed into the editable size combo.
			intervalCombo.setModel(new DefaultComboBoxModel<>(intervalOptions));
			maxFileSizeCombo.setModel(new DefaultComboBoxModel<>(sizeOptions));

			// Detaches the resource monitoring and update interval sections, so they are built but
			// not displayed; setControlsEnabled still toggles their controls.
			jExcludeFilterCdpConfigPanel.remove(jResourceMonitoringPanel);
			jIntervalsPanel.remove(jHowOftenUpdatePanel);

			// Localized messages overwrite the placeholder texts from initComponents, which is why
			// this block comes after it.
			continuousBackupTitle.setText(UIResources.resources.getMessage("CONTINUOUS_BACKUP"));
			backupOnChangeLabel.setText(UIResources.resources.getMessage("BACKUP_WHENEVER_CHANGE_MADE"));
			skipSystemFilesBox.setText(UIResources.resources.getMessage("SKIP_BACKUP_SYSTEM_FILES"));
			intervalLabel.setText(UIResources.resources.getMessage("DEFINE_HOW_OFTEN_BACKUP_RUN"));
			updateIntervalLabel.setText(UIResources.resources.getMessage("DEFINE_HOW_OFTEN_UPDATED_FILE_BACKED_UP"));
			maxFileSizeLabel.setText(UIResources.resources.getMessage("ONLY_APPLY_TO_FILES_SMALLER_THAN"));
			maxFileSizeUnitLabel.setText(UIResources.resources.getMessage("UNIT_MEGABYTE_SHORT_FORM"));
			excludeFilterTitle.setText(UIResources.resources.getMessage("EXCLUDE_FILTER"));
			excludeListLabel.setText(UIResources.resources.getMessage("EXISTING_EXCLUDE_FILTERS"));
			excludeFilterList.setTitle(UIResources.resources.getMessage("ADD_NEW_EXCLUDE_FILTER"));
			resourceMonitoringTitle.setText(UIResources.resources.getMessage("RESOURCE_MONITORING"));
			performConditionLabel.setText(UIResources.resources.getMessage("PERFORM_CONTINUOUS_BACKUP"));
			cpuUsageBox.setText(UIResources.resources.getMessage("CPU_USAGE_IS_LOWER_THAN"));
			networkTrafficBox.setText(UIResources.resources.getMessage("NETWORK_TRAFFIC_IS_LOWER_THAN"));
			networkUnitLabel.setText(UIResources.resources.getMessage("MEGABIT_PER_SEC"));
			computerIdleBox.setText(UIResources.resources.getMessage("COMPUTER_HAS_BEEN_IDLED_FOR"));
			computerIdleUnitLabel.setText(UIResources.resources.getMessage("UNIT_MINUTE"));

			excludeFilterList.setAddButtonText();

			continuousBackupSwitch.refreshText();

			// The lifecycle listener serves the list's two actions: onStart opens a popup for a
			// new exclude filter and onStop opens one for the selected row.
			excludeFilterList.addItem(new LifecycleListener()
			{
				@Override
				public void onStart()
				{
					// The popup gets a separate copy of the current filters from getFileFilters,
					// plus the dispatcher on which it can publish its result.
					JBSetFilterItemPanel filterPanel = new JBSetFilterItemPanel(uiContext, backupSet, dispatcher, getFileFilters(), FilterType.EXCLUDE_FILTER);
					filterPanel.showFilterPopup();
				}

				@Override
				public void onStop()
				{
					ListItem item = excludeFilterList.getSelectedItem();
					// If nothing is selected, or the selected row is not a FilterListItem, no
					// popup opens.
					if (item instanceof FilterListItem)
					{
						Filter filter = ((FilterListItem)item).getFilter();
						// Editing passes the existing filter to the popup. When the popup reports
						// a save, the selected row is removed from both the list and the settings,
						// and any FileCDPFilter published on the dispatcher is appended at the end
						// by the listener registered below.
						JBSetFilterItemPanel filterPanel = new JBSetFilterItemPanel(uiContext, backupSet, dispatcher, getFileFilters(), filter)
						{
							@Override
							public void onFilterSaved()
							{
								// The index is read when the save is reported, so it relies on the
								// selection still being the edited row; removeFilter ignores an
								// index outside the list.
								removeFilter(excludeFilterList.getSelectedIndex());
							}
						};
						filterPanel.showFilterPopup();
					}			
				}

			});

			// Leaves the adapter below as the single listener on this dispatcher.
			dispatcher.clearListeners();
			dispatcher.addListener(new ListenerAdapter()
			{
				@Override
				public void onValueChanged(ValueChangedEvent e)
				{
					Object value = e.getValue();
					// Only FileCDPFilter values are acted on; other values are ignored.
					// addSettings is true because a published filter is new both to the list and
					// to the settings.
					if (value instanceof FileCDPFilter)
					{
						addFilter((FileCDPFilter)value, true);
					}
				}

				@Override
				public void onStarted()
				{
					// Refreshes the exclude list whenever the dispatcher reports a start.
					excludeFilterList.refresh();
				}
			});

		}
		catch (Exception e)
		{
			// Setup failures are only printed and construction carries on, so the defaults below
			// are loaded regardless.
			e.printStackTrace();
		}
		
		// load default settings
		FileCDPSettings cdpSettings;
		// A fresh FileCDPSettings, filled in by BackupSetActions.initCdpSettings, shows default
		// values with the switch off until reloadSettings supplies the set's own settings. The
		// assignment inside the argument lets the same object go on to loadSettings.
		BackupSetActions.initCdpSettings(cdpSettings = new FileCDPSettings());
		loadSettings(cdpSettings, false);
	}

	/**
	 * Shows the settings section only while the switch is on. The click override in initComponents
	 * calls it, and loadSettings calls it after setting the switch in code.
	 */
	private void updateVisibility()
	{
		jContinuousBackupSettingsPanel.setVisible(continuousBackupSwitch.isSwitchOn());
	}

	/**
	 * Appends a row and, when addSettings is true, the same filter to the settings' filter list,
	 * keeping the two in step. It does nothing for a null filter or for database settings. Pass
	 * false when the filter is already stored in the settings, as loadExcludeFilters does, or the
	 * filter would be stored twice.
	 */
	protected final void addFilter(FileCDPFilter filter, boolean addSettings)
	{
		AbstractCDPSettings cdpSettings = getOrCreateSettings();
		if (filter != null && cdpSettings instanceof FileCDPSettings)
		{
			excludeFilterList.addItem(new FilterListItem(filter));

			if (addSettings)
			{
				((FileCDPSettings)cdpSettings).getFilters().add(filter);
			}
		}
	}

	/**
	 * Removes the row at this index from the list and the filter at the same index from the
	 * settings, which works only because both share one order. With three rows, removeFilter(1)
	 * drops the second of each, while -1 or 3, or database settings, leave everything untouched.
	 */
	protected final void removeFilter(int row)
	{
		AbstractCDPSettings cdpSettings = getOrCreateSettings();
		if (row >= 0 && row < excludeFilterList.getItemCount() && cdpSettings instanceof FileCDPSettings)
		{
			excludeFilterList.removeItem(excludeFilterList.getItemAt(row));
			((FileCDPSettings)cdpSettings).getFilters().remove(row);
		}
	}

	@Override
	public final String getKey()
	{
		return "BS_CDP.html";
	}

	/**
	 * SneakyThrows lets the checked Exceptions thrown below leave this method, and so leave save,
	 * without a throws clause.
	 */
	@SneakyThrows
	private long getFileSizeLimit()
	{
		// Reads the editor rather than the selection so typed text is seen; a chosen preset still
		// arrives as an IdLabel whose id is already in bytes.
		Object obj = maxFileSizeCombo.getEditor().getItem();
		if (obj instanceof IdLabel)
		{
			return ((IdLabel)obj).getId();
		}

		// Typed text is taken as megabytes: " 300 " trims to "300", which gives 300 << 20 =
		// 314572800 bytes. Text such as "abc" or "1.5" fails parseLong and is reported with the
		// localized invalid size message, which includes the text.
		String s = obj.toString().trim();
		long size;

		try
		{
			size = Long.parseLong(s) << 20;
		}
		catch (Exception e)
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_FILE_SIZE", UIResources.resources.getMessage("APPLY_TO_FILES"), s));
		}

		// Negative input such as "-5" parses and shifts to -5242880, so it is rejected here; zero
		// is accepted.
		if (size < 0)
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_FILE_SIZE", UIResources.resources.getMessage("APPLY_TO_FILES"), s));
		}

		return size;
	}

	/**
	 * Writes the controls into the set's CDP settings, creating them if absent, and stores the
	 * switch state as the set's run-on-this-computer flag. It returns false with no change when no
	 * set is loaded. An invalid typed size throws from getFileSizeLimit after the interval is
	 * written, leaving the system files option and the run flag unchanged.
	 */
	public final boolean save()
	{		
		if (backupSet == null)
		{
			return false;
		}

		AbstractCDPSettings cdpSettings = getOrCreateSettings();

		Object item = intervalCombo.getSelectedItem();
		// Any selection that is not a DayRange falls back to 30 minutes, the same default that
		// loadSettings uses.
		cdpSettings.setBackupInterval(item instanceof DayRange ? ((DayRange)item).getValue() : 30);

		// File settings take the size limit and the system files option; database settings take
		// only the type chosen in backupTypePanel.
		if (cdpSettings instanceof FileCDPSettings)
		{
			((FileCDPSettings)cdpSettings).setMaxFileSize(getFileSizeLimit());
			// set exclude system files
			((FileCDPSettings)cdpSettings).setExcludeSystemFiles(skipSystemFilesBox.isSelected());
		}
		else if (cdpSettings instanceof DatabaseCDPSettings)
		{
			((DatabaseCDPSettings)cdpSettings).setBackupType(backupTypePanel.getSelectedBackupType());
		}

		backupSet.setRunCdpOnThisComputer(continuousBackupSwitch.isSwitchOn());

		return true;
	}

	/**
	 * Returns the set's settings, creating and attaching them on first use, so every later call
	 * shares one object. A type equal to "FILE" gets FileCDPSettings; any other type, including
	 * null, gets DatabaseCDPSettings.
	 */
	private AbstractCDPSettings getOrCreateSettings()
	{
		AbstractCDPSettings cdpSettings = backupSet.getCdpSettings();
		if (cdpSettings == null)
		{
			cdpSettings = "FILE".equals(backupSet.getType()) ? new FileCDPSettings() : new DatabaseCDPSettings();
			backupSet.setCdpSettings(cdpSettings);
		}

		return cdpSettings;
	}

	/**
	 * Pushes one settings object into the controls. A stored interval missing from
	 * intervalOptions, such as 45, yields -1 and is replaced by the index of 30 (index 3). Each
	 * branch calls all four section loaders and passes null for the other type's sections so they
	 * are hidden. updateVisibility runs last, once the switch is set.
	 */
	private void loadSettings(AbstractCDPSettings cdpSettings, boolean runOnThisComputer)
	{
		continuousBackupSwitch.setSwitchOn(runOnThisComputer);

		int index = DayRange.indexOfValue(intervalOptions, cdpSettings.getBackupInterval());
		if (index == -1)
		{
			index = DayRange.indexOfValue(intervalOptions, 30);
		}
		intervalCombo.setSelectedIndex(index);

		if (cdpSettings instanceof FileCDPSettings)
		{
			// Even for file settings the backup type panel is loaded, with a null type.
			loadDatabaseSettings(null);
			loadFileSizeLimit((FileCDPSettings)cdpSettings);
			loadSystemFileOption((FileCDPSettings)cdpSettings);
			loadExcludeFilters((FileCDPSettings)cdpSettings);
		}
		else if (cdpSettings instanceof DatabaseCDPSettings)
		{
			loadDatabaseSettings((DatabaseCDPSettings)cdpSettings);
			loadFileSizeLimit(null);
			loadSystemFileOption(null);
			loadExcludeFilters(null);
		}

		updateVisibility();
	}

	/**
	 * Displays the loaded set's settings and its own run flag, unlike the constructor, which uses
	 * false; it does nothing when no set is loaded.
	 */
	protected final void reloadSettings()
	{
		if (backupSet == null)
		{
			return;
		}

		loadSettings(getOrCreateSettings(), backupSet.isRunCdpOnThisComputer());
	}

	/**
	 * Loads the backup type panel with the set's stored type, or with null when the settings are
	 * not database settings.
	 */
	private void loadDatabaseSettings(DatabaseCDPSettings dbcdpSettings)
	{
		if (dbcdpSettings != null)
		{
			String backupType = dbcdpSettings.getBackupType();
			backupTypePanel.load(backupSet, backupType);
		}
		else
		{
			backupTypePanel.load(backupSet, null);
		}
	}

	/**
	 * Covers every control, including the resource monitoring and update interval ones that the
	 * constructor detached.
	 */
	protected final void setControlsEnabled(boolean b)
	{
		continuousBackupSwitch.setEnabled(b);
		skipSystemFilesBox.setEnabled(b);
		excludeFilterList.setEnabled(b);
		maxFileSizeCombo.setEnabled(b);
		updateIntervalCombo.setEnabled(b);
		intervalCombo.setEnabled(b);
		computerIdleBox.setEnabled(b);
		computerIdleCombo.setEnabled(b);
		cpuUsageBox.setEnabled(b);
		cpuUsageCombo.setEnabled(b);
		networkTrafficBox.setEnabled(b);
		networkTrafficCombo.setEnabled(b);
		backupTypePanel.setEnabled(b);
	}

	/**
	 * For file settings the checkbox reflects the stored flag and is shown; otherwise it is
	 * hidden.
	 */
	private void loadSystemFileOption(FileCDPSettings cdpSettings)
	{
		if (cdpSettings != null)
		{
			skipSystemFilesBox.setSelected(cdpSettings.isExcludeSystemFiles());
			skipSystemFilesBox.setVisible(true);
		}
		else
		{
			skipSystemFilesBox.setVisible(false);
		}
	}

	/**
	 * A stored size equal to a preset id selects that preset by index. Any other size is shown as
	 * whole megabytes in the editable combo: 314572800 / 1048576 gives "300", and 1572864 (1.5 MB)
	 * is truncated to "1". Without file settings the whole size panel is hidden.
	 */
	private void loadFileSizeLimit(FileCDPSettings cdpSettings)
	{
		if (cdpSettings != null)
		{
			int index = IdLabel.indexOfId(sizeOptions, cdpSettings.getMaxFileSize());
			if (index != -1)
			{
				maxFileSizeCombo.setSelectedIndex(index);
			}
			else
			{
				// max_file_size is long in FileCDPSettings
				long value = cdpSettings.getMaxFileSize() / 1048576L;
				maxFileSizeCombo.setSelectedItem(Long.toString(value));
			}

			jMaxFileSizeLimitPanel.setVisible(true);
		}
		else
		{
			jMaxFileSizeLimitPanel.setVisible(false);
		}
	}

	private void loadExcludeFilters(FileCDPSettings cdpSettings)
	{
		if (cdpSettings != null)
		{
			// Cleared first so that reloading does not stack rows on top of the previous set's
			// rows.
			excludeFilterList.clear();

			// A null filter list leaves the cleared list empty but still visible.
			ArrayList filters = cdpSettings.getFilters();
			if (filters != null)
			{
				// The raw list is cast on the assumption that every element is a FileCDPFilter;
				// any other element type would fail with a ClassCastException.
				for (FileCDPFilter filter : (ArrayList<FileCDPFilter>)filters)
				{
					// addSettings is false because these filters already live in the settings;
					// only rows are created.
					addFilter(filter, false);
				}
			}

			jExcludeFilterPanel.setVisible(true);
		}
		else
		{
			jExcludeFilterPanel.setVisible(false);
		}
	}

	/**
	 * Returns a copy of the exclude filters of the current file CDP settings.
	 */
	private ArrayList getFileFilters()
	{
		// Only the list is new; its elements are the same filter objects, so adding to or removing
		// from it leaves the settings untouched. It is empty for database settings.
		ArrayList fileFilter = new ArrayList();
		AbstractCDPSettings cdpSettings = getOrCreateSettings();
		if (cdpSettings instanceof FileCDPSettings)
		{
			ArrayList cdpFilters = ((FileCDPSettings)cdpSettings).getFilters();
			for (int i = 0; i < cdpFilters.size(); i++)
			{
				fileFilter.add(cdpFilters.get(i));
			}
		}
		return fileFilter;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		// Builds the component tree. A scroll pane holds a padded panel with the title and a
		// content panel. The content panel has the switch at the top and, below it, the settings
		// panel: backup type, system files box, the intervals grid and the exclude filter and
		// resource monitoring block.
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		jContinuousBackupPanel = new javax.swing.JPanel();
		continuousBackupTitle = new com.ixdaria.AlreRo.uicomponent.JSubTitleLabel();
		jContinuousBackupContentPanel = new javax.swing.JPanel();
		jContinuousBackupOnOffPanel = new javax.swing.JPanel();
		backupOnChangeLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		// After each click the switch re-runs updateVisibility, so the settings section appears or
		// disappears at once.
		continuousBackupSwitch = new com.ixdaria.afc.uicomponent.JIxdariaSwitch()
		{
			@Override
			public final void onMouseClick(MouseEvent evt)
			{
				super.onMouseClick(evt);
				updateVisibility();
			}
		};
		jContinuousBackupSettingsPanel = new javax.swing.JPanel();
		backupTypePanel = new JBackupTypePanel(uiContext);
		jContinuousBackupSettingsCPanel = new javax.swing.JPanel();
		skipSystemFilesBox = new com.ixdaria.afc.uicomponent.JIxdariaCheckBox();
		jIntervalsPanel = new javax.swing.JPanel();
		jRegularTimeIntervalPanel = new JPanel();
		intervalLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		intervalCombo = new com.ixdaria.afc.uicomponent.JIxdariaComboBox();
		jHowOftenUpdatePanel = new JPanel();
		updateIntervalCombo = new com.ixdaria.afc.uicomponent.JIxdariaComboBox();
		updateIntervalLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		jMaxFileSizeLimitPanel = new javax.swing.JPanel();
		maxFileSizeLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		maxFileSizeCombo = new com.ixdaria.afc.uicomponent.JIxdariaComboBox();
		maxFileSizeUnitLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		// Zero minimum and preferred width, with a maximum of 32767, so this filler can absorb
		// spare width without asking for any.
		filler3 = new Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
		jExcludeFilterCdpConfigPanel = new javax.swing.JPanel();
		jExcludeFilterPanel = new javax.swing.JPanel();
		excludeFilterTitle = new com.ixdaria.AlreRo.uicomponent.JSubTitleLabel();
		jExcludeFilterListPanel = new javax.swing.JPanel();
		excludeListLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		excludeFilterList = new com.ixdaria.AlreRo.uicomponent.JAddNewList();
		jResourceMonitoringPanel = new javax.swing.JPanel();
		resourceMonitoringTitle = new com.ixdaria.AlreRo.uicomponent.JSubTitleLabel();
		jResourceMonitoringConfigPanel = new javax.swing.JPanel();
		performConditionLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		jPerformContinuousBackupPanel = new javax.swing.JPanel();
		jCpuUsagePanel = new javax.swing.JPanel();
		cpuUsageBox = new com.ixdaria.afc.uicomponent.JIxdariaCheckBox();
		cpuUsageCombo = new com.ixdaria.afc.uicomponent.JIxdariaComboBox();
		jNetworkTraficPanel = new javax.swing.JPanel();
		networkTrafficBox = new com.ixdaria.afc.uicomponent.JIxdariaCheckBox();
		networkTrafficCombo = new com.ixdaria.afc.uicomponent.JIxdariaComboBox();
		networkUnitLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		jComputerIdledPanel = new javax.swing.JPanel();
		computerIdleBox = new com.ixdaria.afc.uicomponent.JIxdariaCheckBox();
		computerIdleUnitLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
		computerIdleCombo = new com.ixdaria.afc.uicomponent.JIxdariaComboBox();

		setOpaque(false);
		setLayout(new java.awt.BorderLayout());

		// With the horizontal bar disabled, the content must fit the viewport width and only
		// scrolls vertically.
		scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);


		scrollablePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 50, 40, 50));
		scrollablePanel.setLayout(new java.awt.BorderLayout());

		jContinuousBackupPanel.setOpaque(false);
		jContinuousBackupPanel.setLayout(new java.awt.BorderLayout());

		continuousBackupTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
		continuousBackupTitle.setText("Continuous Backup");
		jContinuousBackupPanel.add(continuousBackupTitle, java.awt.BorderLayout.NORTH);

		jContinuousBackupContentPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 0, 0, 0));
		jContinuousBackupContentPanel.setOpaque(false);
		jContinuousBackupContentPanel.setLayout(new java.awt.BorderLayout());


		jContinuousBackupOnOffPanel.setOpaque(false);
		jContinuousBackupOnOffPanel.setLayout(new java.awt.BorderLayout(0, 3));

		backupOnChangeLabel.setText("Backup whenever a change is made");
		jContinuousBackupOnOffPanel.add(backupOnChangeLabel, java.awt.BorderLayout.CENTER);

		continuousBackupSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
		jContinuousBackupOnOffPanel.add(continuousBackupSwitch, java.awt.BorderLayout.SOUTH);

		jContinuousBackupContentPanel.add(jContinuousBackupOnOffPanel, java.awt.BorderLayout.NORTH);

		jContinuousBackupSettingsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 9, 0));
		jContinuousBackupSettingsPanel.setOpaque(false);
		jContinuousBackupSettingsPanel.setLayout(new java.awt.BorderLayout());

		backupTypePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 0, 0, 0));
		jContinuousBackupSettingsPanel.add(backupTypePanel, java.awt.BorderLayout.NORTH);

		jContinuousBackupSettingsCPanel.setOpaque(false);
		jContinuousBackupSettingsCPanel.setLayout(new java.awt.BorderLayout());

		skipSystemFilesBox.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		skipSystemFilesBox.setText("Do not backup files defined as system files");
		jContinuousBackupSettingsCPanel.add(skipSystemFilesBox, java.awt.BorderLayout.NORTH);

		jIntervalsPanel.setOpaque(false);
		jIntervalsPanel.setLayout(new java.awt.GridBagLayout());

		jRegularTimeIntervalPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 0, 0, 0));
		jRegularTimeIntervalPanel.setOpaque(false);
		java.awt.GridBagLayout jRegularTimeIntervalPanelLayout = new java.awt.GridBagLayout();
		// rowHeights {0, 4, 0} makes row 1 a 4-pixel gap between the label in row 0 and the combo
		// in row 2.
		jRegularTimeIntervalPanelLayout.columnWidths = new int[] {0, 0, 0};
		jRegularTimeIntervalPanelLayout.rowHeights = new int[] {0, 4, 0};
		jRegularTimeIntervalPanel.setLayout(jRegularTimeIntervalPanelLayout);

		intervalLabel.setText("Define how often backup run");
		java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		// The label spans all three columns of this grid.
		gridBagConstraints1.gridwidth = 3;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints1.weightx = 1.0;
		jRegularTimeIntervalPanel.add(intervalLabel, gridBagConstraints1);

		java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints2.weightx = 1.0;
		jRegularTimeIntervalPanel.add(intervalCombo, gridBagConstraints2);

		java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.weighty = 1.0;
		// jIntervalsPanel stacks its three sections in rows 0, 1 and 2: regular interval, update
		// interval and size limit.
		jIntervalsPanel.add(jRegularTimeIntervalPanel, gridBagConstraints3);

		jHowOftenUpdatePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 0, 0, 0));
		jHowOftenUpdatePanel.setOpaque(false);
		java.awt.GridBagLayout jHowOftenUpdatePanelLayout = new java.awt.GridBagLayout();
		jHowOftenUpdatePanelLayout.columnWidths = new int[] {0, 0, 0};
		jHowOftenUpdatePanelLayout.rowHeights = new int[] {0, 4, 0};
		jHowOftenUpdatePanel.setLayout(jHowOftenUpdatePanelLayout);

		java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 2;
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints6.weightx = 1.0;
		jHowOftenUpdatePanel.add(updateIntervalCombo, gridBagConstraints6);

		updateIntervalLabel.setText("Define how often an updated file is backed up");
		java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 0;
		gridBagConstraints7.gridwidth = 3;
		gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints7.weightx = 1.0;
		jHowOftenUpdatePanel.add(updateIntervalLabel, gridBagConstraints7);

		java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 1;
		gridBagConstraints8.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints8.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints8.weightx = 1.0;
		gridBagConstraints8.weighty = 1.0;
		jIntervalsPanel.add(jHowOftenUpdatePanel, gridBagConstraints8);


		jMaxFileSizeLimitPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 0, 0, 0));
		jMaxFileSizeLimitPanel.setOpaque(false);
		java.awt.GridBagLayout jMaxFileSizeLimitPanelLayout = new java.awt.GridBagLayout();
		// Columns 1 and 3 are 5-pixel gaps that separate the combo in column 0, the unit label in
		// column 2 and the filler in column 4.
		jMaxFileSizeLimitPanelLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
		jMaxFileSizeLimitPanelLayout.rowHeights = new int[] {0, 4, 0};
		jMaxFileSizeLimitPanel.setLayout(jMaxFileSizeLimitPanelLayout);

		maxFileSizeLabel.setText("Only apply to files smaller than");
		java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 0;
		gridBagConstraints9.gridwidth = 5;
		gridBagConstraints9.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints9.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints9.weightx = 1.0;
		gridBagConstraints9.weighty = 1.0;
		jMaxFileSizeLimitPanel.add(maxFileSizeLabel, gridBagConstraints9);

		// Editable so a size in megabytes can be typed; getFileSizeLimit reads that text through
		// the editor.
		maxFileSizeCombo.setEditable(true);
		java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 2;
		gridBagConstraints10.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints10.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints10.weighty = 1.0;
		jMaxFileSizeLimitPanel.add(maxFileSizeCombo, gridBagConstraints10);

		maxFileSizeUnitLabel.setText("MB");
		java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
		gridBagConstraints11.gridx = 2;
		gridBagConstraints11.gridy = 2;
		gridBagConstraints11.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints11.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints11.weightx = 1.0;
		gridBagConstraints11.weighty = 1.0;
		jMaxFileSizeLimitPanel.add(maxFileSizeUnitLabel, gridBagConstraints11);

		java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
		gridBagConstraints12.gridx = 4;
		gridBagConstraints12.gridy = 1;
		gridBagConstraints12.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		jMaxFileSizeLimitPanel.add(filler3, gridBagConstraints12);

		java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
		gridBagConstraints13.gridx = 0;
		gridBagConstraints13.gridy = 2;
		gridBagConstraints13.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints13.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints13.weightx = 1.0;
		gridBagConstraints13.weighty = 1.0;
		jIntervalsPanel.add(jMaxFileSizeLimitPanel, gridBagConstraints13);

		jContinuousBackupSettingsCPanel.add(jIntervalsPanel, java.awt.BorderLayout.CENTER);

		jExcludeFilterCdpConfigPanel.setOpaque(false);
		jExcludeFilterCdpConfigPanel.setLayout(new java.awt.BorderLayout());

		jExcludeFilterPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jExcludeFilterPanel.setOpaque(false);
		jExcludeFilterPanel.setLayout(new java.awt.BorderLayout(0, 14));

		excludeFilterTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
		excludeFilterTitle.setText("Exclude Filter");
		excludeFilterTitle.setToolTipText("");
		jExcludeFilterPanel.add(excludeFilterTitle, java.awt.BorderLayout.NORTH);

		jExcludeFilterListPanel.setOpaque(false);
		jExcludeFilterListPanel.setLayout(new java.awt.BorderLayout());

		excludeListLabel.setText("Defined Exclude Filters");
		jExcludeFilterListPanel.add(excludeListLabel, java.awt.BorderLayout.NORTH);

		excludeFilterList.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		excludeFilterList.setTitle("Add new exclude filter");
		jExcludeFilterListPanel.add(excludeFilterList, java.awt.BorderLayout.CENTER);

		jExcludeFilterPanel.add(jExcludeFilterListPanel, java.awt.BorderLayout.CENTER);

		// The exclude filter section sits north and resource monitoring in the center of the same
		// parent, which is the panel the constructor later removes.
		jExcludeFilterCdpConfigPanel.add(jExcludeFilterPanel, java.awt.BorderLayout.NORTH);

		jResourceMonitoringPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jResourceMonitoringPanel.setOpaque(false);
		jResourceMonitoringPanel.setLayout(new java.awt.BorderLayout(0, 14));

		resourceMonitoringTitle.setForeground(BACKUP_SETS_SECTION_COLOR);
		resourceMonitoringTitle.setText("Resource Monitoring");
		resourceMonitoringTitle.setToolTipText("");
		jResourceMonitoringPanel.add(resourceMonitoringTitle, java.awt.BorderLayout.NORTH);

		jResourceMonitoringConfigPanel.setOpaque(false);
		jResourceMonitoringConfigPanel.setLayout(new java.awt.BorderLayout(0, 3));

		performConditionLabel.setText("Perform continuous backup when these conditions are ALL met");
		jResourceMonitoringConfigPanel.add(performConditionLabel, java.awt.BorderLayout.NORTH);

		jPerformContinuousBackupPanel.setOpaque(false);
		java.awt.GridBagLayout jPerformContinuousBackupPanelLayout = new java.awt.GridBagLayout();
		jPerformContinuousBackupPanelLayout.columnWidths = new int[] {0};
		// The three condition rows occupy rows 0, 2 and 4, with 5-pixel gap rows between them.
		jPerformContinuousBackupPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0};
		jPerformContinuousBackupPanel.setLayout(jPerformContinuousBackupPanelLayout);

		jCpuUsagePanel.setOpaque(false);
		java.awt.GridBagLayout jCpuUsagePanelLayout = new java.awt.GridBagLayout();
		jCpuUsagePanelLayout.columnWidths = new int[] {0, 5, 0};
		jCpuUsagePanelLayout.rowHeights = new int[] {0};
		jCpuUsagePanel.setLayout(jCpuUsagePanelLayout);

		cpuUsageBox.setText("CPU useage is lower than");
		java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
		gridBagConstraints14.gridx = 0;
		gridBagConstraints14.gridy = 0;
		gridBagConstraints14.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints14.weightx = 1.0;
		gridBagConstraints14.weighty = 1.0;
		jCpuUsagePanel.add(cpuUsageBox, gridBagConstraints14);

		java.awt.GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
		gridBagConstraints15.gridx = 2;
		gridBagConstraints15.gridy = 0;
		gridBagConstraints15.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints15.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints15.weightx = 1.0;
		gridBagConstraints15.weighty = 1.0;
		jCpuUsagePanel.add(cpuUsageCombo, gridBagConstraints15);

		java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
		gridBagConstraints16.gridx = 0;
		gridBagConstraints16.gridy = 0;
		gridBagConstraints16.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints16.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints16.weightx = 1.0;
		gridBagConstraints16.weighty = 1.0;
		jPerformContinuousBackupPanel.add(jCpuUsagePanel, gridBagConstraints16);

		jNetworkTraficPanel.setOpaque(false);
		java.awt.GridBagLayout jNetworkTraficPanelLayout = new java.awt.GridBagLayout();
		jNetworkTraficPanelLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
		jNetworkTraficPanelLayout.rowHeights = new int[] {0};
		jNetworkTraficPanel.setLayout(jNetworkTraficPanelLayout);

		networkTrafficBox.setText("Network traffic is lower than");
		java.awt.GridBagConstraints gridBagConstraints17 = new java.awt.GridBagConstraints();
		gridBagConstraints17.gridx = 0;
		gridBagConstraints17.gridy = 0;
		gridBagConstraints17.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints17.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints17.weightx = 1.0;
		gridBagConstraints17.weighty = 1.0;
		jNetworkTraficPanel.add(networkTrafficBox, gridBagConstraints17);

		java.awt.GridBagConstraints gridBagConstraints18 = new java.awt.GridBagConstraints();
		gridBagConstraints18.gridx = 2;
		gridBagConstraints18.gridy = 0;
		gridBagConstraints18.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints18.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints18.weighty = 1.0;
		jNetworkTraficPanel.add(networkTrafficCombo, gridBagConstraints18);

		networkUnitLabel.setText("M-bit/sec");
		java.awt.GridBagConstraints gridBagConstraints19 = new java.awt.GridBagConstraints();
		gridBagConstraints19.gridx = 4;
		gridBagConstraints19.gridy = 0;
		gridBagConstraints19.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints19.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints19.weightx = 1.0;
		gridBagConstraints19.weighty = 1.0;
		jNetworkTraficPanel.add(networkUnitLabel, gridBagConstraints19);

		java.awt.GridBagConstraints gridBagConstraints20 = new java.awt.GridBagConstraints();
		gridBagConstraints20.gridx = 0;
		gridBagConstraints20.gridy = 2;
		gridBagConstraints20.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints20.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints20.weightx = 1.0;
		gridBagConstraints20.weighty = 1.0;
		jPerformContinuousBackupPanel.add(jNetworkTraficPanel, gridBagConstraints20);

		jComputerIdledPanel.setOpaque(false);
		java.awt.GridBagLayout jComputerIdledPanelLayout = new java.awt.GridBagLayout();
		jComputerIdledPanelLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
		jComputerIdledPanelLayout.rowHeights = new int[] {0};
		jComputerIdledPanel.setLayout(jComputerIdledPanelLayout);

		computerIdleBox.setText("Computer has been idled for");
		java.awt.GridBagConstraints gridBagConstraints21 = new java.awt.GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.gridy = 0;
		gridBagConstraints21.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints21.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints21.weightx = 1.0;
		gridBagConstraints21.weighty = 1.0;
		jComputerIdledPanel.add(computerIdleBox, gridBagConstraints21);

		computerIdleUnitLabel.setText("minutes");
		java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
		gridBagConstraints22.gridx = 4;
		gridBagConstraints22.gridy = 0;
		gridBagConstraints22.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints22.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints22.weightx = 1.0;
		gridBagConstraints22.weighty = 1.0;
		jComputerIdledPanel.add(computerIdleUnitLabel, gridBagConstraints22);

		java.awt.GridBagConstraints gridBagConstraints23 = new java.awt.GridBagConstraints();
		gridBagConstraints23.gridx = 2;
		gridBagConstraints23.gridy = 0;
		gridBagConstraints23.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints23.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints23.weighty = 1.0;
		jComputerIdledPanel.add(computerIdleCombo, gridBagConstraints23);

		java.awt.GridBagConstraints gridBagConstraints24 = new java.awt.GridBagConstraints();
		gridBagConstraints24.gridx = 0;
		gridBagConstraints24.gridy = 4;
		gridBagConstraints24.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints24.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints24.weightx = 1.0;
		gridBagConstraints24.weighty = 1.0;
		jPerformContinuousBackupPanel.add(jComputerIdledPanel, gridBagConstraints24);

		jResourceMonitoringConfigPanel.add(jPerformContinuousBackupPanel, java.awt.BorderLayout.CENTER);

		jResourceMonitoringPanel.add(jResourceMonitoringConfigPanel, java.awt.BorderLayout.CENTER);

		jExcludeFilterCdpConfigPanel.add(jResourceMonitoringPanel, java.awt.BorderLayout.CENTER);

		// The whole exclude filter and resource monitoring block sits below the intervals grid.
		jContinuousBackupSettingsCPanel.add(jExcludeFilterCdpConfigPanel, java.awt.BorderLayout.SOUTH);

		jContinuousBackupSettingsPanel.add(jContinuousBackupSettingsCPanel, java.awt.BorderLayout.CENTER);

		jContinuousBackupContentPanel.add(jContinuousBackupSettingsPanel, java.awt.BorderLayout.CENTER);

		jContinuousBackupPanel.add(jContinuousBackupContentPanel, java.awt.BorderLayout.CENTER);

		// Placed north, so the panel keeps its preferred height instead of stretching to fill the
		// viewport.
		scrollablePanel.add(jContinuousBackupPanel, java.awt.BorderLayout.NORTH);

		scrollPane.setViewportView(scrollablePanel);

		add(scrollPane, java.awt.BorderLayout.CENTER);
	}


	private JIxdariaScrollPane scrollPane;
	private Box.Filler filler3;

	private javax.swing.JPanel jComputerIdledPanel;

	private javax.swing.JPanel jContinuousBackupContentPanel;
	private javax.swing.JPanel jContinuousBackupOnOffPanel;
	private javax.swing.JPanel jContinuousBackupPanel;
	private javax.swing.JPanel jContinuousBackupSettingsCPanel;
	private javax.swing.JPanel jContinuousBackupSettingsPanel;

	private javax.swing.JPanel jCpuUsagePanel;

	/**
	 * Row order mirrors the settings' filter list; removeFilter depends on this.
	 */
	private com.ixdaria.AlreRo.uicomponent.JAddNewList excludeFilterList;
	private JPanel jExcludeFilterPanel;
	private JPanel jExcludeFilterListPanel;
	private JPanel jExcludeFilterCdpConfigPanel;

	private JPanel jHowOftenUpdatePanel;
	private JPanel jIntervalsPanel;

	/**
	 * Holds either an IdLabel preset in bytes or typed text in megabytes.
	 */
	private com.ixdaria.afc.uicomponent.JIxdariaComboBox maxFileSizeCombo;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel maxFileSizeLabel;
	private javax.swing.JPanel jMaxFileSizeLimitPanel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel maxFileSizeUnitLabel;

	private com.ixdaria.afc.uicomponent.JIxdariaComboBox updateIntervalCombo;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel updateIntervalLabel;

	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel computerIdleUnitLabel;

	private javax.swing.JPanel jNetworkTraficPanel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel networkUnitLabel;

	private javax.swing.JPanel jPerformContinuousBackupPanel;
	private JPanel jRegularTimeIntervalPanel;

	private javax.swing.JPanel jResourceMonitoringConfigPanel;
	private javax.swing.JPanel jResourceMonitoringPanel;
	private com.ixdaria.AlreRo.uicomponent.JSubTitleLabel resourceMonitoringTitle;

	private com.ixdaria.afc.uicomponent.JIxdariaComboBox cpuUsageCombo;
	private com.ixdaria.afc.uicomponent.JIxdariaCheckBox skipSystemFilesBox;
	private com.ixdaria.afc.uicomponent.JIxdariaCheckBox cpuUsageBox;
	private com.ixdaria.afc.uicomponent.JIxdariaCheckBox computerIdleBox;
	private com.ixdaria.afc.uicomponent.JIxdariaCheckBox networkTrafficBox;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel backupOnChangeLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel excludeListLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel intervalLabel;
	private com.ixdaria.afc.uicomponent.JIxdariaComboBox intervalCombo;
	private com.ixdaria.afc.uicomponent.JIxdariaTextLabel performConditionLabel;

	private com.ixdaria.AlreRo.uicomponent.JSubTitleLabel continuousBackupTitle;
	private com.ixdaria.AlreRo.uicomponent.JSubTitleLabel excludeFilterTitle;

	private com.ixdaria.afc.uicomponent.JIxdariaComboBox computerIdleCombo;
	private com.ixdaria.afc.uicomponent.JIxdariaComboBox networkTrafficCombo;
	
	/**
	 * Its state becomes the set's run-on-this-computer flag in save and controls the settings
	 * section's visibility.
	 */
	private com.ixdaria.afc.uicomponent.JIxdariaSwitch continuousBackupSwitch;

	private JBackupTypePanel backupTypePanel;

	private JIxdariaScrollablePanel scrollablePanel;
}
