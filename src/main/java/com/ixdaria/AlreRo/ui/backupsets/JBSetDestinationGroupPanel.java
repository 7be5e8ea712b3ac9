/*
 * Edits one pooled destination of a backup set on a cloned working copy. The constructor clones
 * the set and then either builds a new PooledDestination or looks up an existing one; a new pool
 * can be seeded with an existing destination, which is taken out of the settings and used as the
 * pool master. jbInit builds the widgets, and loadPooledDestination fills the list from the pool.
 * The visible list and the pool's own destination list are changed together by the add, remove and
 * move handlers. Item popups report back through eventHub, and saveSettings checks the pool, hands
 * the working copy back and notifies the outer listener.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JAddNewDestList;
import com.ixdaria.AlreRo.uicomponent.LifecycleListener;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.uicomponent.IxdariaArrowButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.ListItem;
import com.alrero.backup.ListenerAdapter;
import com.alrero.backup.ValueChangedEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetDestinationGroupPanel extends JPanel implements UIConstants
{
	// Reference variables
	private ComponentController owner;
	protected Color sectionColor;
	/**
	 * Outer notifier: saveSettings fires finished for a new pool and started for an edited one.
	 */
	private EventMulticaster listener;
	private BackupSet backupSet = null;
	/**
	 * Clone of backupSet; every edit goes here until saveSettings succeeds.
	 */
	private BackupSet workingBackupSet = null;
	private QuickStartCallback editor = null;
	/**
	 * Chooses between creating a pool and editing one in the constructor, and which event
	 * saveSettings fires.
	 */
	private boolean newDestination = false;

	private PooledDestination pooledDestination = null;

	/**
	 * Shared with every item popup this panel opens, so their results come back to the adapter
	 * registered in jbInit.
	 */
	private EventMulticaster eventHub = new EventMulticaster();
	/**
	 * The same list object the pooled destination holds, so changing it changes the pool; it must
	 * stay in the same order as destList.
	 */
	private ArrayList<AbstractDestination> destinations;

	private ComponentListener componentListener = new ComponentAdapter()
	{
		public final void componentResized(ComponentEvent event)
		{
			// Don't move panel unless is necessary
			int pH = getHeight();
			int mH = getDestList().getPreferredHeight() + getOrderControlPanel().getPreferredSize().height;
			// A preferred height at or above the actual height switches to horizontal placement;
			// otherwise, spare height beyond the list and order controls switches to vertical.
			// With pH=300, preferred=250 and mH=200, it goes vertical; with pH=180, preferred=150
			// and mH=200, neither branch runs and nothing moves.
			if (getPreferredSize().height >= pH)
			{
				updatePlacement(true);
			}
			else if (pH > mH)
			{
				updatePlacement(false);
			}
		}
	};

	protected JBSetDestinationGroupPanel(
		ComponentController owner,
		Color sectionColor,
		EventMulticaster listener,
		BackupSet backupSet,
		QuickStartCallback editor,
		String destinationId,
		boolean newDestination)
	{
		// Fails fast, because the panel works only on a clone of this set.
		if (backupSet == null)
		{
			throw new RuntimeException("[JBSetDestinationGroupPanel] BackupSet cannot be null.");
		}

		this.owner = owner;
		this.sectionColor = sectionColor;
		this.listener = listener;
		this.backupSet = backupSet;
		this.editor = editor;
		this.newDestination = newDestination;

		workingBackupSet = backupSet.clone_3();
		DestinationSettings ds = workingBackupSet.getDestinationSettings();
		if (newDestination) // New pooled destination
		{
			long poolMasterId = -1L;
			ArrayList<AbstractDestination> list = new ArrayList<AbstractDestination>();

			// Add destination to be pooled if specified
			if (destinationId != null) // Get pooled destination as Master
			{
				// The seed destination must already exist in the working copy's settings.
				AbstractDestination dest = (ds != null ? ds.findDestinationById(destinationId) : null);
				if (dest == null)
				{
					throw new RuntimeException("[JBSetDestinationGroupPanel] Destination not found, ID: " + destinationId);
				}

				// Long.parseLong throws NumberFormatException if the id is not numeric.
				poolMasterId = Long.parseLong(destinationId);
				list.add(dest);
				// The seed moves into the pool, so it no longer appears as a separate destination.
				if (ds != null) ds.removeDestination(dest);
			}

			// Create pooled destination
			String id = Long.toString(System.currentTimeMillis());
			ArrayList<AbstractDestination> existingDestinations = (ds != null ? ds.getDestinations() : null);
			// The name is generated after the seed is removed and before the pool is added, with
			// the Pooled type name as its base.
			String name = JBSetDestinationItemPanel.generateUniqueName(existingDestinations, CloudType.Pooled.name());
			pooledDestination = new PooledDestination(id, name, list, poolMasterId);
			// A set with no settings yet gets a fresh DestinationSettings, so the new pool has
			// somewhere to live.
			if (ds == null)
			{
				ds = new DestinationSettings();
				workingBackupSet.setDestinationSettings(ds);
			}
			ds.addDestination(pooledDestination);
		}
		else // Not a new pooled destination
		{
			if (destinationId == null)
			{
				throw new RuntimeException("[JBSetDestinationGroupPanel] Destination ID cannot be null.");
			}

			// ds should be a valid instance, since the edit should be trigger
			// from an existing destination
			AbstractDestination dest = (ds != null ? ds.findDestinationById(destinationId) : null);
			// An id that points to a destination that is not a pool is treated the same as a
			// missing one.
			pooledDestination = (dest instanceof PooledDestination ? (PooledDestination) dest : null);
			if (pooledDestination == null)
			{
				throw new RuntimeException("[JBSetDestinationGroupPanel] Destination not found, ID: " + destinationId);
			}

		}

		try
		{
			// Exceptions from widget setup are only printed, and construction goes on to load the
			// pool.
			this.jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Load pooled destination
		loadPooledDestination(pooledDestination);
	}

	/**
	 * Opens a blank item popup on the working copy; the chosen destination comes back as a
	 * value-changed event on eventHub.
	 */
	public void addNewDestination()
	{
		JBSetDestinationGroupItemPanel addNewPanel = new JBSetDestinationGroupItemPanel(owner, sectionColor, eventHub, workingBackupSet, editor);
		addNewPanel.showPopup();
	}

	public void editDestination()
	{
		// Rows other than DestinationListItem, and items without a destination, are ignored.
		ListItem listItem = destList.getSelectedItem();
		if (!(listItem instanceof DestinationListItem))
		{
			return;
		}

		AbstractDestination destination = ((DestinationListItem) listItem).getDestination();
		if (destination == null)
		{
			return;
		}

		JBSetDestinationGroupItemPanel editPanel = new JBSetDestinationGroupItemPanel(owner, sectionColor, eventHub, workingBackupSet, editor, destination.getId())
		{
			public final void onSaved()
			{
				// Drops the selected row from both destList and destinations before the base save
				// logic runs.
				removeDestination(destList.getSelectedIndex());
				super.onSaved();
			}
		};
		editPanel.showPopup();
	}

	private void loadPooledDestination(PooledDestination destination)
	{
		// Load pool name
		setPoolName(destination.getName());

		// Load destination list
		destinations = destination.getDestinations();
		// A pool without a list gets an empty one attached, so later appends reach the pool
		// itself.
		if (destinations == null)
		{
			destinations = new ArrayList<AbstractDestination>();
			destination.setDestinations(destinations);
		}

		destList.clear();
		if (!destinations.isEmpty())
		{
			for (AbstractDestination d : destinations)
			{
				destList.addItem(new DestinationListItem(d));
			}
		}
		// Both buttons follow the current selection, which is usually none after a reload.
		updateButtons(true);
	}

	protected final void addDestination(AbstractDestination newDest)
	{
		// Null input is ignored silently; the row and the pool entry are appended together to keep
		// their indexes aligned.
		if (workingBackupSet == null || newDest == null)
		{
			return;
		}

		DestinationListItem item = new DestinationListItem(newDest);
		destList.addItem(item);

		destinations.add(newDest);
	}

	/**
	 * Takes a name given by the panel around this one as the pool's name, unless it is blank.
	 */
	protected final void addDestination(String poolName)
	{
		// Blank or null input leaves the current name unchanged.
		if (poolName != null && !"".equals(poolName.trim()))
		{
			setPoolName(poolName.trim());
		}
	}

	protected final void removeDestination(int index)
	{
		// Index bounds are checked against destList and the same index is used on destinations,
		// which relies on both being in the same order.
		if (index < 0 || index >= destList.getItemCount())
		{
			return;
		}

		destList.removeItem(destList.getItemAt(index));

		destinations.remove(index);
	}

	private void updateButtons(boolean enabled)
	{
		// With 3 items: selecting 0 disables up, selecting 2 disables down, and no selection (-1)
		// disables both.
		int selected = destList.getSelectedIndex();
		moveUpButton.setEnabled(enabled && selected > 0);
		moveDownButton.setEnabled(enabled && selected >= 0 && selected < destList.getItemCount() - 1);
	}

	/**
	 * Also enables or disables the list and the order buttons, which the base class would not do.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		destList.setEnabled(enabled);
		updateButtons(enabled);
	}

	/**
	 * horizontal docks the group panel in CENTER and vertical docks it in NORTH.
	 */
	private void relocateDestinationPanel(boolean horizontal)
	{
		// Re-dock the panel only when the list's orientation actually changed
		if (destList.updateOrientation(horizontal))
		{
			remove(jDestinationGroupPanel);
			if (horizontal)
			{
				this.add(jDestinationGroupPanel, BorderLayout.CENTER);
			}
			else
			{
				this.add(jDestinationGroupPanel, BorderLayout.NORTH);
			}
		}
	}

	protected final boolean saveSettings() throws Exception
	{
		String name = pooledDestination.getName();
		// The name is trimmed before it is checked, so whitespace alone counts as blank.
		if (name == null || "".equals(name = name.trim()))
		{
			throw new Exception(UIResources.resources.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));
		}

		// The pool's own id is passed with the name, so the duplicate check runs against every
		// destination in the working settings.
		String poolMasterId = (pooledDestination != null ? pooledDestination.getId() : null);
		DestinationSettings ds = workingBackupSet.getDestinationSettings();
		ArrayList<AbstractDestination> destinations = (ds != null ? ds.getDestinations() : null);
		if (JBSetDestinationItemPanel.hasDuplicate(destinations, poolMasterId, name))
		{
			throw new Exception(UIResources.resources.getMessage("THE_NAME_ALREADY_IN_USE"));
		}

		ArrayList<AbstractDestination> list = pooledDestination.getDestinations();
		// A pool with no member destinations cannot be saved.
		if (list.isEmpty())
		{
			throw new Exception(UIResources.resources.getMessage("PLEASE_ADD_AT_LEAST_ONE_DESTINATION_FOR_THIS_DESTINATION_POOL_MSG"));
		}

		// The trimmed name is stored only after all checks pass; each failure is raised as an
		// exception with a localized message.
		pooledDestination.setName(name);
		workingBackupSet.clone(backupSet);
		if (this.listener != null)
		{
			if (newDestination)
			{
				this.listener.fireFinished();
			}
			else
			{
				this.listener.fireStarted();
			}
		}
		return true;
	}

	public final String getPoolName()
	{
		return pooledDestination.getName();
	}

	public final void setPoolName(String poolName)
	{
		pooledDestination.setName(poolName);
	}

	private JAddNewDestList getDestList()
	{
		return destList;
	}

	private JPanel getOrderControlPanel()
	{
		return jOrderControlPanel;
	}

	private void updatePlacement(boolean horizontal)
	{
		relocateDestinationPanel(horizontal);
	}

	private void jbInit() throws Exception
	{
		jDestinationGroupPanel = new JPanel();
		poolDescription = new JIxdariaTextParagraph();
		jDestGroupSettingPanel = new JPanel();
		jDestinationListPanel = new JPanel();
		existingListLabel = new JIxdariaTextLabel();
		jDestinationListContentPanel = new JPanel();
		destList = new JAddNewDestList();
		jOrderControlPanel = new JPanel();
		// Up and down are built with different constructors of the same arrow button class.
		moveUpButton = new IxdariaArrowButton(1);
		moveDownButton = new IxdariaArrowButton();

		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		jDestinationGroupPanel.setOpaque(false);
		jDestinationGroupPanel.setLayout(new BorderLayout());

		// Compose of pool description
		poolDescription.setText("Add the cloud (e.g. Google Drive or Dropbox) or local storage that you would like to pool together for backup. You can always add more storage to this pool in the future.");
		jDestinationGroupPanel.add(poolDescription, BorderLayout.NORTH);

		// Compose pool group panel
		jDestGroupSettingPanel.setOpaque(false);
		jDestGroupSettingPanel.setLayout(new BorderLayout());

		// Compose destination list panel
		jDestinationListPanel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
		jDestinationListPanel.setOpaque(false);
		jDestinationListPanel.setLayout(new BorderLayout());

		existingListLabel.setText("Existing storage destinations");
		jDestinationListPanel.add(existingListLabel, BorderLayout.NORTH);

		// Compose destination list content panel
		jDestinationListContentPanel.setOpaque(false);
		jDestinationListContentPanel.setLayout(new BorderLayout());

		// Compose destination list
		destList.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		destList.setTitle("Add new storage destination to the pool");
		jDestinationListContentPanel.add(destList, BorderLayout.CENTER);

		// Compose destination list order control panel
		jOrderControlPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));
		jOrderControlPanel.setOpaque(false);
		jOrderControlPanel.setLayout(new GridBagLayout());

		moveUpButton.setBorder(null);
		moveUpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				int selected = destList.getSelectedIndex();
				// Swaps the row in the widget and in destinations at the same indexes; selected=2
				// moves the entry from index 2 to index 1.
				if (selected > 0 && selected < destList.getItemCount())
				{
					destList.moveItemUp(selected);
					AbstractDestination dest = destinations.remove(selected);
					destinations.add(selected - 1, dest);
				}
				updateButtons(true);
			}
		});

		GridBagConstraints gb = new GridBagConstraints();
		gb.gridx = 0;
		gb.gridy = 0;
		gb.anchor = GridBagConstraints.LINE_START;
		jOrderControlPanel.add(moveUpButton, gb);

		moveDownButton.setBorder(null);
		moveDownButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				int selected = destList.getSelectedIndex();
				// The last row cannot move down; selected=0 in a list of 3 moves the entry to
				// index 1.
				if (selected >= 0 && selected < destList.getItemCount() - 1)
				{
					destList.moveItemDown(selected);
					AbstractDestination dest = destinations.remove(selected);
					destinations.add(selected + 1, dest);
				}
				updateButtons(true);
			}
		});

		gb = new GridBagConstraints();
		gb.gridx = 2;
		gb.gridy = 0;
		gb.anchor = GridBagConstraints.LINE_START;
		// Column 2 takes all spare width, which keeps both buttons packed at the line start.
		gb.weightx = 1.0d;
		jOrderControlPanel.add(moveDownButton, gb);

		jDestinationListContentPanel.add(jOrderControlPanel, BorderLayout.SOUTH);

		// Compose destination list
		jDestinationListPanel.add(jDestinationListContentPanel, BorderLayout.CENTER);
		jDestGroupSettingPanel.add(jDestinationListPanel, BorderLayout.CENTER);

		// Compose the pool settings panel
		jDestinationGroupPanel.add(jDestGroupSettingPanel, BorderLayout.CENTER);

		// Complete UI
		this.add(jDestinationGroupPanel, BorderLayout.CENTER);
		updateButtons(true);
		// jbInit first adds the group panel to CENTER; this call may re-dock it to NORTH if the
		// list's orientation changes.
		relocateDestinationPanel(false);

		// Set UI string
		poolDescription.setText(UIResources.resources.getMessage("ADD_NEW_STORAGE_DESTINATION_TO_THE_POOL_MSG"));
		// The literal texts set earlier are replaced here by localized resource strings.
		existingListLabel.setText(UIResources.resources.getMessage("EXISTING_STORAGE_DESTINAIONS_IN_POOL"));
		destList.setTitle(UIResources.resources.getMessage("ADD_NEW_STORAGE_DESTINATION_TO_THE_POOL"));
		destList.setAddButtonText();

		this.addComponentListener(componentListener);
		// Both this panel and the list trigger the resize placement logic.
		destList.addComponentListener(componentListener);
		// Registers callbacks on the list: onStart opens the add popup, onStop refreshes the
		// buttons and onClose opens the edit popup for the selected row.
		destList.addItem(new LifecycleListener()
		{
			public final void onStart()
			{
				addNewDestination();
			}

			public final void onStop()
			{
				updateButtons(true);
			}

			public final void onClose()
			{
				editDestination();
			}
		});
		// Clears any earlier listeners first, so only this adapter handles popup results.
		eventHub.clearListeners();
		eventHub.addListener(new ListenerAdapter()
		{
			public final void onValueChanged(ValueChangedEvent event)
			{
				Object value = event.getValue();
				// A value-changed event carrying an AbstractDestination is appended to the pool;
				// any other value only refreshes the buttons.
				if (value instanceof AbstractDestination)
				{
					addDestination((AbstractDestination) value);
				}
				updateButtons(true);
			}

			public final void onStarted()
			{
				// A started event refreshes the selected row, so it shows changes made to its
				// destination.
				ListItem li = destList.getSelectedItem();
				if (li instanceof DestinationListItem)
				{
					((DestinationListItem) li).refresh();
				}
				updateButtons(true);
			}
		});

	}

	// Destination group settings panel

	private JPanel jDestinationGroupPanel;
	private JIxdariaTextParagraph poolDescription;
	private JPanel jDestGroupSettingPanel;

	// Destination list panel

	private JPanel jDestinationListPanel;
	private JIxdariaTextLabel existingListLabel;
	private JPanel jDestinationListContentPanel;
	private JAddNewDestList destList;

	// Destination order control panel

	private JPanel jOrderControlPanel;
	private IxdariaArrowButton moveUpButton;
	private IxdariaArrowButton moveDownButton;

}
