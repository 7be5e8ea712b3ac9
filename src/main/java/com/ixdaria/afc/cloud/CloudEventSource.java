/*
 * Sends cloud file events to the listeners held by GeneralEvent. Each fire method wraps the given
 * object in a FiredEvent with this as its source and walks getListeners(), and most of them hold
 * the listeners lock while doing so. startDelete and cancelDelete pass a path through
 * fireFileStart and fireFileCancel. Debug messages go out only when debugEnabled is set.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.GeneralEvent;

import java.util.Iterator;

public class CloudEventSource extends GeneralEvent implements CloudConstants
{
	public final void fireFileStart(Object src)
	{	
		synchronized (listeners)
		{
			new FiredEvent(this, src);
			for (Iterator it = getListeners().iterator(); it.hasNext();)
			{
				it.next();
			}
		}
	}
	
	public final void fireFileEnd(Object src)
	{		
		synchronized (listeners)
		{
			new FiredEvent(this, src);
			for (Iterator it = getListeners().iterator(); it.hasNext();)
			{
				it.next();
			}
		}
	}
	
	public final void fireFileError(Object src)
	{		
		synchronized (listeners)
		{
			FiredEvent event = new FiredEvent(this, src);
			for (Iterator it = getListeners().iterator(); it.hasNext();)
			{
				// A listener that is not a CloudEventListener makes this cast throw
				// ClassCastException, and the listeners after it are not called.
				CloudEventListener cl = (CloudEventListener)it.next();
				cl.onStart(event);
			}
		}
	}

	public final void fireFileSkip(Object src)
	{		
		synchronized (listeners)
		{
			FiredEvent event = new FiredEvent(this, src);
			for (Iterator it = getListeners().iterator(); it.hasNext();)
			{
				CloudEventListener cl = (CloudEventListener)it.next();
				cl.onFinish(event);
			}
		}
	}
	
	public final void fireFileCancel(Object src)
	{
		FiredEvent event = new FiredEvent(this, src);
		for (Iterator it = getListeners().iterator(); it.hasNext();)
		{
			CloudEventListener cl = (CloudEventListener)it.next();
			cl.onError2(event);
		}
	}
	
	public final void fireFileComplete(Object src)
	{		
		synchronized (listeners)
		{
			FiredEvent event = new FiredEvent(this, src);
			for (Iterator it = getListeners().iterator(); it.hasNext();)
			{
				CloudEventListener cl = (CloudEventListener)it.next();
				cl.onProgress(event);
			}
		}
	}

	public final void fireFileRetry(Object src)
	{		
		synchronized (listeners)
		{
			FiredEvent event = new FiredEvent(this, src);
			for (Iterator it = getListeners().iterator(); it.hasNext();)
			{
				CloudEventListener cl = (CloudEventListener)it.next();
				cl.onRetry(event);
			}
		}
	}

	/**
	 * Announces that a path is about to be deleted.
	 */
	public final void startDelete(String path)
	{
		fireFileStart(path);
	}

	/**
	 * Withdraws an announced delete that failed.
	 */
	public final void cancelDelete(String path)
	{
		fireFileCancel(path);
	}

	@Override
	public void fireDebugEvent(Object message10Hz)
	{
		// debugEnabled is fixed at class load from the com.ixdaria.afc.cloud.debug property, so
		// messages are dropped unless that property was "true" at start.
		if (debugEnabled)
			super.fireDebugEvent(message10Hz);
	}
}
