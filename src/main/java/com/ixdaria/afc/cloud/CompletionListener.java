package com.ixdaria.afc.cloud;

import com.ixdaria.afc.event.FiredEvent;

/**
 * Listener to be used to check for completion of some action.
 * When CloudEventSource fires onProgress(), completion is taken to have been reached.
 */
public class CompletionListener extends CloudEventAdapter
{
  	/**
  	 * Volatile, so isFired() read on another thread sees an update at once.
  	 */
  	private volatile boolean fired = false;

	protected CompletionListener() {}

	@Override
	public final void onProgress(FiredEvent event)
	{
		// Any progress event counts as completion, whatever its content.
		fired = true;
	}

	/**
	 * Determine whether onProgress() event in the source cloud manager has been fired.
	 *
	 * @return true if onProgress() is fired; false otherwise.
	 */
	public final boolean isFired()
	{
		return fired;
	}
}
