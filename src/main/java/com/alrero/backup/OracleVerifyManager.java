package com.alrero.backup;

import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;
import java.util.ArrayList;

import com.ixdaria.AlreRo.ui.ComponentController;

/**
 * Manager class to verify the connection of Oracle database
 *
 */
public final class OracleVerifyManager extends BackupSetHandler {
	
	public OracleVerifyManager(BackupSet bs) {
		super(bs);
	}
	
	/**
	 * List available items regarding the verifying object
	 * @param verifyType the verify type
	 * @return an arraylist of available items, return null if verifyType not support
	 */
	public final ArrayList<String> listItems(SetupStep verifyType) {
		ArrayList<String> list = new ArrayList<String>();
		
		switch (verifyType) {
		case START_BACKUP:
			list.add(resource.getMessage("VERIFY_MGR_LOADING"));
			break;
		case CREATE_BACKUP_SET:
		case GENERAL_SETTING:
			list.add(resource.getMessage("ORA_VERIFY_CONNECTION"));
			break;
		default:
			return null;
		}
		
		return list;
	}
	
	/**
	 * Process item of the verifying object
	 * @param controller reference to the componentcontroller
	 * @param progressColor progress color to be used for updating componentcontroller
	 * @param verifyType the verify type
	 * @param idx index of the item to be processed
	 * @param extraObj extra object associate to the item
	 * @throws Exception
	 */
	public final void processItem(ComponentController controller, Color progressColor, SetupStep verifyType, int idx, Object extraObj) throws Exception {
		switch (verifyType) {
		case START_BACKUP:
		case CREATE_BACKUP_SET:
		case GENERAL_SETTING:
			if(!(extraObj instanceof BackupSet)) {
				throw new Exception("[OracleDBVerifyManager.checkConnection] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_OBJECT"));
			}
			BackupSet oracleBs = (BackupSet) extraObj;
			
			if(!AppResources.isApplicable(oracleBs)) {
				OracleDbBackupSet oracleDbBs = (OracleDbBackupSet) AppResources.getHandler(oracleBs);
				// verify the Java objects
				try{
					oracleDbBs.installHelpers();
					oracleDbBs.dropHelpers();
				}catch(Exception e){
					throw new Exception("Java objects are invalid. Please contact your Oracle DBA.");
				}
			}
			break;
		default:
			throw new Exception("[OracleDBVerifyManager.runTask] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_TYPE"));
		}

	}
	
}
