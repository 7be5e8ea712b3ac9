/*
 * Base listener whose onSettingsChanged does nothing, so subclasses override it as needed.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.alrero.backup.License;

import java.util.EventListener;

public abstract class SettingsListener implements EventListener
{
	public void onSettingsChanged(License license) {}
// end SettingsListener
}
