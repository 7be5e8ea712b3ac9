/*
 * Builds and drives a scrollable Swing form for the in-file delta settings of a backup set: an
 * on/off switch, a default delta type, and an advanced section. The advanced section holds block
 * size, minimum file size, two full-upload thresholds, and weekly and yearly overrides of the
 * delta type. The constructor lays out the widgets, fills the combo boxes from fixed option arrays
 * and loads a freshly initialized InFileDeltaSettings; reloadSettings later loads the settings
 * held by the inherited backupSet. loadSettings copies a settings object into the widgets, and
 * save checks the editable inputs first, then writes everything back and replaces the weekly and
 * monthly schedules with new ones. Enabled state of the per-day and per-month combos and of the
 * yearly day/week controls is recomputed from checkbox and radio state by a family of small
 * helpers and static hooks.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JDateComboBox;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obx.cxp.cloud.InFileDeltaSettings;
import com.ixdaria.obx.cxp.cloud.MonthlyInFileDeltaSchedule;
import com.ixdaria.obx.cxp.cloud.WeeklyInFileDeltaSchedule;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.IdLabel;
import com.alrero.backup.Keyed;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A backup-set settings page that also implements Keyed. Every widget field is created in
 * initComponents and must exist before any other method touches it, so the constructor calls that
 * first. backupSet and BACKUP_SETS_SECTION_COLOR come from JBSetBasicPanel; save and
 * reloadSettings check backupSet for null before anything reads it.
 */
public class JBSetInFileDeltaPanel extends JBSetBasicPanel implements Keyed
{

	/**
	 * Block-size choices with values in bytes and localized labels. The first entry, -1, stands
	 * for automatic and is also the fallback in loadSettings when a stored size matches no entry.
	 * The shifts give powers of two: 1 << 10 is 1024, 4 << 10 is 4096, 512 << 10 is 524288, and
	 * the last, 1 << 20, is 1048576.
	 */
	private DayRange blockSizeOptions[] = { new DayRange(-1, UIResources.resources.getMessage("AUTO")), new DayRange((1 << 10), UIResources.resources.getMessage("UNIT_KILO", "1")), new DayRange((2 << 10), UIResources.resources.getMessage("UNIT_KILO", "2")), new DayRange((4 << 10), UIResources.resources.getMessage("UNIT_KILO", "4")), new DayRange((8 << 10), UIResources.resources.getMessage("UNIT_KILO", "8")), new DayRange((16 << 10), UIResources.resources.getMessage("UNIT_KILO", "16")), new DayRange((32 << 10), UIResources.resources.getMessage("UNIT_KILO", "32")), new DayRange((64 << 10), UIResources.resources.getMessage("UNIT_KILO", "64")), new DayRange((128 << 10), UIResources.resources.getMessage("UNIT_KILO", "128")), new DayRange((256 << 10), UIResources.resources.getMessage("UNIT_KILO", "256")), new DayRange((512 << 10), UIResources.resources.getMessage("UNIT_KILO", "512")), new DayRange((1 << 20), UIResources.resources.getMessage("UNIT_MEGA", "1")) };

	/**
	 * Preset minimum file sizes held as bytes and labeled in megabytes. Each value is n shifted
	 * left by 10 twice, that is n times 1048576, so 25 becomes 26214400 and 1000 becomes
	 * 1048576000. loadSettings matches a stored size against these ids, and getFileSizeLimit
	 * returns the id directly when a preset is chosen.
	 */
	private IdLabel fileSizeOptions[] = { new IdLabel(25L << 10 << 10, "25"), new IdLabel(50L << 10 << 10, "50"), new IdLabel(100L << 10 << 10, "100"), new IdLabel(500L << 10 << 10, "500"), new IdLabel(1000L << 10 << 10, "1000") };

	private NamePair defaultTypeOptions[] = { new NamePair("D", UIResources.resources.getMessage("DELTATYPE_DIFFERENTIAL")), new NamePair("I", UIResources.resources.getMessage("DELTATYPE_INCREMENTAL")) };

	/**
	 * Choices for every weekday and month override: F, D or I. Each variation combo gets its own
	 * model over this array through createVariationTypeModel, and selectOptionalValue looks stored
	 * names up here; index 0, F, is what an unset override shows.
	 */
	private NamePair variationTypeOptions[] = { new NamePair("F", UIResources.resources.getMessage("DELTATYPE_FULL")), new NamePair("D", UIResources.resources.getMessage("DELTATYPE_DIFFERENTIAL")), new NamePair("I", UIResources.resources.getMessage("DELTATYPE_INCREMENTAL")) };

	/**
	 * Preset thresholds for the number-of-deltas condition. The combo is editable, so other counts
	 * can be typed; loadSettings selects the last entry, 100, when the stored count is negative.
	 */
	private DayRange deltaCountOptions[] = { new DayRange(10), new DayRange(20), new DayRange(30), new DayRange(50), new DayRange(100) };

	/**
	 * Filled in the constructor with twenty ratios from 5 to 100 in steps of 5; loadSettings
	 * rounds a stored ratio onto this grid before looking it up.
	 */
	private DayRange deltaRatioOptions[];

	/**
	 * Days of the month for the yearly override: 1 to 31 plus a final entry with value 32 labeled
	 * as last. save stores the chosen value as the schedule date, so 32 is written for the last
	 * entry, and loadSettings treats any date above 0 as the day form.
	 */
	private DayRange dayOfMonthOptions[] = { new DayRange(1), new DayRange(2), new DayRange(3), new DayRange(4), new DayRange(5), new DayRange(6), new DayRange(7), new DayRange(8), new DayRange(9), new DayRange(10), new DayRange(11), new DayRange(12), new DayRange(13), new DayRange(14), new DayRange(15), new DayRange(16), new DayRange(17), new DayRange(18), new DayRange(19), new DayRange(20), new DayRange(21), new DayRange(22), new DayRange(23), new DayRange(24), new DayRange(25), new DayRange(26), new DayRange(27), new DayRange(28), new DayRange(29), new DayRange(30), new DayRange(31), new DayRange(32, UIResources.resources.getMessage("LAST")) };

	/**
	 * Ordinal names written as the monthly schedule's occurrence for the week form of the yearly
	 * override; a stored name not found here loads as the first entry.
	 */
	private NamePair weekOrdinalOptions[] = { new NamePair("First", UIResources.resources.getMessage("FIRST")), new NamePair("Second", UIResources.resources.getMessage("SECOND2")), new NamePair("Third", UIResources.resources.getMessage("THIRD")), new NamePair("Fourth", UIResources.resources.getMessage("FOURTH")), new NamePair("Last", UIResources.resources.getMessage("LAST")) };

	/**
	 * Criteria names for the week form of the yearly override: the seven days plus Weekday and
	 * Weekend groups. A stored criteria name matching none of these loads as Sunday, index 0.
	 */
	private NamePair dayOfWeekOptions[] = { new NamePair("Sunday", UIResources.resources.getMessage("SUNDAY")), new NamePair("Monday", UIResources.resources.getMessage("MONDAY")), new NamePair("Tuesday", UIResources.resources.getMessage("TUESDAY")), new NamePair("Wednesday", UIResources.resources.getMessage("WEDNESDAY")), new NamePair("Thursday", UIResources.resources.getMessage("THURSDAY")), new NamePair("Friday", UIResources.resources.getMessage("FRIDAY")), new NamePair("Saturday", UIResources.resources.getMessage("SATURDAY")), new NamePair("Weekday", UIResources.resources.getMessage("WEEKDAY")), new NamePair("Weekend", UIResources.resources.getMessage("WEEKEND")) };

	/**
	 * Whether the advanced section is expanded. loadSettings resets it to false and
	 * toggleAdvancedSettings flips it; setAdvancedSettingsVisible is what makes the panel and link
	 * text follow it.
	 */
	private boolean advancedSettingsShown = false;

	private javax.swing.Box.Filler filler2;

	private javax.swing.Box.Filler filler3;

	private javax.swing.Box.Filler filler4;

	private javax.swing.Box.Filler filler5;

	private javax.swing.Box.Filler filler6;

	/**
	 * Holds block size, file size, upload conditions and the weekly/yearly variations. This is the
	 * part shown or hidden by the advanced settings link, while the link itself stays visible
	 * below it.
	 */
	private JPanel jAdvancedSettingContentPanel;

	private JPanel jAdvancedSettingPanel;

	private JIxdariaScrollPane mainScrollPane;

	private JIxdariaScrollablePanel scrollablePanel;

	private JIxdariaComboBox defaultTypeComboBox;

	private JIxdariaTextLabel defaultTypeLabel;

	private JPanel jDefaultTypePanel;

	/**
	 * Editable combo: getFileSizeLimit reads its editor rather than the selection, and
	 * loadSettings may place a plain megabyte string in it when a stored size has no preset.
	 */
	private JIxdariaComboBox fileLargerThanComboBox;

	private JIxdariaTextLabel fileLargerThanLabel;

	private JPanel jDeltaFileLargerThanPanel;

	private JPanel jDeltaFileLargerThanSettingPanel;

	private JIxdariaTextLabel megabyteLabel;

	private JIxdariaCheckBox deltaRatioCheckBox;

	private JIxdariaComboBox deltaRatioComboBox;

	private JPanel jDeltaRatioPanel;

	private JIxdariaTextLabel enableInFileDeltaLabel;

	private JIxdariaComboBox blockSizeComboBox;

	private JIxdariaTextLabel blockSizeLabel;

	private JPanel jInFileDeltaBlockSizePanel;

	private JPanel jInFileDeltaBlockSizeSettingPanel;

	private JIxdariaTextLabel bytesLabel;

	private JPanel jInFileDeltaCriteriaPanel;

	private JIxdariaSwitch onOffSwitch;

	private JPanel jInFileDeltaOnOffPanel;

	private JPanel jInFileDeltaPanel;

	/**
	 * Everything below the on/off row; updateInFileDeltaSettingVisibility hides it whenever the
	 * switch is off.
	 */
	private JPanel jInFileDeltaSettingPanel;

	private JSubTitleLabel titleLabel;

	private JIxdariaCheckBox deltaCountCheckBox;

	/**
	 * Editable combo for the delta-count threshold; getDeltaCount reads the editor when the combo
	 * is editable, so a typed value that is not yet committed is still seen.
	 */
	private JIxdariaComboBox deltaCountComboBox;

	private JPanel jNumOfDeltaPanel;

	private JIxdariaTextLink advancedSettingsLink;

	private JIxdariaTextLabel uploadConditionLabel;

	private JPanel jUploadConditionPanel;

	private JPanel jVariationPanel;

	private JPanel jVariationWeeklyYearlyPanel;

	private JIxdariaCheckBox fridayCheckBox;

	private JIxdariaComboBox fridayComboBox;

	private JIxdariaCheckBox mondayCheckBox;

	private JIxdariaComboBox mondayComboBox;

	private JIxdariaCheckBox saturdayCheckBox;

	private JIxdariaComboBox saturdayComboBox;

	private JIxdariaCheckBox sundayCheckBox;

	private JIxdariaComboBox sundayComboBox;

	private JIxdariaCheckBox thursdayCheckBox;

	private JIxdariaComboBox thursdayComboBox;

	private JIxdariaCheckBox tuesdayCheckBox;

	private JIxdariaComboBox tuesdayComboBox;

	private JIxdariaTextLabel weeklyVariationLabel;

	private JIxdariaCheckBox wednesdayCheckBox;

	private JIxdariaComboBox wednesdayComboBox;

	private JIxdariaCheckBox aprilCheckBox;

	private JIxdariaComboBox aprilComboBox;

	private JIxdariaCheckBox augustCheckBox;

	private JIxdariaComboBox augustComboBox;

	private JIxdariaCheckBox decemberCheckBox;

	private JIxdariaComboBox decemberComboBox;

	private JIxdariaCheckBox februaryCheckBox;

	private JIxdariaComboBox februaryComboBox;

	private JIxdariaCheckBox januaryCheckBox;

	private JIxdariaComboBox januaryComboBox;

	private JIxdariaCheckBox julyCheckBox;

	private JIxdariaComboBox julyComboBox;

	private JIxdariaCheckBox juneCheckBox;

	private JIxdariaComboBox juneComboBox;

	private JIxdariaCheckBox marchCheckBox;

	private JIxdariaComboBox marchComboBox;

	private JIxdariaCheckBox mayCheckBox;

	private JIxdariaComboBox mayComboBox;

	private JIxdariaCheckBox novemberCheckBox;

	private JIxdariaComboBox novemberComboBox;

	private JIxdariaCheckBox octoberCheckBox;

	private JIxdariaComboBox octoberComboBox;

	private JIxdariaCheckBox septemberCheckBox;

	private JIxdariaComboBox septemberComboBox;

	private JDateComboBox dayOfMonthComboBox;

	private JIxdariaComboBox yearlyDayOfWeekComboBox;

	private JPanel jYearlyVariationDayPanel;

	private JIxdariaRadioButton yearlyDayRadioButton;

	private JIxdariaTextLabel yearlyVariationLabel;

	private JIxdariaComboBox yearlyWeekOrdinalComboBox;

	private JIxdariaRadioButton yearlyWeekRadioButton;

	private JIxdariaTextLabel yearlyDayLabel;

	private JPanel jYearlyVariationSettingPanel;

	private JPanel jYearlyVariationWeekPanel;

	/**
	 * Groups the day and week radios so only one yearly form is selected at a time;
	 * yearlyDayRadioButton starts selected in initComponents.
	 */
	private ButtonGroup yearlyVariationButtonGroup;

	/**
	 * Builds the widgets, installs option models and localized texts, then loads a default
	 * settings object, so the form shows the values that BackupSetActions.initInFileDeltaSettings
	 * puts into a new settings object. Any exception during widget setup is printed and swallowed,
	 * after which loadSettings still runs on the same widgets.
	 */
	public JBSetInFileDeltaPanel()
	{
		try
		{
			initComponents();

			titleLabel.setForegroundColor(BACKUP_SETS_SECTION_COLOR);
			onOffSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
			advancedSettingsLink.setTextColor(BACKUP_SETS_SECTION_COLOR);

			// Each combo gets a DefaultComboBoxModel over its option array; the selection lives in
			// the model, so user choices never change the arrays themselves.
			blockSizeComboBox.setModel(new DefaultComboBoxModel<>(blockSizeOptions));

			fileLargerThanComboBox.setModel(new DefaultComboBoxModel<>(fileSizeOptions));

			defaultTypeComboBox.setModel(new DefaultComboBoxModel<>(defaultTypeOptions));

			deltaCountComboBox.setModel(new DefaultComboBoxModel<>(deltaCountOptions));

			deltaRatioOptions = new DayRange[20];
			// Builds ratios 5, 10, ..., 100: i starts at 5 and grows by 5 while j walks the twenty
			// slots, so slot j holds 5 * (j + 1), e.g. slot 9 holds 50.
			for (int i = 5, j = 0; j < deltaRatioOptions.length; i += 5, j++)

				deltaRatioOptions[j] = new DayRange(i);

			deltaRatioComboBox.setModel(new DefaultComboBoxModel<>(deltaRatioOptions));
			// Index 9 holds 50, the initial ratio; loadSettings picks the same entry through
			// length / 2 - 1 when the ratio condition is off.
			deltaRatioComboBox.setSelectedIndex(9);

			dayOfMonthComboBox.setModel(new DefaultComboBoxModel<>(dayOfMonthOptions));
			yearlyWeekOrdinalComboBox.setModel(new DefaultComboBoxModel<>(weekOrdinalOptions));
			yearlyDayOfWeekComboBox.setModel(new DefaultComboBoxModel<>(dayOfWeekOptions));

			// These localized texts replace the English placeholders that initComponents set on
			// the same widgets.
			titleLabel.setText(UIResources.resources.getMessage("INFILE_DELTA"));
			enableInFileDeltaLabel.setText(UIResources.resources.getMessage("ENABLE_INFILE_DELTA"));
			defaultTypeLabel.setText(UIResources.resources.getMessage("DEFAULT_TYPE"));
			weeklyVariationLabel.setText(UIResources.resources.getMessage("WEEKLY_VARIATIONS_FOR_OVERRIDING_DEFAULT_TYPE"));
			yearlyVariationLabel.setText(UIResources.resources.getMessage("YEARLY_VARIATIONS_FOR_OVERRIDING_DEFAULT_TYPE"));
			sundayCheckBox.setText(UIResources.resources.getMessage("SUNDAY"));
			mondayCheckBox.setText(UIResources.resources.getMessage("MONDAY"));
			tuesdayCheckBox.setText(UIResources.resources.getMessage("TUESDAY"));
			wednesdayCheckBox.setText(UIResources.resources.getMessage("WEDNESDAY"));
			thursdayCheckBox.setText(UIResources.resources.getMessage("THURSDAY"));
			fridayCheckBox.setText(UIResources.resources.getMessage("FRIDAY"));
			saturdayCheckBox.setText(UIResources.resources.getMessage("SATURDAY"));
			januaryCheckBox.setText(UIResources.resources.getMessage("JANUARY"));
			februaryCheckBox.setText(UIResources.resources.getMessage("FEBRUARY"));
			marchCheckBox.setText(UIResources.resources.getMessage("MARCH"));
			aprilCheckBox.setText(UIResources.resources.getMessage("APRIL"));
			mayCheckBox.setText(UIResources.resources.getMessage("MAY"));
			juneCheckBox.setText(UIResources.resources.getMessage("JUNE"));
			julyCheckBox.setText(UIResources.resources.getMessage("JULY"));
			augustCheckBox.setText(UIResources.resources.getMessage("AUGUST"));
			septemberCheckBox.setText(UIResources.resources.getMessage("SEPTEMBER"));
			octoberCheckBox.setText(UIResources.resources.getMessage("OCTOBER"));
			novemberCheckBox.setText(UIResources.resources.getMessage("NOVEMBER"));
			decemberCheckBox.setText(UIResources.resources.getMessage("DECEMBER"));
			yearlyDayLabel.setText(UIResources.resources.getMessage("DAY_OF_SELECTED_MONTHS_IN_YEARLY_VARIATIONS"));
			yearlyDayRadioButton.setText(UIResources.resources.getMessage("DAY"));
			blockSizeLabel.setText(UIResources.resources.getMessage("INFILE_DELTA_BLOCK_SIZE"));
			bytesLabel.setText(UIResources.resources.getMessage("BYTES"));
			fileLargerThanLabel.setText(UIResources.resources.getMessage("ONLY_APPLY_INFILE_DELTA_TO_FILES_LARGER_THAN"));
			megabyteLabel.setText(UIResources.resources.getMessage("UNIT_MEGABYTE_SHORT_FORM"));
			uploadConditionLabel.setText(UIResources.resources.getMessage("UPLOAD_FULL_FILE_WHEN_CONDITION_MET"));
			deltaCountCheckBox.setText(UIResources.resources.getMessage("NO_OF_DELTAS_IS_OVER"));
			deltaRatioCheckBox.setText(UIResources.resources.getMessage("DELTA_RATIO_IS_OVER"));

			// advancedSettingsShown is still false here, so the link offers to show the section;
			// loadSettings sets the same text again when it collapses the section.
			String s = (advancedSettingsShown) ? UIResources.resources.getMessage("HIDE_ADVANCED_SETTINGS") : UIResources.resources.getMessage("SHOW_ADVANCED_SETTINGS");
			advancedSettingsLink.setText2(s);

			// Runs last in the setup block, after every text and color has been applied.
			onOffSwitch.refreshText();

		}
		catch (Exception e)
		{
			// Setup failures are only printed; construction carries on and the default settings
			// below are still loaded.
			e.printStackTrace();
		}

		// A new settings object is initialized by BackupSetActions and loaded, giving the form
		// defaults without reading or changing any backup set.
		InFileDeltaSettings inFileDeltaSettings = new InFileDeltaSettings();
		BackupSetActions.initInFileDeltaSettings(inFileDeltaSettings);
		loadSettings(inFileDeltaSettings);
	}

	/**
	 * Returns a new model on every call, so each weekday and month combo keeps its own selection
	 * while all of them share the same option array.
	 */
	private ComboBoxModel createVariationTypeModel()
	{
		return new DefaultComboBoxModel<>(variationTypeOptions);
	}

	/**
	 * Ties the settings area to the switch: on shows the default type and advanced section, off
	 * hides them. Values in hidden widgets are kept and are still read by save.
	 */
	private void updateInFileDeltaSettingVisibility()
	{
		boolean enabled = onOffSwitch.isSwitchOn();
		jInFileDeltaSettingPanel.setVisible(enabled);
	}

	/**
	 * Shows or hides the advanced content and sets the link to the opposite action: hide while
	 * visible, show while hidden. It does not touch advancedSettingsShown, so callers must keep
	 * the flag in step themselves, as loadSettings and toggleAdvancedSettings do.
	 */
	private void setAdvancedSettingsVisible(boolean flag)
	{
		jAdvancedSettingContentPanel.setVisible(flag);

		if (flag)
			advancedSettingsLink.setText2(UIResources.resources.getMessage("HIDE_ADVANCED_SETTINGS"));
		else
			advancedSettingsLink.setText2(UIResources.resources.getMessage("SHOW_ADVANCED_SETTINGS"));

	}

	/**
	 * Fixed key required by Keyed; it depends on no state of the panel.
	 */
	public final String getKey()
	{
		return "BS_In-FileDelta.html";
	}

	/**
	 * Reads the count threshold. A DayRange item, meaning a preset, yields its value; anything
	 * else is trimmed and parsed as an int. Accepted values are 0 and above, or -1; e.g. " 15 "
	 * gives 15, while -2 or abc fall through to the localized INVALID_DELTA_NUMBER exception
	 * naming the field and the rejected text.
	 */
	private int getDeltaCount() throws Exception
	{
		// While the combo is editable, typed text sits in the editor until committed, so the
		// editor item is read; otherwise the selection is used.
		Object item = deltaCountComboBox.isEditable() ? deltaCountComboBox.getEditor().getItem() : deltaCountComboBox.getSelectedItem();
		if (item instanceof DayRange)
			return ((DayRange) item).getValue();
		String s = item.toString().trim();
		try
		{
			int value = Integer.parseInt(s);
			// -1 is accepted on its own next to the non-negative range; a parse failure lands in
			// the empty catch and reaches the throw below.
			if (value >= 0 || value == -1)
				return value;
		}
		catch (Exception e)
		{
		}
		throw new Exception(UIResources.resources.getMessage("INVALID_DELTA_NUMBER", UIResources.resources.getMessage("UPLOAD_FULL_FILE_WHEN"), s));
	}

	/**
	 * Reads the minimum file size in bytes. A preset IdLabel returns its id; typed text is parsed
	 * as megabytes and shifted left 20 bits, so "200" gives 209715200. Unparsable text and a
	 * negative result, including one where the shift carries into the sign bit, reach the
	 * INVALID_FILE_SIZE exception.
	 */
	private long getFileSizeLimit() throws Exception
	{
		// The editor is read unconditionally because initComponents makes this combo editable.
		Object item = fileLargerThanComboBox.getEditor().getItem();
		if (item instanceof IdLabel)
			return ((IdLabel) item).getId();
		String s = item.toString().trim();
		try
		{
			long value = Long.parseLong(s) << 10 << 10;
			if (value >= 0L)
				return value;
		}
		catch (Exception e)
		{
		}
		throw new Exception(UIResources.resources.getMessage("INVALID_FILE_SIZE", UIResources.resources.getMessage("APPLY_TO_FILES"), s));
	}

	/**
	 * Loads one override row. A null or empty name unchecks the box and shows index 0, F.
	 * Otherwise the box is checked and the combo shows the entry whose name matches in
	 * variationTypeOptions; the index from findByName is used as returned, with no fallback like
	 * the default-type lookup in loadSettings.
	 */
	private void selectOptionalValue(String s, JIxdariaCheckBox checkBox, JIxdariaComboBox comboBox)
	{
		boolean flag = false;
		int index = 0;
		if (s != null && !"".equals(s))
		{
			flag = true;
			index = NamePair.findByName(variationTypeOptions, s);
		}
		checkBox.setSelected(flag);
		comboBox.setSelectedIndex(index);
	}

	/**
	 * Writes the form into the backup set's in-file delta settings and returns true, or returns
	 * false without doing anything when no backup set is attached. Both inputs that can fail are
	 * parsed before any field is written, so a bad value throws with the settings untouched. The
	 * exception leaves through rethrow, so callers receive it even though save declares no checked
	 * exception.
	 */
	public final boolean save()
	{
		if (backupSet == null)
			return false;

		boolean enabled = onOffSwitch.isSwitchOn();

		// when disabled, ignore file size errors

		long fileSizeLimit = 25L << 10 << 10;
		// Turns true only when parsing succeeds; otherwise the stored minimum size is left as it
		// was and the 25 MB default above is never written.
		boolean alterFileSizeLimit = false;
		try
		{
			fileSizeLimit = getFileSizeLimit();
			alterFileSizeLimit = true;
		}
		catch (Exception e)
		{
			// With the switch on, a bad size aborts the save through rethrow; with it off the
			// error is dropped and the other fields are still written.
			if (enabled)
				throw rethrow(e);
		} // if

		// The count is checked on every save, whether or not the switch is on or the count
		// checkbox is ticked, so an invalid typed count aborts even when -1 would be stored.
		int deltaCount;
		try
		{
			deltaCount = getDeltaCount();
		}
		catch (Exception e)
		{
			throw rethrow(e);
		}

		// error checked, validated, start updating now
		InFileDeltaSettings setting = ensureSettings();
		// From here on every write goes into the object held by the backup set, created and
		// attached by ensureSettings if the set had none.
		setting.setEnabled(enabled);

		Object item;

		// Block size is written only when the selection is a DayRange; the automatic entry writes
		// -1.
		item = blockSizeComboBox.getSelectedItem();
		if (item instanceof DayRange)
			setting.setDeltaBlockSize(((DayRange) item).getValue());

		// Skipped when the size failed to parse with the switch off, so the previously stored
		// minimum survives.
		if (alterFileSizeLimit)
			setting.setMinDeltaFileSize(fileSizeLimit);

		item = defaultTypeComboBox.getSelectedItem();
		if (item instanceof NamePair)
			setting.setDefaultDeltaType(((NamePair) item).getName());

		// An unchecked condition is stored as -1, the value loadSettings reads as off; e.g. the
		// box cleared with 30 selected stores -1.
		setting.setMaxDeltaNo(deltaCountCheckBox.isSelected() ? deltaCount : -1);

		// The ratio follows the same rule: -1 when unchecked, otherwise the selected percentage
		// between 5 and 100.
		if (!deltaRatioCheckBox.isSelected())

			setting.setMaxDeltaRatio(-1);

		else
		{

			item = deltaRatioComboBox.getSelectedItem();
			if (item instanceof DayRange)
				setting.setMaxDeltaRatio(((DayRange) item).getValue());
		}

		// A new schedule is built on each save and replaces the old one, so unchecked months are
		// simply not set on it rather than carried over. Month slots run from 0 for January to 11
		// for December, matching getMonthValue in loadSettings.
		MonthlyInFileDeltaSchedule mSchedule = new MonthlyInFileDeltaSchedule();

		// The cast relies on every variation combo holding NamePair entries from
		// createVariationTypeModel.
		if (januaryCheckBox.isSelected())

			mSchedule.setMonthValue(0, ((NamePair) januaryComboBox.getSelectedItem()).getName());

		if (februaryCheckBox.isSelected())

			mSchedule.setMonthValue(1, ((NamePair) februaryComboBox.getSelectedItem()).getName());

		if (marchCheckBox.isSelected())

			mSchedule.setMonthValue(2, ((NamePair) marchComboBox.getSelectedItem()).getName());

		if (aprilCheckBox.isSelected())

			mSchedule.setMonthValue(3, ((NamePair) aprilComboBox.getSelectedItem()).getName());

		if (mayCheckBox.isSelected())

			mSchedule.setMonthValue(4, ((NamePair) mayComboBox.getSelectedItem()).getName());

		if (juneCheckBox.isSelected())

			mSchedule.setMonthValue(5, ((NamePair) juneComboBox.getSelectedItem()).getName());

		if (julyCheckBox.isSelected())

			mSchedule.setMonthValue(6, ((NamePair) julyComboBox.getSelectedItem()).getName());

		if (augustCheckBox.isSelected())

			mSchedule.setMonthValue(7, ((NamePair) augustComboBox.getSelectedItem()).getName());

		if (septemberCheckBox.isSelected())

			mSchedule.setMonthValue(8, ((NamePair) septemberComboBox.getSelectedItem()).getName());

		if (octoberCheckBox.isSelected())

			mSchedule.setMonthValue(9, ((NamePair) octoberComboBox.getSelectedItem()).getName());

		if (novemberCheckBox.isSelected())

			mSchedule.setMonthValue(10, ((NamePair) novemberComboBox.getSelectedItem()).getName());

		if (decemberCheckBox.isSelected())

			mSchedule.setMonthValue(11, ((NamePair) decemberComboBox.getSelectedItem()).getName());

		// Only the day form writes a date, 0 if the selection is not a DayRange. With the week
		// form chosen setDate is not called, and the new schedule keeps whatever date it was
		// constructed with.
		if (yearlyDayRadioButton.isSelected())
		{

			item = dayOfMonthComboBox.getSelectedItem();

			mSchedule.setDate((item instanceof DayRange) ? ((DayRange) item).getValue() : 0);
		}

		// Occurrence and criteria are written whichever radio is chosen; a missing selection is
		// stored as an empty string.
		item = yearlyWeekOrdinalComboBox.getSelectedItem();

		mSchedule.setOccurrence((item instanceof NamePair) ? ((NamePair) item).getName() : "");

		item = yearlyDayOfWeekComboBox.getSelectedItem();

		mSchedule.setCriteria((item instanceof NamePair) ? ((NamePair) item).getName() : "");

		setting.setMonthlySchedule(mSchedule);

		// Weekday slots run from 0 for Sunday to 6 for Saturday, the same indices loadSettings
		// reads with getDay.
		WeeklyInFileDeltaSchedule wSchedule = new WeeklyInFileDeltaSchedule();

		if (sundayCheckBox.isSelected())

			wSchedule.setDay(0, ((NamePair) sundayComboBox.getSelectedItem()).getName());

		if (mondayCheckBox.isSelected())

			wSchedule.setDay(1, ((NamePair) mondayComboBox.getSelectedItem()).getName());

		if (tuesdayCheckBox.isSelected())

			wSchedule.setDay(2, ((NamePair) tuesdayComboBox.getSelectedItem()).getName());

		if (wednesdayCheckBox.isSelected())

			wSchedule.setDay(3, ((NamePair) wednesdayComboBox.getSelectedItem()).getName());

		if (thursdayCheckBox.isSelected())

			wSchedule.setDay(4, ((NamePair) thursdayComboBox.getSelectedItem()).getName());

		if (fridayCheckBox.isSelected())

			wSchedule.setDay(5, ((NamePair) fridayComboBox.getSelectedItem()).getName());

		if (saturdayCheckBox.isSelected())

			wSchedule.setDay(6, ((NamePair) saturdayComboBox.getSelectedItem()).getName());

		setting.setWeeklySchedule(wSchedule);

		// Reached only after every field and both schedules have been written.
		return true;
	}

	/**
	 * Returns the settings object held by the backup set, creating and attaching an empty one
	 * first when it has none. Callers must already have checked backupSet for null, as save and
	 * reloadSettings do.
	 */
	private InFileDeltaSettings ensureSettings()
	{
		InFileDeltaSettings inFileDeltaSettings = backupSet.getInFileDeltaSettings();
		if (inFileDeltaSettings == null)
		{
			inFileDeltaSettings = new InFileDeltaSettings();
			backupSet.setInFileDeltaSettings(inFileDeltaSettings);
		}
		return inFileDeltaSettings;
	}

	/**
	 * Copies a settings object into the widgets in a fixed order: collapse the advanced section,
	 * give each variation combo a fresh model, sync the override combos' enabled state, then
	 * switch, block size, file size, default type, both thresholds and finally the weekly and
	 * monthly schedules. Values matching no preset either fall back to a default entry or, for the
	 * editable combos, are written as text.
	 */
	private void loadSettings(InFileDeltaSettings inFileDeltaSettings)
	{
		advancedSettingsShown = false;
		// Every load starts with the advanced section hidden, whatever its state before.
		setAdvancedSettingsVisible(advancedSettingsShown);

		// Fresh models put every override combo on its first entry, F, before the schedules below
		// select the stored values.
		sundayComboBox.setModel(createVariationTypeModel());
		mondayComboBox.setModel(createVariationTypeModel());
		tuesdayComboBox.setModel(createVariationTypeModel());
		wednesdayComboBox.setModel(createVariationTypeModel());
		thursdayComboBox.setModel(createVariationTypeModel());
		fridayComboBox.setModel(createVariationTypeModel());
		saturdayComboBox.setModel(createVariationTypeModel());

		januaryComboBox.setModel(createVariationTypeModel());
		februaryComboBox.setModel(createVariationTypeModel());
		marchComboBox.setModel(createVariationTypeModel());
		aprilComboBox.setModel(createVariationTypeModel());
		mayComboBox.setModel(createVariationTypeModel());
		juneComboBox.setModel(createVariationTypeModel());
		julyComboBox.setModel(createVariationTypeModel());
		augustComboBox.setModel(createVariationTypeModel());
		septemberComboBox.setModel(createVariationTypeModel());
		octoberComboBox.setModel(createVariationTypeModel());
		novemberComboBox.setModel(createVariationTypeModel());
		decemberComboBox.setModel(createVariationTypeModel());

		// These run before the checkboxes are loaded from the schedules, so they use the checkbox
		// states present at this moment; each month call also recomputes the yearly controls.
		initSundayVariation();
		initMondayVariation();
		initTuesdayVariation();
		initWednesdayVariation();
		initThursdayVariation();
		initFridayVariation();
		initSaturdayVariation();

		initJanuaryVariation();
		initFebruaryVariation();
		initMarchVariation();
		initAprilVariation();
		initMayVariation();
		initJuneVariation();
		initJulyVariation();
		initAugustVariation();
		initSeptemberVariation();
		initOctoberVariation();
		initNovemberVariation();
		initDecemberVariation();

		// The switch is set before the dependent area is shown or hidden, since
		// updateInFileDeltaSettingVisibility reads the switch.
		onOffSwitch.setSwitchOn(inFileDeltaSettings.getEnabled());
		updateInFileDeltaSettingVisibility();

		int blockSize = (inFileDeltaSettings != null) ? inFileDeltaSettings.getDeltaBlockSize() : -1;
		if (blockSizeOptions != null)
		{
			// A size matching no entry, e.g. 3000 bytes, falls back to the -1 automatic entry at
			// index 0.
			int n = DayRange.indexOfValue(blockSizeOptions, blockSize);
			if (n == -1)
				n = DayRange.indexOfValue(blockSizeOptions, -1);

			blockSizeComboBox.setSelectedIndex(n);
		}

		// A stored size equal to a preset id selects that preset; otherwise it is shown as whole
		// megabytes, e.g. 209715200 becomes "200" and 1572864 (1.5 MB) truncates to "1".
		long minDeltaFileSize = (inFileDeltaSettings != null) ? inFileDeltaSettings.getMinDeltaFileSize() : 25L << 10 << 10;
		int tempIndex;
		if (fileSizeOptions != null && (tempIndex = IdLabel.indexOfId(fileSizeOptions, minDeltaFileSize)) != -1)
			fileLargerThanComboBox.setSelectedIndex(tempIndex);
		else
		{
			long inMB = minDeltaFileSize / 1024 / 1024;
			fileLargerThanComboBox.setSelectedItem(Long.toString(inMB));
		}

		// An unknown delta type falls back to I.
		String deltaType = inFileDeltaSettings.getDefaultDeltaType();
		if (defaultTypeOptions != null)
		{
			int n = NamePair.findByName(defaultTypeOptions, deltaType);
			if (n == -1)
				n = NamePair.findByName(defaultTypeOptions, "I");

			defaultTypeComboBox.setSelectedIndex(n);
		}

		// A negative count means the condition is off: the box is cleared and the combo parked on
		// the last preset, 100. Otherwise a matching preset is selected, or the number goes in as
		// text, e.g. 15 shows "15" in the editable combo.
		int maxCount = inFileDeltaSettings.getMaxDeltaNo();
		if (maxCount < 0)
		{
			deltaCountCheckBox.setSelected(false);
			deltaCountComboBox.setSelectedIndex(deltaCountComboBox.getItemCount() - 1);
		}
		else
		{
			deltaCountCheckBox.setSelected(true);
			int n;
			if (deltaCountOptions != null && (n = DayRange.indexOfValue(deltaCountOptions, maxCount)) != -1)
				deltaCountComboBox.setSelectedIndex(n);
			else
				deltaCountComboBox.setSelectedItem(Integer.toString(maxCount));
		}

		// A negative ratio means off, with the combo on index 20 / 2 - 1 = 9, which holds 50.
		int maxRatio = inFileDeltaSettings.getMaxDeltaRatio();
		if (maxRatio < 0)
		{
			deltaRatioCheckBox.setSelected(false);
			deltaRatioComboBox.setSelectedIndex(deltaRatioOptions.length / 2 - 1);
		}
		else
		{
			// Ratios are clamped to 5..100 and rounded down to a multiple of 5 so they land on the
			// grid: 3 becomes 5, 150 becomes 100, 37 becomes 35, and 50 stays 50.
			if (maxRatio < 5)
			{
				maxRatio = 5;
			}
			else if (maxRatio > 100)
			{
				maxRatio = 100;
			}
			else
			{
				maxRatio = maxRatio - maxRatio % 5;
			}
			// The 50 fallback applies only if the rounded value matches no entry; the checkbox is
			// ticked only inside this branch.
			if (deltaRatioOptions != null)
			{
				int n = DayRange.indexOfValue(deltaRatioOptions, maxRatio);
				if (n == -1)
					n = DayRange.indexOfValue(deltaRatioOptions, 50);

				deltaRatioComboBox.setSelectedIndex(n);
				deltaRatioCheckBox.setSelected(true);
			}
		}
		WeeklyInFileDeltaSchedule wSchedule = inFileDeltaSettings.getWeeklySchedule();
		// When no weekly schedule is stored, the weekday rows are reset to unchecked with "F".
		if (wSchedule != null)
		{
			// Each stored weekday name goes through selectOptionalValue, slot 0 being Sunday.
			selectOptionalValue(wSchedule.getDay(0), sundayCheckBox, sundayComboBox);
			selectOptionalValue(wSchedule.getDay(1), mondayCheckBox, mondayComboBox);
			selectOptionalValue(wSchedule.getDay(2), tuesdayCheckBox, tuesdayComboBox);
			selectOptionalValue(wSchedule.getDay(3), wednesdayCheckBox, wednesdayComboBox);
			selectOptionalValue(wSchedule.getDay(4), thursdayCheckBox, thursdayComboBox);
			selectOptionalValue(wSchedule.getDay(5), fridayCheckBox, fridayComboBox);
			selectOptionalValue(wSchedule.getDay(6), saturdayCheckBox, saturdayComboBox);
		}
		else
		{
			selectOptionalValue(null, sundayCheckBox, sundayComboBox);
			selectOptionalValue(null, mondayCheckBox, mondayComboBox);
			selectOptionalValue(null, tuesdayCheckBox, tuesdayComboBox);
			selectOptionalValue(null, wednesdayCheckBox, wednesdayComboBox);
			selectOptionalValue(null, thursdayCheckBox, thursdayComboBox);
			selectOptionalValue(null, fridayCheckBox, fridayComboBox);
			selectOptionalValue(null, saturdayCheckBox, saturdayComboBox);
		}

		// A stored monthly schedule fills the month rows and picks the day or week form; without
		// one every month is cleared and the radio keeps its current selection.
		MonthlyInFileDeltaSchedule mSchedule = inFileDeltaSettings.getMonthlySchedule();
		if (mSchedule != null)
		{
			selectOptionalValue(mSchedule.getMonthValue(0), januaryCheckBox, januaryComboBox);
			selectOptionalValue(mSchedule.getMonthValue(1), februaryCheckBox, februaryComboBox);
			selectOptionalValue(mSchedule.getMonthValue(2), marchCheckBox, marchComboBox);
			selectOptionalValue(mSchedule.getMonthValue(3), aprilCheckBox, aprilComboBox);
			selectOptionalValue(mSchedule.getMonthValue(4), mayCheckBox, mayComboBox);
			selectOptionalValue(mSchedule.getMonthValue(5), juneCheckBox, juneComboBox);
			selectOptionalValue(mSchedule.getMonthValue(6), julyCheckBox, julyComboBox);
			selectOptionalValue(mSchedule.getMonthValue(7), augustCheckBox, augustComboBox);
			selectOptionalValue(mSchedule.getMonthValue(8), septemberCheckBox, septemberComboBox);
			selectOptionalValue(mSchedule.getMonthValue(9), octoberCheckBox, octoberComboBox);
			selectOptionalValue(mSchedule.getMonthValue(10), novemberCheckBox, novemberComboBox);
			selectOptionalValue(mSchedule.getMonthValue(11), decemberCheckBox, decemberComboBox);

			// A positive date, including 32 for the last-day entry, selects the day form, and a
			// date matching no entry shows day 1. A date of 0 or below selects the week form.
			if (mSchedule.getDate() > 0)
			{

				yearlyDayRadioButton.setSelected(true);

				int n = DayRange.indexOfValue(dayOfMonthOptions, mSchedule.getDate());
				dayOfMonthComboBox.setSelectedIndex((n >= 0) ? n : 0);
			}
			else
			{

				yearlyWeekRadioButton.setSelected(true);
			}

			// Occurrence and criteria are restored in both forms, so switching radios later shows
			// the stored week values; unknown names show the first entry.
			int index = NamePair.findByName(weekOrdinalOptions, mSchedule.getOccurrence());
			yearlyWeekOrdinalComboBox.setSelectedIndex((index >= 0) ? index : 0);

			index = NamePair.findByName(dayOfWeekOptions, mSchedule.getCriteria());
			yearlyDayOfWeekComboBox.setSelectedIndex((index >= 0) ? index : 0);

			// Recomputed after months and radio are set, so the yearly controls reflect whether
			// any month is checked and which form is chosen.
			updateYearlyVariationEnabled(true);
		}
		else
		{
			selectOptionalValue(null, januaryCheckBox, januaryComboBox);
			selectOptionalValue(null, februaryCheckBox, februaryComboBox);
			selectOptionalValue(null, marchCheckBox, marchComboBox);
			selectOptionalValue(null, aprilCheckBox, aprilComboBox);
			selectOptionalValue(null, mayCheckBox, mayComboBox);
			selectOptionalValue(null, juneCheckBox, juneComboBox);
			selectOptionalValue(null, julyCheckBox, julyComboBox);
			selectOptionalValue(null, augustCheckBox, augustComboBox);
			selectOptionalValue(null, septemberCheckBox, septemberComboBox);
			selectOptionalValue(null, octoberCheckBox, octoberComboBox);
			selectOptionalValue(null, novemberCheckBox, novemberComboBox);
			selectOptionalValue(null, decemberCheckBox, decemberComboBox);
			// With every month cleared, this disables both yearly forms.
			updateYearlyVariationEnabled(true);
		}

	}

	/**
	 * Reloads the form from the attached backup set. ensureSettings attaches an empty settings
	 * object to a set that had none, so this call can change the set.
	 */
	protected final void reloadSettings()
	{
		if (backupSet == null)
			return;
		InFileDeltaSettings inFileDeltaSettings = ensureSettings();
		loadSettings(inFileDeltaSettings);
	}

	/**
	 * A combo is usable only when the row is enabled and its checkbox is ticked; e.g. enabled true
	 * with the box clear disables the combo.
	 */
	private static void setComboEnabled(JCheckBox checkBox, JComboBox comboBox, boolean enabled)
	{
		comboBox.setEnabled(enabled && checkBox.isSelected());
	}

	/**
	 * Month version of setComboEnabled that also recomputes the yearly controls, since they depend
	 * on whether any month is checked.
	 */
	private void setComboEnabledAndUpdateYearly(JCheckBox checkBox, JComboBox comboBox, boolean enabled)
	{
		comboBox.setEnabled(enabled && checkBox.isSelected());
		updateYearlyVariationEnabled(enabled);
	}

	/**
	 * The yearly controls need enabled plus at least one checked month. Within that, both radios
	 * are enabled but only the combos under the selected radio are; e.g. March checked with the
	 * week radio chosen enables both week combos and disables the day combo.
	 */
	private void updateYearlyVariationEnabled(boolean enabled)
	{
		boolean baseEnable = enabled && (
			januaryCheckBox.isSelected() || februaryCheckBox.isSelected() || marchCheckBox.isSelected() ||
			aprilCheckBox.isSelected() || mayCheckBox.isSelected() || juneCheckBox.isSelected() ||
			julyCheckBox.isSelected() || augustCheckBox.isSelected() || septemberCheckBox.isSelected() ||
			octoberCheckBox.isSelected() || novemberCheckBox.isSelected() || decemberCheckBox.isSelected());
		yearlyDayRadioButton.setEnabled(baseEnable);
		dayOfMonthComboBox.setEnabled(baseEnable && yearlyDayRadioButton.isSelected());

		yearlyWeekRadioButton.setEnabled(baseEnable);
		yearlyWeekOrdinalComboBox.setEnabled(baseEnable && yearlyWeekRadioButton.isSelected());
		yearlyDayOfWeekComboBox.setEnabled(baseEnable && yearlyWeekRadioButton.isSelected());
	}

	/**
	 * Weekday row: the checkbox follows the flag, and the combo additionally needs the box ticked.
	 */
	private void setCheckBoxAndComboEnabled(JCheckBox checkBox, JComboBox comboBox, boolean enabled)
	{
		checkBox.setEnabled(enabled);
		setComboEnabled(checkBox, comboBox, enabled);
	}

	/**
	 * Month counterpart of setCheckBoxAndComboEnabled; each call also recomputes the yearly
	 * controls.
	 */
	private void setMonthCheckAndComboEnabled(JCheckBox checkBox, JComboBox comboBox, boolean enabled)
	{
		checkBox.setEnabled(enabled);
		setComboEnabledAndUpdateYearly(checkBox, comboBox, enabled);
	}

	/**
	 * Enables or disables every input on the page. Plain controls, including both threshold
	 * combos, follow the flag directly even when their checkbox is clear; override combos also
	 * need their checkbox ticked, and the yearly controls need a checked month. Visibility is not
	 * touched, so hidden parts keep this state for when they are shown.
	 */
	protected final void setControlsEnabled(boolean enabled)
	{
		onOffSwitch.setEnabled(enabled);
		defaultTypeComboBox.setEnabled(enabled);
		fileLargerThanComboBox.setEnabled(enabled);
		deltaRatioCheckBox.setEnabled(enabled);
		deltaRatioComboBox.setEnabled(enabled);
		blockSizeComboBox.setEnabled(enabled);
		deltaCountCheckBox.setEnabled(enabled);
		deltaCountComboBox.setEnabled(enabled);

		setCheckBoxAndComboEnabled(mondayCheckBox, mondayComboBox, enabled);
		setCheckBoxAndComboEnabled(tuesdayCheckBox, tuesdayComboBox, enabled);
		setCheckBoxAndComboEnabled(wednesdayCheckBox, wednesdayComboBox, enabled);
		setCheckBoxAndComboEnabled(thursdayCheckBox, thursdayComboBox, enabled);
		setCheckBoxAndComboEnabled(fridayCheckBox, fridayComboBox, enabled);
		setCheckBoxAndComboEnabled(saturdayCheckBox, saturdayComboBox, enabled);
		setCheckBoxAndComboEnabled(sundayCheckBox, sundayComboBox, enabled);

		// Each of the twelve month calls recomputes the yearly controls from the same flag and
		// checkbox states, so they all arrive at the same result.
		setMonthCheckAndComboEnabled(januaryCheckBox, januaryComboBox, enabled);
		setMonthCheckAndComboEnabled(februaryCheckBox, februaryComboBox, enabled);
		setMonthCheckAndComboEnabled(marchCheckBox, marchComboBox, enabled);
		setMonthCheckAndComboEnabled(aprilCheckBox, aprilComboBox, enabled);
		setMonthCheckAndComboEnabled(mayCheckBox, mayComboBox, enabled);
		setMonthCheckAndComboEnabled(juneCheckBox, juneComboBox, enabled);
		setMonthCheckAndComboEnabled(julyCheckBox, julyComboBox, enabled);
		setMonthCheckAndComboEnabled(augustCheckBox, augustComboBox, enabled);
		setMonthCheckAndComboEnabled(septemberCheckBox, septemberComboBox, enabled);
		setMonthCheckAndComboEnabled(octoberCheckBox, octoberComboBox, enabled);
		setMonthCheckAndComboEnabled(novemberCheckBox, novemberComboBox, enabled);
		setMonthCheckAndComboEnabled(decemberCheckBox, decemberComboBox, enabled);

		advancedSettingsLink.setEnabled(enabled);
	}

	/**
	 * Creates every widget and nests the panels: scroll pane, the on/off header, then the settings
	 * area with the default type and the advanced section, which holds block size, file size,
	 * upload conditions, a grid of weekday and month overrides and the yearly day/week forms.
	 * Texts set here are English placeholders that the constructor replaces.
	 */
	private void initComponents()
	{
		this.yearlyVariationButtonGroup = new ButtonGroup();
		this.mainScrollPane = new JIxdariaScrollPane();
		this.scrollablePanel = new JIxdariaScrollablePanel();
		this.jInFileDeltaPanel = new JPanel();
		this.jInFileDeltaOnOffPanel = new JPanel();
		this.titleLabel = new JSubTitleLabel();
		this.enableInFileDeltaLabel = new JIxdariaTextLabel();
		this.onOffSwitch = new JBSetInFileDeltaPanel$2(this);
		this.jInFileDeltaSettingPanel = new JPanel();
		this.jDefaultTypePanel = new JPanel();
		this.defaultTypeLabel = new JIxdariaTextLabel();
		this.defaultTypeComboBox = new JIxdariaComboBox();
		this.jAdvancedSettingPanel = new JPanel();
		this.jAdvancedSettingContentPanel = new JPanel();
		this.jInFileDeltaCriteriaPanel = new JPanel();
		this.jInFileDeltaBlockSizePanel = new JPanel();
		this.blockSizeLabel = new JIxdariaTextLabel();
		this.jInFileDeltaBlockSizeSettingPanel = new JPanel();
		this.blockSizeComboBox = new JIxdariaComboBox();
		this.bytesLabel = new JIxdariaTextLabel();
		// Fillers have zero minimum and preferred size but can stretch to 32767 wide, soaking up
		// spare width beside the controls.
		this.filler6 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		this.jDeltaFileLargerThanPanel = new JPanel();
		this.fileLargerThanLabel = new JIxdariaTextLabel();
		this.jDeltaFileLargerThanSettingPanel = new JPanel();
		this.megabyteLabel = new JIxdariaTextLabel();
		this.fileLargerThanComboBox = new JIxdariaComboBox();
		this.jUploadConditionPanel = new JPanel();
		this.uploadConditionLabel = new JIxdariaTextLabel();
		this.jNumOfDeltaPanel = new JPanel();
		this.deltaCountCheckBox = new JIxdariaCheckBox();
		this.deltaCountComboBox = new JIxdariaComboBox();
		this.jDeltaRatioPanel = new JPanel();
		this.deltaRatioCheckBox = new JIxdariaCheckBox();
		this.deltaRatioComboBox = new JIxdariaComboBox();
		this.jVariationPanel = new JPanel();
		this.jVariationWeeklyYearlyPanel = new JPanel();
		this.weeklyVariationLabel = new JIxdariaTextLabel();
		this.yearlyVariationLabel = new JIxdariaTextLabel();
		this.filler2 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		this.sundayCheckBox = new JIxdariaCheckBox();
		this.sundayComboBox = new JIxdariaComboBox();
		this.thursdayCheckBox = new JIxdariaCheckBox();
		this.thursdayComboBox = new JIxdariaComboBox();
		this.mondayCheckBox = new JIxdariaCheckBox();
		this.mondayComboBox = new JIxdariaComboBox();
		this.fridayComboBox = new JIxdariaComboBox();
		this.fridayCheckBox = new JIxdariaCheckBox();
		this.tuesdayComboBox = new JIxdariaComboBox();
		this.tuesdayCheckBox = new JIxdariaCheckBox();
		this.saturdayCheckBox = new JIxdariaCheckBox();
		this.saturdayComboBox = new JIxdariaComboBox();
		this.wednesdayCheckBox = new JIxdariaCheckBox();
		this.wednesdayComboBox = new JIxdariaComboBox();
		this.januaryCheckBox = new JIxdariaCheckBox();
		this.januaryComboBox = new JIxdariaComboBox();
		this.julyCheckBox = new JIxdariaCheckBox();
		this.julyComboBox = new JIxdariaComboBox();
		this.februaryCheckBox = new JIxdariaCheckBox();
		this.februaryComboBox = new JIxdariaComboBox();
		this.augustCheckBox = new JIxdariaCheckBox();
		this.augustComboBox = new JIxdariaComboBox();
		this.marchCheckBox = new JIxdariaCheckBox();
		this.marchComboBox = new JIxdariaComboBox();
		this.septemberCheckBox = new JIxdariaCheckBox();
		this.septemberComboBox = new JIxdariaComboBox();
		this.aprilCheckBox = new JIxdariaCheckBox();
		this.aprilComboBox = new JIxdariaComboBox();
		this.octoberCheckBox = new JIxdariaCheckBox();
		this.octoberComboBox = new JIxdariaComboBox();
		this.mayCheckBox = new JIxdariaCheckBox();
		this.mayComboBox = new JIxdariaComboBox();
		this.novemberCheckBox = new JIxdariaCheckBox();
		this.novemberComboBox = new JIxdariaComboBox();
		this.juneCheckBox = new JIxdariaCheckBox();
		this.juneComboBox = new JIxdariaComboBox();
		this.decemberComboBox = new JIxdariaComboBox();
		this.decemberCheckBox = new JIxdariaCheckBox();
		this.filler3 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		this.jYearlyVariationSettingPanel = new JPanel();
		this.yearlyDayLabel = new JIxdariaTextLabel();
		this.jYearlyVariationDayPanel = new JPanel();
		this.yearlyDayRadioButton = new JIxdariaRadioButton();
		this.dayOfMonthComboBox = new JDateComboBox();
		this.filler4 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		this.jYearlyVariationWeekPanel = new JPanel();
		this.yearlyWeekRadioButton = new JIxdariaRadioButton();
		this.yearlyWeekOrdinalComboBox = new JIxdariaComboBox();
		this.yearlyDayOfWeekComboBox = new JIxdariaComboBox();
		this.filler5 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		this.advancedSettingsLink = new JBSetInFileDeltaPanel$3(this);
		setOpaque(false);
		setLayout(new BorderLayout());
		// 31 is ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, so the page only scrolls
		// vertically and content is laid out to the viewport width.
		this.mainScrollPane.setHorizontalScrollBarPolicy(31);
		this.scrollablePanel.setBorder(BorderFactory.createEmptyBorder(32, 50, 40, 50));
		this.scrollablePanel.setLayout(new BorderLayout());
		this.jInFileDeltaPanel.setOpaque(false);
		this.jInFileDeltaPanel.setLayout(new BorderLayout(0, 15));
		this.jInFileDeltaOnOffPanel.setOpaque(false);
		this.jInFileDeltaOnOffPanel.setLayout(new BorderLayout());
		this.titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
		this.titleLabel.setText("In-File Delta");
		this.jInFileDeltaOnOffPanel.add(this.titleLabel, "North");
		this.enableInFileDeltaLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		this.enableInFileDeltaLabel.setText("Enable In-File Delta incremental / differential backup");
		this.jInFileDeltaOnOffPanel.add(this.enableInFileDeltaLabel, "Center");
		this.onOffSwitch.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		this.onOffSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
		this.onOffSwitch.setSwitchOn(false);
		// "Last" is the string value of BorderLayout.PAGE_END, placing the switch below the enable
		// label.
		this.jInFileDeltaOnOffPanel.add(this.onOffSwitch, "Last");
		this.jInFileDeltaPanel.add(this.jInFileDeltaOnOffPanel, "North");
		this.jInFileDeltaSettingPanel.setOpaque(false);
		this.jInFileDeltaSettingPanel.setLayout(new BorderLayout(0, 15));
		this.jDefaultTypePanel.setOpaque(false);
		GridBagLayout localGridBagLayout1;
		(localGridBagLayout1 = new GridBagLayout()).columnWidths = new int[1];
		// Rows 0 and 2 hold the label and the combo; row 1 is a fixed 4 px gap between them.
		localGridBagLayout1.rowHeights = new int[] { 0, 4, 0 };
		this.jDefaultTypePanel.setLayout(localGridBagLayout1);
		this.defaultTypeLabel.setText("Default type");
		GridBagConstraints localGridBagConstraints1;
		(
			localGridBagConstraints1 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints1.gridy = 0;
		// Anchor 21 is GridBagConstraints.LINE_START, keeping the label at the leading edge of its
		// cell.
		localGridBagConstraints1.anchor = 21;
		localGridBagConstraints1.weightx = 1.0;
		this.jDefaultTypePanel.add(this.defaultTypeLabel, localGridBagConstraints1);
		GridBagConstraints localGridBagConstraints2;
		(
			localGridBagConstraints2 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints2.gridy = 2;
		localGridBagConstraints2.anchor = 21;
		this.jDefaultTypePanel.add(this.defaultTypeComboBox, localGridBagConstraints2);
		this.jInFileDeltaSettingPanel.add(this.jDefaultTypePanel, "North");
		this.jAdvancedSettingPanel.setOpaque(false);
		this.jAdvancedSettingPanel.setLayout(new BorderLayout(0, 9));
		this.jAdvancedSettingContentPanel.setOpaque(false);
		this.jAdvancedSettingContentPanel.setLayout(new BorderLayout(0, 19));
		this.jInFileDeltaCriteriaPanel.setOpaque(false);
		this.jInFileDeltaCriteriaPanel.setLayout(new BorderLayout(0, 15));
		this.jInFileDeltaBlockSizePanel.setOpaque(false);
		this.jInFileDeltaBlockSizePanel.setLayout(new BorderLayout(0, 3));
		this.blockSizeLabel.setText("In-File Delta block size");
		this.jInFileDeltaBlockSizePanel.add(this.blockSizeLabel, "North");
		this.jInFileDeltaBlockSizeSettingPanel.setOpaque(false);
		GridBagLayout localGridBagLayout2;
		(localGridBagLayout2 = new GridBagLayout()).columnWidths = new int[] { 0, 5, 0, 5, 0 };
		localGridBagLayout2.rowHeights = new int[1];
		this.jInFileDeltaBlockSizeSettingPanel.setLayout(localGridBagLayout2);
		GridBagConstraints localGridBagConstraints3;
		(
			localGridBagConstraints3 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints3.gridy = 0;
		// fill 3 is GridBagConstraints.VERTICAL; fill 1, used below, is BOTH.
		localGridBagConstraints3.fill = 3;
		localGridBagConstraints3.anchor = 21;
		localGridBagConstraints3.weighty = 1.0;
		this.jInFileDeltaBlockSizeSettingPanel.add(this.blockSizeComboBox, localGridBagConstraints3);
		this.bytesLabel.setText("Bytes");
		GridBagConstraints localGridBagConstraints4;
		(
			localGridBagConstraints4 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints4.gridy = 0;
		localGridBagConstraints4.fill = 1;
		localGridBagConstraints4.anchor = 21;
		localGridBagConstraints4.weightx = 1.0;
		localGridBagConstraints4.weighty = 1.0;
		this.jInFileDeltaBlockSizeSettingPanel.add(this.bytesLabel, localGridBagConstraints4);
		GridBagConstraints localGridBagConstraints5;
		(
			localGridBagConstraints5 = new GridBagConstraints()).gridx = 4;
		localGridBagConstraints5.gridy = 0;
		localGridBagConstraints5.weightx = 1.0;
		this.jInFileDeltaBlockSizeSettingPanel.add(this.filler6, localGridBagConstraints5);
		this.jInFileDeltaBlockSizePanel.add(this.jInFileDeltaBlockSizeSettingPanel, "Center");
		this.jInFileDeltaCriteriaPanel.add(this.jInFileDeltaBlockSizePanel, "North");
		this.jDeltaFileLargerThanPanel.setOpaque(false);
		this.jDeltaFileLargerThanPanel.setLayout(new BorderLayout(0, 3));
		this.fileLargerThanLabel.setText("Only apply In-File Delta to files larger than");
		this.jDeltaFileLargerThanPanel.add(this.fileLargerThanLabel, "North");
		this.jDeltaFileLargerThanSettingPanel.setOpaque(false);
		GridBagLayout localGridBagLayout3;
		(localGridBagLayout3 = new GridBagLayout()).columnWidths = new int[] { 0, 5, 0, 5, 0 };
		localGridBagLayout3.rowHeights = new int[1];
		this.jDeltaFileLargerThanSettingPanel.setLayout(localGridBagLayout3);
		this.megabyteLabel.setText("MB");
		GridBagConstraints localGridBagConstraints6;
		(
			localGridBagConstraints6 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints6.gridy = 0;
		localGridBagConstraints6.fill = 1;
		localGridBagConstraints6.anchor = 21;
		localGridBagConstraints6.weightx = 1.0;
		localGridBagConstraints6.weighty = 1.0;
		this.jDeltaFileLargerThanSettingPanel.add(this.megabyteLabel, localGridBagConstraints6);
		// Editable so a size without a preset can be typed; getFileSizeLimit parses that text as
		// megabytes.
		this.fileLargerThanComboBox.setEditable(true);
		GridBagConstraints localGridBagConstraints7;
		(
			localGridBagConstraints7 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints7.gridy = 0;
		localGridBagConstraints7.fill = 1;
		localGridBagConstraints7.anchor = 21;
		localGridBagConstraints7.weighty = 1.0;
		this.jDeltaFileLargerThanSettingPanel.add(this.fileLargerThanComboBox, localGridBagConstraints7);
		this.jDeltaFileLargerThanPanel.add(this.jDeltaFileLargerThanSettingPanel, "Last");
		this.jInFileDeltaCriteriaPanel.add(this.jDeltaFileLargerThanPanel, "Center");
		this.jUploadConditionPanel.setOpaque(false);
		this.jUploadConditionPanel.setLayout(new BorderLayout());
		this.uploadConditionLabel.setText("Upload full file when either of these conditions is met");
		this.jUploadConditionPanel.add(this.uploadConditionLabel, "North");
		this.jNumOfDeltaPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		this.jNumOfDeltaPanel.setOpaque(false);
		GridBagLayout localGridBagLayout4;
		(localGridBagLayout4 = new GridBagLayout()).columnWidths = new int[] { 0, 5, 0 };
		localGridBagLayout4.rowHeights = new int[1];
		this.jNumOfDeltaPanel.setLayout(localGridBagLayout4);
		this.deltaCountCheckBox.setText("Number of deltas is over");
		GridBagConstraints localGridBagConstraints8;
		(
			localGridBagConstraints8 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints8.gridy = 0;
		localGridBagConstraints8.fill = 1;
		localGridBagConstraints8.weighty = 1.0;
		this.jNumOfDeltaPanel.add(this.deltaCountCheckBox, localGridBagConstraints8);
		// Editable so other counts can be typed; this flag is what makes getDeltaCount read the
		// editor text.
		this.deltaCountComboBox.setEditable(true);
		GridBagConstraints localGridBagConstraints9;
		(
			localGridBagConstraints9 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints9.gridy = 0;
		localGridBagConstraints9.fill = 3;
		localGridBagConstraints9.anchor = 21;
		localGridBagConstraints9.weightx = 1.0;
		localGridBagConstraints9.weighty = 1.0;
		this.jNumOfDeltaPanel.add(this.deltaCountComboBox, localGridBagConstraints9);
		this.jUploadConditionPanel.add(this.jNumOfDeltaPanel, "Center");
		this.jDeltaRatioPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		this.jDeltaRatioPanel.setOpaque(false);
		GridBagLayout localGridBagLayout5;
		(localGridBagLayout5 = new GridBagLayout()).columnWidths = new int[] { 0, 5, 0 };
		localGridBagLayout5.rowHeights = new int[1];
		this.jDeltaRatioPanel.setLayout(localGridBagLayout5);
		this.deltaRatioCheckBox.setText("Delta ratio (delta file size / full file size) is over");
		GridBagConstraints localGridBagConstraints10;
		(
			localGridBagConstraints10 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints10.gridy = 0;
		localGridBagConstraints10.fill = 1;
		localGridBagConstraints10.anchor = 21;
		localGridBagConstraints10.weighty = 1.0;
		this.jDeltaRatioPanel.add(this.deltaRatioCheckBox, localGridBagConstraints10);
		GridBagConstraints localGridBagConstraints11;
		(
			localGridBagConstraints11 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints11.gridy = 0;
		localGridBagConstraints11.fill = 3;
		localGridBagConstraints11.anchor = 21;
		localGridBagConstraints11.weightx = 1.0;
		localGridBagConstraints11.weighty = 1.0;
		this.jDeltaRatioPanel.add(this.deltaRatioComboBox, localGridBagConstraints11);
		this.jUploadConditionPanel.add(this.jDeltaRatioPanel, "Last");
		this.jInFileDeltaCriteriaPanel.add(this.jUploadConditionPanel, "South");
		this.jAdvancedSettingContentPanel.add(this.jInFileDeltaCriteriaPanel, "North");
		this.jVariationPanel.setOpaque(false);
		this.jVariationPanel.setLayout(new BorderLayout(0, 15));
		this.jVariationWeeklyYearlyPanel.setOpaque(false);
		GridBagLayout localGridBagLayout6;
		(localGridBagLayout6 = new GridBagLayout()).columnWidths = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0 };
		// Odd columns and rows are 5 px gaps. Row 0 holds the weekly label, rows 2 to 8 the
		// weekdays in two column pairs (0/2 and 6/8), row 10 the yearly label, and rows 12 to 22
		// the months, January to June on the left and July to December on the right.
		localGridBagLayout6.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0 };
		this.jVariationWeeklyYearlyPanel.setLayout(localGridBagLayout6);
		this.weeklyVariationLabel.setText("Weekly variations for overriding default type");
		GridBagConstraints localGridBagConstraints12;
		(
			localGridBagConstraints12 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints12.gridy = 0;
		// gridwidth 9 spans columns 0 to 8, the whole check and combo area.
		localGridBagConstraints12.gridwidth = 9;
		localGridBagConstraints12.fill = 1;
		localGridBagConstraints12.anchor = 21;
		this.jVariationWeeklyYearlyPanel.add(this.weeklyVariationLabel, localGridBagConstraints12);
		this.yearlyVariationLabel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		this.yearlyVariationLabel.setText("Yearly variations for overriding default type and weekly variations");
		GridBagConstraints localGridBagConstraints13;
		(
			localGridBagConstraints13 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints13.gridy = 10;
		localGridBagConstraints13.gridwidth = 9;
		localGridBagConstraints13.fill = 1;
		localGridBagConstraints13.anchor = 21;
		this.jVariationWeeklyYearlyPanel.add(this.yearlyVariationLabel, localGridBagConstraints13);
		GridBagConstraints localGridBagConstraints14;
		(
			localGridBagConstraints14 = new GridBagConstraints()).gridx = 10;
		// filler2 sits in column 10 with weightx 1, taking all extra width so the grid stays
		// packed toward the leading edge.
		localGridBagConstraints14.gridy = 2;
		localGridBagConstraints14.weightx = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.filler2, localGridBagConstraints14);
		this.sundayCheckBox.setText("Sunday");
		// Each checkbox gets its own item listener object; the static on...ItemChanged methods
		// near the end each rerun the matching row's init method.
		this.sundayCheckBox.addItemListener(new JBSetInFileDeltaPanel$18(this));
		GridBagConstraints localGridBagConstraints15;
		(
			localGridBagConstraints15 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints15.gridy = 2;
		localGridBagConstraints15.fill = 1;
		localGridBagConstraints15.anchor = 21;
		localGridBagConstraints15.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.sundayCheckBox, localGridBagConstraints15);
		GridBagConstraints localGridBagConstraints16;
		(
			localGridBagConstraints16 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints16.gridy = 2;
		localGridBagConstraints16.fill = 1;
		localGridBagConstraints16.anchor = 21;
		localGridBagConstraints16.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.sundayComboBox, localGridBagConstraints16);
		this.thursdayCheckBox.setBorder(null);
		this.thursdayCheckBox.setText("Thursday");
		this.thursdayCheckBox.addItemListener(new JBSetInFileDeltaPanel$19(this));
		GridBagConstraints localGridBagConstraints17;
		(
			localGridBagConstraints17 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints17.gridy = 2;
		localGridBagConstraints17.fill = 1;
		localGridBagConstraints17.anchor = 21;
		localGridBagConstraints17.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.thursdayCheckBox, localGridBagConstraints17);
		GridBagConstraints localGridBagConstraints18;
		(
			localGridBagConstraints18 = new GridBagConstraints()).gridx = 8;
		localGridBagConstraints18.gridy = 2;
		localGridBagConstraints18.fill = 1;
		localGridBagConstraints18.anchor = 21;
		localGridBagConstraints18.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.thursdayComboBox, localGridBagConstraints18);
		this.mondayCheckBox.setText("Monday");
		this.mondayCheckBox.addItemListener(new JBSetInFileDeltaPanel$20(this));
		GridBagConstraints localGridBagConstraints19;
		(
			localGridBagConstraints19 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints19.gridy = 4;
		localGridBagConstraints19.fill = 1;
		localGridBagConstraints19.anchor = 21;
		localGridBagConstraints19.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.mondayCheckBox, localGridBagConstraints19);
		GridBagConstraints localGridBagConstraints20;
		(
			localGridBagConstraints20 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints20.gridy = 4;
		localGridBagConstraints20.fill = 1;
		localGridBagConstraints20.anchor = 21;
		localGridBagConstraints20.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.mondayComboBox, localGridBagConstraints20);
		GridBagConstraints localGridBagConstraints21;
		(
			localGridBagConstraints21 = new GridBagConstraints()).gridx = 8;
		localGridBagConstraints21.gridy = 4;
		localGridBagConstraints21.fill = 1;
		localGridBagConstraints21.anchor = 21;
		localGridBagConstraints21.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.fridayComboBox, localGridBagConstraints21);
		this.fridayCheckBox.setText("Friday");
		this.fridayCheckBox.addItemListener(new JBSetInFileDeltaPanel$21(this));
		GridBagConstraints localGridBagConstraints22;
		(
			localGridBagConstraints22 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints22.gridy = 4;
		localGridBagConstraints22.fill = 1;
		localGridBagConstraints22.anchor = 21;
		localGridBagConstraints22.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.fridayCheckBox, localGridBagConstraints22);
		GridBagConstraints localGridBagConstraints23;
		(
			localGridBagConstraints23 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints23.gridy = 6;
		localGridBagConstraints23.fill = 1;
		localGridBagConstraints23.anchor = 21;
		localGridBagConstraints23.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.tuesdayComboBox, localGridBagConstraints23);
		this.tuesdayCheckBox.setText("Tuesday");
		this.tuesdayCheckBox.addItemListener(new JBSetInFileDeltaPanel$22(this));
		GridBagConstraints localGridBagConstraints24;
		(
			localGridBagConstraints24 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints24.gridy = 6;
		localGridBagConstraints24.fill = 1;
		localGridBagConstraints24.anchor = 21;
		localGridBagConstraints24.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.tuesdayCheckBox, localGridBagConstraints24);
		this.saturdayCheckBox.setText("Saturday");
		this.saturdayCheckBox.addItemListener(new JBSetInFileDeltaPanel$23(this));
		GridBagConstraints localGridBagConstraints25;
		(
			localGridBagConstraints25 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints25.gridy = 6;
		localGridBagConstraints25.fill = 1;
		localGridBagConstraints25.anchor = 21;
		localGridBagConstraints25.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.saturdayCheckBox, localGridBagConstraints25);
		GridBagConstraints localGridBagConstraints26;
		(
			localGridBagConstraints26 = new GridBagConstraints()).gridx = 8;
		localGridBagConstraints26.gridy = 6;
		localGridBagConstraints26.fill = 1;
		localGridBagConstraints26.anchor = 21;
		localGridBagConstraints26.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.saturdayComboBox, localGridBagConstraints26);
		this.wednesdayCheckBox.setText("Wednesday");
		this.wednesdayCheckBox.addItemListener(new JBSetInFileDeltaPanel$1(this));
		GridBagConstraints localGridBagConstraints27;
		(
			localGridBagConstraints27 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints27.gridy = 8;
		localGridBagConstraints27.fill = 1;
		localGridBagConstraints27.anchor = 21;
		localGridBagConstraints27.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.wednesdayCheckBox, localGridBagConstraints27);
		GridBagConstraints localGridBagConstraints28;
		(
			localGridBagConstraints28 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints28.gridy = 8;
		localGridBagConstraints28.fill = 1;
		localGridBagConstraints28.anchor = 21;
		localGridBagConstraints28.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.wednesdayComboBox, localGridBagConstraints28);
		this.januaryCheckBox.setText("January");
		this.januaryCheckBox.addItemListener(new JBSetInFileDeltaPanel$4(this));
		GridBagConstraints localGridBagConstraints29;
		(
			localGridBagConstraints29 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints29.gridy = 12;
		localGridBagConstraints29.fill = 1;
		localGridBagConstraints29.anchor = 21;
		localGridBagConstraints29.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.januaryCheckBox, localGridBagConstraints29);
		GridBagConstraints localGridBagConstraints30;
		(
			localGridBagConstraints30 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints30.gridy = 12;
		localGridBagConstraints30.fill = 1;
		localGridBagConstraints30.anchor = 21;
		localGridBagConstraints30.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.januaryComboBox, localGridBagConstraints30);
		this.julyCheckBox.setText("July");
		this.julyCheckBox.addItemListener(new JBSetInFileDeltaPanel$5(this));
		GridBagConstraints localGridBagConstraints31;
		(
			localGridBagConstraints31 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints31.gridy = 12;
		localGridBagConstraints31.fill = 1;
		localGridBagConstraints31.anchor = 21;
		localGridBagConstraints31.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.julyCheckBox, localGridBagConstraints31);
		GridBagConstraints localGridBagConstraints32;
		(
			localGridBagConstraints32 = new GridBagConstraints()).gridx = 8;
		localGridBagConstraints32.gridy = 12;
		localGridBagConstraints32.fill = 1;
		localGridBagConstraints32.anchor = 21;
		localGridBagConstraints32.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.julyComboBox, localGridBagConstraints32);
		this.februaryCheckBox.setText("February");
		this.februaryCheckBox.addItemListener(new JBSetInFileDeltaPanel$6(this));
		GridBagConstraints localGridBagConstraints33;
		(
			localGridBagConstraints33 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints33.gridy = 14;
		localGridBagConstraints33.fill = 1;
		localGridBagConstraints33.anchor = 21;
		localGridBagConstraints33.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.februaryCheckBox, localGridBagConstraints33);
		GridBagConstraints localGridBagConstraints34;
		(
			localGridBagConstraints34 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints34.gridy = 14;
		localGridBagConstraints34.fill = 1;
		localGridBagConstraints34.anchor = 21;
		localGridBagConstraints34.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.februaryComboBox, localGridBagConstraints34);
		this.augustCheckBox.setText("August");
		this.augustCheckBox.addItemListener(new JBSetInFileDeltaPanel$7(this));
		GridBagConstraints localGridBagConstraints35;
		(
			localGridBagConstraints35 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints35.gridy = 14;
		localGridBagConstraints35.fill = 1;
		localGridBagConstraints35.anchor = 21;
		localGridBagConstraints35.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.augustCheckBox, localGridBagConstraints35);
		GridBagConstraints localGridBagConstraints36;
		(
			localGridBagConstraints36 = new GridBagConstraints()).gridx = 8;
		localGridBagConstraints36.gridy = 14;
		localGridBagConstraints36.fill = 1;
		localGridBagConstraints36.anchor = 21;
		localGridBagConstraints36.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.augustComboBox, localGridBagConstraints36);
		this.marchCheckBox.setText("March");
		this.marchCheckBox.addItemListener(new JBSetInFileDeltaPanel$8(this));
		GridBagConstraints localGridBagConstraints37;
		(
			localGridBagConstraints37 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints37.gridy = 16;
		localGridBagConstraints37.fill = 1;
		localGridBagConstraints37.anchor = 21;
		localGridBagConstraints37.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.marchCheckBox, localGridBagConstraints37);
		GridBagConstraints localGridBagConstraints38;
		(
			localGridBagConstraints38 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints38.gridy = 16;
		localGridBagConstraints38.fill = 1;
		localGridBagConstraints38.anchor = 21;
		localGridBagConstraints38.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.marchComboBox, localGridBagConstraints38);
		this.septemberCheckBox.setText("September");
		this.septemberCheckBox.addItemListener(new JBSetInFileDeltaPanel$9(this));
		GridBagConstraints localGridBagConstraints39;
		(
			localGridBagConstraints39 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints39.gridy = 16;
		localGridBagConstraints39.fill = 1;
		localGridBagConstraints39.anchor = 21;
		localGridBagConstraints39.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.septemberCheckBox, localGridBagConstraints39);
		GridBagConstraints localGridBagConstraints40;
		(
			localGridBagConstraints40 = new GridBagConstraints()).gridx = 8;
		localGridBagConstraints40.gridy = 16;
		localGridBagConstraints40.fill = 1;
		localGridBagConstraints40.anchor = 21;
		localGridBagConstraints40.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.septemberComboBox, localGridBagConstraints40);
		this.aprilCheckBox.setText("April");
		this.aprilCheckBox.addItemListener(new JBSetInFileDeltaPanel$10(this));
		GridBagConstraints localGridBagConstraints41;
		(
			localGridBagConstraints41 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints41.gridy = 18;
		localGridBagConstraints41.fill = 1;
		localGridBagConstraints41.anchor = 21;
		localGridBagConstraints41.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.aprilCheckBox, localGridBagConstraints41);
		GridBagConstraints localGridBagConstraints42;
		(
			localGridBagConstraints42 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints42.gridy = 18;
		localGridBagConstraints42.fill = 1;
		localGridBagConstraints42.anchor = 21;
		localGridBagConstraints42.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.aprilComboBox, localGridBagConstraints42);
		this.octoberCheckBox.setText("October");
		this.octoberCheckBox.addItemListener(new JBSetInFileDeltaPanel$11(this));
		GridBagConstraints localGridBagConstraints43;
		(
			localGridBagConstraints43 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints43.gridy = 18;
		localGridBagConstraints43.fill = 1;
		localGridBagConstraints43.anchor = 21;
		localGridBagConstraints43.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.octoberCheckBox, localGridBagConstraints43);
		GridBagConstraints localGridBagConstraints44;
		(
			localGridBagConstraints44 = new GridBagConstraints()).gridx = 8;
		localGridBagConstraints44.gridy = 18;
		localGridBagConstraints44.fill = 1;
		localGridBagConstraints44.anchor = 21;
		localGridBagConstraints44.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.octoberComboBox, localGridBagConstraints44);
		this.mayCheckBox.setText("May");
		this.mayCheckBox.addItemListener(new JBSetInFileDeltaPanel$12(this));
		GridBagConstraints localGridBagConstraints45;
		(
			localGridBagConstraints45 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints45.gridy = 20;
		localGridBagConstraints45.fill = 1;
		localGridBagConstraints45.anchor = 21;
		localGridBagConstraints45.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.mayCheckBox, localGridBagConstraints45);
		GridBagConstraints localGridBagConstraints46;
		(
			localGridBagConstraints46 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints46.gridy = 20;
		localGridBagConstraints46.fill = 1;
		localGridBagConstraints46.anchor = 21;
		localGridBagConstraints46.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.mayComboBox, localGridBagConstraints46);
		this.novemberCheckBox.setText("November");
		this.novemberCheckBox.addItemListener(new JBSetInFileDeltaPanel$13(this));
		GridBagConstraints localGridBagConstraints47;
		(
			localGridBagConstraints47 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints47.gridy = 20;
		localGridBagConstraints47.fill = 1;
		localGridBagConstraints47.anchor = 21;
		localGridBagConstraints47.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.novemberCheckBox, localGridBagConstraints47);
		GridBagConstraints localGridBagConstraints48;
		(
			localGridBagConstraints48 = new GridBagConstraints()).gridx = 8;
		localGridBagConstraints48.gridy = 20;
		localGridBagConstraints48.fill = 1;
		localGridBagConstraints48.anchor = 21;
		localGridBagConstraints48.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.novemberComboBox, localGridBagConstraints48);
		this.juneCheckBox.setText("June");
		this.juneCheckBox.addItemListener(new JBSetInFileDeltaPanel$14(this));
		GridBagConstraints localGridBagConstraints49;
		(
			localGridBagConstraints49 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints49.gridy = 22;
		localGridBagConstraints49.fill = 1;
		localGridBagConstraints49.anchor = 21;
		localGridBagConstraints49.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.juneCheckBox, localGridBagConstraints49);
		GridBagConstraints localGridBagConstraints50;
		(
			localGridBagConstraints50 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints50.gridy = 22;
		localGridBagConstraints50.fill = 1;
		localGridBagConstraints50.anchor = 21;
		localGridBagConstraints50.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.juneComboBox, localGridBagConstraints50);
		GridBagConstraints localGridBagConstraints51;
		(
			localGridBagConstraints51 = new GridBagConstraints()).gridx = 8;
		localGridBagConstraints51.gridy = 22;
		localGridBagConstraints51.fill = 1;
		localGridBagConstraints51.anchor = 21;
		localGridBagConstraints51.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.decemberComboBox, localGridBagConstraints51);
		this.decemberCheckBox.setText("December");
		this.decemberCheckBox.addItemListener(new JBSetInFileDeltaPanel$15(this));
		GridBagConstraints localGridBagConstraints52;
		(
			localGridBagConstraints52 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints52.gridy = 22;
		localGridBagConstraints52.fill = 1;
		localGridBagConstraints52.anchor = 21;
		localGridBagConstraints52.weighty = 1.0;
		this.jVariationWeeklyYearlyPanel.add(this.decemberCheckBox, localGridBagConstraints52);
		GridBagConstraints localGridBagConstraints53;
		(
			localGridBagConstraints53 = new GridBagConstraints()).gridx = 4;
		localGridBagConstraints53.gridy = 2;
		// ipadx 55 widens the otherwise empty column 4, separating the left and right halves of
		// the grid.
		localGridBagConstraints53.ipadx = 55;
		this.jVariationWeeklyYearlyPanel.add(this.filler3, localGridBagConstraints53);
		this.jVariationPanel.add(this.jVariationWeeklyYearlyPanel, "North");
		this.jYearlyVariationSettingPanel.setOpaque(false);
		this.jYearlyVariationSettingPanel.setLayout(new BorderLayout());
		this.yearlyDayLabel.setText("Day of the selected months in yearly variations");
		this.jYearlyVariationSettingPanel.add(this.yearlyDayLabel, "North");
		this.jYearlyVariationDayPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		this.jYearlyVariationDayPanel.setOpaque(false);
		GridBagLayout localGridBagLayout7;
		(localGridBagLayout7 = new GridBagLayout()).columnWidths = new int[] { 0, 5, 0, 5, 0, 5, 0 };
		localGridBagLayout7.rowHeights = new int[1];
		this.jYearlyVariationDayPanel.setLayout(localGridBagLayout7);
		this.yearlyVariationButtonGroup.add(this.yearlyDayRadioButton);
		// The day form is the initial yearly choice; loadSettings may switch to the week radio.
		this.yearlyDayRadioButton.setSelected(true);
		this.yearlyDayRadioButton.setText("Day");
		this.yearlyDayRadioButton.addActionListener(new JBSetInFileDeltaPanel$16(this));
		GridBagConstraints localGridBagConstraints54;
		(
			localGridBagConstraints54 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints54.gridy = 0;
		localGridBagConstraints54.fill = 1;
		localGridBagConstraints54.weighty = 1.0;
		this.jYearlyVariationDayPanel.add(this.yearlyDayRadioButton, localGridBagConstraints54);
		GridBagConstraints localGridBagConstraints55;
		(
			localGridBagConstraints55 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints55.gridy = 0;
		localGridBagConstraints55.fill = 1;
		localGridBagConstraints55.weighty = 1.0;
		this.jYearlyVariationDayPanel.add(this.dayOfMonthComboBox, localGridBagConstraints55);
		GridBagConstraints localGridBagConstraints56;
		(
			localGridBagConstraints56 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints56.gridy = 0;
		localGridBagConstraints56.weightx = 1.0;
		this.jYearlyVariationDayPanel.add(this.filler4, localGridBagConstraints56);
		this.jYearlyVariationSettingPanel.add(this.jYearlyVariationDayPanel, "Center");
		this.jYearlyVariationWeekPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		this.jYearlyVariationWeekPanel.setOpaque(false);
		GridBagLayout localGridBagLayout8;
		(localGridBagLayout8 = new GridBagLayout()).columnWidths = new int[] { 0, 5, 0, 5, 0, 5, 0 };
		localGridBagLayout8.rowHeights = new int[1];
		this.jYearlyVariationWeekPanel.setLayout(localGridBagLayout8);
		// Joining the same group as the day radio makes the two mutually exclusive.
		this.yearlyVariationButtonGroup.add(this.yearlyWeekRadioButton);
		this.yearlyWeekRadioButton.addActionListener(new JBSetInFileDeltaPanel$17(this));
		GridBagConstraints localGridBagConstraints57;
		(
			localGridBagConstraints57 = new GridBagConstraints()).gridx = 0;
		localGridBagConstraints57.gridy = 0;
		localGridBagConstraints57.fill = 1;
		localGridBagConstraints57.weighty = 1.0;
		this.jYearlyVariationWeekPanel.add(this.yearlyWeekRadioButton, localGridBagConstraints57);
		GridBagConstraints localGridBagConstraints58;
		(
			localGridBagConstraints58 = new GridBagConstraints()).gridx = 2;
		localGridBagConstraints58.gridy = 0;
		localGridBagConstraints58.fill = 1;
		localGridBagConstraints58.weighty = 1.0;
		this.jYearlyVariationWeekPanel.add(this.yearlyWeekOrdinalComboBox, localGridBagConstraints58);
		GridBagConstraints localGridBagConstraints59;
		(
			localGridBagConstraints59 = new GridBagConstraints()).gridx = 4;
		localGridBagConstraints59.gridy = 0;
		localGridBagConstraints59.fill = 1;
		localGridBagConstraints59.weighty = 1.0;
		this.jYearlyVariationWeekPanel.add(this.yearlyDayOfWeekComboBox, localGridBagConstraints59);
		GridBagConstraints localGridBagConstraints60;
		(
			localGridBagConstraints60 = new GridBagConstraints()).gridx = 6;
		localGridBagConstraints60.gridy = 0;
		localGridBagConstraints60.weightx = 1.0;
		this.jYearlyVariationWeekPanel.add(this.filler5, localGridBagConstraints60);
		this.jYearlyVariationSettingPanel.add(this.jYearlyVariationWeekPanel, "South");
		this.jVariationPanel.add(this.jYearlyVariationSettingPanel, "Center");
		this.jAdvancedSettingContentPanel.add(this.jVariationPanel, "Center");
		this.jAdvancedSettingPanel.add(this.jAdvancedSettingContentPanel, "North");
		// Placeholder text; the constructor and setAdvancedSettingsVisible replace it.
		this.advancedSettingsLink.setText2("Hide advanced settings");
		this.advancedSettingsLink.setTextColor(BACKUP_SETS_SECTION_COLOR);
		this.jAdvancedSettingPanel.add(this.advancedSettingsLink, "Center");
		this.jInFileDeltaSettingPanel.add(this.jAdvancedSettingPanel, "Center");
		this.jInFileDeltaPanel.add(this.jInFileDeltaSettingPanel, "Center");
		this.scrollablePanel.add(this.jInFileDeltaPanel, "North");
		this.mainScrollPane.setViewportView(this.scrollablePanel);
		add(this.mainScrollPane, "Center");
	}

	/**
	 * Syncs January's combo with its checkbox and then the yearly controls; each month init method
	 * below does the same for its own row, always passing true.
	 */
	private void initJanuaryVariation()
	{
		setComboEnabledAndUpdateYearly(januaryCheckBox, januaryComboBox, true);
	}

	private void initFebruaryVariation()
	{
		setComboEnabledAndUpdateYearly(februaryCheckBox, februaryComboBox, true);
	}

	private void initMarchVariation()
	{
		setComboEnabledAndUpdateYearly(marchCheckBox, marchComboBox, true);
	}

	private void initAprilVariation()
	{
		setComboEnabledAndUpdateYearly(aprilCheckBox, aprilComboBox, true);
	}

	private void initMayVariation()
	{
		setComboEnabledAndUpdateYearly(mayCheckBox, mayComboBox, true);
	}

	private void initJuneVariation()
	{
		setComboEnabledAndUpdateYearly(juneCheckBox, juneComboBox, true);
	}

	private void initJulyVariation()
	{
		setComboEnabledAndUpdateYearly(julyCheckBox, julyComboBox, true);
	}

	private void initSeptemberVariation()
	{
		setComboEnabledAndUpdateYearly(septemberCheckBox, septemberComboBox, true);
	}

	private void initNovemberVariation()
	{
		setComboEnabledAndUpdateYearly(novemberCheckBox, novemberComboBox, true);
	}

	private void initOctoberVariation()
	{
		setComboEnabledAndUpdateYearly(octoberCheckBox, octoberComboBox, true);
	}

	private void initDecemberVariation()
	{
		setComboEnabledAndUpdateYearly(decemberCheckBox, decemberComboBox, true);
	}

	/**
	 * Weekday init methods only sync the row's combo with its checkbox, since weekdays have no
	 * bearing on the yearly controls; passing true means a ticked box always enables its combo
	 * here.
	 */
	private void initSundayVariation()
	{
		setComboEnabled(sundayCheckBox, sundayComboBox, true);
	}

	private void initMondayVariation()
	{
		setComboEnabled(mondayCheckBox, mondayComboBox, true);
	}

	private void initTuesdayVariation()
	{
		setComboEnabled(tuesdayCheckBox, tuesdayComboBox, true);
	}

	private void initWednesdayVariation()
	{
		setComboEnabled(wednesdayCheckBox, wednesdayComboBox, true);
	}

	private void initThursdayVariation()
	{
		setComboEnabled(thursdayCheckBox, thursdayComboBox, true);
	}

	private void initFridayVariation()
	{
		setComboEnabled(fridayCheckBox, fridayComboBox, true);
	}

	private void initSaturdayVariation()
	{
		setComboEnabled(saturdayCheckBox, saturdayComboBox, true);
	}

	private void initAugustVariation()
	{
		setComboEnabledAndUpdateYearly(augustCheckBox, augustComboBox, true);
	}

	/**
	 * Static hook taking the panel explicitly; it re-evaluates the settings area against the
	 * current switch state.
	 */
	static void onSwitchToggled(JBSetInFileDeltaPanel jBSetInFileDeltaPanel) 
	{
		jBSetInFileDeltaPanel.updateInFileDeltaSettingVisibility();
	} 

	static void toggleAdvancedSettings(JBSetInFileDeltaPanel jBSetInFileDeltaPanel) 
	{
		// Flipping then applying means successive calls alternate between showing and hiding the
		// advanced section.
		jBSetInFileDeltaPanel.advancedSettingsShown = !jBSetInFileDeltaPanel.advancedSettingsShown;
		jBSetInFileDeltaPanel.setAdvancedSettingsVisible(jBSetInFileDeltaPanel.advancedSettingsShown);
	} 

	/**
	 * Row hooks ignore the event and rerun the row's init, which rereads the checkbox; the month
	 * hooks below therefore also refresh the yearly controls.
	 */
	static void onSundayItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initSundayVariation();
	} 

	static void onThursdayItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initThursdayVariation();
	} 

	static void onMondayItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initMondayVariation();
	} 

	static void onFridayItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initFridayVariation();
	} 

	static void onTuesdayItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initTuesdayVariation();
	} 

	static void onSaturdayItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initSaturdayVariation();
	} 

	static void onWednesdayItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initWednesdayVariation();
	} 

	static void onJanuaryItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initJanuaryVariation();
	} 

	static void onJulyItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initJulyVariation();
	} 

	static void onFebruaryItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initFebruaryVariation();
	} 

	static void onAugustItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initAugustVariation();
	} 

	static void onMarchItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initMarchVariation();
	} 

	static void onSeptemberItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initSeptemberVariation();
	} 

	static void onAprilItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initAprilVariation();
	} 

	static void onOctoberItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initOctoberVariation();
	} 

	static void onMayItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initMayVariation();
	} 

	static void onNovemberItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initNovemberVariation();
	} 

	static void onJuneItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initJuneVariation();
	} 

	static void onDecemberItemChanged(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ItemEvent e) 
	{
		jBSetInFileDeltaPanel.initDecemberVariation();
	} 

	/**
	 * Both radio hooks just recompute the yearly controls with enabled true, so the combos under
	 * the newly chosen form become usable and the others are disabled.
	 */
	static void onYearlyDayRadioSelected(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ActionEvent e) 
	{
		jBSetInFileDeltaPanel.updateYearlyVariationEnabled(true);
	} 

	static void onYearlyWeekRadioSelected(JBSetInFileDeltaPanel jBSetInFileDeltaPanel, ActionEvent e) 
	{
		jBSetInFileDeltaPanel.updateYearlyVariationEnabled(true);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased at runtime, so the original exception, checked or
		// not, is thrown unchanged while callers need no throws clause. It never returns normally;
		// save writes throw rethrow(e) so the compiler treats that branch as ending there.
		throw (T) thrown;
	}
}
