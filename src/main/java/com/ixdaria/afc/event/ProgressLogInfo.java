package com.ixdaria.afc.event;

/**
 * Reports a local copy or delete with its progress in percent (-1 when not known).
 */
public class ProgressLogInfo
{
	private final String action;
	private final String detail;
	private final String source;
	private final String target;
	private final int percent;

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
		return action + " " + detail + " " + source + ("".equals(target) ? "" : " " + target)
						+ (percent < 0 ? "" : " " + percent + "%");
	}
}
