/*
 * Writes several logical blocks back to back into one physical backup file through
 * ChunkedOutputStream. write passes data on and grows both the running total and the current block
 * length. close does not close the stream; it ends the current block and records its start offset
 * in alBlocks, while closeStream really closes it. flush always throws, and addFile collects the
 * files whose data share the stream.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.FlaggedCount;
import com.ixdaria.afc.cloud.CloudException;

import java.io.IOException;
import java.util.ArrayList;

public final class SharedBlockOutputStream extends ChunkedOutputStream
{
	private volatile ArrayList<BackupFile> alFiles = new ArrayList<BackupFile>(1024);
	private volatile ArrayList<FlaggedCount> alBlocks = new ArrayList<FlaggedCount>(1024);
	private volatile int nCurrentBlockLength = 0;
	// total length of all blocks in this physical backup file
	private volatile int nTotalLength = 0;
	private int nBlockSeq;

	public SharedBlockOutputStream(CloudFileSystem cfs, Dest2Cloud cloud, BackupFile bf, int nMaxSpoolFileSize, int nMaxChunkSize)
		throws CbfsException
	{
		super(cfs, cloud, bf, nMaxSpoolFileSize, nMaxChunkSize);
		nBlockSeq = bf.getBlockSeq();
		// The stream's chunks go to the backup file; setBackupFile does the same for a replacement
		// file.
		bf.setChunks(chunks);
	}

	public final void write(byte[] barrChar, int s, int nLength)
		throws CbfsException, CloudException
	{
		super.write(barrChar, s, nLength);
		nTotalLength += nLength;
		nCurrentBlockLength += nLength;
	}

	public final void close()
		throws CbfsException, CloudException
	{
		// Example: after blocks of 10 and 4 bytes, nTotalLength is 14 and nCurrentBlockLength is
		// 4, so the second block starts at 10.
		int nStartingPos = nTotalLength - nCurrentBlockLength;
		// block start equals total length of preceding blocks
		FlaggedCount alMyBlockStart = new FlaggedCount(nStartingPos);
		alBlocks.add(alMyBlockStart);
		
		// If block is empty, still add it, but then write a
		//   dummy byte.
		if (nCurrentBlockLength == 0)
		{
			byte[] barr = {0};
			// The write goes through this class and raises both lengths, so the next block starts
			// one byte after this one.
			write(barr, 0, barr.length);
		}

		nCurrentBlockLength = 0;
	}

	/**
	 * This SharedBlockOutputStream must not flush the stream;
	 * data is flushed by the send() method.
	 */
	public final void flush()
		throws IOException
	{
		throw new IOException("[SharedBlockOutputStream.flush] Please call send() to flush all data");
	}

	public final void closeStream()
		throws IOException
	{
		super.close();
	}

	public final ArrayList<FlaggedCount> getBlocks()
	{
		return alBlocks;
	}

	public final int getCurrentBlockLength()
	{
		return nCurrentBlockLength;
	}

	public final int getTotalLength()
	{
		return nTotalLength;
	}

	public final void addFile(BackupFile bf)
	{
		alFiles.add(bf);
	}

	public final ArrayList<BackupFile> getFiles()
	{
		return alFiles;
	}

	public final BackupFile getBackupFile()
	{
		return backupFile;
	}
	
	public final void setBackupFile(BackupFile bf)
	{
		backupFile = bf;
		backupFile.setChunks(chunks);
	}

	public final int getBlockSeq()
	{
		return nBlockSeq;
	}
}
