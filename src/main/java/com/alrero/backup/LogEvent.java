/*
 * Event carrying two optional strings, a tag and a source. The 2-argument constructor leaves both
 * null. The 3-argument constructor sets only the source and gives an empty tag. The 4-argument
 * constructor sets both.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;

public final class LogEvent extends FiredEvent {

    private String tag;
    private String source;

    public LogEvent(EventSource src, Object obj) {
        super(src, obj);
    }

    public LogEvent(EventSource src, Object obj, String source) {
        super(src, obj);
        this.source = source;
        tag = "";
    }

    public LogEvent(EventSource src, Object obj, String tag, String source) {
        super(src, obj);
        this.tag = tag;
        this.source = source;
    }

    public final String getTag() {
        return tag;
    }

    public final String getSource() {
        return source;
    }
}
