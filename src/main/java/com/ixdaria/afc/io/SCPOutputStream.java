package com.ixdaria.afc.io;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.jscape.inet.scp.Scp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An OutputStream which uploads its data to a remote file using scp.
 *
 * Construction of a SCPOutputStream means a new secondary thread using a buffered pipe, in order to provide
 * for non-blocking output to this stream, and block only as per the read of the upload stream.
 *
 */

public final class SCPOutputStream extends OutputStream
{

	public static final boolean debug = SecshSession.debug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.io.SCPOutputStream.debug"));
	Scp scp;
	BlockBuffer buffer = null;
	InputStream pipeInput = null;
	volatile boolean finished = false;
	String remoteDir;
	String fileName;
	long fileSize;
	private long bytesWritten = 0;
	private Thread uploadThread;
	boolean connected = false;
	IOException error = null;

	/**
	 * Runs on its own thread; an upload error is stored in error and set on the buffer so a
	 * blocked writer fails too; finished is always set and the pipe closed.
	 */
	private Runnable uploadTask = new Runnable()
	{
		public final void run()
		{
			try
			{
				if (debug)
				{
					System.out.println("[SCPOutputStream] Connecting scp");
				}
				scp.connect();
				// Lets the constructor stop waiting; it waits for connected or finished.
				connected = true;
				if (debug)
				{
					System.out.println("[SCPOutputStream] scp connected");
				}

				try
				{
					scp.upload(pipeInput, fileSize, remoteDir, fileName);
				}
				finally
				{
					// make sure scp is always disconnected after uploading
					if (debug)
					{
						System.out.println("[SCPOutputStream] disconnecting scp");
					}
					// Disconnects after any upload outcome, before the error is recorded.
					scp.disconnect();
					connected = false;
					if (debug)
					{
						System.out.println("[SCPOutputStream] scp disconnected");
					}
				}
			}
			catch (IOException e)
			{
				buffer.setError(e);
				error = e;
			}
			finally
			{
				finished = true;
				try
				{
					pipeInput.close();
				}
				catch(IOException ioe) {
					// Builds an exception but never throws it, so a failed pipe close is ignored.
					new RuntimeException("[SCPOutputStream.r.run] This should never be thrown");
				}
			}
		}
	};

	/**
	 * Opens a file for remote backup using SCP
	 * @param scp the SCP Session
	 * @param remoteDir the remote directory
	 * @param fileName the file name for upload
	 * @param fileSize the file size for upload
	 * @return OutputStream
	 */
	public static OutputStream open(final Scp scp, final String remoteDir, final String fileName, final long fileSize)
	{
      String sep = FileUtil.getSeparatorString(remoteDir);
      // The separator is appended when missing so remoteDir and fileName join into one path.
      if (!remoteDir.endsWith(sep))
      {
         return new SCPOutputStream(scp, remoteDir + sep, fileName, fileSize);
      }
		return new SCPOutputStream(scp, remoteDir, fileName, fileSize);
	}

   /**
    * Constructor.
    * @param scp the SCP Session
    * @param remoteDir the remote directory
    * @param fileName the file name for upload
    * @param fileSize the file size for upload
    */
   private SCPOutputStream(Scp scp, String remoteDir, String fileName, final long fileSize)
   {
      this(scp, remoteDir, fileName, fileSize, 32 * 1024, 4); //32K blocksize
   }

	/**
	 * Constructor.
	 * @param scp the SCP Session
	 * @param remoteDir the remote directory
	 * @param fileName the file name for upload
	 * @param fileSize the file size for upload
	 * @param blockSize not used, the BlockBuffer always uses 32K blocks
	 * @param numBlocks not used, the BlockBuffer always uses 4 blocks
     */
	private SCPOutputStream(Scp scp, String remoteDir, String fileName, final long fileSize, final int blockSize, final int numBlocks)
	{
		if (debug)
		{
			System.out.println("[SCPOutputStream] Construct scp output File=\"" + remoteDir + File.separator + fileName + "\"");
		}
		this.scp = scp;
		buffer = new BlockBuffer(32*1024, 4);  //32K
		pipeInput = buffer.getInputStream();
		this.remoteDir = remoteDir;
		this.fileName = fileName;
		this.fileSize = fileSize;

		// The thread name holds the target path, and a daemon thread does not keep the JVM alive.
		uploadThread = new Thread(uploadTask, "[SCPOutputStream]" + remoteDir + fileName);  // for readable thread dump info
		uploadThread.setDaemon(true);
		uploadThread.start();

		// Blocks until the scp connect has worked or the upload thread has ended; a failed connect
		// ends the wait with error set, which write or close surfaces later.
		while (!connected && !finished)
		{
			// wait 500 ms
			new SignalGate().await(500);
		}
	}

    /**
     * Writes a single byte to the underlying output stream.
     * @exception  IOException  if an I/O error occurs.
     */
	public final void write(int b) throws IOException
	{
		byte[] b1 = new byte[1];
		b1[0] = (byte) b;
		write(b1, 0, b1.length);
	}

    /**
     * Writes all bytes from the specified byte array
     * to the underlying output stream.
     *
     * @param      b     the data.
     * @exception  IOException  if an I/O error occurs.
     */
	public final void write(byte b[]) throws IOException
	{
		write(b, 0, b.length);
	}

    /**
     * Writes <code>len</code> bytes from the specified
     * byte array starting at offset <code>off</code> to
     * the underlying output stream.
     *
     * @param      b     the data.
     * @param      off   the start offset in the data.
     * @param      len   the number of bytes to write.
     * @exception  IOException  if an I/O error occurs.
     */
	public final void write(byte b[], int off, int len) throws IOException
	{
		if (debug)
		{
			System.out.println("[SCPOutputStream] write offset=" + off + ", length=" + len);
		}
		buffer.write(b, off, len);
		// Counts bytes handed to the buffer, not bytes already uploaded.
		bytesWritten += len;
	}

    /**
     * Closes this output stream and releases any system resources associated with the stream.
     */

	public final void close()
	{
		try
		{
			if (buffer != null)
			{
				// Closing the buffer gives the upload side end of stream; then the upload is
				// waited for until it has ended.
				buffer.close();
				// wait until the upload has ended
				while (finished == false)
				{
					// wait 500 ms
					new SignalGate().await(500);
				}
			}

			// make sure the thread is dead, force disconnect the scp.
			uploadThread.interrupt();
			// wait 500 ms for thread to settle
			new SignalGate().await(500);

			if (scp.isConnected())
			{
				// force interrupt (disconnect) the SCP sesion
				scp.interrupt();
			}

			if (error != null)
			{
				// An upload error is rethrown from close, unchecked through sneakyThrow, since
				// close declares no IOException.
				throw error;
			}
		}
		catch (Throwable e)
		{
			throw SCPOutputStream.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * Is file sending completed
	 * @return true once the upload thread has ended
	 */
	public final boolean isFinished()
	{
		return finished;
	}

	/**
	 * Get the file size
	 * @return long the file size
	 */
	public final long getFileSize()
	{
		return fileSize;
	}

	/**
	 * Get bytes written
	 * @return long the bytes written
	 */
	public final long getBytesWritten()
	{
		return bytesWritten;
	}

	/**
	 * Get the remote backup directory
	 * @return String the remote directory
	 */
	public final String getRemoteDir()
	{
		return remoteDir;
	}

	/**
	 * Get the remote backup file name
	 * @return String the remote file name
	 */
	public final String getFileName()
	{
		return fileName;
	}

	/**
	 * @return true if IOException has been thrown by the upload thread running scp copy
	 */
	public final boolean hasError() {

		if (error != null) {
			return true;
		}

		return false;

	}

	public final String getErrorMessage() {

		if (error != null) {
			return error.getMessage();
		}

		return null;

	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
