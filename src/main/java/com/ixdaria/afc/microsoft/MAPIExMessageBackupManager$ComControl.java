/*
 * Creates and destroys COM on the manager for the creating thread and for worker threads; both
 * pairs call the same manager methods.
 */
package com.ixdaria.afc.microsoft;

public class MAPIExMessageBackupManager$ComControl
{
	public void initCreatorCOM(MAPIExMessageBackupManager manager)
	{
		manager.createCOM();
	}
	
	public void termCreatorCOM(MAPIExMessageBackupManager manager)
	{
		manager.destroyCOM();
	}
	
	public void initThreadCOM(MAPIExMessageBackupManager manager)
	{
		manager.createCOM();
	}
	
	public void termThreadCOM(MAPIExMessageBackupManager manager)
	{
		manager.destroyCOM();
	}
}
