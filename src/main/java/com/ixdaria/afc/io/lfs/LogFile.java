package com.ixdaria.afc.io.lfs;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

/**
 * Appends log records to a log file of the Logged File System. The file starts
 * with a header holding the record count and the next write offset.
 */
public final class LogFile implements LfsDebug {
    /** If the file is closed for log write operation. */
    private boolean closed = false;
    /** The log file. */
    private File file;

    /** The log file sequence no */
    private short seq;
    /** The number of log records in the log file */
    private long count;
    /** The current writing offset */
    private long offset;

    /** Random access file of log file */
    private BufferedRandomAccessFile raf;

    /**
     * Constructor
     * 
     * @param file
     *            the file stored in the disk
     * @param maxSize
     *            the maximum size of the file
     * @param config
     *            the lfs configuration (not used)
     * @param seq
     *            the sequence of the file
     */
    LogFile(File file, int maxSize, LfsFileAttributes config, short seq)
            throws EOFException, FileNotFoundException {
        this.file = file;
        this.maxSize = maxSize;
        this.seq = seq;

        if (!file.exists()) {
            File dir = file.getParentFile();
            if (dir != null) {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }					
            this.count = 0;
            // A new file starts right after the 16-byte header, which holds two longs: the count
            // and the offset.
            this.offset = 16;
            this.raf = new BufferedRandomAccessFile(file,"rw",15);
            this.raf.writeLong(this.count);
            this.raf.writeLong(this.offset);
        } else {
            this.raf = new BufferedRandomAccessFile(file,"rw",15);
            this.count = this.raf.readLong();
            this.offset = this.raf.readLong();
        }
    }

    /**
     * @return the log file
     */
    final File getFile() {
        return file;
    }

    private int maxSize;

    /**
     * Appends a record to the current log file and return whether successful or
     * not
     * 
     * @param r
     *            the record to be appended
     * @return false if the record does not fit into the log file
     * @throws IOException
     *             if the record cannot be written
     */
    final synchronized boolean append2(LogRecord r) throws IOException {
        int recSize = r.getSize();
        int recOffset = (int) this.offset;
        // The record must end before maxSize; a record ending exactly at maxSize is refused too.
        // Example: offset 16, size 40 and maxSize 56 gives false.
        if ((recOffset + recSize) >= this.maxSize)
            return false;
        this.raf.seek(this.offset);				
        r.writeTo(this.raf);				
        this.count += 1;
        // The header on disk is updated only in close(), so the count and offset in the file lag
        // behind until the file is closed.
        this.offset = this.raf.getFilePointer();

        if (debugEnabled) {
            System.out.println(
                    "[LogFile.log] '" + r.getName() + "'" +
                    " Type='" + Integer.toString(r.getType()) + "'" +
                    " Seq='0x" + Integer.toHexString((int) seq) + "'" +
                    " Offset='0x" + Integer.toHexString(recOffset) + "'");
        }
        return true;
    }

    /**
     * Writes the record count and the next write offset to the file header.
     */
    private synchronized void writeHeader() throws ClosedChannelException {
        // Flushes the buffered records before seeking back to rewrite the header.
        raf.flush2();
        raf.seek(0);
        this.raf.writeLong(this.count);			
        this.raf.writeLong(this.offset);
        
    }

    /**
     * close the current log file.
     */
    public final synchronized void close() {
        // Calling close() again does nothing, so the header is written only once.
        if (this.closed) return;

        // A channel that is already closed is ignored here, so closing still goes on and marks the
        // file closed.
        try {
        	writeHeader();
        }
        catch (ClosedChannelException ex) {
        }
        try {
        	// keeps the catch clause below legal for the compiler: close() passes on I/O errors
        	// without declaring them
        	if (false) {
        		throw (ClosedChannelException) null;
        	}
        	this.raf.close();
        }
        catch (ClosedChannelException ex) {
        }

        this.closed = true;
    }
}
