package com.alrero.backup;

/**
 * Named logger type for remover events: each call hands its message to the listeners through the
 * matching dispatcher of EventLogger.
 */
public final class RemoverLogger extends EventLogger
{
	public final void logInfo(String msg)
	{
		fireInfoEvent(msg);
	}

	public final void logInfo(String tag, String msg)
	{
		dispatchInfo(tag, msg);
	}

	public final void logWarning(String msg)
	{
		fireWarnEvent(msg);
	}

	public final void logWarning(String tag, String msg)
	{
		dispatchWarn(tag, msg);
	}

	public final void logWarn(String tag, String msg)
	{
		dispatchWarn(tag, msg);
	}

	public final void logError(String tag, String msg)
	{
		dispatchError(tag, msg);
	}

	/** A progress line for the user. */
	public final void logMessage(String msg)
	{
		dispatchProgress(msg);
	}

	/** A detail line, kept in the log. */
	public final void logDetail(String msg)
	{
		dispatchDetail(msg);
	}

	public final void printDetail(String msg)
	{
		dispatchDetail(msg);
	}

	public final void logJobStart(String tag, String msg)
	{
		dispatchStart(tag, msg);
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

	/** Marks the work as interrupted and tells the listeners why. */
	public final void notifyInterrupted(String msg)
	{
		setInterrupted();
		fireWarnEvent(msg);
	}
}
