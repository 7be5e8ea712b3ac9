/*
 * Exception for VDDK errors that keeps an optional cause and appends that cause to the message in
 * brackets.
 */
package com.ixdaria.afc.vmware.vddk;

import com.alrero.backup.VmException;

/**
 * Throwed when error(s) occur communicating with VDDK (Virtual Disk Development
 * Kit).
 *
 * @see com.ixdaria.afc.vmware.vddk.VddkSession
 */
public class VddkException2 extends VmException
{
	private Exception cause = null;

	public VddkException2(String message)
	{
		super(message);
	}

	public VddkException2(String message, Exception e)
	{
		super(message);
		this.cause = e;
	}

	public VddkException2(String message, String detail)
	{
		// A null or empty detail adds nothing; otherwise the message becomes e.g. "open failed
		// [timeout]".
		super(message + ((detail == null || "".equals(detail)) ? "" : (" [" + detail + "]")));
	}

	/**
	 * Each time the message is read, the cause's message is appended in brackets, or the cause's
	 * class name when that message is null or empty.
	 */
	public String getMessage()
	{
		String msg = super.getMessage();
		if (cause != null)
		{
			String causeMsg = cause.getMessage();
			if (causeMsg == null || "".equals(causeMsg))
				msg += (" [" + cause.getClass().getName() + "]");
			else
				msg += (" [" + causeMsg + "]");
		}
		return msg;
	}
}
