package com.alrero.backup;

import com.ixdaria.afc.event.AbstractListener;

/**
 * Base class for listeners that need only some of the callbacks.
 */
public abstract class TarEventAdapter extends AbstractListener implements TarEventListener
{

	/**
	 * <p>
	 * Empty implementation of TarEventListener.onFileStart().
	 * </p>
	 * 
	 * @param event
	 *            TarEventObject
	 */
	public void onFileStart(TarEventObject event)
	{
		// Do nothing.
	}


	/**
	 * <p>
	 * Empty implementation of TarEventListener.onFileProgress().
	 * </p>
	 * 
	 * @param event
	 *            TarEventObject
	 */
	public void onFileProgress(TarEventObject event)
	{
		// Do nothing.
	}


	/**
	 * <p>
	 * Empty implementation of TarEventListener.onFileEnd().
	 * </p>
	 */
	public void onFileEnd()
	{
		// Do nothing.
	}
}
