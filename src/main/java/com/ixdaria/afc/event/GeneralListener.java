package com.ixdaria.afc.event;

import java.util.EventListener;

/**
 * Generic listener that reacts to the basic set of events fired by
 * GeneralEvent.
 */

public interface GeneralListener
	extends EventListener
{
	public void onDebug(FiredEvent e);

	public void onInfo(FiredEvent e);

	public void onWarn(FiredEvent e);

	public void onError(FiredEvent e);

	public void onSystemInfo(FiredEvent e);

	public void onSystemError(FiredEvent e);
}
