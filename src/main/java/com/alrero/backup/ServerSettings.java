/*
 * Wraps one setting string, stored with surrounding whitespace removed.
 */
package com.alrero.backup;

public final class ServerSettings {
    private String value;

    public ServerSettings(String c, String p, String v, String k, boolean generate) {
        // A null argument makes trim throw NullPointerException.
        value = c.trim();
        p = p.trim();
        v = v.trim();
        k = k.trim();
    }

    public final String getValue() {
        return value;
    }
}
