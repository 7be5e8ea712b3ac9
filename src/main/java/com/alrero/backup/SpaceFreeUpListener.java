/*
 * Sets the warning or error flag on its SpaceFreeUpManager before passing each warning or error
 * event on to the logging base class, so the job's end summary can report that level.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;

public final class SpaceFreeUpListener extends LoggingEventListener {
    
    private final SpaceFreeUpManager manager;
    
    public SpaceFreeUpListener( SpaceFreeUpManager m, ReportScheduler jobManager, LogReport listener, String name)
    { 
        super(jobManager, listener, name);
        this.manager = m;
    }
    
    public final void onWarn(FiredEvent e)
    {    
        SpaceFreeUpManager.markWarning(manager, true);
        super.onWarn(e);
    }
    
    public final void onError(FiredEvent e)
    {
        SpaceFreeUpManager.markError(manager, true);
        super.onError(e);
    }
}
