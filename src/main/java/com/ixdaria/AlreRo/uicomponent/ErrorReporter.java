/*
 * Lets a component report typed error messages and expose its controlling frame.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;

public interface ErrorReporter
{
	public void reportError(int errorType, String message);

	public ComponentController getFrame();
}
