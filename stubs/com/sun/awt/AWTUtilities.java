package com.sun.awt;

import java.awt.Color;
import java.awt.Window;

/**
 * Stand-in for the old JDK window utilities, which this JDK lacks; the splash screen reaches
 * setWindowOpaque by reflection. A window made non-opaque gets a fully transparent background
 * through the public Window API, which refuses where the screen cannot show per-pixel
 * translucency.
 */
public final class AWTUtilities {
	private AWTUtilities() {
	}

	public static void setWindowOpaque(Window window, boolean isOpaque) {
		window.setBackground(isOpaque ? null : new Color(0, 0, 0, 0));
	}
}
