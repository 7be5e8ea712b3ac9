package com.ixdaria.afc.vssdatabase;

import com.ixdaria.afc.event.FiredEvent;

/**
 * Empty implementation of every listener method, so a subclass only overrides the events it cares
 * about.
 */
public abstract class VSSDatabaseEvent$Adapter implements VSSDatabaseEvent.Listener
{

	public void doInfo(FiredEvent e)
	{
	}

	public void doWarn(FiredEvent e)
	{
	}

	public void doError(FiredEvent e)
	{
	}
	
	/* default do nothing on start backup event. */
	public void doStartBackup(FiredEvent e)
	{
	}
	
	/* default do nothing on end backup event. */
	public void doEndBackup(FiredEvent e)
	{
	}
	
	/* default do nothing on start backup server event. */
	public void doStartBackupServer(FiredEvent e)
	{
	}
	
	/* default do nothing on end backup server event. */
	public void doEndBackupServer(FiredEvent e)
	{
	}
	
	/* default do nothing on start backup service event. */
	public void doStartBackupService(FiredEvent e)
	{
	}
	
	/* default do nothing on end backup service event. */
	public void doEndBackupService(FiredEvent e)
	{
	}
	
	/* default do nothing on start backup storage group event. */
	public void doStartBackupStorageGroup(FiredEvent e)
	{
	}
	
	/* default do nothing on end backup storage group event. */
	public void doEndBackupStorageGroup(FiredEvent e)
	{
	}
	
	/* default do nothing on start backup database event. */
	public void doStartBackupDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on end backup database event. */
	public void doEndBackupDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on start backup file event. */
	public void doStartBackupFile(FiredEvent e)
	{
	}
	
	/* default do nothing on end backup file event. */
	public void doEndBackupFile(FiredEvent e)
	{
	}
	
	/* default do nothing on start backup log event. */
	public void doStartBackupLog(FiredEvent e)
	{
	}
	
	/* default do nothing on end backup log event. */
	public void doEndBackupLog(FiredEvent e)
	{
	}
	
	/* default do nothing on start truncate log event. */
	public void doStartTruncateLog(FiredEvent e)
	{
	}

	/* default do nothing on remove log file event. */
	public void doRemoveLogFile(FiredEvent e)
	{
	}
	
	/* default do nothing on end truncate log event. */
	public void doEndTruncateLog(FiredEvent e)
	{
	}
	
	/* default do nothing on start snapshot event. */
	public void doStartSnapShot(FiredEvent e)
	{
	}
	
	/* default do nothing on finish snapshot event. */
	public void doFinishSnapShot(FiredEvent e)
	{
	}
	
	/* default do nothing on retry snapshot event. */
	public void doRetrySnapShot(FiredEvent e)
	{
	}
	
	/* default do nothing on start restore database event. */
	public void doStartRestoreDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on end restore database event. */
	public void doEndRestoreDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on dismount database event. */
	public void doDismountDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on mount database event. */
	public void doMountDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on restore file to database event. */
	public void doRestoreFileToDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on update database event. */
	public void doUpdateDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on suspend database event. */
	public void doSuspendDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on resume database event. */
	public void doResumeDatabase(FiredEvent e)
	{
	}
	
	/* default do nothing on restore differential file to database event. */
	public void doRestoreDifferentialFileToDatabase(FiredEvent e)
	{
	}
	
	/**
	 * Default implementation. Empty method. 
	 * @param e
	 */
	public void doStartRestoreStorageGroup( FiredEvent  e )
	{		
	}
	
	/**
	 * Default implementation. Empty method. 
	 * @param e
	 */
	public void doEndRestoreStorageGroup( FiredEvent  e )
	{
	}
	
	/**
	 * Default implementation. Empty method. 
	 * @param e
	 */
	public void doRestoreFileToStorageGroup( FiredEvent  e )
	{
	}
	
	/* default do nothing on start restore event. */
	public void doStartRestore(FiredEvent e)
	{
	}
	
	/* default do nothing on end restore event. */
	public void doEndRestore(FiredEvent e)
	{
	}

}
