package com.ixdaria.afc.bfs;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

public final class BrafQueueEntry {
    /**
     * Describes this entry; it holds no file, so the path is reported as null.
     */
    public final String toString() {
        BufferedRandomAccessFile braf = null;
        return "[BrafQueueEntry braf='" + (braf == null ? null : braf.getFile().getPath()) + "'"
            + " byType=0" + "]";
    }
}
