/*
 * A Swing panel that edits where a backup set sends its data: a backup mode (concurrent or
 * sequential), a cap on concurrent destinations, and an ordered list of destinations that can be
 * reordered, added to and edited through popup item panels. reloadSettings() copies the backup
 * set's DestinationSettings into the combos and keeps the settings' destination list in the
 * destinations field. Move, add and remove then edit that list and the on-screen list side by
 * side, so index i on screen is always destinations.get(i). Popups report back through
 * destinationRowModel, whose listener appends new destinations or rebuilds the list. save() writes
 * only the concurrency level back and rejects an empty destination list.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.JAddNewDestGroupList;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.LifecycleListener;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.IxdariaArrowButton;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.Keyed;
import com.alrero.backup.ListItem;
import com.alrero.backup.ListenerAdapter;
import com.alrero.backup.ValueChangedEvent;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/**
 * Form page for a backup set's destinations; backupSet and BACKUP_SETS_SECTION_COLOR come from
 * JBSetBasicPanel.
 */
public class JBSetDestinationPanel extends JBSetBasicPanel implements Keyed
{
	/**
	 * Event channel shared with every JBSetDestinationItemPanel popup opened here; the
	 * constructor's listener turns its events into list updates.
	 */
	private EventMulticaster destinationRowModel = new EventMulticaster();
	/**
	 * Stays -1 and is the value of the "concurrent" entry in backupModes, so it can never match
	 * the sequential value 1.
	 */
	private int defaultConcurrencyIndex = -1;
	private ComponentController frame;
	private QuickStartCallback callback;
	/**
	 * Choices for the maximum number of concurrent destinations: Integer.MAX_VALUE means
	 * unlimited, followed by 2 to 10. There is no 1, because a level of 1 is shown as sequential
	 * mode instead.
	 */
	private DayRange[] concurrencyModes = { new DayRange(Integer.MAX_VALUE, UIResources.resources.getMessage("UNLIMITED")),
			new DayRange(2),
			new DayRange(3),
			new DayRange(4),
			new DayRange(5),
			new DayRange(6),
			new DayRange(7),
			new DayRange(8),
			new DayRange(9),
			new DayRange(10)
	};
	/**
	 * The concurrent entry takes the value -1 because defaultConcurrencyIndex is declared, and so
	 * initialized, before this field. The sequential entry has the value 1, which is what
	 * isSequentialMode() tests for.
	 */
	private DayRange[] backupModes = { new DayRange(defaultConcurrencyIndex, UIResources.resources.getMessage("CONCURRENT")),
			new DayRange(1, UIResources.resources.getMessage("SEQUENTIAL"))
	};
	/**
	 * The same list object that the backup set's DestinationSettings holds. It is null until
	 * reloadSettings() runs.
	 */
	private ArrayList<AbstractDestination> destinations;
	/**
	 * Attached to both the panel and the destination list, so a resize of either re-evaluates
	 * whether the list should stretch.
	 */
	private ComponentListener componentListener = new ComponentAdapter() {
		public final void componentResized(ComponentEvent event)
		{
			int height = getHeight();
			// Height needed by the fixed parts plus the list at its preferred size.
			int fixedHeight = jDestinationControlPanel.getPreferredSize().height + destinationList.getPreferredHeight() + jOrderControlPanel.getPreferredSize().height;
			// Example: if the panel is 500 high and prefers 600, the list stretches. If it is 700
			// high, prefers 600 and needs a fixed height of 650, the list goes back to natural
			// size. If the fixed height were 720, nothing would change.
			if (getPreferredSize().height >= height)
			{
				updateListLayout(true);
			}
			else if (height > fixedHeight)
			{
				updateListLayout(false);
			}
		}
	};
	private JPanel jBackupModePanel;
	private JPanel jConcurrencyLevelPanel;
	private JIxdariaTextLabel existingDestinationsLabel;
	private JIxdariaComboBox backupModeCombo;
	private JIxdariaTextLabel backupModeLabel;
	private JPanel jDestinationContentPanel;
	private JPanel jDestinationControlPanel;
	private JAddNewDestGroupList destinationList;
	private JPanel jDestinationListContentPanel;
	private JPanel jDestinationListPanel;
	private JPanel jDestinationPanel;
	private JSubTitleLabel destinationTitleLabel;
	private JPanel jMaxConcurrentDestinationNumPanel;
	private JIxdariaComboBox maxConcurrentCombo;
	private JIxdariaTextLabel maxConcurrentLabel;
	private JPanel jOrderControlPanel;
	private IxdariaArrowButton moveDownButton;
	private IxdariaArrowButton moveUpButton;

	/**
	 * Builds the nested panel tree and fills the combos only when the product supports concurrent
	 * backup. It then wires the list's lifecycle hooks and the popup event channel. Any exception
	 * while building is printed and swallowed, which leaves a partly built panel.
	 */
	public JBSetDestinationPanel(ComponentController frame, QuickStartCallback callback)
	{
		this.frame = frame;
		this.callback = callback;
		try
		{
			jDestinationPanel = new JPanel();
			jDestinationContentPanel = new JPanel();
			jDestinationControlPanel = new JPanel();
			destinationTitleLabel = new JSubTitleLabel();
			jConcurrencyLevelPanel = new JPanel();
			jBackupModePanel = new JPanel();
			backupModeLabel = new JIxdariaTextLabel();
			backupModeCombo = new JIxdariaComboBox();
			jMaxConcurrentDestinationNumPanel = new JPanel();
			maxConcurrentLabel = new JIxdariaTextLabel();
			maxConcurrentCombo = new JIxdariaComboBox();
			jDestinationListPanel = new JPanel();
			existingDestinationsLabel = new JIxdariaTextLabel();
			jDestinationListContentPanel = new JPanel();
			destinationList = new JAddNewDestGroupList();
			jOrderControlPanel = new JPanel();
			moveUpButton = new IxdariaArrowButton(1);
			moveDownButton = new IxdariaArrowButton();
			// The 50-pixel left inset is removed again by buildLayout().
			setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 0));
			setOpaque(false);
			setLayout(new BorderLayout());
			{
				jDestinationPanel.setOpaque(false);
				jDestinationPanel.setLayout(new BorderLayout());
				{
					jDestinationContentPanel.setOpaque(false);
					jDestinationContentPanel.setLayout(new BorderLayout());
					{
						jDestinationControlPanel.setOpaque(false);
						jDestinationControlPanel.setLayout(new BorderLayout());
						{
							destinationTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
							destinationTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
							destinationTitleLabel.setText("Destination");
							jDestinationControlPanel.add(destinationTitleLabel, BorderLayout.PAGE_START);
						}
						{
							jConcurrencyLevelPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 19, 0));
							jConcurrencyLevelPanel.setOpaque(false);
							jConcurrencyLevelPanel.setLayout(new BorderLayout());
							{
								jBackupModePanel.setOpaque(false);
								GridBagLayout panelLayout = new GridBagLayout();
								panelLayout.columnWidths = new int[] { 0 };
								panelLayout.rowHeights = new int[] { 0, 4, 0 };
								jBackupModePanel.setLayout(panelLayout);
								{
									backupModeLabel.setText("Backup mode");
									GridBagConstraints labelConstraints = new GridBagConstraints();
									labelConstraints.gridx = 0;
									labelConstraints.gridy = 0;
									labelConstraints.anchor = GridBagConstraints.LINE_START;
									labelConstraints.weightx = 1.0;
									jBackupModePanel.add(backupModeLabel, labelConstraints);
								}
								{
									backupModeCombo.addItemListener(new ItemListener() {
										public final void itemStateChanged(ItemEvent event)
										{
											onBackupModeChanged(JBSetDestinationPanel.this, event);
										}
									});
									GridBagConstraints comboConstraints = new GridBagConstraints();
									comboConstraints.gridx = 0;
									comboConstraints.gridy = 2;
									comboConstraints.anchor = GridBagConstraints.LINE_START;
									jBackupModePanel.add(backupModeCombo, comboConstraints);
								}
								jConcurrencyLevelPanel.add(jBackupModePanel, BorderLayout.PAGE_START);
							}
							{
								jMaxConcurrentDestinationNumPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
								jMaxConcurrentDestinationNumPanel.setOpaque(false);
								GridBagLayout panelLayout = new GridBagLayout();
								panelLayout.columnWidths = new int[] { 0 };
								panelLayout.rowHeights = new int[] { 0, 4, 0 };
								jMaxConcurrentDestinationNumPanel.setLayout(panelLayout);
								{
									maxConcurrentLabel.setText("Maximum concurrent backup destinations");
									GridBagConstraints labelConstraints = new GridBagConstraints();
									labelConstraints.gridx = 0;
									labelConstraints.gridy = 0;
									labelConstraints.anchor = GridBagConstraints.LINE_START;
									labelConstraints.weightx = 1.0;
									jMaxConcurrentDestinationNumPanel.add(maxConcurrentLabel, labelConstraints);
								}
								{
									GridBagConstraints comboConstraints = new GridBagConstraints();
									comboConstraints.gridx = 0;
									comboConstraints.gridy = 2;
									comboConstraints.anchor = GridBagConstraints.LINE_START;
									jMaxConcurrentDestinationNumPanel.add(maxConcurrentCombo, comboConstraints);
								}
								jConcurrencyLevelPanel.add(jMaxConcurrentDestinationNumPanel, BorderLayout.CENTER);
							}
							jDestinationControlPanel.add(jConcurrencyLevelPanel, BorderLayout.CENTER);
						}
						jDestinationContentPanel.add(jDestinationControlPanel, BorderLayout.NORTH);
					}
					{
						jDestinationListPanel.setOpaque(false);
						jDestinationListPanel.setLayout(new BorderLayout());
						{
							existingDestinationsLabel.setText("Existing destinations");
							jDestinationListPanel.add(existingDestinationsLabel, BorderLayout.NORTH);
						}
						{
							jDestinationListContentPanel.setOpaque(false);
							jDestinationListContentPanel.setLayout(new BorderLayout());
							{
								destinationList.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
								destinationList.setTitle("Add new destination / group");
								jDestinationListContentPanel.add(destinationList, BorderLayout.CENTER);
							}
							{
								jOrderControlPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));
								jOrderControlPanel.setOpaque(false);
								GridBagLayout panelLayout = new GridBagLayout();
								panelLayout.columnWidths = new int[] { 0, 5, 0 };
								panelLayout.rowHeights = new int[] { 0 };
								jOrderControlPanel.setLayout(panelLayout);
								{
									moveUpButton.setBorder(null);
									moveUpButton.addActionListener(new ActionListener() {
										public final void actionPerformed(ActionEvent event)
										{
											onMoveUp(JBSetDestinationPanel.this, event);
										}
									});
									GridBagConstraints buttonConstraints = new GridBagConstraints();
									buttonConstraints.gridx = 0;
									buttonConstraints.gridy = 0;
									buttonConstraints.anchor = GridBagConstraints.LINE_START;
									jOrderControlPanel.add(moveUpButton, buttonConstraints);
								}
								{
									moveDownButton.setBorder(null);
									moveDownButton.addActionListener(new ActionListener() {
										public final void actionPerformed(ActionEvent event)
										{
											onMoveDown(JBSetDestinationPanel.this, event);
										}
									});
									GridBagConstraints buttonConstraints = new GridBagConstraints();
									buttonConstraints.gridx = 2;
									buttonConstraints.gridy = 0;
									buttonConstraints.anchor = GridBagConstraints.LINE_START;
									buttonConstraints.weightx = 1.0;
									jOrderControlPanel.add(moveDownButton, buttonConstraints);
								}
								jDestinationListContentPanel.add(jOrderControlPanel, BorderLayout.SOUTH);
							}
							jDestinationListPanel.add(jDestinationListContentPanel, BorderLayout.CENTER);
						}
						jDestinationContentPanel.add(jDestinationListPanel, BorderLayout.CENTER);
					}
					jDestinationPanel.add(jDestinationContentPanel, BorderLayout.CENTER);
				}
				add(jDestinationPanel, BorderLayout.CENTER);
			}
			// Without concurrent support the combos get no model and the whole concurrency block
			// is hidden. save() and reloadSettings() check that visibility flag before touching
			// the combos.
			if (ProjectInfo.getConstant().isConcurrentBackupSupported())
			{
				maxConcurrentCombo.setModel(new DefaultComboBoxModel<>(concurrencyModes));
				backupModeCombo.setModel(new DefaultComboBoxModel<>(backupModes));
			}
			else
			{
				jConcurrencyLevelPanel.setVisible(false);
			}
			// Arrows start disabled, because nothing is selected yet (index -1).
			updateArrowButtons(true);
			updateListLayout(false);
			// These localized texts replace the literal placeholder texts set while the tree was
			// built.
			destinationTitleLabel.setText(UIResources.resources.getMessage("DESTINATION"));
			backupModeLabel.setText(UIResources.resources.getMessage("BACKUP_MODE"));
			maxConcurrentLabel.setText(UIResources.resources.getMessage("MAXIMUM_CONCURRENT_BACKUP_DESTINAIONS"));
			existingDestinationsLabel.setText(UIResources.resources.getMessage("EXISTING_STORAGE_DESTINAIONS"));
			destinationList.setTitle(UIResources.resources.getMessage("ADD_NEW_STORAGE_DESTINATION_OR_DESTINATION_POOL"));
			destinationList.refresh();
			addComponentListener(componentListener);
			destinationList.addComponentListener(componentListener);
			// Hooks called by the destination list. onStart opens a popup to create a destination,
			// and onClose opens one for the selected existing destination, identified by its id.
			destinationList.addItem(new LifecycleListener() {
				public final void onStart()
				{
					JBSetDestinationItemPanel p = new JBSetDestinationItemPanel(frame, BACKUP_SETS_SECTION_COLOR, destinationRowModel, backupSet, callback);
					p.showPopup();
				}

				public final void onStop()
				{
					updateArrowButtons(true);
				}

				public final void onClose()
				{
					// Nothing opens unless the selection is a DestinationListItem that wraps a
					// destination.
					ListItem listItem = destinationList.getSelectedItem();
					if (!(listItem instanceof DestinationListItem))
					{
						return;
					}
					DestinationListItem destinationItem = (DestinationListItem)listItem;
					AbstractDestination destination = destinationItem.getDestination();
					if (destination == null)
					{
						return;
					}
					JBSetDestinationItemPanel p = new JBSetDestinationItemPanel(frame, BACKUP_SETS_SECTION_COLOR, destinationRowModel, backupSet, callback, destination.getId()) {
						public final void notifyChanged()
						{
							// The selected entry is removed from both lists before the parent's
							// notification runs, so the old entry is already gone when that
							// notification is handled.
							JBSetDestinationPanel.this.removeDestination(destinationList.getSelectedIndex());
							super.notifyChanged();
						}
					};
					p.showPopup();
				}
			});
			// Clearing first leaves this panel's listener as the only one on the shared channel.
			destinationRowModel.clearListeners();
			destinationRowModel.addListener(new ListenerAdapter() {
				public final void onValueChanged(ValueChangedEvent valueChangedEvent)
				{
					Object value = valueChangedEvent.getValue();
					if (value instanceof AbstractDestination)
					{
						// A destination delivered by a popup is appended to the end of both the
						// on-screen list and destinations.
						addDestination((AbstractDestination)value);
					}
					updateArrowButtons(true);
				}

				public final void onStarted()
				{
					ListItem focusOn = destinationList.getSelectedItem();
					if (focusOn instanceof DestinationListItem)
					{
						((DestinationListItem)focusOn).refresh();
					}
					updateArrowButtons(true);
				}

				// Rebuilds the on-screen list from destinations, so any list state left by a popup
				// is discarded.
				public final void onFinished()
				{
					reloadDestinations();
					updateArrowButtons(true);
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sequential means the selected backup mode has the value 1. Throws when the selection is not
	 * a DayRange, for example when the combo has no model and the selection is null.
	 */
	private boolean isSequentialMode()
	{
		Object obj = backupModeCombo.getSelectedItem();
		if (!(obj instanceof DayRange))
			throw new RuntimeException("[JBSetDestinationPanel.getConcurrencyLevel] Invalid backup mode.");
		if (1 == ((DayRange)obj).getValue())
			return true;
		else
			return false;
	}

	/**
	 * Fixed key this panel reports through the Keyed interface.
	 */
	public final String getKey()
	{
		return "BS_Dest.html";
	}
	
	/**
	 * Example with 3 items: selecting index 2 enables only the up arrow, selecting 0 enables only
	 * the down arrow, and no selection (-1) disables both. Passing false disables both, whatever
	 * is selected.
	 */
	private void updateArrowButtons(boolean enabled)
	{
		int selectedIndex = destinationList.getSelectedIndex();
		moveUpButton.setEnabled(enabled && selectedIndex > 0);
		moveDownButton.setEnabled(enabled && selectedIndex >= 0 && selectedIndex < destinationList.getItemCount() - 1);
	}

	/**
	 * The container is only rebuilt when the list reports that its orientation actually changed.
	 * CENTER lets the destination panel fill the available height, while NORTH keeps it at its
	 * natural height at the top.
	 */
	private void updateListLayout(boolean stretched)
	{
		boolean changed = destinationList.updateOrientation(stretched);
		if (changed)
		{
			remove(jDestinationPanel);
			if (stretched)
			{
				add(jDestinationPanel, BorderLayout.CENTER);
			}
			else
			{
				add(jDestinationPanel, BorderLayout.NORTH);
			}
		}
	}
	
	/**
	 * Clears the on-screen list, then adds one item per destination in list order, which keeps the
	 * index pairing. A null or empty list leaves the screen empty.
	 */
	protected final void reloadDestinations()
	{
		destinationList.clear();
		if (destinations == null || destinations.isEmpty())
		{
			return;
		}
		for (AbstractDestination destination : destinations)
		{
			destinationList.addItem(new DestinationListItem(destination));
		}
	}
	
	/**
	 * Does nothing when no backup set is loaded or the destination is null. Otherwise it appends
	 * to both lists so the indexes stay aligned.
	 */
	protected final void addDestination(AbstractDestination destination)
	{
		if (backupSet == null || destination == null)
		{
			return;
		}
		destinationList.addItem(new DestinationListItem(destination));
		destinations.add(destination);
	}
	
	/**
	 * The bounds check uses the on-screen count. Both lists then drop the same index.
	 */
	protected final void removeDestination(int index)
	{
		if (index < 0 || index >= destinationList.getItemCount())
		{
			return;
		}
		destinationList.removeItem(destinationList.getItemAt(index));
		destinations.remove(index);
	}

	@SneakyThrows
	public final boolean save()
	{
		if (backupSet == null)
		{
			return false;
		}
		// An empty list is rejected with a localized message.
		if (destinations.isEmpty())
		{
			throw new Exception(UIResources.resources.getMessage("NO_DESTINATION_FOUND"));
		}
		// Stays 1 when the concurrency block is hidden, though in that case it is not written back
		// at all.
		int concurrencyLevel = 1;
		// isVisible() reads this block's own flag, which is false only when concurrent backup is
		// unsupported.
		if (jConcurrencyLevelPanel.isVisible())
		{
			if (isSequentialMode())
			{
				concurrencyLevel = 1;
			}
			else
			{
				Object obj = maxConcurrentCombo.getSelectedItem();
				if (!(obj instanceof DayRange))
				{
					throw new RuntimeException("[JBSetDestinationPanel.getMaxConcurrentDest] Invalid maximum concurrent backup destinations.");
				}
				// Example: choosing the "Unlimited" entry stores Integer.MAX_VALUE, and choosing
				// "4" stores 4.
				concurrencyLevel = ((DayRange)obj).getValue();
			}
		}
		DestinationSettings destinationSettings = backupSet.getDestinationSettings();
		if (destinationSettings == null)
		{
			destinationSettings = new DestinationSettings();
			backupSet.setDestinationSettings(destinationSettings);
		}
		// With the block hidden, the stored concurrency level is left unchanged.
		if (jConcurrencyLevelPanel.isVisible())
		{
			destinationSettings.setConcurrencyLevel(concurrencyLevel);
		}
		return true;
	}
	
	/**
	 * Loads the backup set into the controls. Missing settings are created with an unlimited
	 * concurrency level (Integer.MAX_VALUE) and attached to the backup set. Does nothing when no
	 * backup set is loaded.
	 */
	protected final void reloadSettings()
	{
		if (backupSet == null)
		{
			return;
		}
		DestinationSettings destinationSettings = null;
		if (backupSet != null)
		{
			if ((destinationSettings = backupSet.getDestinationSettings()) == null)
			{
				destinationSettings = new DestinationSettings();
				destinationSettings.setConcurrencyLevel(Integer.MAX_VALUE);
				backupSet.setDestinationSettings(destinationSettings);
			}
		}
		// Display/hide fields: destinationTitleLabel
		boolean forUiBackupSet = BackupSetActions.isUiBackupSet(backupSet);
		destinationTitleLabel.setVisible(!forUiBackupSet);
		// Initialize settings
		if (forUiBackupSet)
		{
			// Runs before the combos read the concurrency level, so for UI backup sets they show
			// the initialized values.
			BackupSetActions.initDestinationSettings(destinationSettings, null, true, 1);
		}
		if (jConcurrencyLevelPanel.isVisible())
		{
			int concurrencyLevel = destinationSettings.getConcurrencyLevel();
			boolean isSequential = (concurrencyLevel == 1);
			// Level 1 selects the sequential entry (value 1), and any other level selects the
			// concurrent entry (value -1). If no matching index is found, the first entry is used.
			int selectedBackupModeIndex = (isSequential ? 1 : defaultConcurrencyIndex);
			selectedBackupModeIndex = DayRange.indexOf(backupModes, selectedBackupModeIndex);
			backupModeCombo.setSelectedIndex(selectedBackupModeIndex >= 0 ? selectedBackupModeIndex : 0);
			if (!isSequential)
			{
				// Example: a level of 4 selects "4", and Integer.MAX_VALUE selects "Unlimited". A
				// level missing from the list, such as 12, falls back to index 0 if indexOf
				// reports no match.
				int selectedMaxDestIndex = DayRange.indexOf(concurrencyModes, concurrencyLevel);
				maxConcurrentCombo.setSelectedIndex(selectedMaxDestIndex >= 0 ? selectedMaxDestIndex : 0);
			}
		}
		// The list is kept by reference and edited in place, which is why save() does not write
		// destinations back. A new list is attached to the settings when there is none.
		destinations = destinationSettings.getDestinations();
		if (destinations == null)
		{
			destinations = new ArrayList<>();
			destinationSettings.setDestinations(destinations);
		}
		reloadDestinations();
		updateArrowButtons(true);
	}
	
	/**
	 * Arrows follow the enabled flag, and when enabled they are recomputed from the current
	 * selection.
	 */
	protected final void setControlsEnabled(boolean enabled)
	{
		backupModeCombo.setEnabled(enabled);
		maxConcurrentCombo.setEnabled(enabled);
		destinationList.setEnabled(enabled);
		updateArrowButtons(enabled);
	}

	/**
	 * Alternative layout: drops the left inset and moves the content into a fixed-width panel.
	 * That panel is centred horizontally and filled vertically by GridBagLayout, and a centred
	 * section title copies the text and colour of destinationTitleLabel.
	 */
	protected final void buildLayout()
	{
		setBorder(null);
		jDestinationPanel.removeAll();
		jDestinationPanel.setLayout(new BorderLayout());
		{
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			panel.setOpaque(false);
			{
				com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel fixedWidthPanel = new com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel();
				GridBagConstraints gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.fill = GridBagConstraints.VERTICAL;
				gridBagConstraints.weightx = 1.0;
				gridBagConstraints.weighty = 1.0;
				{
					fixedWidthPanel.setLayout(new BorderLayout());
					{
						// Adding the content panel here reparents it, since jDestinationPanel's
						// children were removed above.
						fixedWidthPanel.add(jDestinationContentPanel, BorderLayout.CENTER);
					}
					panel.add(fixedWidthPanel, gridBagConstraints);
				}
			}
			if (destinationTitleLabel != null)
			{
				com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel jSectionTitleLabel = new com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel();
				{
					jSectionTitleLabel.setText(destinationTitleLabel.getText());
					jSectionTitleLabel.setForegroundColor(destinationTitleLabel.getForegroundColor());
					jSectionTitleLabel.setHorizontalAlignment(JLabel.CENTER);
					jSectionTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 43, 0));
					jDestinationPanel.add(jSectionTitleLabel, BorderLayout.NORTH);
				}
			}
			jDestinationPanel.add(panel, BorderLayout.CENTER);
		}
	}

	/**
	 * Only SELECTED events are handled, because a mode switch also fires a DESELECTED event for
	 * the old item. The concurrency cap is hidden while the mode is sequential.
	 */
	private static void onBackupModeChanged(JBSetDestinationPanel panel, ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			boolean sequentialMode = panel.isSequentialMode();
			panel.jMaxConcurrentDestinationNumPanel.setVisible(!sequentialMode);
		}
	}

	/**
	 * Example: with [A, B, C] and C selected (index 2), the list moves C up and destinations
	 * becomes [A, C, B], keeping both in the same order.
	 */
	private static void onMoveUp(JBSetDestinationPanel panel, ActionEvent event)
	{
		int selectedIndex = panel.destinationList.getSelectedIndex();
		if (selectedIndex > 0 && selectedIndex < panel.destinationList.getItemCount())
		{
			panel.destinationList.moveItemUp(selectedIndex);
			AbstractDestination destination = panel.destinations.remove(selectedIndex);
			panel.destinations.add(selectedIndex - 1, destination);
		}
		panel.updateArrowButtons(true);
	}

	/**
	 * Mirror of onMoveUp: the last item cannot move down, and the move is applied to both lists at
	 * the same index.
	 */
	private static void onMoveDown(JBSetDestinationPanel panel, ActionEvent event)
	{
		int selectedIndex = panel.destinationList.getSelectedIndex();
		if (selectedIndex >= 0 && selectedIndex < panel.destinationList.getItemCount() - 1)
		{
			panel.destinationList.moveItemDown(selectedIndex);
			AbstractDestination destination = panel.destinations.remove(selectedIndex);
			panel.destinations.add(selectedIndex + 1, destination);
		}
		panel.updateArrowButtons(true);
	}
}
