/*
 * Gives empty bodies for the LogEventListener callbacks, plus onProgress, so a subclass overrides
 * only the events it handles.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudEventAdapter;
import com.ixdaria.afc.event.FiredEvent;

public abstract class LogEventAdapter extends CloudEventAdapter implements LogEventListener {

    public void onStart2(FiredEvent evt) {
    }

    public void onEnd(FiredEvent evt) {
    }

    public void onProgress(FiredEvent evt) {
    }

    public void onDetail(FiredEvent evt) {
    }

    public void onProgress2(FiredEvent evt) {
    }
}
