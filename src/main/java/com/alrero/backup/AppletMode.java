package com.alrero.backup;

/**
 * Whether the client runs as an applet in a browser.
 */
public final class AppletMode
{
	public static final boolean ENABLED = SystemInfo.isApplet;

	private AppletMode()
	{
	}
}
