package com.ixdaria.afc.bfs.cloud;

import java.io.File;

/**
 * Compares and hashes by absolute path, so two File objects for the same path are equal keys.
 */
final class FileKey implements Comparable
{
    volatile boolean pending = false;
    volatile boolean finished = false;

    final File file;

    private FileKey(File file)
    {
        super();

        this.file = file;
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
        return file.getAbsolutePath().hashCode();
    }

    /**
     * Compares by absolute path.
     */
    private int comparePath(FileKey bk)
    {
        // A null argument sorts after this key.
        if(bk == null)
            return -1;

        String sSrcPath = file.getAbsolutePath();
        String sTrgPath = bk.file.getAbsolutePath();

        return (sSrcPath.compareTo(sTrgPath));
    }

    public final int compareTo(Object obj)
    {
        return comparePath((FileKey)obj);
    }
}
