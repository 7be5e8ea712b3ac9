/*
 * Event source that turns log calls into LogEvent objects and hands them to each registered
 * listener. The callback it calls depends on the level: info, warn, error, debug, start, end,
 * detail or progress. Each fire* method calls a dispatch method with an empty tag. When the debug
 * property is on and no listener is registered, a dispatch prints the object to standard output
 * instead. With debug off and no listeners, the event is built and dropped.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.GeneralListener;

import java.util.LinkedList;

public class EventLogger extends CloudEventSource {

    /**
     * Set by the system property com.ixdaria.obc.util.log.LogEvent.debug; any value but "true"
     * leaves it off.
     */
    private static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.util.log.LogEvent.debug")) ? true : false;

    public void fireInfoEvent(Object obj) {
        dispatchInfo("", obj);
    }

    /**
     * Builds LogEvent(this, obj, tag), whose 3-argument constructor stores tag as the event's
     * source and sets its tag to empty; listeners read it back with getSource.
     */
    public final void dispatchInfo(String tag, Object obj) {
        // In this debug branch a null obj throws NullPointerException from toString.
        if (debug && listeners.size() == 0) {
            System.out.println("[LogEvent.fireInfoEvent] obj=" + obj.toString());
            return;
        }

        FiredEvent fe = new LogEvent(this, obj, tag);
        for (GeneralListener l : (LinkedList<GeneralListener>) (LinkedList) listeners) {
            l.onInfo(fe);
        }
    }

    public void fireWarnEvent(Object obj) {
        dispatchWarn("", obj);
    }

    public final void dispatchWarn(String tag, Object obj) {
        if (debug && listeners.size() == 0) {
            System.out.println("[LogEvent.fireWarnEvent] obj=" + obj.toString());
            return;
        }

        FiredEvent fe = new LogEvent(this, obj, tag);
        for (GeneralListener l : (LinkedList<GeneralListener>) (LinkedList) listeners) {
            l.onWarn(fe);
        }
    }

    public void fireErrorEvent(Object obj) {
        dispatchError("", obj);
    }

    public final void dispatchError(String tag, Object obj) {
        if (debug && listeners.size() == 0) {
            System.out.println("[LogEvent.fireErrorEvent] obj=" + obj.toString());
            return;
        }

        FiredEvent fe = new LogEvent(this, obj, tag);
        for (GeneralListener l : (LinkedList<GeneralListener>) (LinkedList) listeners) {
            l.onError(fe);
        }
    }

    /**
     * This dispatcher and the end, detail and progress dispatchers treat every listener as a
     * LogEventListener. A registered listener that only implements GeneralListener makes the loop
     * throw ClassCastException.
     */
    public final void dispatchStart(String tag, Object obj) {
        if (debug && listeners.size() == 0) {
            System.out.println("[LogEvent.fireStartEvent] obj=" + obj.toString());
            return;
        }

        FiredEvent fe = new LogEvent(this, obj, tag);
        for (LogEventListener l : (LinkedList<LogEventListener>) (LinkedList) listeners) {
            l.onStart2(fe);
        }
    }

    /**
     * Uses the 4-argument LogEvent constructor, so error becomes the event's tag and tag becomes
     * its source.
     */
    public final void dispatchEnd(String tag, Object obj, String error) {
        if (debug && listeners.size() == 0) {
            System.out.println("[LogEvent.fireEndEvent] obj=" + obj.toString());
            return;
        }

        FiredEvent fe = new LogEvent(this, obj, error, tag);
        for (LogEventListener l : (LinkedList<LogEventListener>) (LinkedList) listeners) {
            l.onEnd(fe);
        }
    }

    /**
     * The event carries no tag or source here; both stay null.
     */
    public final void dispatchDetail(Object obj) {
        if (debug && listeners.size() == 0) {
            System.out.println("[LogEvent.fireDetailInfoEvent] obj=" + obj.toString());
            return;
        }

        FiredEvent fe = new LogEvent(this, obj);
        for (LogEventListener l : (LinkedList<LogEventListener>) (LinkedList) listeners) {
            l.onDetail(fe);
        }
    }

    public final void dispatchProgress(Object obj) {
        if (debug && listeners.size() == 0) {
            System.out.println("[LogEvent.fireLogProgressEvent] obj=" + obj.toString());
            return;
        }

        FiredEvent fe = new LogEvent(this, obj);
        for (LogEventListener l : (LinkedList<LogEventListener>) (LinkedList) listeners) {
            l.onProgress2(fe);
        }
    }

    public void fireDebugEvent(Object obj) {
        dispatchInfo("", obj);
    }

    /**
     * Calls onDebug, and it is the only dispatcher that reaches that callback; fireDebugEvent
     * routes to dispatchInfo instead.
     */
    public final void dispatchDebug(String tag, Object obj) {
        if (debug && listeners.size() == 0) {
            System.out.println("[LogEvent.fireDebugEvent] obj=" + obj.toString());
            return;
        }

        FiredEvent fe = new LogEvent(this, obj, tag);
        for (GeneralListener l : (LinkedList<GeneralListener>) (LinkedList) listeners) {
            l.onDebug(fe);
        }
    }

}
