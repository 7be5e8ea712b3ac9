/*
 * Holds the fixed-size header at offset 0 of each journal file: magic bytes, a version byte, the
 * first and last sequence numbers, and zeroed reserved padding. writeTo serializes it for
 * JournalFile.saveBlock, which writes it over the start of the file. readFrom reads it back
 * through the owning file's raf and checks the magic bytes.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BlockWriter;

/**
 * JournalHeader stores the first and last sequence number in the current journal
 * file.
 */
public class JournalHeader implements IBptreeConstants, IJournalBlock
{
    private static byte[] magic = "IxdariaJRN".getBytes();
    private byte version = (byte)1;
    private long firstSeq;
    private long lastSeq;
    // 231 bytes
    private static final byte[] reserved = new byte[231];
    /**
     * With 10 magic bytes this comes to 10 + 1 + 8 + 8 + 231 = 258 bytes, which is where entries
     * begin.
     */
    public static final int headerSize = magic.length + 1 + 8 + 8 + reserved.length;
	private JournalFile journal;

    /**
     * The type argument is not stored.
     */
    public JournalHeader(JournalFile journal, byte type, long firstSeq, long lastSeq)
    {
    	this.journal = journal;
        version = (byte)1;
        this.firstSeq = firstSeq;
        this.lastSeq = lastSeq;
    }
 
    /**
     * Both sequences start at -1, meaning no entry has been recorded yet.
     */
    public JournalHeader(JournalFile journal)
    {
    	this.journal = journal;
        version = (byte)1;
        firstSeq = -1;
        lastSeq = -1;
    }

	public final int writeTo(BlockWriter bw)
	{
		bw.writeBytes(magic);
		bw.writeByte(version);
		bw.writeLong(firstSeq);
		bw.writeLong(lastSeq);
		bw.writeBytes(reserved);
		return bw.size();
	}

    /**
     * Throws at the first byte that differs from the magic bytes; otherwise it returns headerSize,
     * the offset just after the header.
     */
    public final int readFrom() throws BdbException
    {
    	byte[] byteToRead = new byte[headerSize];

    	BufferedRandomAccessFile raf = journal.getRaf();

    	raf.seek(0l);
    	raf.readBuffered(byteToRead, 0, headerSize);

        int iCurrOffset = 0;
        for(int i = 0; i < magic.length; i++)
        {
        	if(byteToRead[iCurrOffset] == magic[i])
        	{
        		iCurrOffset++;
        	}
        	else
        	{
        		throw new BdbException("[JournalFile.parseHeader] MAGIC_STRING is incorrect");
        	}
        }
        version = byteToRead[iCurrOffset];
        iCurrOffset += 1;
        firstSeq = NumberUtil.readLong(byteToRead, iCurrOffset, true);
        iCurrOffset += 8;
        lastSeq = NumberUtil.readLong(byteToRead, iCurrOffset, true);
        iCurrOffset += 8;

        iCurrOffset += reserved.length;

        return iCurrOffset;
    }

    public final long getFirstSeq()                         { return firstSeq; }
    public final void setFirstSeq(long lSeq)                { this.firstSeq = lSeq; }

    public final long getLastSeq()                          { return lastSeq; }
	public final void setLastSeq(long lLastSeq)             { lastSeq = lLastSeq; }
	/**
	 * Type 0 makes saveBlock write this block at offset 0 rather than appending it.
	 */
	public final int getType()
	{ 
		return 0; 
	}
}
