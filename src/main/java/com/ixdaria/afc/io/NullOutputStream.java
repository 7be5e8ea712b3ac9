/*
 * Discards every byte written, and flush and close do nothing, so it serves as an output sink that
 * keeps nothing.
 */
package com.ixdaria.afc.io;

import java.io.OutputStream;

public final class NullOutputStream
 extends OutputStream
{
    public final void write(int b) { }

    public final void write(byte[] b) { }

    public final void write(byte[] b, int off, int len) { }

    public final void flush() { }

    public final void close() { }
}
