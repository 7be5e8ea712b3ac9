/*
 * Wraps a path string so lists can compare entries by exact, case-sensitive string equality;
 * toString returns the path.
 */
package com.ixdaria.obc.core.rset.file;

public final class PathEntry2
{
    private String path;

    public PathEntry2(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

    public boolean equals(Object anObject)
    {
        if (anObject == null)
            return false;

        if (!(anObject instanceof PathEntry2))
            return false;

        PathEntry2 pe = (PathEntry2) anObject;

        // Throws NullPointerException if this entry's path is null.
        return this.path.equals(pe.path);
    }

    public String toString()
    {
        return path;
    }
}
