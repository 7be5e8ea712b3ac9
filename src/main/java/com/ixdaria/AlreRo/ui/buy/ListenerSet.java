/*
 * An EventSource implementation with no fields and no added methods.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.alrero.backup.EventSource;

import java.util.LinkedList;

public final class ListenerSet implements EventSource
{
	public ListenerSet()
	{
		new LinkedList<>();
	}
}
