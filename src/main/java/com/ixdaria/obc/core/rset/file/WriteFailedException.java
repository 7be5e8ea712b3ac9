package com.ixdaria.obc.core.rset.file;

import java.io.IOException;

/**
 * Exception to wrap IOException encountered while writing to target output stream,
 * so that it is not retried like a download failure.
 */
public final class WriteFailedException extends IOException
{
    /**
     * Constructs this object.
     * @param message A descriptive message.
     */
    public WriteFailedException(String message)
    {
        super(message);
    }
}
