/*
 * Builds and drives the Swing form that creates or edits one backup-set schedule of the daily,
 * weekly, monthly or custom kind, shown inside a wizard-style popup. The constructor lays out the
 * controls and decides from the backup set's type whether the stop criteria may change. It then
 * copies the given schedule into the controls, or fills in a generated name when there is none.
 * Item listeners on the type combo, the monthly radio buttons and the stop-criteria combo show,
 * hide or enable dependent controls, and the updatingSelection flag keeps a load from being
 * overwritten. Pressing OK runs save, which validates the controls, writes them into the schedule
 * and notifies the EventMulticaster.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backup.JBackupTypePanel;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JHourComboBox;
import com.ixdaria.AlreRo.uicomponent.JMinuteSecondComboBox;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JWizardPopupBasePanel;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.ixdaria.obx.cxp.cloud.CustomSchedule;
import com.ixdaria.obx.cxp.cloud.DailySchedule;
import com.ixdaria.obx.cxp.cloud.MonthlySchedule;
import com.ixdaria.obx.cxp.cloud.WeeklySchedule;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.Environment;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.Keyed;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

//- Panel containing the Backup Set > Schedule edit pop up.

public class JBSetScheduleItemPanel extends JPanel implements UIConstants, Keyed
{
	/**
	 * The schedule being edited, or null when the panel creates a new one. It decides whether save
	 * builds a fresh schedule, which listener event fires, the dialog title, whether the type
	 * combo is locked and whether the delete link is shown.
	 */
	protected AbstractSchedule currentSchedule = null;

	/**
	 * Receives the save, cancel and type-change notifications; each use in the outer class checks
	 * it for null first.
	 */
	private EventMulticaster listener;
	/**
	 * The set's other schedules, scanned by isNameInUse to keep schedule names unique; when null,
	 * no name is reported as in use.
	 */
	private ArrayList<AbstractSchedule> existingSchedules = null;

	/**
	 * Each name is a schedule class name string; getKey, newSchedule, loadSchedule and
	 * onScheduleTypeChanged compare against these exact strings, so renaming one here means
	 * changing them all. Order matters too: index 0, the daily entry, is the model's initial
	 * selection, which is why initComponents hides the type-specific panel.
	 */
	private NamePair[] scheduleTypeItems = {

		new NamePair("com.ixdaria.obx.cxp.cloud.DailySchedule",
					 UIResources.resources.getMessage("DAILY")),
		new NamePair("com.ixdaria.obx.cxp.cloud.WeeklySchedule",
					 UIResources.resources.getMessage("WEEKLY")),
		new NamePair("com.ixdaria.obx.cxp.cloud.MonthlySchedule",
					 UIResources.resources.getMessage("MONTHLY")),
		new NamePair("com.ixdaria.obx.cxp.cloud.CustomSchedule",
					 UIResources.resources.getMessage("CUSTOM"))
	};

	/**
	 * Day items for the custom date combo, created in initComponents by DayRange.createRange(1,
	 * 31) and looked up by value when a custom schedule is loaded.
	 */
	private DayRange[] monthDayValues;
	/**
	 * Stop-hour items for stopHoursComboBox; getStopHours returns the selected item's value and
	 * loadSchedule looks a stored duration up among them.
	 */
	private DayRange[] stopHourValues;

	/**
	 * Items for the monthly day combo. The extra value 32, labelled LAST, is not a real date: save
	 * turns it into schedule date 0 with occurrence Last and criteria Day, and loadSchedule maps
	 * that combination back to this item.
	 */
	private DayRange[] monthDayItems = {
							new DayRange( 1),	new DayRange( 2), 	new DayRange( 3),	new DayRange( 4), 	new DayRange( 5),
							new DayRange( 6),	new DayRange( 7), 	new DayRange( 8),	new DayRange( 9), 	new DayRange(10),
							new DayRange(11),	new DayRange(12), 	new DayRange(13),	new DayRange(14), 	new DayRange(15),
							new DayRange(16),	new DayRange(17), 	new DayRange(18),	new DayRange(19), 	new DayRange(20),
							new DayRange(21),	new DayRange(22), 	new DayRange(23),	new DayRange(24), 	new DayRange(25),
							new DayRange(26),	new DayRange(27), 	new DayRange(28),	new DayRange(29), 	new DayRange(30),
							new DayRange(31),	new DayRange(32,UIResources.resources.getMessage("LAST"))
						};

	// Note: These keys are stored in the monthly schedule's occurrence.

	private NamePair[] ordinalItems = {
							new NamePair("First", UIResources.resources.getMessage("FIRST") ),
							new NamePair("Second", UIResources.resources.getMessage("SECOND2") ),
							new NamePair("Third", UIResources.resources.getMessage("THIRD") ),
							new NamePair("Fourth", UIResources.resources.getMessage("FOURTH")),
							new NamePair("Last",  UIResources.resources.getMessage("LAST"))
					 };

	// Note: These keys are stored in the monthly schedule's criteria.

	private NamePair[] weekdayItems	= {
							new NamePair("Sunday",    UIResources.resources.getMessage("SUNDAY")),
							new NamePair("Monday",    UIResources.resources.getMessage("MONDAY")),
							new NamePair("Tuesday",   UIResources.resources.getMessage("TUESDAY")),
							new NamePair("Wednesday", UIResources.resources.getMessage("WEDNESDAY")),
							new NamePair("Thursday",  UIResources.resources.getMessage("THURSDAY")),
							new NamePair("Friday",    UIResources.resources.getMessage("FRIDAY")),
							new NamePair("Saturday",  UIResources.resources.getMessage("SATURDAY")),
							new NamePair("Weekday",   UIResources.resources.getMessage("WEEKDAY")),
							new NamePair("Weekend",   UIResources.resources.getMessage("WEEKEND"))
						 };

	// Note: The index of each string in this 0-based array (e.g. "January" is index 0) must
	//		 match its numeric equivalent minus one, accordingly.

	private String[] monthNames = {
							UIResources.resources.getMessage("JANUARY"),
							UIResources.resources.getMessage("FEBRUARY"),
							UIResources.resources.getMessage("MARCH"),
							UIResources.resources.getMessage("APRIL"),
							UIResources.resources.getMessage("MAY"),
							UIResources.resources.getMessage("JUNE"),
							UIResources.resources.getMessage("JULY"),
							UIResources.resources.getMessage("AUGUST"),
							UIResources.resources.getMessage("SEPTEMBER"),
							UIResources.resources.getMessage("OCTOBER"),
							UIResources.resources.getMessage("NOVEMBER"),
							UIResources.resources.getMessage("DECEMBER")
						   };

	/**
	 * Values 1 to 12 equal Calendar.MONTH plus one, so initComponents can select the current month
	 * and save can pass the value minus one back to Calendar.set.
	 */
	private DayRange[] monthItems = {
							new DayRange( 1,monthNames[ 0]),	new DayRange( 2,monthNames[ 1]),
							new DayRange( 3,monthNames[ 2]),	new DayRange( 4,monthNames[ 3]),
							new DayRange( 5,monthNames[ 4]),	new DayRange( 6,monthNames[ 5]),
							new DayRange( 7,monthNames[ 6]),	new DayRange( 8,monthNames[ 7]),
							new DayRange( 9,monthNames[ 8]),	new DayRange(10,monthNames[ 9]),
							new DayRange(11,monthNames[10]),	new DayRange(12,monthNames[11]),
						};

	// Note: These keys are checked by name when reading the stop criteria.

	private NamePair[] stopCriteriaItems = {
							new NamePair("DO_NOT_STOP", UIResources.resources.getMessage("UNTIL_FULL_BACKUP_COMPLETED")),
							new NamePair("STOP_AFTER", UIResources.resources.getMessage("AFTER"))
					 };

	// AM and PM items and values for use with the amPmComboBox.

	private int amValue = 0;
	/**
	 * getHourOfDay adds 12 to the hour when the selected AM/PM item's value equals pmValue.
	 */
	private int pmValue = 1;

	/**
	 * Built from amValue and pmValue, which are already set here because field initialisers run in
	 * declaration order.
	 */
	private DayRange[] amPmItems = {

		new DayRange(amValue, UIResources.resources.getMessage("AM")),
		new DayRange(pmValue, UIResources.resources.getMessage("PM"))
	};

	/**
	 * Controller handed to the backup type panel and the popup; onHelp does nothing when it is
	 * null.
	 */
	private ComponentController parentFrame;

	/**
	 * Re-entrancy guard for loadSchedule. While a schedule is being copied into the controls,
	 * selecting its type fires onScheduleTypeChanged, which calls loadSchedule(null); the guard
	 * makes that nested call return at once, so the loaded name is not replaced by a generated
	 * one.
	 */
	private boolean updatingSelection = false;
	private Box.Filler filler3;
	private Box.Filler filler5;

	private JIxdariaComboBox amPmComboBox;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel contentPanel;
	private JPanel jBackupTypeAndTypePanel;
	private JBackupTypePanel backupTypePanel;
	private JIxdariaTextLabel colonLabel;
	private JIxdariaTextLabel customDayLabel;
	private JPanel jCustomDatePanel;
	private JIxdariaComboBox customDayComboBox;
	private JIxdariaComboBox customMonthComboBox;
	private JPanel jCustomPanel;
	/**
	 * Free-text year; save parses it for the date check but writes the trimmed text itself into
	 * the custom date.
	 */
	private JIxdariaTextField customYearField;
	private JIxdariaTextLabel monthlyLabel;
	private JPanel jDayOfMonthPanel;
	private JIxdariaTextLabel weeklyLabel;
	private JPanel jDaysOfTheWeekPanel;
	private JHourComboBox hourComboBox;
	private JMinuteSecondComboBox minuteComboBox;
	private JFixedWidthPanel fixedWidthPanel;
	private JIxdariaCheckBox fridayCheckBox;
	private JPanel jGeneralSettingsPanel;
	private JPanel jHeaderGeneralSettingsPanel;
	private JIxdariaCheckBox mondayCheckBox;
	private JIxdariaComboBox monthlyDayComboBox;
	private JPanel jMonthlyDayOfMonthPanel;
	private JIxdariaRadioButton dayRadioButton;
	private JIxdariaComboBox monthlyWeekdayComboBox;
	private JPanel jMonthlyDayOfWeekPanel;
	private JIxdariaRadioButton weekdayRadioButton;
	private JIxdariaComboBox monthlyOrdinalComboBox;
	private JPanel jMonthlyPanel;
	private JPanel jNamePanel;
	private JIxdariaTextLabel selectedDaysLabel;
	private JIxdariaCheckBox runRetentionCheckBox;
	private JPanel jRetentionPolicyPanel;
	private JIxdariaCheckBox saturdayCheckBox;
	private JIxdariaTextLabel nameLabel;
	private JIxdariaTextField nameField;
	private JPanel jSchedulePanel;
	private JSubTitleLabel subTitleLabel;
	/**
	 * The selected NamePair's name is the current schedule type; the combo is disabled when
	 * editing, so an existing schedule keeps its class.
	 */
	private JIxdariaComboBox scheduleTypeComboBox;
	private JIxdariaTextLabel typeLabel;
	private JPanel jScheduleUpperPanel;
	private JIxdariaTextLabel startBackupLabel;
	private JPanel jStartBackupPanel;
	private JPanel jStartOptionPanel;
	private JPanel jStartStopPanel;
	private JPanel jStartStopSkipPanel;
	private JPanel jStopAfterPanel;
	/**
	 * Its NamePair name, DO_NOT_STOP or STOP_AFTER, decides whether getStopHours reads
	 * stopHoursComboBox; the constructor disables it for set types with fixed stop criteria.
	 */
	private JIxdariaComboBox stopCriteriaComboBox;
	private JPanel jStopCriteriaPanel;
	/**
	 * Its items are DayRange values, but getStopHours also parses a plain string item, which
	 * loadSchedule selects when a stored duration is not in the list.
	 */
	private JIxdariaComboBox stopHoursComboBox;
	private JIxdariaTextLabel hoursLabel;
	private JPanel jStopPanel;
	private JIxdariaTextLabel stopLabel;
	private JIxdariaCheckBox sundayCheckBox;
	private JIxdariaCheckBox thursdayCheckBox;
	private JIxdariaCheckBox tuesdayCheckBox;
	private JPanel jTypePanel;
	private JPanel jTypeSpecificPanel;
	private JIxdariaCheckBox wednesdayCheckBox;
	private JPanel jWeeklyPanel;
	/**
	 * Groups the day and weekday radio buttons, so selecting one clears the other and only one
	 * monthly mode is active.
	 */
	private ButtonGroup monthlyDayOfMonthOrWeekButtonGroup;

	/**
	 * Creates a panel for a new schedule by delegating with a null schedule, so the type combo
	 * stays enabled and a default name is generated.
	 */
	public JBSetScheduleItemPanel(ComponentController parentFrame, EventMulticaster listener, ArrayList<AbstractSchedule> existingSchedules, BackupSet destModule) {

		this(parentFrame, listener, existingSchedules, destModule, null);
	}

	/**
	 * Main constructor. bset is required, since its type and backup types are read; schedule is
	 * null for a new schedule. The steps run in a fixed order: fields, then components, then the
	 * stop-criteria policy, then the backup type panel, and finally loadSchedule, which needs all
	 * of them in place.
	 */
	public JBSetScheduleItemPanel(ComponentController parentFrame, EventMulticaster listener, ArrayList<AbstractSchedule> existingSchedules, BackupSet bset, AbstractSchedule schedule) {

		this.parentFrame = parentFrame;
		this.listener = listener;

		// initComponents also reads currentSchedule, for the title and to lock the type combo, so
		// it must be assigned before that call as well.
		currentSchedule = schedule;	//- should be set before loadSchedule
		// Must be set before loadSchedule, which calls isNameInUse while generating a default
		// name.
		this.existingSchedules = existingSchedules;

		try{
			// If building the components throws, the stack trace is printed and construction
			// carries on.
			initComponents();
		}
		catch(Exception e){ e.printStackTrace(); }

		String bsType = bset.getType();

		// Only file and Exchange mail backup sets let the user choose the stop criteria.

		boolean disableStopCriteria = true;

		// Exact string match on the set type: these three types clear disableStopCriteria, and any
		// other type keeps the stop criteria fixed.
		if ("FILE".equals(bsType)
			|| "Microsoft Exchange Mail".equals(bsType)
			|| "Microsoft Exchange Mail (MAPI)".equals(bsType))
			disableStopCriteria = false;
		else if (!"Lotus Domino".equals(bsType)
			&& !"Lotus Notes".equals(bsType)
			&& !"Microsoft Exchange Server".equals(bsType)
			&& !"Microsoft SQL Server".equals(bsType)
			&& !"MySQL".equals(bsType)
			&& !"Oracle Database Server".equals(bsType)
			&& "System State".equals(bsType)
			&& !Environment.systemStateExcluded
			&& !Environment.systemStateDisabled) {

			// Has no effect on the stop criteria.
			boolean stopAllowed = Environment.systemStateStopAllowed;
		}

		// Set default stop criteria. Backup set types with a fixed stop criteria are forced
		// to use 'DO_NOT_STOP'.

		if(disableStopCriteria){

			// Forces the 'until full backup completed' item and hides the hours panel, so
			// getStopHours reports -1 for these set types.
			int index = NamePair.findByName(stopCriteriaItems, "DO_NOT_STOP");
			stopCriteriaComboBox.setSelectedIndex(index);
			jStopAfterPanel.setVisible(false);
		}

		// loadSchedule also reads this enabled state and restores a stored duration only when the
		// combo is enabled.
		stopCriteriaComboBox.setEnabled(!disableStopCriteria);

		// A new schedule passes null as its current backup type.
		backupTypePanel.load(bset, schedule != null ? schedule.getBackupType() : null);
		// The backup type chooser is shown only when the set offers more than one backup type.
		backupTypePanel.setVisible(hasMultipleBackupTypes(bset));

		// Runs last so that the stop-criteria state and the backup type panel set above are
		// already in place; for a null schedule it only fills in a generated name.
		loadSchedule(schedule);
    }

    // Called when the user confirms deleting this schedule.

    protected void deleteSchedule() {
    }

	//- Set state of Day of Month or Weekday selection controls to user's choice.
	//- Enable monthlyDayComboBox and disable monthlyWeekdayComboBox and monthlyOrdinalComboBox if
	//- true is supplied, enable monthlyWeekdayComboBox and monthlyOrdinalComboBox and disable
	//- monthlyDayComboBox if false is supplied.

	private void setMonthlyDayModeEnabled(boolean useMonthDay){

		// Called from the radio button listeners with true for day mode and false for weekday
		// mode; after the call the two modes' combos are in opposite enabled states.
		monthlyDayComboBox.setEnabled(useMonthDay);
		monthlyWeekdayComboBox.setEnabled(!useMonthDay);
		monthlyOrdinalComboBox.setEnabled(!useMonthDay);
	}

	//----- Keyed implementation -------------------------------------------------------------------

    public final String getKey(){

		// Maps the selected schedule type to its help page key; the popup's onHelp passes the key
		// on.
		String scheduleType = getScheduleType();

		if("com.ixdaria.obx.cxp.cloud.DailySchedule".equals(scheduleType)) return "BS_Schedule_Daily.html";
		if("com.ixdaria.obx.cxp.cloud.WeeklySchedule".equals(scheduleType)) return "BS_Schedule_Weekly.html";
		if("com.ixdaria.obx.cxp.cloud.MonthlySchedule".equals(scheduleType)) return "BS_Schedule_Monthly.html";
		if("com.ixdaria.obx.cxp.cloud.CustomSchedule".equals(scheduleType)) return "BS_Schedule_Custom.html";

		// Reached only if the selected name matches none of the four keys of scheduleTypeItems.
		throw new RuntimeException("[JBSetScheduleItemPanel][getHtmlHelp] Invalid schedule type: "
								   + scheduleType);
	}

	//----- Keyed implementation -------------------------------------------------------------------

	//----- Instance methods -----------------------------------------------------------------------

	private String getScheduleType(){

		// Reads the selection on each call rather than caching it, so the value follows the combo.
		Object obj = scheduleTypeComboBox.getSelectedItem();
		// A null selection also fails this instanceof test and throws.
		if(!(obj instanceof NamePair))
			throw new RuntimeException("[JBSetScheduleItemPanel][getScheduleType] jScheduleTypeComboBox.getSelectedItem() does not return an instance of StringHolder.");

		NamePair scheduleType = (NamePair)obj;

		// The returned name is the class-name key from scheduleTypeItems, e.g. the DailySchedule
		// entry at index 0 when nothing else has been chosen.
		return scheduleType.getName();
	}

	// Save details

	protected final void save() throws Exception{

		// An edit writes straight into the existing schedule object; a new schedule is built from
		// the selected type. Every validation throw below comes before any setter is called on the
		// schedule, so a rejected save leaves an existing schedule untouched while the popup shows
		// the message.
		AbstractSchedule schedule = currentSchedule == null ? newSchedule() : currentSchedule;

		// Check the schedule name

		String name = nameField.getText().trim();

		// The thrown message is localized; the popup's onOk displays it and keeps the popup open.
		if(name == null || "".equals(name)) throw new Exception(UIResources.resources.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));

		// Check that the entered name does not match that of another schedule of this set

		if(isNameInUse(schedule.getScheduleId(), name))
			throw new Exception(UIResources.resources.getMessage("BSCHEDULE_NAME_INUSE"));

		// An empty backup type is stored when there is no backup type panel.
		String backupType = backupTypePanel == null ? "" : backupTypePanel.getSelectedBackupType();

		// If getStopHours throws for a non-numeric or negative entry, the save continues with a
		// one-hour stop instead.
		int stopHour = -1;
		try{
			stopHour = getStopHours();
		}
		catch(Exception e){

			stopHour = 1;
		}

				// Note: stop_hour = -1 means "do not stop"
				//		 stop_hour >= 0 means stop after that many hours

		int hour = getHourOfDay();
		// Minutes come straight from the minute combo; only the hour needs 12-hour conversion.
		int min = minuteComboBox.getMinute();

		// The Time holds the 24-hour start hour and minute plus the stop duration, e.g. 3:30 PM
		// with 'stop after 2 hours' gives (15, 30, 2).
		AbstractSchedule.Time time = new AbstractSchedule.Time(hour, min, stopHour);


		// Only the weekly, monthly and custom kinds carry extra fields; a daily schedule gets just
		// the shared name, backup type, time and retention setting below.
		if(schedule instanceof WeeklySchedule){

			WeeklySchedule ws = (WeeklySchedule)schedule;

			boolean sun = sundayCheckBox.isSelected();
			boolean mon = mondayCheckBox.isSelected();
			boolean tue = tuesdayCheckBox.isSelected();
			boolean wed = wednesdayCheckBox.isSelected();
			boolean thu = thursdayCheckBox.isSelected();
			boolean fri = fridayCheckBox.isSelected();
			boolean sat = saturdayCheckBox.isSelected();

			// At least one day must be ticked; the check runs before setDay, so a rejected save
			// does not clear the existing days.
			if( !(sun || mon || tue || wed || thu || fri || sat) )
				throw new Exception(UIResources.resources.getMessage("PLEASE_SELECT_AT_LEAST_ONE_BACKUP_DAY"));

			// Day indices run from 0 for Sunday to 6 for Saturday, the same indices loadSchedule
			// reads with isDaySelected.
			ws.setDay(0, sun);
			ws.setDay(1, mon);
			ws.setDay(2, tue);
			ws.setDay(3, wed);
			ws.setDay(4, thu);
			ws.setDay(5, fri);
			ws.setDay(6, sat);
			
		}
		else if(schedule instanceof MonthlySchedule){

			MonthlySchedule ms = (MonthlySchedule)schedule;

			// The selected item is a DayRange from monthDayItems, so date runs from 1 to 32, where
			// 32 is the LAST item.
			int date = ((DayRange)monthlyDayComboBox.getSelectedItem()).getValue();

			// The special form is used only in day mode; with the weekday radio selected, a
			// selected 32 is ignored and the ordinal and weekday combos decide.
			if(date == 32 && dayRadioButton.isSelected()){

				// The 'LAST' day of the month is stored as the last occurrence of 'Day'.

				ms.setScheduleDate(0);
				ms.setOccurrence("Last");
				ms.setCriteria("Day");
			}
			else {

				// Occurrence and criteria are stored from the combos in both modes; in day mode
				// they are whatever the combos show, First and Sunday unless changed.
				String occurrence = ((NamePair)monthlyOrdinalComboBox.getSelectedItem()).getName();
				String criteria = ((NamePair)monthlyWeekdayComboBox.getSelectedItem()).getName();

				// Use the selected day of month, or 0 together with the nth weekday of each month.

				if(dayRadioButton.isSelected()) ms.setScheduleDate(date);
				else ms.setScheduleDate(0);

				ms.setOccurrence(occurrence);
				ms.setCriteria(criteria);
			}

		}
		else if(schedule instanceof CustomSchedule){

			// The custom date is stored as text in year-month-day form with two-digit month and
			// day, the layout loadSchedule slices apart.
			CustomSchedule cs = (CustomSchedule)schedule;

			int year = 0, month = 0, day = 0;

			String ys = customYearField.getText().trim();
			// A blank year leaves year at 0, which then fails the future-date check; non-numeric
			// text makes parseInt throw, and that exception's message is shown instead.
			if(!"".equals(ys)) year = Integer.parseInt(ys);

			Object obj = customMonthComboBox.getSelectedItem();

			if(obj instanceof DayRange)
				month = ((DayRange)obj).getValue();

			obj = customDayComboBox.getSelectedItem();

			if(obj instanceof DayRange)
				day = ((DayRange)obj).getValue();

			// Date validation
			Calendar now = LogUtil.getCalendar();
			// Cloning now keeps its seconds and milliseconds, since set replaces only the year
			// through the minute. Calendar months are zero-based, hence month - 1.
			Calendar selectedDate = (Calendar) now.clone();
			selectedDate.set(year, month - 1 , day, getHourOfDay(), minuteComboBox.getMinute());
			// The start must be strictly later than now; choosing the current minute gives equal
			// times, because the seconds are copied from now, so it is rejected.
			if (!selectedDate.after(now))
				throw new Exception(UIResources.resources.getMessage("INVALID_START_TIME"));

			// Zero-pads single digits: month 3 gives "03" while month 11 stays "11"; the day is
			// padded the same way.
			String ms = (month > 0 && month <= 9 ? "0" : "") + Integer.toString(month);
			String ds = (day > 0 && day <= 9 ? "0" : "") + Integer.toString(day);

			// ys is the trimmed year text, not the parsed number, so it is written as typed.
			cs.setScheduleDate(ys + "-" + ms + "-" + ds);
		}

		// Persist to memory copy of this backup set's schedules

		schedule.setScheduleName(name);
		// These shared settings are written for every kind, after the kind-specific fields.
		schedule.setBackupType(backupType);
		schedule.setTime(time);

		// Run retention policy after backup

		boolean scheduleSpaceFreeUpEnabled = runRetentionCheckBox.isSelected();
		schedule.setSpaceFreeUpEnabled(scheduleSpaceFreeUpEnabled);

		// A new schedule is handed over through fireValueChanged; an edited schedule was changed
		// in place, so only fireStarted is sent.
		if(listener != null){

			if(currentSchedule == null) listener.fireValueChanged(schedule);
			else listener.fireStarted();
		}
	}

	// Perform appropriate actions on the specified event source
	// when the "Cancel" button is selected.

	protected final void notifyListener(){

		// Sent only when editing, the same event a successful edit sends from save; cancelling a
		// new schedule sends nothing.
		if(listener != null && currentSchedule != null)
			listener.fireStarted();
	}

	//	- Populate items on the panel based on the specified schedule.

	private void loadSchedule(AbstractSchedule as){

		// Nested calls return at once; see updatingSelection.
		if(updatingSelection) return;

		try{

			// Reset in the finally block, which also runs on the early returns below.
			updatingSelection = true;

			if(as == null){

				// Without a schedule, set a default name for the user that is not used by
				// any other schedule of this set.

				String name;
				int i = 0;
				// A throwaway schedule of the selected type, passed with the counter to
				// BackupSetActions.buildScheduleName.
				AbstractSchedule l = newSchedule();

				// The counter starts at 1 and rises until a name no other schedule uses; a null id
				// means any match counts as in use. E.g. if the names built for 1 and 2 are taken,
				// the third try is used.
				do{
					name = BackupSetActions.buildScheduleName(l, ++i);
				}
				while(isNameInUse(null, name));

				nameField.setText(name);
				// For a new schedule only the name changes; the other controls keep their current
				// values.
				return;
			}
			else nameField.setText(as.getScheduleName());

			AbstractSchedule.Time time = null;
			String type = null;

			// Each branch records the type key for the combo and the schedule's Time; an unknown
			// subclass returns without touching the other controls.
			if (as instanceof DailySchedule) {

				type = "com.ixdaria.obx.cxp.cloud.DailySchedule";
				time = ((DailySchedule) as).getTime();
			}
			else if (as instanceof WeeklySchedule) {

				type = "com.ixdaria.obx.cxp.cloud.WeeklySchedule";

				// Index 0 is Sunday, matching the setDay indices in save.
				sundayCheckBox.setSelected(((WeeklySchedule) as).isDaySelected(0));
				mondayCheckBox.setSelected(((WeeklySchedule) as).isDaySelected(1));
				tuesdayCheckBox.setSelected(((WeeklySchedule) as).isDaySelected(2));
				wednesdayCheckBox.setSelected(((WeeklySchedule) as).isDaySelected(3));
				thursdayCheckBox.setSelected(((WeeklySchedule) as).isDaySelected(4));
				fridayCheckBox.setSelected(((WeeklySchedule) as).isDaySelected(5));
				saturdayCheckBox.setSelected(((WeeklySchedule) as).isDaySelected(6));

				time = ((WeeklySchedule) as).getTime();
			}
			else if (as instanceof MonthlySchedule) {

				type = "com.ixdaria.obx.cxp.cloud.MonthlySchedule";

				int dayOfMonth = ((MonthlySchedule) as).getScheduleDate();
				String occurrence = ((MonthlySchedule) as).getOccurrence();
				String criteria = ((MonthlySchedule) as).getCriteria();

				// Date 0 with Last and Day is the form save writes for the LAST item; the day
				// radio is not set here and stays at its default selection.
				if(dayOfMonth == 0 && "Last".equals(occurrence) && "Day".equals(criteria)){

					// Special case
					// Choose the value in the combo that corresponds to 'last day of the month'.

					int index = DayRange.indexOf(monthDayItems, 32);
					// DayRange.indexOf(monthDayItems, 32) finds the LAST item, the final element
					// of monthDayItems.
					monthlyDayComboBox.setSelectedIndex(index);
				}
				else if(dayOfMonth == 0){

					// Choose the radio button and set the combo indices to match the schedule's values.

					weekdayRadioButton.setSelected(true);
					// findByName looks up the stored keys, so they must match the names in
					// ordinalItems and weekdayItems.
					monthlyOrdinalComboBox.setSelectedIndex(NamePair.findByName(ordinalItems, occurrence));
					monthlyWeekdayComboBox.setSelectedIndex(NamePair.findByName(weekdayItems, criteria));
				}
				else{

					// Choose the radio button and set the combo index to match the schedule's date.

					dayRadioButton.setSelected(true);
					// Looks the stored date up among monthDayItems, e.g. 15 is the item at index
					// 14.
					monthlyDayComboBox.setSelectedIndex(DayRange.indexOf(monthDayItems, dayOfMonth));
				}

				time = ((MonthlySchedule) as).getTime();
			}
			else if (as instanceof CustomSchedule) {

				type = "com.ixdaria.obx.cxp.cloud.CustomSchedule";

				// Expects the year-month-day text that save writes: characters 0 to 3 are the
				// year, 5 and 6 the month, and 8 onward the day.
				String dateStr = ((CustomSchedule) as).getScheduleDate();

				// The year is copied as text, with no parsing.
				customYearField.setText(dateStr.substring(0, 4));

				int i = -1;
				int d = 0;
				// A month that fails to parse, or is not among monthItems, falls back to index 0,
				// January.
				try{
					d = Integer.parseInt(dateStr.substring(5, 7));
					i = DayRange.indexOf(monthItems,d);
				}
				catch(Exception e){
					i = 0;
				}

				if(i == -1) i = 0;

				customMonthComboBox.setSelectedIndex(i);

				try{
					// The day gets the same fallback, looked up in monthDayValues, with index 0 as
					// the first item.
					d = Integer.parseInt(dateStr.substring(8));
					i = DayRange.indexOf(monthDayValues,d);
				}
				catch(Exception e){
					i = 0;
				}

				if(i == -1) i = 0;

				customDayComboBox.setSelectedIndex(i);

				time = ((CustomSchedule) as).getTime();
			} else {
				// Unknown schedule classes leave the controls as they are.
				return;
			}

			// Selecting a different type fires onScheduleTypeChanged, which shows the matching
			// panel; its nested loadSchedule(null) is blocked by updatingSelection.
			int index = NamePair.findByName(scheduleTypeItems, type);

			scheduleTypeComboBox.setSelectedIndex(index);

			// With a null Time the start and stop controls keep their defaults.
			if(time != null){

				int hour = time.getHour();
				int min = time.getMinute();
				// sh is the stored stop duration: -1 for do not stop, otherwise an hour count.
				int sh = time.getDuration();

				// Set the combo indices to values matching the retrieved schedule's values.
				setStartHour(hour);
				setStartMinute(min);

				// For set types with fixed stop criteria the constructor disabled the combo, so it
				// stays at DO_NOT_STOP whatever is stored.
				if(stopCriteriaComboBox.isEnabled()){

					if(-1 == sh){

						// We received -1 for stop_hour, select 'until backup complete' combo item.

						index = NamePair.findByName(stopCriteriaItems, "DO_NOT_STOP");
						stopCriteriaComboBox.setSelectedIndex(index);
					}
					else{

						// We received another stop_hour value, select 'stop after X hours'
						// and set the time combo to the received value.

						index = NamePair.findByName(stopCriteriaItems, "STOP_AFTER");
						// Selecting STOP_AFTER also makes onStopCriteriaChanged show the hours
						// panel.
						stopCriteriaComboBox.setSelectedIndex(index);

						// Non-positive durations are shown as one hour, e.g. a stored 0 becomes 1.
						if(sh <= 0) sh = 1;
						index = DayRange.indexOf(stopHourValues, sh);

						// A duration not among stopHourValues is selected as its text, e.g. 30
						// becomes "30"; getStopHours parses such string items back into numbers.
						if(index == -1) stopHoursComboBox.setSelectedItem(Integer.toString(sh));
						else stopHoursComboBox.setSelectedIndex(index);
					}
				}
			}

			// Set run retention policy check box

			runRetentionCheckBox.setSelected(as.isSpaceFreeUpEnabled());

		}
		finally{ updatingSelection = false; }
	}

    //----- Instance methods -----------------------------------------------------------------------

    //----- Private methods ------------------------------------------------------------------------

	/**
	 * Check if the specified backup schedule name already exists in the current list of schedules.
	 * The name must not be the same as the specified schedule's original name.
	 *
	 * @param scheduleId a String that represents a unique schedule ID
	 * @param name a String representing an backup schedule name
	 * @return a boolean - true if an existing backup schedule name is found, false otherwise
	 */
	private boolean isNameInUse(String scheduleId, String name){

		// Holds the first schedule whose name equals the given one; the comparison is exact and
		// case-sensitive.
		AbstractSchedule schedule = null;

		// Look for a match with an existing backup schedule

		if(existingSchedules != null && name != null && !"".equals(name)){

			Iterator<AbstractSchedule> it = existingSchedules.iterator();
			while(it.hasNext()){

				AbstractSchedule existing = it.next();
				if(name.equals(existing.getScheduleName())){
					schedule = existing;
					break;
				}
			}
		}

		// A match is in use unless it is the schedule being edited. E.g. editing the schedule with
		// id A may keep A's own name, but a new schedule, with a null id, that takes A's name is
		// rejected.
		if(schedule != null && (scheduleId == null || !scheduleId.equals(schedule.getScheduleId())))
			return true;

		return false;
	}

	//- Determine the currently selected hour of day (0-23).
	//- When the AM/PM combo is visible, the hour combo holds a 12-hour value
	//- that is converted here.

	private int getHourOfDay(){

		// Without the AM/PM combo, the hour combo's value is returned as it is.
		int hour = hourComboBox.getHour();

		if(amPmComboBox.isVisible()){

			// In 12-hour mode 12 first becomes 0, so 12 AM gives 0, 12 PM gives 12 and 3 PM gives
			// 15.
			if(hour == 12) hour = 0;

			Object obj = amPmComboBox.getSelectedItem();

			// Only a DayRange item whose value equals pmValue shifts the hour; any other selection
			// counts as AM.
			if(obj instanceof DayRange && ((DayRange) obj).getValue() == pmValue)
				hour = hour + 12;
		}

		return hour;
	}

	//- Select AM if the hour is between 0 and 11, PM otherwise, then set the hour combo.

	private void setStartHour(int hour){

		if(amPmComboBox.isVisible()){

			// Hours 12 to 23 choose PM and 0 to 11 choose AM; the 24-hour value itself is then
			// passed to setHour unchanged.
			int i = DayRange.indexOf(amPmItems,(hour >= 12 ? pmValue : amValue));
			amPmComboBox.setSelectedIndex(i);
		}

		hourComboBox.setHour(hour);
	}

	// Set the start minute

	private void setStartMinute(int minute){

		minuteComboBox.setMinute(minute);
	}

	// Determine the currently selected stop hours

	private int getStopHours() throws Exception{

		// -1 is the do-not-stop value that the Time constructor in save receives.
		int stopHour = -1;

		// If the stop criteria combo is not visible then just return -1 (do not stop).

		if(stopCriteriaComboBox.isVisible()){

			// Check if we're not using do not stop

			String name = ((NamePair)stopCriteriaComboBox.getSelectedItem()).getName();

			// Only DO_NOT_STOP skips the hours combo; any other name reads it.
			if(!name.equals("DO_NOT_STOP")){

				Object obj = stopHoursComboBox.getSelectedItem();
				// A list item returns its value directly, without the checks below.
				if(obj instanceof DayRange) return ((DayRange)obj).getValue();

				// Note: At this point, we should have a non blank string value for stop hours.
				// We're not detecting a blank value (may never be)

				String shs = obj.toString();
				// Otherwise the item is text, such as a duration loadSchedule selected as a
				// string; non-numeric text throws a localized error that ends with that text.
				try{ stopHour = Integer.parseInt(shs); }
				catch(Exception e){ throw new Exception(UIResources.resources.getMessage("INVALID_SCHEDULE_STOP_HOUR_NUM")
														+ " ("	+ UIResources.resources.getMessage("TIME") + ") - " + shs);
				}

				// Zero passes this check; only negative counts are rejected.
				if(stopHour < 0)
					throw new Exception(UIResources.resources.getMessage("INVALID_SCHEDULE_STOP_HOUR_NUM")
										+ " (" + UIResources.resources.getMessage("TIME") + ") - " + shs);
			}
		}

		return stopHour;
	}

	//- Return a new instance of the concrete schedule type
	//- currently selected in scheduleTypeComboBox.

	private AbstractSchedule newSchedule(){

		AbstractSchedule schedule = null;
		// Each branch creates a blank schedule of the selected class; no fields are set here.
		String type = getScheduleType();

		if("com.ixdaria.obx.cxp.cloud.DailySchedule".equals(type)) schedule = new DailySchedule();
		else if("com.ixdaria.obx.cxp.cloud.WeeklySchedule".equals(type)) schedule = new WeeklySchedule();
		else if("com.ixdaria.obx.cxp.cloud.MonthlySchedule".equals(type)) schedule = new MonthlySchedule();
		else if("com.ixdaria.obx.cxp.cloud.CustomSchedule".equals(type)) schedule = new CustomSchedule();
		else throw new RuntimeException("[JBSetScheduleItemPanel][getNewSchedule] Invalid schedule type: "
										+ type);

		return schedule;
	}

	//- Show the schedule item panel in a popup

	public final void showPopup(){

		// This panel is both the owner and the content of the popup, so the popup's buttons call
		// back into save, notifyListener, getKey and deleteSchedule.
		JBSetScheduleItemPopupPanel popup = new JBSetScheduleItemPopupPanel(this, parentFrame, this);
		popup.showPopup();
	}

	// Determine if we should display or hide the backup type panel.

	private static boolean hasMultipleBackupTypes(BackupSet b){

		try{

			// True only for more than one backup type; any exception from getBackupTypes,
			// including a null array, gives false.
			NamePair[] bt = b.getBackupTypes();
			if(bt.length > 1) return true;
			else return false;
		}
		catch(Exception e){

			return false;
		}
	}

	// Create, lay out and initialize the components.

    private void initComponents() {

		// All components are created first and then configured and nested; the models, defaults
		// and localized texts are set at the end, after the layout.
		monthlyDayOfMonthOrWeekButtonGroup = new ButtonGroup();
        scrollPane = new JIxdariaScrollPane();
        contentPanel = new JIxdariaScrollablePanel();
        fixedWidthPanel = new JFixedWidthPanel();
        jSchedulePanel = new JPanel();
        jScheduleUpperPanel = new JPanel();
        jHeaderGeneralSettingsPanel = new JPanel();
        subTitleLabel = new JSubTitleLabel();
        jGeneralSettingsPanel = new JPanel();
        jNamePanel = new JPanel();
        nameLabel = new JIxdariaTextLabel();
        nameField = new JIxdariaTextField();
        jBackupTypeAndTypePanel = new JPanel();
        backupTypePanel = new JBackupTypePanel(parentFrame);
        jTypePanel = new JPanel();
        typeLabel = new JIxdariaTextLabel();
        scheduleTypeComboBox = new JIxdariaComboBox();
        jTypeSpecificPanel = new JPanel();
        jWeeklyPanel = new JPanel();
        weeklyLabel = new JIxdariaTextLabel();
        jDaysOfTheWeekPanel = new JPanel();
        sundayCheckBox = new JIxdariaCheckBox();
        mondayCheckBox = new JIxdariaCheckBox();
        tuesdayCheckBox = new JIxdariaCheckBox();
        wednesdayCheckBox = new JIxdariaCheckBox();
        thursdayCheckBox = new JIxdariaCheckBox();
        fridayCheckBox = new JIxdariaCheckBox();
        saturdayCheckBox = new JIxdariaCheckBox();
        jMonthlyPanel = new JPanel();
        monthlyLabel = new JIxdariaTextLabel();
        jDayOfMonthPanel = new JPanel();
        jMonthlyDayOfMonthPanel = new JPanel();
        dayRadioButton = new JIxdariaRadioButton();
        monthlyDayComboBox = new JIxdariaComboBox();
        jMonthlyDayOfWeekPanel = new JPanel();
        weekdayRadioButton = new JIxdariaRadioButton();
        monthlyOrdinalComboBox = new JIxdariaComboBox();
        monthlyWeekdayComboBox = new JIxdariaComboBox();
        jCustomPanel = new JPanel();
        customDayLabel = new JIxdariaTextLabel();
        jCustomDatePanel = new JPanel();
        customYearField = new JIxdariaTextField();
        customMonthComboBox = new JIxdariaComboBox();
        customDayComboBox = new JIxdariaComboBox();
        jStartStopSkipPanel = new JPanel();
        jStartStopPanel = new JPanel();
        jStartBackupPanel = new JPanel();
        startBackupLabel = new JIxdariaTextLabel();
        jStartOptionPanel = new JPanel();
        hourComboBox = new JHourComboBox(AppResources.is24HourFormat());
        colonLabel = new JIxdariaTextLabel();
        minuteComboBox = new JMinuteSecondComboBox();
        selectedDaysLabel = new JIxdariaTextLabel();
        amPmComboBox = new JIxdariaComboBox();
        // Horizontal glue with a maximum width of 32767 that takes the leftover space in the
        // start-time row; filler5 does the same in the stop row.
        filler3 = new Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        jStopPanel = new JPanel();
        stopLabel = new JIxdariaTextLabel();
        jStopCriteriaPanel = new JPanel();
        stopCriteriaComboBox = new JIxdariaComboBox();
        jStopAfterPanel = new JPanel();
        stopHoursComboBox = new JIxdariaComboBox();
        hoursLabel = new JIxdariaTextLabel();
        filler5 = new Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        jRetentionPolicyPanel = new JPanel();
        runRetentionCheckBox = new JIxdariaCheckBox();

        setOpaque(false);
        setLayout(new BorderLayout());

        // Horizontal scrolling is off, so only the vertical scroll bar can appear.
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        contentPanel.setLayout(new GridBagLayout());

        fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 50, 0));
        fixedWidthPanel.setLayout(new BorderLayout());

        jSchedulePanel.setOpaque(false);
        jSchedulePanel.setLayout(new BorderLayout(0, 9));

        jScheduleUpperPanel.setOpaque(false);
        jScheduleUpperPanel.setLayout(new BorderLayout(0, 9));

        jHeaderGeneralSettingsPanel.setOpaque(false);
        jHeaderGeneralSettingsPanel.setLayout(new BorderLayout(0, 14));

        subTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        // Placeholder text, replaced by a localized title at the end of initComponents, as are the
        // other fixed texts set during layout.
        subTitleLabel.setText("Backup Schedule");
        jHeaderGeneralSettingsPanel.add(subTitleLabel, BorderLayout.NORTH);
        subTitleLabel.getAccessibleContext().setAccessibleDescription("");

        jGeneralSettingsPanel.setOpaque(false);
        jGeneralSettingsPanel.setLayout(new BorderLayout(0, 19));

        jNamePanel.setOpaque(false);
        jNamePanel.setLayout(new BorderLayout());

        nameLabel.setText("Name");
        jNamePanel.add(nameLabel, BorderLayout.NORTH);
        jNamePanel.add(nameField, BorderLayout.CENTER);

        jGeneralSettingsPanel.add(jNamePanel, BorderLayout.NORTH);

        jBackupTypeAndTypePanel.setOpaque(false);
        jBackupTypeAndTypePanel.setLayout(new BorderLayout());

        backupTypePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 19, 0));
        jBackupTypeAndTypePanel.add(backupTypePanel, java.awt.BorderLayout.NORTH);

        jTypePanel.setOpaque(false);
        java.awt.GridBagLayout jTypePanelLayout = new java.awt.GridBagLayout();
        jTypePanelLayout.columnWidths = new int[] {0};
        // Row 1 is a 4-pixel spacer between the label in row 0 and the combo in row 2.
        jTypePanelLayout.rowHeights = new int[] {0, 4, 0};
        jTypePanel.setLayout(jTypePanelLayout);

        typeLabel.setText("Type");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weighty = 1.0;
        jTypePanel.add(typeLabel, gridBagConstraints1);

        // The item listeners forward to static handlers that take this panel as the instance.
        scheduleTypeComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onScheduleTypeChanged(JBSetScheduleItemPanel.this, evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        jTypePanel.add(scheduleTypeComboBox, gridBagConstraints1);

        jBackupTypeAndTypePanel.add(jTypePanel, java.awt.BorderLayout.CENTER);

        jGeneralSettingsPanel.add(jBackupTypeAndTypePanel, BorderLayout.CENTER);

        jHeaderGeneralSettingsPanel.add(jGeneralSettingsPanel, BorderLayout.CENTER);

        jScheduleUpperPanel.add(jHeaderGeneralSettingsPanel, java.awt.BorderLayout.CENTER);

        jTypeSpecificPanel.setOpaque(false);
        jTypeSpecificPanel.setLayout(new java.awt.GridBagLayout());

        jWeeklyPanel.setOpaque(false);
        jWeeklyPanel.setLayout(new BorderLayout(0, 3));

        weeklyLabel.setText("Backup on these days of the week");
        jWeeklyPanel.add(weeklyLabel, java.awt.BorderLayout.NORTH);

        jDaysOfTheWeekPanel.setOpaque(false);
        java.awt.GridBagLayout jDaysOfTheWeekPanelLayout = new java.awt.GridBagLayout();
        // Even columns hold the seven check boxes, gridx 0 to 12; odd columns are 15-pixel gaps.
        jDaysOfTheWeekPanelLayout.columnWidths = new int[] {0, 15, 0, 15, 0, 15, 0, 15, 0, 15, 0, 15, 0, 15, 0};
        jDaysOfTheWeekPanelLayout.rowHeights = new int[] {0};
        jDaysOfTheWeekPanel.setLayout(jDaysOfTheWeekPanelLayout);

        sundayCheckBox.setText("Sun");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jDaysOfTheWeekPanel.add(sundayCheckBox, gridBagConstraints1);

        mondayCheckBox.setText("Mon");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jDaysOfTheWeekPanel.add(mondayCheckBox, gridBagConstraints1);

        tuesdayCheckBox.setText("Tue");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 4;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jDaysOfTheWeekPanel.add(tuesdayCheckBox, gridBagConstraints1);

        wednesdayCheckBox.setText("Wed");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 6;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jDaysOfTheWeekPanel.add(wednesdayCheckBox, gridBagConstraints1);

        thursdayCheckBox.setText("Thu");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 8;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jDaysOfTheWeekPanel.add(thursdayCheckBox, gridBagConstraints1);

        fridayCheckBox.setText("Fri");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 10;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jDaysOfTheWeekPanel.add(fridayCheckBox, gridBagConstraints1);

        saturdayCheckBox.setText("Sat");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 12;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        // Saturday's weight takes the extra width, so the boxes stay packed at the line start.
        gridBagConstraints1.weightx = 1.0;
        jDaysOfTheWeekPanel.add(saturdayCheckBox, gridBagConstraints1);

        jWeeklyPanel.add(jDaysOfTheWeekPanel, java.awt.BorderLayout.CENTER);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        // jTypeSpecificPanel stacks the weekly, monthly and custom panels in rows 0, 1 and 2;
        // onScheduleTypeChanged shows one at a time.
        jTypeSpecificPanel.add(jWeeklyPanel, gridBagConstraints1);

        jMonthlyPanel.setOpaque(false);
        jMonthlyPanel.setLayout(new BorderLayout(0, 4));

        monthlyLabel.setText("Backup on the following day every month");
        jMonthlyPanel.add(monthlyLabel, java.awt.BorderLayout.NORTH);

        jDayOfMonthPanel.setOpaque(false);
        java.awt.GridBagLayout jDayOfMonthPanelLayout = new java.awt.GridBagLayout();
        jDayOfMonthPanelLayout.columnWidths = new int[] {0};
        jDayOfMonthPanelLayout.rowHeights = new int[] {0, 5, 0};
        jDayOfMonthPanel.setLayout(jDayOfMonthPanelLayout);

        jMonthlyDayOfMonthPanel.setOpaque(false);
        java.awt.GridBagLayout jMonthlyDayOfMonthPanelLayout = new java.awt.GridBagLayout();
        jMonthlyDayOfMonthPanelLayout.columnWidths = new int[] {0, 5, 0};
        jMonthlyDayOfMonthPanelLayout.rowHeights = new int[] {0};
        jMonthlyDayOfMonthPanel.setLayout(jMonthlyDayOfMonthPanelLayout);

        monthlyDayOfMonthOrWeekButtonGroup.add(dayRadioButton);
        // Day mode is the default, which is why the ordinal and weekday combos start disabled
        // below.
        dayRadioButton.setSelected(true);
        dayRadioButton.setText("Day");
        dayRadioButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onDayOfMonthModeChanged(JBSetScheduleItemPanel.this, evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jMonthlyDayOfMonthPanel.add(dayRadioButton, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        jMonthlyDayOfMonthPanel.add(monthlyDayComboBox, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        jDayOfMonthPanel.add(jMonthlyDayOfMonthPanel, gridBagConstraints1);

        jMonthlyDayOfWeekPanel.setOpaque(false);
        java.awt.GridBagLayout jMonthlyDayOfWeekPanelLayout = new java.awt.GridBagLayout();
        jMonthlyDayOfWeekPanelLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
        jMonthlyDayOfWeekPanelLayout.rowHeights = new int[] {0};
        jMonthlyDayOfWeekPanel.setLayout(jMonthlyDayOfWeekPanelLayout);

        monthlyDayOfMonthOrWeekButtonGroup.add(weekdayRadioButton);
        weekdayRadioButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onWeekdayModeChanged(JBSetScheduleItemPanel.this, evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jMonthlyDayOfWeekPanel.add(weekdayRadioButton, gridBagConstraints1);

        monthlyOrdinalComboBox.setEnabled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        jMonthlyDayOfWeekPanel.add(monthlyOrdinalComboBox, gridBagConstraints1);

        monthlyWeekdayComboBox.setEnabled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 4;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        jMonthlyDayOfWeekPanel.add(monthlyWeekdayComboBox, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        jDayOfMonthPanel.add(jMonthlyDayOfWeekPanel, gridBagConstraints1);

        jMonthlyPanel.add(jDayOfMonthPanel, java.awt.BorderLayout.CENTER);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        jTypeSpecificPanel.add(jMonthlyPanel, gridBagConstraints1);

        jCustomPanel.setOpaque(false);
        jCustomPanel.setLayout(new BorderLayout(0, 4));

        customDayLabel.setText("Backup on the following day");
        jCustomPanel.add(customDayLabel, java.awt.BorderLayout.NORTH);

        jCustomDatePanel.setOpaque(false);
        java.awt.GridBagLayout jCustomDatePanelLayout = new java.awt.GridBagLayout();
        jCustomDatePanelLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
        jCustomDatePanelLayout.rowHeights = new int[] {0};
        jCustomDatePanel.setLayout(jCustomDatePanelLayout);

        customYearField.setColumns(50);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        jCustomDatePanel.add(customYearField, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jCustomDatePanel.add(customMonthComboBox, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 4;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        jCustomDatePanel.add(customDayComboBox, gridBagConstraints1);

        jCustomPanel.add(jCustomDatePanel, java.awt.BorderLayout.CENTER);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        jTypeSpecificPanel.add(jCustomPanel, gridBagConstraints1);

        jScheduleUpperPanel.add(jTypeSpecificPanel, java.awt.BorderLayout.SOUTH);

        jSchedulePanel.add(jScheduleUpperPanel, java.awt.BorderLayout.NORTH);

        jStartStopSkipPanel.setOpaque(false);
        jStartStopSkipPanel.setLayout(new BorderLayout(0, 14));

        jStartStopPanel.setOpaque(false);
        jStartStopPanel.setLayout(new BorderLayout(0, 9));

        jStartBackupPanel.setOpaque(false);
        jStartBackupPanel.setLayout(new BorderLayout(0, 4));

        startBackupLabel.setText("Start backup at");
        jStartBackupPanel.add(startBackupLabel, java.awt.BorderLayout.NORTH);

        jStartOptionPanel.setOpaque(false);
        jStartOptionPanel.setLayout(new java.awt.GridBagLayout());

        // Hour, colon and minute use the default relative gridx, so they fill columns 0, 1 and 2;
        // the AM/PM combo goes in column 3 and the days label in 4.
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jStartOptionPanel.add(hourComboBox, gridBagConstraints1);

        colonLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 1, 0, 0));
        colonLabel.setText(":");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.ipadx = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jStartOptionPanel.add(colonLabel, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        jStartOptionPanel.add(minuteComboBox, gridBagConstraints1);

        selectedDaysLabel.setText("on the selected days");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 4;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 5, 0, 0);
        jStartOptionPanel.add(selectedDaysLabel, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(0, 5, 0, 0);
        jStartOptionPanel.add(amPmComboBox, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 5;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        jStartOptionPanel.add(filler3, gridBagConstraints1);

        jStartBackupPanel.add(jStartOptionPanel, java.awt.BorderLayout.CENTER);

        jStartStopPanel.add(jStartBackupPanel, java.awt.BorderLayout.NORTH);

        jStopPanel.setOpaque(false);
        jStopPanel.setLayout(new BorderLayout(0, 4));

        stopLabel.setText("Stop");
        jStopPanel.add(stopLabel, java.awt.BorderLayout.NORTH);

        jStopCriteriaPanel.setOpaque(false);
        jStopCriteriaPanel.setLayout(new java.awt.GridBagLayout());

        stopCriteriaComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onStopCriteriaChanged(JBSetScheduleItemPanel.this, evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 5);
        jStopCriteriaPanel.add(stopCriteriaComboBox, gridBagConstraints1);

        jStopAfterPanel.setOpaque(false);
        java.awt.GridBagLayout jStopAfterPanelLayout = new java.awt.GridBagLayout();
        jStopAfterPanelLayout.columnWidths = new int[] {0, 5, 0};
        jStopAfterPanelLayout.rowHeights = new int[] {0};
        jStopAfterPanel.setLayout(jStopAfterPanelLayout);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        jStopAfterPanel.add(stopHoursComboBox, gridBagConstraints1);

        hoursLabel.setText("hours");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        jStopAfterPanel.add(hoursLabel, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        jStopCriteriaPanel.add(jStopAfterPanel, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.weightx = 1.0;
        jStopCriteriaPanel.add(filler5, gridBagConstraints1);

        jStopPanel.add(jStopCriteriaPanel, java.awt.BorderLayout.CENTER);

        jStartStopPanel.add(jStopPanel, java.awt.BorderLayout.CENTER);

        jStartStopSkipPanel.add(jStartStopPanel, java.awt.BorderLayout.CENTER);

        jSchedulePanel.add(jStartStopSkipPanel, java.awt.BorderLayout.CENTER);

        jRetentionPolicyPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 0, 0, 0));
        jRetentionPolicyPanel.setOpaque(false);
        jRetentionPolicyPanel.setLayout(new BorderLayout());

        runRetentionCheckBox.setText("Run Retention Policy after backup");
        jRetentionPolicyPanel.add(runRetentionCheckBox, java.awt.BorderLayout.CENTER);

        jSchedulePanel.add(jRetentionPolicyPanel, java.awt.BorderLayout.SOUTH);

        fixedWidthPanel.add(jSchedulePanel, java.awt.BorderLayout.CENTER);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;

        // Vertical fill with weightx 1 and the default centre anchor centres the panel
        // horizontally inside the scrollable panel.
        contentPanel.add(fixedWidthPanel, gridBagConstraints1);
        scrollPane.setViewportView(contentPanel);

        add(scrollPane, BorderLayout.CENTER);

		DayRange.buildRange(1, 31, false);
        // monthDayValues feeds the custom day combo and the custom date lookup in loadSchedule.
        monthDayValues = DayRange.createRange(1, 31);
        stopHourValues = DayRange.buildRange(1,24, false);

		// A DefaultComboBoxModel built from an array selects its first item, so the defaults are
		// Daily, day 1, First, Sunday, January, DO_NOT_STOP and AM until changed below.
		scheduleTypeComboBox.setModel(new DefaultComboBoxModel<>(scheduleTypeItems));
		monthlyDayComboBox.setModel(new DefaultComboBoxModel<>(monthDayItems));
		monthlyOrdinalComboBox.setModel(new DefaultComboBoxModel<>(ordinalItems));
		monthlyWeekdayComboBox.setModel(new DefaultComboBoxModel<>(weekdayItems));

		customMonthComboBox.setModel(new DefaultComboBoxModel<>(monthItems));
		stopCriteriaComboBox.setModel(new DefaultComboBoxModel<>(stopCriteriaItems));
		stopHoursComboBox.setModel(new DefaultComboBoxModel<>(stopHourValues));
		customMonthComboBox.setModel(new DefaultComboBoxModel<>(monthItems));
		customDayComboBox.setModel(new DefaultComboBoxModel<>(monthDayValues));
		amPmComboBox.setModel(new DefaultComboBoxModel<>(amPmItems));


		Calendar c = LogUtil.getCalendar();

		// The custom date defaults to today; Calendar.MONTH is zero-based, hence the + 1 when
		// looking up monthItems.
		customYearField.setText(Integer.toString(c.get(Calendar.YEAR)));

		int i = DayRange.indexOf(monthItems, (c.get(Calendar.MONTH) + 1));
		if(i == -1) i = 0; // Use the first value if a mismatch happens
		customMonthComboBox.setSelectedIndex(i);

		i = DayRange.indexOf(monthDayValues, c.get(Calendar.DATE));
		if(i == -1) i = 0; // Use the first value if a mismatch happens
		customDayComboBox.setSelectedIndex(i);

		// Must come before setStartHour, which, like getHourOfDay, converts the hour only when
		// this combo is visible.
		amPmComboBox.setVisible(!AppResources.is24HourFormat());

		// The start time defaults to the current hour and minute.
		setStartHour(c.get(Calendar.HOUR_OF_DAY));
		setStartMinute(c.get(Calendar.MINUTE));

		// Hidden to match the initial Daily selection, which has no type-specific controls.
		jTypeSpecificPanel.setVisible(false);

		jStopAfterPanel.setVisible(false); // Defaults to 'until complete'
		selectedDaysLabel.setVisible(false);

		// Editing locks the type, so save's instanceof branches see the loaded schedule's own
		// class.
		scheduleTypeComboBox.setEnabled(currentSchedule == null);

		// From here the texts set during layout are replaced with localized strings.
		String title = currentSchedule == null ? UIResources.resources.getMessage("NEW_BACKUP_SCHEDULE")
											   : UIResources.resources.getMessage("BACKUP_SCHEDULE");
		subTitleLabel.setText(title);
		nameLabel.setText(UIResources.resources.getMessage("NAME"));
		typeLabel.setText(UIResources.resources.getMessage("TYPE"));
		weeklyLabel.setText(UIResources.resources.getMessage("BACKUP_ON_THESE_DAYS_OF_WEEK"));
		sundayCheckBox.setText(UIResources.resources.getMessage("SUNDAY_SHORT_FORM"));
		mondayCheckBox.setText(UIResources.resources.getMessage("MONDAY_SHORT_FORM"));
		tuesdayCheckBox.setText(UIResources.resources.getMessage("TUESDAY_SHORT_FORM"));
		wednesdayCheckBox.setText(UIResources.resources.getMessage("WEDNESDAY_SHORT_FORM"));
		thursdayCheckBox.setText(UIResources.resources.getMessage("THURSDAY_SHORT_FORM"));
		fridayCheckBox.setText(UIResources.resources.getMessage("FRIDAY_SHORT_FORM"));
		saturdayCheckBox.setText(UIResources.resources.getMessage("SATURDAY_SHORT_FORM"));
		monthlyLabel.setText(UIResources.resources.getMessage("BACKUP_DAY_EVERY_MONTH"));
		dayRadioButton.setText(UIResources.resources.getMessage("DAY"));

		customDayLabel.setText(UIResources.resources.getMessage("BACKUP_DAY_ONCE"));

		startBackupLabel.setText(UIResources.resources.getMessage("START_BACKUP_AT"));
		colonLabel.setText(UIResources.resources.getMessage("COLON"));
		selectedDaysLabel.setText(UIResources.resources.getMessage("ON_THE_SELECTED_DAYS"));
		stopLabel.setText(UIResources.resources.getMessage("STOP"));
		hoursLabel.setText(UIResources.resources.getMessage("UNIT_HOUR"));
		runRetentionCheckBox.setText(UIResources.resources.getMessage("RUN_RETENTION_POLICY_AFTER_BACKUP"));
    }

	/**
	 * Popup that hosts the schedule panel and routes its OK, Cancel, Help and Delete actions to
	 * the owner panel.
	 */
	public class JBSetScheduleItemPopupPanel extends JWizardPopupBasePanel{

		private final JBSetScheduleItemPanel owner ;

		public JBSetScheduleItemPopupPanel(JBSetScheduleItemPanel owner, ComponentController parent, JPanel contentPanel){

			super(parent);

			this.owner = owner;

			try{
				setSectionColor(BACKUP_SETS_SECTION_COLOR);

				deleteLink.setText2(UIResources.resources.getMessage("DELETE_THIS_BACKUP_SCHEDULE"));
				// Delete is offered only when an existing schedule is being edited.
				deleteLink.setVisible(owner.currentSchedule != null);
			}
			catch(Exception e){ e.printStackTrace(); }

			// The content is the schedule panel itself, as passed by showPopup.
			setContentPanel(contentPanel);
		}

		protected final void onHelp(){

			// Help needs the owner's controller; without it the request is dropped.
			if(owner.parentFrame == null) return;

			// The key depends on the currently selected type, so help follows type changes.
			String k = owner.getKey();

			listener.setStatus(k);
		}

		protected final void onOk(){

			// A failed save shows the exception message and returns before super.onOk, so the
			// popup stays open for correction.
			try{ owner.save(); }
			catch(Exception e){

				JBackupSetDetailsPanel.showMessage(listener, 0, e.getMessage());
				return;
			}

			super.onOk();
		}

		protected final void onCancel(){

			// The owner is notified before the base class closes the popup.
			owner.notifyListener();

			super.onCancel();
		}

		protected final void onDelete() {

			// Deletion goes through a confirmation; nothing is removed until its OK.
			ConfirmDeleteSchedulePanel panel = new ConfirmDeleteSchedulePanel(this, listener);
			panel.showConfirmation();
		}

		/**
		 * Confirmation panel shown before a schedule is deleted; its OK acts on the enclosing
		 * popup and its owner.
		 */
		public class ConfirmDeleteSchedulePanel extends JBasicConfirmPanel {

			private final JBSetScheduleItemPopupPanel popupPanel;

			public ConfirmDeleteSchedulePanel(JBSetScheduleItemPopupPanel popupPanel, ComponentController parentFrame){

				super(parentFrame);

				this.popupPanel = popupPanel;

				setSectionColor(BACKUP_SETS_SECTION_COLOR);
			}

			/**
			 * Runs only after the user confirms; the order is delete, hide the schedule popup,
			 * then the base OK handling.
			 */
			protected final void onOk() {

				//- Delete the schedule.

				popupPanel.owner.deleteSchedule();

				//- Close the schedule popup.

				popupPanel.hidePopup();

				super.onOk();
			}

			//- Set up deletion confirmation warning message

			public final void showConfirmation(){

				// The localized question is shown through reportError.
				String mesg = UIResources.resources.getMessage("CONFIRM_DELETE_THIS_BACKUP_SCHEDULE_QUESTION");

				reportError(3, mesg);
			}
		}
	}

	/**
	 * Reacts only to SELECTED, since a combo selection change also fires DESELECTED for the old
	 * item. Shows the panel for the new type, then regenerates a default name through
	 * loadSchedule(null), which does nothing while a schedule is being loaded.
	 */
	static void onScheduleTypeChanged(JBSetScheduleItemPanel instance, ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {

			String selectedScheduleType = instance.getScheduleType();

			if ("com.ixdaria.obx.cxp.cloud.DailySchedule".equals(selectedScheduleType)) {

				// Daily needs no extra controls, so the whole type-specific panel is hidden.
				instance.jTypeSpecificPanel.setVisible(false);
				instance.selectedDaysLabel.setVisible(false);
			} else if ("com.ixdaria.obx.cxp.cloud.WeeklySchedule".equals(selectedScheduleType)) {

				instance.jTypeSpecificPanel.setVisible(true);
				instance.jWeeklyPanel.setVisible(true);
				instance.jMonthlyPanel.setVisible(false);
				instance.jCustomPanel.setVisible(false);
				instance.selectedDaysLabel.setVisible(false);
			} else if ("com.ixdaria.obx.cxp.cloud.MonthlySchedule".equals(selectedScheduleType)) {

				instance.jTypeSpecificPanel.setVisible(true);
				instance.jWeeklyPanel.setVisible(false);
				instance.jMonthlyPanel.setVisible(true);
				instance.jCustomPanel.setVisible(false);
				// The 'on the selected days' label appears only for monthly schedules.
				instance.selectedDaysLabel.setVisible(true);
			} else if ("com.ixdaria.obx.cxp.cloud.CustomSchedule".equals(selectedScheduleType)) {

				instance.jTypeSpecificPanel.setVisible(true);
				instance.jWeeklyPanel.setVisible(false);
				instance.jMonthlyPanel.setVisible(false);
				instance.jCustomPanel.setVisible(true);
				instance.selectedDaysLabel.setVisible(false);
			}

			// Outside a load this replaces the name field with a fresh default for the new type,
			// even if the user had typed one.
			instance.loadSchedule(null);

			if ( instance.listener != null ) {
				instance.listener.fireEmpty( null );
			}
		}
	}

	/**
	 * The day radio's SELECTED event enables the day combo and disables the ordinal and weekday
	 * combos; DESELECTED is ignored because the other radio's handler covers that case.
	 */
	static void onDayOfMonthModeChanged(JBSetScheduleItemPanel instance, ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {

			instance.setMonthlyDayModeEnabled(true);
		}
	}

	/**
	 * Mirror of onDayOfMonthModeChanged for the weekday radio.
	 */
	static void onWeekdayModeChanged(JBSetScheduleItemPanel instance, ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {

			instance.setMonthlyDayModeEnabled(false);
		}
	}

	/**
	 * Shows the hours panel for STOP_AFTER and hides it for DO_NOT_STOP; what is saved depends on
	 * the combo's selected name in getStopHours, not on this panel's visibility.
	 */
	static void onStopCriteriaChanged(JBSetScheduleItemPanel instance, ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {

			JIxdariaComboBox cb = instance.stopCriteriaComboBox;
			String option = ((NamePair)cb.getSelectedItem()).getName();

			if("DO_NOT_STOP".equals(option)) instance.jStopAfterPanel.setVisible(false);
			else if("STOP_AFTER".equals(option)) instance.jStopAfterPanel.setVisible(true);
		}
	}
}
