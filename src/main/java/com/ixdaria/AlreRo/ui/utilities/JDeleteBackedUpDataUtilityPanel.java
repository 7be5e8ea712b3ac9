/*
 * Lets the user delete backed-up cloud data by picking a backup set (or all), then a destination
 * (or all), then a mode: everything, or files chosen in an explorer. The three combos chain
 * together: onBackupSetChanged builds a RestoreOption and fills the destination combo,
 * onDestinationChanged points that RestoreOption at a destination, and onModeChanged loads the
 * file explorer in the background. A delete click runs onDeleteClicked on a new thread. It
 * registers one BackupIpcThread per backup set in runningStatusMap, then calls startDeleteFiles,
 * which confirms and starts one of four cloud delete paths. Each path records the destination ids
 * it expects in destinationNamesByBackupSet and attaches cloudTaskListener. The listener's
 * onError2 callback clears one destination per call, and the final status is shown only once every
 * backup set's running thread has been removed; both maps are changed under the runningStatusMap
 * lock.
 */
package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileRestorerMainPanel;
import com.ixdaria.AlreRo.uicomponent.explorer.TreeTextEventAdapter;
import com.ixdaria.afc.cloud.CloudEventAdapter;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.alrero.backup.BackupIpcThread;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.CloudDeleteAllFilesTask;
import com.alrero.backup.CloudDeleteRestoreTask;
import com.alrero.backup.CloudRestoreListUtil;
import com.alrero.backup.Keyed;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JDeleteBackedUpDataUtilityPanel extends JPanel implements UIConstants, Keyed
{
	/**
	 * Shared resource bundle used for the DELETE_FILE_ERROR text, both in the finish callback and
	 * when a backup set's thread is already running.
	 */
	private static ObcRes resource = ProjectInfo.getResource();
	/**
	 * File explorer for the file-level modes, created on first use in showExplorerForOption. Both
	 * selection handlers set it to null, so a new backup set or destination always gets a fresh
	 * explorer built on the new restore set.
	 */
	private JFileRestorerMainPanel restorerPanel = null;
	
	protected ComponentController parentFrame = null;
	/**
	 * Restore set holder for the selected backup set; null while "All" backup sets is chosen.
	 * onBackupSetChanged creates it, onDestinationChanged gives it a destination, and onError2
	 * destroys and recreates its restore set after a delete.
	 */
	protected RestoreOption restoreSetHelper = null;
		
	/**
	 * Same order as the backup set combo, offset by one because combo index 0 is the "All" entry.
	 */
	private ArrayList<BackupSet> backupSets;
	/**
	 * Destinations of the selected backup set, in the same order as destination combo entries
	 * 1..n.
	 */
	private ArrayList<AbstractDestination> destinations;
	
	protected Color sectionColor = UTILITIES_SECTION_COLOR;
	
	private JRunningPanel runningPanel;
	
	//Variable used to pass status message between call back and base thread
	private String lastDeleteMessage = "";
	
	/**
	 * The three delete modes. Their names are looked up with NamePair.findByName and compared as
	 * literal strings in startDeleteFiles, onModeChanged and showExplorerForOption, so a renamed
	 * name must be changed in all of those places.
	 */
	private NamePair[] destinationOptions = 
	{
		new NamePair("DELETE_ALL_FILES", UIResources.resources.getMessage("DELETE_ALL_BACKED_UP_DATA")), 
		new NamePair("PIT_JOB", UIResources.resources.getMessage("CHOOSE_FROM_FILES_AS_OF_JOB")), 
		new NamePair("ALL_FILES", UIResources.resources.getMessage("CHOOSE_FROM_ALL_FILES"))
	};
	
	// store the different service running thread with their id, and running status. key = backup set id
	private final Map<String, BackupIpcThread> runningStatusMap = new HashMap<String, BackupIpcThread>();
	// store the destination names that the backup set is deleting to, which is used to checking if whether all the destination is deleted. 
	private final Map<String, ArrayList<String>> destinationNamesByBackupSet = new HashMap<>();
	
	/**
	 * Event source of the delete in progress. Each delete path replaces it, and the listener is
	 * removed from it on a failed start or after the last backup set finishes.
	 */
	protected CloudEventSource cloudTask;
	/**
	 * A single listener instance, so the addListener and removeListener calls in different methods
	 * refer to the same object.
	 */
	protected CloudEventAdapter cloudTaskListener= new CloudEventAdapter()
	{
		// Shows the item now being deleted in the running panel, shortened with
		// StringUtil.abbreviate and prefixed with the localized "Deleting" text.
		public final void onStart(FiredEvent event) 
		{
			Object data = event.getData();
			String abstracted = StringUtil.abbreviate(data.toString(), 3, 2);
			String prefix = UIResources.resources.getMessage("DELETING") + " ... ";
			
			showProgress(prefix + abstracted);
		}
		
		// Shows the event data in the DELETE_FILE_ERROR message and keeps that message, so the
		// final updateDeleteStatus(3) shows it with a failure bullet.
		public final void onFinish(FiredEvent event) {
			Object data = event.getData();
			String message = resource.getMessage("DELETE_FILE_ERROR", data.toString());
			
			showProgress(message);
			lastDeleteMessage = message;
		}

		// Runs once per destination task when it ends. The event data must be one of the two
		// delete task types; it supplies the destination name and error message used below, and
		// any other type throws.
		public final void onError2(FiredEvent event) {
			Object data = event.getData();
			String destinationName = "";
			String errorMessage = "";
			
			if (data instanceof CloudDeleteRestoreTask)
			{
				CloudDeleteRestoreTask task = ((CloudDeleteRestoreTask)data);
				destinationName = task.getDestinationName();
				errorMessage = task.getErrorMessage();
			}
			else if (data instanceof CloudDeleteAllFilesTask)
			{
				CloudDeleteAllFilesTask task = (CloudDeleteAllFilesTask) data;
				destinationName = task.getDestinationName();
				errorMessage = task.getErrorMessage();
			}
			else
			{
				throw new RuntimeException("[JDeleteBackedUpDataUtilityPanel.doCompleted] invalid return value.");
			}
			
			// Recreate the restore set for the current destination: a file delete sends its index
			// back first, a delete of all data leaves nothing of it to keep
			if (restoreSetHelper != null)
			{
				try
				{
					// Get current destination
					String currentDest = restoreSetHelper.getDestinationName();
					
					// The restore set is rebuilt only if a destination had been chosen, and it is
					// put back on that same destination so the explorer keeps working on it.
					if (currentDest != null)
					{
						// Destroy restore set
						restoreSetHelper.destroyRestoreSet(data instanceof CloudDeleteRestoreTask);
					
						// Reset destination selection
						restoreSetHelper.setDestination(currentDest);
					}
				}
				catch (Exception e)
				{
					// A failure while rebuilding replaces the task's own error, so the status
					// label shows the rebuild failure.
					errorMessage = e.getMessage();
				}
			}
			
			// Removes this destination from its backup set's pending list; when that list becomes
			// empty, the set's BackupIpcThread is stopped and dropped from runningStatusMap.
			removeFinishedBackupSet(JDeleteBackedUpDataUtilityPanel.this, destinationName);
			
			// The delete counts as finished only when no backup set is still registered. For
			// example, if set A has two destinations and set B has one, three callbacks arrive and
			// only the one that clears the last pending destination gets here with an empty map.
			if (runningStatusMap.size() <= 0)
			{
				// An empty error still goes through updateDeleteStatus(3), which turns into a
				// failure if onFinish stored a message.
				if ("".equals(errorMessage))
				{
					updateDeleteStatus(3, "");
				}
				else
				{
					updateDeleteStatus(1, errorMessage);
				}
				deleteButton.setEnabled(true);
				
				// Remove delete task listener
				SwingUtilities.invokeLater(new Runnable() 
				{
					public void run() 
					{
						if (cloudTask != null)
						{
							cloudTask.removeListener(cloudTaskListener);
						}
						
						if (jMainExplorerPanel.isVisible())
						{
							// An empty option clears the explorer selection and reloads the tree,
							// so files already deleted disappear from it.
							refreshExplorerSelection("");
						}
					}
				});
			}
			
		}
	};
	
	/**
	 * The explorer's action event only resets the control panel; its text event switches to the
	 * mode it names, reloading the explorer in the background.
	 */
	private TreeTextEventAdapter explorerListener = new TreeTextEventAdapter() 
	{
		public final void onAction() {
			refreshExplorer();
		}
		
		public final void onText(String text) {
			runDeleteInBackground(text);
		}
	};
	
	protected ProjectInfo profileInfo = ProjectHolder.getProjectInfo();
	
	private JIxdariaTextParagraph descriptionParagraph;
	private JIxdariaScrollablePanel scrollablePanel;
	private JIxdariaScrollPane scrollPane;
	private JPanel jContentPanel;
	private JPanel jDeleteBackupSetMainPanel;
	private JPanel jDeleteBackupSetPanel;
	private JIxdariaButton deleteButton;
	private JBulletLabel statusLabel;
	private JPanel jDeleteControlPanel;
	private JIxdariaCheckBox followLinkCheckBox;
	private JPanel jMainExplorerPanel;
	private JIxdariaComboBox backupSetCombo;
	private JIxdariaTextLabel backupSetLabel;
	private JPanel jSelectBackupSetPanel;
	private JIxdariaComboBox destinationCombo;
	private JIxdariaTextLabel destinationLabel;
	private JPanel jSelectDestPanel;
	private JIxdariaComboBox modeCombo;
	private JIxdariaTextLabel modeLabel;
	private JPanel jSelectModePanel;
	private JPanel jSelectSourcePanel;
	private JPanel jSubTitilePanel;
	private JSubTitleLabel subTitleLabel;
	
	/**
	 * Builds the components, installs the delete modes in the mode combo, and replaces the
	 * designer's default texts with localized strings. It then loads the backup sets so the first
	 * combo is ready.
	 */
	public JDeleteBackedUpDataUtilityPanel(ComponentController parent) 
	{
		this.runningPanel = new JRunningPanel(parent);
    this.parentFrame = parent;
    
		try
		{
			initComponents();
			// The mode combo holds NamePair objects, which onModeChanged and startDeleteFiles read
			// through getName.
			modeCombo.setModel(new DefaultComboBoxModel(destinationOptions));
			
			// String containers from UIResources
			subTitleLabel.setText(UIResources.resources.getMessage("UTILITIES_TAB_DELETE_BACKED_UP_DATA"));
			descriptionParagraph.setText(UIResources.resources.getMessage("DELETE_BACKED_UP_DATA_MSG"));
			backupSetLabel.setText(UIResources.resources.getMessage("SELECT_A_BACKUP_SET"));
			destinationLabel.setText(UIResources.resources.getMessage("SELECT_A_DESTINATION"));
			modeLabel.setText(UIResources.resources.getMessage("SELECT_WHAT_TO_DELETE"));
			deleteButton.setButtonText(UIResources.resources.getMessage("DELETE"));
			followLinkCheckBox.setText(UIResources.resources.getMessage("RESTORE_FOLLOW_LINK"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		loadBackupSets();
	}
	
	/**
	 * Puts the panel back in its starting state: only the backup set combo is shown, the explorer
	 * and mode panels are hidden, and follow-link is ticked. With no backup sets it warns and
	 * disables both the combo and the delete button.
	 */
	public final void loadBackupSets()
	{
		backupSetCombo.setEnabled(true);
		jSelectDestPanel.setVisible(false);
		jSelectModePanel.setVisible(false);
		jMainExplorerPanel.setVisible(false);
		followLinkCheckBox.setSelected(true);
		
		resetControlPanel();
    	
    	fetchBackupSetList();
		// The order of this list fixes which combo index maps to which backup set in
		// getSelectedBackupSet.
		backupSets = BackupSetActions.getBackupSets();
		if (backupSets == null || backupSets.size() <= 0)
		{
			// show error message
			JUtilitiesSectionPanel.showErrorMessage(parentFrame, JOptionPane.WARNING_MESSAGE, UIResources.resources.getMessage("NOT_PERFORMED_ANY_BACKUP_OR_CREATED_ANY_BACKUP_SET_MSG"));
			backupSetCombo.setEnabled(false);
			deleteButton.setEnabled(false);
		}
		else
		{		
			// One extra slot for "All" at index 0. For example, two backup sets give three
			// entries: "All", then the first name, then the second.
			String items[] = new String[backupSets.size() + 1];
			
			int idx = 0;
			items[idx++] = UIResources.resources.getMessage("ALL");
			
			for (BackupSet bkset : backupSets)
			{
				items[idx++] = bkset.getName();
			}
			
			backupSetCombo.setModel(new DefaultComboBoxModel(items));
			backupSetCombo.setSelectedIndex(0);	
		}
	}
	
	/**
	 * Called from the explorer's action event; it only restores the idle delete button and status
	 * label.
	 */
	protected final void refreshExplorer()
	{
		resetControlPanel();		
	}
	
	/**
	 * Loads the explorer for the named mode on a new thread, behind a wait mask, so the window
	 * stays responsive while the file index loads.
	 */
	protected final void runDeleteInBackground(final String explorerText)
	{		
		(new Thread()
		{
			public final void run()
			{
				// Passing true disables the selection, explorer and control panels
				// (setControlsEnabled inverts its argument). The finally block re-enables them and
				// hides the mask even if loading throws.
				setControlsEnabled(true);
				// A wait panel of its own, separate from the field used by the delete paths, so
				// hiding it here leaves a running delete's mask in place.
				JRunningPanel runningPanel = new JRunningPanel(parentFrame);
	  		runningPanel.showWait();
	  		
	  		try
	  		{
	  			showExplorerForOption(explorerText);
	  		}
	  		finally
	  		{
	  			runningPanel.hideMask();
	  			setControlsEnabled(false);
	  		}
			}
		}).start();	
	}
	
	/**
	 * Names that are not one of the three modes are ignored. DELETE_ALL_FILES only selects that
	 * entry in the mode combo. The two file modes build the explorer if it is missing and then
	 * show the option in it.
	 */
	protected final void showExplorerForOption(String text)
	{
		int explorerOption = -1;
		if( (explorerOption = NamePair.findByName(destinationOptions, text)) == -1 ) 
		{
			return;
		}
		
		resetControlPanel();
		
		// Choosing this entry in the mode combo lets onModeChanged show the mode panel and hide
		// the explorer.
		if ("DELETE_ALL_FILES".equals(text))
		{
			modeCombo.setSelectedIndex(explorerOption);
			return;
		}
		
		try
		{			
			// Built only once per backup set and destination choice, because both selection
			// handlers set restorerPanel back to null.
			if (restorerPanel == null) 
			{
				// Initialize the restore manager to use a RestoreSet created 
				// by the selected destination
				restorerPanel = new JFileRestorerMainPanel(parentFrame, restoreSetHelper, null);
				restorerPanel.setBorder(null);
				restorerPanel.setExplorerListener(explorerListener);
				restorerPanel.setSectionColor(sectionColor);
				restorerPanel.initialize();
				restorerPanel.setOptions(destinationOptions);
				restorerPanel.setCheckable(true);
				
				jMainExplorerPanel.add(restorerPanel, BorderLayout.CENTER);
				
				// Set follow link according to the backup file type. 
				BackupSet backupSet = restoreSetHelper != null ? restoreSetHelper.getBackupSet() : null;
				// Follow-link is offered only for FILE-type backup sets; when the box is hidden,
				// startDeleteFiles follows links anyway.
				followLinkCheckBox.setVisible(backupSet != null && "FILE".equals(backupSet.getType()));
			}
			
			// Load the contents for the selected option
			restorerPanel.showOption(text);
			// The mode panel is hidden while the explorer is shown, because the explorer has its
			// own copy of the options. startDeleteFiles reads the mode from the explorer in that
			// case.
			jSelectModePanel.setVisible(false);
			jMainExplorerPanel.setVisible(true);
			
			updateUI();
		}
		catch (Throwable t)
		{		
			// Trigger change of mode selection panel on error
			int opt = NamePair.findByName(destinationOptions, "DELETE_ALL_FILES");
			if (opt != -1)
			{
				modeCombo.setSelectedIndex(opt);
			}
			
			String errMsg = t.getMessage();
			if (!(t instanceof CloudException))
			{
				errMsg = UIResources.resources.getMessage("DELETE_DATA_IDX_CORRUPTED", getSelectedDestination().getName(), getSelectedBackupSet().getName(), t.getMessage());
			}
			
			JUtilitiesSectionPanel.showErrorMessage(parentFrame, JOptionPane.ERROR_MESSAGE, errMsg);
		}		
	}
	
	/**
	 * A fixed HTML page name returned as this panel's Keyed key.
	 */
	public final String getKey() 
	{
		return "Utilities_DeleteData.html";
	}
	
	/**
	 * Returns a copy of the profile's backup set list, or null when there is no profile, the list
	 * is null, or loading throws.
	 */
	private ArrayList fetchBackupSetList()
	{
		try
		{ 
			Collection backupSetList = null;
			
			backupSetList = (profileInfo != null) ? CloudRestoreListUtil.getBackupSetList(profileInfo) : null;
			
			if (backupSetList != null)
			{
				return new ArrayList(backupSetList);
			}
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	/**
	 * The argument is inverted: true disables the three panels while work runs, and false enables
	 * them again. Every caller passes true at the start of a task and false at its end.
	 */
	protected final void setControlsEnabled(boolean isEnabled)
	{
		jSelectSourcePanel.setEnabled(!isEnabled);
		jMainExplorerPanel.setEnabled(!isEnabled);
		jDeleteControlPanel.setEnabled(!isEnabled);
	}
	
	/**
	 * Does nothing until an explorer exists. Otherwise it clears the checked items, reloads the
	 * tree, and reapplies the given option; failures are shown in a dialog.
	 */
	protected final void refreshExplorerSelection(String option)
	{
		if (restorerPanel != null)
		{			
			try
			{
				restorerPanel.clearSelection();
				restorerPanel.refreshTree();
				restorerPanel.applyOption(option);
			}
			catch (Throwable t)
			{
				JUtilitiesSectionPanel.showErrorMessage(parentFrame, JOptionPane.ERROR_MESSAGE, t.getMessage());
			}
		}
	}
	
	/**
	 * Index 0 of the backup set combo is always the "All" entry added by loadBackupSets.
	 */
	protected final boolean isAllBackupSetsSelected()
	{
		if (backupSetCombo.getSelectedIndex() == 0)
		{
			return true;
		}		
		return false;		
	}
  
	/**
	 * Maps the combo index to backupSets.get(idx - 1); for example, index 2 gives the second
	 * backup set. Returns null for "All" (0), no selection (-1), or an index past the list.
	 */
	protected final BackupSet getSelectedBackupSet()
	{
		int idx = backupSetCombo.getSelectedIndex();
		
		if (idx > 0)
		{
			if (backupSets != null && idx <= backupSets.size())
			{
				return (BackupSet) backupSets.get(idx - 1);
			}
		}
		
		return null;
	}
	
	/**
	 * Index 0 of the destination combo is the "All" entry added by onBackupSetChanged.
	 */
	private boolean isAllDestinationsSelected()
	{
		if (destinationCombo.getSelectedIndex() == 0)
		{
			return true;
		}		
		return false;		
	}
	
	/**
	 * Reads the destination list again from the selected backup set instead of the destinations
	 * field, using the same offset of one. Returns null when "All" is chosen for either the backup
	 * set or the destination.
	 */
	private AbstractDestination getSelectedDestination()
	{
		ArrayList destinations = null;
		int idx = destinationCombo.getSelectedIndex();
		
		if (idx > 0)
		{
			BackupSet backupSet = getSelectedBackupSet();
			DestinationSettings selectedDestSett = backupSet != null ? backupSet.getDestinationSettings() : null;
			
			destinations = selectedDestSett != null ? selectedDestSett.getDestinations() : null;
	
			if (destinations != null && idx <= destinations.size())
			{
				return (AbstractDestination) destinations.get(idx - 1);
			}
		}
		
		return null;	
	}
	
	/**
	 * Deletes the data of every backup set in the profile. It first records each set's destination
	 * ids under the set's ID, so onError2 can tell when each set is done. If starting fails, the
	 * listener is detached and the exception goes back to onDeleteClicked's cleanup.
	 */
	private void deleteAllBackupSetData()
	{
		cloudTask = new CloudEventSource();
		cloudTask.addListener(cloudTaskListener);
		
		try
		{
			showDeletingStatus();
			
			// The current time formatted by LogUtil.formatLogTime; every delete path passes this
			// value to its list builder.
			String excludedDate = LogUtil.formatLogTime(System.currentTimeMillis());
			
			Collection backupSetList = profileInfo.getProfile().getBackupSets();
			
			for (Iterator iterator = backupSetList.iterator(); iterator.hasNext();) 
			{
				BackupSet bset = (BackupSet) iterator.next();
				ArrayList destinations = bset.getDestinationSettings().getDestinations();
				ArrayList ids = new ArrayList();
				
				for (AbstractDestination dest : (ArrayList<AbstractDestination>)destinations)
				{
					ids.add(dest.getId());
				}
				// Uses the same backup set ID key as runningStatusMap, so removeRunningStatus can
				// clear both maps together.
				destinationNamesByBackupSet.put(bset.getID(), ids);
			}
			
			CloudRestoreListUtil.buildCloudList(profileInfo, excludedDate, cloudTask);
		}
		catch (Exception e)
		{
			cloudTask.removeListener(cloudTaskListener);
			throw e;
		}
	}
	
	/**
	 * Deletes the selected backup set's data from all of its destinations. A specific backup set
	 * must be selected; startDeleteFiles only calls this when "All" backup sets is not chosen.
	 */
	private void deleteDestinationData()
	{		
		cloudTask = new CloudEventSource();
		cloudTask.addListener(cloudTaskListener);
		
		try
		{
			showDeletingStatus();
			
			String excludedDate = LogUtil.formatLogTime(System.currentTimeMillis());
			
			BackupSet backupSet = getSelectedBackupSet();
			
			ArrayList destinations = backupSet.getDestinationSettings().getDestinations();
			ArrayList ids = new ArrayList();
			
			for (AbstractDestination dest : (ArrayList<AbstractDestination>)destinations)
			{
				ids.add(dest.getId());
			}
			destinationNamesByBackupSet.put(backupSet.getID(), ids);
			
			CloudRestoreListUtil.buildCloudListForSet(profileInfo, getSelectedBackupSet(), excludedDate, cloudTask);
		}
		catch (Exception e)
		{
			cloudTask.removeListener(cloudTaskListener);
			throw e;
		}		
	}
	
	/**
	 * Null IDs are ignored. Otherwise it drops the set's pending destinations, stops its
	 * BackupIpcThread, and removes it. The lock is reentrant, so the two callers that already hold
	 * it can call this safely.
	 */
	private void removeRunningStatus(String backupSetId)
	{
		if (backupSetId == null)
		{
			return ;
		}
		synchronized (runningStatusMap)
		{
			destinationNamesByBackupSet.remove(backupSetId);
			
			BackupIpcThread thread = runningStatusMap.get(backupSetId);
    		if (thread != null)
    		{
    			thread.stopRunning2();
    		}
    		
    		runningStatusMap.remove(backupSetId);
		}
	}
	
	/**
	 * Switches to the running look: wait mask shown, "Deleting files" with bullet type 2 (the same
	 * type resetControlPanel uses), delete button hidden, and panels disabled.
	 */
	private void showDeletingStatus()
	{
		runningPanel.showWait();
		
		statusLabel.setText(UIResources.resources.getMessage("DELETING_FILES"));
		statusLabel.setBulletType(2);
		deleteButton.setVisible(false);
		
		statusLabel.setVisible(true);
		setControlsEnabled(true);
	}
	
	/**
	 * Status 1 shows the given error, or a generic check-the-log message when it is empty. Status
	 * 3 shows success unless lastDeleteMessage is set; then it shows that message and becomes 1.
	 * For example, (3, "") with lastDeleteMessage "X" shows "X" with bullet 1. Other values leave
	 * the text unchanged. It then re-enables the panels and hides the mask.
	 */
	public final void updateDeleteStatus(int status, String runErrorMsg)
	{
		switch (status) 
		{
		case 1:
			if ("".equals(runErrorMsg))
			{
				statusLabel.setText(UIResources.resources.getMessage("FILES_DELETED_FAILED_CHECK_LOG"));
			}
			else
			{
				statusLabel.setText(runErrorMsg);
			}
			break;
		case 3:
			if ("".equals(lastDeleteMessage))
			{
				statusLabel.setText(UIResources.resources.getMessage("FILES_DELETED_SUCCESSFULLY"));
			}
			else
			{
				// A destination reported an error, so show the delete as failed
				status = 1;
				statusLabel.setText(lastDeleteMessage);
			}
			break;
		}
		
		setControlsEnabled(false);
		statusLabel.setBulletType(status);	
		
		runningPanel.hideMask();
	}

	/**
	 * Synchronized because cloud callbacks can call this from delete threads while other code uses
	 * the same running panel.
	 */
	protected final synchronized void showProgress(String message)
	{
		runningPanel.setMessage(message);
	}
	
	/**
	 * Returns the control area to idle: delete button shown and enabled, status label hidden with
	 * bullet type 2.
	 */
	private void resetControlPanel()
	{
		jDeleteControlPanel.setVisible(true);
		deleteButton.setEnabled(true);
		deleteButton.setVisible(true);
		statusLabel.setVisible(false);
		statusLabel.setBulletType(2);
	}
	
	
	
	/**
	 * Destroys the current restore set; the helper is set to null even if destroying throws.
	 */
	public final void closeRestoreSet()
	{
		try
		{
			if (restoreSetHelper != null)
			{
				restoreSetHelper.destroyRestoreSet(false);
			}
		}
		finally
		{
			restoreSetHelper = null;
		}
	}
	
	/**
	 * Builds the component tree. The texts set here are defaults that the constructor replaces
	 * with localized strings. The delete button and the three combos hand their events to the
	 * static handlers below.
	 */
	private void initComponents()
	{
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		jContentPanel = new JPanel();
		jDeleteBackupSetMainPanel = new JPanel();
		jDeleteBackupSetPanel = new JPanel();
		jSubTitilePanel = new JPanel();
		subTitleLabel = new JSubTitleLabel();
		descriptionParagraph = new JIxdariaTextParagraph();
		jSelectSourcePanel = new JPanel();
		jSelectBackupSetPanel = new JPanel();
		backupSetLabel = new JIxdariaTextLabel();
		backupSetCombo = new JIxdariaComboBox();
		jSelectDestPanel = new JPanel();
		destinationLabel = new JIxdariaTextLabel();
		destinationCombo = new JIxdariaComboBox();
		jSelectModePanel = new JPanel();
		modeLabel = new JIxdariaTextLabel();
		modeCombo = new JIxdariaComboBox();
		jMainExplorerPanel = new JPanel();
		followLinkCheckBox = new JIxdariaCheckBox();
		jDeleteControlPanel = new JPanel();

		// The click is handled in onMouseClicked and starts the whole delete flow.
		deleteButton = new JIxdariaButton() {
			protected final void onMouseClicked( MouseEvent paramMouseEvent )
			{
				onDeleteClicked(JDeleteBackedUpDataUtilityPanel.this);	    		
			}
		};
		
		statusLabel = new JBulletLabel();
		
		//======== this ========
		setOpaque(false);
		setLayout(new BorderLayout());

		//======== scrollPane ========
		{
			// No horizontal scrolling, so the content is laid out to the viewport's width.
			scrollPane.setHorizontalScrollBarPolicy(JIxdariaScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			//======== scrollablePanel ========
			{
				scrollablePanel.setLayout(new BorderLayout());

				//======== jContentPanel ========
				{
					// Empty border giving 50-pixel left and right margins around all content.
					jContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
					jContentPanel.setOpaque(false);
					jContentPanel.setLayout(new BorderLayout());

					//======== jDeleteBackupSetMainPanel ========
					{
						jDeleteBackupSetMainPanel.setOpaque(false);
						jDeleteBackupSetMainPanel.setLayout(new BorderLayout());

						//======== jDeleteBackupSetPanel ========
						{
							jDeleteBackupSetPanel.setOpaque(false);
							jDeleteBackupSetPanel.setLayout(new BorderLayout());

							//======== jSubTitilePanel ========
							{
								jSubTitilePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
								jSubTitilePanel.setOpaque(false);
								jSubTitilePanel.setLayout(new BorderLayout());

								//---- subTitleLabel ----
								subTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
								subTitleLabel.setForeground(UTILITIES_SECTION_COLOR);
								subTitleLabel.setText("Delete Backed Up Data");
								jSubTitilePanel.add(subTitleLabel, BorderLayout.NORTH);

								//---- descriptionParagraph ----
								descriptionParagraph.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
								descriptionParagraph.setText("Delete backed up data of a specific backup set from a specific destination. This action will physically delete the selected data regardless the defined retention policy. Therefore, make sure you know what you are deleting and NO undo will be available afterward.");
								jSubTitilePanel.add(descriptionParagraph, BorderLayout.CENTER);
							}
							jDeleteBackupSetPanel.add(jSubTitilePanel, BorderLayout.NORTH);

							//======== jSelectSourcePanel ========
							{
								jSelectSourcePanel.setOpaque(false);
								jSelectSourcePanel.setLayout(new BorderLayout());

								//======== jSelectBackupSetPanel ========
								{
									jSelectBackupSetPanel.setOpaque(false);
									jSelectBackupSetPanel.setLayout(new BorderLayout());

									//---- backupSetLabel ----
									backupSetLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 4, 0));
									backupSetLabel.setText("Select a backup set");
									jSelectBackupSetPanel.add(backupSetLabel, BorderLayout.NORTH);

									//---- backupSetCombo ----
									backupSetCombo.addItemListener(new ItemListener() {
										@Override
										public void itemStateChanged(ItemEvent e) {
											onBackupSetChanged(JDeleteBackedUpDataUtilityPanel.this, e);
											
										}
									});
									jSelectBackupSetPanel.add(backupSetCombo, BorderLayout.CENTER);
								}
								// From top to bottom the selection area shows the backup set, the
								// destination, then the mode; the last two are hidden until a
								// choice above them needs them.
								jSelectSourcePanel.add(jSelectBackupSetPanel, BorderLayout.PAGE_START);

								//======== jSelectDestPanel ========
								{
									jSelectDestPanel.setOpaque(false);
									jSelectDestPanel.setLayout(new BorderLayout());

									//---- destinationLabel ----
									destinationLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 4, 0));
									destinationLabel.setText("Select a destination");
									jSelectDestPanel.add(destinationLabel, BorderLayout.NORTH);

									//---- destinationCombo ----
									destinationCombo.addItemListener(new ItemListener() {
										@Override
										public void itemStateChanged(ItemEvent e) {
											onDestinationChanged(JDeleteBackedUpDataUtilityPanel.this, e);
										}
									});
									jSelectDestPanel.add(destinationCombo, BorderLayout.CENTER);
								}
								jSelectSourcePanel.add(jSelectDestPanel, BorderLayout.CENTER);

								//======== jSelectModePanel ========
								{
									jSelectModePanel.setOpaque(false);
									jSelectModePanel.setLayout(new GridBagLayout());

									//---- modeLabel ----
									modeLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 4, 0));
									modeLabel.setText("Select what to delete");
									{
										GridBagConstraints gbc;
										gbc = new GridBagConstraints();
										gbc.anchor = GridBagConstraints.LINE_START;
										gbc.weightx = 1;
										jSelectModePanel.add(modeLabel, gbc);
									}

									//---- modeCombo ----
									modeCombo.addItemListener(new ItemListener() {
										@Override
										public void itemStateChanged(ItemEvent e) {
											onModeChanged(JDeleteBackedUpDataUtilityPanel.this, e);
										}
									});
									{
										GridBagConstraints gbc;
										gbc = new GridBagConstraints();
										gbc.gridx = 0;
										gbc.gridy = 1;
										gbc.anchor = GridBagConstraints.LINE_START;
										jSelectModePanel.add(modeCombo, gbc);
									}
								}
								jSelectSourcePanel.add(jSelectModePanel, BorderLayout.PAGE_END);
							}
							jDeleteBackupSetPanel.add(jSelectSourcePanel, BorderLayout.CENTER);
						}
						jDeleteBackupSetMainPanel.add(jDeleteBackupSetPanel, BorderLayout.NORTH);

						//======== jMainExplorerPanel ========
						{
							jMainExplorerPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
							jMainExplorerPanel.setOpaque(false);
							jMainExplorerPanel.setLayout(new BorderLayout());

							//---- followLinkCheckBox ----
							followLinkCheckBox.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
							followLinkCheckBox.setSelected(true);
							followLinkCheckBox.setText("Follow link");
							// Follow-link sits below the explorer, which showExplorerForOption
							// later adds to the center of this panel.
							jMainExplorerPanel.add(followLinkCheckBox, BorderLayout.SOUTH);
						}
						jDeleteBackupSetMainPanel.add(jMainExplorerPanel, BorderLayout.CENTER);
					}
					jContentPanel.add(jDeleteBackupSetMainPanel, BorderLayout.NORTH);

					//======== jDeleteControlPanel ========
					{
						jDeleteControlPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 15, 0));
						jDeleteControlPanel.setOpaque(false);
						jDeleteControlPanel.setLayout(new GridBagLayout());

						//---- deleteButton ----
						deleteButton.setButtonText("Delete");
						{
							GridBagConstraints gbc;
							gbc = new GridBagConstraints();
							gbc.gridx = 0;
							gbc.gridy = 0;
							gbc.anchor = GridBagConstraints.FIRST_LINE_START;
							gbc.weightx = 1;
							// The button takes column 0 and the status label column 1, each with
							// weight 1, so they share the row's width.
							jDeleteControlPanel.add(deleteButton, gbc);
						}

						//---- statusLabel ----
						statusLabel.setText("Files deleted successfully");
						{
							GridBagConstraints gbc;
							gbc = new GridBagConstraints();
							gbc.gridx = 1;
							gbc.gridy = 0;
							gbc.anchor = GridBagConstraints.FIRST_LINE_START;
							gbc.weightx = 1;
							jDeleteControlPanel.add(statusLabel, gbc);
						}
					}
					jContentPanel.add(jDeleteControlPanel, BorderLayout.CENTER);
				}
				scrollablePanel.add(jContentPanel, BorderLayout.CENTER);
			}
			scrollPane.setViewportView(scrollablePanel);
		}
		add(scrollPane, BorderLayout.CENTER);
		
	}

  /**
   * Matches the reported destination against each backup set's pending list, under the
   * runningStatusMap lock. For example, with A:[d1,d2], reporting d1 leaves [d2] and A stays
   * running; reporting d2 empties the list, so A's thread is stopped and removed.
   */
  static void removeFinishedBackupSet(JDeleteBackedUpDataUtilityPanel paramJDeleteBackedUpDataUtilityPanel, String finishedDestinationName) {
		String destinationName = finishedDestinationName;
		JDeleteBackedUpDataUtilityPanel thisPanel = paramJDeleteBackedUpDataUtilityPanel;

		if(destinationName != null)
		{
			synchronized (thisPanel.runningStatusMap)
			{
				ArrayList<String> backupSetIdList = new ArrayList<String>();
				// The keys are copied because removeRunningStatus removes entries from
				// destinationNamesByBackupSet while this loop runs.
				backupSetIdList.addAll(thisPanel.destinationNamesByBackupSet.keySet());
				
				for (String backupSetId : backupSetIdList)
				{
					ArrayList<String> destinationList = thisPanel.destinationNamesByBackupSet.get(backupSetId);
					if (destinationList.contains(destinationName))
					{
						destinationList.remove(destinationName);
						// there is no destination name in the list anymore, means the thread for this backup set is done.
						if (destinationList.size() <= 0)
						{
							thisPanel.removeRunningStatus(backupSetId);
						}
						// Only the first backup set that lists the destination is updated.
						break;
					}
				}
			}
		}
	}

	/**
	 * Disables the button, then works on a new thread. It registers a BackupIpcThread for each
	 * affected backup set (all sets in the profile, or only the selected one) and starts them. If
	 * any thread already reports running, it shows that thread's error and starts no delete.
	 * Otherwise it calls startDeleteFiles. Any exception from that point stops every registered
	 * thread and restores the idle controls.
	 */
	static void onDeleteClicked(JDeleteBackedUpDataUtilityPanel paramJDeleteBackedUpDataUtilityPanel) {
		final JDeleteBackedUpDataUtilityPanel paramJDeleteBackedUpDataUtilityPanel1 = paramJDeleteBackedUpDataUtilityPanel;
		paramJDeleteBackedUpDataUtilityPanel.deleteButton.setEnabled(false);

		(new Thread() {
			public void run() {
				try {
					Collection backupSetList;

					if (paramJDeleteBackedUpDataUtilityPanel1.isAllBackupSetsSelected()) {
						backupSetList = CloudRestoreListUtil.getBackupSetList(paramJDeleteBackedUpDataUtilityPanel1.profileInfo);
						// With no backup set list it returns before registering any thread or
						// starting a delete.
						if (backupSetList == null) {
							return;
						}
					} else {
						BackupSet backupSet = paramJDeleteBackedUpDataUtilityPanel1.getSelectedBackupSet();
						backupSetList = new ArrayList();
						backupSetList.add(backupSet);
					}

					// Register a running status thread for each backup set
					for (Iterator iterator = backupSetList.iterator(); iterator.hasNext();) {
						BackupSet backupSet = (BackupSet) iterator.next();

						String currentStatus = BackupIpcThread.formatBackupSetStatus(backupSet.getType(),
								backupSet.getName(), "DELETE_FILE_RUNNING_STATUS");

						// Keyed by backup set ID, the same key that deleteAllBackupSetData and the
						// other paths use in destinationNamesByBackupSet.
						paramJDeleteBackedUpDataUtilityPanel1.runningStatusMap.put(backupSet.getID(),
								new BackupIpcThread(backupSet.getIpcDir(), currentStatus, null));
					}
				} catch (Exception e) {
					JUtilitiesSectionPanel.showErrorMessage(paramJDeleteBackedUpDataUtilityPanel1.parentFrame,
							JOptionPane.ERROR_MESSAGE, e.getMessage());
				}

				boolean notExcceedLimit = true;
				String serMsg = "";
				for (String eachDirId : paramJDeleteBackedUpDataUtilityPanel1.runningStatusMap.keySet()) {
					BackupIpcThread eachThread = paramJDeleteBackedUpDataUtilityPanel1.runningStatusMap
							.get(eachDirId);
					// A thread already marked running counts as a conflict: its error is shown and
					// the loop stops. Threads started earlier in the loop are stopped again by
					// clearAllRunningStatus in the catch below.
					if (!eachThread.isRunning2()) {
						eachThread.start();
					} else {
						serMsg = eachThread.getRunningErrorMessage();
						String message = resource.getMessage("DELETE_FILE_ERROR", serMsg);
						JUtilitiesSectionPanel.showErrorMessage(paramJDeleteBackedUpDataUtilityPanel1.parentFrame,
								JOptionPane.ERROR_MESSAGE, message);

						notExcceedLimit = false;
						break;
					}
				}

				try {
					// The empty message sends control to the cleanup without a second dialog,
					// since the conflict was already shown.
					if (!notExcceedLimit) {
						serMsg = "";
						throw new Exception(serMsg);
					} else {
						JDeleteBackedUpDataUtilityPanel.startDeleteFiles(paramJDeleteBackedUpDataUtilityPanel1);
					}
				} catch (Exception e) {
					// An empty message means the user cancelled or an error was already shown;
					// only other exceptions, such as the runtime checks in startDeleteFiles, get a
					// dialog here.
					if (!"".equals(e.getMessage())) {
						JUtilitiesSectionPanel.showErrorMessage(paramJDeleteBackedUpDataUtilityPanel1.parentFrame,
								JOptionPane.ERROR_MESSAGE, e.getMessage());
					}
					JDeleteBackedUpDataUtilityPanel.clearAllRunningStatus(paramJDeleteBackedUpDataUtilityPanel1);
					paramJDeleteBackedUpDataUtilityPanel1.runningPanel.hideMask();
					paramJDeleteBackedUpDataUtilityPanel1.setControlsEnabled(false);
					paramJDeleteBackedUpDataUtilityPanel1.resetControlPanel();
					paramJDeleteBackedUpDataUtilityPanel1.deleteButton.setEnabled(true);
				}
			}
		}).start();
	}

	/**
	 * Acts only on SELECTED, because a combo change also fires a DESELECTED event for the old
	 * item. It discards the old restore set and explorer. For "All" it hides the destination
	 * panel; otherwise it creates a RestoreOption and fills the destination combo.
	 */
	static void onBackupSetChanged(JDeleteBackedUpDataUtilityPanel paramJDeleteBackedUpDataUtilityPanel,
			ItemEvent paramItemEvent) {
		final ItemEvent paramItemEvent1 = paramItemEvent;
    	if (paramItemEvent1.getStateChange() == ItemEvent.SELECTED)
      	{
      		paramJDeleteBackedUpDataUtilityPanel.resetControlPanel();      		
      		
      		try
      		{      				
      			paramJDeleteBackedUpDataUtilityPanel.jSelectModePanel.setVisible(false);
      			paramJDeleteBackedUpDataUtilityPanel.jMainExplorerPanel.setVisible(false);
      			
      			// Un-assign ref to remove ref to the existing restore set
      			if (paramJDeleteBackedUpDataUtilityPanel.restoreSetHelper != null)
      			{
      				paramJDeleteBackedUpDataUtilityPanel.restoreSetHelper.destroyRestoreSet(false);
      				paramJDeleteBackedUpDataUtilityPanel.restoreSetHelper = null;
      			}
      			
      			if (paramJDeleteBackedUpDataUtilityPanel.restorerPanel != null)
      			{
      				paramJDeleteBackedUpDataUtilityPanel.jMainExplorerPanel.remove(paramJDeleteBackedUpDataUtilityPanel.restorerPanel);
      				paramJDeleteBackedUpDataUtilityPanel.restorerPanel = null;
      			}
  					
  					// Null for the "All" entry, which hides the destination panel and leaves
  					// restoreSetHelper null.
  					BackupSet backupSet = !paramJDeleteBackedUpDataUtilityPanel.isAllBackupSetsSelected() ? paramJDeleteBackedUpDataUtilityPanel.getSelectedBackupSet() : null;
  					paramJDeleteBackedUpDataUtilityPanel.jSelectDestPanel.setVisible(backupSet != null);
  					
  					if (backupSet == null)
  					{
  						return;
  					}
  					
  					paramJDeleteBackedUpDataUtilityPanel.restoreSetHelper = new RestoreOption(backupSet);
  					paramJDeleteBackedUpDataUtilityPanel.destinations = backupSet.getDestinationSettings().getDestinations();
  					
  					// One extra slot for "All"; for example, two destinations give three entries.
  					String items[] = new String[paramJDeleteBackedUpDataUtilityPanel.destinations.size() + 1];
      			items[0] = UIResources.resources.getMessage("ALL");
      			
      			for (int i=0; i<paramJDeleteBackedUpDataUtilityPanel.destinations.size(); i++)
      			{
      				AbstractDestination dest = paramJDeleteBackedUpDataUtilityPanel.destinations.get(i);
      				String destName = dest.getName();
      				String destType = dest.getTypeName();
      				
      				// Dropbox entries end in the fixed app folder and Pooled entries show only the
      				// name. Others add the top directory when it is non-empty: name "Cloud1" with
      				// top dir "bk" gives "Cloud1 (bk)", and an empty top dir gives just "Cloud1".
      				if (CloudType.Dropbox.name().equals(destType))
      				{
      					String appDir = "App\\AlreRo";
      					items[i + 1] = destName + " (" + appDir + ")";
      				}
      				else if (CloudType.Pooled.name().equals(destType))
      				{
      					items[i + 1] = destName;
      				}
      				else
      				{
	      				String topDir = dest.getTopDir();
	      				topDir = ("".equals(topDir)) ? "" : " (" + topDir + ")";
	      				items[i + 1] = destName + topDir;
      				}
      			}
      			
      			paramJDeleteBackedUpDataUtilityPanel.destinationCombo.setModel(new DefaultComboBoxModel(items));
      			paramJDeleteBackedUpDataUtilityPanel.destinationCombo.setSelectedIndex(0);
      		}
      		catch (Throwable t)
      		{
      			JUtilitiesSectionPanel.showErrorMessage(paramJDeleteBackedUpDataUtilityPanel.parentFrame, JOptionPane.ERROR_MESSAGE, t.getMessage());
      		}
      	}
	}

	/**
	 * Acts only on SELECTED. It destroys the current restore set but keeps the helper object, and
	 * discards the explorer. The mode panel is shown only when a backup set and a specific
	 * destination are chosen; the helper is then pointed at that destination and the mode defaults
	 * to delete-all.
	 */
	static void onDestinationChanged(JDeleteBackedUpDataUtilityPanel paramJDeleteBackedUpDataUtilityPanel,
			ItemEvent paramItemEvent) {
		final ItemEvent paramItemEvent1 = paramItemEvent;
    	if (paramItemEvent1.getStateChange() == ItemEvent.SELECTED)
      	{
      		paramJDeleteBackedUpDataUtilityPanel.resetControlPanel();
      		
      		try
      		{
      			paramJDeleteBackedUpDataUtilityPanel.jMainExplorerPanel.setVisible(false);
      			if (paramJDeleteBackedUpDataUtilityPanel.restoreSetHelper != null)
      			{
      				paramJDeleteBackedUpDataUtilityPanel.restoreSetHelper.destroyRestoreSet(false);
      			}
      			
      			if (paramJDeleteBackedUpDataUtilityPanel.restorerPanel != null)
      			{
      				paramJDeleteBackedUpDataUtilityPanel.jMainExplorerPanel.remove(paramJDeleteBackedUpDataUtilityPanel.restorerPanel);
      				paramJDeleteBackedUpDataUtilityPanel.restorerPanel = null;
      			}
      			  			
  					// restoreSetHelper is null when "All" backup sets is chosen, so no destination
  					// can be resolved then.
  					AbstractDestination dest = paramJDeleteBackedUpDataUtilityPanel.restoreSetHelper != null && !paramJDeleteBackedUpDataUtilityPanel.isAllDestinationsSelected() ? paramJDeleteBackedUpDataUtilityPanel.getSelectedDestination() : null;
  					paramJDeleteBackedUpDataUtilityPanel.jSelectModePanel.setVisible(dest != null);

  					if (dest == null)
  					{
  						return;
  					}
  					
  					// Initialize restore set
  					paramJDeleteBackedUpDataUtilityPanel.restoreSetHelper.setDestination(dest.getId());

  					// Select delete all files option by default
  					int opt = NamePair.findByName(paramJDeleteBackedUpDataUtilityPanel.destinationOptions, "DELETE_ALL_FILES");
  					if (opt != -1)
  					{
  						paramJDeleteBackedUpDataUtilityPanel.modeCombo.setSelectedIndex(opt);
  					}
      		}
      		catch (Throwable t)
      		{
      			JUtilitiesSectionPanel.showErrorMessage(paramJDeleteBackedUpDataUtilityPanel.parentFrame, JOptionPane.ERROR_MESSAGE, t.getMessage());
      		}
      	}
	}

	/**
	 * Acts only on SELECTED. Delete-all shows the mode panel and hides the explorer; the other two
	 * modes load the explorer on a background thread.
	 */
	static void onModeChanged(JDeleteBackedUpDataUtilityPanel paramJDeleteBackedUpDataUtilityPanel,
			ItemEvent paramItemEvent) {
		final ItemEvent paramItemEvent1 = paramItemEvent;
    	if(paramItemEvent1.getStateChange()==ItemEvent.SELECTED)
		{
			Object obj = paramItemEvent1.getItem();
			if (obj instanceof NamePair)
				{
				String text = ((NamePair)obj).getName();
				if ("DELETE_ALL_FILES".equals(text))
				{
					paramJDeleteBackedUpDataUtilityPanel.jSelectModePanel.setVisible(true);
					paramJDeleteBackedUpDataUtilityPanel.jMainExplorerPanel.setVisible(false);
	        		return;
				}
				
				paramJDeleteBackedUpDataUtilityPanel.runDeleteInBackground(text);    					
			}
		}
	}

	/**
	 * Runs on onDeleteClicked's worker thread. It asks for confirmation of broad deletes, then
	 * chooses one path in this order: all backup sets, all destinations of one set, all files of
	 * one destination, or files checked in the explorer. Cancelling or a failed check throws an
	 * exception with an empty message, which the caller cleans up without a dialog.
	 */
	static void startDeleteFiles(JDeleteBackedUpDataUtilityPanel paramJDeleteBackedUpDataUtilityPanel)
			throws Exception {
		final JDeleteBackedUpDataUtilityPanel paramJDeleteBackedUpDataUtilityPanel1 = paramJDeleteBackedUpDataUtilityPanel;
		paramJDeleteBackedUpDataUtilityPanel1.lastDeleteMessage = "";
   		String confirmMsg = null;
   		
   		// The mode shown: the explorer's own choice while the explorer is shown, otherwise the mode
   		// chosen above it.
   		String deleteOption = paramJDeleteBackedUpDataUtilityPanel.restorerPanel != null && paramJDeleteBackedUpDataUtilityPanel.jMainExplorerPanel.isVisible() ? paramJDeleteBackedUpDataUtilityPanel.restorerPanel.getSelectedOption() : ((NamePair) paramJDeleteBackedUpDataUtilityPanel.modeCombo.getSelectedItem()).getName();
   		
   		boolean isAllBackupSets = paramJDeleteBackedUpDataUtilityPanel.isAllBackupSetsSelected();
   		boolean isAllDestinations = paramJDeleteBackedUpDataUtilityPanel.isAllDestinationsSelected();
   		boolean isAllFiles = "DELETE_ALL_FILES".equals(deleteOption);
   		
   		// "All" backup sets wins over every other choice: the whole profile is deleted whatever
   		// destination or mode is shown.
   		if (isAllBackupSets)
   		{
   			confirmMsg = UIResources.resources.getMessage("CONFIRM_DELETE_ALL_BSET_FILES_QUESTION");
   		}
   		else if (isAllDestinations)
   		{
   			String backupSetName = paramJDeleteBackedUpDataUtilityPanel.getSelectedBackupSet().getName();
   			confirmMsg = UIResources.resources.getMessage("CONFIRM_DELETE_ALL_DEST_FILES_OF_A_BSET_QUESTION", backupSetName);
   		}
   		else if (isAllFiles)
   		{
   			confirmMsg = UIResources.resources.getMessage("CONFIRM_DELETE_ALL_FILES_OF_A_DEST_QUESTION"
   		   		, paramJDeleteBackedUpDataUtilityPanel.backupSetCombo.getSelectedItem().toString()
   		   		, paramJDeleteBackedUpDataUtilityPanel.destinationCombo.getSelectedItem().toString());
   		}

   		// Only the three broad deletes ask for confirmation; deleting checked files goes straight
   		// on.
   		if(confirmMsg != null && !"".equals(confirmMsg))
   		{
   			JBasicConfirmPanel jbConfirmPanel = new JBasicConfirmPanel(paramJDeleteBackedUpDataUtilityPanel.parentFrame);
    		jbConfirmPanel.setSectionColor(UTILITIES_SECTION_COLOR);
    		jbConfirmPanel.showMessage(3, confirmMsg, true);
  			if(!jbConfirmPanel.isYes())
  			{
  				// The empty message tells onDeleteClicked the user said no, so it cleans up
  				// without an error dialog.
  				throw new Exception("");
  			}
   		}
   		
   		if (isAllBackupSets)
   		{
   			paramJDeleteBackedUpDataUtilityPanel.deleteAllBackupSetData();	
   			return;
   		}
   		
   		if (isAllDestinations)
   		{
   			paramJDeleteBackedUpDataUtilityPanel.deleteDestinationData();
   			return;
   		}
   		
   		// Whole-destination delete: the single destination id becomes the pending list, so its one
   		// onError2 callback ends the delete.
   		if (isAllFiles)
   		{
    		paramJDeleteBackedUpDataUtilityPanel1.cloudTask = new CloudEventSource();
    		paramJDeleteBackedUpDataUtilityPanel1.cloudTask.addListener(paramJDeleteBackedUpDataUtilityPanel1.cloudTaskListener);
    		
    		try
    		{
    			paramJDeleteBackedUpDataUtilityPanel1.showDeletingStatus();
    			
    			String excludedDate = LogUtil.formatLogTime(System.currentTimeMillis());

    			BackupSet backupSet = paramJDeleteBackedUpDataUtilityPanel1.getSelectedBackupSet();
    			AbstractDestination dest = paramJDeleteBackedUpDataUtilityPanel1.getSelectedDestination();
    			
    			ArrayList destinations = new ArrayList();
    			destinations.add(dest.getId());
    			paramJDeleteBackedUpDataUtilityPanel1.destinationNamesByBackupSet.put(backupSet.getID(), destinations);
    			
    			CloudRestoreListUtil.buildCloudListForDestination(paramJDeleteBackedUpDataUtilityPanel1.profileInfo, paramJDeleteBackedUpDataUtilityPanel1.getSelectedBackupSet(), dest.getId(), excludedDate, paramJDeleteBackedUpDataUtilityPanel1.cloudTask);	
    		}
    		catch (Exception e)
    		{
    			paramJDeleteBackedUpDataUtilityPanel1.cloudTask.removeListener(paramJDeleteBackedUpDataUtilityPanel1.cloudTaskListener);
    			throw e;
    		}
    		return;
   		}
   		
		// File-level delete. It needs the restore set's CloudRestoreListUtil, and it listens on
		// the cloud's access info object instead of a new CloudEventSource.
		String deleteFileOption = deleteOption;
		JDeleteBackedUpDataUtilityPanel DBU = paramJDeleteBackedUpDataUtilityPanel1;
		
		RestoreSet rset = paramJDeleteBackedUpDataUtilityPanel1.restoreSetHelper != null ? paramJDeleteBackedUpDataUtilityPanel1.restoreSetHelper.getRestoreSet() : null;
		CloudRestoreListUtil cloudRstUtil = rset != null ? rset.getCloudRestoreListUtil() : null;
				
    	if (cloudRstUtil == null)
    	{
    		// A RuntimeException is still caught by onDeleteClicked's catch, which shows this
    		// message and resets the controls.
    		throw new RuntimeException("[JDeleteBackedUpDataUtilityPanel.startDeleteFiles] CloudRestoreListUtil cannot be null.");
    	}
    	else
    	{
    		DBU.cloudTask = cloudRstUtil.getCloud().getAccessInfo();
    	}
    	// The explorer must have a restorer with at least one checked source. Otherwise a dialog
    	// is shown here, and the empty-message exception keeps the caller from showing another.
    	JFileRestorer restorer = DBU.restorerPanel.getFileRestorer();
		
		if(restorer == null)
		{
			JUtilitiesSectionPanel.showErrorMessage(DBU.parentFrame, JOptionPane.ERROR_MESSAGE, UIResources.resources.getMessage("FAIL_IN_SELECTION_SOURCE"));
			throw new Exception("");
		}else if(restorer.getRestoreSet().getSelectedSrc() == null || restorer.getRestoreSet().getSelectedSrc().size() <= 0)
		{
			JUtilitiesSectionPanel.showErrorMessage(DBU.parentFrame, JOptionPane.WARNING_MESSAGE, UIResources.resources.getMessage("NO_FILES_SELECTED_DELETE"));
			throw new Exception("");
		}

		// PIT_JOB maps to 0 and ALL_FILES to 1; any other name is treated as an error.
		int itemTypeOption = 0;
		if ("PIT_JOB".equals(deleteFileOption))
		{
			itemTypeOption = 0;
		}
		else if ("ALL_FILES".equals(deleteFileOption))
		{
			itemTypeOption = 1;
		}
		else
		{
			throw new RuntimeException("[JDeleteBackedUpDataUtility.startDeleteFiles] Delete file option unknown.");
		}

		if (DBU.cloudTask != null)
		{
			DBU.cloudTask.addListener(DBU.cloudTaskListener);
		}

		try
		{
			DBU.showDeletingStatus();

			// Uses the checkbox only when it is visible (FILE-type backup sets); otherwise links
			// are followed.
			boolean isFollowLinks = DBU.followLinkCheckBox.isVisible() ? DBU.followLinkCheckBox.isSelected() : true;

			String excludedDate = LogUtil.formatLogTime(System.currentTimeMillis());

			BackupSet backupSet = paramJDeleteBackedUpDataUtilityPanel1.getSelectedBackupSet();
			AbstractDestination dest = paramJDeleteBackedUpDataUtilityPanel1.getSelectedDestination();

			
			ArrayList destinations = new ArrayList();
			destinations.add(dest.getId());
			DBU.destinationNamesByBackupSet.put(backupSet.getID(), destinations);

			RestoreSet r = restorer.getRestoreSet();
			
			// Queues the delete for the explorer's checked items, using its filter option and the
			// default locale; progress and completion arrive through cloudTaskListener.
			cloudRstUtil.queueRestoreList(r, excludedDate, itemTypeOption
									, DBU.restorerPanel.getFilterOption(), Locale.getDefault(), isFollowLinks);
		}
		catch (Exception e)
		{
			// remove the listener before rethrowing
			if (DBU.cloudTask != null) {
				// The listener is detached so a failed start does not leave callbacks on the
				// access info object.
				DBU.cloudTask.removeListener(DBU.cloudTaskListener);
			}

			throw e;
		}
	}

	/**
	 * Under the runningStatusMap lock, it forgets all pending destinations, then stops and removes
	 * every registered thread. The keys are copied first because removeRunningStatus removes
	 * entries from runningStatusMap.
	 */
	static void clearAllRunningStatus(JDeleteBackedUpDataUtilityPanel paramJDeleteBackedUpDataUtilityPanel) {
		JDeleteBackedUpDataUtilityPanel thisPanel = paramJDeleteBackedUpDataUtilityPanel;
		synchronized (thisPanel.runningStatusMap) 
		{
			thisPanel.destinationNamesByBackupSet.clear();
			ArrayList<String> backupSetIdList = new ArrayList<String>();
			backupSetIdList.addAll(thisPanel.runningStatusMap.keySet());
			
			for (String backupSetId : backupSetIdList)
			{
				thisPanel.removeRunningStatus(backupSetId);
			}
		}
	}
}
