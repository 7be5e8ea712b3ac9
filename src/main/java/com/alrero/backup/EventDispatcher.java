/*
 * Fans events out to registered listeners: each fire method wraps its argument in a FiredEvent and
 * calls the matching EventAdapter callback on every listener in the order they were added.
 * Stopped, cancelled, paused and three-value events reach no callback. Add, remove and every fire
 * method synchronize on the dispatcher, so another thread cannot change the listener list during a
 * firing loop. The named logging and status methods at the end only forward to the fire methods.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.GeneralEvent;

import java.util.EventListener;
import java.util.Vector;

public final class EventDispatcher extends GeneralEvent implements EventSource {
    /**
     * Capacity starts at 5 and grows by 5. Any EventListener can be added, but every callback loop
     * casts each element to EventAdapter, so only EventAdapter subclasses may be registered, or a
     * ClassCastException ends the loop.
     */
    private Vector listeners = new Vector(5, 5);

    /**
     * onStarted takes no event, so neither source nor the FiredEvent built here reaches listeners;
     * fireCompleted works the same way.
     */
    public final synchronized void fireStarted(Object source) {
        new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onStarted();
        }
    }

    public final synchronized void fireStopped(Object source) {
        new FiredEvent(this, source);
        // No listener callback exists for this event
        for (int ii = 0; ii < listeners.size(); ii++) {
            listeners.elementAt(ii);
        }
    }

    /**
     * Each listener gets the same FiredEvent; an exception thrown by one listener leaves the loop,
     * so later listeners miss the event.
     */
    public final synchronized void fireFileStarted(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onFileStarted(fired);
        }
    }

    public final synchronized void fireFileDone(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onFileDone(fired);
        }
    }

    public final synchronized void fireFileFailed(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onFileFailed(fired);
        }
    }

    public final synchronized void fireFileSkipped(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onFileSkipped(fired);
        }
    }

    public final synchronized void fireFileWarned(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onFileWarned(fired);
        }
    }

    public final synchronized void fireCompleted(Object source) {
        new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onCompleted();
        }
    }

    public final synchronized void fireCancelled(Object source) {
        new FiredEvent(this, source);
        // No listener callback exists for this event
        for (int ii = 0; ii < listeners.size(); ii++) {
            listeners.elementAt(ii);
        }
    }

    public final synchronized void firePaused(Object source) {
        new FiredEvent(this, source);
        // No listener callback exists for this event
        for (int ii = 0; ii < listeners.size(); ii++) {
            listeners.elementAt(ii);
        }
    }

    /**
     * Packs the three values into one StringEventData: fireMessage("Saving", "disk1", 2) gives
     * every onMessage a FiredEvent around data with name "Saving", value "disk1" and code 2.
     */
    public final synchronized void fireMessage(String handlerName, String deviceName, int code) {
        StringEventData data = new StringEventData();
        data.name = handlerName;
        data.value = deviceName;
        data.code = code;
        FiredEvent fired = new FiredEvent(this, data);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onMessage(fired);
        }
    }

    public final synchronized void fireDataStarted(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onDataStarted(fired);
        }
    }

    public final synchronized void fireDataDone(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onDataDone(fired);
        }
    }

    public final synchronized void fireDataFailed(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onDataFailed(fired);
        }
    }

    public final synchronized void fireProgress(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onProgress(fired);
        }
    }

    public final synchronized void fireTriple(Object p1, Object p2, Object p3) {
        new FiredEvent(this, p1);
        new FiredEvent(this, p2);
        new FiredEvent(this, p3);
        // No listener callback exists for this event
        for (int ii = 0; ii < listeners.size(); ii++) {
            listeners.elementAt(ii);
        }
    }

    public final synchronized void fireStatus(Object source) {
        FiredEvent fired = new FiredEvent(this, source);
        for (int ii = 0; ii < listeners.size(); ii++) {
            ((EventAdapter) listeners.elementAt(ii)).onStatus(fired);
        }
    }

    /**
     * No duplicate check: a listener added twice is called twice per event, and removeListener
     * then drops only its first entry.
     */
    @Override
    public final synchronized void addListener(EventListener listener) {
        listeners.addElement(listener);
    }

    @Override
    public final synchronized void removeListener(EventListener listener) {
        // Vector matching uses equals; removing a listener that is not registered changes nothing.
        listeners.removeElement(listener);
    }

    @Override
    public final synchronized void removeAllListeners() {
        listeners.removeAllElements();
    }

    // Callers name the events after what they report: information goes out as a file-started
    // event, a warning as a file-done event, an error as a file-failed event and a status line as
    // a message event.

    public final void logInfo(String message) {
        fireFileStarted(message);
    }

    public final void info(String message) {
        fireFileStarted(message);
    }

    public final void showMessage(String message) {
        fireFileStarted(message);
    }

    public final void logWarning(String message) {
        fireFileDone(message);
    }

    public final void logWarn(String message) {
        fireFileDone(message);
    }

    public final void warn(String message) {
        fireFileDone(message);
    }

    public final void reportWarning(String message) {
        fireFileDone(message);
    }

    public final void logError(String message) {
        fireFileFailed(message);
    }

    public final void error(String message) {
        fireFileFailed(message);
    }

    public final void reportError(String message) {
        fireFileFailed(message);
    }

    public final void showError(String message) {
        fireFileFailed(message);
    }

    /**
     * updateStatus, updateProgress, reportStatus and the three-argument setStatus all become the
     * same onMessage call with identical data, so listeners cannot tell which one was used.
     */
    public final void updateStatus(String message, String detail, int code) {
        fireMessage(message, detail, code);
    }

    public final void updateProgress(String message, String detail, int code) {
        fireMessage(message, detail, code);
    }

    public final void reportStatus(String message, String detail, int code) {
        fireMessage(message, detail, code);
    }

    public final void setStatus(String message, String detail, int code) {
        fireMessage(message, detail, code);
    }

    /**
     * Shares a name with the three-argument setStatus but fires a different event: this one
     * reaches onStatus, the other onMessage.
     */
    public final void setStatus(Object status) {
        fireStatus(status);
    }

    /** A file has been restored to the given path. */
    public final void onFileRestored(String path) {
        fireDataDone(path);
    }

    /**
     * The size reaches onProgress as the event's source.
     */
    public final void setTotalSize(Long size) {
        fireProgress(size);
    }

    /**
     * Unlike updateProgress(String, String, int), which reaches onMessage, three Longs go to
     * fireTriple and no listener method is called.
     */
    public final void updateProgress(Long p1, Long p2, Long p3) {
        fireTriple(p1, p2, p3);
    }

    public final void updateCounters(Long p1, Long p2, Long p3) {
        fireTriple(p1, p2, p3);
    }
}
