package com.ixdaria.AlreRo.ui.settings;

import com.alrero.backup.License;

import java.util.EventListener;

/**
 * Listener base with empty handlers for plain and License-carrying settings events, so subclasses
 * override only the events they need.
 */
public abstract 

class SettingsEventAdapter implements EventListener
{

    public void onEvent() { }

    public void onEvent( License license ) { }

}
