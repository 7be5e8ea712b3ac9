package com.ixdaria.afc.jcom;

/**
 * Receives the events of the native Flash control.
 */
public interface IJComFlashEventListener
{
	public void OnReadyStateChange(long state);

	public void OnProgress(long progress);

	public void FSCommand(String command, String args);
}
