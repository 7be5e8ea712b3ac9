/*
 * Base log record: writeTo writes a fixed byte, the type code, sequence, time and path; subclasses
 * call it first, append their own fields and add those bytes to getSize.
 */
package com.ixdaria.afc.io.lfs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

public abstract class LogRecord {

    private long seq;
    private String path;
    private long time;

    abstract byte getType();

    final String getName() {
        return (this.path);
    }

    /**
     * Returns the size of the record in bytes.
     * 
     * @return the size of the record
     */
    int getSize() {
        try {
            // 20 is the two single bytes and two longs (18) plus 2, with the path measured in
            // UTF-8 bytes.
            return 20 + path.getBytes("UTF8").length;
        }
        catch (UnsupportedEncodingException e) {
            return 20 + path.getBytes().length;
        }
    }

    LogRecord(long seq, long time, String path) {
        this.seq = seq;
        this.time = time;
        this.path = path;
    }

    void writeTo(BufferedRandomAccessFile out) throws IOException {
        out.writeByte(85);
        out.writeByte(this.getType());
        out.writeLong(this.seq);
        out.writeLong(this.time);
        out.writeUTF(this.path);
    }
}
