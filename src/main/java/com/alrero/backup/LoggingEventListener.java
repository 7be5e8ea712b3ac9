/*
 * Routes fired events to a ReportScheduler sink and an optional LogReport. Info, warn, error and
 * start events take their source from a LogEvent, or "" for other event types, and a fixed
 * category, then go to the sink followed by the listener. Detail events skip the sink. A null
 * target is skipped, and setListener swaps the report.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;

public class LoggingEventListener extends LogEventAdapter implements LogEventListener
{
	private ReportScheduler sink;
	private LogReport listener;
	private String source;

	public LoggingEventListener(ReportScheduler sink, LogReport listener, String source)
	{
		this.sink= sink;
		this.listener = listener;
		this.source = source;
	}

	public final void setListener(LogReport pListener)
	{
		listener = pListener;
	}

	public final void onInfo(FiredEvent pFiredEvent)
	{
		String s = "";
		if(pFiredEvent instanceof LogEvent)
		{
			s = ((LogEvent)pFiredEvent).getSource();
		}
		logToSink(s, pFiredEvent.toString(), "INFO");
	}

	public void onWarn(FiredEvent pFiredEvent)
	{
		String s = "";
		if(pFiredEvent instanceof LogEvent)
		{
			s = ((LogEvent)pFiredEvent).getSource();
		}
		logToSink(s, pFiredEvent.toString(), "WARN");
	}

	public void onError(FiredEvent pFiredEvent)
	{
		String s = "";
		if(pFiredEvent instanceof LogEvent)
		{
			s = ((LogEvent)pFiredEvent).getSource();
		}
		logToSink(s, pFiredEvent.toString(), "ERROR");
	}

	/**
	 * The category is the event's tag rather than a fixed level, so end rows carry whatever level
	 * was fired; a non-LogEvent gives an empty category.
	 */
	public final void onEnd(FiredEvent pFiredEvent)
	{
		String s = "";
		String s1 = "";
		if(pFiredEvent instanceof LogEvent)
		{
			s = ((LogEvent)pFiredEvent).getSource();
			s1 = ((LogEvent)pFiredEvent).getTag();
		}
		logToSink(s, pFiredEvent.toString(), s1);
	}

	public final void onStart2(FiredEvent pFiredEvent)
	{
		String s = "";
		if(pFiredEvent instanceof LogEvent)
		{
			s = ((LogEvent)pFiredEvent).getSource();
		}
		logToSink(s, pFiredEvent.toString(), "INFO");
	}

	public final void onDetail(FiredEvent pFiredEvent)
	{
		logToListener(pFiredEvent.toString(), "INFO");
	}

	private void logToSink(String pSource, String pMessage, String pCategory)
	{
		if(sink != null)
		{
			// The last argument is the source fixed at construction, such as "Utilities" from
			// CfsBackupSetRemover.
			sink.log(pSource, pMessage, pCategory, source);
		}
		logToListener(pMessage, pCategory);
	}

	private void logToListener(String pMessage, String pCategory)
	{
		if(listener != null)
		{
			listener.appendRow(pMessage, pCategory);
		}
	}
}
