/*
 * Orders files by last-modified time, oldest first, with equal times comparing as 0; CdpQueue
 * sorts its log files with it so the newest ends last.
 */
package com.ixdaria.obc.core.bset.file;

import java.io.File;
import java.util.Comparator;

final class FileModifiedComparator
implements Comparator
{
    FileModifiedComparator(CdpQueue cdpqueue)
    {
    }

    public final int compare(Object first, Object second)
    {
        File file = (File)first;
        File otherFile = (File)second;
        if (file.lastModified() < otherFile.lastModified())
            return -1;
        return file.lastModified() <= otherFile.lastModified() ? 0 : 1;
    }
}
