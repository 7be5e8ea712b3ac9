/*
 * Wraps a stream so that close() does nothing, which lets code pass it on safely; only
 * closeStream() closes the underlying stream.
 */
package com.ixdaria.afc.cloud.restclient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class NonClosingInputStream extends FilterInputStream {
    public NonClosingInputStream (InputStream is) {
        super(is);
    }

    @Override
    public final void close() {}

    public final void closeStream() throws IOException {
        super.close();
    }
}
