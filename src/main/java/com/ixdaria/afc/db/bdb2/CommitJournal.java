package com.ixdaria.afc.db.bdb2;

import java.io.IOException;

/**
 * Replays the journal of a blocks file into the file: the blocks journaled from the first
 * sequence of the journal up to an upper sequence, or all of them.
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
		journal.commit(journal.getHeader().getFirstSeq(), upperSeq);
	}
}
