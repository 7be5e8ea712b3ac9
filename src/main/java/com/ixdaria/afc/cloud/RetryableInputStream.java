package com.ixdaria.afc.cloud;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for InputStream retry facility and granular control over it.
 */
public class RetryableInputStream
extends FilterInputStream
{
	// buffer, which is consumed by the read operation
	// we reads from buffer until its end then reads from the stream
	private byte[] buffer;
	// consumed to
	private int bufferOffset;

	// data position
	private long position;
	// bytes read from input stream
	protected long bytesRead;

	// available bytes in buffer, which is populated from the input stream
	private int bufferedCount;

	// set to true when the inputstream is fully read
	private boolean endReached;

	// number of retries attempted so far
	private int retryCount;

	public RetryableInputStream(InputStream in)
	{
		// The default 256 KB size sets both the internal buffer and the per-read chunk.
		this(in, 1024 * 256);
	}

	private RetryableInputStream(InputStream in, int bufferSize)
	{
		super(in);

		buffer = new byte[bufferSize];
		bufferOffset = 0; // index for first unconsumed data in buffer
		position = 0;
		bytesRead = 0; // indicates the size that has been read from input stream
		bufferedCount = 0;
		endReached = false;
		retryCount = 0;
	}

	protected InputStream rebuildStream()
	{
		// default implementation returning null
		//
		// recovery can only be done if InputStream is rebuilt
		// this class is not responsible for rebuilding an InputStream for you
		return null;
	}

	public int read(byte[] bytes, int off, int len) throws IOException
	{
		if (bytes == null)
		{
			throw new NullPointerException("RetryableInputStream.read");
		}
		else if ((off < 0) || (len < 0) || (len > bytes.length - off))
		{
			throw new IndexOutOfBoundsException("RetryableInputStream.read");
		}

		// bytes in the buffer have been consumed to the end of stream
		// there is no further bytes to read
		// returns -1
		if (endReached && bufferedCount <= 0) return -1;

		int count = 0; // size of total bytes read and copied to bytes
		int countRead = 0; // size of bytes read into the chunk
		int countDummy = 0; // bytes already in the chunk when the stream broke
		int remainingCount = len; // size of bytes requested
		int copy = off; // destination copy offset to bytes
		boolean restartRequired = false; // stream broke and has to be resumed

		// granular read instead of read full
		// having granular read is possible to retry from partial read
		int chunkSize = buffer.length;
		// Each call allocates a fresh chunk of buffer size, so partial data from a broken read
		// survives in it until retried.
		byte[] dataRead = new byte[chunkSize];

		do
		{
			// Do not seek read in any case if the request data read count is within buffer size
			if (remainingCount > bufferedCount)
			{
				// resume filling the chunk after a broken stream
				countRead = restartRequired ? countDummy : 0;

				// keep reading thru till buffer filled
				try
				{
					if (!endReached)
					{ // there is data in stream

						// seek read till chunk filled
						int countReadThis;
						do
						{
							// One successful read after a restart clears the retry state, so the
							// 180 limit counts consecutive failures only.
							countReadThis = in.read(dataRead, countRead, chunkSize - countRead);

							if (restartRequired)
							{
								restartRequired = false; // restart is done
								countDummy = 0;
								retryCount = 0;
							}

							// count only meaningful bytes
							if (countReadThis > 0)
							{
								countRead += countReadThis;
							}

							// end of stream is detected by a return of -1 only,
							// as some streams may return 0 before returning -1
							if (countReadThis < 0)
							{
								endReached = true;
								break;
							}
						}
						while ((countReadThis >= 0) && (countRead < buffer.length));

						// bytesRead drives the range start used when the stream is rebuilt; it
						// grows only after a whole chunk read succeeds.
						bytesRead += countRead; // accumulate bytes read
					}

				}
				// IOException - a superclass of many streaming process exceptions
				catch (IOException e)
				{
					// retry if connection is terminated prematurely
					System.out
							.println("[RetryableInputStream.read] IOException caught:");
					e.printStackTrace();

					if (!restartRequired)
					{
						// Only the first failure records the partial count; later failures in the
						// same streak keep it.
						countDummy = countRead; // keep the bytes read before the stream broke
					}

					restartRequired = true;
					retryCount++;

					// With the 1-second sleep, 180 consecutive failures give up after about three
					// minutes.
					if (retryCount >= 180)
					{
						System.out
								.println("[RetryableInputStream.read] Retry reached limit. Abort!");

						throw e;
					}

					try
					{
						Thread.currentThread();
						Thread.sleep(1000); // 1 seconds
					}
					catch (InterruptedException ie)
					{
						// empty
					}

					// recovery - prepare a new inputstream and resume download from broken point
					try
					{
						// The broken stream is closed before a replacement is requested, so no
						// connection is left open.
						in.close(); // close previously broken inputstream
					}
					catch (IOException ie)
					{
						// empty
					}
					InputStream inRebuilt = rebuildStream(); // method which gets overidden as per requirement

					if (inRebuilt != null)
					{ // rebuild a valid stream
						in = inRebuilt; // new stream is used thereafter

						continue;
					}
					else
					{ // failed to rebuild a valid stream
						System.out
								.println("[RetryableInputStream.handleIOExceptionImpl] "
										+ "InputStream == null, possible failed to rebuild a valid InputStream");

						// The loop retries with the closed stream, which is expected to fail again
						// until the limit is reached.
						continue;
					}
				}

				// since this point, the stream is in good shape
				// if there is still data left in buffer,
				// copy them out
				if (bufferedCount > 0)
				{
					int size = bufferedCount; // bytes to be consumed in buffer
					System.arraycopy(buffer, bufferOffset, bytes, copy, size);

					remainingCount -= size;
					copy += size;
					position += size;
					count += size;

					bufferOffset += size; // update bufferOffset
					bufferedCount = 0; // set buffer free

					// set remaining to zero to let it break from while to return
					if (endReached) remainingCount = 0;
				}

				// if there is data in chunk,
				// place to buffer for re-copy to output and copy out
				if (countRead > 0)
				{
					// fill data to buffer for buffer content copy
					System.arraycopy(dataRead, 0, buffer, 0, countRead); // data has bufferedCount count
					bufferOffset = 0; // initialize bufferOffset for fresh copy from start
					bufferedCount = countRead; // data already

					// copy out all data possible from the buffer
					int size = remainingCount > bufferedCount ? bufferedCount : remainingCount;

					System.arraycopy(buffer, bufferOffset, bytes, copy, size);

					if (remainingCount > size)
					{ // more bytes to write than buffered
						remainingCount -= size;
						copy += size;
						bufferOffset += size; // update bufferOffset
						position += size;
						count += size;

						bufferedCount = 0; // set buffer free
					}
					else
					{ // buffer got more data
						// data still left after fill up user buffer
						bufferedCount -= remainingCount;
						bufferOffset += remainingCount; // advance offset
						position += remainingCount;
						count += remainingCount;

						remainingCount = 0; // done
					}

					// set remaining to zero to let it break from while to return
					if (endReached) remainingCount = 0;
				}
				else if (count == 0 && endReached)
				{
					// Nothing was copied and the stream has ended, so -1 is returned to signal end
					// of stream.
					count = -1; // will quit immediately
				}
			}
			else if (remainingCount > 0)
			{
				// fill up requested count
				System.arraycopy(buffer, bufferOffset, bytes, copy, remainingCount);
				bufferOffset += remainingCount;
				position += remainingCount;
				bufferedCount -= remainingCount;
				count += remainingCount;

				remainingCount = 0; // done
			}
		}
		while (remainingCount > 0 && count >= 0); // the underlying data read can be granular

		return count;
	}

	public int read(byte[] bytes) throws IOException
	{
		return read(bytes, 0, bytes.length);
	}

	public int read() throws IOException
	{
		byte[] byteArray = new byte[1];

		int result = read(byteArray);

		if (result < 0) return result;

		// Masks to 0..255 so a 0xFF byte is not mistaken for the -1 end marker.
		return byteArray[0] & 0xFF;
	}

	public void close() throws IOException
	{
		super.close();
	}

	public int available() throws IOException
	{
		// Adds the bytes held in the internal buffer to what the wrapped stream reports.
		return super.available() + bufferedCount;
	}

	public void mark(int readlimit)
	{
		super.mark(readlimit);
	}

	public boolean markSupported()
	{
		return super.markSupported();
	}

	@Override
	public void reset() throws IOException
	{
		// Passed straight to the wrapped stream; the internal buffer and position are not reset.
		super.reset();
	}

	@Override
	public long skip(long n) throws IOException
	{
		// Skips on the wrapped stream directly, past bytes held in the internal buffer, and
		// bytesRead is not updated.
		return super.skip(n);
	}

}
