package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.ArrayList;

/**
 * QuickStartCallback is used to allow its inner panels be able to re-call some methods belongs to the JQuickStartWizard
 * 
 */
public interface QuickStartCallback
{
	/**
	 * Return the backup sets which are being created
	 * 
	 * @return ArrayList of BackupSet objects
	 * */
	ArrayList<BackupSet> getBackupSets();
	
	
	/**
	 * set the destination settings
	 * 
	 * @param dest - AbstractDestination object
	 */
	public void setDestination(AbstractDestination dest);
	
	/**
	 * cancel callback
	 */
	public void onCancel2();
	
	/**
	 * add a backup set to the list
	 * 
	 * @param set - BackupSet object
	 */
	public void addBackupSet(BackupSet set);
	
	/**
	 * save the backup sets
	 */
	public void saveBackupSets();
	
	/**
	 * refresh UI
	 */
	public void onRefresh();
}
