/*
 * Base listener whose onValueChanged does nothing until a subclass overrides it.
 */
package com.ixdaria.AlreRo.ui.restore;

import java.util.EventListener;

public abstract class FlagListener
	implements EventListener
{
	public void onValueChanged(boolean flag)
	{
	}
}
