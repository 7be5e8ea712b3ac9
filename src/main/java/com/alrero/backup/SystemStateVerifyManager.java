package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings;

import java.awt.Color;
import java.util.ArrayList;

/**
 * <font size=2>Manager to verify the MS Windows system configurations and settings required by BackupSets with System State backup data.</font>
 *<br><br><b>Description:</b><br>
 *<br>&nbsp;&nbsp;&nbsp;<font size=2>Controller of the verification of MS Windows settings.</font>
 * <br><br>
 * @see com.ixdaria.obc.core.profile.BackupSet
 */
public final class SystemStateVerifyManager extends BackupSetHandler { 
	private ComponentController mainController = null;
	protected Color color = null;
	
	public SystemStateVerifyManager (BackupSet backupSet) {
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
	 * @throws Exception to pass an error message to the caller and blocks the logging if the
	 *                   MS Windows settings could not pass the verification.
	 */
	public final void processItem(ComponentController controller, Color color, SetupStep step, int task, Object checkObj) throws Exception {
		// The controller and color are kept in fields so the unsupported-volume handler below can
		// build its confirmation dialog.
		this.mainController = controller;
		this.color = color;
		switch(step) {
		// The same target check runs for all three steps, so listItems shows one message per step.
		case START_BACKUP: case CREATE_BACKUP_SET: case GENERAL_SETTING:
			// When verification is disabled, all three steps pass without any checks.
			if(!SystemStateBackupSet.isVerificationDisabled()) {
		        String backupTarget = null;
		        if(checkObj instanceof BackupSet) {
		            AbstractApplicationSettings appSet = ((BackupSet)checkObj).getApplicationSettings();
		            if(appSet instanceof MSWindowsSystemStateSettings) {
		            	MSWindowsSystemStateSettings win = (MSWindowsSystemStateSettings)appSet;
		            	// A null or whitespace-only target is rejected before any index is loaded,
		            	// and the trimmed value is what later gets validated.
		            	if((backupTarget = win.getBackupTarget()) == null || "".equals((backupTarget = backupTarget.trim()))) {
		            		throw new BackupException ("[SystemStateVerifyManager.checkBackupTarget] " +
		                                     resource.getMessage ("VERIFY_MGR_BACKUP_TARGET_NOT_DEFINED"));
		            	}
			        	try {
			                BackupFileIndex bm;
			                if ((bm = loadFileBackupSet(this.backupSet)) == null) {
			                	throw new Exception("[SystemStateVerifyManager.checkBackupTarget] getBackupManager() == NULL");
			                }
			                // A SystemStateBackupSet index skips target validation, and any other
			                // non-null index is cast to SystemStateBackupHandler.
			                if (bm instanceof SystemStateBackupSet) { // no need to check
			                	
			                } else {
				                ((SystemStateBackupHandler)bm).validateTarget(backupTarget);
			                }
			        	} 
			        	catch (Exception e) {
							// Only the unsupported-volume failure is recoverable here; any other
							// exception from loading or validation is rethrown unchanged.
							if (e.getMessage().equals(SystemStateBackupHandler.unsupportedVolumeMessage)) {
								// Without a controller and color no dialog can be shown, so the
								// unsupported-volume failure is rethrown as a plain exception.
								if ((mainController == null) || (this.color == null)) {
									System.out.println("mainController || color == NULL");
									throw new Exception(e.getMessage());
								}
								String message = resource.getMessage("SYS_STATE_NOT_SUPPORT_CRITICAL_VOL_TEMP_DIR")
										+ "\n\n"
										+ resource.getMessage("SYS_STATE_ENABLE_REGISTRY_ENTRY", "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\wbengine\\SystemStateBackup")
										+ "\n\n" 
										+ resource.getMessage("SYS_STATE_REGISTRY_ENTRY_DETAIL")
										+ "\n\n"
										+ resource.getMessage("SYS_STATE_REGISTRY_ENTRY_REFERENCE", "http://support.microsoft.com/kb/944530")
										+ "\n\n"
										+ resource.getMessage("VERIFY_MGR_ENABLE_ALLOW_SSB_TO_ANY_VOL_ENTRY");
								JBasicConfirmPanel confirm = new JBasicConfirmPanel(mainController);
								confirm.setSectionColor(this.color);
								// Execution continues only if the user confirms the dialog; a
								// refusal becomes a failure of this step.
								confirm.showMessage(3, message, true);
								if(!confirm.isYes()) { 
									throw new Exception(
										resource.getMessage("SYS_STATE_FAIL_TO_SET_BACKUP_TARGET"));
								}
								else {
									// Once confirmed, the any-volume setting is enabled and the
									// method returns normally without validating the target again.
									SystemStateBackupHandler.enableSystemStateAnyVolume();
								}
							} else {
								throw e;
							}
			        		
			        	}
		            	
			        }
					else {
                        throw new Exception("[SystemStateVerifyManager.checkBackupTarget] " +
                                          resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_SETTINGS"));
					}
		        } else {
		            throw new Exception("[SystemStateVerifyManager.checkBackupTarget] " +
                                          resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_OBJECT"));
		        }
			} 
			break;
        // Steps that listItems returns null for, such as LEAVE_BACKUP_SOURCE, fail here.
        default:
            throw new Exception ("[SystemStateVerifyManager.runTask] " +
                                 resource.getMessage ("VERIFY_MGR_UNKNOWN_VERIFY_TYPE"));
		}
	}
}
