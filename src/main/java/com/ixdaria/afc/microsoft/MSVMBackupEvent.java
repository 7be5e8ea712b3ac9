package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.FiredEvent;

import java.util.EventListener;

/**
 * Events of a Hyper-V backup: messages and the snapshot steps.
 */
public class MSVMBackupEvent
{
	public interface Listener extends EventListener
	{
		public void doInfo(FiredEvent s);

		public void doWarn(FiredEvent w);

		public void doError(FiredEvent e);

		public void doStartSnapShot(FiredEvent ss);

		public void doFinishSnapShot(FiredEvent fss);

		public void doRetrySnapShot(FiredEvent ss);
	}
}
