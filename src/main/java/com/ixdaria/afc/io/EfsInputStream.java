/*
 * Reads a file through the encrypted-file calls of WindowsRegistryUtil, whose helper is created
 * only where it reports support. The constructor opens the file and starts a background thread
 * that pushes the file's contents into a BlockBuffer; the read methods pull from that buffer's
 * input side. When the thread finishes it closes the buffer, ending the reader's stream, and
 * closes the file handle.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class EfsInputStream
 extends InputStream
{
    static WindowsRegistryUtil windowsUtil = null;

    /**
     * -1 means no open handle; the thread skips reading when it sees it and resets it after
     * closing.
     */
    long position = -1;
    BlockBuffer pipe = null;
    private InputStream input = null;

    public static InputStream open(String path) throws IOException
    {
        return new EfsInputStream(path);
    }

    static {
        if(WindowsRegistryUtil.supported) {
            windowsUtil = new WindowsRegistryUtil();
        }
    }

    private EfsInputStream(String path) throws IOException
    {
        // A missing file fails here, before any native call or thread is started.
        if(!FileUtil.exists(new File(path))) {
            throw new FileNotFoundException(path);
        }

        try {
            if(windowsUtil == null) {
                throw new IOException("WindowsUtil not found");
            }

            pipe     = new BlockBuffer();
            input    = pipe.getInputStream();
            position = windowsUtil.openEncryptFile(path, 0);
            Thread run = new Thread(reader, "EFS Read");

            run.start();
        } catch(UnsatisfiedLinkError e) {
            if(pipe != null) {
                pipe.close();
            }
            IOException ioe = new IOException(e.toString());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Instance initialisers run before the constructor body, so this field is set when the
     * constructor starts the thread.
     */
    private Runnable reader = new Runnable() {
        public final void run() {
            try {
                try {
                    if(position != -1) {
                        windowsUtil.readEncryptFile(position, pipe);
                    }
                } finally {
                    // Closing the pipe in finally lets a blocked reader see end of stream even if
                    // the native read throws.
                    if(pipe != null) {
                        pipe.close();
                    }

                    if(windowsUtil != null) {
                        windowsUtil.closeEncryptFile(position);
                        position = -1;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    public final int read() throws IOException
    {
        byte[] bytes = new byte[1];
        int n = input.read(bytes, 0, 1);
        // Masks to 0..255 so a byte of 0xFF is not mistaken for the -1 end-of-stream value.
        return (n == -1) ? -1 : (bytes[0] & 0xFF);
    }

    public final int read(byte[]b) throws IOException
    {
        return input.read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        return input.read(b, off, len);
    }

    public final void close() throws IOException
    {
        if(input != null) {
            input.close();
        }
    }

    /**
     * Acts on the shared static helper, so it reaches every stream of this class rather than one
     * instance.
     */
    public static void interruptReads()
    {
        if(windowsUtil != null) {
            windowsUtil.interruptEncryptFile();
        }
    }
}
