/*
 * Read-only random access over a file in the EncryptedRafOutputStream layout. The constructor
 * checks the trailing end marker and walks the block table to index each block's file offset and
 * stored length. translateOffset and readRaf then map a plain position to its block, read and
 * decrypt the whole block, and copy out the requested bytes. The last decrypted block is cached,
 * and readRaf is synchronized because that cache and the seek position are shared. Writing throws.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.ani.util.UtilException;
import com.alrero.backup.BytesBlocksList;
import com.alrero.backup.CryptoInputStream;
import com.alrero.backup.CryptoCipher;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * Random access file reading the blocks written by <code>EncryptedRafOutputStream</code>, decrypting and decompressing them.
 */
public final class EncryptedRandomAccessFile extends BufferedRandomAccessFile
{

	private volatile CryptoConfig settings;

	private volatile byte[] cachedBlock;
	private long cachedBlockPos;
	private int cachedBlockLength;

	private BlockIndexEntry blockEntry = new BlockIndexEntry();
	private BytesBlocksList blockIndex = new BytesBlocksList<BlockIndexEntry>(blockEntry);
	private int lastBlockLength;

	public EncryptedRandomAccessFile(String fileName, int iShift, CryptoConfig pConfig)
			throws IOException
	{
		super(new File(fileName), "rw", 16, 33554432, 1536);

		this.settings = pConfig;
		// check the end marker in the last 8 bytes of the file,
		// the 8 bytes before it hold the length of the block table

		final File file = new File(fileName);
		// The last 8 bytes must be the end marker written by EncryptedRafOutputStream.close;
		// otherwise the file is closed and rejected.
		long t = readLongAt(file.length() - 8);
		if (t != 1234567890123456789l)
		{
			super.closeAndFlush(false);
			throw new IOException("File " + fileName + " is incomplete");
		}
		// The 8 bytes before the marker give the table size at 8 bytes per block, so the entries
		// start a1+16 bytes before the end; for two blocks, a1 is 16 and the entries begin 32
		// bytes from the end.
		final long a1 = readLongAt(file.length() - 16);
		final long filesize = file.length();
		long pos = filesize - a1 - 16;
		// Index offsets start at 1536 + 8, and each block moves the next offset by its 8-byte
		// header plus its stored length.
		long offset = 1536 + 8;
		int bufOffset = 0, bufLength = 0;
		byte[] buf = new byte[blockSize];
		byte[] blklen = new byte[4];
		// Reads the table in chunks of at most blockSize bytes and stops before the trailing 16
		// bytes that hold the length and the marker.
		while (pos < filesize - 16)
		{
			if (bufOffset == bufLength)
			{
				if (filesize - 16 - pos > blockSize)
				{
					bufLength = blockSize;
				}
				else
				{
					bufLength = (int) (filesize - 16 - pos);
				}
				seekAndRead(pos, buf, 0, bufLength, true);
				bufOffset = 0;
				pos += bufLength;
			}

			while (bufOffset < bufLength)
			{
				System.arraycopy(buf, bufOffset, blklen, 0, 4);
				bufOffset += 4;
				final int blockSize = NumberUtil.readInt(blklen, 0, true);
				int decryptedSize = 0;
				// Only the final entry's plain length is read, recognised when exactly 4 bytes
				// remain in the last chunk; every earlier block is taken to hold blockSize plain
				// bytes.
				if (bufLength - bufOffset == 4 && pos >= filesize - 16)
				{
					System.arraycopy(buf, bufOffset, blklen, 0, 4);
					decryptedSize = NumberUtil.readInt(blklen, 0, true);
				}
				bufOffset += 4;
				blockEntry.setOffset(offset);
				blockEntry.setLength(blockSize);
				blockIndex.appendItem(blockEntry);
				offset += 8 + blockSize;
				lastBlockLength = decryptedSize;
			}
		}
		// Records the plain length derived from the index, then rewinds to position 0.
		setFileLength(getFileLength());
		seekRafUnchecked(0);
	}

	/**
	 * Reverses encryptBlock: decrypts with a cipher keyed at the block's plain start position,
	 * then gunzips tolerantly unless compression is off, and returns the whole plain block.
	 */
	private byte[] decryptBlock(byte[] buf, long filePointer, int len) throws IOException
	{
		ByteArrayInputStream psIn = new ByteArrayInputStream(buf, 0, len);

		try
		{
			// apply cipher on the cipher content
			InputStream magicStream;
			CryptoCipher cipher = settings.createDecryptor(settings.getKey(), filePointer);
			if (cipher != null)
			{
				magicStream = new CryptoInputStream(psIn, cipher);
			}
			else
			{
				magicStream = psIn;
			}

			BufferedInputStream br = new BufferedInputStream(magicStream, 16 * 1024);

			InputStream gis;
			if (settings.isNoCompression())
				gis = br;
			else
				gis = new TolerantGzipInputStream(br);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				byte[] temp = new byte[16 * 1024];
				int sz;
				while ((sz = gis.read(temp)) != -1)
				{
					baos.write(temp, 0, sz);
				}
			}
			finally
			{
				gis.close();
				baos.close();
			}
			return baos.toByteArray();
		}
		catch (UtilException.NotInGZIPFormatException e)
		{
			// thrown because the gzip file cannot be read
			throw new IOException("NotInGZipFormat");
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			IOException ioe = new IOException("[EncryptedRandomAccessFile.decrypt] Unexpected Exception");
			ioe.initCause(e);
			throw ioe;
		}
	}

	public final InputStream readNextByte()
	{
		return getInputStream(true);
	}

	@Override
	public final InputStream getInputStream(boolean isProtected)
	{
		return new EncryptedRafStream(this);
	}

	@Override
	protected final long translateOffset(long lPos)
	{
		// The position within its block; the index entry for block lPos >> getBufferBits()
		// supplies the stored offset, and with an empty index the in-block position is returned
		// alone.
		int offset = (int) (lPos - (lPos & getBufferMask()));
		if (blockIndex.size() == 0)
			return offset;
		blockIndex.readItem((int) (lPos >> getBufferBits()), blockEntry);
		return blockEntry.offset + offset;
	}

	@Override
	@SneakyThrows
	public final synchronized int readRaf(long lPos, byte[] buf, int off, int len)
	{
		// lStart is the plain start of the block that holds lPos + off; it selects the index entry
		// and also serves as the cipher position.
		long lStart = (lPos + off) & getBufferMask(); // rounded to the previous block boundary
		if ((lPos + off) >= getFileLength())
			return -1;
		seekRafUnchecked(lStart);

		// retrieve raw data from file
		blockIndex.readItem((int) (lStart >> getBufferBits()), blockEntry);
		byte[] temp = new byte[blockEntry.length];
		int ret;
		try
		{
			boolean fromCache = false;
			// Only the most recently decrypted block is cached, keyed by its plain start.
			if (cachedBlock == null || lStart != cachedBlockPos)
				ret = readFromRaf(temp, 0, temp.length);
			else
			{
				fromCache = true;
				ret = cachedBlockLength;
			}

			if (ret >= 0)
			{
				byte[] src;
				if (fromCache)
				{
					src = cachedBlock;
				}
				else
				{
					src = decryptBlock(temp, lStart, ret);
					// avoid decrypting multiple times for the same block
					cachedBlock = src;
					cachedBlockPos = lStart;
					cachedBlockLength = ret;
				}

				// Start of the read inside the decrypted block; for example, lPos 70000 and off 0
				// with 65536-byte blocks give lStart 65536 and piOffset 4464.
				int piOffset = (int) (lPos - lStart + off);
				int iPbuf_blockIndex = (int) (lStart >> getBufferBits());

				// position of the read within the file
				long iPByte_filePointer = piOffset + ((long) iPbuf_blockIndex * blockSize);
				// Clamps len so the read stops at the plain file length.
				if ((len + iPByte_filePointer) > getFileLength())
				{
					len = (int) ((getFileLength() - iPByte_filePointer));
				}

				ret = Math.min(src.length, len);
				try
				{
					// keeps the catch clause below legal for the compiler: readRaf passes on I/O
					// errors without declaring them
					if (false)
						throw (IOException) null;
					// A read that crosses the block end takes the rest by recursively reading from
					// the next block's start.
					if (piOffset + ret <= src.length)
						System.arraycopy(src, piOffset, buf, 0, ret);
					else
					{
						System.arraycopy(src, piOffset, buf, 0, src.length - piOffset);
						byte[] temp2 = new byte[piOffset + ret - src.length];
						readRaf(lStart + blockSize, temp2, 0, temp2.length);
						System.arraycopy(temp2, 0, buf, src.length - piOffset, temp2.length);
					}
				}
				catch (IOException e)
				{
					throw e;
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					System.out.println(src.length + ", " + piOffset + ", " + buf.length + ", " + Math.min(src.length, len));
					System.out.println("lPos = " + lPos + ", start = " + lStart + ", off = " + off + ", file size = " + getFileLength()
							+ "len = " + len);
					throw new IOException("[EncryptedRandomAccessFile.readRaf] Unexpected Exception", e1);
				}
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		return ret;
	}

	@Override
	protected final int getBlockSize(long pos)
	{
		int block = (int) (pos >> getBufferBits());
		// Every block except the last is full, and the last one's plain length comes from the
		// table.
		if (block < blockIndex.size() - 1)
			return blockSize;
		return lastBlockLength;
	}

	@Override
	public final long getFileLength()
	{
		// For example, 3 blocks whose last one holds 100 bytes give 2*blockSize + 100.
		return (long) (blockIndex.size() - 1) * blockSize + lastBlockLength;
	}

	@Override
	@SneakyThrows
	public final void write(int b)
	{
		throw new IOException("write is not supported. Use EncryptedRafOutputStream instead.");
	}
}
