/*
 * Holds two strings that are compared together: two pairs are equal only when both their first and
 * their second strings are equal. toString shows only the first string, so pairs that differ only
 * in the second print the same.
 */
package com.ixdaria.obc.core.rset.file;

public final class StringPair
{
    private String first;

    private String second;

    public StringPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }

    public String getFirst()
    {
        return this.first;
    }

    public String getSecond()
    {
        return this.second;
    }

    public boolean equals(Object anObject)
    {
        if (anObject == null)
        {
            return false;
        }

        if (!(anObject instanceof StringPair))
        {
            return false;
        }

        StringPair b = (StringPair) anObject;

        // This pair's fields must be non-null, or equals throws.
        return this.first.equals(b.first) && this.second.equals(b.second);
    }

    public String toString()
    {
        return first;
    }
}
