/*
 * Locates the numbered CDP log files in a backup set's temp folder. The constructor numbers the
 * next log file one past the newest existing one. recordIterator hands the same list, sorted by
 * modification time, to a CdpQueueIterator that reads the files oldest first and deletes them.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

public final class CdpQueue
{
    private volatile File logFile;
    private volatile int sequence;
    private ByteArrayOutputStream buffer;
    private final File tempFolder;

    public CdpQueue(BackupSet backupSet, AbstractDestination destination)
    {
        // The buffer starts with 0x500000 bytes (5 MiB) of capacity.
        buffer = new ByteArrayOutputStream(0x500000);
        DataOutputStream dataoutputstream = new DataOutputStream(buffer);
        // The path passed in is the set's working directory joined with its ID;
        // getRelativeTempFolder turns it into the folder for this destination.
        String relativeTempFolder = backupSet.getRelativeTempFolder(destination, new File(backupSet.getWorkingDir(), backupSet.getID()).getPath());
        tempFolder = new File(relativeTempFolder);
        File[] files;
        if ((files = listLogFiles()) == null || files.length == 0)
        {
            sequence = 0;
        } else
        {
            // continue numbering after the newest log file
            String name;
            // Files are sorted by modification time, so this is the most recently written file,
            // not necessarily the highest number.
            name = files[files.length - 1].getName();
            name = StringUtil.removePrefix(name, "cdp");
            name = StringUtil.removeSuffix(name, ".log");
            // Masking to 24 bits wraps the counter: after cdpffffff.log the next file is numbered
            // 0.
            sequence = (Integer.parseInt(name, 16) + 1) & 0xffffff;
        }
        // pad the hex sequence to six digits
        String hex;
        // Example: sequence 26 gives "1a", falls in the <=255 branch and becomes "00001a", so the
        // file is cdp00001a.log.
        if (sequence <= 15)
        {
            hex = (new StringBuffer("00000")).append(Integer.toHexString(sequence & 0xffffff)).toString();
        } else
        if (sequence <= 255)
        {
            hex = (new StringBuffer("0000")).append(Integer.toHexString(sequence & 0xffffff)).toString();
        } else
        if (sequence <= 4095)
        {
            hex = (new StringBuffer("000")).append(Integer.toHexString(sequence & 0xffffff)).toString();
        } else
        if (sequence <= 65535)
        {
            hex = (new StringBuffer("00")).append(Integer.toHexString(sequence & 0xffffff)).toString();
        } else
        if (sequence <= 1048575)
        {
            hex = (new StringBuffer("0")).append(Integer.toHexString(sequence & 0xffffff)).toString();
        } else
        {
            hex = Integer.toHexString(sequence & 0xffffff);
        }
        logFile = new File(tempFolder, (new StringBuffer("cdp")).append(hex).append(".log").toString());
    }
    
    public final Iterator<CdpRecord> recordIterator(long cutoffTime, boolean flag)
    {
        File files[] = listLogFiles();
        if (files == null)
        {
            files = new File[0];
        }
        // Passing true makes the iterator delete each log file once all its records have been
        // read.
        return new CdpQueueIterator(this, true, files, cutoffTime);
    }

    private File[] listLogFiles()
    {
        File files[];
        // null means the folder is missing or could not be listed, so callers must check for it.
        if ((files = tempFolder.listFiles(new CdpLogFileFilter(this))) == null)
        {
            return null;
        } else
        {
            Arrays.sort(files, new FileModifiedComparator(this));
            return files;
        }
    }
}
