/*
 * Holds a name, an arbitrary value and a type string, created only through the static factory of;
 * the fields are set once in the constructor and exposed by getters only.
 */
package com.alrero.backup;

public final class NameValueEntry {

    private String name;
    private Object value;
    private String type;

    public static NameValueEntry of(String name, Object value, String type) {
        return new NameValueEntry(name, value, type);
    }

    private NameValueEntry(String name, Object value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public final Object getValue() {
        return this.value;
    }

    public final String getName() {
        return this.name;
    }

    public final String getType() {
        return this.type;
    }
}
