/*
 * Display name and location accessors shared by the Dropbox, Google Drive and OneDrive destination
 * items.
 */
package com.ixdaria.AlreRo.ui.backupsets;

public interface DestinationItemProperties
{
	String getDisplayName();

	void setDisplayName(String name);

	String getLocation2();

	void setLocation(String location);
}
