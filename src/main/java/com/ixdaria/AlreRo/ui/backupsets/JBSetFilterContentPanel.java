/*
 * Edits the filter part of a backup set: an on/off switch and, below it, a list of filters that is
 * visible only while the switch is on. setSettings loads a BackupSet and its FilterSettings and
 * replays each stored filter into the list. After that, addFilter and removeFilter change the
 * displayed list and the settings' filter list together, index for index, and the switch writes
 * its state into the settings' enabled flag. New and edited filters open in JBSetFilterItemPanel
 * popups that share filterModel, and any Filter posted on that model is appended through
 * addFilter.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.JAddNewList;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.LifecycleListener;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.ixdaria.obx.cxp.cloud.FilterSettings;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.FilterListItem;
import com.alrero.backup.ListItem;
import com.alrero.backup.ListenerAdapter;
import com.alrero.backup.ValueChangedEvent;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetFilterContentPanel
    extends JPanel
    implements UIConstants
{
    /**
     * Event channel shared with every filter popup; the listener registered in the constructor
     * turns posted Filter values into list entries.
     */
    private EventMulticaster filterModel = new EventMulticaster();

    private ComponentController parentListener;

    /**
     * Settings being edited. This stays null until setSettings finishes, and while it is null,
     * list and switch changes affect only the UI.
     */
    private FilterSettings filterSettings = null;

    private BackupSet backupSet;

    private JIxdariaTextLabel descriptionLabel;

    private JIxdariaTextLabel existingFiltersLabel;

    private JPanel jFilterContentPanel;

    private JAddNewList filterList;

    private JPanel jFilterOnOffPanel;

    private JPanel jFilterPanel;

    private JSubTitleLabel titleLabel;

    private JIxdariaSwitch filterSwitch;

    /**
     * Builds the components only: texts stay in English, the content panel stays visible, and no
     * list or model listeners are registered.
     */
    public JBSetFilterContentPanel()
    {
        this.initComponents();
    }

    public JBSetFilterContentPanel(ComponentController caller)
    {
        this.parentListener = caller;
        try
        {
            this.initComponents();
            // Hidden until the switch is turned on, because the switch override is what shows it.
            this.jFilterContentPanel.setVisible(false);
            this.titleLabel.setText(UIResources.resources.getMessage("FILTER"));
            this.descriptionLabel.setText(UIResources.resources.getMessage("APPLY_FILTERS_TO_BACKUP_SOURCE"));
            this.existingFiltersLabel.setText(UIResources.resources.getMessage("EXISTING_FILTERS"));
            this.filterList.setTitle(UIResources.resources.getMessage("ADD_NEW_FILTER"));
            this.filterList.setAddButtonText();
            this.filterSwitch.refreshText();
            this.filterList.addItem(new LifecycleListener()
            {
                @Override
                public final void onStart()
                {
                    // Opens a popup with no filter to edit, passing the current filter list, or
                    // null when no settings are loaded.
                    JBSetFilterItemPanel itemPanel = new JBSetFilterItemPanel(parentListener, backupSet,
                                                                              filterModel, filterSettings != null ? filterSettings.getFilters() : null);
                    itemPanel.showFilterPopup();
                }

                @Override
                public final void onStop()
                {
                    ListItem selectedListItem = filterList.getSelectedItem();

                    // Only FilterListItem entries carry a Filter; any other selection, or no
                    // selection, does nothing.
                    if (selectedListItem instanceof FilterListItem)
                    {
                        Filter filter = ((FilterListItem)selectedListItem).getFilter();
                        // Opens the popup on the selected filter. On save, the old entry is
                        // removed at the selected index; if the edited filter then comes back
                        // through filterModel, it is appended, so it moves to the end of the list.
                        JBSetFilterItemPanel itemPanel = new JBSetFilterItemPanel(parentListener, backupSet,
                                                                                  filterModel, filterSettings != null ? filterSettings.getFilters() : null, filter)
                        {
                            @Override
                            public final void onFilterSaved()
                            {
                                removeFilter(filterList.getSelectedIndex());
                            }
                        };
                        itemPanel.showFilterPopup();
                    }
                }
            });
            // Earlier listeners are dropped first, so at this point the listener below is the
            // model's only one.
            this.filterModel.clearListeners();
            this.filterModel.addListener(new ListenerAdapter()
            {
                @Override
                public final void onValueChanged(ValueChangedEvent event)
                {
                    Object value = event.getValue();
                    if (value instanceof Filter)
                    {
                        addFilter((Filter)value);
                    }
                }

                @Override
                public final void onStarted()
                {
                    // A start event on the model drops the list selection, so the edit path finds
                    // nothing selected until the user selects again.
                    filterList.clearSelection();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null backupSet is ignored and leaves the panel unchanged.
     */
    protected final void setSettings(BackupSet backupSet, FilterSettings filterSettings)
    {
        // validation
        if (backupSet == null)
        {
            return;
        }

        // The settings are detached while the list is rebuilt, so the switch override and
        // addFilter below write nothing into them. Without this, each replayed filter would be
        // added again to the list being iterated, and the loop would throw
        // ConcurrentModificationException.
        this.filterSettings = null;
        this.backupSet = backupSet;
        this.clearFilters();

        // update switch
        filterSwitch.setSwitchOn(filterSettings != null && filterSettings.getEnabled());

        // update filters
        ArrayList<Filter> filterArray = filterSettings != null ? filterSettings.getFilters()
            : null;
        if (filterArray != null && !filterArray.isEmpty())
        {
            for (Filter filter : filterArray)
            {
                addFilter(filter);
            }
        }

        // Attached only after the list matches the settings, so later edits stay index-aligned
        // with getFilters.
        this.filterSettings = filterSettings;
    }

    /**
     * Null filters are skipped; any other filter is appended to both the list and the settings,
     * which keeps their positions equal.
     */
    protected final void addFilter(Filter filter)
    {
        // update UI
        if (filter != null)
        {
            filterList.addItem(new FilterListItem(filter));

            // update settings
            if (filterSettings != null)
            {
                filterSettings.getFilters().add(filter);
            }
        }
    }

    /**
     * Out-of-range indices are ignored. The same index is removed from the settings list, which
     * relies on both lists being in the same order; for example, index 1 of three entries removes
     * the second filter from each.
     */
    protected final void removeFilter(int index)
    {
        if (index >= 0 && index < filterList.getItemCount())
        {
            // update UI
            filterList.removeItem(filterList.getItemAt(index));

            // update settings
            if (filterSettings != null)
            {
                filterSettings.getFilters().remove(index);
            }
        }
    }

    /**
     * Clears only the displayed list; the stored settings stay as they are.
     */
    protected final void clearFilters()
    {
        filterList.clear();
        filterList.clearSelection();
    }

    /**
     * Turns the switch off when the list is empty; through the switch override, this also hides
     * the list and marks the settings disabled.
     */
    protected final void updateSwitchState()
    {
        if (filterSwitch.isSwitchOn() && filterList.getItemCount() <= 0)
        {
            filterSwitch.setSwitchOn(false);
        }
    }

    protected final void setExistingFiltersText(String text)
    {
        this.existingFiltersLabel.setText(text);
    }

    public void setEnabled(boolean b)
    {
        super.setEnabled(b);

        this.filterSwitch.setEnabled(b);
        this.filterList.setEnabled(b);
    }

    private void initComponents()
    {
        // create/set components
        filterSwitch = new JIxdariaSwitch()
        {
            public final synchronized void setSwitchOn(boolean value)
            {
                super.setSwitchOn(value);
                setFilterContentVisible(JBSetFilterContentPanel.this, value);
            }
        };
        jFilterPanel = new JPanel();
        jFilterContentPanel = new JPanel();
        filterList = new JAddNewList();
        jFilterOnOffPanel = new JPanel();
        titleLabel = new JSubTitleLabel();
        descriptionLabel = new JIxdariaTextLabel();
        existingFiltersLabel = new JIxdariaTextLabel();

        // set layout
        this.setOpaque(false);
        BorderLayout layout = new BorderLayout();
        this.setLayout(layout);

        // add components
        jFilterPanel.setOpaque(false);
        layout = new BorderLayout();
        jFilterPanel.setLayout(layout);

        jFilterOnOffPanel.setOpaque(false);
        layout = new BorderLayout();
        jFilterOnOffPanel.setLayout(layout);

        titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        titleLabel.setText("Filter");
        jFilterOnOffPanel.add(titleLabel, BorderLayout.NORTH);

        descriptionLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        descriptionLabel.setText("Apply filters to the backup source");
        jFilterOnOffPanel.add(descriptionLabel, BorderLayout.CENTER);

        filterSwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        filterSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
        // Runs the override above, so jFilterContentPanel must already exist; with no settings
        // attached yet, this only hides the list.
        filterSwitch.setSwitchOn(false);
        jFilterOnOffPanel.add(filterSwitch, BorderLayout.SOUTH);

        jFilterPanel.add(jFilterOnOffPanel, BorderLayout.NORTH);

        jFilterContentPanel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
        jFilterContentPanel.setOpaque(false);
        layout = new BorderLayout();
        jFilterContentPanel.setLayout(layout);

        existingFiltersLabel.setText("Existing filters");
        jFilterContentPanel.add(existingFiltersLabel, BorderLayout.NORTH);

        filterList.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        filterList.setTitle("Add new filter");
        jFilterContentPanel.add(filterList, BorderLayout.CENTER);

        jFilterPanel.add(jFilterContentPanel, BorderLayout.CENTER);

        // Placed in NORTH so the block keeps its preferred height instead of stretching with the
        // panel.
        this.add(jFilterPanel, BorderLayout.NORTH);
    }

    /**
     * With settings attached, this keeps the settings' enabled flag equal to the list's
     * visibility, and so to the switch state.
     */
    static void setFilterContentVisible(JBSetFilterContentPanel filterContentComponent,
                                        boolean visible)
    {
        // update UI
        filterContentComponent.jFilterContentPanel.setVisible(visible);

        // update settings
        if (filterContentComponent.filterSettings != null)
        {
            filterContentComponent.filterSettings.setEnabled(visible);
        }
    }
}
