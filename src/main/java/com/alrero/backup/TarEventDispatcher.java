/*
 * Forwards per-file extraction events from TarExtractor to every registered TarEventListener in
 * list order. Archive start and finish have no listener callback, so fireStart and fireFinish only
 * walk the list.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.GeneralEvent;

import java.util.ListIterator;

public final class TarEventDispatcher extends GeneralEvent {

	public final void fireStart()
	{
		// Listeners have no archive start callback
		ListIterator li = listeners.listIterator();
		while (li.hasNext()) {
			li.next();
		}
	}


	public final void fireFinish()
	{
		// Listeners have no archive finish callback
		ListIterator li = listeners.listIterator();
		while (li.hasNext()) {
			li.next();
		}
	}


	public final void fireFileStart(final TarEventObject argAEMO)
	{
		ListIterator li = listeners.listIterator();
		while (li.hasNext()) {
			// Each registered listener is cast to TarEventListener, so a listener of any other
			// type makes the fire call throw ClassCastException.
			TarEventListener EL = (TarEventListener)li.next();
			EL.onFileStart(argAEMO);
		}
	}


	public final void fireFileProgress(final TarEventObject argAEMO)
	{
		ListIterator li = listeners.listIterator();
		while (li.hasNext()) {
			TarEventListener EL = (TarEventListener)li.next();
			EL.onFileProgress(argAEMO);
		}
	}


	public final void fireFileEnd(final TarEventObject argAEMO)
	{
		ListIterator li = listeners.listIterator();
		while (li.hasNext()) {
			TarEventListener EL = (TarEventListener)li.next();
			// The event argument is dropped because onFileEnd takes no parameters.
			EL.onFileEnd();
		}
	}

}
