/*
 * Listener that forwards each logged event to a ReportScheduler under a fixed log name. It passes
 * the event's text, a level string and, for a LogEvent, its source as the tag. Events that are not
 * LogEvent instances get an empty tag. With a null sink, every event is dropped.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;

public final class LogEventWriter extends LogEventAdapter implements LogEventListener {

    private ReportScheduler sink;
    private String logName;

    public LogEventWriter(ReportScheduler _sink, String _logName) {
        sink = _sink;
        logName = _logName;
    }

    /**
     * Uses getSource rather than getTag, since EventLogger's tagged dispatchers store their tag
     * argument as the event source.
     */
    public final void onInfo(FiredEvent evt) {
        String tag = "";
        if (evt instanceof LogEvent) {
            LogEvent le = (LogEvent)evt;
            tag = le.getSource();
        }

        writeLog(tag, evt.toString(), "INFO");
    }

    public final void onWarn(FiredEvent evt) {
        String tag = "";
        if (evt instanceof LogEvent) {
            LogEvent le = (LogEvent)evt;
            tag = le.getSource();
        }

        writeLog(tag, evt.toString(), "WARN");
    }

    public final void onError(FiredEvent evt) {
        String tag = "";
        if (evt instanceof LogEvent) {
            LogEvent le = (LogEvent)evt;
            tag = le.getSource();
        }

        writeLog(tag, evt.toString(), "ERROR");
    }

    public final void onDebug(FiredEvent evt) {
        String tag = "";
        if (evt instanceof LogEvent) {
            LogEvent le = (LogEvent)evt;
            tag = le.getSource();
        }

        writeLog(tag, evt.toString(), "DEBUG");
    }

    /**
     * The message is evt.toString(), so the written text is whatever FiredEvent's toString yields.
     */
    private void writeLog(String source, String msg, String level) {
        if (sink != null)
            sink.log(source, msg, level, logName);
    }

    public final void onProgress(FiredEvent evt) {
        String tag = "";
        if (evt instanceof LogEvent) {
            LogEvent le = (LogEvent)evt;
            tag = le.getSource();
        }

        writeLog(tag, evt.toString(), "ERROR");
    }

}
