package com.ixdaria.afc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.Environment;

/**
 * A FilterInputStream that reads blocks of its underlying stream ahead of
 * the consumer into a ring of buffers, which are filled by background
 * threads and handed out by the read methods in order.
 */
public class ReadAheadInputStream extends FilterInputStream {
    /**
     * set to <code>true</code> to print debug statements to <tt>stdout</tt> 
     */
    public static final boolean DEBUG = 
        "true".equalsIgnoreCase(
                System.getProperty(
                    "com.ixdaria.afc.io.ReadAheadInputStream.debug"));

    /**
     * set to <code>true</code> to use a shorter timeout of 60000 milliseconds
     * instead of 5400000
     */
    private static boolean shortTimeout =
        "true".equalsIgnoreCase(
                System.getProperty(
                    "com.ixdaria.afc.io.ReadAheadInputStream.shortTimeout"));

    /**
     * the default window size (number of buffers):<br />
     * between 2 and 8 inclusive, and a power of two.
     */
    public static final int loaderCount =
            NumberUtil.nextPowerOfTwo(
                    Math.min(
                            8,
                            Math.max(
                                    Environment.getThreadCount(),
                                    2))
                    , 2);

    /**
     * the number of milliseconds to wait for a block to be loaded
     * before deciding that things have gone horribly wrong
     */
    protected static final int readTimeout = 
        shortTimeout ? 60000 : 5400000;

    /** the thread group of the reader and block loader threads */
    static final ThreadGroup blockLoaderGroup;

    static
    {
        blockLoaderGroup = new ThreadGroup("ReadAheadInputStream-BlockLoader");
    }

    /**
     * set to something non-null when an I/O error is encountered
     * whilst trying to fill the buffers; it is then rethrown to the
     * thread that reads from this stream
     */
    protected volatile IOException ioError = null;

    /**
     * set by {@link #close()}; block loads check it to stop reading from a stream that is
     * being closed
     */
    protected volatile IOException closeException = null;

    /** the default window size (number of buffers) for subclasses */
    protected static final int bufferPool = loaderCount;

    /** set to <code>true</code> when EOF is reached */
    volatile boolean eof = false;

    /** set to <code>true</code> when {@link #close()} is called */
    volatile boolean closed = false;
    
    /** set to <code>true</code> when {@code #fillBlocks()} is called during init */
    boolean prefetching = false;

    /** set to <code>true</code> by {@code #fillBlocks()} when it falls back to {@code #readBuffer} */
    boolean unbuffered = false;
    
    boolean finished = false;
    
    /** the number of bytes loaded so far */
    long totalRead = 0;
    
    /** the number of the next block being read into */
    int blockNumber = 0;
    
    private volatile int readIndex = 0;
    int writeIndex = 0;
    volatile int[] blockLengths;
    volatile byte[][] blocks;
    volatile int[] blockOffsets;
    volatile BlockLoader[] blockLoaders;
    boolean direct;
    int bufferSize;
    int blockSize;
    int windowSize;
    int windowMask;
    private Thread readerThread;

    /**
     * creates a new ReadAheadInputStream from the specified InputStream.
     * @param in an InputStream from which data will be read
     */
    private ReadAheadInputStream(InputStream in)
    {
        // Uses the default window of loaderCount buffers with 65536-byte buffers, and allows
        // aligned direct buffers.
        this(in, loaderCount, 65536, false);
    }

    /**
     * creates a new ReadAheadInputStream from the specified InputStream.
     * @param in an InputStream from which data will be read
     */
    ReadAheadInputStream(
            InputStream in,
            int iWindowSize,
            int iBufferSize,
            boolean bSuppressAlignedBuffer)
    {
        super(in);

        if (DEBUG) {
            String
            sDebugInfo = LogUtil.getLogPrefix()
                + "[ReadAheadInputStream.init]@"
                + hashCode()
                + " iWindowSize="
                + iWindowSize
                + " iBufferSize="
                + iBufferSize
                + " bSuppressAlignedBuffer="
                + bSuppressAlignedBuffer;

        System.out.println(sDebugInfo);
        }

        // A buffer size of zero or less would give loaders nothing to read into.
        if (iBufferSize <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }

        windowSize = iWindowSize;
        // The window size has to be a power of two so that "& windowMask" wraps an index; with 8
        // buffers the mask is 7, so index 7 + 1 becomes 0.
        windowMask = windowSize - 1;
        bufferSize = iBufferSize;

        // Each block holds 2048 bytes more than the buffer size, leaving room for a postLoadBlock
        // result longer than the raw data; a 65536-byte buffer gives 67584-byte blocks.
        blockSize = iBufferSize + 2048;

        blocks = new byte[windowSize][blockSize];
        blockLengths = new int[windowSize];
        blockOffsets = new int[windowSize];
        blockLoaders = new BlockLoader[windowSize];

        // -2 marks a slot as empty; readNext waits on it until a loader stores a length of 0 or
        // more.
        for (int i = 0; i < windowSize; i++) {
            blockOffsets[i] = 0;
            blockLengths[i] = -2;
        }

        // Direct reads apply only to a BackupInputStream that is not already doing aligned I/O
        // itself, and only when the caller has not suppressed the aligned buffer.
        direct = !bSuppressAlignedBuffer
            && (in instanceof BackupInputStream)
            && !BackupInputStream.useAlignedIo;

        readerThread = new Thread(blockLoaderGroup, new ReadAheadReader(this),
                        "[ReadAheadInputStream.Reader]@" + hashCode());
    }

    public static ReadAheadInputStream create(
            InputStream in)
        throws IOException, InterruptedException
    {
        ReadAheadInputStream
        instance = new ReadAheadInputStream(in);

        // the first half of the window is filled here; the reader thread
        // is only needed if the end of the stream was not reached yet
        boolean
        alternativeRInode = instance.fillBlocks();

        // The reader thread is started only when fillBlocks did not already reach the end of the
        // stream.
        if (!alternativeRInode) {
            instance.startReader();
        }

        return instance;
    }

    protected final void startReader()
    {
        readerThread.start();
    }

    /** the underlying stream, for use by the block loaders */
    final InputStream getSource()
    {
        return in;
    }

    public long skip(long count)
    {
        long totalRead = 0;

        byte[]
        buf = new byte[65536];

        int
        thisRead;

        // Each pass asks for at most 65536 bytes so the cast to int cannot overflow; a read of -1
        // stops the loop, so skip can return less than count.
        while (count > 0 && (thisRead = read(buf, 0, (int) Math.min(count, 65536))) != -1) {
            totalRead += thisRead;
            count -= thisRead;
        }

        return totalRead;
    }

    public int read()
    {
        byte
        buf[] = new byte[1];

        if (read(buf, 0, 1) == -1) {
            return -1;
        }

        // The mask keeps byte values 128 to 255 from turning negative, so -1 only ever means end
        // of stream.
        return 0xFF & buf[0];
    }

    public int read(byte b[], int off, int len)
    {
        // The request is capped at the space left in b after off, so a len that is too large never
        // overruns the array.
        int
        iReallyWant = Math.min(len, (b.length - off));

        int
        iRead = readNext(b,off, iReallyWant);

        // readNext returns no more than one block at a time, so the loop keeps reading across
        // block boundaries until len bytes are copied, the stream ends, or a read returns no
        // bytes.
        while ((iRead < iReallyWant) && (iRead != -1)) {
            int
            thisRead = readNext(b, off + iRead, iReallyWant - iRead);

            if (thisRead <= 0) {
                break;
            }

            iRead += thisRead;
        }

        return iRead;
    }

    public void close() throws IOException
    {
        if (closed) {
            return;
        }

        if (DEBUG) {
            String
            sDebugInfo = LogUtil.getLogPrefix()
                + "[ReadAheadInputStream.close]@"
                + hashCode();

        System.out.println(sDebugInfo);
        }
        // closed is set before the arrays are released so that readNext and loadBlock fail on
        // their closed check instead of touching the nulled arrays.
        closed = true;
        closeException = new IOException("[ReadAheadInputStream.close]@" + hashCode() + " ReadAheadInputStream has been closed.");
        in.close();
			
        for (int i = 0; i < windowSize; i++) {
            blocks[i] = null;

		  	if (blockLoaders[i] != null) {
                // Wakes any loader waiting in wait(5000), so it sees closed and exits without
                // waiting for the timeout.
                blockLoaders[i].signal();
                blockLoaders[i] = null;
		  	}
        }

		// The arrays are nulled under the stream's lock and waiters are notified, so a reader
		// blocked in readNext wakes up and throws on closed.
		synchronized (this) {
			in = null;
			blocks = null;
			blockLengths = null;
			blockOffsets = null;
			blockLoaders = null;
			notifyAll();
		}
    }

    /**
     * Invoked on a buffer before it is passed to a consuming thread
     * 
     * @param src the source buffer
     * @param srcOffset the offset within the source buffer
     * @param srcLength the size of the data in the buffer
     * @param dest the buffer to be populated
     * @param destOffset the offset within the buffer
     * @param returnLength the maximum number of bytes that may be returned
     * @throws IOException
     */
    protected int postLoadBlock(byte[] src, int srcOffset, int srcLength, byte[] dest, int destOffset, int returnLength, int blockNumber, long blockStartPosition) throws IOException
    {
        // A result longer than the space allowed in the destination is rejected before copying.
        if (srcLength > returnLength) {
            throw new IOException("[ReadAheadInputStream.postLoadBlock]@" + hashCode() + " len>iPreLength");
        }
        
        System.arraycopy(src, 0, dest, 0, srcLength);
        return srcLength;
    }
    
    /**
     * whether loaded blocks have to be passed through
     * {@link #postLoadBlock(byte[],int,int,byte[],int,int,int,long) postLoadBlock}
     * before they can be read
     */
    protected boolean needsPostLoad() {
        return false; 
    }

    protected static int unknownLength() {
        return -1;
    }
    
    /**
     * hook used by {@link #fillBlocks()} to load further blocks once the
     * block loader has no more data; returns the number of bytes loaded
     * or a negative value at the end
     * 
     * @throws IOException
     */
    protected int readBuffer(byte[] b, int offset) throws IOException {
        
        return -1;
    }

    protected int loadBlock(byte[] b, int off, int thisChunk, int blockNumber) throws IOException
	{
		if (closed) {
			throw new IOException("[ReadAheadInputStream.loadBlock]@" + hashCode() + " FastBufferedReader has been closed already.");
		}

		// blocks are always loaded from the start of b
		if ((thisChunk | (b.length - thisChunk)) < 0) {
			throw new IndexOutOfBoundsException();
		}
		else if (thisChunk == 0) {
			return 0;
		}

		if (ioError != null) {
			throw ioError;
		}

		int n = in.read(b, 0, thisChunk);

		// Zero or -1 from the first read is returned as it is, so -1 still signals end of stream
		// to the caller.
		if (n <= 0) {
			return n;
		}

		int n1;

		// Keeps reading until the chunk is full or a read returns no bytes, so a block is short
		// only at the end of the stream.
		while ((n < thisChunk) && (n1 = in.read(b, n, thisChunk - n)) > 0) {
			n += n1;
		}

		return n;
	}

	/**
	 * reads exactly <code>thisChunk</code> bytes into <code>b</code>,
	 * rethrowing any I/O error previously raised by a loading thread
	 *
	 * @return <code>false</code> if the stream ended first
	 */
	protected final boolean readFully(InputStream in, byte[] b, int off, int thisChunk) throws IOException
	{
		if (ioError != null) {
			throw ioError;
		}

		int
		iCumulativeRead = 0, n;
			
		// Loops until exactly thisChunk bytes are read; -1 before that returns false with the
		// partial count left in b.
		while ((n = in.read(b, (off + iCumulativeRead), (thisChunk - iCumulativeRead))) != -1) {
			if (thisChunk == (iCumulativeRead += n)) {
				return true;
			}
		}
    
		if (DEBUG) {
            String
            sDebugInfo = LogUtil.getLogPrefix()
				+ "[ReadAheadInputStream.readFully]@"
					+ hashCode()
					+ " b.length="
					+ b.length
					+ " off="
					+ off
					+ " len="
					+ thisChunk
					+ " iCumulativeRead="
					+ iCumulativeRead;

			System.out.println(sDebugInfo);
		}

		return false;
	}

	/**
	 * Intended to be executed from {@link #create(InputStream)} only; this
	 * method should not be invoked after that method has returned.
	 *
	 * @return <code>true</code> iff EOF is reached
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected final boolean fillBlocks() throws IOException, InterruptedException
	{
		// Only half of the window is filled before returning; with 8 buffers, writeIndex stops at
		// 4 and the reader thread loads the rest.
		int
        iRAISblockCount = windowSize >> 1;  // half of the window

		byte[][]
        buffers = blocks;

		int
        blockIndex = writeIndex, blockSize = this.blockSize;

        prefetching = true;
		
        // A synchronous loader runs in the calling thread, so readRawData returns the raw data
        // without starting a thread.
        BlockLoader
        loader = new BlockLoader(this, writeIndex, true);

		int n;

		try {
			// iRAISblockCount is the minimum count of pre-caching
			// - if we reach it, the reader thread takes over
			while ((n = loader.readRawData(blockNumber, totalRead)) >= 0) {
				// In the non-post-load case readRawData has already published the length into
				// blockLengths, so only post-loaded blocks are stored here.
				if (needsPostLoad()) {
					int	n1 = postLoadBlock(loader.heapBuffer, 0, n, blocks[writeIndex], 0, this.blockSize, blockNumber, totalRead);
					blockLengths[writeIndex] = n1;
				}
				
				totalRead += n;
							
				writeIndex++;
				writeIndex &= windowMask;
				blockNumber++;
				loader.bufferIdx = writeIndex;

				if (writeIndex != iRAISblockCount) {
					continue;
				}
				// buffers are filled - it's time to commence the asynchronous processing
				return eof;
            }
        }
        finally {
  	        // The loader's buffers are dropped whether it ends early or on error; nothing else
  	        // uses this loader afterwards.
  	        loader.heapBuffer = null;
            loader.directBuffer = null;
        }
        
      	// When the loader reaches the end before half the window is full, the rest is taken from
      	// readBuffer, which returns -1 by default.
      	unbuffered = true;
        
        while (  (n = readBuffer(this.blocks[this.writeIndex], 0/*offset*/)) >= 0) {
            blockLengths[writeIndex] = n;
            
            totalRead += n;
                        
            writeIndex++;
            writeIndex &= windowMask;
            blockNumber++;
            
            if (writeIndex != iRAISblockCount) {
                continue;
            }
            
            return eof;
        }
                
		// Running out here means the whole stream fit into the prefetch, so eof is set and create
		// skips the reader thread.
		this.finished = true;
		this.eof = true;

        return eof;
	}

	/**
	 * Returns only after we can be guaranteed that blockLengths[readIndex]
	 * will not still be -2, or an I/O error has been previously raised - or
	 * this is the final call.
	 *
	 * @see #loadBlock
	 */
	private int readNext(byte[] b, int off, int len)
	{
		try {
		try {
		if (closed) {
			throw new IOException("[ReadAheadInputStream.readNext]@" + hashCode() + " ReadAheadInputStream has been closed already.");
		}

		if (ioError != null) {
			throw ioError;
		}

		long
        terminate = 0;
        
	    int
        n;
		
		// -2 means the slot is not loaded yet; -3 is also treated as not ready and is waited on.
		while (
				((n = blockLengths[readIndex]) == -2)
				|| (n == -3)) {

			if (closed) {
				throw new IOException("[ReadAheadInputStream.readNext]@" + hashCode() + " ReadAheadInputStream has been closed already.");
			}

			if (ioError != null) {
				throw ioError;
			}
            else if (eof && (n == -2)) {
				return -1;
		    }
            else if ((terminate > 0) && (terminate < System.currentTimeMillis())) {
                ioError = new ReadAheadException("[ReadAheadInputStream.readNext]@" + hashCode() + " READ_TIMEOUT=" + readTimeout + " exceeded");
                throw ioError;
			}
            else if (terminate == 0) {
                terminate = System.currentTimeMillis() + readTimeout;
            }
            
			synchronized (this) {
				try {
					if (DEBUG) {
						long
                        iPreWait = System.currentTimeMillis();
						// The 5000 ms wait is short so the closed, ioError and timeout checks run
						// again even if no notify arrives.
						wait(5000);

						String
                        sDebugInfo = LogUtil.getLogPrefix()
							+ "[ReadAheadInputStream.readNext]@"
							+ hashCode()
							+ " iToUseIdx="
							+ readIndex
							+ " Slept for "
							+ (System.currentTimeMillis() - iPreWait)
							+ "ms";

						System.out.println(sDebugInfo);
					}
					else {
						wait(5000);
					}
				}
				catch (InterruptedException e) {
				    throw new IOException("[ReadAheadInputStream.readNext]@" + hashCode() + " FastBufferedReader has been interrupted. Error=" + e.getMessage());
				}
			}

			if (closed) {
				throw new IOException("[ReadAheadInputStream.readNext]@" + hashCode() + " ReadAheadInputStream has been closed already.");
			}
		}

		if (DEBUG) {
            String
            sDebugInfo = LogUtil.getLogPrefix()
				+ "[ReadAheadInputStream.readNext]@"
				+ hashCode()
				+ " iToUseIdx="
				+ readIndex
				+ " aiBufferOffset[iToUseIdx]="
				+ blockOffsets[readIndex]
				+ " aiBufferLength[iToUseIdx]="
				+ blockLengths[readIndex]
				+ " off="
                + off
				+ " len="
                + len;

			System.out.println(sDebugInfo);
		}

		// A partial read moves the slot's offset forward and reduces its remaining length, and the
		// slot stays in place for the next call.
		if (len < blockLengths[readIndex]) {
			System.arraycopy(blocks[readIndex], blockOffsets[readIndex], b, off, len);

			blockOffsets[readIndex] += len;
			
			blockLengths[readIndex] -= len;

			return len;
		}

		System.arraycopy(blocks[readIndex], blockOffsets[readIndex], b, off, blockLengths[readIndex]);

		int
        iAmUsingThis = blockLengths[readIndex];
        
		// A slot that has been used up is reset to -2 and readIndex advances under the lock, and
		// notifyAll wakes loaders waiting for a free slot.
		synchronized (this) {
			blockOffsets[readIndex] = 0;
			blockLengths[readIndex] = -2;
			readIndex = (readIndex + 1) & windowMask;
			notifyAll();
		}

		return iAmUsingThis;
		}
		catch (RuntimeException e) {

			String
            sDebugInfo = LogUtil.getLogPrefix()
				+ "[ReadAheadInputStream.readNext]@"
				+ hashCode()
				+ " iToUseIdx="
				+ readIndex
				+ " aiBufferOffset[iToUseIdx]="
				+ blockOffsets[readIndex]
				+ " aiBufferLength[iToUseIdx]="
				+ blockLengths[readIndex]
				+ " off="
                + off
				+ " len="
                + len;

			RuntimeException
            x = new RuntimeException(sDebugInfo);
		
			x.initCause(e);

			throw x;
		}
		}
		catch (Throwable t) {
			// Passes IOExceptions through read(), which declares no checked exceptions.
			throw sneakyThrow(t);
		}
	}

	/**
	 * rethrows <code>t</code> unchanged without declaring it, so that
	 * I/O errors pass through the read methods
	 */
	@SuppressWarnings("unchecked")
	/**
	 * Called by the reader before it fills the stream's first free slot; there is nothing to
	 * prepare for the class as a whole.
	 */
	static void preRead()
	{
	}

	/**
	 * Called when the reader ends: no more blocks come, so the stream is at its end once the
	 * loaded ones are read; wakes and drops the block loaders (when bSignalLoaders) and wakes
	 * every thread waiting on this stream.
	 */
	final synchronized void clearControlBlocks(boolean bSignalLoaders)
	{
		eof = true;
		BlockLoader[] loaders = blockLoaders;
		for (int i = 0; loaders != null && i < loaders.length; i++)
		{
			if (loaders[i] != null)
			{
				if (bSignalLoaders)
				{
					loaders[i].signal();
				}
				loaders[i] = null;
			}
		}
		notifyAll();
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
