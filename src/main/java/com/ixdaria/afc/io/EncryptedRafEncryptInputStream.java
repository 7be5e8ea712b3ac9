package com.ixdaria.afc.io;

import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BytesBlocksList;
import com.alrero.backup.IntValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of {@link InputStream} which compresses and encrypts the data of the underlying stream block by block and produces the block
 * table of the encrypted blocks.
 */

public final class EncryptedRafEncryptInputStream extends ReadAheadInputStream
{

	/**
	 * Next entry of blockList still to be written into the block table.
	 */
	private int iBlockIndex = 0;
	/**
	 * Plain-text bytes consumed so far; used as progress by ChecksumRafReader.
	 */
	private volatile long filePointer;

	private volatile CryptoConfig settings;

	private int blockSize2;

	/**
	 * A single reusable value; appendItem is expected to serialise it so the next block can
	 * overwrite it.
	 */
	private IntValue blockSizeValue = new IntValue(0);
	private BytesBlocksList blockList;
	private int lastBlockLength;
	private boolean isEnd = false;

	public EncryptedRafEncryptInputStream(InputStream pInputStream, CryptoConfig pConfig) throws IOException,
			InterruptedException
	{
		this(pInputStream, pConfig, 65536);
	}

	private EncryptedRafEncryptInputStream(InputStream pInputStream, CryptoConfig settings, int pBufferSize)
			throws IOException, InterruptedException
	{
		super(pInputStream, bufferPool, 65536, false);
		this.settings = settings;
		// Every block except the last holds exactly 65536 plain bytes; the table relies on this.
		blockSize2 = 65536;
		filePointer = 0;
		blockList = new BytesBlocksList<IntValue>(blockSizeValue);
		boolean ret = fillBlocks();
		if (!ret)
			startReader();
	}

	public final long getPosition()
	{
		return filePointer;
	}

	@Override
	protected final boolean needsPostLoad()
	{
		return true;
	};

	// writes the block table into <code>pBuffer</code>
	@Override
	protected final int readBuffer(byte[] pBuffer, int off) throws IOException
	{
		// protocol: marker (0x7FFFFFFF), per block its encrypted size (4 bytes) and plain length (4 bytes),
		// then the length of the block table (8 bytes) and the end marker 1234567890123456789 (8 bytes)
		if (isEnd)
			return -1;
		int len = 0;
		// Each table entry takes 8 bytes, plus 16 for the trailing table length and end marker.
		int iRemain = (blockList.size() - iBlockIndex) << 3;
		iRemain += 16;

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(blockSize2);
		try
		{

			// First buffer, put the table start marker
			if (iBlockIndex == 0)
			{
				buffer.write(NumberUtil.intToBytes(Integer.MAX_VALUE));
				iRemain += 4;
				len += 4;
			}

			// One call emits at most blockSize2 bytes; larger tables span several calls.
			if (iRemain > blockSize2 - 16)
				iRemain = blockSize2 - 16;

			while (iBlockIndex < blockList.size() && len + 8 <= iRemain)
			{
				// encrypted block size
				buffer.write(NumberUtil.intToBytes(((IntValue) blockList.getItem(iBlockIndex)).getValue()));

				// block length
				if (iBlockIndex < blockList.size() - 1)
					buffer.write(NumberUtil.intToBytes(blockSize2));
				else
					buffer.write(NumberUtil.intToBytes(lastBlockLength));
				iBlockIndex++;
				len += 8;
			}
			// Trailer is written only after the last entry, e.g. 3 blocks give a table length of
			// 24.
			if (iBlockIndex == blockList.size())
			{
				// These information avoids to read the whole file to find block boundary
				// put the length of the block table onto the end of the <code>buffer</code>
				buffer.write(NumberUtil.longToBytes(blockList.size() << 3));
				// put the end marker onto the end of the <code>buffer</code>
				buffer.write(NumberUtil.longToBytes(1234567890123456789L));
				isEnd = true;
			}
		}
		finally
		{
			buffer.close();
		}
		byte[] ret = buffer.toByteArray();
		System.arraycopy(ret, 0, pBuffer, 0, ret.length);
		return ret.length;
	}

	// encrypts one block into <code>headBufferRef</code> and records its size in the block list
	@Override
	protected final int postLoadBlock(byte[] buf, int off, int len, byte[] headBufferRef, int iPreOffset, int iRefLen,
			int buf_num, long lPassInFilePos) throws IOException
	{
		// encryptBlock needs len to fit, and fails if output leaves no spare room.
		if (len > iRefLen)
			throw new IOException("[EncryptedRafEncryptInputStream.postLoadBlock] len>iPreLength");
		int blockSize = EncryptedRafOutputStream.encryptBlock(buf, 0, len, headBufferRef, 0, iRefLen, settings,
				lPassInFilePos);

		synchronized (blockList)
		{
			// wait until all preceding blocks have been recorded
			while (blockList.size() != buf_num)
			{
				try
				{
					blockList.wait(5000);
				}
				catch (InterruptedException ie)
				{
					IOException e1 = new IOException(
							"[EncryptedRafEncryptInputStream.postLoadBlock] Unexpected InterruptedException");
					e1.initCause(ie);
					throw e1;
				}
			}
			// Stores only the cipher length, matching what EncryptedRafOutputStream records in its
			// table.
			blockSizeValue.setValue(blockSize - 8); // blocksize without the 8-byte block header
			blockList.appendItem(blockSizeValue);
			filePointer = lPassInFilePos + len;
			this.lastBlockLength = len;
			blockList.notifyAll();
		}
		return blockSize;
	}
}
