/*
 * Writes a file through the encrypted-file calls by handing bytes to a worker thread. Writes go
 * into a BlockBuffer, and the worker drains the buffer's input side into the native write call,
 * then closes the handle and sets finished. close closes the buffer so the worker sees end of
 * input, then waits for finished before returning.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.WindowsRegistryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EfsOutputStream
 extends java.io.OutputStream
{
    static WindowsRegistryUtil windowsUtil = null;
    long handle = -1;
    private BlockBuffer pipe = null;
    InputStream input = null;
    boolean finished = false;

    public static OutputStream open(String path)
     throws IOException
    {
        return openMode(path, false);
    }

    public static OutputStream openMode(String path, boolean append)
     throws IOException
    {
        return new EfsOutputStream(path, append);
    }

    static {
        if(WindowsRegistryUtil.supported) {
            windowsUtil = new WindowsRegistryUtil();
        }
    }

    /**
     * The worker field is assigned before this body runs, so the thread is started with a non-null
     * runnable.
     */
    private EfsOutputStream(String path, boolean append)
     throws IOException
    {
        try {
            if(windowsUtil == null) {
                throw new IOException("WindowsUtil not found");
            }

            // open flags: 1 = write, 3 = append
            handle = windowsUtil.openEncryptFile(path,
             (append) ? 3 : 1);
            pipe = new BlockBuffer();
            input = pipe.getInputStream();

            Thread run = new Thread(worker, "EFS Write");
            run.start();
        } catch(UnsatisfiedLinkError e) { /* supress exception message */ }
    }

    private Runnable worker = new Runnable() {
        public final void run() {
            try {
                try {
                    if(handle != -1) {
                        windowsUtil.writeEncryptFile(handle, input);
                    }
                } finally {
                    if(input != null) {
                        input.close();
                    }

                    if(windowsUtil != null) {
                        windowsUtil.closeEncryptFile(handle);
                    }
                    handle = -1;
                    finished = true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    public final void write(int b) throws IOException
    {
        byte[] bytes = new byte[1];
        // Keeps only the low eight bits of b, as OutputStream requires for single-byte writes.
        bytes[0] = (byte)(b & 0xFF);
        pipe.write(bytes);
    }

    public final void write(byte[] b) throws IOException
    {
        pipe.write(b, 0, b.length);
    }

    public final void write(byte[] b, int off, int len) throws IOException
    {
        pipe.write(b, off, len);
    }

    public final void close()
    {
        if(pipe != null) {
            pipe.close();

            // wait for the writer thread to finish
            while(!finished) {
                SignalGate gate = new SignalGate();
                gate.await(500);
            }
        }
    }
}
