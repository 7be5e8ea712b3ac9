/*
 * Adapts the backup set chooser from the backup flow for restoring. loadBackupSets lists the local
 * backup sets and also keeps a separate list of the project's sets taken from
 * CloudRestoreListUtil. When a set is picked, its ID is looked up in that second list. A match is
 * passed on to the selection handler; no match is reported as a backup set that has never been
 * backed up. The list selection is cleared afterwards either way.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backup.JBackupSelectBSetPanel;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.CloudRestoreListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class JRestoreSelectBSetPanel extends JBackupSelectBSetPanel {
	private ErrorReporter parentFrame;
	/**
	 * The sets from loadBackupSets2, kept for the ID check in onSelectionChanged; null when they
	 * could not be loaded.
	 */
	private ArrayList backupSets;
		  
	public JRestoreSelectBSetPanel(ErrorReporter parentFrame) {
		// The superclass receives the frame returned by the error reporter.
		super(parentFrame.getFrame());
		this.parentFrame = parentFrame;
		
		try { 
			titleLabel.setForeground(RESTORE_SECTION_COLOR);
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}

	public final void refreshTitle() {
		titleLabel.setText(UIResources.resources.getMessage("SELECT_BACKUP_SET_TO_RESTORE_TITLE"));
	}

	/**
	 * Loads the backup sets of the current project, used to check whether a selected backup set
	 * has been backed up. Returns null if they cannot be loaded.
	 **/
	private ArrayList loadBackupSets2() {
		ProjectInfo info = ProjectHolder.getProjectInfo();
		Collection backupSets = null;
		try {
			backupSets = info != null ? CloudRestoreListUtil.listBackupSets(info) : null;
			// The collection is copied into an ArrayList so onSelectionChanged can read it by
			// index.
			return backupSets != null ? new ArrayList(backupSets) : null;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * The list is cleared and the reference set is reloaded before the list is refilled, so each
	 * call replaces both.
	 */
	public final void loadBackupSets() {
		backupSetList.clear();
		backupSets = loadBackupSets2();

		// This local list shadows the field: the rows shown come from BackupSetActions, while the
		// field serves only as the reference for the ID check.
		ArrayList backupSets = BackupSetActions.getBackupSets();
		
		if(backupSets != null && backupSets.size() > 0) {
			Iterator iter = backupSets.iterator();
			while (iter.hasNext()) {
				BackupSet backupSet = (BackupSet) iter.next();
				
				backupSetList.addItem(new BackupSetListItem(backupSet));
			}
		}
		
		scrollPane.refresh();
	}
	
	/**
	 * Selecting a set with no matching ID in the loaded sets reports an error instead of notifying
	 * the selection handler.
	 */
	protected final void onSelectionChanged() {
		Object object = backupSetList.getSelectedItem();
		if(object instanceof BackupSetListItem) {
			BackupSetListItem backupSetListItem = (BackupSetListItem) object;
			
			// Check whether the selected Backup Set id exists
			BackupSet backupSet = backupSetListItem.getBackupSet();			
			String id = backupSet.getID();
			boolean isNewBackup = true;			
			
			// When no reference list could be loaded, or the ID is null or blank, the set counts
			// as never backed up, so the error path runs.
			if(backupSets == null || id == null || "".equals(id.trim()) == true) {
				isNewBackup = true;
			} else {
				for(int i=0; i < backupSets.size(); i++) {
					Object bs = backupSets.get(i);
					if(bs instanceof BackupSet) {
						// The comparison is exact and case sensitive, with no trimming of either
						// ID.
						if(((BackupSet) bs).getID().equals(id) == true) {
							isNewBackup = false;
							break;
						}
					}
				}
			}
						
			if(isNewBackup) {
				parentFrame.reportError(2, UIResources.
					resources.getMessage("NO_BACKUP_PERFORMED_MSG", backupSetListItem.getTitle()));				
			} else {
				selectionHandler.notifySelected(backupSetListItem.getBackupSet());
			}
		}
		// The selection is cleared whether or not the item was accepted.
		backupSetList.clearSelection();
	}
}
