/*
 * Keeps a private linked list of listeners, created empty, behind the EventSource marker type.
 */
package com.alrero.backup;

import java.util.LinkedList;

public final class ListenerList
implements EventSource
{
	private LinkedList listeners;

	public ListenerList()
	{
		listeners = new LinkedList();
	}

	public final void snapshot()
	{
		Object[] array = listeners.toArray();
	}
}
