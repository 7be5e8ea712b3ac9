/*
 * Listener base whose callbacks all do nothing, so a subclass overrides only the events it needs;
 * EventDispatcher casts each listener to this type and calls these methods. onStarted and
 * onCompleted receive no event.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;

import java.util.EventListener;

public abstract class EventAdapter implements EventListener {

    public void onStarted() {
    }

    public void onFileStarted(FiredEvent event) {
    }

    public void onFileDone(FiredEvent event) {
    }

    public void onFileFailed(FiredEvent event) {
    }

    public void onFileSkipped(FiredEvent event) {
    }

    public void onFileWarned(FiredEvent event) {
    }

    public void onCompleted() {
    }

    public void onMessage(FiredEvent event) {
    }

    public void onDataStarted(FiredEvent event) {
    }

    public void onDataDone(FiredEvent event) {
    }

    public void onDataFailed(FiredEvent event) {
    }

    public void onProgress(FiredEvent event) {
    }

    public void onStatus(FiredEvent event) {
    }
}
