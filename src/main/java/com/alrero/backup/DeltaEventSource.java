package com.alrero.backup;

import com.ixdaria.afc.event.AbstractEvent;
import com.ixdaria.afc.event.FiredEvent;
import java.util.Collection;
import java.util.Iterator;

/**
 * Every fire method holds the listeners lock while calling each listener, so a listener that
 * blocks also blocks other firers.
 */
public final class DeltaEventSource extends AbstractEvent {

	/**
	 * Fire a "error" event
	 * 
	 * @param aEventInfo
	 *            a reference to the event generator and any further
	 *            information passed on to listeners
	 */
	public final void fireError(Object aEventInfo) {
		// Every listener is cast to DeltaListener; registering any other listener type makes this
		// throw.
		FiredEvent event = new FiredEvent(this, aEventInfo);
		synchronized (listeners) {
			Collection c = getListeners();

			for (Iterator it = c.iterator(); it.hasNext();) {
				DeltaListener aEventListener = (DeltaListener) it.next();
				aEventListener.onError(event);
			}
		}
	}

	/**
	 * Fire a "Start" event
	 * 
	 * @param aEventInfo
	 *            a reference to the event generator and any further
	 *            information passed on to listeners
	 */
	public final void fireStart(Object aEventInfo) {
		FiredEvent event = new FiredEvent(this, aEventInfo);
		synchronized (listeners) {
			Collection c = getListeners();

			for (Iterator it = c.iterator(); it.hasNext();) {
				DeltaListener aEventListener = (DeltaListener) it.next();
				aEventListener.onStart(event);
			}
		}
	}

	/**
	 * Fire a "Complete" event
	 * 
	 * @param aEventInfo
	 *            a reference to the event generator and any further
	 *            information passed on to listeners
	 */
	public final void fireComplete(Object aEventInfo) {
		FiredEvent event = new FiredEvent(this, aEventInfo);
		synchronized (listeners) {
			Collection c = getListeners();

			for (Iterator it = c.iterator(); it.hasNext();) {
				DeltaListener aEventListener = (DeltaListener) it.next();
				aEventListener.onComplete(event);
			}
		}
	}

	/**
	 * Fire a "Progress" event
	 * 
	 * @param aEventInfo
	 *            a reference to the event generator and any further
	 *            information passed on to listeners
	 */
	public final void fireProgress(Object aEventInfo) {
		FiredEvent event = new FiredEvent(this, aEventInfo);
		synchronized (listeners) {
			Collection c = getListeners();

			for (Iterator it = c.iterator(); it.hasNext();) {
				DeltaListener aEventListener = (DeltaListener) it.next();
				aEventListener.onProgress(event);
			}
		}
	}

	/**
	 * Listeners get no event object; each registered DeltaBuilder only sets its interrupted flag.
	 */
	public final void fireInterrupted(Object aEventInfo) {
		new FiredEvent(this, aEventInfo);
		synchronized (listeners) {
			Collection c = getListeners();

			for (Iterator it = c.iterator(); it.hasNext();) {
				DeltaListener aEventListener = (DeltaListener) it.next();
				aEventListener.doInterruptedByUser();
			}
		}
	}
	
	/**
	 * Cancels the running delta work: same as fireInterrupted.
	 */
	public final void cancel(Object aEventInfo) {
		fireInterrupted(aEventInfo);
	}

	// walks the listeners without notifying them
	public final void setStatus(Object aEventInfo)
	   {
	      new FiredEvent(this, aEventInfo);
	      synchronized(listeners)
	      {
	         Collection c = getListeners();
	         
	         for (Iterator it = c.iterator(); it.hasNext(); )
	         {
	            it.next();
	         }
	      }
	   }

	   // walks the listeners without notifying them
	   public final void setCurrentFile(Object aEventInfo)
	   {
	      new FiredEvent(this, aEventInfo);
	      synchronized(listeners)
	      {
	         Collection c = getListeners();

	         for (Iterator it = c.iterator(); it.hasNext(); )
	         {
	            it.next();
	         }
	      }
   }
}
