/*
 * Groups two sorted sets of FileEntry objects with a map from names to entries, and can produce a
 * deep copy. The constructor and getters hand out the caller's own collections without copying.
 * copy() rebuilds each non-null collection from the entries' own copy() results.
 */
package com.alrero.backup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public final class DiskSetBundle {
    private SortedSet<FileEntry>      primary;
    private SortedSet<FileEntry>      secondary;
    private Map<String, FileEntry>    byName;

    public DiskSetBundle(SortedSet<FileEntry> p, SortedSet<FileEntry> s, Map<String, FileEntry> byName) {
        primary = null;
        secondary = null;
        this.byName = null;
        primary = p;
        secondary = s;
        this.byName = byName;
    }

    public final SortedSet<FileEntry> getPrimary() {
        return primary;
    }

    public final SortedSet<FileEntry> getSecondary() {
        return secondary;
    }

    public final Map<String, FileEntry> getByName() {
        return byName;
    }

    /**
     * Each collection is rebuilt on its own, so copy() is called once for every collection that
     * holds an entry, and null collections stay null. The new sets use natural ordering even if
     * the source sets had a comparator.
     */
    public final DiskSetBundle copy() {
        SortedSet primary = null, secondary = null;
        Map byName = null;
        if (this.primary != null) {
            primary = new TreeSet();
            for (Iterator i = this.primary.iterator(); i.hasNext();)
                primary.add(((FileEntry) i.next()).copy());

        }
        if (this.secondary != null) {
            secondary = new TreeSet();
            for (Iterator i = this.secondary.iterator(); i.hasNext();)
                secondary.add(((FileEntry) i.next()).copy());

        }
        if (this.byName != null) {
            byName = new HashMap();
            for (Iterator i = this.byName.entrySet().iterator(); i.hasNext();) {
                java.util.Map.Entry f = (java.util.Map.Entry) i.next();
                byName.put(f.getKey(), ((FileEntry) f.getValue()).copy());
            }

        }
        return new DiskSetBundle(primary, secondary, byName);
    }

    /**
     * Returns the deep copy from copy(), without Cloneable or super.clone.
     */
    public final Object clone() {
        return copy();
    }
}
