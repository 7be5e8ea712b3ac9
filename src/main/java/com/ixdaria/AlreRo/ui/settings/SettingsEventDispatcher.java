/*
 * Keeps registered listeners in insertion order and hands a license to each one's
 * onSettingsChanged when fireSettingsChanged is called.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.alrero.backup.EventSource;
import com.alrero.backup.License;

import java.util.EventListener;
import java.util.LinkedList;

public final class SettingsEventDispatcher
    implements EventSource
{

    private LinkedList<EventListener> listeners;

    public SettingsEventDispatcher()
    {
        listeners = new LinkedList<EventListener>();
// end SettingsEventDispatcher()
    }

    public void fireSettingsChanged(License license)
    {
        for(final EventListener l : listeners)
        {
            // Each listener must be a SettingsListener; any other type throws ClassCastException
            // here, and later listeners are skipped.
            final SettingsListener l2 = (SettingsListener) l;
            l2.onSettingsChanged(license);
        }

// end fireSettingsChanged(License)
    }

    public void addListener(EventListener l)
    {
        listeners.add(l);
// end addListener(EventListener)
    }
}
