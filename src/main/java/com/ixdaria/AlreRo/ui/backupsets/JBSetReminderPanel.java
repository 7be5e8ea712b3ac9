/*
 * Shows and edits a backup set's reminder options: a switch for a log-off reminder, a switch for a
 * tolerance-period reminder, and a days/hours picker for that period. The constructor builds the
 * component tree, fills both combo boxes with DayRange entries and localized texts, then displays
 * defaults from BackupSetActions.initReminderSettings. reloadSettings copies the inherited
 * backupSet's two flags and its ReminderSettings into the controls, and save validates the
 * controls and writes them back. The days/hours picker is visible only while the tolerance switch
 * is on, kept in step on each click and after each apply.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obx.cxp.cloud.ReminderSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

/**
 * getKey returns a fixed string for this panel; the reminder state itself lives on the inherited
 * backupSet field, not in this object.
 */
public class JBSetReminderPanel extends JBSetBasicPanel implements Keyed {

    /**
     * Filled once in the constructor; applySettings searches these arrays with DayRange.indexOf,
     * so they must stay the same instances that back the combo box models.
     */
    private DayRange[] daysOptions;
    private DayRange[] hoursOptions;

    private Box.Filler filler1;
    private JIxdariaScrollPane scrollPane;
    private JIxdariaScrollablePanel scrollablePanel;
    private JIxdariaTextLabel overTolerancePeriodLabel;
    private JIxdariaSwitch overTolerancePeriodSwitch;
    private JPanel jOverTolerancePeriodReminderPanel;
    private JPanel jOverTolerancePeriodRerminderOnOffPanel;
    private JPanel jReminderContentPanel;
    private JPanel jReminderPanel;
    private JSubTitleLabel reminderTitleLabel;
    private JIxdariaComboBox daysComboBox;
    private JIxdariaTextLabel daysLabel;
    private JIxdariaComboBox hoursComboBox;
    private JIxdariaTextLabel hoursLabel;
    private JPanel jTolerancePeriodDayHourPanel;
    private JIxdariaTextLabel toleranceLabel;
    private JPanel jToleranceSettingPanel;
    private JIxdariaTextLabel windowsLogOffLabel;
    private JIxdariaSwitch windowsLogOffSwitch;
    private JPanel jWindowsLogOffReminderPanel;

    public JBSetReminderPanel() {
        // Any exception while building or labelling the components is only printed, so
        // construction still goes on to the default settings below.
        try {
            initComponents();

            // Built after initComponents because the combo boxes must already exist to receive
            // their models.
            daysOptions = DayRange.createRange(0, 31);
            hoursOptions = DayRange.createRange(0, 23);
            hoursComboBox.setModel(new DefaultComboBoxModel<DayRange>(hoursOptions));
            daysComboBox.setModel(new DefaultComboBoxModel<DayRange>(daysOptions));

            // These localized texts replace the fixed English texts that initComponents puts on
            // the same labels.
            reminderTitleLabel.setText(UIResources.resources.getMessage("REMINDER"));
            windowsLogOffLabel.setText(UIResources.resources.getMessage("REMIND_ME_TO_BACKUP_DURING_WINDOWS_LOG_OFF"));
            overTolerancePeriodLabel.setText(UIResources.resources.getMessage("REMIND_ME_TO_BACKUP_WHEN_LAST_BACKUP_IS_OVER_PERIOD"));
            toleranceLabel.setText(UIResources.resources.getMessage("MY_TOLERANCE_PERIOD_IS"));
            daysLabel.setText(UIResources.resources.getMessage("UNIT_DAYS"));
            hoursLabel.setText(UIResources.resources.getMessage("UNIT_HOUR"));
            windowsLogOffSwitch.refreshText();
            overTolerancePeriodSwitch.refreshText();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A fresh ReminderSettings filled by BackupSetActions is applied with both flags false, so
        // before any backup set is loaded the picker holds those defaults and the tolerance panel
        // is hidden.
        ReminderSettings settings = new ReminderSettings();
        BackupSetActions.initReminderSettings(settings);
        applySettings(settings, false, false);
    }

    @Override
    public final String getKey() {
        return "BS_Reminder.html";
    }

    private void initComponents() {
        scrollPane = new JIxdariaScrollPane();
        scrollablePanel = new JIxdariaScrollablePanel();
        jReminderPanel = new JPanel();
        reminderTitleLabel = new JSubTitleLabel();
        jReminderContentPanel = new JPanel();
        jWindowsLogOffReminderPanel = new JPanel();
        windowsLogOffLabel = new JIxdariaTextLabel();
        windowsLogOffSwitch = new JIxdariaSwitch();
        jOverTolerancePeriodReminderPanel = new JPanel();
        jOverTolerancePeriodRerminderOnOffPanel = new JPanel();
        overTolerancePeriodLabel = new JIxdariaTextLabel();
        // super.onMouseClick runs first so any state change from the base click handling is in
        // place before updateToleranceVisibility reads isSwitchOn.
        overTolerancePeriodSwitch = new JIxdariaSwitch() {
            @Override
            public final void onMouseClick(MouseEvent anEvent) {
                super.onMouseClick(anEvent);
                updateToleranceVisibility();
            }
        };
        jToleranceSettingPanel = new JPanel();
        toleranceLabel = new JIxdariaTextLabel();
        jTolerancePeriodDayHourPanel = new JPanel();
        daysComboBox = new JIxdariaComboBox();
        daysLabel = new JIxdariaTextLabel();
        hoursComboBox = new JIxdariaComboBox();
        hoursLabel = new JIxdariaTextLabel();
        // Its maximum width of 32767 together with weightx 1.0 in column 8 lets it take all spare
        // row width, keeping the combo boxes and unit labels packed at the left.
        filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));

        //======== this ========
        setOpaque(false);
        setLayout(new BorderLayout());

        //======== scrollPane ========
        {
            // With no horizontal scrollbar the content is laid out to the viewport width and only
            // scrolls vertically.
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            //======== scrollablePanel ========
            {
                // Empty border gives 32 pixels above, 50 on each side and 40 below the content.
                scrollablePanel.setBorder(BorderFactory.createEmptyBorder(32, 50, 40, 50));
                scrollablePanel.setLayout(new BorderLayout());

                //======== jReminderPanel ========
                {
                    jReminderPanel.setOpaque(false);
                    jReminderPanel.setLayout(new BorderLayout(0, 14));

                    //---- reminderTitleLabel ----
                    reminderTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
                    reminderTitleLabel.setText("Reminder");
                    jReminderPanel.add(reminderTitleLabel, BorderLayout.NORTH);

                    //======== jReminderContentPanel ========
                    {
                        jReminderContentPanel.setOpaque(false);
                        jReminderContentPanel.setLayout(new BorderLayout(0, 19));

                        //======== jWindowsLogOffReminderPanel ========
                        {
                            jWindowsLogOffReminderPanel.setOpaque(false);
                            jWindowsLogOffReminderPanel.setLayout(new BorderLayout(0, 4));

                            //---- windowsLogOffLabel ----
                            windowsLogOffLabel.setText("Remind me to backup during Windows log off or shut down");
                            jWindowsLogOffReminderPanel.add(windowsLogOffLabel, BorderLayout.NORTH);

                            //---- windowsLogOffSwitch ----
                            windowsLogOffSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
                            jWindowsLogOffReminderPanel.add(windowsLogOffSwitch, BorderLayout.CENTER);
                        }
                        jReminderContentPanel.add(jWindowsLogOffReminderPanel, BorderLayout.NORTH);

                        //======== jOverTolerancePeriodReminderPanel ========
                        {
                            jOverTolerancePeriodReminderPanel.setOpaque(false);
                            jOverTolerancePeriodReminderPanel.setLayout(new BorderLayout(0, 9));

                            //======== jOverTolerancePeriodRerminderOnOffPanel ========
                            {
                                jOverTolerancePeriodRerminderOnOffPanel.setOpaque(false);
                                jOverTolerancePeriodRerminderOnOffPanel.setLayout(new BorderLayout(0, 4));

                                //---- overTolerancePeriodLabel ----
                                overTolerancePeriodLabel.setText("Remind me to backup when last backup is over my tolerance period");
                                jOverTolerancePeriodRerminderOnOffPanel.add(overTolerancePeriodLabel, BorderLayout.PAGE_START);

                                //---- overTolerancePeriodSwitch ----
                                overTolerancePeriodSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
                                jOverTolerancePeriodRerminderOnOffPanel.add(overTolerancePeriodSwitch, BorderLayout.CENTER);
                            }
                            jOverTolerancePeriodReminderPanel.add(jOverTolerancePeriodRerminderOnOffPanel, BorderLayout.NORTH);

                            //======== jToleranceSettingPanel ========
                            {
                                jToleranceSettingPanel.setOpaque(false);
                                jToleranceSettingPanel.setLayout(new BorderLayout(0, 4));

                                //---- toleranceLabel ----
                                toleranceLabel.setText("My tolerance period is");
                                jToleranceSettingPanel.add(toleranceLabel, BorderLayout.NORTH);

                                //======== jTolerancePeriodDayHourPanel ========
                                {
                                    jTolerancePeriodDayHourPanel.setOpaque(false);
                                    jTolerancePeriodDayHourPanel.setLayout(new GridBagLayout());
                                    ((GridBagLayout)jTolerancePeriodDayHourPanel.getLayout()).columnWidths = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0};
                                    ((GridBagLayout)jTolerancePeriodDayHourPanel.getLayout()).rowHeights = new int[] {0};
                                    jTolerancePeriodDayHourPanel.add(daysComboBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- daysLabel ----
                                    daysLabel.setText("days");
                                    jTolerancePeriodDayHourPanel.add(daysLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- hoursComboBox ----
                                    jTolerancePeriodDayHourPanel.add(hoursComboBox, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets(0, 10, 0, 0), 0, 0));

                                    //---- hoursLabel ----
                                    hoursLabel.setText("hours");
                                    jTolerancePeriodDayHourPanel.add(hoursLabel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
                                    jTolerancePeriodDayHourPanel.add(filler1, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
                                }
                                jToleranceSettingPanel.add(jTolerancePeriodDayHourPanel, BorderLayout.CENTER);
                            }
                            jOverTolerancePeriodReminderPanel.add(jToleranceSettingPanel, BorderLayout.CENTER);
                        }
                        jReminderContentPanel.add(jOverTolerancePeriodReminderPanel, BorderLayout.CENTER);
                    }
                    jReminderPanel.add(jReminderContentPanel, BorderLayout.CENTER);
                }
                // Placed at NORTH so the reminder content keeps its preferred height at the top
                // instead of stretching down the viewport.
                scrollablePanel.add(jReminderPanel, BorderLayout.NORTH);
            }
            scrollPane.setViewportView(scrollablePanel);
        }
        add(scrollPane, BorderLayout.CENTER);
    }

    private void updateToleranceVisibility() {
        // Hiding the panel only affects display; save still reads both combo boxes and stores
        // their values whether or not the panel is shown.
        jToleranceSettingPanel.setVisible(overTolerancePeriodSwitch.isSwitchOn());
    }

    @Override
    protected final void reloadSettings() {
        // Without a backup set nothing is loaded and the controls keep whatever they last showed.
        if (backupSet == null) {
            return;
        }
        // Going through getOrCreateReminderSettings means even a reload attaches a new
        // ReminderSettings to a set that has none.
        applySettings(getOrCreateReminderSettings(), backupSet.isShowLogoutBackupReminderOnThisComputer(), backupSet.isShowOfflineBackupReminderOnThisComputer());
    }

    @Override
    protected final void setControlsEnabled(boolean aFlag) {
        // Only the two switches and two combo boxes change; labels and the tolerance panel's
        // visibility are left as they are.
        overTolerancePeriodSwitch.setEnabled(aFlag);
        windowsLogOffSwitch.setEnabled(aFlag);
        daysComboBox.setEnabled(aFlag);
        hoursComboBox.setEnabled(aFlag);
    }

    /**
     * Requires a non-null backupSet; both callers check for null first. A newly created
     * ReminderSettings is stored on the set before it is returned, so later calls get the same
     * object.
     */
    private ReminderSettings getOrCreateReminderSettings() {
        ReminderSettings settings = backupSet.getReminderSettings();
        if (settings == null) {
            settings = new ReminderSettings();
            backupSet.setReminderSettings(settings);
        }
        return settings;
    }

    /**
     * The switches are set before the combo boxes and updateToleranceVisibility runs last, so
     * panel visibility always matches the offlineReminder flag passed in.
     */
    private void applySettings(ReminderSettings aSettings, boolean logOffReminder, boolean offlineReminder) {
        windowsLogOffSwitch.setSwitchOn(logOffReminder);
        overTolerancePeriodSwitch.setSwitchOn(offlineReminder);
        // For a stored day value of 3, indexOf finds the entry whose value is 3 and that index is
        // selected.
        int tmpDayVal = aSettings.getBackupIntervalDay();
        int idx = DayRange.indexOf(daysOptions, tmpDayVal);
        // A stored value outside 0 to 31 has no matching entry. It is then set on the model
        // directly as a String, which does not match any DayRange in the model.
        if (idx != -1) {
            daysComboBox.setSelectedIndex(idx);
        } else {
            // save later reads such a String selection as not a DayRange and stores 0; for example
            // a stored day value of 40 shows as "40" and is saved as 0 days.
            daysComboBox.getModel().setSelectedItem(Integer.toString(tmpDayVal));
        }
        int tmpHourVal = aSettings.getBackupIntervalHour();
        idx = DayRange.indexOf(hoursOptions, tmpHourVal);
        if (idx != -1) {
            hoursComboBox.setSelectedIndex(idx);
        } else {
            hoursComboBox.getModel().setSelectedItem(Integer.toString(tmpHourVal));
        }
        // Needed here because setSwitchOn does not go through the overridden onMouseClick.
        updateToleranceVisibility();
    }

    @Override
    public final boolean save() {
        try {
            if (backupSet == null) {
                return false;
            }
            boolean logOffReminder = windowsLogOffSwitch.isSwitchOn();
            boolean offlineReminder = overTolerancePeriodSwitch.isSwitchOn();
            Object obj;
            // Both start at 0 and stay 0 when the selected item is not a DayRange, such as the
            // String fallback set by applySettings.
            int dayAmount = 0;
            int hourAmount = 0;
            if ((obj = daysComboBox.getSelectedItem()) instanceof DayRange) {
                dayAmount = ((DayRange) obj).getValue();
            }
            if ((obj = hoursComboBox.getSelectedItem()) instanceof DayRange) {
                hourAmount = ((DayRange) obj).getValue();
            }
            // A tolerance reminder with 0 days and 0 hours is rejected before any setter runs, so
            // the backup set is left unchanged; with the reminder switched off, 0 days and 0 hours
            // are accepted and saved.
            if (offlineReminder && dayAmount == 0 && hourAmount == 0) {
                throw new Exception(UIResources.resources.getMessage("INVALID_ITEM_MSG", UIResources.resources.getMessage("TOLERANCE_PERIOD").toLowerCase()));
            }
            // The flags are written to the backup set itself, while the interval goes into its
            // ReminderSettings.
            backupSet.setShowLogoutBackupReminderOnThisComputer(logOffReminder);
            backupSet.setShowOfflineBackupReminderOnThisComputer(offlineReminder);
            ReminderSettings settings;
            (settings = getOrCreateReminderSettings()).setBackupIntervalDay(dayAmount);
            settings.setBackupIntervalHour(hourAmount);
            return true;
        } catch (Throwable anEx) {
            // sneakyThrow never returns; the throw keyword only tells the compiler this path ends,
            // so no return value is needed after the catch.
            throw sneakyThrow(anEx);
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as it is; at the call site T is inferred as RuntimeException, which is why no throws
        // clause is required.
        throw (T) thrown;
    }
}
