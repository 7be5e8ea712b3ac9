/*
 * Keeps report records in a 200-entry in-memory cache. On expiry it writes out dirty entries and
 * checks the others by age. Subclasses supply the log name used to tag debug messages. flushCache
 * runs expireEntries before flush, so dirty records are written first.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class CachedReport extends AbstractRecordFile {

    // in-memory cache of records, keyed by record key
    private LruCache cache = new DefaultCache(200);

    protected EventLogger logger;

    private static ObcRes resource = ProjectInfo.getResource();

    public CachedReport(File backupHome, String name, EventLogger _logger) {
        super(60000L, 1024, "UTF-8", null);

        File systemHome = BackupSetActions.resolveChildFile(backupHome, "system");
        new File(systemHome, "RoutineJob");

        logger = _logger;
    }

    public abstract String getLogName();

    /**
     * Iterates while holding the cache's lock, so other code synchronized on the cache waits until
     * the pass ends. A dirty entry is written with writeRecord and its flag cleared. Otherwise the
     * entry's age is compared with 3 days, which is 1000 × 60 × 60 × 24 × 3 = 259,200,000 ms.
     */
    public final void expireEntries() {
        synchronized (cache) {
            Set es = cache.entrySet();

            for (Iterator it = es.iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry)it.next();
                String key = (String)e.getKey();
                CacheEntry4 value = (CacheEntry4)e.getValue();

                if (value.isDirty()) {
                    if (DebugFlags.debug) logger.dispatchDebug(getLogName() + ".preFlush", resource.getMessage("REPORT_REMOVE_REC_AFTER_UPDATE", key));

                    writeRecord(value);
                    value.clearDirty(false);
                    cache.get(key);
                }
                else if (System.currentTimeMillis() - value.getLastUpdate() > 1000L * 60L * 60L * 24L * 3L) { //remove after 3 days
                    if (DebugFlags.debug) logger.dispatchDebug(getLogName() + ".preFlush", resource.getMessage("REPORT_REMOVE_REC_AFTER_TIMEOUT", key));

                    cache.get(key);
                }
            }
        }
    }

    public final void flushCache() {
        expireEntries();
        flush();
    }

}
