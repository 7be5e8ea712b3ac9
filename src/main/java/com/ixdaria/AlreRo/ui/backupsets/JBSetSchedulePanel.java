/*
 * Swing panel that lets the user switch scheduled backup on or off for one backup set and edit
 * that set's schedules. The constructor builds the widget tree and routes switch clicks to
 * applyRunSchedule. It also hooks the add-new list so that it opens schedule dialogs, which report
 * back through the shared EventMulticaster. The backup set's ScheduleSettings is the model shared
 * by every method: addSchedule and removeSchedule keep the visible list and the four typed
 * schedule lists in step, reloadSettings rebuilds the list from it, and save checks it before
 * writing the run flag. buildLayout later moves schedulePanel into a fixed-width panel and adds a
 * centred section title above it.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.JAddNewList;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.LifecycleListener;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.ixdaria.obx.cxp.cloud.CustomSchedule;
import com.ixdaria.obx.cxp.cloud.DailySchedule;
import com.ixdaria.obx.cxp.cloud.MonthlySchedule;
import com.ixdaria.obx.cxp.cloud.ScheduleSettings;
import com.ixdaria.obx.cxp.cloud.WeeklySchedule;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.Keyed;
import com.alrero.backup.ListItem;
import com.alrero.backup.ListenerAdapter;
import com.alrero.backup.ScheduleItem;
import com.alrero.backup.ValueChangedEvent;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JBSetSchedulePanel extends JBSetBasicPanel implements Keyed {
  /**
   * Re-entry guard for applyRunSchedule, which clears it while it may call setSwitchOn itself; it
   * starts true so the first call acts.
   */
  private boolean applyingRunSchedule = true;

  ///////////////////////////////////////////////////////
  // Fields
  private EventMulticaster listeners = new EventMulticaster();

  private ComponentController frame;

  /**
   * Mask shown by save while Windows user credentials are checked.
   */
  private JRunningPanel runningPanel;

  private JIxdariaScrollPane scrollPane;

  private JIxdariaScrollablePanel scrollContent;

  private JIxdariaTextLabel existingSchedulesLabel;

  private JIxdariaTextLabel runScheduleLabel;

  private JPanel scheduleContentPanel;

  private JAddNewList scheduleList;

  private JPanel scheduleOnOffPanel;

  private JPanel schedulePanel;

  private JSubTitleLabel scheduleTitleLabel;

  private JIxdariaSwitch runScheduleSwitch;

  ///////////////////////////////////////////////////////
  // Constructors
  public JBSetSchedulePanel(ComponentController frame, QuickStartCallback callback) {
    this.frame = frame;

    // initialization
    runningPanel = new JRunningPanel(frame);

    try {
      scrollPane = new JIxdariaScrollPane();
      scrollContent = new JIxdariaScrollablePanel();
      schedulePanel = new JPanel();
      scheduleOnOffPanel = new JPanel();
      scheduleTitleLabel = new JSubTitleLabel();
      runScheduleLabel = new JIxdariaTextLabel();
      // The override runs applyRunSchedule after the base click handling, so it reads whatever
      // switch state the click left behind.
      runScheduleSwitch = new JIxdariaSwitch() {
        @Override
        protected final void onMouseClick(MouseEvent e) {
          super.onMouseClick(e);
          applyRunSchedule();
        }
      };
      scheduleContentPanel = new JPanel();
      existingSchedulesLabel = new JIxdariaTextLabel();
      scheduleList = new JAddNewList();

      // display GUI
      setOpaque(false);
      setLayout(new BorderLayout());

      // schedule panel
      scrollPane.setHorizontalScrollBarPolicy(JIxdariaScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      scrollContent.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
      scrollContent.setLayout(new BorderLayout());

      schedulePanel.setOpaque(false);
      schedulePanel.setLayout(new BorderLayout());

      scheduleOnOffPanel.setOpaque(false);
      scheduleOnOffPanel.setLayout(new BorderLayout());

      scheduleTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
      scheduleTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
      scheduleTitleLabel.setText("Schedule");
      scheduleOnOffPanel.add(scheduleTitleLabel, BorderLayout.NORTH);

      runScheduleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      runScheduleLabel.setText("Run scheduled backup for this backup set");
      scheduleOnOffPanel.add(runScheduleLabel, BorderLayout.CENTER);

      runScheduleSwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
      runScheduleSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
      // The switch starts off and the content below it starts hidden; reloadSettings later sets
      // both from the backup set.
      runScheduleSwitch.setSwitchOn(false);
      scheduleOnOffPanel.add(runScheduleSwitch, BorderLayout.SOUTH);
      schedulePanel.add(scheduleOnOffPanel, BorderLayout.NORTH);

      scheduleContentPanel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
      scheduleContentPanel.setOpaque(false);
      scheduleContentPanel.setLayout(new BorderLayout());

      existingSchedulesLabel.setText("Existing schedules");
      scheduleContentPanel.add(existingSchedulesLabel, BorderLayout.NORTH);

      scheduleList.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
      scheduleList.setTitle("Add new schedule");
      scheduleContentPanel.add(scheduleList, BorderLayout.CENTER);

      schedulePanel.add(scheduleContentPanel, BorderLayout.CENTER);

      scrollContent.add(schedulePanel, BorderLayout.NORTH);

      scrollPane.setViewportView(scrollContent);

      add(scrollPane, BorderLayout.CENTER);

      ///////////////////////////////////////////////////////
      // Initial GUI states
      scheduleContentPanel.setVisible(false);

      // The literal English texts set above are replaced here by resource messages; the literals
      // only matter if a lookup fails first.
      scheduleTitleLabel.setText(UIResources.resources.getMessage("SCHEDULE"));

      runScheduleLabel.setText(UIResources.resources.getMessage("RUN_SCHEDULED_BACKUP_FOR_THIS_BACKUP_SET"));

      existingSchedulesLabel.setText(UIResources.resources.getMessage("EXISTING_SCHEDULES"));

      scheduleList.setTitle(UIResources.resources.getMessage("ADD_NEW_SCHEDULE"));
      scheduleList.setAddButtonText();

      runScheduleSwitch.refreshText();

      // onStart opens a dialog for a new schedule and onStop opens one for the selected item. Both
      // read backupSet when the callback fires, not when the listener is created. Both also pass a
      // fresh snapshot from getAllSchedules.
      scheduleList.addItem(new LifecycleListener() {
        @Override
        public final void onStart() {
          JBSetScheduleItemPanel scheduleItemDialog = new JBSetScheduleItemPanel(
                                                                                 frame,
                                                                                 listeners,
                                                                                 getAllSchedules(JBSetSchedulePanel.this),
                                                                                 backupSet);
          scheduleItemDialog.showPopup();
        }

        @Override
        public final void onStop() {
          // A selection that is not a ScheduleItem opens nothing.
          ListItem item = scheduleList.getSelectedItem();
          if (item instanceof ScheduleItem) {
            JBSetScheduleItemPanel scheduleItemDialog = new JBSetScheduleItemPanel(
                                                                                   frame,
                                                                                   listeners,
                                                                                   getAllSchedules(JBSetSchedulePanel.this),
                                                                                   backupSet,
                                                                                   ((ScheduleItem) item).getSchedule()) {
              // Deleting from the edit dialog removes the item at the list's current selected
              // index, so the selection must still point at the edited item.
              @Override
              protected final void deleteSchedule() {
                removeSchedule(scheduleList.getSelectedIndex());
              }
            };
            scheduleItemDialog.showPopup();
          }
        }
      });

      listeners.clearListeners();
      // onValueChanged receives schedules saved in a dialog, and onStarted repaints the list.
      listeners.addListener(new ListenerAdapter() {
        @Override
        public final void onValueChanged(ValueChangedEvent e) {
          Object value = e.getValue();
          // Values that are not schedules are ignored; passing true stores the schedule in
          // ScheduleSettings as well as in the list.
          if (value instanceof AbstractSchedule) {
            addSchedule((AbstractSchedule) value, true);
          }
        }

        @Override
        public final void onStarted() {
          scheduleList.refresh();
        }
      });
    }
    catch (Exception e) {
      // Any exception during construction is printed and the constructor still returns, so later
      // calls can meet fields that were never assigned.
      e.printStackTrace();
    }
  }

  ///////////////////////////////////////////////////////
  // Methods

  // Applies the switch state to the backup set; for a DAG Exchange backup set
  // that is not set to run its schedule on this computer, the switch is turned off instead
  private void applyRunSchedule() {
    // Returns at once while a previous call is still running, so the setSwitchOn calls below
    // cannot re-enter this method.
    if (!applyingRunSchedule) {
      return;
    }
    // This also creates and attaches empty settings if the set has none; null comes back only when
    // backupSet is null.
    ScheduleSettings scheduleSettings = getOrCreateScheduleSettings();
    if (backupSet == null || scheduleSettings == null) {
      return;
    }

    // Only a Microsoft Exchange Server set whose application version counts as DAG takes the
    // guarded path.
    boolean isMSCDPBackupSet = "Microsoft Exchange Server".equals(backupSet.getType())
                               && MSExchangeBackupManager.isDAGVersion(backupSet.getApplicationVersion());

    if (isMSCDPBackupSet) {
      applyingRunSchedule = false;

      try {

        ProjectHolder.getProjectInfo().getProfile();
        // If the stored flag is already true, the switch state is copied to visibility and to the
        // flag. Otherwise a message is shown and the switch is forced off, leaving the content
        // visibility unchanged.
        if (backupSet.isRunScheduleOnThisComputer()) {
          scheduleContentPanel.setVisible(runScheduleSwitch.isSwitchOn());
          backupSet.setRunScheduleOnThisComputer(runScheduleSwitch.isSwitchOn());
        }
        else {
          JBackupSetDetailsPanel.showMessage(frame, 0, new StringBuffer().append(UIResources.resources.getMessage("QUOTA_EXCEEDED_MSG")).append(" ").append(UIResources.resources.getMessage("SCHEDULED_BACKUP_NOT_ALLOWED_MSG")).toString());
          runScheduleSwitch.setSwitchOn(false);
        }
      }
      finally {
        // Restored in finally so that an exception from the message dialog cannot leave the guard
        // stuck at false.
        applyingRunSchedule = true;
      }
    }
    else {
      // For other backup set types, the switch state is copied straight to content visibility and
      // to the backup set flag.
      scheduleContentPanel.setVisible(runScheduleSwitch.isSwitchOn());
      backupSet.setRunScheduleOnThisComputer(runScheduleSwitch.isSwitchOn());
    }
  }

  @Override
  public final String getKey() {
    return "BS_Schedule.html";
  }

  /**
   * Lazily attaches settings: the first call on a set without settings stores a new
   * ScheduleSettings, and later calls return that same object.
   */
  private ScheduleSettings getOrCreateScheduleSettings() {
    ScheduleSettings scheduleSettings = null;
    if (backupSet != null) {
      if ((scheduleSettings = backupSet.getScheduleSettings()) == null) {
        scheduleSettings = new ScheduleSettings();
        backupSet.setScheduleSettings(scheduleSettings);
      }
    }
    return scheduleSettings;
  }

  /**
   * The raw list's elements are cast to AbstractSchedule. Passing false matters because these
   * lists come from ScheduleSettings itself: storing them again would append to the list being
   * walked, and since size() is re-read on each pass, the loop would not end.
   */
  private void addSchedules(ArrayList schedules) {
    if (schedules != null) {
      for (int i = 0; i < schedules.size(); ++i) {
        addSchedule((AbstractSchedule) schedules.get(i), false);
      }
    }
  }

  /**
   * Null is ignored. A non-null schedule always gets a list item, but only the four known subtypes
   * are written into ScheduleSettings, and only when the flag is true.
   */
  protected final void addSchedule(AbstractSchedule schedule, boolean bApplyToScheduleSettings) {
    if (schedule != null) {
      scheduleList.addItem(new ScheduleItem(schedule, backupSet));
      // apply the schedule to the backup set's ScheduleSettings object once
      // a new schedule is added
      if (bApplyToScheduleSettings) {
        ScheduleSettings scheduleSettings = getOrCreateScheduleSettings();
        if (schedule instanceof DailySchedule) {
          scheduleSettings.getDailySchedules().add((DailySchedule) schedule);
        }
        else if (schedule instanceof WeeklySchedule) {
          scheduleSettings.getWeeklySchedules().add((WeeklySchedule) schedule);
        }
        else if (schedule instanceof MonthlySchedule) {
          scheduleSettings.getMonthlySchedules().add((MonthlySchedule) schedule);
        }
        else if (schedule instanceof CustomSchedule) {
          scheduleSettings.getCustomSchedules().add((CustomSchedule) schedule);
        }
      }
    }
  }

  /**
   * An index outside 0..itemCount-1 does nothing. The cast below assumes every list item is a
   * ScheduleItem. Each typed list's remove drops only the first element equal to the schedule.
   */
  protected final void removeSchedule(int index) {
    if (0 <= index && index < scheduleList.getItemCount()) {
      ListItem item = scheduleList.getItemAt(index);
      scheduleList.removeItem(item);
      // remove the schedule from the backup set's ScheduleSettings object
      ScheduleSettings scheduleSettings = getOrCreateScheduleSettings();
      AbstractSchedule schedule = ((ScheduleItem) item).getSchedule();
      if (schedule instanceof DailySchedule) {
        scheduleSettings.getDailySchedules().remove((DailySchedule) schedule);
      }
      else if (schedule instanceof WeeklySchedule) {
        scheduleSettings.getWeeklySchedules().remove((WeeklySchedule) schedule);
      }
      else if (schedule instanceof MonthlySchedule) {
        scheduleSettings.getMonthlySchedules().remove((MonthlySchedule) schedule);
      }
      else if (schedule instanceof CustomSchedule) {
        scheduleSettings.getCustomSchedules().remove((CustomSchedule) schedule);
      }
    }
  }

  /**
   * Returns false when there is no backup set or when the user fails the forced credential dialog.
   * In both cases the run flag is left unwritten.
   */
  @Override
  public final boolean save() {
    ScheduleSettings scheduleSettings = getOrCreateScheduleSettings();
    if (backupSet == null || scheduleSettings == null) {
      return false;
    }

    // Turning scheduling on with no schedules is not kept: for example, with all four lists null
    // or empty, bEmpty becomes true. The switch is then turned off and applyRunSchedule copies
    // that state.
    if (runScheduleSwitch.isSwitchOn()) {
      boolean bEmpty = false;

      ScheduleSettings sSettings = getOrCreateScheduleSettings();
      if (sSettings == null) {
        bEmpty = true;
      }
      else {
        ArrayList daily = sSettings.getDailySchedules();
        ArrayList weekly = sSettings.getWeeklySchedules();
        ArrayList monthly = sSettings.getMonthlySchedules();
        ArrayList custom = sSettings.getCustomSchedules();

        boolean bDailyEmpty = true;
        if (daily != null && !daily.isEmpty()) {
          bDailyEmpty = false;
        }
        boolean bWeeklyEmpty = true;
        if (weekly != null && !weekly.isEmpty()) {
          bWeeklyEmpty = false;
        }
        boolean bMonthlyEmpty = true;
        if (monthly != null && !monthly.isEmpty()) {
          bMonthlyEmpty = false;
        }
        boolean bCustomEmpty = true;
        if (custom != null && !custom.isEmpty()) {
          bCustomEmpty = false;
        }

        if (bDailyEmpty && bWeeklyEmpty && bMonthlyEmpty && bCustomEmpty) {
          bEmpty = true;
        }
      }
      // Calling applyRunSchedule after setSwitchOn(false) keeps content visibility and the backup
      // set flag in line with the switch.
      if (bEmpty) {
        runScheduleSwitch.setSwitchOn(false);
        applyRunSchedule();
      }

    }

    // UI backup sets skip the Windows credential check, and so does any set whose switch is now
    // off.
    if (!BackupSetActions.isUiBackupSet(backupSet) && runScheduleSwitch.isSwitchOn()) {
      try {
        runningPanel.showWithMessage(UIResources.resources.getMessage("CHECKING_WINDOWS_USER_AUTH"));
        try {
          // authenticate domain credential when saving Windows User setting
          // if invalid, show Windows User Authenticate dialog
          BackupSetActions.authenticateLanUser(backupSet.getLanDomain(), 
                                               backupSet.getLanUsername(), 
                                               backupSet.getLanPassword());
        }
        finally {
          // The mask is hidden in finally, so it disappears whether authentication succeeds or
          // throws.
          runningPanel.hideMask();
        }
      }
      catch (Exception e) {
        // ***** force user to enter a valid domain credential *****
        if (!JBSetWindowsUserAuthenticationPanel.authenticate(frame, backupSet)) {
          // Any exception from the check leads to the authentication dialog; if that returns
          // false, save stops before writing the flag.
          return false;
        }
      }
    }

    // Written again here because the empty-schedule branch or the credential dialog may have run
    // since the last applyRunSchedule.
    backupSet.setRunScheduleOnThisComputer(runScheduleSwitch.isSwitchOn());

    BackupSetActions.defaultLanUser(backupSet);

    return true;
  }

  @Override
  protected final void reloadSettings() {
    // the backup set object is null, quit the method directly
    if (backupSet == null) {
      return;
    }

    // The in-page title is hidden for UI backup sets.
    boolean UIbs = BackupSetActions.isUiBackupSet(backupSet);

    // hide the title
    scheduleTitleLabel.setVisible(!(UIbs));

    if (backupSet != null) {
      // The backup set object is not null, load basic info from it
      ScheduleSettings scheduleSettings = getOrCreateScheduleSettings();
      // The switch takes the stored flag, then applyRunSchedule updates content visibility to
      // match it.
      runScheduleSwitch.setSwitchOn(backupSet.isRunScheduleOnThisComputer());

      applyRunSchedule();

      // The list is cleared first so that repeated reloads do not duplicate items. Items are then
      // added in the order daily, weekly, monthly and custom, without writing back to the
      // settings.
      scheduleList.clear();
      addSchedules(scheduleSettings.getDailySchedules());
      addSchedules(scheduleSettings.getWeeklySchedules());
      addSchedules(scheduleSettings.getMonthlySchedules());
      addSchedules(scheduleSettings.getCustomSchedules());
    }
  }

  @Override
  protected final void setControlsEnabled(boolean enabled) {
    runScheduleSwitch.setEnabled(enabled);
    scheduleList.setEnabled(enabled);
  }

  @Override
  protected final void buildLayout() {
    // The constructor's padded BorderLayout is replaced with a GridBagLayout holding one cell.
    scrollContent.setBorder(null);
    scrollContent.removeAll();

    scrollContent.setLayout(new GridBagLayout());

    // create the content with a fixed maximum width
    JFixedWidthPanel contentPanel = new JFixedWidthPanel();
    {
      GridBagConstraints c = new GridBagConstraints();
      // With weightx 1.0 the cell takes all spare width, but fill is VERTICAL only, so the
      // fixed-width panel keeps its own width and sits at the default CENTER anchor.
      c.fill = GridBagConstraints.VERTICAL;
      c.weightx = 1.0;// let the content grow
      c.weighty = 1.0;

      contentPanel.setLayout(new BorderLayout());
      contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));

      // schedulePanel is added to the new panel, which also detaches it from scrollContent; the
      // removeAll above has already cleared scrollContent.
      contentPanel.add(schedulePanel, BorderLayout.CENTER);
      scrollContent.add(contentPanel, c);
    }

    // create the global title for the backup set settings page
    if (scheduleTitleLabel != null) {
      JSectionTitleLabel sectionLabel = new JSectionTitleLabel();
      sectionLabel.setText(scheduleTitleLabel.getText());
      sectionLabel.setForegroundColor(scheduleTitleLabel.getForegroundColor());
      sectionLabel.setHorizontalAlignment(SwingConstants.CENTER);
      sectionLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 43, 0));
      add(sectionLabel, BorderLayout.NORTH);
    }
  }

  /**
   * Builds a new list in the order daily, weekly, monthly and custom, skipping null lists. The
   * list is new, but its elements are the same schedule objects held in the settings. It expects a
   * non-null backup set, because the settings are null otherwise.
   */
  static ArrayList getAllSchedules(JBSetSchedulePanel scheduleTabEx) {
    ScheduleSettings scheduleSettings = scheduleTabEx.getOrCreateScheduleSettings();

    ArrayList schedules = new ArrayList();

    ArrayList dailies = scheduleSettings.getDailySchedules();
    if (dailies != null) {
      Iterator i = dailies.iterator();
      while (i.hasNext()) {
        schedules.add(i.next());
      }
    }
    ArrayList weeklies = scheduleSettings.getWeeklySchedules();
    if (weeklies != null) {
      Iterator i = weeklies.iterator();
      while (i.hasNext()) {
        schedules.add(i.next());
      }
    }
    ArrayList monthlies = scheduleSettings.getMonthlySchedules();
    if (monthlies != null) {
      Iterator i = monthlies.iterator();
      while (i.hasNext()) {
        schedules.add(i.next());
      }
    }

    ArrayList customs = scheduleSettings.getCustomSchedules();
    if (customs != null) {
      Iterator i = customs.iterator();
      while (i.hasNext()) {
        schedules.add(i.next());
      }
    }

    return schedules;
  }
}
