/*
 * Wraps an iterator of backup entries and yields only those worth listing. hasNext pulls ahead
 * from the underlying iterator, drops block-catalog entries and entries not in the index, applies
 * the optional name filter, and caches the first entry that passes. nextFile hands that cached
 * entry out after stamping it with the file system's root path, file system and canonical path.
 * hasNext may be called any number of times, each nextFile consumes one cached entry, and remove
 * acts only while nothing has been read ahead.
 */
package com.ixdaria.afc.bfs;

import java.util.Iterator;

public class BackupFileIterator<T extends BackupFile> implements Iterator
{
    private Iterator<T> underlying;
    private T cachedNext = null;
    /**
     * True from the moment hasNext pulls an entry from underlying until nextFile hands it out;
     * remove refuses to act while it is set.
     */
    private boolean readAhead = false;
    private T lastReturned = null;
    private boolean closed = false;

    private FileSystemAccess fileSystem = null;
    private NameFilter filter = null;
    /**
     * Both public constructors pass true, so block-catalog entries are always skipped when the
     * iterator is built through them.
     */
    private boolean skipBlockCatalog = true;

    public BackupFileIterator(Iterator<T> itr, FileSystemAccess fs)
    {
        this(itr, fs, null, true);
    }

    public BackupFileIterator(Iterator<T> itr, FileSystemAccess fs, NameFilter ff)
    {
        this(itr, fs, ff, true);
    }

    private BackupFileIterator(Iterator<T> itr, FileSystemAccess fs, NameFilter ff, boolean skipBlockCatalog)
    {
        underlying = itr;
        fileSystem = fs;
        filter = ff;
        this.skipBlockCatalog = skipBlockCatalog;
    }

    public boolean hasNext()
    {
        // Throws when isReady() returns false; the message calls the file system invalid in that
        // state.
        if (fileSystem != null && !fileSystem.isReady()) {
            throw new RuntimeException("[BackupFileIterator.hasNext]" + fileSystem.toString() + " is invalid");
        }

        // A cached entry means an earlier call already found the next match, so repeated hasNext
        // calls do not advance underlying.
        if (cachedNext != null)
            return true;

        boolean found = false;
        while(!found) {
            T f;
            try {
                if (underlying.hasNext()) {
                    f = underlying.next();
                    readAhead = true;
                } else
                    break;
            }
            catch(Throwable t) {
                // resolvePath is called with this method's tag before the failure is rethrown,
                // wrapped together with this iterator's state from toString.
                if (fileSystem != null)
                    fileSystem.resolvePath("[BackupFileIterator.hasNext]");
                throw new RuntimeException("[BackupFileIterator.hasNext] Throwable=" + t.getMessage() + ". " + toString(), t);
            }

            if (skipBlockCatalog && f.isBlockCatalog()) {
                continue;
            }

            // Entries outside the index are skipped, as block catalogs are above; the filter
            // decides the rest, and a null filter accepts every remaining entry.
            if (f.isInIndex() == false) {
                continue;
            }

            if (filter == null || filter.accept(f)) {
                found = true;
                cachedNext = f;
            }
        }

        // False only when underlying runs out before any entry passes.
        return found;
    }

    public T nextFile()
    {
        if (fileSystem != null && !fileSystem.isReady()) {
            throw new RuntimeException("[BackupFileIterator.next]" + fileSystem.toString() + " is invalid");
        }

        // hasNext repeats the readiness check and fills cachedNext; clearing cachedNext and
        // readAhead here lets the next call pull a fresh entry and lets remove act again.
        if (hasNext()) {
            lastReturned = cachedNext;
            cachedNext = null;
            readAhead = false;
            if (fileSystem != null) {
                lastReturned.setBSetPath(fileSystem.getRootPath());
                lastReturned.setLFS(fileSystem.getFileSystem());
            }
            // The canonical path is copied from the entry's full path whether or not a file system
            // is attached.
            lastReturned.setCanonicalPath(lastReturned.getFullPath());
            return lastReturned;
        }
        // Exhaustion yields null rather than NoSuchElementException, so callers must test for null
        // or call hasNext first.
        return null;
    }

    /**
     * Acts on the underlying iterator, so it cannot remove the last returned entry once another
     * entry has been read ahead by hasNext; it throws IllegalStateException in that case.
     */
    public void remove()
    {
        if (readAhead)
            throw new IllegalStateException("[BackupFileIterator.remove] an entry has already been read ahead");
        underlying.remove();
    }

    public Object next()
    {
        return nextFile();
    }

	@Override
	public String toString() {
		return "[BackupFileIterator.toString] bfCachedNext=" + cachedNext 
		          + " bfLastReturn=" + (lastReturned == null ? "null" : lastReturned.toString())
		       + " bClose=" + closed
		       + " bfs=" + (fileSystem == null ? "null" : fileSystem.toString())
		       + " itr=" + (underlying == null ? "null" : underlying.toString())
		       + " ff="  + (filter == null ? "null" : filter.toString())
		       ;
	}
}
