/*
 * A Vector of StringPair items that grows 100 at a time; contains scans every element and matches
 * only StringPair arguments whose two strings both equal an element's.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.Vector;

public final class StringPairList extends Vector
{
    public StringPairList(int capacity, int capacityIncrement)
    {
        super(capacity, 100);
    }

    public void addPair(String s1, String s2)
    {
        this.addElement(new StringPair(s1, s2));
    }

    public boolean contains(Object obj)
    {
        if (obj == null)
            return false;

        // A bare String never matches, even one equal to some pair's first value.
        if (!(obj instanceof StringPair))
            return false;

        for (int i = 0; i < this.size(); i++)
        {
            if (obj.equals((StringPair) this.get(i)))
                return true;
        }

        return false;
    }
}
