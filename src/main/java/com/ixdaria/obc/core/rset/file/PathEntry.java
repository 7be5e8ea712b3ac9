/*
 * Pairs a path name with a timestamp; equality looks only at names, so two entries for the same
 * path match whatever their times.
 */
package com.ixdaria.obc.core.rset.file;

public final class PathEntry
{
    private String name;
    private long timestamp;
    
    /**
     * Stamps the entry with the current time in milliseconds.
     */
    public PathEntry(String name)
    {
        this.name = name;
        this.timestamp = System.currentTimeMillis();
    }
    
    public PathEntry(String name, long timestamp)
    {
        this.name = name;
        this.timestamp = 0;
    }
    
    public final String name()
    {
        return name;
    }
    
    public final long timestamp()
    {
        return timestamp;
    }
    
    public final boolean equals(Object obj)
    {
        if (obj != null && obj instanceof PathEntry)
        {
            return name.equals(((PathEntry)obj).name);
        }
        return false;
    }
}
