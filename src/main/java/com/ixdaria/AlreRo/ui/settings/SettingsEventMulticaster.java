/*
 * Keeps an ordered list of listeners and broadcasts settings events to them, either with or
 * without a License, calling each listener in the order it was added.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.alrero.backup.EventSource;
import com.alrero.backup.License;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public final 

class SettingsEventMulticaster implements EventSource
{

    public final void fireEvent()
    {
        Iterator<EventListener> i = listeners.iterator();

        while ( i.hasNext() )
        {
            // addListener accepts any EventListener, but this cast throws ClassCastException for
            // one that is not a SettingsEventAdapter, and the listeners after it then get no
            // event.
            SettingsEventAdapter adapter = (SettingsEventAdapter) i.next();
            adapter.onEvent();
        }
    }


    public final void fireEvent( License license )
    {
        Iterator<EventListener> i = listeners.iterator();

        while ( i.hasNext() )
        {
            SettingsEventAdapter adapter = (SettingsEventAdapter) i.next();
            adapter.onEvent( license );
        }
    }


    public final void addListener( EventListener eventListener )
    {
        // There is no duplicate check, so a listener added twice is called twice for each event.
        listeners.add( eventListener );
    }


    private LinkedList<EventListener> listeners = new LinkedList<>();

}
