package com.ixdaria.afc.db.bdb2;

import java.io.IOException;

/**
 * Replays the journal of a blocks file into the file: the blocks journaled after the last
 * committed sequence up to an upper sequence, or all of them.
 */
final class CommitJournal
{
	private BlockFile blockFile;

	private long upperSeq;

	/**
	 * @param lUpperSeq
	 *          last sequence to replay, -1 for the whole journal
	 */
	CommitJournal(BlockFile blockFile, String mode, int blockUnitBitSize, int rafCacheBitSize, long lUpperSeq)
	{
		this.blockFile = blockFile;
		this.upperSeq = lUpperSeq;
	}

	void run() throws IOException
	{
		JournalFile journal = blockFile.getJournal();
		// Sequences up to the one the file header records as committed are in the file already.
		long lFirstSeq = Math.max(journal.getHeader().getFirstSeq(), blockFile.getFileHeader().getCommittedSeq((byte)0) + 1);
		journal.commit(lFirstSeq, upperSeq);
	}
}
