/*
 * Logging listener that sets the matching flag on its IntegrityCheckManager for each warning or
 * error event and then passes the event to its superclass, so the manager's end-of-run summary
 * reflects what was seen.
 */
package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.event.FiredEvent;
import com.alrero.backup.LogReport;
import com.alrero.backup.LoggingEventListener;
import com.alrero.backup.ReportScheduler;

public final class IntegrityCheckListener extends LoggingEventListener
{
	private final IntegrityCheckManager manager;

	public IntegrityCheckListener(IntegrityCheckManager m, ReportScheduler jobManager, LogReport l, String name)
	{
		super(jobManager, l, name);
		manager = m;
	}

	@Override
	public void onWarn(FiredEvent e)
	{
		IntegrityCheckManager.markWarning(manager, true);
		super.onWarn(e);
	}

	@Override
	public void onError(FiredEvent e)
	{
		IntegrityCheckManager.markError(manager, true);
		super.onError(e);
	}
}
