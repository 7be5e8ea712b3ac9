package com.ixdaria.ani.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process started through the native Windows library, which fills in its streams and handle.
 */
public class WinProcess extends Process
{
	private long handle;
	private OutputStream stdin;
	private InputStream stdout;
	private InputStream stderr;

	public WinProcess(long handle, OutputStream stdin, InputStream stdout, InputStream stderr)
	{
		this.handle = handle;
		this.stdin = stdin;
		this.stdout = stdout;
		this.stderr = stderr;
	}

	public OutputStream getOutputStream()
	{
		return stdin;
	}

	public InputStream getInputStream()
	{
		return stdout;
	}

	public InputStream getErrorStream()
	{
		return stderr;
	}

	public native int waitFor() throws InterruptedException;

	public native int exitValue();

	public native void destroy();

	/**
	 * Closes the native handles of the process and its pipes.
	 */
	public native void closeHandles() throws java.io.IOException;
}
