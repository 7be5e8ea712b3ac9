/*
 * Gives empty bodies for the info, warning, error and snapshot start, finish and retry callbacks,
 * so a subclass overrides only the events it needs.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.FiredEvent;

public abstract class MSVMBackupEvent$Adapter implements MSVMBackupEvent.Listener
{
	public void doInfo(FiredEvent s) {}
	
	public void doWarn(FiredEvent w) {}
	
	public void doError(FiredEvent e) {}
	
	public void doStartSnapShot(FiredEvent ss) {}
	
	public void doFinishSnapShot(FiredEvent fss) {}
	
	public void doRetrySnapShot(FiredEvent ss) {}
}
