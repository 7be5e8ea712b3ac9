package com.ixdaria.ani.util;

/**
 * Receives the messages that file-system utilities report while they work.
 */
public interface UtilEvent
{
	public void fireInfoEvent(Object message);

	public void fireWarnEvent(Object message);

	public void fireErrorEvent(Object message);

	public void fireFileErrorEvent(String path, String message);
}
