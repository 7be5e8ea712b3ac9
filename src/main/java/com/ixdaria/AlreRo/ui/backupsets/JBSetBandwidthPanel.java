/*
 * Edits the bandwidth-control settings of a backup set: an on/off switch, a share or independent
 * mode, and a list of bandwidth controls. Settings are shown through loadSettings, either from
 * defaults in the constructor or from the set's own settings when the base class calls
 * reloadSettings; save writes the switch and mode back. The list widget and the settings' control
 * list are kept in the same order, because removal uses one index for both. Item popups report new
 * controls through the bandwidthListModel multicaster, and its listener appends each control to
 * both lists.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JAddNewList;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.LifecycleListener;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obx.cxp.cloud.BandwidthControl;
import com.ixdaria.obx.cxp.cloud.BandwidthControlSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BandwidthControlListItem;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.Keyed;
import com.alrero.backup.ListItem;
import com.alrero.backup.ListenerAdapter;
import com.alrero.backup.ValueChangedEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class JBSetBandwidthPanel extends JBSetBasicPanel implements Keyed
{
	/**
	 * Event channel shared with every item popup. The listener registered in the constructor turns
	 * its value-changed events into new list entries.
	 */
	private EventMulticaster bandwidthListModel = new EventMulticaster();
	private ComponentController uiContext;

	private javax.swing.ButtonGroup bandwidthControlModeButtonGroup;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private javax.swing.JPanel jBandwidthContentPanel;
	private JIxdariaRadioButton independentRadio;
	private JIxdariaTextLabel modeLabel;
	private javax.swing.JPanel jBandwidthControlModePanel;
	private JIxdariaRadioButton shareRadio;
	private JAddNewList addNewList;
	private javax.swing.JPanel jBandwidthListPanel;
	private javax.swing.JPanel jBandwidthOnOffPanel;
	private javax.swing.JPanel jBandwidthPanel;
	private JSubTitleLabel titleLabel;
	private JIxdariaSwitch bandwidthSwitch;
	private JIxdariaTextLabel existingLabel;
	private JIxdariaTextLabel descriptionLabel;

	public JBSetBandwidthPanel(final ComponentController uiContext)
	{
		this.uiContext = uiContext;

		try
		{
			initComponents();
			
			titleLabel.setText(UIResources.resources.getMessage("BANDWIDTH_CONTROL"));
			descriptionLabel.setText(UIResources.resources.getMessage("LIMIT_TRANSFER_RATE"));
			modeLabel.setText(UIResources.resources.getMessage("MODE"));
			independentRadio.setText(UIResources.resources.getMessage("INDEPENDENT"));
			shareRadio.setText(UIResources.resources.getMessage("SHARE"));
			existingLabel.setText(UIResources.resources.getMessage("EXISTING_BANDWIDTH_CONTROLS"));
			addNewList.setTitle(UIResources.resources.getMessage("ADD_NEW_BANDWIDTH_CONTROL"));
			addNewList.setAddButtonText();

			bandwidthSwitch.refreshText();

			addNewList.addItem(new LifecycleListener()
			{
				public final void onStart()
				{
					// Adding opens a popup that is given the settings' control list. If the set
					// has no settings yet, they are created first.
					JBSetBandwidthItemPanel addPanel = new JBSetBandwidthItemPanel(uiContext, bandwidthListModel, getOrCreateSettings().getBandwidthControls());
					addPanel.showPopup();
				}

				public final void onStop()
				{
					// Editing only opens a popup when the selection is a BandwidthControlListItem.
					// Any other selected item, or no selection, opens nothing.
					ListItem selectedItem = addNewList.getSelectedItem();
					if (selectedItem instanceof BandwidthControlListItem)
					{
						BandwidthControl selectedControl = ((BandwidthControlListItem)selectedItem).getBandwidthControl();
						JBSetBandwidthItemPanel panel = new JBSetBandwidthItemPanel(uiContext, bandwidthListModel, getOrCreateSettings().getBandwidthControls(), selectedControl)
						{
							public final void onSaved()
							{
								// On save, the entry at the still-selected index is removed from
								// both the list and the settings, which keeps their indexes
								// aligned.
								removeControl(addNewList.getSelectedIndex());
							}
						};
						panel.showPopup();
					}
				}
			});

			// Clearing first leaves the listener below as the only one registered on the
			// multicaster.
			bandwidthListModel.clearListeners();
			bandwidthListModel.addListener(new ListenerAdapter()
			{
				public final void onStarted()
				{
					// When a popup starts, the list selection is cleared.
					addNewList.clearSelection();
				}

				public final void onValueChanged(ValueChangedEvent event)
				{
					Object value = event.getValue();
					if (value instanceof BandwidthControl)
					{
						// Controls that come from a popup are also appended to the settings,
						// unlike controls found while loading.
						addControl((BandwidthControl)value, true);
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This runs even if building the components failed. The panel shows the defaults from
		// initBandwidthSettings, held in settings that are not attached to any set, until a backup
		// set is assigned and reloadSettings replaces them.
		BandwidthControlSettings settings = new BandwidthControlSettings();
		BackupSetActions.initBandwidthSettings(settings);
		loadSettings(settings);
	}

	/**
	 * The flag separates the two callers. loadSettings passes false because the control is already
	 * in the settings; popup events pass true so the control is appended. Loading settings with
	 * two controls adds two list items and leaves the settings list at size two. A null control
	 * adds nothing.
	 */
	protected final void addControl(BandwidthControl selectedControl, boolean isAddControl)
	{
		if(selectedControl != null)
		{
			addNewList.addItem(new BandwidthControlListItem(selectedControl));
			if(isAddControl)
			{
				getOrCreateSettings().getBandwidthControls().add(selectedControl);
			}
		}
	}

	/**
	 * Relies on the list and the settings' control list sharing indexes: removing index 1 of three
	 * removes the second entry from each. An index of -1, as with no selection, or an index at or
	 * past the item count does nothing.
	 */
	protected final void removeControl(int index)
	{
		if(index >= 0 && index < addNewList.getItemCount())
		{
			addNewList.removeItem(addNewList.getItemAt(index));
			getOrCreateSettings().getBandwidthControls().remove(index);
		}
	}

	/**
	 * Lazily creates settings and attaches them to the set, so later calls return the same object.
	 * Callers need backupSet assigned; save and reloadSettings check this first.
	 */
	protected final BandwidthControlSettings getOrCreateSettings()
	{
		BandwidthControlSettings settings = backupSet.getBandwidthControlSettings();
		if(settings == null)
		{
			settings = new BandwidthControlSettings();
			backupSet.setBandwidthControlSettings(settings);
		}

		return settings;
	}

	/**
	 * Fixed key that this panel reports through the Keyed interface.
	 */
	public final String getKey()
	{
		return "BS_BandwidthControl.html";
	}

	public final boolean save()
	{
		// Returns false only when no backup set is assigned. Otherwise the settings are created if
		// missing and the result is true.
		BandwidthControlSettings settings = backupSet == null ? null : getOrCreateSettings();
		if(backupSet == null || settings == null)
		{
			return false;
		}

		ArrayList controls = settings.getBandwidthControls();
		// A switch left on with no controls is turned off and the content hidden, so the stored
		// enabled flag is false. For example, saving with the switch on and an empty list stores
		// enabled as false.
		if(bandwidthSwitch.isSwitchOn() && (controls == null || controls.isEmpty()))
		{
			bandwidthSwitch.setSwitchOn(false);
			updateContentVisibility();
		}

		// Saving bandwidth on&off
		settings.setEnabled(bandwidthSwitch.isSwitchOn());

		// Saving independent & share mode
		settings.setMode(shareRadio.isSelected() ? "share" : "independent");

		// The control list needs no saving here, since addControl and removeControl change the
		// settings' list directly.
		return true;
	}

	protected final void reloadSettings()
	{
		if(backupSet == null)
		{
			return;
		}

		// Uses the set's own settings, creating them first when the set has none.
		BandwidthControlSettings settings = getOrCreateSettings();
		loadSettings(settings);
	}

	/**
	 * Called from the base class setEnabled, so enabling or disabling the panel reaches the
	 * switch, both radio buttons and the list.
	 */
	protected final void setControlsEnabled(boolean isEnabled)
	{
		bandwidthSwitch.setEnabled(isEnabled);
		independentRadio.setEnabled(isEnabled);
		shareRadio.setEnabled(isEnabled);
		addNewList.setEnabled(isEnabled);
	}

	private void loadSettings(BandwidthControlSettings settings)
	{
		// Visibility is refreshed here as well as in the switch's click handler, so loaded
		// settings show or hide the content.
		bandwidthSwitch.setSwitchOn(settings.isEnabled());
		updateContentVisibility();

		String mode = settings.getMode();
		// Only the exact string "share" selects share mode. Null or any other value falls back to
		// independent.
		if("share".equals(mode))
		{
			shareRadio.setSelected(true);
		}
		else
		{
			independentRadio.setSelected(true);
		}

		// Clearing first keeps a reload from duplicating entries already in the list.
		addNewList.clear();

		ArrayList controls = settings.getBandwidthControls();
		if(controls != null)
		{
			Iterator iterator = controls.iterator();
			while(iterator.hasNext())
			{
				// Passes false because these controls already belong to the settings.
				addControl((BandwidthControl)iterator.next(), false);
			}
		}
	}

	private void updateContentVisibility()
	{
		// The mode choice and the control list are visible only while the switch is on.
		jBandwidthContentPanel.setVisible(bandwidthSwitch.isSwitchOn());
	}

	private void initComponents()
	{

		bandwidthControlModeButtonGroup = new javax.swing.ButtonGroup();
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		jBandwidthPanel = new javax.swing.JPanel();
		jBandwidthOnOffPanel = new javax.swing.JPanel();
		titleLabel = new JSubTitleLabel();
		descriptionLabel = new JIxdariaTextLabel();

		// The click override refreshes content visibility after the base class has handled the
		// click.
		bandwidthSwitch = new JIxdariaSwitch()
		{
			protected final void onMouseClick(java.awt.event.MouseEvent e)
			{
				super.onMouseClick(e);
				updateContentVisibility();
			}
		};

		jBandwidthContentPanel = new javax.swing.JPanel();
		jBandwidthControlModePanel = new javax.swing.JPanel();
		modeLabel = new JIxdariaTextLabel();
		independentRadio = new JIxdariaRadioButton();
		shareRadio = new JIxdariaRadioButton();
		jBandwidthListPanel = new javax.swing.JPanel();
		existingLabel = new JIxdariaTextLabel();
		addNewList = new JAddNewList();

		setOpaque(false);
		setLayout(new java.awt.BorderLayout());

		scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		scrollablePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 50, 40, 50));
		scrollablePanel.setLayout(new java.awt.BorderLayout());

		jBandwidthPanel.setOpaque(false);
		jBandwidthPanel.setLayout(new java.awt.BorderLayout());

		jBandwidthOnOffPanel.setOpaque(false);
		jBandwidthOnOffPanel.setLayout(new java.awt.BorderLayout());

		titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
		// English placeholder text, replaced by the localized message in the constructor, as are
		// the other label texts below.
		titleLabel.setText("Bandwidth Control");
		jBandwidthOnOffPanel.add(titleLabel, java.awt.BorderLayout.NORTH);

		descriptionLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 0, 0, 0));
		descriptionLabel.setText("Limit the transfer rate when performing backup and restore tasks");
		jBandwidthOnOffPanel.add(descriptionLabel, java.awt.BorderLayout.CENTER);

		bandwidthSwitch.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
		bandwidthSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
		// The switch starts off, but the content panel's visibility is only set once loadSettings
		// runs updateContentVisibility.
		bandwidthSwitch.setSwitchOn(false);
		jBandwidthOnOffPanel.add(bandwidthSwitch, java.awt.BorderLayout.SOUTH);

		jBandwidthPanel.add(jBandwidthOnOffPanel, java.awt.BorderLayout.NORTH);

		jBandwidthContentPanel.setOpaque(false);
		jBandwidthContentPanel.setLayout(new java.awt.BorderLayout());

		jBandwidthControlModePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(19, 0, 0, 0));
		jBandwidthControlModePanel.setOpaque(false);
		jBandwidthControlModePanel.setLayout(new java.awt.BorderLayout(0, 3));

		modeLabel.setText("Mode");
		jBandwidthControlModePanel.add(modeLabel, java.awt.BorderLayout.NORTH);

		// Both radio buttons share one ButtonGroup, so selecting one clears the other. Independent
		// starts selected.
		bandwidthControlModeButtonGroup.add(independentRadio);
		independentRadio.setSelected(true);

		independentRadio.setText("Independent");
		jBandwidthControlModePanel.add(independentRadio, java.awt.BorderLayout.CENTER);

		bandwidthControlModeButtonGroup.add(shareRadio);
		shareRadio.setText("Share");
		jBandwidthControlModePanel.add(shareRadio, java.awt.BorderLayout.SOUTH);

		jBandwidthContentPanel.add(jBandwidthControlModePanel, java.awt.BorderLayout.NORTH);

		jBandwidthListPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(19, 0, 0, 0));
		jBandwidthListPanel.setOpaque(false);
		jBandwidthListPanel.setLayout(new java.awt.BorderLayout());

		existingLabel.setText("Existing bandwidth controls");
		jBandwidthListPanel.add(existingLabel, java.awt.BorderLayout.NORTH);

		addNewList.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
		addNewList.setTitle("Add new bandwidth control");
		jBandwidthListPanel.add(addNewList, java.awt.BorderLayout.CENTER);

		jBandwidthContentPanel.add(jBandwidthListPanel, java.awt.BorderLayout.CENTER);

		// The content sits south of the on/off block. The whole block is placed north in the
		// scrollable panel so it stays at the top rather than stretching.
		jBandwidthPanel.add(jBandwidthContentPanel, java.awt.BorderLayout.SOUTH);

		scrollablePanel.add(jBandwidthPanel, java.awt.BorderLayout.NORTH);

		scrollPane.setViewportView(scrollablePanel);

		add(scrollPane, java.awt.BorderLayout.CENTER);
	}
}
