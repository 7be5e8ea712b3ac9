package com.ixdaria.afc.db.bdb2;

import com.alrero.backup.BlockWriter;

/**
 * A record of a journal file: type 0 is the journal header, type 1 a journal entry.
 */
public interface IJournalBlock
{
	public int getType();

	/**
	 * Writes the record and returns the number of bytes written.
	 */
	public int writeTo(BlockWriter bw);
}
