/*
 * Gives empty bodies to the five callbacks CloudEventListener declares, so a listener can extend
 * this class and override only the events it handles.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.event.AbstractListener;
import com.ixdaria.afc.event.FiredEvent;

/**
 * CloudEventAdapter
 */
public class CloudEventAdapter
extends AbstractListener
implements CloudEventListener
{

	@Override
	public void onStart(FiredEvent e)
	{
		// empty
	}

	@Override
	public void onFinish(FiredEvent e)
	{
		// empty
	}

	@Override
	public void onError2(FiredEvent e)
	{
		// empty
	}

	@Override
	public void onProgress(FiredEvent e)
	{
		// empty
	}

	@Override
	public void onRetry(FiredEvent e)
	{
		// empty
	}

}
