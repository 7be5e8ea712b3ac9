/*
 * Forwards log callbacks to the owning destination job's event object as error, warning or info
 * log events, passing each event's string form; each handler does nothing while the job has no
 * event object.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;

final class DestinationLogListener extends LogEventAdapter
{
	private final DestinationBackupJob job;

	DestinationLogListener(DestinationBackupJob job) 
	{
		this.job = job;
	}
   
	public final void onError(FiredEvent evt) 
	{
		if (job.event != null) job.event.fireLogErrorEvent(evt.toString());
	}
   
	public final void onWarn(FiredEvent evt) 
	{
		if (job.event != null) job.event.fireLogWarnEvent(evt.toString());
	}
   
	public final void onStart2(FiredEvent evt) 
	{
		if (job.event != null) job.event.fireLogInfoEvent(evt.toString());
	}
   
	public final void onEnd(FiredEvent evt) 
	{
		if (job.event == null) return ;
			
		// The cast assumes onEnd always receives a LogEvent; its tag picks the level, "WARN" for
		// warning, "ERROR" for error, and any other tag, null included, for info.
		LogEvent event = (LogEvent)evt;
		if ("WARN".equals(event.getTag())) {
			job.event.fireLogWarnEvent(evt.toString());
		} else if ("ERROR".equals(event.getTag())) {
			job.event.fireLogErrorEvent(evt.toString());
		} else {
			job.event.fireLogInfoEvent(evt.toString());
		}
	}
	
}
