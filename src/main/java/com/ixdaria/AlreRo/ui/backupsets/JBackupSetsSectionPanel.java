package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JAddNewBSetList;
import com.ixdaria.AlreRo.uicomponent.JBasicSectionBasePanel;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.LifecycleListener;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * <b>Backup Sets Section</b>
 * <br>
 * Various panels can be added to the <b>BackupSetsSection</b> to
 * allow the user to perform different management tasks to the
 * backup sets.
 */
public class JBackupSetsSectionPanel
	extends JBasicSectionBasePanel
	implements QuickStartCallback, Keyed
{
	/**
	 * The list of {@link BackupSet}.
	 */
	private ArrayList<BackupSet> backupSets = new ArrayList<BackupSet>();

	/**
	 * The panel showing the details of the selected backup set.
	 */
	private JBackupSetDetailsPanel detailsPanel = null;

	/**
	 * The panel to display the list of new backup set
	 * and existing backup sets in the profile.
	 */
	private JAddNewBSetList addNewBSetList;

	/**
	 * The <b>JBackupSetsSection</b> title label.
	 */
	private JSectionTitleLabel titleLabel;

	/**
	 * The content panel of this section.
	 */
	private JPanel jBackupSetsSectionPanel;

	/**
	 * The scrollable panel holding the backup set list.
	 */
	private JIxdariaScrollablePanel scrollablePanel;

	/**
	 * The scroll pane wrapping the scrollable panel.
	 */
	private JIxdariaScrollPane scrollPane;

	/**
	 * The fixed width panel containing the backup set list.
	 */
	private JFixedWidthPanel fixedWidthPanel;

	/**
	 * Construct a <b>JBackupSetsSectionPanel</b> object.
	 *
	 * @param listener The parent that controls the section panels.
	 */
	public JBackupSetsSectionPanel(ComponentController listener)
	{
		super(listener);

		try
		{
			// Exceptions during setup are only printed. A partly built panel can still be
			// returned.
			initComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handles the add and edit requests from the backup set list.
	 */
	private LifecycleListener lifecycleListener = new LifecycleListener()
	{
		/**
		 * Opens the wizard for creating a new backup set.
		 */
		public final void onStart()
		{
			if (listener != null)
			{
				JNewBackupSetWizard newBackupSetFrame = new JNewBackupSetWizard(listener, JBackupSetsSectionPanel.this);
				newBackupSetFrame.setSectionColor(getSectionColor());
				// The wizard is built and closed at once. The list listener is then notified
				// whether or not a controller is set.
				newBackupSetFrame.close();
			}

			notifyListener();
		}

		/**
		 * Opens the details of the selected backup set
		 * in a background thread.
		 */
		public final void onStop()
		{
			// This runs off the calling thread, and the whole panel is disabled while it runs. The
			// finally block re-enables it even on the early return for an out-of-range selection.
			new Thread()
			{
				public final void run()
				{
					setEnabled(false);

					try
					{
						// getBackupSetAt returns null for a selection outside backupSets, so a
						// list selection with no matching entry, such as -1, ends the task here.
						BackupSet backupSet = getBackupSetAt(addNewBSetList.getSelectedIndex());
						if (backupSet == null)
						{
							return;
						}
	
						if (listener != null)
						{
							// Check whether the backup set details panel is already initiated or not
							if (detailsPanel == null)
							{
								detailsPanel = new JBackupSetDetailsPanel(listener, JBackupSetsSectionPanel.this);
								detailsPanel.setSectionColor(BACKUP_SETS_SECTION_COLOR);
							}
	
							detailsPanel.setBackupSet(backupSet);
							detailsPanel.save();
						}
	
						notifyListener();
					}
					finally
					{
						setEnabled(true);
					}
				}
			}.start();
		}
	};

	/**
	 * Initializes the components of this section.
	 *
	 * @throws java.lang.Exception
	 */
	private void initComponents() throws Exception
	{
		jBackupSetsSectionPanel = new JPanel();
		titleLabel = new JSectionTitleLabel();
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		fixedWidthPanel = new JFixedWidthPanel();
		addNewBSetList = new JAddNewBSetList();

		//======== jBackupSetsSectionPanel ========
		{
			jBackupSetsSectionPanel.setBackground(new Color(255, 255, 255));
			jBackupSetsSectionPanel.setLayout(new BorderLayout());

			//---- titleLabel -----
			titleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 49, 0));
			titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			titleLabel.setText("Backup Sets");
			jBackupSetsSectionPanel.add(titleLabel, BorderLayout.NORTH);

			//======== scrollPane ========
			{

				//======== scrollablePanel ========
				{

					//======== fixedWidthPanel ========
					{

						//---- addNewBSetList ----
						scrollablePanel.setLayout(new GridBagLayout());
						{
							fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
							fixedWidthPanel.setLayout(new BorderLayout());
							addNewBSetList.setTitle("Add new backup set");
							fixedWidthPanel.add(addNewBSetList, BorderLayout.CENTER);
							GridBagConstraints gbctmp = new GridBagConstraints();
							gbctmp.fill = GridBagConstraints.VERTICAL;
							gbctmp.weightx = 1;
							// Weights of 1 in both directions centre the fixed-width list within
							// the scrollable panel. With vertical fill it uses the full height but
							// keeps its own width.
							gbctmp.weighty = 1;
							scrollablePanel.add(fixedWidthPanel, gbctmp);
						}
					}
					scrollPane.setViewportView(scrollablePanel);
				}
				scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				// Horizontal scrolling is turned off, since the list keeps a fixed width.
				scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			}
			jBackupSetsSectionPanel.add(scrollPane, BorderLayout.CENTER);
		}

		// Hide OK button by default
		okButton.setVisible(false);
		// The list grows to its full height inside the section's own scroll pane.
		addNewBSetList.setScrollEnabled(false);

		okButton.setButtonText(UIResources.resources.getMessage("OK"));
		cancelButton.setButtonText(UIResources.resources.getMessage("CLOSE"));

		// These resource lookups replace the literal texts set during layout, so those literals
		// only apply until this point.
		titleLabel.setText(UIResources.resources.getMessage("BACKUP_SETS"));
		addNewBSetList.setTitle(UIResources.resources.getMessage("ADD_NEW_BACKUP_SET"));
		// The add-new item is refreshed so the new localized text is shown on it.
		addNewBSetList.setAddButtonText();

		setSectionColor(BACKUP_SETS_SECTION_COLOR);
		setContentPanel(jBackupSetsSectionPanel);

		addNewBSetList.addItem(lifecycleListener);
	}

	/**
	 * Reloads the backup sets of the current profile into the list.
	 */
	public final void reload()
	{
		// Without a controller there is nothing to enable, so the list is left as it is.
		if (listener == null)
		{
			return;
		}

		ProjectInfo profile = ProjectHolder.getProjectInfo();

		// Both the widget and backupSets are cleared before refilling, so a reload replaces the
		// content instead of adding duplicates.
		this.addNewBSetList.clear();

		// Get the list of backup sets from the current profile
		backupSets.clear();

		ArrayList objectList = BackupSetActions.getBackupSets();
		if (objectList != null)
		{
			Iterator iterator = objectList.iterator();
			while (iterator.hasNext())
			{
				BackupSet backupSet = (BackupSet) iterator.next();

				// Each stored set is wrapped for the current profile before it is shown. The
				// objects in backupSets are therefore separate from those BackupSetActions
				// returns.
				BackupSet newBackupSet = BackupSet.getInstance(profile, backupSet);
				// insertBackupSet appends to both the list widget and backupSets, keeping one
				// index valid for both. Null instances are skipped in both, so the two never drift
				// apart.
				insertBackupSet(newBackupSet);
			}
		}

		this.addNewBSetList.updateVisibility();

		scrollPane.scrollToTop();

		listener.enableComponent(this);
	}

	/**
	 * Set all the <b>backup sets</b> related components on the panel to the
	 * <code>isEnable</code> mode.
	 */
	public void setEnabled(boolean isEnable)
	{
		super.setEnabled(isEnable);

		addNewBSetList.setEnabled(isEnable);

		okButton.setEnabled(isEnable);
		cancelButton.setEnabled(isEnable);
		helpButton.setEnabled(isEnable);
	}

	/**
	 * Set the section color of this panel and its title label to <code>newColor</code>.
	 */
	public final void setSectionColor(Color newColor)
	{
		// A null color is ignored, so the current section color and title color stay as they are.
		if (newColor == null)
		{
			return;
		}
		super.setSectionColor(newColor);

		titleLabel.setForegroundColor(newColor);
	}

	/**
	 * Insert a new backup set <code>backupSet</code> to this
	 * instance's backup sets list (<code>backupSets</code>).
	 *
	 * @param backupSet The backup set to insert.
	 */
	private void insertBackupSet(BackupSet backupSet)
	{
		if (backupSet == null)
		{
			return;
		}

		addNewBSetList.addItem(new BackupSetListItem(backupSet));
		backupSets.add(backupSet);
	}

	/**
	 * Get the backup set at <code>index</code>, or null if the index is out of range.
	 *
	 * @param index The index of the backup set in the list.
	 */
	protected final BackupSet getBackupSetAt(int index)
	{
		// Any index outside 0 to size - 1, including -1 for no selection, gives null instead of
		// throwing.
		if (index < 0 || index >= backupSets.size())
		{
			return null;
		}
		return backupSets.get(index);
	}


	/**
	 * Show the help page of this section.
	 */
	protected final void onHelp()
	{
		if (listener == null)
		{
			return;
		}
		listener.setStatus(getKey());
	}

	/**
	 * Return the help page corresponding to the this section panel.
	 */
	public final String getKey()
	{
		return "BS.html";
	}



	/**
	 * Remove a given destination from selected backup set
	 */
	public final void removeDestination(AbstractDestination destination)
	{
		int selectedIndex = addNewBSetList.getSelectedIndex();
		if (selectedIndex < 0)
			return;

		String targetID = destination.getId();

		// The panel's copy only supplies the ID. The destination is removed from the instance
		// returned by BackupSetActions, and that instance is what gets saved.
		BackupSet backupSet = (BackupSet)backupSets.get(selectedIndex);
		BackupSet bs = BackupSetActions.getBackupSetById(backupSet.getID());

		DestinationSettings destSetting = bs.getDestinationSettings();
		if (destSetting == null)
			return;
		ArrayList<AbstractDestination> destinations = destSetting.getDestinations();
		if (destinations == null)
			return;
		for (int i = 0; i < destinations.size(); i++)
		{
			AbstractDestination des = (AbstractDestination)destinations.get(i);
			if (des == null)
				continue;
			if (des.getId().equals(targetID))
			{
				// Only the first destination with a matching ID is removed. Null entries are
				// skipped, and if nothing matches, the set is saved unchanged.
				destinations.remove(i);
				break;
			}
		}

		// While the saved list is built from the stored backup sets with the edited one swapped
		// in, this field is pointed at a fresh list. saveBackupSets reads it through
		// getBackupSets, and the panel's own list is put back afterwards, so list indexes still
		// match the list items.
		ArrayList<BackupSet> tempBackupSets = this.backupSets;
		this.backupSets = new ArrayList<BackupSet>();
		this.backupSets.addAll(BackupSetActions.getBackupSets());

		String backupSetID = bs.getID();
		for (int i = 0; i < this.backupSets.size(); i++)
		{
			BackupSet temp = this.backupSets.get(i);
			if (temp.getID().equals(backupSetID))
			{
				this.backupSets.remove(i);
				this.backupSets.add(i, bs);
				break;
			} //if
		} //for

		saveBackupSets();
		this.backupSets = tempBackupSets;
	}

	/**
	 * Return the list of backup sets currently being used.
	 */
	public final ArrayList<BackupSet> getBackupSets()
	{
		return this.backupSets;
	}

	/**
	 * Remove the selected backup set from the list,
	 * save the backup sets and refresh the list.
	 */
	public final void deleteSelectedBackupSet()
	{
		int index = addNewBSetList.getSelectedIndex();
		if (index < 0)
		{
			return;
		}

		if (index >= 0)
		{
			// The item is removed from the widget and from backupSets at the same index, so the
			// two lists stay aligned for later selections.
			addNewBSetList.removeItem(addNewBSetList.getItemAt(index));
			backupSets.remove(index);
		}

		// The remaining list is saved before the view is refreshed, so the list shown matches what
		// was persisted.
		saveBackupSets();
		onRefresh();
	}

	/**
	 * Add a backup set to the backup sets section.
	 * 
	 * @param backupSet The backup set to be added.
	 */
	public final void addBackupSet(BackupSet backupSet) 
	{
		insertBackupSet(backupSet);
		saveBackupSets();
	}

	/**
	 * Save all the backup sets.
	 */
	public final void saveBackupSets()
	{
		ArrayList<BackupSet> tempBackupSets = getBackupSets();
		try
		{
			BackupSetActions.setBackupSets(tempBackupSets);
			BackupSetActions.saveSettings();
		}
		catch (Exception e)
		{
			String message = e.getMessage();
			// A message is shown to the user only when the exception carries non-empty text.
			// Otherwise the stack trace is printed.
			if (message != null && message.length() > 0)
			{
				JBackupSetDetailsPanel.showMessage(listener, 0, e.getMessage());
			}
			else
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Refresh the items within the list.
	 */
	/**
	 * Destinations are added through the backup set's own settings here, not handed to the
	 * section as in the quick start wizard.
	 */
	public final void setDestination(AbstractDestination dest)
	{
	}

	/**
	 * A wizard started from the section has closed: the list is shown again.
	 */
	public final void onCancel2()
	{
		onRefresh();
	}

	public final void onRefresh()
	{
		if (listener == null)
		{
			return;
		}

		addNewBSetList.updateVisibility();

		listener.enableComponent(this);
	}
}
