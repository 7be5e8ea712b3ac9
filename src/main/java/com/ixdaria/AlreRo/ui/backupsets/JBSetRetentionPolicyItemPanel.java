/*
 * Builds a Swing form for creating or editing one AdvancedRetentionPolicy of type daily, weekly,
 * monthly, quarterly, yearly or custom, and writes the form back into a policy when saved. The
 * constructor creates the widgets, loads fixed option lists into the combo boxes, replaces
 * placeholder texts with localized ones, and then calls populate to copy an existing policy into
 * the controls or to propose a default name that is not yet taken. Changing the type combo shows
 * one type sub-panel and hides the other five, and radio buttons enable only the controls of the
 * chosen date mode. save checks the name against the shared policy list, copies the selected
 * type's fields into the policy, runs date checks for the yearly and custom types, and reports
 * through the EventMulticaster. The updating flag stops populate from re-entering itself when its
 * own selection changes trigger the type combo's listener.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Panel for one retention policy. When the policy passed in is null the form works in create mode:
 * the type combo is enabled, the title reads as a new policy, and save builds a fresh
 * AdvancedRetentionPolicy. Otherwise it works in edit mode, where the type is fixed and save
 * writes into the same policy object it was given.
 */
public class JBSetRetentionPolicyItemPanel
  extends JPanel
  implements UIConstants
{
  /**
   * Policy being edited, or null in create mode. Besides choosing the mode, it decides the title
   * text, whether typeCombo is enabled, and whether save fires fireValueChanged (null) or
   * fireStarted (non-null). save mutates this object in place rather than copying it.
   */
  private AdvancedRetentionPolicy retentionPolicy = null;
  
  /**
   * Receives fireEmpty(null) on every type change, fireValueChanged with the new policy after a
   * create, and fireStarted after an edit. Each use is guarded by a null check, so a null listener
   * simply silences these events.
   */
  private EventMulticaster listener = null;
  
  /**
   * Existing policies that isNameUsed scans for a duplicate name, both when save validates and
   * when populate proposes a default name. A null list turns the duplicate check off, so any
   * non-blank name is accepted.
   */
  private ArrayList<AdvancedRetentionPolicy> policies = null;
  
  /**
   * Holds the backup set creation time once initModels parses it. applyCustomSettings compares a
   * custom date against its year and its time, and sets some of its time fields to zero on each
   * save, so that state persists between saves.
   */
  private Calendar backupCalendar = LogUtil.getCalendar();
  
  /**
   * Used only to construct the popup in showPopup.
   */
  private ComponentController owner;
  
  /**
   * Number-to-keep values offered for the daily type. populate selects a stored count by looking
   * it up here. A count not in the list, such as 12, falls back to index 0 and shows as 1.
   */
  private DayRange[] dayCountOptions;
  
  /**
   * Weekly keep counts. The list jumps from 4 to 8 and then goes up in steps of 4, so a stored
   * value like 6 is not listed and shows as the first entry.
   */
  private DayRange[] weekCountOptions;
  
  /**
   * Monthly keep counts: each month up to 12, then whole years in months up to 120.
   */
  private DayRange[] monthCountOptions;
  
  /**
   * Quarterly keep counts: 1 to 8 quarters, then steps of 4 up to 40.
   */
  private DayRange[] quarterCountOptions;
  
  /**
   * Yearly keep counts: 1 to 10, then steps of 5 up to 30.
   */
  private DayRange[] yearCountOptions;
  
  /**
   * Built in initModels with 54 entries valued 1 to 54. The last entry is relabeled as the last
   * week, so value 54 stands for it in both the yearly and custom week-of-year combos.
   */
  private DayRange[] weekOfYearOptions;
  
  /**
   * Reassigned to a fresh 1-to-31 range three times in initModels. Monthly and quarterly share the
   * first array, and yearly and custom each get their own, so after construction the field holds
   * the custom one.
   */
  private DayRange[] dayOfMonthOptions;
  
  /**
   * A 1-to-31 range whose entry 31 is relabeled as last. No combo shows it; populate uses it only
   * to find the index of a stored exact day for the monthly and quarterly day combos. Because both
   * ranges come from the same createRange call, the index it finds lines up with those combos.
   */
  private DayRange[] dayOfMonthWithLastOptions;
  
  /**
   * Years offered in customYearCombo, bounded by 2013 and the current year plus 100. Set in
   * initModels.
   */
  private DayRange[] yearOptions;
  
  /**
   * Ordinal of the week within a month: values 1 to 5 for first to fifth, and 6 for last. Value
   * minus one is the combo index, which populate relies on for the yearly and custom combos.
   */
  private DayRange[] weekOfMonthOptions;
  
  /**
   * Weekday choice for week-of-month modes: 1 to 7 run Sunday to Saturday, 8 means any weekday and
   * 9 means the weekend. The chosen value is stored with setDay, so in these modes the policy's
   * day field holds this code, not a day of the month.
   */
  private DayRange[] weekdayOptions;
  
  /**
   * Month within each quarter. Value 1 covers the first month of every quarter (January, April,
   * July, October), 2 the second and 3 the third. save stores this value with setMonth.
   */
  private DayRange[] quarterMonthOptions;
  
  /**
   * Pairs each type code with its localized label. The codes are what save stores with
   * setPolicyType and what every type branch compares, so they must match the string literals used
   * in updateTypePanels, save and populate.
   */
  private NamePair[] retentionTypes;
  
  /**
   * Months 1 to 12 for the yearly and custom month combos. populate picks an entry as month minus
   * one.
   */
  private DayRange[] monthOptions;
  
  /**
   * Days of the week 1 to 7 without the weekday or weekend choices, used with the week-of-year
   * combos.
   */
  private DayRange[] dayOfWeekOptions;
  
  // Guards populate() against re-entry while combo selections are being changed
  private boolean updating = false;
  
  /**
   * Create-mode constructor: passes a null policy, so the form starts blank with a generated name
   * and an enabled type combo.
   */
  public JBSetRetentionPolicyItemPanel(ComponentController owner, EventMulticaster listener, ArrayList<AdvancedRetentionPolicy> policies, String backupSetCreationTimeInMillis)
  {
    this(owner, listener, policies, backupSetCreationTimeInMillis, null);
  }
  
  /**
   * Setup order matters. The option arrays are built first because initModels puts them into combo
   * models. initComponents must run before initModels because it creates the combos that
   * initModels fills. The policy field must be set before initModels because typeCombo's enabled
   * state depends on it. populate runs last, after every model is in place.
   */
  public JBSetRetentionPolicyItemPanel(ComponentController owner, EventMulticaster listener, ArrayList<AdvancedRetentionPolicy> policies, String backupSetCreationTimeInMillis, AdvancedRetentionPolicy retentionPolicy)
  {
    // Fixed option lists built per instance. Entries without a label get their text from DayRange
    // itself. Those built with a resource message show that localized text.
    this.dayCountOptions = new DayRange[] { new DayRange(1), new DayRange(2), new DayRange(3), new DayRange(4), new DayRange(5), new DayRange(6), new DayRange(7), new DayRange(8), new DayRange(9), new DayRange(10), new DayRange(14), new DayRange(21), new DayRange(28), new DayRange(100), new DayRange(365) };
    
    this.weekCountOptions = new DayRange[] { new DayRange(1), new DayRange(2), new DayRange(3), new DayRange(4), new DayRange(8), new DayRange(12), new DayRange(16), new DayRange(20), new DayRange(24) };
    
    this.monthCountOptions = new DayRange[] { new DayRange(1), new DayRange(2), new DayRange(3), new DayRange(4), new DayRange(5), new DayRange(6), new DayRange(7), new DayRange(8), new DayRange(9), new DayRange(10), new DayRange(11), new DayRange(12), new DayRange(24), new DayRange(36), new DayRange(48), new DayRange(60), new DayRange(72), new DayRange(84), new DayRange(96), new DayRange(108), new DayRange(120) };
    
    this.quarterCountOptions = new DayRange[] { new DayRange(1), new DayRange(2), new DayRange(3), new DayRange(4), new DayRange(5), new DayRange(6), new DayRange(7), new DayRange(8), new DayRange(12), new DayRange(16), new DayRange(20), new DayRange(24), new DayRange(28), new DayRange(32), new DayRange(36), new DayRange(40) };
    
    this.yearCountOptions = new DayRange[] { new DayRange(1), new DayRange(2), new DayRange(3), new DayRange(4), new DayRange(5), new DayRange(6), new DayRange(7), new DayRange(8), new DayRange(9), new DayRange(10), new DayRange(15), new DayRange(20), new DayRange(25), new DayRange(30) };
    
    // Six ordinals; the sixth is the last week of the month rather than a sixth week.
    this.weekOfMonthOptions = new DayRange[] { new DayRange(1, UIResources.resources.getMessage("FIRST")), new DayRange(2, UIResources.resources.getMessage("SECOND2")), new DayRange(3, UIResources.resources.getMessage("THIRD")), new DayRange(4, UIResources.resources.getMessage("FOURTH")), new DayRange(5, UIResources.resources.getMessage("FIFTH")), new DayRange(6, UIResources.resources.getMessage("LAST")) };
    
    this.weekdayOptions = new DayRange[] { new DayRange(1, UIResources.resources.getMessage("SUNDAY")), new DayRange(2, UIResources.resources.getMessage("MONDAY")), new DayRange(3, UIResources.resources.getMessage("TUESDAY")), new DayRange(4, UIResources.resources.getMessage("WEDNESDAY")), new DayRange(5, UIResources.resources.getMessage("THURSDAY")), new DayRange(6, UIResources.resources.getMessage("FRIDAY")), new DayRange(7, UIResources.resources.getMessage("SATURDAY")), new DayRange(8, UIResources.resources.getMessage("WEEKDAY")), new DayRange(9, UIResources.resources.getMessage("WEEKEND")) };
    
    // Each label joins the localized names of the three months that share that position in their
    // quarter, separated by commas.
    this.quarterMonthOptions = new DayRange[] { new DayRange(1, new StringBuffer().append(UIResources.resources.getMessage("JANUARY")).append(", ").append(UIResources.resources.getMessage("APRIL")).append(", ").append(UIResources.resources.getMessage("JULY")).append(", ").append(UIResources.resources.getMessage("OCTOBER")).toString()), new DayRange(2, new StringBuffer().append(UIResources.resources.getMessage("FEBRUARY")).append(", ").append(UIResources.resources.getMessage("MAY")).append(", ").append(UIResources.resources.getMessage("AUGUST")).append(", ").append(UIResources.resources.getMessage("NOVEMBER")).toString()), new DayRange(3, new StringBuffer().append(UIResources.resources.getMessage("MARCH")).append(", ").append(UIResources.resources.getMessage("JUNE")).append(", ").append(UIResources.resources.getMessage("SEPTEMBER")).append(", ").append(UIResources.resources.getMessage("DECEMBER")).toString()) };
    
    // Type codes in combo order. initModels selects index 0, so a new policy starts as DAILY.
    this.retentionTypes = new NamePair[] { new NamePair("DAILY", UIResources.resources.getMessage("DAILY")), new NamePair("WEEKLY", UIResources.resources.getMessage("WEEKLY")), new NamePair("MONTHLY", UIResources.resources.getMessage("MONTHLY")), new NamePair("QUARTERLY", UIResources.resources.getMessage("QUARTERLY")), new NamePair("YEARLY", UIResources.resources.getMessage("YEARLY")), new NamePair("CUSTOM", UIResources.resources.getMessage("CUSTOM")) };
    
    this.monthOptions = new DayRange[] { new DayRange(1, UIResources.resources.getMessage("JANUARY")), new DayRange(2, UIResources.resources.getMessage("FEBRUARY")), new DayRange(3, UIResources.resources.getMessage("MARCH")), new DayRange(4, UIResources.resources.getMessage("APRIL")), new DayRange(5, UIResources.resources.getMessage("MAY")), new DayRange(6, UIResources.resources.getMessage("JUNE")), new DayRange(7, UIResources.resources.getMessage("JULY")), new DayRange(8, UIResources.resources.getMessage("AUGUST")), new DayRange(9, UIResources.resources.getMessage("SEPTEMBER")), new DayRange(10, UIResources.resources.getMessage("OCTOBER")), new DayRange(11, UIResources.resources.getMessage("NOVEMBER")), new DayRange(12, UIResources.resources.getMessage("DECEMBER")) };
    
    this.dayOfWeekOptions = new DayRange[] { new DayRange(1, UIResources.resources.getMessage("SUNDAY")), new DayRange(2, UIResources.resources.getMessage("MONDAY")), new DayRange(3, UIResources.resources.getMessage("TUESDAY")), new DayRange(4, UIResources.resources.getMessage("WEDNESDAY")), new DayRange(5, UIResources.resources.getMessage("THURSDAY")), new DayRange(6, UIResources.resources.getMessage("FRIDAY")), new DayRange(7, UIResources.resources.getMessage("SATURDAY")) };
    
    this.owner = owner;
    this.listener = listener;
    this.policies = policies;
    this.retentionPolicy = retentionPolicy;
    try
    {
      // Creates and lays out every widget and sets English placeholder texts. The setText calls
      // that follow replace those texts with localized messages.
      initComponents();
      // Parses the creation time and installs all combo models; it also selects the default type,
      // which already runs one populate(null).
      initModels(backupSetCreationTimeInMillis);
      // The title depends on the mode: a null policy shows the new-policy text.
      titleLabel.setText(this.retentionPolicy == null ? UIResources.resources.getMessage("NEW_RETENTION_POLICY") : UIResources.resources.getMessage("RETENTION_POLICY"));
      nameLabel.setText(UIResources.resources.getMessage("NAME"));
      typeLabel.setText(UIResources.resources.getMessage("TYPE"));
      
      dailyParagraph.setText(UIResources.resources.getMessage("KEEP_RETENTION_FILES_FOR_THE_PAST"));
      dailyLabel.setText(UIResources.resources.getMessage("DAY_S"));
      
      weeklyParagraph.setText(UIResources.resources.getMessage("KEEP_RETENTION_FILES_ON"));
      sundayCheckBox.setText(UIResources.resources.getMessage("SUNDAY_SHORT_FORM"));
      mondayCheckBox.setText(UIResources.resources.getMessage("MONDAY_SHORT_FORM"));
      tuesdayCheckBox.setText(UIResources.resources.getMessage("TUESDAY_SHORT_FORM"));
      wednesdayCheckBox.setText(UIResources.resources.getMessage("WEDNESDAY_SHORT_FORM"));
      thursdayCheckBox.setText(UIResources.resources.getMessage("THURSDAY_SHORT_FORM"));
      fridayCheckBox.setText(UIResources.resources.getMessage("FRIDAY_SHORT_FORM"));
      saturdayCheckBox.setText(UIResources.resources.getMessage("SATURDAY_SHORT_FORM"));
      
      weeksForPastLabel.setText(UIResources.resources.getMessage("FOR_THE_PAST"));
      weeksLabel.setText(UIResources.resources.getMessage("WEEK_S"));
      
      monthlyParagraph.setText(UIResources.resources.getMessage("KEEP_RETENTION_FILES_ON"));
      monthlyDayRadio.setText(UIResources.resources.getMessage("DAY"));
      monthForPastLabel.setText(UIResources.resources.getMessage("OF_EACH_MONTH_FOR_THE_PAST"));
      monthsLabel.setText(UIResources.resources.getMessage("MONTH_S"));
      
      quarterlyParagraph.setText(UIResources.resources.getMessage("KEEP_RETENTION_FILES_ON"));
      quarterlyDayRadio.setText(UIResources.resources.getMessage("DAY"));
      ofTheseMonthsLabel.setText(UIResources.resources.getMessage("OF_THESE_MONTHS"));
      quartersForPastLabel.setText(UIResources.resources.getMessage("FOR_THE_PAST"));
      quartersLabel.setText(UIResources.resources.getMessage("QUARTER_S"));
      
      yearlyParagraph.setText(UIResources.resources.getMessage("KEEP_RETENTION_FILES_ON"));
      yearlyDayRadio.setText(UIResources.resources.getMessage("DAY"));
      yearlyOfLabel.setText(UIResources.resources.getMessage("OF"));
      yearsForPastLabel.setText(UIResources.resources.getMessage("FOR_THE_PAST"));
      yearsLabel.setText(UIResources.resources.getMessage("YEAR_S"));
      
      customParagraph.setText(UIResources.resources.getMessage("KEEP_RETENTION_FILES_ON"));
      customDayRadio.setText(UIResources.resources.getMessage("DAY"));
      customWeekOfYearLabel.setText(UIResources.resources.getMessage("OF"));
      customYearLabel.setText(UIResources.resources.getMessage("OF_YEAR"));
      // These length checks keep indexes 53 and 30 inside the arrays before their last entries are
      // relabeled.
      if ((this.weekOfYearOptions != null) && (this.weekOfYearOptions.length >= 54)) {
        this.weekOfYearOptions[53].setLabel(UIResources.resources.getMessage("LAST_WEEK"));
      }
      if ((this.dayOfMonthWithLastOptions != null) && (this.dayOfMonthWithLastOptions.length >= 31)) {
        this.dayOfMonthWithLastOptions[30].setLabel(UIResources.resources.getMessage("LAST"));
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // In edit mode this copies the policy into the controls. In create mode it regenerates the
    // default name for the selected type.
    populate(this.retentionPolicy);
  }
  
  /**
   * Prepares every combo model and the backup calendar. The creation time arrives as a decimal
   * string of epoch milliseconds.
   */
  private void initModels(String backupSetCreationTimeInMillis)
  {
    // Calendar field 1 is Calendar.YEAR, so this reads the current year from the calendar that
    // LogUtil supplies.
    int currentYear = LogUtil.getCalendar().get(1);
    // A null or non-numeric string makes parseLong throw; the empty catch then leaves
    // backupCalendar as LogUtil.getCalendar() created it.
    try
    {
      long timeInMillis = Long.parseLong(backupSetCreationTimeInMillis);
      this.backupCalendar.setTime(new Date(timeInMillis));
    }
    catch (Exception ex) {}
    // Custom years run from 2013 up to the current year plus 100.
    this.yearOptions = DayRange.createRange(2013, currentYear + 100, false);
    
    // Labels are built as the localized week word plus the number, giving 54 entries valued 1 to
    // 54. Index 53 is then relabeled as the last week.
    this.weekOfYearOptions = new DayRange[54];
    for (int index = 0; index < 54; index++) {
      this.weekOfYearOptions[index] = new DayRange(index + 1, new StringBuffer().append(UIResources.resources.getMessage("WEEK")).append(" ").append(Integer.toString(index + 1)).toString());
    }
    this.weekOfYearOptions[53].setLabel(UIResources.resources.getMessage("LAST_WEEK"));
    
    // Range for the monthly and quarterly day-of-month combos.
    this.dayOfMonthOptions = DayRange.createRange(1, 31, false);
    
    // Entry 30 holds value 31 and is relabeled as the last day. This array only serves index
    // lookups in populate.
    this.dayOfMonthWithLastOptions = DayRange.createRange(1, 31, false);
    this.dayOfMonthWithLastOptions[30].setLabel(UIResources.resources.getMessage("LAST"));
    
    // Each DefaultComboBoxModel built from an array starts with that array's first entry selected,
    // so combos begin on the smallest option.
    this.dailyCountCombo.setModel(new DefaultComboBoxModel(this.dayCountOptions));
    
    this.weekCountCombo.setModel(new DefaultComboBoxModel(this.weekCountOptions));
    
    // The monthly and quarterly day combos share this one array of DayRange objects.
    this.monthlyDayOfMonthCombo.setModel(new DefaultComboBoxModel(this.dayOfMonthOptions));
    this.monthlyWeekOrdinalCombo.setModel(new DefaultComboBoxModel(this.weekOfMonthOptions));
    this.monthlyWeekdayCombo.setModel(new DefaultComboBoxModel(this.weekdayOptions));
    this.monthCountCombo.setModel(new DefaultComboBoxModel(this.monthCountOptions));
    
    this.quarterMonthCombo.setModel(new DefaultComboBoxModel(this.quarterMonthOptions));
    this.quarterlyDayCombo.setModel(new DefaultComboBoxModel(this.dayOfMonthOptions));
    this.quarterlyWeekOrdinalCombo.setModel(new DefaultComboBoxModel(this.weekOfMonthOptions));
    this.quarterlyWeekdayCombo.setModel(new DefaultComboBoxModel(this.weekdayOptions));
    this.quarterCountCombo.setModel(new DefaultComboBoxModel(this.quarterCountOptions));
    
    // A fresh range for the yearly day combo.
    this.dayOfMonthOptions = DayRange.createRange(1, 31, false);
    this.yearlyMonthCombo.setModel(new DefaultComboBoxModel(this.monthOptions));
    this.yearlyDayCombo.setModel(new DefaultComboBoxModel(this.dayOfMonthOptions));
    this.yearlyWeekOrdinalCombo.setModel(new DefaultComboBoxModel(this.weekOfMonthOptions));
    this.yearlyWeekdayCombo.setModel(new DefaultComboBoxModel(this.weekdayOptions));
    this.yearlyWeekOfYearCombo.setModel(new DefaultComboBoxModel(this.weekOfYearOptions));
    this.yearlyWeekdayOfYearCombo.setModel(new DefaultComboBoxModel(this.dayOfWeekOptions));
    this.yearCountCombo.setModel(new DefaultComboBoxModel(this.yearCountOptions));
    
    // A fresh range for the custom day combo.
    this.dayOfMonthOptions = DayRange.createRange(1, 31, false);
    this.customMonthCombo.setModel(new DefaultComboBoxModel(this.monthOptions));
    this.customDayCombo.setModel(new DefaultComboBoxModel(this.dayOfMonthOptions));
    this.customWeekOrdinalCombo.setModel(new DefaultComboBoxModel(this.weekOfMonthOptions));
    this.customWeekdayCombo.setModel(new DefaultComboBoxModel(this.weekdayOptions));
    this.customWeekOfYearCombo.setModel(new DefaultComboBoxModel(this.weekOfYearOptions));
    this.customWeekdayOfYearCombo.setModel(new DefaultComboBoxModel(this.dayOfWeekOptions));
    // The yearly keep-count combo gets a new model with the same values here, which resets its
    // selection to the first entry.
    this.yearCountCombo.setModel(new DefaultComboBoxModel(this.yearCountOptions));
    this.customYearCombo.setModel(new DefaultComboBoxModel(this.yearOptions));
    // Starts the custom year on the current year. If the current year is missing from the range,
    // indexOf falls back to 0, which is 2013.
    this.customYearCombo.setSelectedIndex(indexOf(this.yearOptions, currentYear));
    
    this.typeCombo.setModel(new DefaultComboBoxModel(this.retentionTypes));
    // Only a new policy may pick its type; when editing, the stored type is selected by populate
    // and stays locked.
    this.typeCombo

      .setEnabled(this.retentionPolicy == null);
    // Selects DAILY, the first retention type.
    this.typeCombo.setSelectedIndex(0);
    
    
    // The explicit calls below apply visibility and enabled states once at startup, matching the
    // default radio selections made in initComponents, whether or not setting the model already
    // raised an item event.
    updateTypePanels();
    updateMonthlyEnabled();
    updateQuarterlyEnabled();
    updateYearlyEnabled();
    updateCustomEnabled();
  }
  
  /**
   * Enables the day-of-month combo when the Day radio is selected, and both week combos when the
   * week radio is selected. The two radios share buttonGroup3, so one set is enabled and the other
   * is not.
   */
  private void updateMonthlyEnabled()
  {
    this.monthlyDayOfMonthCombo.setEnabled(this.monthlyDayRadio.isSelected());
    this.monthlyWeekOrdinalCombo.setEnabled(this.monthlyWeekRadio.isSelected());
    this.monthlyWeekdayCombo.setEnabled(this.monthlyWeekRadio.isSelected());
  }
  
  /**
   * Same rule for the quarterly radios in buttonGroup4: the day combo follows quarterlyDayRadio
   * and both week combos follow quarterlyWeekOfMonthRadio.
   */
  private void updateQuarterlyEnabled()
  {
    this.quarterlyDayCombo.setEnabled(this.quarterlyDayRadio.isSelected());
    this.quarterlyWeekOrdinalCombo.setEnabled(this.quarterlyWeekOfMonthRadio.isSelected());
    this.quarterlyWeekdayCombo.setEnabled(this.quarterlyWeekOfMonthRadio.isSelected());
  }
  
  /**
   * Two levels of choice. The outer radios in buttonGroup1 pick month-of-year or week-of-year, and
   * the inner radios in buttonGroup5 pick an exact day or a week of the month inside the
   * month-of-year choice.
   */
  private void updateYearlyEnabled()
  {
    this.yearlyMonthCombo.setEnabled(this.yearlyMonthOfYearRadio.isSelected());
    this.yearlyWeekOfYearCombo.setEnabled(this.yearlyWeekOfYearRadio.isSelected());
    this.yearlyWeekdayOfYearCombo.setEnabled(this.yearlyWeekOfYearRadio.isSelected());
    this.yearlyOfLabel.setEnabled(this.yearlyWeekOfYearRadio.isSelected());
    
    // Inner controls are enabled only when the outer month-of-year radio is selected and, for
    // combos, their own inner radio too. For example, with week-of-year chosen, the day radio and
    // day combo are disabled even though the day radio stays selected, so the inner choice returns
    // when the user switches back.
    boolean monthSelected = this.yearlyMonthOfYearRadio.isSelected();
    this.jYearlyMonthOfYearSettingPanel.setEnabled(monthSelected);
    this.yearlyDayRadio.setEnabled(monthSelected);
    this.yearlyDayCombo.setEnabled((monthSelected) && (this.yearlyDayRadio.isSelected()));
    this.yearlyWeekOfMonthRadio.setEnabled(monthSelected);
    this.yearlyWeekOrdinalCombo.setEnabled((monthSelected) && (this.yearlyWeekOfMonthRadio

      .isSelected()));
    this.yearlyWeekdayCombo.setEnabled((monthSelected) && (this.yearlyWeekOfMonthRadio

      .isSelected()));
  }
  
  /**
   * Mirrors updateYearlyEnabled for the custom panel: buttonGroup2 holds the outer month-of-year
   * and week-of-year radios, and buttonGroup6 the inner day and week-of-month radios.
   */
  private void updateCustomEnabled()
  {
    this.customMonthCombo.setEnabled(this.customMonthOfYearRadio.isSelected());
    this.customWeekOfYearCombo.setEnabled(this.customWeekOfYearRadio.isSelected());
    this.customWeekdayOfYearCombo.setEnabled(this.customWeekOfYearRadio.isSelected());
    this.customWeekOfYearLabel.setEnabled(this.customWeekOfYearRadio.isSelected());
    
    // An inner control is enabled only when both the outer and the inner condition hold, as in the
    // yearly panel.
    boolean monthSelected = this.customMonthOfYearRadio.isSelected();
    this.jCustomMonthOfYearSettingPanel.setEnabled(monthSelected);
    this.customDayRadio.setEnabled(monthSelected);
    this.customDayCombo.setEnabled((monthSelected) && (this.customDayRadio.isSelected()));
    this.customWeekOfMonthRadio.setEnabled(monthSelected);
    this.customWeekOrdinalCombo.setEnabled((monthSelected) && (this.customWeekOfMonthRadio

      .isSelected()));
    this.customWeekdayCombo.setEnabled((monthSelected) && (this.customWeekOfMonthRadio

      .isSelected()));
  }
  
  /**
   * Runs at startup and whenever the type combo gets a new selection. It shows the one sub-panel
   * for the selected type code and hides the other five; their BorderLayout slots then take no
   * space. An unknown or missing code leaves visibility as it was.
   */
  private void updateTypePanels()
  {
    String typeName = "";
    // A missing or non-NamePair selection leaves typeName empty, which matches no branch below.
    try
    {
      Object comboItem = this.typeCombo.getSelectedItem();
      if ((comboItem instanceof NamePair)) {
        typeName = ((NamePair)comboItem).getName();
      }
    }
    catch (Exception ex) {}
    if ("DAILY".equals(typeName))
    {
      this.jDailyPanel.setVisible(true);
      this.jWeeklyPanel.setVisible(false);
      this.jMonthlyPanel.setVisible(false);
      this.jQuarterlyPanel.setVisible(false);
      this.jYearlyPanel.setVisible(false);
      this.jCustomPanel.setVisible(false);
    }
    else if ("WEEKLY".equals(typeName))
    {
      this.jDailyPanel.setVisible(false);
      this.jWeeklyPanel.setVisible(true);
      this.jMonthlyPanel.setVisible(false);
      this.jQuarterlyPanel.setVisible(false);
      this.jYearlyPanel.setVisible(false);
      this.jCustomPanel.setVisible(false);
    }
    else if ("MONTHLY".equals(typeName))
    {
      this.jDailyPanel.setVisible(false);
      this.jWeeklyPanel.setVisible(false);
      this.jMonthlyPanel.setVisible(true);
      this.jQuarterlyPanel.setVisible(false);
      this.jYearlyPanel.setVisible(false);
      this.jCustomPanel.setVisible(false);
    }
    else if ("QUARTERLY".equals(typeName))
    {
      this.jDailyPanel.setVisible(false);
      this.jWeeklyPanel.setVisible(false);
      this.jMonthlyPanel.setVisible(false);
      this.jQuarterlyPanel.setVisible(true);
      this.jYearlyPanel.setVisible(false);
      this.jCustomPanel.setVisible(false);
    }
    else if ("YEARLY".equals(typeName))
    {
      this.jDailyPanel.setVisible(false);
      this.jWeeklyPanel.setVisible(false);
      this.jMonthlyPanel.setVisible(false);
      this.jQuarterlyPanel.setVisible(false);
      this.jYearlyPanel.setVisible(true);
      this.jCustomPanel.setVisible(false);
    }
    else if ("CUSTOM".equals(typeName))
    {
      this.jDailyPanel.setVisible(false);
      this.jWeeklyPanel.setVisible(false);
      this.jMonthlyPanel.setVisible(false);
      this.jQuarterlyPanel.setVisible(false);
      this.jYearlyPanel.setVisible(false);
      this.jCustomPanel.setVisible(true);
    }
    // Proposes a default name for the newly chosen type, replacing whatever the name field held.
    // Inside populate the updating flag turns this into a no-op, which preserves a loaded policy's
    // name.
    populate(null);
    // Fires on every type change, including the selection populate makes when loading a policy.
    if (this.listener != null) {
      this.listener.fireEmpty(null);
    }
  }
  
  /**
   * Empty protected hook; nothing shown here calls it.
   */
  protected void onInit() {}
  
  /**
   * Returns the code, such as WEEKLY, of the selected type, or null when nothing or a non-NamePair
   * item is selected.
   */
  private String getSelectedTypeCode()
  {
    Object comboItem = this.typeCombo.getSelectedItem();
    if ((comboItem instanceof NamePair)) {
      return ((NamePair)comboItem).getName();
    }
    return null;
  }
  
  /**
   * Validates the form and writes it into the policy. Any validation failure is thrown as an
   * Exception whose message is a localized text ready to show. In edit mode the name and type are
   * written before the type-specific checks run, so a later date check that throws leaves them
   * already updated on the policy.
   */
  public final void save()
    throws Exception
  {
    // In edit mode this is the same object the caller holds, so the setters below change it
    // directly.
    AdvancedRetentionPolicy newPolicy = this.retentionPolicy;
    if (this.retentionPolicy == null) {
      newPolicy = new AdvancedRetentionPolicy();
    }
    // Surrounding spaces are removed first, so a name made only of spaces counts as blank.
    String name = this.nameField.getText().trim();
    if ((name == null) || ("".equals(name))) {
      throw new Exception(UIResources.resources.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));
    }
    // A new policy's id is passed too; when it is null, isNameUsed compares the name against every
    // existing policy.
    if (isNameUsed(newPolicy.getPolicyId(), name)) {
      throw new Exception(UIResources.resources.getMessage("THE_NAME_ALREADY_IN_USE"));
    }
    newPolicy.setPolicyName(name);
    
    // The stored type is the code name from the NamePair, not its localized label.
    String typeName = getSelectedTypeCode();
    newPolicy.setPolicyType(typeName);
    if ("DAILY".equals(typeName))
    {
      // Stays 0 when nothing is selected, so the stored count is 0 in that case.
      int days = 0;
      try
      {
        Object comboItem = this.dailyCountCombo.getSelectedItem();
        if ((comboItem instanceof DayRange)) {
          days = ((DayRange)comboItem).getValue();
        }
      }
      catch (Exception ex) {}
      newPolicy.setNumbersToKeep(days);
    }
    // Weekly keeps one flag per checked weekday plus the number of weeks; with no box checked
    // every flag is stored as false.
    if ("WEEKLY".equals(typeName))
    {
      newPolicy.setSunday(this.sundayCheckBox.isSelected());
      newPolicy.setMonday(this.mondayCheckBox.isSelected());
      newPolicy.setTuesday(this.tuesdayCheckBox.isSelected());
      newPolicy.setWednesday(this.wednesdayCheckBox.isSelected());
      newPolicy.setThursday(this.thursdayCheckBox.isSelected());
      newPolicy.setFriday(this.fridayCheckBox.isSelected());
      newPolicy.setSaturday(this.saturdayCheckBox.isSelected());
      int weeks = 0;
      try
      {
        Object comboItem = this.weekCountCombo.getSelectedItem();
        if ((comboItem instanceof DayRange)) {
          weeks = ((DayRange)comboItem).getValue();
        }
      }
      catch (Exception ex) {}
      newPolicy.setNumbersToKeep(weeks);
    }
    else if ("MONTHLY".equals(typeName))
    {
      // Read before the mode is known; it is only stored when the Day radio turns out to be
      // selected.
      int day = 0;
      try
      {
        Object comboItem = this.monthlyDayOfMonthCombo.getSelectedItem();
        if ((comboItem instanceof DayRange)) {
          day = ((DayRange)comboItem).getValue();
        }
      }
      catch (Exception ex) {}
      // Week-of-month mode stores two values: the weekday code (1 to 9) in the day field and the
      // week ordinal (1 to 6) in the week field. For example, second Friday gives setDay(6) and
      // setWeek(2).
      if (this.monthlyWeekRadio.isSelected())
      {
        newPolicy.setDateType("WEEK_OF_MONTH");
        int weekday = 0;
        try
        {
          Object comboItem = this.monthlyWeekdayCombo.getSelectedItem();
          if ((comboItem instanceof DayRange)) {
            weekday = ((DayRange)comboItem).getValue();
          }
        }
        catch (Exception ex) {}
        // A value of 0 means no selection; the policy's previous day or week is then kept as it
        // was.
        if (weekday > 0) {
          try
          {
            newPolicy.setDay(weekday);
          }
          catch (NumberFormatException ex) {}
        }
        int week = 0;
        try
        {
          Object comboItem = this.monthlyWeekOrdinalCombo.getSelectedItem();
          if ((comboItem instanceof DayRange)) {
            week = ((DayRange)comboItem).getValue();
          }
        }
        catch (Exception ex) {}
        if (week > 0) {
          try
          {
            newPolicy.setWeek(week);
          }
          catch (NumberFormatException ex) {}
        }
      }
      else if (this.monthlyDayRadio.isSelected())
      {
        // EXACT mode stores the day of the month (1 to 31) in the day field.
        newPolicy.setDateType("EXACT");
        newPolicy.setDay(day);
      }
      int months = 0;
      try
      {
        Object comboItem = this.monthCountCombo.getSelectedItem();
        if ((comboItem instanceof DayRange)) {
          months = ((DayRange)comboItem).getValue();
        }
      }
      catch (Exception ex) {}
      newPolicy.setNumbersToKeep(months);
    }
    else if ("QUARTERLY".equals(typeName))
    {
      // Stores which month of each quarter applies (1 to 3), before the day settings are read.
      Object comboItem = this.quarterMonthCombo.getSelectedItem();
      if ((comboItem instanceof DayRange)) {
        newPolicy.setMonth(((DayRange)comboItem).getValue());
      }
      int day = 0;
      try
      {
        comboItem = this.quarterlyDayCombo.getSelectedItem();
        if ((comboItem instanceof DayRange)) {
          day = ((DayRange)comboItem).getValue();
        }
      }
      catch (Exception ex) {}
      // Quarterly uses the same day and week encoding as monthly, only on the chosen month of each
      // quarter.
      if (this.quarterlyWeekOfMonthRadio.isSelected())
      {
        newPolicy.setDateType("WEEK_OF_MONTH");
        int weekday = 0;
        try
        {
          comboItem = this.quarterlyWeekdayCombo.getSelectedItem();
          if ((comboItem instanceof DayRange)) {
            weekday = ((DayRange)comboItem).getValue();
          }
        }
        catch (Exception ex) {}
        if (weekday > 0) {
          try
          {
            newPolicy.setDay(weekday);
          }
          catch (NumberFormatException ex) {}
        }
        int week = 0;
        try
        {
          comboItem = this.quarterlyWeekOrdinalCombo.getSelectedItem();
          if ((comboItem instanceof DayRange)) {
            week = ((DayRange)comboItem).getValue();
          }
        }
        catch (Exception ex) {}
        if (week > 0) {
          try
          {
            newPolicy.setWeek(week);
          }
          catch (NumberFormatException ex) {}
        }
      }
      else if (this.quarterlyDayRadio.isSelected())
      {
        newPolicy.setDateType("EXACT");
        newPolicy.setDay(day);
      }
      // Stays 0 when no count is selected.
      int quarters = 0;
      try
      {
        comboItem = this.quarterCountCombo.getSelectedItem();
        if ((comboItem instanceof DayRange)) {
          quarters = ((DayRange)comboItem).getValue();
        }
      }
      catch (Exception ex) {}
      newPolicy.setNumbersToKeep(quarters);
    }
    else if ("YEARLY".equals(typeName))
    {
      // The -1 year argument is not used by the method body.
      applyYearlySettings(newPolicy, -1);
    }
    else if ("CUSTOM".equals(typeName))
    {
      // Custom also checks the chosen date against the backup set creation time and can throw.
      applyCustomSettings(newPolicy);
    }
    // A create hands the new policy to the listener; an edit only signals, since the caller
    // already holds the changed object.
    if (this.listener != null) {
      if (this.retentionPolicy == null) {
        this.listener.fireValueChanged(newPolicy);
      } else {
        this.listener.fireStarted();
      }
    }
  }
  
  /**
   * Tells the listener about a change, but only in edit mode; a new policy is reported by save
   * instead.
   */
  protected final void notifyListener()
  {
    if ((this.listener != null) && (this.retentionPolicy != null)) {
      this.listener.fireStarted();
    }
  }
  
  /**
   * Returns true when some other policy in the list already has exactly this name. The entry whose
   * id equals policyId is skipped, so an edited policy may keep its own name. The match is
   * case-sensitive: Daily and daily do not clash. A null list or a null or empty name returns
   * false.
   */
  private boolean isNameUsed(String policyId, String policyName)
  {
    ArrayList<AdvancedRetentionPolicy> policies = this.policies;
    if ((policies != null) && (policyName != null) && (!"".equals(policyName))) {
      for (AdvancedRetentionPolicy policy : policies) {
        // With a null policyId this condition is always true, so every entry is compared.
        if ((policyId == null) || (!policyId.equals(policy.getPolicyId())))
        {
          if (policyName.equals(policy.getPolicyName())) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Writes the keep count and the yearly date into newPolicy and returns true, or throws
   * INVALID_DATE. The selectedYear parameter is not read. The exact-day mode builds a calendar
   * through LogUtil as a validity test; the other modes return before that test.
   */
  private boolean applyYearlySettings(AdvancedRetentionPolicy newPolicy, int selectedYear)
    throws Exception
  {
    Calendar cal = null;
    
    // Stays 0 when no count is selected, and is written before any date check can throw.
    int keep = 0;
    try
    {
      Object comboItem = this.yearCountCombo.getSelectedItem();
      if ((comboItem instanceof DayRange)) {
        keep = ((DayRange)comboItem).getValue();
      }
    }
    catch (Exception ex) {}
    newPolicy.setNumbersToKeep(keep);
    // Month-of-year mode: the month is stored first, then one of the two inner modes adds the day
    // or the week and weekday.
    if (this.yearlyMonthOfYearRadio.isSelected())
    {
      // Falls back to January when the month combo holds no DayRange, and in that case setMonth is
      // not called.
      int month = 1;
      Object comboItem = this.yearlyMonthCombo.getSelectedItem();
      if ((comboItem instanceof DayRange))
      {
        month = ((DayRange)comboItem).getValue();
        newPolicy.setMonth(month);
      }
      if (this.yearlyDayRadio.isSelected())
      {
        newPolicy.setDateType("EXACT");
        // 32 marks no day selected. It lies outside 1 to 31, so the February check below can tell
        // a missing day from a real one.
        int day = 32;
        comboItem = this.yearlyDayCombo.getSelectedItem();
        if ((comboItem instanceof DayRange))
        {
          day = ((DayRange)comboItem).getValue();
          newPolicy.setDay(day);
        }
        // Months other than February are validated by asking LogUtil for a calendar with year -1.
        // If it gives back null, the check at the end throws INVALID_DATE.
        if (month != 2) {
          cal = LogUtil.getCalendar(-1, month, day);
        } else if ((day <= 0) || ((day != 32) && (day > 29))) {
          throw new Exception(UIResources.resources.getMessage("INVALID_DATE"));
        } else {
          return true;
        }
      }
      else if (this.yearlyWeekOfMonthRadio.isSelected())
      {
        // Stores the ordinal (1 to 6) in the week field and the weekday code (1 to 9) in the day
        // field, with no date check.
        newPolicy.setDateType("WEEK_OF_MONTH");
        
        comboItem = this.yearlyWeekOrdinalCombo.getSelectedItem();
        if ((comboItem instanceof DayRange)) {
          newPolicy.setWeek(((DayRange)comboItem).getValue());
        }
        comboItem = this.yearlyWeekdayCombo.getSelectedItem();
        if ((comboItem instanceof DayRange)) {
          newPolicy.setDay(((DayRange)comboItem).getValue());
        }
        return true;
      }
    }
    else if (this.yearlyWeekOfYearRadio.isSelected())
    {
      // Week-of-year mode stores the week number (1 to 54, 54 meaning last) and a day of the week
      // (1 to 7), with no date check.
      newPolicy.setDateType("WEEK_OF_YEAR");
      Object comboItem = this.yearlyWeekOfYearCombo.getSelectedItem();
      if ((comboItem instanceof DayRange)) {
        newPolicy.setWeek(((DayRange)comboItem).getValue());
      }
      comboItem = this.yearlyWeekdayOfYearCombo.getSelectedItem();
      if ((comboItem instanceof DayRange)) {
        newPolicy.setDay(((DayRange)comboItem).getValue());
      }
      return true;
    }
    // Only the non-February exact-day path gets here with a possibly set calendar. It also gets
    // here with cal still null when neither inner radio is selected, and then throws.
    if (cal == null) {
      throw new Exception(UIResources.resources.getMessage("INVALID_DATE"));
    }
    return true;
  }
  
  /**
   * Writes a one-time date: the year is required, and the date must not fall before the backup
   * set's creation. Returns true or throws with a localized message. For example, a chosen year
   * one below the creation year fails at the first check, while the same year as the creation year
   * passes it and is then compared by full time.
   */
  private boolean applyCustomSettings(AdvancedRetentionPolicy newPolicy)
    throws Exception
  {
    // Remains -1 when the year combo holds no DayRange; the comparison just below then throws,
    // because -1 is below any calendar year.
    int selectedYear = -1;
    try
    {
      Object comboItem = this.customYearCombo.getSelectedItem();
      if ((comboItem instanceof DayRange)) {
        selectedYear = ((DayRange)comboItem).getValue();
      }
    }
    catch (Exception ex)
    {
      throw new Exception(UIResources.resources.getMessage("INVALID_YEAR"));
    }
    // Year-level check against Calendar.YEAR of the creation time. It runs before anything else is
    // written, so a too-early year leaves the policy's date fields untouched.
    if (selectedYear < this.backupCalendar.get(1)) {
      throw new Exception(UIResources.resources.getMessage("DATE_CANNOT_BE_PRIOR_TO_BACKUP_SET_CREATION"));
    }
    // The year is stored before the month and day are checked, so a later INVALID_DATE still
    // leaves the new year on the policy.
    newPolicy.setYear(selectedYear);
    Calendar cal = null;
    if (this.customMonthOfYearRadio.isSelected())
    {
      // Defaults to January when no month is selected, without calling setMonth.
      int month = 1;
      Object comboItem = this.customMonthCombo.getSelectedItem();
      if ((comboItem instanceof DayRange))
      {
        month = ((DayRange)comboItem).getValue();
        newPolicy.setMonth(month);
      }
      if (this.customDayRadio.isSelected())
      {
        newPolicy.setDateType("EXACT");
        // 32 marks no day selected, as in the yearly case.
        int day = 32;
        comboItem = this.customDayCombo.getSelectedItem();
        if ((comboItem instanceof DayRange))
        {
          day = ((DayRange)comboItem).getValue();
          newPolicy.setDay(day);
        }
        // This February rule applies only when the year is -1, which the year check above has
        // already turned into an exception.
        if ((selectedYear == -1) && (month == 2))
        {
          if ((day > 0) && ((day == 32) || (day <= 29))) {
            return true;
          }
          throw new Exception(UIResources.resources.getMessage("INVALID_DATE"));
        }
        // For a known year, LogUtil builds the concrete date. A null result is turned into
        // INVALID_DATE below.
        cal = LogUtil.getCalendar(selectedYear, month, day);
      }
      else if (this.customWeekOfMonthRadio.isSelected())
      {
        newPolicy.setDateType("WEEK_OF_MONTH");
        // Defaults 6 and 9 are the last entries of weekOfMonthOptions and weekdayOptions, meaning
        // last week and weekend, and are used when the combos hold no DayRange.
        int week = 6;
        comboItem = this.customWeekOrdinalCombo.getSelectedItem();
        if ((comboItem instanceof DayRange))
        {
          week = ((DayRange)comboItem).getValue();
          newPolicy.setWeek(week);
        }
        int day = 9;
        comboItem = this.customWeekdayCombo.getSelectedItem();
        if ((comboItem instanceof DayRange))
        {
          day = ((DayRange)comboItem).getValue();
          newPolicy.setDay(day);
        }
        if (selectedYear == -1) {
          return true;
        }
        // Asks LogUtil for the date of that week ordinal and weekday code in the chosen month and
        // year.
        cal = LogUtil.getCalendar(selectedYear, month, week, day);
      }
    }
    else if (this.customWeekOfYearRadio.isSelected())
    {
      newPolicy.setDateType("WEEK_OF_YEAR");
      // Defaults of week 2 and weekday 1 apply only when the combos hold no DayRange; in that case
      // nothing is written to the policy for them.
      int week = 2;
      Object comboItem = this.customWeekOfYearCombo.getSelectedItem();
      if ((comboItem instanceof DayRange))
      {
        week = ((DayRange)comboItem).getValue();
        newPolicy.setWeek(week);
      }
      int day = 1;
      comboItem = this.customWeekdayOfYearCombo.getSelectedItem();
      if ((comboItem instanceof DayRange))
      {
        day = ((DayRange)comboItem).getValue();
        newPolicy.setDay(day);
      }
      if (selectedYear == -1) {
        return true;
      }
      // LogUtil turns the year, week number and weekday into a concrete calendar.
      cal = LogUtil.getWeekCalendar(selectedYear, week, day);
    }
    // Reached with cal still null when neither outer radio is selected, or when LogUtil gave no
    // calendar.
    if (cal == null) {
      throw new Exception(UIResources.resources.getMessage("INVALID_DATE"));
    }
    if (selectedYear == -1) {
      return true;
    }
    // Fields 10, 12, 13 and 14 are Calendar.HOUR, MINUTE, SECOND and MILLISECOND. Setting them to
    // zero on both calendars keeps those parts from deciding the comparison below.
    cal.set(10, 0);
    cal.set(12, 0);
    cal.set(13, 0);
    cal.set(14, 0);
    // This changes the shared backupCalendar field, so the change stays after this call. Repeating
    // it on a later save gives the same values.
    this.backupCalendar.set(10, 0);
    this.backupCalendar.set(12, 0);
    this.backupCalendar.set(13, 0);
    this.backupCalendar.set(14, 0);
    // A date strictly earlier than the creation time fails; an equal time passes.
    if (cal.getTime().getTime() < this.backupCalendar.getTime().getTime()) {
      throw new Exception(UIResources.resources.getMessage("DATE_CANNOT_BE_PRIOR_TO_BACKUP_SET_CREATION"));
    }
    return true;
  }
  
  /**
   * Copies a policy into the controls. With null it only proposes a free default name for the
   * selected type. Every branch first sets the radio that decides the mode, then the combos, then
   * refreshes the enabled states.
   */
  private void populate(AdvancedRetentionPolicy retentionPolicy)
  {
    // Selecting the type below fires typeCombo's item listener, which reaches updateTypePanels and
    // then populate(null). This early return stops that inner call from replacing the name just
    // loaded.
    if (this.updating) {
      return;
    }
    try
    {
      this.updating = true;
      if (retentionPolicy == null)
      {
        // Propose the first default name for the selected type that is not taken yet
        String typeCode = getSelectedTypeCode();
        int suffix = 2;
        String name = BackupSetActions.buildRetentionPolicyName(typeCode, 1);
        // Tries suffix 1, then 2, 3 and so on until a name is free. If the names for 1 and 2 are
        // taken, the loop builds 2, then 3, stops, and suffix is left at 4.
        while (isNameUsed(null, name)) {
          name = BackupSetActions.buildRetentionPolicyName(typeCode, suffix++);
        }
        this.nameField.setText(name);
        // The finally block still clears the updating flag on this early return.
        return;
      }
      this.nameField.setText(retentionPolicy.getPolicyName());
      
      String typeCode = retentionPolicy.getPolicyType();
      // An unknown type code makes findByName return some index that is passed straight to
      // setSelectedIndex. The type-specific branches below then match none and only the name is
      // filled.
      int typeIndex = NamePair.findByName(this.retentionTypes, typeCode);
      // This selection triggers updateTypePanels, which shows the matching sub-panel; its own
      // populate(null) call returns at once because updating is set.
      this.typeCombo.setSelectedIndex(typeIndex);
      if ("DAILY".equals(typeCode))
      {
        int days = retentionPolicy.getNumbersToKeep();
        // The count is looked up by value, so a stored count missing from dayCountOptions shows as
        // the first entry.
        this.dailyCountCombo.setSelectedIndex(indexOf(this.dayCountOptions, days));
      }
      else if ("WEEKLY".equals(typeCode))
      {
        this.sundayCheckBox.setSelected(retentionPolicy.isSunday());
        this.mondayCheckBox.setSelected(retentionPolicy.isMonday());
        this.tuesdayCheckBox.setSelected(retentionPolicy.isTuesday());
        this.wednesdayCheckBox.setSelected(retentionPolicy.isWednesday());
        this.thursdayCheckBox.setSelected(retentionPolicy.isThursday());
        this.fridayCheckBox.setSelected(retentionPolicy.isFriday());
        this.saturdayCheckBox.setSelected(retentionPolicy.isSaturday());
        int weeks = retentionPolicy.getNumbersToKeep();
        this.weekCountCombo.setSelectedIndex(indexOf(this.weekCountOptions, weeks));
      }
      else if ("MONTHLY".equals(typeCode))
      {
        // Any date type other than EXACT, including null, is loaded as week-of-month.
        if ("EXACT".equals(retentionPolicy.getDateType()))
        {
          this.monthlyDayRadio.setSelected(true);
          int day = retentionPolicy.getDay();
          // Looks the day up in dayOfMonthWithLastOptions although the combo shows
          // dayOfMonthOptions. Both are the same 1-to-31 range, so the index matches.
          this.monthlyDayOfMonthCombo.setSelectedIndex(indexOf(this.dayOfMonthWithLastOptions, day));
        }
        else
        {
          this.monthlyWeekRadio.setSelected(true);
          int weekday = retentionPolicy.getDay();
          // In week mode the day field holds the weekday code (1 to 9), so it is looked up in
          // weekdayOptions.
          this.monthlyWeekdayCombo.setSelectedIndex(indexOf(this.weekdayOptions, weekday));
          int week = retentionPolicy.getWeek();
          this.monthlyWeekOrdinalCombo.setSelectedIndex(indexOf(this.weekOfMonthOptions, week));
        }
        int months = retentionPolicy.getNumbersToKeep();
        this.monthCountCombo.setSelectedIndex(indexOf(this.monthCountOptions, months));
        // Radio setSelected does not fire the ActionListeners, so the enabled states are refreshed
        // by hand.
        updateMonthlyEnabled();
      }
      else if ("QUARTERLY".equals(typeCode))
      {
        // The stored month is the position within the quarter (1 to 3) and is looked up by value.
        int month = retentionPolicy.getMonth();
        this.quarterMonthCombo.setSelectedIndex(indexOf(this.quarterMonthOptions, month));
        if ("EXACT".equals(retentionPolicy.getDateType()))
        {
          this.quarterlyDayRadio.setSelected(true);
          int day = retentionPolicy.getDay();
          this.quarterlyDayCombo.setSelectedIndex(indexOf(this.dayOfMonthWithLastOptions, day));
        }
        else
        {
          this.quarterlyWeekOfMonthRadio.setSelected(true);
          int weekday = retentionPolicy.getDay();
          this.quarterlyWeekdayCombo.setSelectedIndex(indexOf(this.weekdayOptions, weekday));
          int week = retentionPolicy.getWeek();
          this.quarterlyWeekOrdinalCombo.setSelectedIndex(indexOf(this.weekOfMonthOptions, week));
        }
        int quarters = retentionPolicy.getNumbersToKeep();
        this.quarterCountCombo.setSelectedIndex(indexOf(this.quarterCountOptions, quarters));
        updateQuarterlyEnabled();
      }
      else if ("YEARLY".equals(typeCode))
      {
        // The yearly and custom branches select combos by index, not by value, so each stored
        // number is clamped into its list's range first. A missing or zero value becomes 1.
        int day = retentionPolicy.getDay();
        if (day <= 0) {
          day = 1;
        }
        int week = retentionPolicy.getWeek();
        if (week <= 0) {
          week = 1;
        }
        int month = retentionPolicy.getMonth();
        if (month <= 0) {
          month = 1;
        }
        // Month is clamped to 1 to 12; for example a stored 13 shows as December.
        if (month > 12) {
          month = 12;
        }
        String dateType = retentionPolicy.getDateType();
        // The month is set whatever the date type, so it is ready if the user switches to
        // month-of-year mode.
        this.yearlyMonthCombo.setSelectedIndex(month - 1);
        if ("EXACT".equals(dateType))
        {
          this.yearlyMonthOfYearRadio.setSelected(true);
          this.yearlyDayRadio.setSelected(true);
          // A day above 31 is clamped to 31, then index day - 1 picks it from the 1-to-31 range.
          if (day > 31) {
            day = 31;
          }
          this.yearlyDayCombo.setSelectedIndex(day - 1);
        }
        else if ("WEEK_OF_MONTH".equals(dateType))
        {
          this.yearlyMonthOfYearRadio.setSelected(true);
          this.yearlyWeekOfMonthRadio.setSelected(true);
          // Clamped to the six week ordinals and the nine weekday codes, then converted to
          // zero-based indexes.
          if (week > 6) {
            week = 6;
          }
          this.yearlyWeekOrdinalCombo.setSelectedIndex(week - 1);
          if (day > 9) {
            day = 9;
          }
          this.yearlyWeekdayCombo.setSelectedIndex(day - 1);
        }
        else
        {
          // Any other date type, including null or WEEK_OF_YEAR, selects week-of-year mode. The
          // week is clamped to 54 and the day to 7.
          this.yearlyWeekOfYearRadio.setSelected(true);
          if (week > 54) {
            week = 54;
          }
          this.yearlyWeekOfYearCombo.setSelectedIndex(week - 1);
          if (day > 7) {
            day = 7;
          }
          this.yearlyWeekdayOfYearCombo.setSelectedIndex(day - 1);
        }
        // The keep count is looked up by value and falls back to the first entry if it is not
        // listed.
        int years = retentionPolicy.getNumbersToKeep();
        this.yearCountCombo.setSelectedIndex(indexOf(this.yearCountOptions, years));
        updateYearlyEnabled();
      }
      else if ("CUSTOM".equals(typeCode))
      {
        // A year outside yearOptions shows as the first entry, 2013.
        int selectedYear = retentionPolicy.getYear();
        this.customYearCombo.setSelectedIndex(indexOf(this.yearOptions, selectedYear));
        int day = retentionPolicy.getDay();
        if (day <= 0) {
          day = 1;
        }
        int week = retentionPolicy.getWeek();
        if (week <= 0) {
          week = 1;
        }
        int month = retentionPolicy.getMonth();
        if (month <= 0) {
          month = 1;
        }
        if (month > 12) {
          month = 12;
        }
        String dateType = retentionPolicy.getDateType();
        // The custom branch repeats the yearly clamping, so the same stored numbers select the
        // same entries.
        this.customMonthCombo.setSelectedIndex(month - 1);
        if ("EXACT".equals(dateType))
        {
          this.customMonthOfYearRadio.setSelected(true);
          this.customDayRadio.setSelected(true);
          if (day > 31) {
            day = 31;
          }
          this.customDayCombo.setSelectedIndex(day - 1);
        }
        else if ("WEEK_OF_MONTH".equals(dateType))
        {
          this.customMonthOfYearRadio.setSelected(true);
          this.customWeekOfMonthRadio.setSelected(true);
          if (week > 6) {
            week = 6;
          }
          this.customWeekOrdinalCombo.setSelectedIndex(week - 1);
          if (day > 9) {
            day = 9;
          }
          this.customWeekdayCombo.setSelectedIndex(day - 1);
        }
        else
        {
          this.customWeekOfYearRadio.setSelected(true);
          if (week > 54) {
            week = 54;
          }
          this.customWeekOfYearCombo.setSelectedIndex(week - 1);
          if (day > 7) {
            day = 7;
          }
          this.customWeekdayOfYearCombo.setSelectedIndex(day - 1);
        }
        // Unlike the yearly branch, the custom branch loads no keep count.
        updateCustomEnabled();
      }
    }
    finally
    {
      // Cleared in finally so an exception while loading cannot leave populate blocked for good.
      this.updating = false;
    }
  }
  
  /**
   * Finds the position of a value in an option array and maps not found (-1) to 0. This keeps
   * setSelectedIndex in range and makes unlisted values show as the first option.
   */
  private static int indexOf(DayRange[] days, int value)
  {
    int index = DayRange.indexOf(days, value);
    if (index == -1) {
      index = 0;
    }
    return index;
  }
  
  /**
   * Opens this panel inside a popup, passing the owner controller and this form.
   */
  public final void showPopup()
  {
    JBSetRetentionPolicyItemPopupPanel popup = new JBSetRetentionPolicyItemPopupPanel(this.owner, this);
    popup.showPopup();
  }
  
  /**
   * Creates every widget and nests the panels. Placeholder English texts are set here, and the
   * constructor then replaces them with localized messages. Default radio selections are made here
   * as well; initModels reads them when it first sets the enabled states.
   */
  private void initComponents()
  {
    // Six groups of mutually exclusive radios: 1 and 5 are the yearly outer and inner choices, 2
    // and 6 the custom ones, 3 monthly and 4 quarterly.
    this.buttonGroup1 = new ButtonGroup();
    this.buttonGroup2 = new ButtonGroup();
    this.buttonGroup3 = new ButtonGroup();
    this.buttonGroup4 = new ButtonGroup();
    this.buttonGroup5 = new ButtonGroup();
    this.buttonGroup6 = new ButtonGroup();
    this.scrollPane = new JIxdariaScrollPane();
    this.scrollContentPanel = new JIxdariaScrollablePanel();
    this.wrapperPanel = new JFixedWidthPanel();
    this.jRetentionPolicyPanel = new JPanel();
    this.titleLabel = new JSubTitleLabel();
    this.jRetentionPolicyContentPanel = new JPanel();
    this.jRetentionNameTypePanel = new JPanel();
    this.jRetentionNamePanel = new JPanel();
    this.nameLabel = new JIxdariaTextLabel();
    this.nameField = new JIxdariaTextField();
    this.jRetentionTypePanel = new JPanel();
    this.typeLabel = new JIxdariaTextLabel();
    this.typeCombo = new JIxdariaComboBox();
    this.jTypeSpecificPanel = new JPanel();
    this.jDailyWeeklyMonthlyPanel = new JPanel();
    this.jDailyPanel = new JPanel();
    this.dailyParagraph = new JIxdariaTextParagraph();
    this.dailyCountCombo = new JIxdariaComboBox();
    this.dailyLabel = new JIxdariaTextLabel();
    this.jWeeklyPanel = new JPanel();
    this.weeklyParagraph = new JIxdariaTextParagraph();
    this.jKeepDayOfWeekPanel = new JPanel();
    this.sundayCheckBox = new JIxdariaCheckBox();
    this.mondayCheckBox = new JIxdariaCheckBox();
    this.tuesdayCheckBox = new JIxdariaCheckBox();
    this.wednesdayCheckBox = new JIxdariaCheckBox();
    this.thursdayCheckBox = new JIxdariaCheckBox();
    this.fridayCheckBox = new JIxdariaCheckBox();
    this.saturdayCheckBox = new JIxdariaCheckBox();
    // Has no minimum or preferred width and a maximum of 32767, so in the weekday row it takes up
    // spare width and keeps the checkboxes packed to the left.
    this.filler3 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
    
    this.jNumOfWeeksToKeepPanel = new JPanel();
    this.weeksForPastLabel = new JIxdariaTextLabel();
    this.weekCountCombo = new JIxdariaComboBox();
    this.weeksLabel = new JIxdariaTextLabel();
    this.jMonthlyPanel = new JPanel();
    this.monthlyParagraph = new JIxdariaTextParagraph();
    this.jKeepDayOfMonthPanel = new JPanel();
    this.jMonthlyDayOfMonthPanel = new JPanel();
    this.monthlyDayRadio = new JIxdariaRadioButton();
    this.monthlyDayOfMonthCombo = new JIxdariaComboBox();
    this.jMonthlyDayOfWeekPanel = new JPanel();
    this.monthlyWeekdayCombo = new JIxdariaComboBox();
    this.monthlyWeekOrdinalCombo = new JIxdariaComboBox();
    this.monthlyWeekRadio = new JIxdariaRadioButton();
    this.jNumOfMonthsToKeepPanel = new JPanel();
    this.monthForPastLabel = new JIxdariaTextLabel();
    this.monthCountCombo = new JIxdariaComboBox();
    this.monthsLabel = new JIxdariaTextLabel();
    this.jQuarterlyYearlyCustomPanel = new JPanel();
    this.jQuarterlyPanel = new JPanel();
    this.jQuarterlyDayOfMonthPanel = new JPanel();
    this.quarterlyParagraph = new JIxdariaTextParagraph();
    this.jQuarterlyDayOfMonthWeekPanel = new JPanel();
    this.quarterlyWeekOfMonthRadio = new JIxdariaRadioButton();
    this.quarterlyWeekOrdinalCombo = new JIxdariaComboBox();
    this.quarterlyWeekdayCombo = new JIxdariaComboBox();
    this.jQuarterlyDayOfMonthDayPanel = new JPanel();
    this.quarterlyDayRadio = new JIxdariaRadioButton();
    this.quarterlyDayCombo = new JIxdariaComboBox();
    this.jQuarterlyMonthPanel = new JPanel();
    this.ofTheseMonthsLabel = new JIxdariaTextLabel();
    this.quarterMonthCombo = new JIxdariaComboBox();
    this.jNumOfQuartersToKeepPanel = new JPanel();
    this.quartersForPastLabel = new JIxdariaTextLabel();
    this.quarterCountCombo = new JIxdariaComboBox();
    this.quartersLabel = new JIxdariaTextLabel();
    this.jYearlyPanel = new JPanel();
    this.yearlyParagraph = new JIxdariaTextParagraph();
    this.jYearlySettingPanel = new JPanel();
    this.yearlyMonthOfYearRadio = new JIxdariaRadioButton();
    this.yearlyMonthCombo = new JIxdariaComboBox();
    this.jYearlyMonthOfYearSettingPanel = new JPanel();
    this.jYearlyMonthOfYearDayPanel = new JPanel();
    this.yearlyDayRadio = new JIxdariaRadioButton();
    this.yearlyDayCombo = new JIxdariaComboBox();
    this.jYearlyMonthPanel = new JPanel();
    this.yearlyWeekOfMonthRadio = new JIxdariaRadioButton();
    this.yearlyWeekOrdinalCombo = new JIxdariaComboBox();
    this.yearlyWeekdayCombo = new JIxdariaComboBox();
    this.yearlyWeekOfYearRadio = new JIxdariaRadioButton();
    this.jYearlyWeekOfYearSettingPanel = new JPanel();
    this.yearlyWeekOfYearCombo = new JIxdariaComboBox();
    this.yearlyOfLabel = new JIxdariaTextLabel();
    this.yearlyWeekdayOfYearCombo = new JIxdariaComboBox();
    this.jNumOfYearsToKeepPanel = new JPanel();
    this.yearsForPastLabel = new JIxdariaTextLabel();
    this.yearCountCombo = new JIxdariaComboBox();
    this.yearsLabel = new JIxdariaTextLabel();
    this.jCustomPanel = new JPanel();
    this.customParagraph = new JIxdariaTextParagraph();
    this.jCustomSettingPanel = new JPanel();
    this.customMonthOfYearRadio = new JIxdariaRadioButton();
    this.customMonthCombo = new JIxdariaComboBox();
    this.jCustomMonthOfYearSettingPanel = new JPanel();
    this.jCustomMonthOfYearDayPanel = new JPanel();
    this.customDayRadio = new JIxdariaRadioButton();
    this.customDayCombo = new JIxdariaComboBox();
    this.jCustomMonthPanel = new JPanel();
    this.customWeekOfMonthRadio = new JIxdariaRadioButton();
    this.customWeekOrdinalCombo = new JIxdariaComboBox();
    this.customWeekdayCombo = new JIxdariaComboBox();
    this.customWeekOfYearRadio = new JIxdariaRadioButton();
    this.jCustomWeekOfYearSettingPanel = new JPanel();
    this.customWeekOfYearCombo = new JIxdariaComboBox();
    this.customWeekOfYearLabel = new JIxdariaTextLabel();
    this.customWeekdayOfYearCombo = new JIxdariaComboBox();
    this.jCustomYearsPanel = new JPanel();
    this.customYearLabel = new JIxdariaTextLabel();
    this.customYearCombo = new JIxdariaComboBox();
    
    
    setOpaque(false);
    



    setLayout(new BorderLayout());
    











    // Policy 31 is ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, so the form only scrolls
    // vertically.
    this.scrollPane.setHorizontalScrollBarPolicy(31);
    






    this.scrollPane.setWheelScrollingEnabled(false);
    





    // The content panel centres the fixed-width wrapper; see the constraints at the end of this
    // method.
    this.scrollContentPanel.setLayout(new GridBagLayout());
    









    // Empty border with 32 pixels of top space and 50 of bottom space around the form.
    this.wrapperPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 50, 0));
    
    this.wrapperPanel.setLayout(new BorderLayout());
    
    this.jRetentionPolicyPanel.setOpaque(false);
    
    this.jRetentionPolicyPanel.setLayout(new BorderLayout(0, 14));
    


    this.titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
    // Placeholder; the constructor sets the localized title for the mode.
    this.titleLabel.setText("Retention Policy");
    this.jRetentionPolicyPanel.add(this.titleLabel, "North");
    
    this.jRetentionPolicyContentPanel.setOpaque(false);
    
    this.jRetentionPolicyContentPanel.setLayout(new BorderLayout(0, 15));
    
    this.jRetentionNameTypePanel.setOpaque(false);
    
    this.jRetentionNameTypePanel.setLayout(new BorderLayout(0, 15));
    
    this.jRetentionNamePanel.setOpaque(false);
    GridBagLayout gridBagLayout = new GridBagLayout();
    // rowHeights {0, 4, 0} sets up a layout used throughout: widgets sit in rows 0 and 2, and row
    // 1 is a 4-pixel gap. In the same way, columnWidths {0, 5, 0} leaves a 5-pixel gap column
    // between columns 0 and 2.
    gridBagLayout.columnWidths = new int[] { 0 };
    gridBagLayout.rowHeights = new int[] { 0, 4, 0 };
    
    this.jRetentionNamePanel.setLayout(gridBagLayout);
    

    this.nameLabel.setText("Name");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    // GridBagConstraints values here: fill 1 is BOTH, 2 HORIZONTAL and 3 VERTICAL; anchor 21 is
    // LINE_START, placing widgets at the leading edge.
    gridBagConstraints.fill = 2;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.weightx = 1.0D;
    this.jRetentionNamePanel.add(this.nameLabel, gridBagConstraints);
    
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = 2;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.weightx = 1.0D;
    this.jRetentionNamePanel.add(this.nameField, gridBagConstraints);
    
    this.jRetentionNameTypePanel.add(this.jRetentionNamePanel, "Center");
    
    this.jRetentionTypePanel.setOpaque(false);
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.columnWidths = new int[] { 0 };
    gridBagLayout1.rowHeights = new int[] { 0, 4, 0 };
    
    this.jRetentionTypePanel.setLayout(gridBagLayout1);
    

    this.typeLabel.setText("Type");
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.fill = 3;
    gridBagConstraints1.anchor = 21;
    gridBagConstraints1.weightx = 1.0D;
    gridBagConstraints1.weighty = 1.0D;
    this.jRetentionTypePanel.add(this.typeLabel, gridBagConstraints1);
    
    // Registered before initModels installs the type model, so type changes made by later code,
    // including populate's selection, reach this listener.
    this.typeCombo.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.typeComboItemStateChanged(evt);
      }
    });
    
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.fill = 3;
    gridBagConstraints1.anchor = 21;
    gridBagConstraints1.weightx = 1.0D;
    gridBagConstraints1.weighty = 1.0D;
    this.jRetentionTypePanel.add(this.typeCombo, gridBagConstraints1);
    
    // BorderLayout's Last position places the type row below the name row.
    this.jRetentionNameTypePanel.add(this.jRetentionTypePanel, "Last");
    
    this.jRetentionPolicyContentPanel.add(this.jRetentionNameTypePanel, "North");
    
    this.jTypeSpecificPanel.setOpaque(false);
    
    this.jTypeSpecificPanel.setLayout(new BorderLayout());
    
    this.jDailyWeeklyMonthlyPanel.setOpaque(false);
    
    this.jDailyWeeklyMonthlyPanel.setLayout(new BorderLayout());
    
    this.jDailyPanel.setOpaque(false);
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout2.rowHeights = new int[] { 0, 4, 0 };
    
    this.jDailyPanel.setLayout(gridBagLayout2);
    

    this.dailyParagraph.setText("Keep those files, which were on my hard disk at the time of backup, for the past");
    this.dailyParagraph.setAlignment(0);
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 0;
    // The paragraph spans all three columns, combo, gap and label, above the count row.
    gridBagConstraints2.gridwidth = 3;
    gridBagConstraints2.fill = 1;
    gridBagConstraints2.anchor = 21;
    gridBagConstraints2.weightx = 1.0D;
    gridBagConstraints2.weighty = 1.0D;
    this.jDailyPanel.add(this.dailyParagraph, gridBagConstraints2);
    
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 0;
    gridBagConstraints3.gridy = 2;
    gridBagConstraints3.fill = 3;
    gridBagConstraints3.anchor = 21;
    gridBagConstraints3.weighty = 1.0D;
    this.jDailyPanel.add(this.dailyCountCombo, gridBagConstraints3);
    
    this.dailyLabel.setText("days");
    gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 2;
    gridBagConstraints3.gridy = 2;
    gridBagConstraints3.fill = 3;
    gridBagConstraints3.anchor = 21;
    gridBagConstraints3.weightx = 1.0D;
    this.jDailyPanel.add(this.dailyLabel, gridBagConstraints3);
    
    // Daily, weekly and monthly sit in the North, Center and South of one BorderLayout panel.
    // updateTypePanels hides all but one, and the hidden regions take no space.
    this.jDailyWeeklyMonthlyPanel.add(this.jDailyPanel, "North");
    
    this.jWeeklyPanel.setOpaque(false);
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout3.rowHeights = new int[] { 0, 4, 0, 4, 0 };
    
    this.jWeeklyPanel.setLayout(gridBagLayout3);
    

    this.weeklyParagraph.setText("Keep those files, which were on my hard disk at the time of backup, on");
    this.weeklyParagraph.setAlignment(0);
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 0;
    gridBagConstraints4.fill = 1;
    gridBagConstraints4.anchor = 21;
    gridBagConstraints4.weightx = 1.0D;
    this.jWeeklyPanel.add(this.weeklyParagraph, gridBagConstraints4);
    
    this.jKeepDayOfWeekPanel.setOpaque(false);
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    // Seven checkboxes at even columns 0 to 12 with 15-pixel gap columns between them. The filler
    // in column 14 takes the extra width.
    gridBagLayout4.columnWidths = new int[] { 0, 15, 0, 15, 0, 15, 0, 15, 0, 15, 0, 15, 0, 15, 0 };
    gridBagLayout4.rowHeights = new int[] { 0 };
    
    this.jKeepDayOfWeekPanel.setLayout(gridBagLayout4);
    

    this.sundayCheckBox.setText("Sun");
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridy = 0;
    this.jKeepDayOfWeekPanel.add(this.sundayCheckBox, gridBagConstraints5);
    
    this.mondayCheckBox.setText("Mon");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 2;
    gridBagConstraints5.gridy = 0;
    this.jKeepDayOfWeekPanel.add(this.mondayCheckBox, gridBagConstraints5);
    
    this.tuesdayCheckBox.setText("Tue");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 4;
    gridBagConstraints5.gridy = 0;
    this.jKeepDayOfWeekPanel.add(this.tuesdayCheckBox, gridBagConstraints5);
    
    this.wednesdayCheckBox.setText("Wed");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 6;
    gridBagConstraints5.gridy = 0;
    this.jKeepDayOfWeekPanel.add(this.wednesdayCheckBox, gridBagConstraints5);
    
    this.thursdayCheckBox.setText("Thu");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 8;
    gridBagConstraints5.gridy = 0;
    this.jKeepDayOfWeekPanel.add(this.thursdayCheckBox, gridBagConstraints5);
    
    this.fridayCheckBox.setText("Fri");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 10;
    gridBagConstraints5.gridy = 0;
    this.jKeepDayOfWeekPanel.add(this.fridayCheckBox, gridBagConstraints5);
    
    this.saturdayCheckBox.setText("Sat");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 12;
    gridBagConstraints5.gridy = 0;
    this.jKeepDayOfWeekPanel.add(this.saturdayCheckBox, gridBagConstraints5);
    
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 14;
    gridBagConstraints5.gridy = 0;
    gridBagConstraints5.weightx = 1.0D;
    this.jKeepDayOfWeekPanel.add(this.filler3, gridBagConstraints5);
    
    gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 2;
    gridBagConstraints4.fill = 3;
    gridBagConstraints4.anchor = 21;
    gridBagConstraints4.weightx = 1.0D;
    this.jWeeklyPanel.add(this.jKeepDayOfWeekPanel, gridBagConstraints4);
    
    this.jNumOfWeeksToKeepPanel.setOpaque(false);
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout5.rowHeights = new int[] { 0, 4, 0 };
    
    this.jNumOfWeeksToKeepPanel.setLayout(gridBagLayout5);
    

    this.weeksForPastLabel.setText("for the past");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridy = 0;
    gridBagConstraints5.gridwidth = 3;
    gridBagConstraints5.anchor = 21;
    gridBagConstraints5.weightx = 1.0D;
    this.jNumOfWeeksToKeepPanel.add(this.weeksForPastLabel, gridBagConstraints5);
    
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridy = 2;
    gridBagConstraints5.anchor = 21;
    this.jNumOfWeeksToKeepPanel.add(this.weekCountCombo, gridBagConstraints5);
    
    this.weeksLabel.setText("weeks");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 2;
    gridBagConstraints5.gridy = 2;
    gridBagConstraints5.fill = 3;
    gridBagConstraints5.anchor = 21;
    gridBagConstraints5.weightx = 1.0D;
    this.jNumOfWeeksToKeepPanel.add(this.weeksLabel, gridBagConstraints5);
    
    gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 4;
    gridBagConstraints4.fill = 2;
    gridBagConstraints4.anchor = 21;
    // An 11-pixel top inset separates the weeks count from the weekday row.
    gridBagConstraints4.insets = new Insets(11, 0, 0, 0);
    this.jWeeklyPanel.add(this.jNumOfWeeksToKeepPanel, gridBagConstraints4);
    
    this.jDailyWeeklyMonthlyPanel.add(this.jWeeklyPanel, "Center");
    
    this.jMonthlyPanel.setOpaque(false);
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.columnWidths = new int[] { 0 };
    gridBagLayout6.rowHeights = new int[] { 0, 4, 0, 4, 0 };
    
    this.jMonthlyPanel.setLayout(gridBagLayout6);
    

    this.monthlyParagraph.setText("Keep those files, which were on my hard disk at the time of backup, on");
    this.monthlyParagraph.setAlignment(0);
    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridx = 0;
    gridBagConstraints6.gridy = 0;
    gridBagConstraints6.fill = 1;
    gridBagConstraints6.anchor = 21;
    gridBagConstraints6.weightx = 1.0D;
    this.jMonthlyPanel.add(this.monthlyParagraph, gridBagConstraints6);
    
    this.jKeepDayOfMonthPanel.setOpaque(false);
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    gridBagLayout7.columnWidths = new int[] { 0 };
    gridBagLayout7.rowHeights = new int[] { 0, 5, 0 };
    
    this.jKeepDayOfMonthPanel.setLayout(gridBagLayout7);
    

    this.jMonthlyDayOfMonthPanel.setOpaque(false);
    GridBagLayout gridBagLayout8 = new GridBagLayout();
    gridBagLayout8.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout8.rowHeights = new int[] { 0 };
    
    this.jMonthlyDayOfMonthPanel.setLayout(gridBagLayout8);
    

    // The Day radio starts selected, so the day-of-month combo is enabled and the week combos are
    // disabled until the user switches.
    this.buttonGroup3.add(this.monthlyDayRadio);
    this.monthlyDayRadio.setSelected(true);
    this.monthlyDayRadio.setText("Day");
    this.monthlyDayRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.monthlyDayRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.gridx = 0;
    gridBagConstraints7.gridy = 0;
    gridBagConstraints7.anchor = 21;
    this.jMonthlyDayOfMonthPanel.add(this.monthlyDayRadio, gridBagConstraints7);
    
    gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.gridx = 2;
    gridBagConstraints7.gridy = 0;
    gridBagConstraints7.anchor = 21;
    this.jMonthlyDayOfMonthPanel.add(this.monthlyDayOfMonthCombo, gridBagConstraints7);
    
    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 0;
    gridBagConstraints8.gridy = 0;
    gridBagConstraints8.anchor = 21;
    gridBagConstraints8.weightx = 1.0D;
    this.jKeepDayOfMonthPanel.add(this.jMonthlyDayOfMonthPanel, gridBagConstraints8);
    
    this.jMonthlyDayOfWeekPanel.setOpaque(false);
    GridBagLayout gridBagLayout9 = new GridBagLayout();
    gridBagLayout9.columnWidths = new int[] { 0, 5, 0, 5, 0 };
    gridBagLayout9.rowHeights = new int[] { 0 };
    
    this.jMonthlyDayOfWeekPanel.setLayout(gridBagLayout9);
    
    // The weekday combo sits after the ordinal combo, so the row reads as, for example, second
    // Friday.
    gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 0;
    gridBagConstraints8.anchor = 21;
    gridBagConstraints8.weightx = 1.0D;
    this.jMonthlyDayOfWeekPanel.add(this.monthlyWeekdayCombo, gridBagConstraints8);
    
    gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 0;
    gridBagConstraints8.anchor = 21;
    gridBagConstraints8.weightx = 1.0D;
    this.jMonthlyDayOfWeekPanel.add(this.monthlyWeekOrdinalCombo, gridBagConstraints8);
    
    this.buttonGroup3.add(this.monthlyWeekRadio);
    this.monthlyWeekRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.monthlyWeekRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
    gridBagConstraints9.gridx = 0;
    gridBagConstraints9.gridy = 0;
    gridBagConstraints9.anchor = 21;
    this.jMonthlyDayOfWeekPanel.add(this.monthlyWeekRadio, gridBagConstraints9);
    
    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
    gridBagConstraints10.gridx = 0;
    gridBagConstraints10.gridy = 2;
    gridBagConstraints10.anchor = 21;
    gridBagConstraints10.weightx = 1.0D;
    this.jKeepDayOfMonthPanel.add(this.jMonthlyDayOfWeekPanel, gridBagConstraints10);
    
    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
    gridBagConstraints11.gridx = 0;
    gridBagConstraints11.gridy = 2;
    gridBagConstraints11.fill = 3;
    gridBagConstraints11.anchor = 21;
    gridBagConstraints11.weightx = 1.0D;
    this.jMonthlyPanel.add(this.jKeepDayOfMonthPanel, gridBagConstraints11);
    
    this.jNumOfMonthsToKeepPanel.setOpaque(false);
    GridBagLayout gridBagLayout10 = new GridBagLayout();
    gridBagLayout10.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout10.rowHeights = new int[] { 0, 4, 0 };
    
    this.jNumOfMonthsToKeepPanel.setLayout(gridBagLayout10);
    

    this.monthForPastLabel.setText("of each month for the past");
    GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
    gridBagConstraints12.gridx = 0;
    gridBagConstraints12.gridy = 0;
    gridBagConstraints12.gridwidth = 3;
    gridBagConstraints12.anchor = 21;
    gridBagConstraints12.weightx = 1.0D;
    this.jNumOfMonthsToKeepPanel.add(this.monthForPastLabel, gridBagConstraints12);
    
    gridBagConstraints12 = new GridBagConstraints();
    gridBagConstraints12.gridx = 0;
    gridBagConstraints12.gridy = 2;
    gridBagConstraints12.anchor = 21;
    this.jNumOfMonthsToKeepPanel.add(this.monthCountCombo, gridBagConstraints12);
    
    this.monthsLabel.setText("months");
    gridBagConstraints12 = new GridBagConstraints();
    gridBagConstraints12.gridx = 2;
    gridBagConstraints12.gridy = 2;
    gridBagConstraints12.fill = 3;
    gridBagConstraints12.anchor = 21;
    gridBagConstraints12.weightx = 1.0D;
    this.jNumOfMonthsToKeepPanel.add(this.monthsLabel, gridBagConstraints12);
    
    GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
    gridBagConstraints13.gridx = 0;
    gridBagConstraints13.gridy = 4;
    gridBagConstraints13.fill = 2;
    gridBagConstraints13.anchor = 21;
    gridBagConstraints13.insets = new Insets(11, 0, 0, 0);
    this.jMonthlyPanel.add(this.jNumOfMonthsToKeepPanel, gridBagConstraints13);
    
    this.jDailyWeeklyMonthlyPanel.add(this.jMonthlyPanel, "South");
    
    // Quarterly, yearly and custom follow the same North, Center and South arrangement in a second
    // panel. That panel sits in the Center of the type-specific area, below the daily, weekly and
    // monthly panel.
    this.jTypeSpecificPanel.add(this.jDailyWeeklyMonthlyPanel, "North");
    
    this.jQuarterlyYearlyCustomPanel.setOpaque(false);
    
    this.jQuarterlyYearlyCustomPanel.setLayout(new BorderLayout());
    

    this.jQuarterlyPanel.setOpaque(false);
    
    this.jQuarterlyPanel.setLayout(new BorderLayout(0, 15));
    
    this.jQuarterlyDayOfMonthPanel.setOpaque(false);
    GridBagLayout gridBagLayout11 = new GridBagLayout();
    gridBagLayout11.columnWidths = new int[] { 0 };
    gridBagLayout11.rowHeights = new int[] { 0, 5, 0, 5, 0 };
    
    this.jQuarterlyDayOfMonthPanel.setLayout(gridBagLayout11);
    

    this.quarterlyParagraph.setText("Keep those files, which were on my hard disk at the time of backup, on");
    this.quarterlyParagraph.setAlignment(0);
    GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
    gridBagConstraints14.gridx = 0;
    gridBagConstraints14.gridy = 0;
    gridBagConstraints14.fill = 1;
    gridBagConstraints14.anchor = 21;
    gridBagConstraints14.weightx = 1.0D;
    gridBagConstraints14.weighty = 1.0D;
    this.jQuarterlyDayOfMonthPanel.add(this.quarterlyParagraph, gridBagConstraints14);
    
    this.jQuarterlyDayOfMonthWeekPanel.setOpaque(false);
    GridBagLayout gridBagLayout12 = new GridBagLayout();
    gridBagLayout12.columnWidths = new int[] { 0, 5, 0, 5, 0 };
    gridBagLayout12.rowHeights = new int[] { 0 };
    
    this.jQuarterlyDayOfMonthWeekPanel.setLayout(gridBagLayout12);
    

    // Quarterly radios share buttonGroup4. The week row is placed in row 4 and the day row in row
    // 2, so the day option shows above the week option.
    this.buttonGroup4.add(this.quarterlyWeekOfMonthRadio);
    this.quarterlyWeekOfMonthRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.quarterlyWeekOfMonthRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
    gridBagConstraints15.gridx = 0;
    gridBagConstraints15.gridy = 0;
    this.jQuarterlyDayOfMonthWeekPanel.add(this.quarterlyWeekOfMonthRadio, gridBagConstraints15);
    
    gridBagConstraints15 = new GridBagConstraints();
    gridBagConstraints15.gridx = 2;
    gridBagConstraints15.gridy = 0;
    gridBagConstraints15.weightx = 1.0D;
    this.jQuarterlyDayOfMonthWeekPanel.add(this.quarterlyWeekOrdinalCombo, gridBagConstraints15);
    
    GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
    gridBagConstraints16.gridx = 4;
    gridBagConstraints16.gridy = 0;
    gridBagConstraints16.anchor = 21;
    gridBagConstraints16.weightx = 1.0D;
    this.jQuarterlyDayOfMonthWeekPanel.add(this.quarterlyWeekdayCombo, gridBagConstraints16);
    
    GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
    gridBagConstraints17.gridx = 0;
    gridBagConstraints17.gridy = 4;
    gridBagConstraints17.anchor = 21;
    gridBagConstraints17.weightx = 1.0D;
    this.jQuarterlyDayOfMonthPanel.add(this.jQuarterlyDayOfMonthWeekPanel, gridBagConstraints17);
    
    this.jQuarterlyDayOfMonthDayPanel.setOpaque(false);
    GridBagLayout gridBagLayout13 = new GridBagLayout();
    gridBagLayout13.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout13.rowHeights = new int[] { 0 };
    
    this.jQuarterlyDayOfMonthDayPanel.setLayout(gridBagLayout13);
    

    this.buttonGroup4.add(this.quarterlyDayRadio);
    // Day mode is the default for a new quarterly policy.
    this.quarterlyDayRadio.setSelected(true);
    this.quarterlyDayRadio.setText("Day");
    this.quarterlyDayRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.quarterlyDayRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
    gridBagConstraints18.gridx = 0;
    gridBagConstraints18.gridy = 0;
    this.jQuarterlyDayOfMonthDayPanel.add(this.quarterlyDayRadio, gridBagConstraints18);
    
    gridBagConstraints18 = new GridBagConstraints();
    gridBagConstraints18.gridx = 2;
    gridBagConstraints18.gridy = 0;
    this.jQuarterlyDayOfMonthDayPanel.add(this.quarterlyDayCombo, gridBagConstraints18);
    
    GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
    gridBagConstraints19.gridx = 0;
    gridBagConstraints19.gridy = 2;
    gridBagConstraints19.anchor = 21;
    gridBagConstraints19.weightx = 1.0D;
    this.jQuarterlyDayOfMonthPanel.add(this.jQuarterlyDayOfMonthDayPanel, gridBagConstraints19);
    
    this.jQuarterlyPanel.add(this.jQuarterlyDayOfMonthPanel, "North");
    
    this.jQuarterlyMonthPanel.setOpaque(false);
    GridBagLayout gridBagLayout14 = new GridBagLayout();
    gridBagLayout14.columnWidths = new int[] { 0 };
    gridBagLayout14.rowHeights = new int[] { 0, 4, 0 };
    
    this.jQuarterlyMonthPanel.setLayout(gridBagLayout14);
    

    this.ofTheseMonthsLabel.setText("of these months");
    GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
    gridBagConstraints20.gridx = 0;
    gridBagConstraints20.gridy = 0;
    gridBagConstraints20.anchor = 21;
    gridBagConstraints20.weightx = 1.0D;
    this.jQuarterlyMonthPanel.add(this.ofTheseMonthsLabel, gridBagConstraints20);
    
    GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
    gridBagConstraints21.gridx = 0;
    gridBagConstraints21.gridy = 2;
    gridBagConstraints21.fill = 3;
    gridBagConstraints21.anchor = 21;
    gridBagConstraints21.weighty = 1.0D;
    this.jQuarterlyMonthPanel.add(this.quarterMonthCombo, gridBagConstraints21);
    
    this.jQuarterlyPanel.add(this.jQuarterlyMonthPanel, "Center");
    
    this.jNumOfQuartersToKeepPanel.setOpaque(false);
    GridBagLayout quartersToKeepLayout = new GridBagLayout();
    quartersToKeepLayout.columnWidths = new int[] { 0, 5, 0 };
    quartersToKeepLayout.rowHeights = new int[] { 0, 4, 0 };
    
    this.jNumOfQuartersToKeepPanel.setLayout(quartersToKeepLayout);
    

    this.quartersForPastLabel.setText("for the past");
    GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
    gridBagConstraints22.gridx = 0;
    gridBagConstraints22.gridy = 0;
    gridBagConstraints22.gridwidth = 3;
    gridBagConstraints22.anchor = 21;
    gridBagConstraints22.weightx = 1.0D;
    this.jNumOfQuartersToKeepPanel.add(this.quartersForPastLabel, gridBagConstraints22);
    
    gridBagConstraints22 = new GridBagConstraints();
    gridBagConstraints22.gridx = 0;
    gridBagConstraints22.gridy = 2;
    gridBagConstraints22.anchor = 21;
    this.jNumOfQuartersToKeepPanel.add(this.quarterCountCombo, gridBagConstraints22);
    
    this.quartersLabel.setText("quarters");
    gridBagConstraints22 = new GridBagConstraints();
    gridBagConstraints22.gridx = 2;
    gridBagConstraints22.gridy = 2;
    gridBagConstraints22.fill = 3;
    gridBagConstraints22.anchor = 21;
    gridBagConstraints22.weightx = 1.0D;
    this.jNumOfQuartersToKeepPanel.add(this.quartersLabel, gridBagConstraints22);
    
    this.jQuarterlyPanel.add(this.jNumOfQuartersToKeepPanel, "South");
    
    this.jQuarterlyYearlyCustomPanel.add(this.jQuarterlyPanel, "North");
    
    this.jYearlyPanel.setOpaque(false);
    GridBagLayout yearlyLayout = new GridBagLayout();
    yearlyLayout.columnWidths = new int[] { 0 };
    yearlyLayout.rowHeights = new int[] { 0, 5, 0, 5, 0 };
    
    this.jYearlyPanel.setLayout(yearlyLayout);
    

    this.yearlyParagraph.setText("Keep those files, which were on my hard disk at the time of backup, on");
    this.yearlyParagraph.setAlignment(0);
    GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
    gridBagConstraints23.gridx = 0;
    gridBagConstraints23.gridy = 0;
    gridBagConstraints23.fill = 1;
    gridBagConstraints23.anchor = 21;
    gridBagConstraints23.weightx = 1.0D;
    gridBagConstraints23.weighty = 1.0D;
    this.jYearlyPanel.add(this.yearlyParagraph, gridBagConstraints23);
    
    this.jYearlySettingPanel.setOpaque(false);
    yearlyLayout = new GridBagLayout();
    yearlyLayout.columnWidths = new int[] { 0, 5, 0 };
    yearlyLayout.rowHeights = new int[] { 0, 5, 0, 5, 0 };
    
    this.jYearlySettingPanel.setLayout(yearlyLayout);
    

    // Month-of-year is the default outer choice for yearly; week-of-year is the other radio in
    // buttonGroup1.
    this.buttonGroup1.add(this.yearlyMonthOfYearRadio);
    this.yearlyMonthOfYearRadio.setSelected(true);
    this.yearlyMonthOfYearRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.yearlyMonthOfYearRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
    gridBagConstraints24.gridx = 0;
    gridBagConstraints24.gridy = 0;
    gridBagConstraints24.anchor = 21;
    this.jYearlySettingPanel.add(this.yearlyMonthOfYearRadio, gridBagConstraints24);
    
    gridBagConstraints24 = new GridBagConstraints();
    gridBagConstraints24.gridx = 2;
    gridBagConstraints24.gridy = 0;
    gridBagConstraints24.anchor = 21;
    this.jYearlySettingPanel.add(this.yearlyMonthCombo, gridBagConstraints24);
    
    this.jYearlyMonthOfYearSettingPanel.setOpaque(false);
    
    this.jYearlyMonthOfYearSettingPanel.setLayout(new BorderLayout(0, 5));
    
    this.jYearlyMonthOfYearDayPanel.setOpaque(false);
    GridBagLayout gridBagLayout15 = new GridBagLayout();
    gridBagLayout15.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout15.rowHeights = new int[] { 0 };
    
    this.jYearlyMonthOfYearDayPanel.setLayout(gridBagLayout15);
    

    // Inside month-of-year, the Day radio and the week-of-month radio form buttonGroup5, with Day
    // selected by default.
    this.buttonGroup5.add(this.yearlyDayRadio);
    this.yearlyDayRadio.setSelected(true);
    this.yearlyDayRadio.setText("Day");
    this.yearlyDayRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.yearlyDayRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
    gridBagConstraints25.gridx = 0;
    gridBagConstraints25.gridy = 0;
    gridBagConstraints25.anchor = 21;
    this.jYearlyMonthOfYearDayPanel.add(this.yearlyDayRadio, gridBagConstraints25);
    
    gridBagConstraints25 = new GridBagConstraints();
    gridBagConstraints25.gridx = 2;
    gridBagConstraints25.gridy = 0;
    gridBagConstraints25.anchor = 21;
    gridBagConstraints25.weightx = 1.0D;
    this.jYearlyMonthOfYearDayPanel.add(this.yearlyDayCombo, gridBagConstraints25);
    
    this.jYearlyMonthOfYearSettingPanel.add(this.jYearlyMonthOfYearDayPanel, "North");
    
    this.jYearlyMonthPanel.setOpaque(false);
    GridBagLayout gridBagLayout16 = new GridBagLayout();
    gridBagLayout16.columnWidths = new int[] { 0, 5, 0, 5, 0 };
    gridBagLayout16.rowHeights = new int[] { 0 };
    
    this.jYearlyMonthPanel.setLayout(gridBagLayout16);
    

    this.buttonGroup5.add(this.yearlyWeekOfMonthRadio);
    this.yearlyWeekOfMonthRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.yearlyWeekOfMonthRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
    gridBagConstraints26.gridx = 0;
    gridBagConstraints26.gridy = 0;
    gridBagConstraints26.anchor = 21;
    this.jYearlyMonthPanel.add(this.yearlyWeekOfMonthRadio, gridBagConstraints26);
    
    gridBagConstraints26 = new GridBagConstraints();
    gridBagConstraints26.gridx = 2;
    gridBagConstraints26.gridy = 0;
    gridBagConstraints26.anchor = 21;
    gridBagConstraints26.weightx = 1.0D;
    this.jYearlyMonthPanel.add(this.yearlyWeekOrdinalCombo, gridBagConstraints26);
    
    GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
    gridBagConstraints27.gridx = 4;
    gridBagConstraints27.gridy = 0;
    gridBagConstraints27.anchor = 21;
    gridBagConstraints27.weightx = 1.0D;
    this.jYearlyMonthPanel.add(this.yearlyWeekdayCombo, gridBagConstraints27);
    
    this.jYearlyMonthOfYearSettingPanel.add(this.jYearlyMonthPanel, "Center");
    
    // The inner day and week rows go in column 2 of row 2, indented under the month combo, which
    // shows they belong to the month-of-year choice.
    GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
    gridBagConstraints28.gridx = 2;
    gridBagConstraints28.gridy = 2;
    gridBagConstraints28.anchor = 21;
    this.jYearlySettingPanel.add(this.jYearlyMonthOfYearSettingPanel, gridBagConstraints28);
    
    this.buttonGroup1.add(this.yearlyWeekOfYearRadio);
    this.yearlyWeekOfYearRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.yearlyWeekOfYearRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
    gridBagConstraints29.gridx = 0;
    gridBagConstraints29.gridy = 4;
    this.jYearlySettingPanel.add(this.yearlyWeekOfYearRadio, gridBagConstraints29);
    
    this.jYearlyWeekOfYearSettingPanel.setOpaque(false);
    GridBagLayout gridBagLayout17 = new GridBagLayout();
    gridBagLayout17.columnWidths = new int[] { 0, 5, 0, 5, 0 };
    gridBagLayout17.rowHeights = new int[] { 0 };
    
    this.jYearlyWeekOfYearSettingPanel.setLayout(gridBagLayout17);
    
    // Within the week-of-year row, the weekday combo is in column 0, then the of label, then the
    // week combo in column 4, so it reads as weekday of week N.
    GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
    gridBagConstraints30.gridx = 4;
    gridBagConstraints30.gridy = 0;
    gridBagConstraints30.anchor = 21;
    gridBagConstraints30.weightx = 1.0D;
    this.jYearlyWeekOfYearSettingPanel.add(this.yearlyWeekOfYearCombo, gridBagConstraints30);
    
    this.yearlyOfLabel.setText("of");
    gridBagConstraints30 = new GridBagConstraints();
    gridBagConstraints30.gridx = 2;
    gridBagConstraints30.gridy = 0;
    gridBagConstraints30.weightx = 1.0D;
    this.jYearlyWeekOfYearSettingPanel.add(this.yearlyOfLabel, gridBagConstraints30);
    
    gridBagConstraints30 = new GridBagConstraints();
    gridBagConstraints30.gridx = 0;
    gridBagConstraints30.gridy = 0;
    gridBagConstraints30.weightx = 1.0D;
    this.jYearlyWeekOfYearSettingPanel.add(this.yearlyWeekdayOfYearCombo, gridBagConstraints30);
    
    GridBagConstraints yearlyWeekOfYearConstraints = new GridBagConstraints();
    yearlyWeekOfYearConstraints.gridx = 2;
    yearlyWeekOfYearConstraints.gridy = 4;
    yearlyWeekOfYearConstraints.anchor = 21;
    yearlyWeekOfYearConstraints.weightx = 1.0D;
    this.jYearlySettingPanel.add(this.jYearlyWeekOfYearSettingPanel, yearlyWeekOfYearConstraints);
    
    GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
    gridBagConstraints31.gridx = 0;
    gridBagConstraints31.gridy = 2;
    gridBagConstraints31.anchor = 21;
    gridBagConstraints31.weightx = 1.0D;
    this.jYearlyPanel.add(this.jYearlySettingPanel, gridBagConstraints31);
    
    this.jNumOfYearsToKeepPanel.setOpaque(false);
    GridBagLayout gridBagLayout18 = new GridBagLayout();
    gridBagLayout18.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout18.rowHeights = new int[] { 0, 4, 0 };
    
    this.jNumOfYearsToKeepPanel.setLayout(gridBagLayout18);
    

    this.yearsForPastLabel.setText("for the past");
    GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
    gridBagConstraints32.gridx = 0;
    gridBagConstraints32.gridy = 0;
    gridBagConstraints32.gridwidth = 3;
    gridBagConstraints32.anchor = 21;
    gridBagConstraints32.weightx = 1.0D;
    this.jNumOfYearsToKeepPanel.add(this.yearsForPastLabel, gridBagConstraints32);
    
    gridBagConstraints32 = new GridBagConstraints();
    gridBagConstraints32.gridx = 0;
    gridBagConstraints32.gridy = 2;
    gridBagConstraints32.anchor = 21;
    this.jNumOfYearsToKeepPanel.add(this.yearCountCombo, gridBagConstraints32);
    
    this.yearsLabel.setText("years");
    gridBagConstraints32 = new GridBagConstraints();
    gridBagConstraints32.gridx = 2;
    gridBagConstraints32.gridy = 2;
    gridBagConstraints32.fill = 3;
    gridBagConstraints32.anchor = 21;
    gridBagConstraints32.weightx = 1.0D;
    this.jNumOfYearsToKeepPanel.add(this.yearsLabel, gridBagConstraints32);
    
    GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
    gridBagConstraints33.gridx = 0;
    gridBagConstraints33.gridy = 4;
    gridBagConstraints33.fill = 2;
    gridBagConstraints33.anchor = 21;
    // A 10-pixel top inset separates the years count from the date settings.
    gridBagConstraints33.insets = new Insets(10, 0, 0, 0);
    this.jYearlyPanel.add(this.jNumOfYearsToKeepPanel, gridBagConstraints33);
    
    this.jQuarterlyYearlyCustomPanel.add(this.jYearlyPanel, "Center");
    
    this.jCustomPanel.setOpaque(false);
    GridBagLayout customLayout = new GridBagLayout();
    customLayout.columnWidths = new int[] { 0 };
    customLayout.rowHeights = new int[] { 0, 5, 0, 5, 0 };
    
    this.jCustomPanel.setLayout(customLayout);
    

    this.customParagraph.setText("Keep those files, which were on my hard disk at the time of backup, on");
    this.customParagraph.setAlignment(0);
    GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
    gridBagConstraints34.gridx = 0;
    gridBagConstraints34.gridy = 0;
    gridBagConstraints34.fill = 1;
    gridBagConstraints34.anchor = 21;
    gridBagConstraints34.weightx = 1.0D;
    gridBagConstraints34.weighty = 1.0D;
    this.jCustomPanel.add(this.customParagraph, gridBagConstraints34);
    
    this.jCustomSettingPanel.setOpaque(false);
    customLayout = new GridBagLayout();
    customLayout.columnWidths = new int[] { 0, 5, 0 };
    customLayout.rowHeights = new int[] { 0, 5, 0, 5, 0 };
    
    this.jCustomSettingPanel.setLayout(customLayout);
    

    // The custom panel repeats the yearly layout with its own groups: buttonGroup2 outer and
    // buttonGroup6 inner.
    this.buttonGroup2.add(this.customMonthOfYearRadio);
    this.customMonthOfYearRadio.setSelected(true);
    this.customMonthOfYearRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.customMonthOfYearRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
    gridBagConstraints35.gridx = 0;
    gridBagConstraints35.gridy = 0;
    gridBagConstraints35.anchor = 21;
    this.jCustomSettingPanel.add(this.customMonthOfYearRadio, gridBagConstraints35);
    
    gridBagConstraints35 = new GridBagConstraints();
    gridBagConstraints35.gridx = 2;
    gridBagConstraints35.gridy = 0;
    gridBagConstraints35.anchor = 21;
    this.jCustomSettingPanel.add(this.customMonthCombo, gridBagConstraints35);
    
    this.jCustomMonthOfYearSettingPanel.setOpaque(false);
    
    this.jCustomMonthOfYearSettingPanel.setLayout(new BorderLayout(0, 5));
    
    this.jCustomMonthOfYearDayPanel.setOpaque(false);
    GridBagLayout gridBagLayout19 = new GridBagLayout();
    gridBagLayout19.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout19.rowHeights = new int[] { 0 };
    
    this.jCustomMonthOfYearDayPanel.setLayout(gridBagLayout19);
    

    this.buttonGroup6.add(this.customDayRadio);
    this.customDayRadio.setSelected(true);
    this.customDayRadio.setText("Day");
    this.customDayRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.customDayRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
    gridBagConstraints36.gridx = 0;
    gridBagConstraints36.gridy = 0;
    gridBagConstraints36.anchor = 21;
    this.jCustomMonthOfYearDayPanel.add(this.customDayRadio, gridBagConstraints36);
    
    gridBagConstraints36 = new GridBagConstraints();
    gridBagConstraints36.gridx = 2;
    gridBagConstraints36.gridy = 0;
    gridBagConstraints36.anchor = 21;
    gridBagConstraints36.weightx = 1.0D;
    this.jCustomMonthOfYearDayPanel.add(this.customDayCombo, gridBagConstraints36);
    
    this.jCustomMonthOfYearSettingPanel.add(this.jCustomMonthOfYearDayPanel, "North");
    
    this.jCustomMonthPanel.setOpaque(false);
    GridBagLayout gridBagLayout20 = new GridBagLayout();
    gridBagLayout20.columnWidths = new int[] { 0, 5, 0, 5, 0 };
    gridBagLayout20.rowHeights = new int[] { 0 };
    
    this.jCustomMonthPanel.setLayout(gridBagLayout20);
    

    this.buttonGroup6.add(this.customWeekOfMonthRadio);
    this.customWeekOfMonthRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.customWeekOfMonthRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
    gridBagConstraints37.gridx = 0;
    gridBagConstraints37.gridy = 0;
    gridBagConstraints37.anchor = 21;
    this.jCustomMonthPanel.add(this.customWeekOfMonthRadio, gridBagConstraints37);
    
    gridBagConstraints37 = new GridBagConstraints();
    gridBagConstraints37.gridx = 2;
    gridBagConstraints37.gridy = 0;
    gridBagConstraints37.anchor = 21;
    gridBagConstraints37.weightx = 1.0D;
    this.jCustomMonthPanel.add(this.customWeekOrdinalCombo, gridBagConstraints37);
    
    GridBagConstraints gridBagConstraints38 = new GridBagConstraints();
    gridBagConstraints38.gridx = 4;
    gridBagConstraints38.gridy = 0;
    gridBagConstraints38.anchor = 21;
    gridBagConstraints38.weightx = 1.0D;
    this.jCustomMonthPanel.add(this.customWeekdayCombo, gridBagConstraints38);
    
    this.jCustomMonthOfYearSettingPanel.add(this.jCustomMonthPanel, "Center");
    
    GridBagConstraints gridBagConstraints39 = new GridBagConstraints();
    gridBagConstraints39.gridx = 2;
    gridBagConstraints39.gridy = 2;
    gridBagConstraints39.anchor = 21;
    this.jCustomSettingPanel.add(this.jCustomMonthOfYearSettingPanel, gridBagConstraints39);
    
    this.buttonGroup2.add(this.customWeekOfYearRadio);
    this.customWeekOfYearRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        JBSetRetentionPolicyItemPanel.this.customWeekOfYearRadioActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints40 = new GridBagConstraints();
    gridBagConstraints40.gridx = 0;
    gridBagConstraints40.gridy = 4;
    this.jCustomSettingPanel.add(this.customWeekOfYearRadio, gridBagConstraints40);
    
    this.jCustomWeekOfYearSettingPanel.setOpaque(false);
    GridBagLayout gridBagLayout21 = new GridBagLayout();
    gridBagLayout21.columnWidths = new int[] { 0, 5, 0, 5, 0 };
    gridBagLayout21.rowHeights = new int[] { 0 };
    
    this.jCustomWeekOfYearSettingPanel.setLayout(gridBagLayout21);
    
    GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
    gridBagConstraints41.gridx = 4;
    gridBagConstraints41.gridy = 0;
    gridBagConstraints41.anchor = 21;
    gridBagConstraints41.weightx = 1.0D;
    this.jCustomWeekOfYearSettingPanel.add(this.customWeekOfYearCombo, gridBagConstraints41);
    
    this.customWeekOfYearLabel.setText("of");
    gridBagConstraints41 = new GridBagConstraints();
    gridBagConstraints41.gridx = 2;
    gridBagConstraints41.gridy = 0;
    gridBagConstraints41.weightx = 1.0D;
    this.jCustomWeekOfYearSettingPanel.add(this.customWeekOfYearLabel, gridBagConstraints41);
    
    gridBagConstraints41 = new GridBagConstraints();
    gridBagConstraints41.gridx = 0;
    gridBagConstraints41.gridy = 0;
    gridBagConstraints41.weightx = 1.0D;
    this.jCustomWeekOfYearSettingPanel.add(this.customWeekdayOfYearCombo, gridBagConstraints41);
    
    GridBagConstraints customWeekOfYearConstraints = new GridBagConstraints();
    customWeekOfYearConstraints.gridx = 2;
    customWeekOfYearConstraints.gridy = 4;
    customWeekOfYearConstraints.anchor = 21;
    customWeekOfYearConstraints.weightx = 1.0D;
    this.jCustomSettingPanel.add(this.jCustomWeekOfYearSettingPanel, customWeekOfYearConstraints);
    
    GridBagConstraints gridBagConstraints42 = new GridBagConstraints();
    gridBagConstraints42.gridx = 0;
    gridBagConstraints42.gridy = 2;
    gridBagConstraints42.anchor = 21;
    gridBagConstraints42.weightx = 1.0D;
    this.jCustomPanel.add(this.jCustomSettingPanel, gridBagConstraints42);
    
    this.jCustomYearsPanel.setOpaque(false);
    GridBagLayout gridBagLayout22 = new GridBagLayout();
    gridBagLayout22.columnWidths = new int[] { 0, 5, 0 };
    gridBagLayout22.rowHeights = new int[] { 0 };
    
    this.jCustomYearsPanel.setLayout(gridBagLayout22);
    

    this.customYearLabel.setText("of year");
    GridBagConstraints gridBagConstraints43 = new GridBagConstraints();
    gridBagConstraints43.gridx = 0;
    gridBagConstraints43.gridy = 0;
    gridBagConstraints43.anchor = 21;
    this.jCustomYearsPanel.add(this.customYearLabel, gridBagConstraints43);
    
    gridBagConstraints43 = new GridBagConstraints();
    gridBagConstraints43.gridx = 2;
    gridBagConstraints43.gridy = 0;
    gridBagConstraints43.anchor = 21;
    gridBagConstraints43.weightx = 1.0D;
    this.jCustomYearsPanel.add(this.customYearCombo, gridBagConstraints43);
    
    GridBagConstraints gridBagConstraints44 = new GridBagConstraints();
    gridBagConstraints44.gridx = 0;
    gridBagConstraints44.gridy = 4;
    gridBagConstraints44.fill = 2;
    gridBagConstraints44.anchor = 21;
    gridBagConstraints44.insets = new Insets(10, 0, 0, 0);
    // The year row takes the place that the keep-count row has in the yearly panel; custom has no
    // count combo.
    this.jCustomPanel.add(this.jCustomYearsPanel, gridBagConstraints44);
    
    this.jQuarterlyYearlyCustomPanel.add(this.jCustomPanel, "South");
    
    this.jTypeSpecificPanel.add(this.jQuarterlyYearlyCustomPanel, "Center");
    
    this.jRetentionPolicyContentPanel.add(this.jTypeSpecificPanel, "Center");
    
    this.jRetentionPolicyPanel.add(this.jRetentionPolicyContentPanel, "Center");
    
    this.wrapperPanel.add(this.jRetentionPolicyPanel, "North");
    

    // The cell takes all spare width through weightx. With vertical-only fill the wrapper keeps
    // its own width and is centred by the default anchor.
    GridBagConstraints gridBagConstraints45 = new GridBagConstraints();
    gridBagConstraints45.fill = 3;
    gridBagConstraints45.weightx = 1.0D;
    gridBagConstraints45.weighty = 1.0D;
    this.scrollContentPanel.add(this.wrapperPanel, gridBagConstraints45);
    
    this.scrollPane.setViewportView(this.scrollContentPanel);
    

    // Only the scroll pane is added to this panel, so the whole form scrolls as one.
    add(this.scrollPane, "Center");
  }
  
  /**
   * JComboBox sends one event for the deselected item and one for the selected item. State 1 is
   * ItemEvent.SELECTED, so the panels update once per change.
   */
  private void typeComboItemStateChanged(ItemEvent evt)
  {
    if (evt.getStateChange() == 1) {
      updateTypePanels();
    }
  }
  
  /**
   * Each radio handler below refreshes the enabled states of its own type panel. A click runs it
   * after the ButtonGroup has moved the selection.
   */
  private void monthlyDayRadioActionPerformed(ActionEvent evt)
  {
    updateMonthlyEnabled();
  }
  
  private void monthlyWeekRadioActionPerformed(ActionEvent evt)
  {
    updateMonthlyEnabled();
  }
  
  private void quarterlyDayRadioActionPerformed(ActionEvent evt)
  {
    updateQuarterlyEnabled();
  }
  
  private void quarterlyWeekOfMonthRadioActionPerformed(ActionEvent evt)
  {
    updateQuarterlyEnabled();
  }
  
  private void yearlyMonthOfYearRadioActionPerformed(ActionEvent evt)
  {
    updateYearlyEnabled();
  }
  
  private void yearlyDayRadioActionPerformed(ActionEvent evt)
  {
    updateYearlyEnabled();
  }
  
  private void yearlyWeekOfMonthRadioActionPerformed(ActionEvent evt)
  {
    updateYearlyEnabled();
  }
  
  private void yearlyWeekOfYearRadioActionPerformed(ActionEvent evt)
  {
    updateYearlyEnabled();
  }
  
  private void customMonthOfYearRadioActionPerformed(ActionEvent evt)
  {
    updateCustomEnabled();
  }
  
  private void customDayRadioActionPerformed(ActionEvent evt)
  {
    updateCustomEnabled();
  }
  
  private void customWeekOfMonthRadioActionPerformed(ActionEvent evt)
  {
    updateCustomEnabled();
  }
  
  private void customWeekOfYearRadioActionPerformed(ActionEvent evt)
  {
    updateCustomEnabled();
  }
  
  /**
   * Yearly outer choice: month-of-year or week-of-year.
   */
  private ButtonGroup buttonGroup1;
  
  /**
   * Custom outer choice: month-of-year or week-of-year.
   */
  private ButtonGroup buttonGroup2;
  
  /**
   * Monthly choice: exact day or week of month.
   */
  private ButtonGroup buttonGroup3;
  
  /**
   * Quarterly choice: exact day or week of month.
   */
  private ButtonGroup buttonGroup4;
  
  /**
   * Yearly inner choice under month-of-year: exact day or week of month.
   */
  private ButtonGroup buttonGroup5;
  
  /**
   * Custom inner choice under month-of-year: exact day or week of month.
   */
  private ButtonGroup buttonGroup6;
  
  /**
   * Spacer at the end of the weekday checkbox row.
   */
  private Box.Filler filler3;
  
  private JIxdariaTextParagraph customParagraph;
  
  private JIxdariaComboBox customWeekdayCombo;
  
  private JIxdariaComboBox customWeekOrdinalCombo;
  
  private JIxdariaComboBox customMonthCombo;
  
  private JIxdariaComboBox customDayCombo;
  
  private JPanel jCustomMonthOfYearDayPanel;
  
  private JIxdariaRadioButton customDayRadio;
  
  private JIxdariaRadioButton customMonthOfYearRadio;
  
  private JPanel jCustomMonthOfYearSettingPanel;
  
  private JPanel jCustomMonthPanel;
  
  private JIxdariaRadioButton customWeekOfMonthRadio;
  
  private JPanel jCustomPanel;
  
  private JPanel jCustomSettingPanel;
  
  private JIxdariaComboBox customWeekOfYearCombo;
  
  private JIxdariaComboBox customWeekdayOfYearCombo;
  
  private JIxdariaRadioButton customWeekOfYearRadio;
  
  private JIxdariaTextLabel customWeekOfYearLabel;
  
  private JPanel jCustomWeekOfYearSettingPanel;
  
  /**
   * Its selected DayRange value is the year that applyCustomSettings stores and checks against the
   * creation time.
   */
  private JIxdariaComboBox customYearCombo;
  
  private JIxdariaTextLabel customYearLabel;
  
  private JPanel jCustomYearsPanel;
  
  /**
   * Shows dayCountOptions; its value becomes the daily number to keep.
   */
  private JIxdariaComboBox dailyCountCombo;
  
  private JIxdariaTextParagraph dailyParagraph;
  
  private JPanel jDailyPanel;
  
  private JPanel jDailyWeeklyMonthlyPanel;
  
  private JIxdariaTextLabel dailyLabel;
  
  private JFixedWidthPanel wrapperPanel;
  
  private JIxdariaCheckBox fridayCheckBox;
  
  private JIxdariaTextParagraph monthlyParagraph;
  
  private JPanel jKeepDayOfMonthPanel;
  
  private JIxdariaTextParagraph weeklyParagraph;
  
  private JPanel jKeepDayOfWeekPanel;
  
  private JIxdariaCheckBox mondayCheckBox;
  
  private JIxdariaTextLabel monthsLabel;
  
  private JIxdariaComboBox monthlyDayOfMonthCombo;
  
  private JPanel jMonthlyDayOfMonthPanel;
  
  private JIxdariaRadioButton monthlyDayRadio;
  
  private JIxdariaComboBox monthlyWeekdayCombo;
  
  private JPanel jMonthlyDayOfWeekPanel;
  
  private JIxdariaComboBox monthlyWeekOrdinalCombo;
  
  private JIxdariaRadioButton monthlyWeekRadio;
  
  private JPanel jMonthlyPanel;
  
  private JIxdariaComboBox monthCountCombo;
  
  private JIxdariaTextLabel monthForPastLabel;
  
  private JPanel jNumOfMonthsToKeepPanel;
  
  private JIxdariaComboBox quarterCountCombo;
  
  private JIxdariaTextLabel quartersForPastLabel;
  
  private JPanel jNumOfQuartersToKeepPanel;
  
  private JIxdariaComboBox weekCountCombo;
  
  private JIxdariaTextLabel weeksForPastLabel;
  
  private JPanel jNumOfWeeksToKeepPanel;
  
  private JIxdariaComboBox yearCountCombo;
  
  private JIxdariaTextLabel yearsForPastLabel;
  
  private JPanel jNumOfYearsToKeepPanel;
  
  private JIxdariaTextLabel quartersLabel;
  
  private JIxdariaComboBox quarterlyDayCombo;
  
  private JPanel jQuarterlyDayOfMonthDayPanel;
  
  private JIxdariaTextParagraph quarterlyParagraph;
  
  private JPanel jQuarterlyDayOfMonthPanel;
  
  private JPanel jQuarterlyDayOfMonthWeekPanel;
  
  private JIxdariaComboBox quarterlyWeekdayCombo;
  
  private JIxdariaRadioButton quarterlyDayRadio;
  
  private JIxdariaComboBox quarterMonthCombo;
  
  private JIxdariaTextLabel ofTheseMonthsLabel;
  
  private JPanel jQuarterlyMonthPanel;
  
  private JIxdariaComboBox quarterlyWeekOrdinalCombo;
  
  private JIxdariaRadioButton quarterlyWeekOfMonthRadio;
  
  private JPanel jQuarterlyPanel;
  
  private JPanel jQuarterlyYearlyCustomPanel;
  
  private JIxdariaTextLabel nameLabel;
  
  private JPanel jRetentionNamePanel;
  
  /**
   * Its trimmed text becomes the policy name. populate overwrites it with a generated name on
   * every type change outside a load.
   */
  private JIxdariaTextField nameField;
  
  private JPanel jRetentionNameTypePanel;
  
  private JIxdariaScrollPane scrollPane;
  
  private JIxdariaScrollablePanel scrollContentPanel;
  
  private JPanel jRetentionPolicyContentPanel;
  
  private JPanel jRetentionPolicyPanel;
  
  private JSubTitleLabel titleLabel;
  
  /**
   * Holds NamePair items from retentionTypes; its selection drives which sub-panel is visible and
   * which branch save takes.
   */
  private JIxdariaComboBox typeCombo;
  
  private JIxdariaTextLabel typeLabel;
  
  private JPanel jRetentionTypePanel;
  
  private JIxdariaCheckBox saturdayCheckBox;
  
  private JIxdariaCheckBox sundayCheckBox;
  
  private JIxdariaCheckBox thursdayCheckBox;
  
  private JIxdariaCheckBox tuesdayCheckBox;
  
  private JPanel jTypeSpecificPanel;
  
  private JIxdariaCheckBox wednesdayCheckBox;
  
  private JIxdariaTextLabel weeksLabel;
  
  private JPanel jWeeklyPanel;
  
  private JIxdariaTextParagraph yearlyParagraph;
  
  private JIxdariaTextLabel yearsLabel;
  
  private JIxdariaComboBox yearlyWeekdayCombo;
  
  private JIxdariaComboBox yearlyWeekOrdinalCombo;
  
  private JIxdariaComboBox yearlyMonthCombo;
  
  private JIxdariaComboBox yearlyDayCombo;
  
  private JPanel jYearlyMonthOfYearDayPanel;
  
  private JIxdariaRadioButton yearlyDayRadio;
  
  private JIxdariaRadioButton yearlyMonthOfYearRadio;
  
  private JPanel jYearlyMonthOfYearSettingPanel;
  
  private JPanel jYearlyMonthPanel;
  
  private JIxdariaRadioButton yearlyWeekOfMonthRadio;
  
  private JPanel jYearlyPanel;
  
  private JPanel jYearlySettingPanel;
  
  private JIxdariaComboBox yearlyWeekOfYearCombo;
  
  private JIxdariaComboBox yearlyWeekdayOfYearCombo;
  
  private JIxdariaRadioButton yearlyWeekOfYearRadio;
  
  private JIxdariaTextLabel yearlyOfLabel;
  
  private JPanel jYearlyWeekOfYearSettingPanel;
}
