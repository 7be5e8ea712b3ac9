/*
 * Relays an unlock event to every destination event of the owning command, as a scheduler
 * interruption when the event's text is "SCHEDULER" and as a user interruption otherwise.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;

import java.util.Iterator;

final class CmdEventListener extends EventAdapter
{
	private final CloudBackupSetCmd owner;

	CmdEventListener(CloudBackupSetCmd cmd)
	{
		this.owner = cmd;
	}

	public final synchronized void onUnlock(FiredEvent e)
	{
		String pick = e.toString();

		for (Iterator<DestinationEvent> files = owner.destinations.iterator(); files.hasNext();)
		{
			DestinationEvent f = files.next();

			if ("SCHEDULER".equals(pick))
			{
				f.getEvent().fireInterruptedBySchedulerEvent(pick);
			}
			else
			{
				f.getEvent().fireInterruptedByUserEvent(pick);
			}
		}
	}
}
