/*
 * Streams CdpRecord entries from a sorted list of CDP log files, one file at a time. hasNext loads
 * the next file fully into memory once the current one is drained, optionally deleting the drained
 * file, and stops at the first file modified after the cutoff. next hands out records from that
 * in-memory list.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.io.BackupInputStream;
import com.ixdaria.afc.util.FileUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

final class CdpQueueIterator
implements Iterator
{
    private int index;
    private final boolean deleteConsumed;
    private final File files[];
    private Iterator<CdpRecord> records;
    private final long cutoffTime;

    CdpQueueIterator(CdpQueue cdpqueue, boolean deleteConsumed, File files[], long cutoffTime)
    {
        this.deleteConsumed = deleteConsumed;
        this.files = files;
        this.cutoffTime = cutoffTime;
        index = 0;
        records = null;
    }

    public final boolean hasNext()
    {
        try {
            if (records == null || !records.hasNext())
            {
                // The previous file is deleted only after all its records were returned, and only
                // once some file has been loaded.
                if (deleteConsumed && records != null)
                    FileUtil.delete(files[index - 1]);
                // Address the files before cutoff time one by one
                if (index == files.length)
                    return false;

                long file_mod_time = files[index].lastModified();
                // Files come sorted oldest first, so the first one newer than the cutoff ends
                // iteration, and it and all later files stay on disk.
                if (file_mod_time > cutoffTime)
                    return false;

                // Read all CdpRecords of the current file
                LinkedList<CdpRecord> records = new LinkedList<CdpRecord>();
                InputStream is = BackupInputStream.open(files[index++].getPath(), false);
                try
                {
                    DataInputStream dis = new DataInputStream(is);
                    try
                    {
                        // Each record is a type byte followed by two modified-UTF strings. Reading
                        // ends at the EOFException, which also drops a truncated trailing record.
                        while (true)
                        {
                            byte type = dis.readByte();
                            String key = dis.readUTF();
                            String value = dis.readUTF();
                            records.add(new CdpRecord(type, key, value));
                        }
                    } catch (EOFException eofexception)
                    {
                        dis.close();
                    } catch (Throwable throwable)
                    {
                        dis.close();
                        throw throwable;
                    }
                } finally
                { is.close(); }
                this.records = records.iterator();
            }

            if (this.records.hasNext())
                return true;

            // A file with no records leads here; the recursion moves to the next file and deletes
            // the empty one.
            return hasNext();

        } catch (IOException ioexception)
        {
            throw new RuntimeException("[Iterator] Failed to list CDP queue row.", ioexception);
        }
    }

    public final void remove()
    {
        this.records.remove();
    }

    public final Object next()
    {
        // Only hasNext loads records, so call it first; each returned record is also removed from
        // the in-memory list.
        CdpRecord record = this.records.next();
        this.records.remove();
        return record;
    }
}
