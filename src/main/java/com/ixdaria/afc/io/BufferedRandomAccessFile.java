package com.ixdaria.afc.io;

import com.ixdaria.afc.io.lfs.FreezableRandomAccessFile;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.BoundedKeyPath;
import com.alrero.backup.CacheEntry2;
import com.alrero.backup.DefaultCache;
import com.alrero.backup.Environment;
import com.alrero.backup.KeyPath;
import com.alrero.backup.LruCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * An implementation of DataInput and DataOutput that buffers input and output in cached blocks
 * and uses RandomAccessFile, a file channel or a native file handle for the I/O.
 */
public class BufferedRandomAccessFile
	implements DataInput, DataOutput
{
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.debug");

	private static final boolean debugEnabled3 = "true".equalsIgnoreCase(debugProperty);

	private static final String readWriteProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.read-write");
	private static final boolean readWriteEnabled = debugEnabled3 || "true".equalsIgnoreCase(readWriteProperty);

	private static final String diskAccessProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.disk-access");
	private static final boolean diskAccessEnabled = debugEnabled3 || "true".equalsIgnoreCase(diskAccessProperty);

	private static final String infoProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.info");
	private static final boolean infoEnabled = debugEnabled3 || "true".equalsIgnoreCase(infoProperty);

	private static final String useJavaRafProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.useJavaRaf");
	private static final boolean useJavaRaf   = "true".equalsIgnoreCase(useJavaRafProperty);

	private static final String skipNioProperty = System.getProperty("com.ixdaria.afc.io.BufferedRandomAccessFile.skipNIO");
	private static boolean skipNio   = "true".equalsIgnoreCase(skipNioProperty);

	protected boolean pendingFlag;
	private static boolean nativeHandlerEnabled = true;

	private long startPos = 0;

	@SuppressWarnings("FieldCanBeLocal")
   private int bufferSize;

	protected boolean useBuffer = true;

	protected java.io.File file = null;

	/**
	 * UnbufferedRandomAccessFile to do the dirty work...
	 */
	private java.io.RandomAccessFile raf = null;

	public final Object lock = new Object();

	private FileChannel channel;

	private ByteBuffer byteBuffer;

	/**
	 * handle to the native file, if using the native handler
	 */
	private long lHandle = 0;

	private boolean closed = false;

	private int cacheHits = 0;

	private int cacheMisses = 0;

	private int cacheAccesses = 0;

	private int cacheFlushMode = 0x0;

	private int cacheSizeBits = 1;

	private int numCacheBlocks = 1;

   private int dirtyCapacity;
   private int cleanCapacity;
   private int flushCountdown;

	/**
	 * File open mode string. Cached in for recreating the file due to dynamic buffer size change
	 */
	private String fileMode = null;

	/**
	 * Internal buffer, where data is stored.
	 */
	private byte[] dataBuffer;

	/**
	 * Current number of valid bytes in the buffer.
	 */
	private int bufferedLength;

	/**
	 * Position within file of current dataBuffer.
	 */
	private long filePointer;

	/**
	 * bufferStart must be aligned to the block size
	 */
	private long bufferStart;
	private long fileLength;

	/*
	 * This is ~(blockSize - 1)
	 */
	private long bufferMask;

	/**
	 * Size of dataBuffer in bytes, 1 << bufferBits
	 */
	protected int blockSize;

	private static final Comparator cacheBlockComparator = new Comparator()
	{
		public final int compare(Object obj1, Object obj2)
		{
			Chunk chunk1 = (Chunk)obj1, chunk2 = (Chunk)obj2;
			if (chunk1.getStart() > chunk2.getStart())
			{
				return 1;
			}
			else if (chunk1.getStart() == chunk2.getStart())
			{
				return 0;
			}
			else
			{
				return -1;
			}
		}
	};

	private LruCache dirtyCache;

	private LruCache cleanCache;

	/**
	 * Our internal buffer of data
	 */
	private Chunk currentBlock;

	/**
	 * Win Native API CreateFile() dwAttributeFlags native extension
	 */
	private int winUtilAttribFlags = -1;

	private WindowsRegistryUtil nativeFile = null;

	/**
	 * size of dataBuffer, as a power of 2
	 */
	private int bufferBits;

	/**
	 * Constructor, 2k buffer
	 *
	 * @throws java.io.FileNotFoundException when file is not found
	 */
	public BufferedRandomAccessFile(String name, String mode)
		throws FileNotFoundException
	{
		this(new File(name), mode, 11);
	}

	/**
	 * File constructor
	 *
	 * @throws java.io.FileNotFoundException when file is not found
	 */
	public BufferedRandomAccessFile(File file, String mode, int iBufferBitLength)
		throws FileNotFoundException
	{
		this(file, mode, iBufferBitLength, -1, true);
	}

	/**
	 * File constructor.
	 * Always uses a 64k buffer, a 256k cache and the native attribute flags 33554432;
	 * the int arguments are not used.
	 *
	 * @throws java.io.FileNotFoundException when file is not found
	 */
	public BufferedRandomAccessFile(File file, String mode, int iBufferBitLength, int iInMemNumOfCacheBlocks, int iCacheSizeInBits)
		throws FileNotFoundException
	{
		// All int arguments but iCacheSizeInBits are replaced here, so every caller of this
		// constructor gets 64k blocks and the flag value 33554432.
		this(file, mode, 16, 33554432, 18, 0, true, iCacheSizeInBits);
	}

	private BufferedRandomAccessFile(File file, String mode, int iBufferBitLength, int iInMemNumOfCacheBlocks, boolean bCircularCache)
		throws FileNotFoundException
	{
		// iInMemNumOfCacheBlocks and bCircularCache are dropped; the cache size bits are always 18
		// here.
		this(file, mode, iBufferBitLength, -1, 18, true, 0, 0);
	}

	/**
	 * File constructor
	 *
	 * @param file file
	 * @param mode mode
	 * @param iBufferBitLength
	 * @param dwWinUtilAttribFlags Win Native API CreateFile() dwAttributeFlags native extension
	 * @param iCacheSizeInBits
	 * @throws FileNotFoundException
	 */
	public BufferedRandomAccessFile(File file, String mode, int iBufferBitLength, int dwWinUtilAttribFlags, int iCacheSizeInBits, int iInMemNumOfCacheBlocks, boolean bCircularCache, int pendingFlag)
		throws FileNotFoundException
	{
		this(file, mode, iBufferBitLength, dwWinUtilAttribFlags, iCacheSizeInBits, true, 0, pendingFlag);
	}

	/**
	 * File constructor.
	 *
	 * @throws java.io.FileNotFoundException when file is not found
	 */
	public BufferedRandomAccessFile(File file, String mode, int iBufferBitLength, int iInMemNumOfCacheBlocks, int iCacheSizeInBits, boolean bUseBuffer, int iCacheFlushMode)
		throws FileNotFoundException
	{
		this(file, mode, iBufferBitLength, -1, iCacheSizeInBits, bUseBuffer, iCacheFlushMode, 0);
	}

	/**
	 *
	 * @param file
	 * @param mode
	 * @param iBufferBitLength
	 * @param dwWinUtilAttribFlags
	 * @param iCacheSizeInBits
	 * @param bUseBuffer
	 * @param iCacheFlushMode
	 * @param pendingFlag
	 * @throws FileNotFoundException
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private BufferedRandomAccessFile(File file, String mode, int iBufferBitLength, int dwWinUtilAttribFlags, int iCacheSizeInBits, boolean bUseBuffer, int iCacheFlushMode, int pendingFlag)
		throws FileNotFoundException
	{
		this.file = file;
		fileMode = mode;
		winUtilAttribFlags = dwWinUtilAttribFlags;

		cacheSizeBits = iCacheSizeInBits;

		useBuffer = bUseBuffer;

		cacheFlushMode = iCacheFlushMode;

		if (cacheSizeBits > 23)
		{
			cacheSizeBits = 18;
		}

		if (iBufferBitLength > 23)
		{
			iBufferBitLength = 11;
		}
		else if (iBufferBitLength < 12)
		{
			iBufferBitLength = 12;
		}

		if (infoEnabled || diskAccessEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.init] Opening '" + file.getPath() + "'";
         System.out.println(s);
		}

		// The buffer is 2^iBufferBitLength bytes after clamping above: 24 or more falls back to 11
		// and anything below 12 becomes 12, so the size is at least 4096 bytes. Note that the
		// fallback of 11 for oversized values is itself below the lower clamp and is kept as is.
		bufferSize = 1 << iBufferBitLength;

		// With skipNio unset, reads go through this heap ByteBuffer, and its capacity must equal
		// bufferSize because readChannel fills it up to bufferSize bytes each pass.
		if (!skipNio)
	      byteBuffer = ByteBuffer.allocate(bufferSize);

		// open must run after bufferSize is set and byteBuffer is allocated, because its seek(0)
		// can already read through the channel.
		open(iBufferBitLength);

	}

  /**
	 * Sets up the buffer and cache for a buffer of 2^iBufferBitLength bytes and opens the file if
	 * it is not open yet.
	 * <p>
	 * Note, if the file contains data, it is reopened, NOT truncated.
	 *
	 * @param iBufferBitLength length of buffer.
	 * @throws FileNotFoundException when file is not found
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
   private void open(int iBufferBitLength)	throws FileNotFoundException
	{
		// Everything from the buffer geometry to the caches is rebuilt under lock, so no read or
		// write can see a half-configured state. rollback relies on this rebuild to discard
		// unflushed dirty blocks.
		synchronized (lock)
		{
			bufferBits = iBufferBitLength;
			blockSize = 1 << bufferBits;
			// With blockSize 4096, bufferMask is ~4095, so position 10000 masks to block start
			// 8192.
			bufferMask = ~(blockSize - 1);

			dataBuffer = new byte[blockSize];

			String sDirectoryName = FileUtil.getParentPath(file.getAbsolutePath());

			File f = new File(sDirectoryName);

			// The parent directory is created first so that opening a file in write mode does not
			// fail for a missing directory.
			if (!f.exists())
			{
				f.mkdirs();
			}

			// Use win handler if windows and Win Util Attibute flags is not -1
			if ((raf == null || lHandle == 0) && nativeFile == null && raf == null)
	      {
				// The native path needs all four conditions: a previous link failure, a
				// non-Windows platform, flags of -1 or the useJavaRaf property each fall back to
				// RandomAccessFile.
				if (nativeHandlerEnabled && Environment.isWindows && winUtilAttribFlags != -1 && !useJavaRaf)
		      {
		         try
		         {
			         nativeFile = new WindowsRegistryUtil();

      	      int iMode = 0;

		         // iMode is built from the mode string: "w" sets one access bit and "r" sets the
		         // high bit, so "rw" sets both.
		         if (fileMode.indexOf("w") != -1)
				         iMode |= 1073741824;
		         if (fileMode.indexOf("r") != -1)
				         iMode |= 0x80000000;

			         if (infoEnabled)
			         {
				         System.out.println(LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.init] Using native handler, iMode=" + iMode);
					    }
			         else if (diskAccessEnabled)
					    {
				         System.out.println(LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.init] Using native handler, iMode=" + iMode);
					    }

					    lHandle = nativeFile.createFile(file.getAbsolutePath(), iMode, winUtilAttribFlags);
				    }
		         catch (UnsatisfiedLinkError e)
				    {
					    // nativeHandlerEnabled is static, so one UnsatisfiedLinkError turns the
					    // native path off for every later instance in this JVM.
					    nativeHandlerEnabled = false;
					    nativeFile = null;

		      	   if (infoEnabled)
				      {
					       System.out.println(LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.init] Using Java RandomAccessFile. Error='" + e.getMessage() + "'");
					    }
		      	   else if (diskAccessEnabled)
				      {
					       System.out.println(LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.init] Using Java RandomAccessFile. Error='" + e.getMessage() + "'");
					    }
					    // If the native library cannot be linked, the same file is opened with
					    // Java I/O, so construction still succeeds.
					    raf = new java.io.RandomAccessFile(file, fileMode);
					    if (!skipNio)
				         channel = raf.getChannel();
				    }
			   }
	         else
	         {
		         if (infoEnabled)
		         {
			         System.out.println(LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.init] Using Java RandomAccessFile");
				    }
	         	else if (diskAccessEnabled)
			      {
				       System.out.println(LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.init] Using Java RandomAccessFile");
				    }
	            raf = new java.io.RandomAccessFile(file, fileMode);
					if (!skipNio)
		         	channel = raf.getChannel();
	         }
		   }

			/*
			* Define a buffer and flag as unused.
			* Set the file pointer to -1 so that the next seek loads the buffer.
			*/
			filePointer = -1;

			this.bufferStart = 0;
			this.bufferedLength = 0;
			// fileLength is taken from the file system here and then tracked in memory; writes
			// raise it, but nothing else re-reads it.
			fileLength = file.length();

			if (dirtyCache != null)
				dirtyCache.clear();
			if (cleanCache != null)
				cleanCache.clear();

			// numCacheBlocks is the cache size divided by the block size. For example, 18 cache
			// bits and 16 buffer bits give 1 << 2 = 4 blocks, and a cache smaller than one block
			// gives 16.
			if (cacheSizeBits >= iBufferBitLength)
			{
				numCacheBlocks = 1 << (cacheSizeBits - iBufferBitLength);
			}
			else
			{
				numCacheBlocks = 16;
			}

         // A quarter of the blocks are clean and the rest dirty, each with a floor of 16. For
         // example, 4 blocks give 16 clean and 16 dirty, 32 in total, while 256 blocks give 64
         // clean and 192 dirty.
         cleanCapacity = numCacheBlocks / 4 < 16 ? 16 : numCacheBlocks / 4;
         dirtyCapacity = numCacheBlocks - cleanCapacity < 16 ? 16 : numCacheBlocks - cleanCapacity;
			numCacheBlocks = cleanCapacity + dirtyCapacity;

			// Every 64 newly created blocks, loadBuffer trims surplus clean blocks.
			flushCountdown = 64;

			// Create the dirty and clean caches; flush mode bit 1 is the consistent mode
			if ((cacheFlushMode & 1) != 0)
			{
				dirtyCache = new DefaultCache(dirtyCapacity);
				cleanCache = new DefaultCache(cleanCapacity);
			}
			else
			{
				dirtyCache = new BoundedCache(dirtyCapacity);
				cleanCache = new BoundedCache(cleanCapacity);
			}

			if (diskAccessEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.init] '" + file.getPath() + "' iNumOfCacheBlocks=" + numCacheBlocks + " iCacheFlushMode=" + cacheFlushMode + " bUseBuffer=" + useBuffer + " iBufferBitLength=" + iBufferBitLength + " iCacheSizeInBits=" + cacheSizeBits;
				System.out.println(s);
			}

			currentBlock = null;

			cacheHits = 0;
			cacheMisses = 0;
			cacheAccesses = 0;

			// The seek must come after the caches are rebuilt, because loadBuffer looks blocks up
			// in them.
			seek(0);

			if (FreezableRandomAccessFile.DEBUG)
			{
				System.out.println("Initialized BRAF " + file.getAbsolutePath() + ", cache size = " + cacheSizeBits + ", buffer size = " + iBufferBitLength + ", iNumOfCacheBlocks = " + numCacheBlocks + ", iWinUtilAttribFlags = " + winUtilAttribFlags + ", iCacheFlushMode = " + cacheFlushMode);
			}
		}
	} // open

	public long getFileLength()
	{
		return fileLength;
	}

	/**
	 * DataInput method for reading and block until len bytes are read.
	 *
	 * @param abBuffer Buffer to fill with read in bytes.
	 * @throws EOFException when hits end of file.
	 * @see DataInput
	 */
	public void readFully(byte[] abBuffer)
		throws EOFException
	{
		readFully(abBuffer, 0, abBuffer.length);
	}

	/**
	 * DataInput method for reading and block until len bytes are read.
	 *
	 * @param abBuffer Buffer to fill with read in bytes.
	 * @param iOffset Offet within buffer to start filling in results.
	 * @param iLen Maximumn number of bytes to read.
	 * @throws EOFException when hits end of file.
	 * @see DataInput
	 */
	public void readFully(byte[] abBuffer, int iOffset, int iLen)
		throws EOFException
	{
		// readBuffered returns -1 at end of file, and that value is also below iLen, so a read
		// that starts at EOF and a short read both throw here.
		if (readBuffered(abBuffer, iOffset, iLen) < iLen)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
	}

	/**
	 * DataInput Method to skip a number of bytes.
	 *
	 * @return The actual amount skipped. This is never larger than n, but might be smaller
	 */
	public int skipBytes(int n)
	{
		long tmpPos = filePointer;
		// The skip is clamped to the tracked fileLength, so skipping past the end lands exactly at
		// the end and returns the smaller count.
		long newPos = Math.min(getFileLength(), filePointer + n);

		seek(newPos);
		return (int)(newPos - tmpPos);
	}

	/**
	 * DataInput method for reading boolean.
	 *
	 * @return boolean value.
	 * @see DataInput
	 */
	public boolean readBoolean()
		throws EOFException
	{
		byte[] data = new byte[1];
		// Only -1 is checked here; a single-byte read either returns 1 or -1.
		if (readBuffered(data, 0, 1) == -1)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		// Only a byte of exactly 1 reads as true; every other nonzero value reads as false.
		if (data[0] == 1)
			return true;
		else
			return false;

	}

	/**
	 * DataInput method for reading byte.
	 *
	 * @return byte value.
	 * @see DataInput
	 */
	public byte readByte()
		throws EOFException
	{
		byte[] data = new byte[1];
		if (readBuffered(data, 0, 1) == -1)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		return data[0];
	}

	/*
	 * Read byte from dataBuffer and make sure it is unsigned byte.
	 */
	public int readUnsignedByte()
		throws EOFException
	{
		byte[] data = new byte[1];
		if (readBuffered(data, 0, 1) == -1)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		return data[0] & 0xff;
	}

	/**
	 * DataInput method for reading short.
	 *
	 * @return short value.
	 * @see DataInput
	 */
	public short readShort()
		throws EOFException
	{
		byte[] data = new byte[2];
		if (readBuffered(data, 0, data.length) < 2)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		return NumberUtil.readShort(data, 0, true); // use big endian
	}

	/*
	 * Read bytes from dataBuffer and make sure the result is an unsigned short (integer).
	 */
	public int readUnsignedShort()
		throws EOFException
	{
		// By doing X & 0xff, we make sure that each byte is taken as a positive value.

		byte[] data = new byte[2];
		if (readBuffered(data, 0, data.length) < 2)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		return ((data[0] & 0xff) << 8 | (data[1] & 0xff));
	}

	/**
	 * DataInput method for reading char.
	 *
	 * @return char value.
	 * @see DataInput
	 */
	public char readChar()
		throws EOFException
	{
		byte[] data = new byte[2];
		if (readBuffered(data, 0, data.length) < 2)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());

		return (char)((data[0] & 0xff) << 8 | (data[1] & 0xff));
	}

	/**
	 * DataInput method for reading int.
	 *
	 * @return int value.
	 * @see DataInput
	 */
	public int readInt()
		throws EOFException
	{
		byte[] data = new byte[4];
		if (readBuffered(data, 0, data.length) < 4)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
      return NumberUtil.readInt(data, 0, true);
	}

	/**
	 * Read long from the buffer.
	 *
	 * @return long value.
	 */
	public long readLong()
		throws EOFException
	{
		byte[] data = new byte[8];
		if (readBuffered(data, 0, data.length) < 8)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());
		return NumberUtil.readLong(data, 0, true);
	}

	/**
	 * DataInput method for reading float.
	 *
	 * @return float value.
	 * @see DataInput
	 */
	public float readFloat()
		throws EOFException
	{
		return Float.intBitsToFloat(readInt());
	}

	/**
	 * DataInput method for reading double.
	 *
	 * @return double value.
	 * @see DataInput
	 */
	@SuppressWarnings("RedundantThrows")
	public double readDouble()
		throws EOFException
	{
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * DataInput method for reading line.
	 *
	 * @return line.
	 * @see DataInput
	 */
	public String readLine()
	{
		StringBuffer input = new StringBuffer();
		int c = -1;
		boolean eol = false;

		while (!eol)
		{
			// readNextByte maps each byte to 0..255 and end of file to -1, so no data byte can be
			// mistaken for the -1 case.
			switch (c = readNextByte())
			{
			case -1:
			case '\n':
				eol = true;
				break;
			case '\r':
			{
				eol = true;
				long lSavedPos = filePointer;
				// After a carriage return, one more byte is read. If it is not a line feed, the
				// pointer is moved back so that byte starts the next line.
				if (readNextByte() != '\n')
				{
					//back 1 byte
					seek(lSavedPos);
				}
				break;
			}
			default:
				// Each byte becomes one char, so multi-byte text is not decoded.
				input.append((char)c);
				break;
			}
		}

		// Null is returned only when end of file is reached before any byte. An empty line before
		// more data returns "".
		if ((c == -1) && (input.length() == 0))
		{
			return null;
		}
		return input.toString();
	}

	/**
	 * @return the string decoded as "UTF-8"
	 */
	@SuppressWarnings("RedundantThrows")
	public String readUTF()
		throws EOFException, UnsupportedEncodingException
	{
		String returnString = null;
		int iStringLength;
		// The length is written as a big-endian unsigned 16-bit value, so readShort gives negative
		// numbers for lengths of 32768 and above; the code below adds 65536 to correct them.
		if ((iStringLength = readShort()) == 0)
		{
			return "";
		}
		else
		{
			// The length is stored as an unsigned short
			if (iStringLength < 0)
			{
				iStringLength += 65536;
			}
			byte[] buffer = new byte[iStringLength];
			// The count from readBuffered is not checked, so a truncated string leaves zero bytes
			// at the end instead of throwing.
			readBuffered(buffer, 0, iStringLength);
			returnString = new String(buffer, "UTF8");
		}
		return returnString;
	}

	/**
	 * Writes int values to the file.
	 *
	 * @param iValue The int value to write.
	 */
	public void write(int iValue)
	{
		byte[] b = new byte[1];
		b[0] = (byte)iValue;
		write(b, 0, b.length);
	}

	/**
	 * Writes byte[] to the file.
	 *
	 * @param abValue The byte[] value to write.
	 */
	public void write(byte[] abValue)
	{
		write(abValue, 0, abValue.length);
	}

	/**
	 * DataOutput method for writting byte.
	 *
	 * @param iValue byte value.
	 * @see DataOutput
	 */
	public final void writeByte(int iValue)
	{
		byte[] data = new byte[1];
		data[0] = (byte)iValue;
		write(data, 0, data.length);
	}

	/**
	 * DataOutput method for writting boolean.
	 *
	 * @param bValue boolean value.
	 * @see DataOutput
	 */
	public void writeBoolean(boolean bValue)
	{
		byte[] data = new byte[1];
		data[0] = (byte)(bValue ? 1 : 0);
		write(data, 0, data.length);
	}

	/**
	 * DataOutput method for writting short.
	 *
	 * @param iValue short value.
	 * @see DataOutput
	 */
	public void writeShort(int iValue)
	{
		byte[] data = NumberUtil.shortToBytes((short)iValue, true); // use big endian
		write(data, 0, data.length);
	}

	/**
	 * DataOutput method for writting char.
	 *
	 * @param iValue char value.
	 * @see DataOutput
	 */
	public void writeChar(int iValue)
	{
		writeShort(iValue);
	}

	/**
	 * DataOutput method for writting int.
	 *
	 * @param iValue int value.
	 * @see DataOutput
	 */
	public void writeInt(int iValue)
	{
		byte[] data = NumberUtil.intToBytes(iValue, true);
		write(data, 0, data.length);
	}

	/**
	 * DataOutput method for writting long.
	 *
	 * @param lValue long value.
	 * @see DataOutput
	 */
	public void writeLong(long lValue)
	{
		byte[] data = NumberUtil.longToBytes(lValue, true);
		write(data, 0, data.length);
	}

	/**
	 * DataOutput method for writting float.
	 *
	 * @param fValue float value.
	 * @see DataOutput
	 */
	public void writeFloat(float fValue)
	{
		writeInt(Float.floatToIntBits(fValue));
	}

	/**
	 * DataOutput method for writting double.
	 *
	 * @param dValue double value.
	 * @see DataOutput
	 */
	public void writeDouble(double dValue)
	{
		writeLong(Double.doubleToLongBits(dValue));
	}

	/**
	 * DataOutput method for writting String, written the same way as writeUTF.
	 *
	 * @see DataOutput
	 */
	@SuppressWarnings("RedundantThrows")
	public void writeBytes(String sValue)
		throws IOException
	{
		// writeBytes writes a length prefix followed by UTF-8 bytes, unlike the DataOutput
		// contract of one low byte per char. Data must be read back with readUTF.
		writeUTF(sValue);
	}

	/**
	 * DataOutput method for writting char.
	 *
	 * @param sValue string value.
	 * @see DataOutput
	 */
	public void writeChars(String sValue)
	{
		// Each char becomes two big-endian bytes, so the buffer is twice the length of the string.
		int iLength = sValue.length(), iNumOfBytesToWrite = 2 * iLength, iBufferOffset = 0;
		byte[] abTempBuffer = new byte[iNumOfBytesToWrite];
		char[] acTemp = new char[iLength];

		sValue.getChars(0, iLength, acTemp, 0);

		for (int i = 0; i < iLength; i++)
		{
			abTempBuffer[iBufferOffset++] = (byte)(acTemp[i] >>> 8);
			abTempBuffer[iBufferOffset++] = (byte)acTemp[i];
		}
		write(abTempBuffer, 0, iBufferOffset);
	}

	/**
	 * DataOutput method for writing utf.
	 *
	 * @param sValue string value.
	 * @see DataOutput
	 */
	public void writeUTF(String sValue)
		throws IOException
	{
		// Null and the empty string both write a length of 0, and readUTF returns "" for it, so a
		// null does not round-trip.
		if ((sValue == null) || "".equals(sValue))
		{
			writeShort(0);
		}
		else
		{
			byte[] returnbyte = sValue.getBytes("UTF8");
			int len = returnbyte.length;
			// The limit is 65535 UTF-8 bytes, not chars, because the length prefix is an unsigned
			// 16-bit value.
			if (len > 65535)
			{
				throw new IOException("[BufferedRandomAccessFile.writeUTF] String length " + returnbyte.length + " (greater than " + 65535 + ") not supported. String='" + sValue + "'");
			}

			writeShort(returnbyte.length);
			write(returnbyte);
		}
	}

	/**
	 * Reads a byte from the buffer. Advances the file pointer.
	 */

	private int readNextByte()
	{
		byte[] data = new byte[1];

		if (readBuffered(data, 0, 1) == -1)
			return -1;
		return data[0] & 0xff;

	}

	/**
	 * Reads at a specific offset, then seeks back to the logical position it had before.
	 */
	public final int readAt(long lPos, byte[] abDataBuffer, int iOffset, int iLen)
	{
		int n = -1;

		synchronized (lock)
		{
			// The logical position is saved and restored afterwards, so the caller's position is
			// kept.
			long lSavedPos = filePointer;
			seek(lPos);
			n = readBuffered(abDataBuffer, iOffset, iLen);
			seek(lSavedPos);
		}

		return n;
	} // readAt

	/**
	 * Seek this file to the specified byte position.
	 *
	 * @param lNewPos The new byte position from the beginning of the file.
	 */
	public void seek(long lNewPos)
	{
		if (debugEnabled3)
		{
			String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.seek] Seeking '" + file.getPath() + "' to lPos=" + lNewPos;
         System.out.println(s);
		}

		// Without the buffer, filePointer and the file position move together on every seek.
		if (!useBuffer)
		{
			filePointer = lNewPos;
			seekRaf(lNewPos);
		}
		else
		{
			// File has just been opened
			if (filePointer == -1)
			{
				filePointer = lNewPos;
				loadBuffer();
			}
			// Seek to the same location, so nothing to do.
			else if (lNewPos == filePointer)
			{
				return;
			}
			else
			{
				long lAbsBufferEnd = bufferStart + blockSize;
				// Seek is within the buffer, so do nothing
				if (bufferStart <= lNewPos && lNewPos < lAbsBufferEnd)
				{
					filePointer = lNewPos;
				}
				// Seek is out of bounds, so load the buffer of the new position
				else
				{
					filePointer = lNewPos;
					loadBuffer();
				}
			}
		}
	} // seek

	/**
	 * Reads up to iLen bytes of data from the input stream into an array of bytes. An attempt is
	 * made to read as many as iLen bytes, but a smaller number may be read. The number of bytes
	 * actually read is returned as an integer.
	 */
	public final int readBuffered(byte[] abBuffer, int iOffset, int iLen)
	{
		synchronized (lock)
		{
			int iNumBytesRead = 0;

			if (readWriteEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[RW][BufferedRandomAccessFile.read] Reading '" + file.getPath() + "' lCurrent=" + filePointer + " off=" + iOffset + " len=" + iLen;
				System.out.println(s);
			}

			if (iLen > 0)
			{
				if (!useBuffer)
				{
					iNumBytesRead = readFromRaf(abBuffer, iOffset, iLen);
					filePointer += iNumBytesRead;
					return iNumBytesRead;
				}

				// The end-of-file test uses the tracked fileLength, which includes buffered writes
				// not yet on disk, so data written but not flushed can still be read.
				if (filePointer >= getFileLength())
				{
					if (debugEnabled3)
					{
						System.out.println("lCurrentPos = " + filePointer + ", >= file size " + getFileLength());
					}
					return -1;
				}

				// This catches positions reached by reading or writing past the end of the block
				// without a seek.
				if (bufferStart != (filePointer & bufferMask))
					loadBuffer();

				/*
				* Split iLen between iDataInBuffer, i.e. what we can pull from buffer and the remainder (iLen - iDataInBuffer) we must read from raf
				*/
				boolean bEof = false;
				// Blocks start empty and are filled lazily on the first read, from bufferedLength
				// up to the end of the block, without moving the file position.
				if (bufferedLength < blockSize)
				{
					long lToBePulledStart = bufferStart + bufferedLength;
					long lToBePulledEnd = bufferStart + getBlockSize(bufferStart);

					iNumBytesRead = readAtPreservingPosition(lToBePulledStart, dataBuffer, bufferedLength, blockSize - bufferedLength);
					if (iNumBytesRead == -1)
					{
						bEof = true;
					}

					if (iNumBytesRead != -1)
					{
						bufferedLength += iNumBytesRead;
					}
					else if (lToBePulledEnd < getFileLength())
					{	// No EOF reached
						// A failed fill before the end of the file marks the whole block as valid,
						// so later reads do not retry it.
						bufferedLength = blockSize;
					}
				}

				// iDataInBuffer can be 0 or negative when filePointer is past the bytes known for
				// this block, for example after a seek into a gap.
				int iBufferOffset = (int)(filePointer - bufferStart), iDataInBuffer = bufferedLength - iBufferOffset;

				if (iDataInBuffer == 0 && bEof)
				{
					if (debugEnabled3)
					{
						System.out.println("data in buffer is 0 and nothing is read");
					}
					return -1;
				}

				if (iLen <= iDataInBuffer)
				{	// we have enough buffer to read data
					System.arraycopy(dataBuffer, iBufferOffset, abBuffer, iOffset, iLen);

					filePointer += iLen;
					return iLen;
				}
				else
				{	// we don't have enough data to be read from buffer, so let's first read the remaining data from buffer
					try
					{
						// A negative iDataInBuffer makes arraycopy throw, so the state is logged
						// before the exception is rethrown.
						System.arraycopy(dataBuffer, iBufferOffset, abBuffer, iOffset, iDataInBuffer);
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						System.out.println("[BufferedRandomAccessFile.read][ArrayIndexOutOfBoundsException] File f=" + file.getAbsolutePath() + ". iBufferOffset=" + iBufferOffset + ", off=" + iOffset + ", iDataInBuffer=" + iDataInBuffer + " iBufferedLength=" + bufferedLength + ", iBufferedSize=" + blockSize + ", len = " + iLen);
						throw e;
					}

					filePointer = filePointer + iDataInBuffer;		// update file pointer

					if (debugEnabled3)
					{
						String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.read] Chain reading '" + file.getPath() + "' [abData] off=" + (iOffset + iDataInBuffer) + " len=" + (iLen - iDataInBuffer);
						System.out.println(s);
					}
					// Use a recursive call to read the remaining data
					iNumBytesRead = readBuffered(abBuffer, iOffset + iDataInBuffer, iLen - iDataInBuffer);
					if (iNumBytesRead == -1)
						return iDataInBuffer;
					return iDataInBuffer + iNumBytesRead;
				}
			}

			return 0;
		}
	} // readBuffered

	public void write(byte[] abBuffer, int iOffset, int iLen)
	{
		synchronized (lock)
		{
			// Zero or negative lengths are ignored, including the empty remainder a recursive call
			// gets at an exact block boundary.
			if (iLen <= 0)
			{
				return;
			}

			if (!useBuffer)
			{
				writeToRaf(abBuffer, iOffset, iLen);
				filePointer += iLen;
				// Even unbuffered writes keep fileLength up to date, because reads and skips use
				// it as the end of file.
				fileLength = Math.max(fileLength, filePointer);
				return;
			}

			// Max allowable len to write, only used for logging
			int iWritableLen = Math.min(abBuffer.length - iOffset, iLen);

			// A write that follows a read or write ending exactly at a block end switches blocks
			// here.
			if (bufferStart != (filePointer & bufferMask))
				loadBuffer();

			int iBufferOffset = (int)(filePointer - bufferStart), iFreeSizeInBuffer = blockSize - iBufferOffset;

			long lAbsBufferEnd = bufferStart + blockSize;

			if (readWriteEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[RW][BufferedRandomAccessFile.write] Writing '" + file.getPath() + "' [abData] off=" + iOffset + " len=" + iWritableLen + ", [abBuffer] start=" + bufferStart + " off=" + iBufferOffset + " FreeSizeInBuffer=" + iFreeSizeInBuffer;
				System.out.println(s);
			}

			// Populate the buffer if the current position is
			// ahead of the bufferedLength
			if (filePointer > bufferStart + bufferedLength)
			{
				int n = -1;

				n = readAtPreservingPosition(bufferStart + bufferedLength, dataBuffer, bufferedLength, blockSize - bufferedLength);
				if (n != -1)
				{
					bufferedLength += n;
				}
				else if (lAbsBufferEnd < getFileLength()) // No EOF reached
				{
					bufferedLength = blockSize;
				}
				else
				{
					// At end of file the gap cannot be read, so the valid length moves up to the
					// write offset and the gap is left as zeros.
					bufferedLength = iBufferOffset;
				}
			}

			long lFilePointerAtEnd = filePointer + iLen;
			long lFileBufDataEnd = bufferStart + bufferedLength;

			// write operation can fit in the buffer
			if (lFilePointerAtEnd <= lAbsBufferEnd)
			{
				System.arraycopy(abBuffer, iOffset, dataBuffer, iBufferOffset, iLen);

				filePointer += iLen;

				// If the file pointer is greater than the current length,
				// then update it.
				if (lFilePointerAtEnd > lFileBufDataEnd)
				{
					// bufferedLength only grows; an overwrite in the middle of valid data keeps
					// the longer length.
					bufferedLength = (int)(filePointer - bufferStart);
				}

				// The dirty flag is what makes loadBuffer put the block in the dirty cache and
				// what makes flushing write it out.
				currentBlock.setFlag(true);
				fileLength = Math.max(fileLength, filePointer);
			}
			/*
			 * The write crosses the end of the current buffer: fill the rest of this
			 * buffer, then write the remaining data starting at the next block.
			 */
			else
			{
				// The first part fills the block exactly to its end. The recursive call then
				// starts at lAbsBufferEnd, which is the next block start, and loads that block.
				System.arraycopy(abBuffer, iOffset, dataBuffer, iBufferOffset, iFreeSizeInBuffer);

				currentBlock.setFlag(true);
				bufferedLength = blockSize;

				filePointer = lAbsBufferEnd;
				fileLength = Math.max(fileLength, filePointer);

				write(abBuffer, iOffset + iFreeSizeInBuffer, iLen - iFreeSizeInBuffer);
			}
      }
	} // write

	/**
	 * Flushes the cache and sets the size of the data buffer, which is used to hold part of the file.
	 *
	 * @param iBufferBitLength is the size, as a power of 2.
	 * @throws FileNotFoundException when the file cannot be opened.
	 */
	@SuppressWarnings("RedundantThrows")
	public void setBufferSize(int iBufferBitLength)
		throws FileNotFoundException
	{
      // The logical pointer is saved before open, because open resets it to 0.
      long pPointer = getFilePointer();
		// Dirty blocks must reach disk before open clears the caches, or the writes would be lost.
		flushCache(true);
      // Set up the buffer and cache again
		open(iBufferBitLength);
      // Seek to pointer
      seek(pPointer);

      if (FreezableRandomAccessFile.DEBUG)
      {
		   System.out.println("Set buffer size of file " + file.getAbsolutePath() + " to " + iBufferBitLength + " bits" +
				   ", cache size = " + cacheSizeBits +
               ", buffer size = " + iBufferBitLength +
				   ", iNumOfCacheBlocksDirty = " + dirtyCache.size() +
				   ", iNumOfCacheBlocksClean = " + cleanCache.size());
      }
	}

	/**
	 * Returns the File object associated with this BufferedRandomAccessFile.
	 *
	 * @return File. File object associated with this BufferedRandomAccessFile.
	 */
	public final File getFile()
	{
		return file;
	}

	public final long getFilePointer()
	{
		return filePointer;
	}

	public void close()
	{
		closeAndFlush(true);
	}

	/*
	 * Closes the file, flushing the cache first if bFlush is set.
	 */
	public void closeAndFlush(boolean bFlush)
	{
		synchronized (lock)
		{
			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.close] Closing  '" + file.getPath() + "'";
				System.out.println(s);
			}

			// A second close returns without flushing, since the handles and caches are already
			// released.
			if (closed) // Already closed
				return;

			// With bFlush false, dirty blocks are released unwritten by closeRaf.
			if (bFlush)
				flush2();
			closeRaf();
		}
	} // close

	/*
	 * serve the process commit()
	 */
	public final void commit()
	{
		try
		{
			// Flush mode bit 1 is required, which is the mode that creates DefaultCache in open.
			if ((cacheFlushMode & 1) == 0)
				throw new IOException("[BufferedRandomAccessFile.commit] Commit is only allowed in CACHE_FLUSH_MODE_CONSISTENT");

			flushCache(true);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/*
	 * serve the process rollback()
	 */
	public final void rollback()
	{
		try
		{
			if ((cacheFlushMode & 1) == 0)
				throw new IOException("[BufferedRandomAccessFile.rollback] Rollback is only allowed in CACHE_FLUSH_MODE_CONSISTENT");

			// Reopening with the same block size clears both caches and the current block without
			// writing them, which drops every change since the last flush. fileLength is re-read
			// from disk.
			open(bufferBits);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public final void flush2()
	{
		flushCache(true);
	}

	public final void flushCache(boolean bLog)
	{
		synchronized (lock)
		{
			if (diskAccessEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.flush] flush() called. bLog=" + bLog;
				System.out.println(s);
			}

			// Check if we have a buffer
			if (!useBuffer)
            return;

			// Check if we have a new buffer
			if (currentBlock == null)
				return;

			// An ordered collection of all the items to be push down to disk
			BackupFileList orderedRetardedList = new BackupFileList(cacheBlockComparator);

			// The current block is not stored in a cache until it is swapped out, so its length is
			// synced here and it is flushed directly.
			currentBlock.setLength(bufferedLength);

			// Got a dirty buffer, so write it to disk
			if (currentBlock.getFlag())
				orderedRetardedList.add(currentBlock);

			// Get the size off the dirty cache still present
			int
				iDirtyBlocksToFlushCount = dirtyCache.size(),
				iDirtyBlocksRemaining = Math.min(cleanCache.size(), numCacheBlocks / 4);

			// Get how many dirty blocks to flush:
			// This will resolve to be either:
			// A) The number of dirty blocks in currently present in the cache
			//
			// or ...
			//
			// B) the maximum number of blocks that can be stored minus the number of
			// clean currently blocks, so than enough room is made for all the
			// remaining clean cache blocks
			iDirtyBlocksToFlushCount = Math.min(iDirtyBlocksToFlushCount, numCacheBlocks - iDirtyBlocksRemaining);

			// Limit the scan of clean blocks to the first 64 items
			int iCleanBlocksToFlushCount = Math.min(16, cleanCache.size());

			// Calculate the number of blocks total to flush
			int iBlocksToFlushTotal = iDirtyBlocksToFlushCount + iCleanBlocksToFlushCount;

			// The key path holds the blocks that go back into the clean cache after the flush:
			// first the clean ones taken out, then flushed dirty ones while there is room.
			KeyPath keyPath = iBlocksToFlushTotal > 0 ? new BoundedKeyPath(iBlocksToFlushTotal) : null;

			// Keep track of how many clean items we have added
			int iCleanBlocksAdded = 0;

			// Populate the KeyPath with the clean items
			if (keyPath != null)
			{
				Iterator<CacheEntry2> cleanIter = cleanCache.iterator();

				while (cleanIter.hasNext())
				{
					// Only add clean items up until our MAX is hit
					CacheEntry2 entry = cleanIter.next();
					Chunk value = (Chunk)entry.getValue();

					// Also check if we have an empty entry
					if (value == null)
						break;

					// Done on condition of the KeyPath being full
					if (keyPath.size() >= iBlocksToFlushTotal) break;

					// Add the element
					keyPath.add(value);

					// Remove the item from the clean cache
					cleanIter.remove();

					// Increment the count by one
					iCleanBlocksAdded++;

					// Exit once the max is reached
					if (iCleanBlocksAdded >= iCleanBlocksToFlushCount)
						break;
				}
			}

			// Go through the dirty blocks
			Iterator<CacheEntry2> dirtyIter = dirtyCache.iterator();

			while (dirtyIter.hasNext())
			{
				CacheEntry2 entry = dirtyIter.next();
				Chunk value = (Chunk)entry.getValue();

				// Check that the item was actually valid
				if (value == null)
					continue;

				// Check if the block is still dirty before flushing it
				if (value.getFlag())
				{
					// Add the block to list to be flushed
					orderedRetardedList.add(value);

					// While we're here, add them into the clean blocks
					if (keyPath != null && keyPath.size() < iBlocksToFlushTotal)
					{
						keyPath.add(value);
					}
				}
			}

			// Invoke the actual flushes that will push the data to disk
			for (Chunk chunk : (Iterable<Chunk>)orderedRetardedList)
				flushBlock(chunk, bLog);

			// Re-add the clean items back into the cache
			if (keyPath != null)
			{
				while (!keyPath.isEmpty())
				{
					Chunk chunk = (Chunk)keyPath.poll();
					if (chunk != null)
					{
						// Flushed blocks now have their flag cleared, so they are stored as clean
						// blocks keyed by their start offset.
						cleanCache.putEntry(new Long(chunk.getStart()), chunk);
					}
				}
			}

			// Clear the dirty cache
			dirtyCache.clear();

			// Got more clean blocks than the cache may hold
			if (cleanCache.size() > numCacheBlocks)
				evictCleanBlocks(true);

			// Reset the cache flush counter
			flushCountdown = 64;

			// Release the pool items
			orderedRetardedList.clear();
		}
	} // flush()

	/**
	 * Freeze and unfreeze for Buffered RAF is not implemented.
	 */
	public void freeze() throws IOException
	{
		throw new RuntimeException("Cannot freeze a buffered RAF. File path = " + file.getAbsolutePath());
	}

	public void unfreeze()
	{
		throw new RuntimeException("Cannot unfreeze a buffered RAF");
	}

	public InputStream getInputStream(boolean bLoadInMemory)
	{
      return new BrafInputStream(this);
	}

	protected final void seekRaf(long iNewPos)
	{
		seekInRaf(iNewPos, false);
	}

	/**
	 * Seeks the underlying file to iNewPos as is, without translateOffset.
	 */
	protected final void seekRafUnchecked(long iNewPos)
	{
		seekInRaf(iNewPos, true);
	}

	/**
	 * Sets the tracked file length, for subclasses whose logical length differs from the
	 * length of the underlying file.
	 */
	protected final void setFileLength(long lLength)
	{
		fileLength = lLength;
	}

	/**
	 * The last argument is the byte count to read, despite its name.
	 */
	protected int readRaf(long lOffset, byte[] abDataBuffer, int iOffset, int kBlockStart)
	{
		return seekAndRead(lOffset, abDataBuffer, iOffset, kBlockStart, false);
	}

	protected final int seekAndRead(long lOffset, byte[] abDataBuffer, int iOffset, int kBlockStart, boolean bRawSetup)
	{
		synchronized (lock)
		{
			seekInRaf(lOffset, bRawSetup);
			return readFromRaf(abDataBuffer, iOffset, kBlockStart);
		}
	} // seekAndRead

	protected final int readAtPreservingPosition(long lOffset, byte[] abDataBuffer, int iOffset, int kBlockStart)
	{
		synchronized (lock)
		{
			// Lazy block fills read through here, so they do not disturb the position used by
			// unbuffered access or by readAt.
			long lSavedPos = getRafPointer();
			int iNumBytesRead = readRaf(lOffset, abDataBuffer, iOffset, kBlockStart);
			// The position is restored raw, because getRafPointer returns a position that is
			// already translated.
			seekInRaf(lSavedPos, true);
			return iNumBytesRead;
		}
	} // readAtPreservingPosition

	protected void beforeBlockWrite()
	{
		// Hook for subclasses, called before a block is written
	}

	protected void writeBlock(long lDataBufferOffset, byte[] abValue, int iOffset, int iLen, boolean bLastCall)
	{
		synchronized (lock)
		{
			seekRaf(lDataBufferOffset);
			// The data is always taken from index 0 and iOffset is ignored. Blocks are written
			// whole from their own array.
			writeToRaf(abValue, 0, iLen);
		}
	}

	protected void writeToRaf(byte[] abValue, int iOffset, int iLen)
	{
   		try
		{
			if (closed)
			{
				String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.writeToRaf]  '" + file.getPath() + "' has been closed already.";
				throw new IOException(s);
			}

			// The result of this call is ignored.
			file.length();

			if (diskAccessEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.writeToRaf] Writing to '" + file.getPath() + "' Offset=" + getRafPointer() + " Length=" + iLen + ", file size = " + file.length();
				System.out.println(s);
			}

			if (nativeFile != null)
			{
				nativeFile.write(lHandle, abValue, iOffset, iLen);
			}
			else if (!skipNio)
			{
				// The channel and the RandomAccessFile share one file position, so channel writes
				// follow seekInRaf.
				writeChannel(abValue, iOffset, iLen);
			}
			else
				raf.write(abValue, iOffset, iLen);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	protected void afterBlockWrite()
	{
		// Hook for subclasses, called after a block is written
	}

	private void closeRaf()
	{
		try
		{
			if (diskAccessEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.closeRaf] Closing  '" + file.getPath() + "'";
				System.out.println(s);
			}

			if (nativeFile != null)
				nativeFile.closeFile(lHandle);
			else
			{
				// When NIO is used, the channel is closed before the RandomAccessFile it came
				// from.
				if (!skipNio)
					channel.close();
				raf.close();
			}

			// Set before the caches are released, so any later seek, read or write fails fast with
			// an IOException.
			closed = true; // flag that it has been closed.

			// Clean up dirty data cache
			Iterator<CacheEntry2> iter = dirtyCache.iterator();

			while (iter.hasNext())
			{
				CacheEntry2 entry = iter.next();
				Chunk block = (Chunk)entry.getValue();
				Chunk.releaseData(block, null);
				iter.remove();
			}

			// Now the clean references
			iter = cleanCache.iterator();

			while (iter.hasNext())
			{
				CacheEntry2 entry = iter.next();
				Chunk block = (Chunk)entry.getValue();
				Chunk.releaseData(block, null);
				iter.remove();
			}

			// Set some stuff to NULL
			dataBuffer = null;
			byteBuffer = null;

			// Destroy chunk
			if (currentBlock != null)
			{
				Chunk.releaseData(currentBlock, null);
				currentBlock = null;
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	private final void flushBlock(Chunk blockToFlush, boolean bLog)
	{
		// Clean blocks are skipped, so calling this twice for one block writes it once.
		if (blockToFlush != null && blockToFlush.getFlag())
		{
			beforeBlockWrite();

			try
			{
				int length = blockToFlush.getLength();

				// A dirty block with no valid bytes is only marked clean, with nothing written.
				if (length > 0)
				{
					byte abValue[] = blockToFlush.getData();

					writeBlock(blockToFlush.getStart(), abValue, 0, length, bLog);
				}
				blockToFlush.setFlag(false);
			}
			finally
			{
				// afterBlockWrite runs even if the write throws, keeping the before and after
				// hooks paired for subclasses.
				afterBlockWrite();
			}
		}
	}

	private final void loadBuffer()
	{
		synchronized (lock)
		{
			// If there is an old block, put it into the cache
			if (currentBlock != null && bufferedLength > 0)
			{
				currentBlock.setLength(bufferedLength);

				Chunk swapOutBuffer = currentBlock;
				Long start = new Long(swapOutBuffer.getStart());

				Map.Entry<Long, Chunk> replaceEntry = null;

				// Get the list details if the block was dirty
				if (swapOutBuffer.getFlag())
				{
					// A full cache hands back the entry it displaced. A displaced dirty block must
					// be written now, because nothing else still refers to it.
					replaceEntry = dirtyCache.putEntry(start, swapOutBuffer);
				}
				// Swapped out entry was not dirty
				else
				{
					replaceEntry = cleanCache.putEntry(start, swapOutBuffer);
				}

				// If we got an entry (item swapped out, meaning cache is max)
				// We need to either dispose of a clean item, or push an item down to disk
				if (replaceEntry != null)
				{
					Chunk replacedBuffer = replaceEntry.getValue();

					if (!replacedBuffer.getFlag()) // Will be disposed by GC
					{
						if (debugEnabled3)
						{
							System.out.println(LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.loadBuffer] Removing clean buffer from cache for '" + file.getAbsolutePath() + "' CachedOffset = " + replacedBuffer.getStart() + " CachedLength=" + replacedBuffer.getLength());
						}
					}
					else
					{
						if (debugEnabled3)
						{
							System.out.println(LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.loadBuffer] Flushing swapped out buffer of " + file.getAbsolutePath() + " to disk. CachedOffset=" + replacedBuffer.getStart() + " CachedLength=" + replacedBuffer.getLength());
						}
						flushBlock(replacedBuffer, true);
					}
				}
			} // if currentBlock != null

			// Reset to the new offset
			bufferStart = filePointer & bufferMask;

			// Check if we have previously cached the block
			Long start = new Long(bufferStart);
			// The dirty cache is checked first. A block that is in both caches is then reused with
			// its unwritten changes instead of its stale clean copy.
			Chunk blockToLoad = (Chunk)dirtyCache.get(start);

			if (blockToLoad == null)
				blockToLoad = (Chunk)cleanCache.get(start);

			// Found block in cache so reload it
			if (blockToLoad != null)
			{
				// Update cache stats
				if (infoEnabled)
				{
					// Hit and miss counters are only kept while info logging is on.
					cacheHits++;
					cacheAccesses++;

					if ((cacheHits & 1023) == 0)
					{
						String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.loadBuffer][" + file.getPath() + "] Found from cache. HitRatio=" + (cacheHits * 100 / cacheAccesses) + "% (" + cacheHits + "/" + cacheAccesses + ") Offset=" + bufferStart + " Length=" + blockToLoad.getLength();
						System.out.println(s);
					}
				}

				currentBlock = blockToLoad;

				dataBuffer = currentBlock.getData();

				// Reload the correct length
				bufferedLength = currentBlock.getLength();
			} // found in cache, so don't have to read it from disk
			// Start an empty block; the data is read from disk on demand
			else
			{
				// Update cache stats
				if (infoEnabled)
				{
					cacheAccesses++;
					cacheMisses++;

					if (diskAccessEnabled || (cacheMisses & 1023) == 0)
					{
						String s = LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.loadBuffer][" + file.getPath() + "] Cache missed. MissedRatio=" + (cacheMisses * 100 / cacheAccesses) + "% (" + cacheMisses + "/" + cacheAccesses + ") Loading from disk... at '" + bufferStart + "' Length=" + bufferedLength;
						System.out.println(s);
					}
				}

				// A miss starts a fresh, empty array. readBuffered or write fills it from disk
				// only for the bytes actually needed.
				dataBuffer = new byte[blockSize];

				bufferedLength = 0;

				currentBlock = new Chunk(bufferStart, bufferedLength, dataBuffer, false);

				// Every 64 new blocks, evict excess clean blocks
				if (--flushCountdown <= 0)
				{
					evictCleanBlocks(true);
					flushCountdown = 64;
				}
			}
		}
	} // loadBuffer()

	private void evictCleanBlocks(boolean bClearAllCleanItems)
	{
		int
			iRemainingDirtyBlocks = dirtyCache.size(),
			iRemainingCleanBlocks = cleanCache.size(),
			iAmountOverTotal = (iRemainingDirtyBlocks + iRemainingCleanBlocks) - numCacheBlocks;

		if (iAmountOverTotal > 0)
		{
			// At least 16 clean blocks are always kept, and no more are removed than the amount
			// over numCacheBlocks. For example, with numCacheBlocks 32, 20 dirty and 30 clean
			// blocks, min(18, 14) = 14 are removed.
			int iCleanBlocksToRemove = Math.max(0, iRemainingCleanBlocks - 16);
			iCleanBlocksToRemove = Math.min(iAmountOverTotal, iCleanBlocksToRemove);

			if (iCleanBlocksToRemove > 0)
			{
				// orderedIterator(false) is assumed to yield eviction candidates first; its order
				// decides which clean blocks go.
				Iterator<CacheEntry2> iter = cleanCache.orderedIterator(false);

				while (iter.hasNext() && iCleanBlocksToRemove > 0)
				{
					CacheEntry2 entry = iter.next();
					Chunk block = (Chunk)entry.getValue();

					// Dirty blocks and the first 4 blocks of the file are kept
					if (block.getFlag() || block.getStart() < (blockSize << 2))
					{
						continue;
					}
					else
					{
						iter.remove();
						Chunk.releaseData(block, null);
						iCleanBlocksToRemove--;
					}
				}
			}
		}
	}

	protected final void seekRafPosition(long lNewPos)
	{
		seekInRaf(lNewPos, false);
	}

	/**
	 * Seeks the underlying file. The position is passed through translateOffset unless bRawSetup is set.
	 */
	private void seekInRaf(long iNewPos, boolean bRawSetup)
	{
		try
		{
			if (closed)
			{
				String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.seekInRaf]  '" + file.getPath() + "' has been closed already.";
				throw new IOException(s);
			}

			if (debugEnabled3)
			{
				String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.seekInRaf] Seeking in '" + file.getPath() + "' to " + iNewPos;
				System.out.println(s);
			}

			// Only raw seeks skip translateOffset, which is used when restoring a position already
			// read from the underlying file.
			long newPos = (bRawSetup ? iNewPos : translateOffset(iNewPos));

			if (nativeFile != null)
			{
				nativeFile.seek(lHandle, newPos);
			}
			else if (!skipNio)
			{
				channel.position(newPos);
			}
			else
				raf.seek(newPos);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
      /**
	 * Used to read data from the underlying raf in the method {@link #readBuffered(byte[], int, int)}.
	 * The method {@link #readRaf(long, byte[], int, int)} also ends up calling this method.
	 *
	 * @param abBuffer The buffer to store our new value.
	 * @param iOffset The offset in abBuffer to start poking in the bytes.
	 * @param iLen The length of data this method will attempt to read.
	 * @return int - The number of bytes read.
	 */
	protected final int readFromRaf(byte[] abBuffer, int iOffset, int iLen)
	{
		try
		{
			if (closed)
			{
				String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.readFromRAF]  '" + file.getPath() + "' has been closed already.";
				throw new IOException(s);
			}

			int iNumOfBytesRead = 0;

			if (nativeFile != null)
			{
				iNumOfBytesRead = nativeFile.read(lHandle, abBuffer, iOffset, iLen);
			}
			else if (!skipNio)
			{
				iNumOfBytesRead = readChannel(abBuffer, iOffset, iLen);
			}
			else
				iNumOfBytesRead = raf.read(abBuffer, iOffset, iLen);

			if (diskAccessEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[DA][BufferedRandomAccessFile.readFromRAF] Reading from '" + file.getPath() + "' Offset=" + getRafPointer() + " ToRead=" + iLen + " Read=" + iNumOfBytesRead;
				System.out.println(s);
			}
			return iNumOfBytesRead;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	private final long getRafPointer()
	{
		try
		{
			if (closed)
			{
				String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.getFilePointerRaf]  '" + file.getPath() + "' has been closed already.";
				throw new IOException(s);
			}

			long position = 0;

			if (nativeFile != null)
				position = nativeFile.getFilePosition(lHandle);
			else if (!skipNio)
				position = channel.position();
			else
				position = raf.getFilePointer();
			return position;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * By default this is the identity. Subclasses can map logical offsets to physical ones for
	 * non-raw seeks.
	 */
	protected long translateOffset(long iCurrentOffset)
	{
		return iCurrentOffset;
	}

	protected final int getBufferBits()
	{
		return bufferBits;
	}

	protected final long getBufferMask()
	{
		return bufferMask;
	}

	/* Used to determine the size of data to be pulled in for the block
	 * starting at lStart. Subclasses may override it.
	 */
	protected int getBlockSize(long lStart)
	{
		return blockSize;
	}

	/**
	 * Reads a long directly from the underlying file at the given position, bypassing the buffer.
	 *
	 * @param lPos
	 * @return long
	 * @throws IOException
	 */
	public final long readLongAt(long lPos)
	   throws IOException
	{
		// This read bypasses the cache and translateOffset, and it leaves the underlying position
		// at lPos + 8. Dirty blocks not yet flushed are not seen.
		if (closed)
		{
			String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.simpleSeekRaf]  '" + file.getPath() + "' has been closed already.";
			throw new IOException(s);
		}

		if (debugEnabled3)
		{
			String s = LogUtil.getLogPrefix() + "[BufferedRandomAccessFile.simpleSeekRaf] Seeking in '" + file.getPath() + "' to " + lPos;
			System.out.println(s);
		}

		if (nativeFile != null)
			nativeFile.seek(lHandle, lPos);
		else if (!skipNio)
			channel.position(lPos);
		else
			raf.seek(lPos);

		byte[] data = new byte[8];
		int iNumOfBytesRead;
		if (nativeFile != null)
			iNumOfBytesRead = nativeFile.read(lHandle, data, 0, 8);
		else if (!skipNio)
			iNumOfBytesRead = readChannel(data, 0, 8);
		else
			iNumOfBytesRead = raf.read(data, 0, 8);

		if (iNumOfBytesRead < 8)
			throw new EOFException("[BufferedRandomAccessFile][EOFException] " + file.getAbsolutePath());

		return NumberUtil.readLong(data, 0, true);
	}

	/**
	 * @param lFileLength Length of raf file.
	 */
	protected final void updateFileLength(long lFileLength)
	{
		this.fileLength = lFileLength;
	}

	/**
	 * Wrappers for reader channel
	 */
	private int readChannel(byte abBuffer[], int iOffset, int iLen) throws IOException
	{
	    if (abBuffer == null) {
	        throw new NullPointerException();
	    } else if (iOffset < 0 || iLen < 0 || abBuffer.length <= iOffset || iLen > abBuffer.length - iOffset) {
	        throw new IndexOutOfBoundsException();
	    }

		int iReadLen = 0;
		int iCopyLen = 0;
		int iLengthToRead = iLen;
		int iMaxBytesToBeCopied = abBuffer.length - iOffset;
		boolean bEof = false;

		// One buffer of bufferSize bytes is reused for every pass. Each pass reads at most the
		// bytes still needed, up to a full buffer, and copies only the requested part.
		byteBuffer.clear();

		while (iLengthToRead > 0 && iMaxBytesToBeCopied > 0 && !bEof)
		{
			iReadLen=0;
			int iBytesRead = -1;
			byteBuffer.clear();
			byteBuffer.limit(Math.min(iLengthToRead, bufferSize));

			// This loop keeps reading until the buffer reaches its limit or end of file is reached.
			// Channel reads can return fewer bytes than asked.
			while (byteBuffer.hasRemaining())
			{
				if ((iBytesRead = channel.read(byteBuffer)) < 0)
				{
					// We hit EOF
					bEof = true;
					break;
				}
				iReadLen += iBytesRead;
			}

			// -1 is returned only when end of file comes before any byte was copied, which matches
			// the RandomAccessFile.read contract.
			if (iCopyLen == 0 && iReadLen == 0 && iBytesRead == -1)
			{
				return -1;
			}

			if(iReadLen > 0)
		   	{
				if (iMaxBytesToBeCopied >= iLengthToRead)
				{
					System.arraycopy(byteBuffer.array(),0,abBuffer,iOffset+iCopyLen, iLengthToRead < iReadLen ? iLengthToRead : iReadLen);
					iCopyLen += iLengthToRead < iReadLen ? iLengthToRead : iReadLen;
		         iMaxBytesToBeCopied -= iLengthToRead < iReadLen ? iLengthToRead : iReadLen;
				}
				else
				{
					System.arraycopy(byteBuffer.array(),0,abBuffer,iOffset+iCopyLen, iMaxBytesToBeCopied < iReadLen ? iMaxBytesToBeCopied : iReadLen);
					iCopyLen += iMaxBytesToBeCopied < iReadLen ? iMaxBytesToBeCopied : iReadLen;
		         iMaxBytesToBeCopied -= iMaxBytesToBeCopied < iReadLen ? iMaxBytesToBeCopied: iReadLen;
				}
				// iLengthToRead drops by the full pass size, even when only part of it was copied,
				// which ends the loop once the request is covered.
				iLengthToRead -= iReadLen;
		   	}
		}

		return iCopyLen;
	}

	private void writeChannel(byte abValue[], int iOffset, int iLen) throws IOException
	{
		if (abValue == null) {
			throw new NullPointerException();
		}
		ByteBuffer buf = ByteBuffer.wrap(abValue, iOffset, iLen);
		// FileChannel.write may write only part of the buffer, so it is called again until every
		// byte is out.
		while(buf.hasRemaining()) {
			channel.write(buf);
		}
	}

	/**
	 * Rethrows any throwable, including checked exceptions, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast is unchecked and erased, so checked exceptions such as IOException are thrown
		// from methods that do not declare them. Callers see the original exception type.
		throw (T)t;
	}
}
