/*
 * Shows the backup sets returned by BackupSetActions.getBackupSets in a scrollable list under a
 * localized title, and reports the set the user picks. When the list fires its action,
 * selectionListener runs onSelectionChanged, which passes the item's BackupSet to the listeners
 * added through setSelectionListener and then clears the selection. The constructor only builds
 * the layout, so loadBackupSets must be called to fill the list, and again to show later changes.
 */
package com.ixdaria.AlreRo.ui.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ActionEventListener;
import com.ixdaria.AlreRo.uicomponent.JBackupSetList;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.ListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * List all backup sets to choose the one to back up.
 */
public class JBackupSelectBSetPanel
	extends JPanel
	implements UIConstants
{
	/**
	 * Holds the listeners added by setSelectionListener; onSelectionChanged notifies them.
	 */
	protected BackupSetNotifier selectionHandler = new BackupSetNotifier();

	protected JSectionTitleLabel titleLabel;
	private JIxdariaScrollablePanel scrollablePanel;
	protected JIxdariaScrollPane scrollPane;
	private JFixedWidthPanel listWrapper;
	protected JBackupSetList backupSetList;

	/**
	 * Constructor
	 */
	public JBackupSelectBSetPanel(ComponentController controller)
	{
		// Any exception while building the components is printed and swallowed, so the panel can
		// be left partly built.
		try
		{
			this.titleLabel = new JSectionTitleLabel();
			this.scrollPane = new JIxdariaScrollPane();
			this.scrollablePanel = new JIxdariaScrollablePanel();
			this.listWrapper = new JFixedWidthPanel();
			this.backupSetList = new JBackupSetList();

			// Set up panel
			this.setOpaque(false);
			this.setLayout(new BorderLayout());

			titleLabel.setForeground(UIConstants.BACKUP_SECTION_COLOR);
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			titleLabel.setText("Please Select The Backup Set To Backup");
			this.add(titleLabel, BorderLayout.NORTH);

			scrollPane.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));
			scrollPane.setHorizontalScrollBarPolicy(JIxdariaScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
			scrollablePanel.setLayout(new GridBagLayout());

			listWrapper.setLayout(new BorderLayout());

			listWrapper.add(this.backupSetList, BorderLayout.CENTER);

			// Filling only vertically with both weights at 1 gives the fixed-width wrapper its
			// preferred width, centered, while stretching it to the full height of the viewport.
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			scrollablePanel.add(listWrapper, gridBagConstraints);

			scrollPane.setViewportView(scrollablePanel);

			this.add(scrollPane, BorderLayout.CENTER);

			scrollPane.getViewport().setBackground(Color.white);

			// Replaces the English placeholder title with the localized message.
			refreshTitle(); // localization
			// selectionListener is a field initializer, so it has already run before the
			// constructor body and is not null here.
			this.backupSetList.setHandler(this.selectionListener);
		}
		catch (Exception t)
		{
			t.printStackTrace();
		}

	}

	/**
	 * Update the displayed language when switch language
	 */
	public void refreshTitle()
	{
		this.titleLabel.setText(UIResources.resources.getMessage("PLEASE_SELECT_BACKUP_SET_TO_BACKUP"));
	}

	/**
	 * Load backup set list
	 */
	public void loadBackupSets()
	{
		// The list is cleared first, so a null or empty result leaves an empty list rather than
		// stale items.
		this.backupSetList.clear();
		ArrayList<BackupSet> backupSets = BackupSetActions.getBackupSets();
		if (backupSets != null && backupSets.size() > 0)
		{
			for (BackupSet backupSet : backupSets)
			{
				this.backupSetList.addItem(new BackupSetListItem(backupSet));
			}
		}
		// Refreshes the scroll pane after the items change.
		scrollPane.refresh();
	}

	/**
	 * Notify the listeners of the selected backup set
	 */
	protected void onSelectionChanged()
	{
		ListItem item = this.backupSetList.getSelectedItem();
		// Items that are not BackupSetListItem notify no one.
		if (item instanceof BackupSetListItem)
		{
			BackupSetListItem backupSetItem = (BackupSetListItem) item;
			this.selectionHandler.notifySelected(backupSetItem.getBackupSet());
		}
		// The selection is cleared in every case, including when no listener was notified.
		this.backupSetList.clearSelection();
	}

	// ======================================================================
	// ==== A Listener for the JBackupSetList
	// ======================================================================
	private ActionEventListener selectionListener = new ActionEventListener()
	{
		public final void onAction()
		{
			onSelectionChanged();
		}
	};

	/**
	 * Adds a listener to be notified when a backup set is selected.
	 */
	public final void setSelectionListener(BackupSetListener changeHandler)
	{
		this.selectionHandler.addListener(changeHandler);
	}

}
