/*
 * Chains a list of backup file iterators, reading each to its end before moving on to the next
 * non-null one. hasNext moves current on when it is exhausted, so callers must call hasNext before
 * each next; nextFile only asks the current iterator and returns null once that runs out.
 */
package com.ixdaria.afc.bfs;

import java.util.ArrayList;
import java.util.Iterator;

public final class CombinedBackupFileIterator extends BackupFileIterator
{
    private ArrayList iterators;
    private BackupFileIterator current;

    public CombinedBackupFileIterator(ArrayList iterators)
    {
        // The superclass gets no underlying iterator, file system or filter; every superclass
        // method that would use them is overridden here.
        super(null, null, null);
        this.iterators = iterators;
        for (Iterator itr = iterators.iterator(); itr.hasNext();) {
            BackupFileIterator i = (BackupFileIterator) itr.next();
            if (i != null) {
                current = i;
                break;
            }
        }
    }

    public final boolean hasNext()
    {
        try {
            if (current == null)
                return false;

            boolean hasNext = current.hasNext();
            if (hasNext)
                return true;
            // Null slots are skipped, and recursing on the newly chosen iterator lets an empty one
            // pass the search on to the one after it.
            for (int i = iterators.indexOf(current) + 1; i < iterators.size(); i++) {
                BackupFileIterator itr = (BackupFileIterator) iterators.get(i);
                if (itr != null) {
                    current = itr;
                    return hasNext();
                }
            }
            return false;
        }
        catch(Throwable t) {
            throw new RuntimeException("[BackupFileIterator.Combined.hasNext] Throwable=" + t.getMessage() + ". " + toString(), t);
        }
    }

    public final BackupFile nextFile()
    {
        if (current == null) {
            return null;
        } else {
            return current.nextFile();
        }
    }

    public final void remove()
    {
        throw new RuntimeException("[BackupFileIterator.Combined.remove] This method should never be called");
    }

    public final Object next()
    {
        return nextFile();
    }

	@Override
	public final String toString() {
		return "[BackupFileIterator.Combined.toString] bfCurrentItr=" + current;
	}
}
