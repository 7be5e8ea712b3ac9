package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.AlreRo.uicomponent.JMultiConfirmPanel;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;
import java.util.ArrayList;

/**
 * <font size=2>Manager to verify the conditions required by BackupSets with VMware backup data.</font>
 *<br><br><b>Description:</b><br>
 *<br>&nbsp;&nbsp;&nbsp;<font size=2>Controller of the verification of related settings.</font>
 * <br><br>
 * @see com.ixdaria.obc.core.profile.BackupSet
 */
public final class VMwareVerifyManager extends BackupSetHandler { 
	
	private ArrayList<VmConfig> vmConfigs = null;

	public VMwareVerifyManager (BackupSet backupSet) {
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
		case CREATE_BACKUP_SET: case GENERAL_SETTING:
			task.add(resource.getMessage("VM_VERIFY_CONNECTION"));
			break;
		case LEAVE_BACKUP_SOURCE:
			// The VDDK check line is listed only for VMware backups, so the list can come back
			// empty for this step.
			if(VmUtil.isVmwareBackup(this.backupSet)) {
				task.add(resource.getMessage("VM_VERIFY_VDDK"));
			}
			break;
		default:
			return null;
		}
		return task;
	}

	/**
	 * <b>Method Definition</b>
	 * <br><br>
	 * Method to define the task to be done for verifying the conditions required by the BackupSet's backup data.
	 * <br><br> 
	 * @param step The setup step to be verified
	 * @throws Exception to pass an error message to the caller and blocks the logging if the 
	 *                   VMware BackupSet did not pass the verification.
	 */
	public final void processItem(ComponentController controller, Color color, SetupStep step, int task, Object checkObj) throws Exception {
		switch(step) {
		case START_BACKUP: case CREATE_BACKUP_SET: case GENERAL_SETTING:
			if(checkObj instanceof BackupSet) {
				BackupSet backupSet = (BackupSet)checkObj;
				// The connection is verified only when not already verified for this backup set,
				// so repeated steps do not reconnect.
				if(!AppResources.isConnectionVerified(backupSet)) {
					AppResources.verifyConnection(backupSet);
				}
			} else {
                throw new Exception("[VMwareVerifyManager.checkConnection] " +
                                     resource.getMessage ("VERIFY_MGR_UNKNOWN_VERIFY_SETTINGS"));
			}
			break; 
		case LEAVE_BACKUP_SOURCE:
			// Only a connector wrapping a VMHostVCenter is accepted; every other object fails this
			// step.
			if(checkObj instanceof VmConnector && ((VmConnector)checkObj).getVm() instanceof VMHostVCenter) {
				VMHostVCenter vmHost = (VMHostVCenter)((VmConnector)checkObj).getVm();
				// The VM file list is fetched once per manager and cached, so repeated calls reuse
				// the first result, even an empty list.
				if(vmConfigs == null) {
					if(vmHost instanceof VMHostVCenter) {
						vmConfigs = VmUtil.listFiles(this.backupSet, vmHost, false);
					} else {
						vmConfigs = null;
					}
				}
				// The cached list is read into a local before use, and the quota report receives
				// this same list.
				ArrayList<VmConfig> vmConfigCopy = vmConfigs;
				// When the list is null or empty, no quota report runs and the step passes
				// silently.
				if(vmConfigCopy != null && vmConfigCopy.size() > 0) {
					JMessagePanel messagePanel = null;
					JBasicConfirmPanel confirm = null;
					JMultiConfirmPanel checkBox = null; 
					// Without a controller no panels are created, and the null panels are passed
					// on to the quota report.
					if(controller != null) { 
						messagePanel = new JMessagePanel(controller); 
						messagePanel.setSectionColor(color);
						confirm = new JBasicConfirmPanel(controller);
						confirm.setSectionColor(color);
						checkBox = new JMultiConfirmPanel(controller, color);
					}
					Exception e; 
					// A connector error ends the step with a normal return rather than an
					// exception, so the step is not blocked; the error is only shown when a
					// message panel exists.
					if((e = ((VmConnector)checkObj).getError()) != null) {
	                	if(messagePanel != null) { 
				 			String errMsg = e.getMessage();
				 			errMsg = VMwareQuotaReporter.vddkNotSupportMessage(VmUtil.translateMessage(resource, errMsg));
			    			messagePanel.showMessage(2, errMsg, true);
	                	}
	                	return;
					}						
					VMwareQuotaReporter.checkVddkSupport(backupSet, vmHost, vmConfigCopy, true, true, true, messagePanel, confirm, checkBox);
				}
			} else {
                throw new Exception("[VMwareVerifyManager][checkQuota] Invalid VMHostVCenter instance");
			}
						
			break;
        default:
            throw new Exception ("[VMwareVerifyManager.runTask] " +
                                 resource.getMessage ("VERIFY_MGR_UNKNOWN_VERIFY_TYPE"));
		}
	}
}
