/*
 * Abstract base for cached records that expose a dirty flag and a last-update time.
 */
package com.alrero.backup;

public abstract class CacheEntry4 implements RecordEntry {
    protected long lastUpdate = 0;

    public abstract boolean isDirty();

    public abstract long getLastUpdate();

    public abstract void clearDirty(boolean b);
}
