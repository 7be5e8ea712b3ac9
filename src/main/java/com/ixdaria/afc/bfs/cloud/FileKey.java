/*
 * Wraps a File so it can act as a hash key or be sorted. Equality, hash code and ordering all use
 * the absolute path, so two keys for the same absolute path are equal and hash alike.
 */
package com.ixdaria.afc.bfs.cloud;

import java.io.File;

final class FileKey implements Comparable
{
    /**
     * These flags are volatile so that a value set on one thread is seen on others.
     */
    volatile boolean _failed = false;
    volatile boolean _done = false;

    final File _file;

    FileKey(File file)
    {
        super();

        this._file = file;
    }

    @Override
    public final boolean equals(Object o)
    {
        if (o instanceof FileKey)
        {
            FileKey bk = (FileKey)o;

            if (comparePath(bk) == 0)
                return true;
        }

        return false;
    }

    @Override
    public final int hashCode()
    {
        return _file.getAbsolutePath().hashCode();
    }

    /**
     * Compares by absolute path.
     */
    private int comparePath(FileKey bk)
    {
        // A null argument makes this key compare as the smaller one.
        if(bk == null)
            return -1;

        String sSrcPath = _file.getAbsolutePath();
        String sTrgPath = bk._file.getAbsolutePath();

        return (sSrcPath.compareTo(sTrgPath));
    }

    public final int compareTo(Object obj)
    {
        // Passing an object that is not a FileKey throws ClassCastException.
        return comparePath((FileKey)obj);
    }
}
