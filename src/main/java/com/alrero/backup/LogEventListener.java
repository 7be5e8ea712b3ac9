/*
 * Listener for the start, end, detail and progress events that EventLogger dispatches beyond the
 * general levels.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudEventListener;
import com.ixdaria.afc.event.FiredEvent;

public interface LogEventListener extends CloudEventListener {

    public void onStart2(FiredEvent evt);

    public void onEnd(FiredEvent evt);

    public void onDetail(FiredEvent evt);

    public void onProgress2(FiredEvent evt);
}
