/*
 * A Vector of PathEntry2 items that grows 100 elements at a time; contains matches entries by path
 * equality.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.Vector;

public final class PathList3 extends Vector
{
    public PathList3(int capacity, int capacityIncrement)
    {
        super(capacity, 100);
    }

    public void addPath(String path)
    {
        addElement(new PathEntry2(path));
    }

    public boolean contains(Object obj)
    {
        if (obj == null)
            return false;

        // Plain strings never match, so contains("a") is false even after addPath("a"); pass a
        // PathEntry2 instead.
        if (!(obj instanceof PathEntry2))
            return false;

        for (int i = 0; i < this.size(); i++)
        {
            if (obj.equals((PathEntry2) this.get(i)))
                return true;
        }

        return false;
    }
}
