/*
 * Mutable holder that EventDispatcher.fireMessage fills and wraps in a FiredEvent.
 */
package com.alrero.backup;

public final class StringEventData {
    public String name;
    public String value;
    public int code;
}
