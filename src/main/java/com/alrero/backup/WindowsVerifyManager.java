package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.MSWindowsSystemSettings;

import java.awt.Color;
import java.util.ArrayList;

/**
 * <font size=2>Manager to verify the MS Windows system configurations and settings required by BackupSets with Windows system backup data.</font>
 *<br><br><b>Description:</b><br>
 *<br>&nbsp;&nbsp;&nbsp;<font size=2>Controller of the verification of MS Windows settings.</font>
 * <br><br>
 * @see com.ixdaria.obc.core.profile.BackupSet
 */
public final class WindowsVerifyManager extends BackupSetHandler { 
	
	public WindowsVerifyManager (BackupSet backupSet) {
		super (backupSet);
	}
	
	/**
	 * <b>Method Definition</b>
	 * <br><br>
	 * Returns the descriptions of the verification tasks of a setup step
	 * <br><br>
	 * @return Descriptive messages of the verification tasks, or null for an unknown step
	 */
	public final ArrayList<String> listItems(SetupStep step) { 
		ArrayList<String> task = new ArrayList<String>();
		switch(step) {
		case START_BACKUP:
			task.add(resource.getMessage("VERIFY_MGR_LOADING"));
			break;
		case CREATE_BACKUP_SET:
			task.add(resource.getMessage("VERIFY_MGR_VERIFYING")); 
			break; 
		case GENERAL_SETTING:
			task.add(resource.getMessage("BACKUP_TARGET_CHECK")); 
			break;
		case LEAVE_BACKUP_SOURCE:
			task.add(resource.getMessage("BACKUP_TARGET_CHECK")); 
			break;
		default:
			return null;
		}
		return task;
	}

	/**
	 * <b>Method Definition</b>
	 * <br><br>
	 * Method to define the task to be done for verifying the MS Windows settings.
	 * <br><br> 
	 * @param step The setup step to be verified
	 * @param task Index of the task to be performed within the step
	 * @throws Exception to pass an error message to the caller and blocks the logging if the
	 *                   MS Windows settings could not pass the verification.
	 */
	public final void processItem(ComponentController controller, Color color, SetupStep step, int task, Object checkObj) throws Exception {
		switch(step) {
		// Both steps accept only task index 0, which loads the file index; any other index fails.
		case START_BACKUP: case CREATE_BACKUP_SET:
			switch (task) {
				case 0: {
					loadFileBackupSet(this.backupSet);
	                break;
				}
				default:
                    throw new Exception ("[WindowsVerifyManager.checkCreateBSetSetting] " +
                                          resource.getMessage ("VERIFY_MGR_UNKNOWN_VERIFY_TASK"));
			}
			break;
		// Both steps run the same backup-target check and show the same message in listItems.
		case GENERAL_SETTING: case LEAVE_BACKUP_SOURCE:
	        if(checkObj instanceof BackupSet) {
	            AbstractApplicationSettings appSet = ((BackupSet)checkObj).getApplicationSettings();
	            if(appSet instanceof MSWindowsSystemSettings) {
	            	MSWindowsSystemSettings win = (MSWindowsSystemSettings)appSet;
	                String backupTarget = null;
	            	// A null or whitespace-only target is rejected, and the trimmed value is what
	            	// gets validated.
	            	if((backupTarget = win.getBackupTarget()) == null || "".equals((backupTarget = backupTarget.trim()))) {
	            		throw new BackupException ("[WindowsVerifyManager.checkBackupTarget] " +
		                                     resource.getMessage ("VERIFY_MGR_BACKUP_TARGET_NOT_DEFINED"));
	            	}
	                // Unlike the system-state manager, there is no null check or type guard here,
	                // so the loaded index must be a SystemStateBackupHandler.
	                SystemStateBackupHandler bm = (SystemStateBackupHandler)loadFileBackupSet(this.backupSet);
	                bm.validateTarget(backupTarget);
	            } else {
	                throw new Exception("[WindowsVerifyManager.checkBackupTarget] " +
	                                    resource.getMessage ("VERIFY_MGR_UNKNOWN_VERIFY_SETTINGS"));
	            }
	        } else {
	            throw new Exception("[WindowsVerifyManager.checkBackupTarget] " +
	                                resource.getMessage ("VERIFY_MGR_UNKNOWN_VERIFY_OBJECT"));
	        }
			break;
        // Steps that listItems returns null for also fail here.
        default:
            throw new Exception ("[WindowsVerifyManager.runTask] " +
                                 resource.getMessage ("VERIFY_MGR_UNKNOWN_VERIFY_TYPE"));
		}
	}
}
