package com.ixdaria.afc.io.lfs;

import java.io.IOException;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

final class ByteLongRecord extends LogRecord {

    private byte flag;

    private long val;

    private long val2;

    /**
     * Constructor
     * 
     * @param seq
     *            the opeartion sequnce
     * @param time
     *            the operation time wheh the log is added
     * @param path
     *            the relative path of the changing file
     * @param val
     *            the first value of the record
     * @param flag
     *            the flag for the record
     * @param val2
     *            the second value of the record
     */
    public ByteLongRecord(long seq, long time, String path, long val, byte flag, long val2) {
        super(seq, time, path);
        this.val = val;
        this.flag = flag;
        this.val2 = val2;
    }

    @Override
    final byte getType() {
        // Type code written as the second byte of the record.
        return (23);
    }

    /**
     * get the size of the log record
     * 
     * @return the size in bytes
     */
    @Override
    final int getSize() {
        // The base size plus the fields written below: a long (8), a byte (1) and a long (8).
        return (super.getSize() + 8 + 1 + 8);
    }

    @Override
    final void writeTo(BufferedRandomAccessFile out)
            throws IOException {
        super.writeTo(out);
        out.writeLong(this.val);
        out.writeByte(this.flag);
        out.writeLong(this.val2);
    }
}
