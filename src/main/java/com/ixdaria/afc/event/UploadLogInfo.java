package com.ixdaria.afc.event;

/**
 * Reports a copy or delete done at the destination: an action tag, a detail text, and the source
 * and target paths.
 */
public class UploadLogInfo
{
	private final String action;
	private final String detail;
	private final String source;
	private final String target;

	public UploadLogInfo(String action, String detail, String source, String target)
	{
		this.action = action;
		this.detail = detail;
		this.source = source;
		this.target = target;
	}

	public String toString()
	{
		return action + " " + detail + " " + source + ("".equals(target) ? "" : " " + target);
	}
}
