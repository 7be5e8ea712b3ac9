package com.alrero.backup;

/**
 * Named logger type for the events of a utility job (space freeing): each call hands its message
 * to the listeners through the matching dispatcher of EventLogger.
 */
public final class JobLogger extends EventLogger
{
	public final void logInfo(String msg)
	{
		fireInfoEvent(msg);
	}

	public final void logWarn(String tag, String msg)
	{
		dispatchWarn(tag, msg);
	}

	public final void logError(String tag, String msg)
	{
		dispatchError(tag, msg);
	}

	public final void logStart(String tag, String msg)
	{
		dispatchStart(tag, msg);
	}

	/** An info line of the job log, such as the footer after the job end. */
	public final void log(String tag, String msg)
	{
		dispatchInfo(tag, msg);
	}

	/** The end of a job, with its final level ("INFO", "WARN" or "ERROR"). */
	public final void log(String tag, String msg, String level)
	{
		dispatchEnd(tag, msg, level);
	}
}
