/*
 * Groups six string fields for one path entry, each empty by default; the copy constructor copies
 * all six references from another record into a new one.
 */
package com.ixdaria.afc.bfs;

final class PathRecord
{
    String name = "", path = "", key = "", url = "", source = "", note = "";

    public PathRecord() {}

    public PathRecord(PathRecord rec)
    {
        this(rec.name, rec.path, rec.key, rec.url, rec.source, rec.note);
    }

    public PathRecord(String name, String path, String key, String url, String source, String note)
    {
        this.name = name;
        this.path = path;
        this.key = key;
        this.url = url;
        this.source = source;
        this.note = note;
    }
}
