/*
 * Pairs a file name with an alias and orders instances by name. The three-argument constructor
 * lets an alias point at an existing entry's name, and then takes over that entry's alias instead.
 */
package com.alrero.backup;

import java.util.Iterator;
import java.util.SortedSet;

public final class FilePath implements Comparable<Object> {
    private String name;
    private String alias;

    public FilePath(String name) {
        this.name = name;
        alias = name;
    }

    public FilePath(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public FilePath(String name, String alias, SortedSet<FilePath> existing) {
        this.name = name;
        this.alias = alias;
        // Only one level is followed. With an existing entry named B whose alias is C, new
        // FilePath(A, B, set) gets alias C.
        if (existing != null) {
            // resolve the alias through an existing entry of that name
            for (Iterator i = existing.iterator(); i.hasNext();) {
                FilePath e = (FilePath) i.next();
                if (e.name.equals(this.alias)) {
                    this.alias = e.alias;
                    break;
                }
            }

        }
    }

    public final String getName() {
        return name;
    }

    public final String getAlias() {
        return alias;
    }

    public final boolean equals(Object obj) {
        return toString().equals(obj.toString());
    }

    public final String toString() {
        return name;
    }

    /**
     * Ordering ignores case while equals does not, so a sorted set keeps only one of two names
     * that differ only in case; non-FilePath arguments compare as equal.
     */
    public final int compareTo(Object o) {
        if (o instanceof FilePath)
            return name.compareToIgnoreCase(((FilePath) o).name);
        else
            return 0;
    }
}
