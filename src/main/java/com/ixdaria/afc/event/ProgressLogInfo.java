package com.ixdaria.afc.event;

/**
 * Reports an upload, copy, move or delete of one file with its progress in percent (-1 when not
 * known). A message set later replaces the action line when it is shown.
 */
public class ProgressLogInfo
{
	private final String action;
	private final String detail;
	private final String source;
	private final String target;
	public int percent;
	public String message = null;

	public ProgressLogInfo(String action, String detail, String source, String target)
	{
		this(action, detail, source, target, -1);
	}

	public ProgressLogInfo(String action, String detail, String source, String target, int percent)
	{
		this.action = action;
		this.detail = detail;
		this.source = source;
		this.target = target;
		this.percent = percent;
	}

	public String toString()
	{
		if (message != null)
			return message;
		return action + " " + detail + " " + source + ("".equals(target) ? "" : " " + target)
						+ (percent < 0 ? "" : " " + percent + "%");
	}
}
