package com.ixdaria.afc.cloud;

import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.GeneralListener;

/**
 * Cloud Event Listener is type of GeneralListener of which event firing is confined to cloud
 * functions only.
 */
public interface CloudEventListener
extends GeneralListener
{
	void onStart(FiredEvent e);

	void onFinish(FiredEvent e);

	/**
	 * Error events from cloud functions arrive here.
	 */
	void onError2(FiredEvent e);

	void onProgress(FiredEvent e);

	void onRetry(FiredEvent e);
}
