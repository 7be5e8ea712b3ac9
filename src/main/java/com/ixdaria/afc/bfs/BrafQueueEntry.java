package com.ixdaria.afc.bfs;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

public final class BrafQueueEntry {
    /**
     * Casts null and dereferences it, so calling this always throws NullPointerException.
     */
    public final String toString() {
        return "[BrafQueueEntry braf='" + ((BufferedRandomAccessFile) null).getFile().getPath() + "'"
            + " byType=0" + "]";
    }
}
