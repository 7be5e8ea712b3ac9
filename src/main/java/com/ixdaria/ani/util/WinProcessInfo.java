package com.ixdaria.ani.util;

/**
 * A running Windows process, as listed by the native Windows library.
 */
public class WinProcessInfo
{
	private long processId;
	private long sessionId;
	private String name;

	public WinProcessInfo(long processId, long sessionId, String name)
	{
		this.processId = processId;
		this.sessionId = sessionId;
		this.name = name;
	}
}
