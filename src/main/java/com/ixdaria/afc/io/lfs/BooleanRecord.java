/*
 * Log record that appends one boolean value after the common LogRecord fields and reports type
 * code 20.
 */
package com.ixdaria.afc.io.lfs;

import java.io.IOException;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

final class BooleanRecord extends LogRecord {

    private boolean val;

    public BooleanRecord(long seq, long time, String path, boolean val) {
        super(seq, time, path);
        this.val = val;
    }

    @Override
    final int getSize() {
        // Adds one byte for the boolean that writeTo writes after the base fields.
        return (super.getSize() + 1);
    }

    @Override
    final byte getType() {
        return (20);
    }

    @Override
    public final void writeTo(BufferedRandomAccessFile out)
            throws IOException {
        super.writeTo(out);
        out.writeBoolean(this.val);
    }
}
