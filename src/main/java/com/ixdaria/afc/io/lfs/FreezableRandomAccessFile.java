package com.ixdaria.afc.io.lfs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

/**
 * Random access file of a Logged File System. While frozen, every block of the original content
 * is copied into a frozen file ("path.frz") before it is first overwritten, so the content as it
 * was at the freeze stays readable until unfreeze.
 */
public class FreezableRandomAccessFile extends BufferedRandomAccessFile
{
	public static final boolean DEBUG = LfsDebug.debugEnabled;

	private final String path;

	/** Copies of overwritten original blocks; set while frozen. */
	BufferedRandomAccessFile frozenFile = null;

	/** Original length at the freeze. */
	private long frozenLength;

	/** Copied blocks by original block offset. */
	private final HashMap<Long, FrozenBlock> frozenBlocks = new HashMap<Long, FrozenBlock>();

	public FreezableRandomAccessFile(DefaultLoggedFileSystem fs, String path, String mode, int bufferBits, boolean log,
					int cacheSizeBits, int flushMode, boolean shadow) throws FileNotFoundException
	{
		super(new File(path), mode, bufferBits, 0, cacheSizeBits, true, flushMode);
		this.path = path;
	}

	public void freeze() throws IOException
	{
		synchronized (lock)
		{
			if (frozenFile != null)
			{
				return;
			}
			flush2();
			File f = new File(path + ".frz");
			f.delete();
			frozenFile = new BufferedRandomAccessFile(f, "rw", 16);
			frozenLength = getFileLength();
			frozenBlocks.clear();
			if (DEBUG)
			{
				System.out.println("[FreezableRandomAccessFile.freeze] " + path + " length=" + frozenLength);
			}
		}
	}

	public void unfreeze()
	{
		synchronized (lock)
		{
			if (frozenFile == null)
			{
				return;
			}
			frozenFile.close();
			new File(path + ".frz").delete();
			frozenFile = null;
			frozenBlocks.clear();
		}
	}

	/**
	 * While frozen, saves the original content of the blocks about to be overwritten first.
	 */
	protected void writeBlock(long lDataBufferOffset, byte[] abValue, int iOffset, int iLen, boolean bLastCall)
	{
		synchronized (lock)
		{
			if (frozenFile != null)
			{
				saveOriginal(lDataBufferOffset, iLen);
			}
			super.writeBlock(lDataBufferOffset, abValue, iOffset, iLen, bLastCall);
		}
	}

	private void saveOriginal(long from, int len)
	{
		long blockSize = 1L << getBufferBits();
		long end = Math.min(from + len, frozenLength);
		for (long block = from & getBufferMask(); block < end; block += blockSize)
		{
			Long key = Long.valueOf(block);
			if (frozenBlocks.containsKey(key))
			{
				continue;
			}
			int n = (int) Math.min(blockSize, frozenLength - block);
			byte[] original = new byte[n];
			int read = readAtPreservingPosition(block, original, 0, n);
			long address = frozenFile.getFileLength();
			frozenFile.seek(address);
			if (read > 0)
			{
				frozenFile.write(original, 0, read);
			}
			frozenBlocks.put(key, new FrozenBlock(block, address));
		}
	}
}
