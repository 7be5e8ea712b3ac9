package com.ixdaria.afc.event;

/**
 * Reports an operation done on a backed-up file: an action tag, a detail text, the source and
 * target paths, and the progress in percent (-1 when not known).
 */
public class UpdateEvent
{
	private final String action;
	private final String detail;
	private final String source;
	private final String target;
	private final int percent;

	public UpdateEvent(String action, String detail, String source, String target)
	{
		this(action, detail, source, target, -1);
	}

	public UpdateEvent(String action, String detail, String source, String target, int percent)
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
