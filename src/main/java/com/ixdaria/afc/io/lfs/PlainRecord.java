/*
 * Log record holding only the common LogRecord fields with type code 2; its size is the base size,
 * as nothing is appended.
 */
package com.ixdaria.afc.io.lfs;

import java.io.IOException;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

final class PlainRecord extends LogRecord {
    public PlainRecord(long seq, long time, String path) {
        super(seq, time, path);
    }
    @Override
    final byte getType() {
        return (2);
    }
    @Override
    final void writeTo(BufferedRandomAccessFile out) throws IOException {
        super.writeTo(out);
    }
}
