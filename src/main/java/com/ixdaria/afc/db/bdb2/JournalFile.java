/*
 * Appends block changes to a chain of numbered journal files and later replays them into the block
 * file. commitSeq takes one sequence's cached blocks from the block cache and hands each to
 * saveBlock, which rewrites the header at offset 0 and appends entries at the end. When an entry
 * would pass the size cap, saveBlock rolls over to the next numbered file, wrapping from 0xff back
 * to 0. commit reads entries back through parseJournalEntry, groups the rows of each sequence,
 * writes them to the block file and records progress in the FileHeader. It follows
 * switchToNextJournalFile into later files. Because raf, fileNum and header are replaced during
 * rollover, the methods lock this instance, the block cache or the block file's journal.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.io.lfs.FreezableRandomAccessFile;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.JournalMemory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * JournalFile is used to store journals of data.
 */
public class JournalFile implements IBptreeConstants
{
    /**
     * The currently open journal file; saveBlock, commit and switchToNextJournalFile replace it
     * when moving to another numbered file, so any cached reference to it goes stale after a
     * rollover.
     */
    private BufferedRandomAccessFile raf;
    private BlockFile blockFile;
    private JournalHeader header;
    /**
     * Size cap in bytes, derived from the config's shift; for example a shift of 20 gives 1 << 20
     * = 1,048,576 bytes.
     */
    private long maxFileSize;
    /**
     * Index of the current file in the chain, kept between 0 and maxFileNum by the wrap checks at
     * every increment.
     */
    private int fileNum;// default 0
    private String baseName;
    private int bufferSize;
    private int openFlags;
    /**
     * Set to true in the constructor and passed on to each file opened later by rollover or
     * switching.
     */
    private boolean writable = false;
    /**
     * Highest file index, so the chain holds 256 files; index 255 wraps to 0, and the index is
     * printed as two hex digits in generated file names.
     */
    private static int maxFileNum = 0xff;

    private static final String debugProperty = System.getProperty("com.ixdaria.afc.db.bdb2.JournalFile.debug");
    /**
     * Read once at class load; debug output is on only when the system property equals "true",
     * ignoring case.
     */
    private static final boolean debug = "true".equalsIgnoreCase(debugProperty);

    private static final String infoProperty = System.getProperty("com.ixdaria.afc.db.bdb2.JournalFile.info");
    /**
     * Turning on debug also turns on the info messages.
     */
    private static final boolean info = "true".equalsIgnoreCase(infoProperty) || debug;

    /**
     * Opens a journal file and reads its header, or writes a new header when
     * the file is too short to hold one.
     */
    public JournalFile(String sFileName, int fileNum, BlockFile blockFile, String baseName, int bufferSize, int openFlags) {

        try
        {
            // The file must be opened and assigned before the header is created, because
            // JournalHeader.readFrom reads through getRaf().
            this.raf = new FreezableRandomAccessFile(null, sFileName, baseName, bufferSize, false, openFlags, 1, true);

            this.blockFile = blockFile;
            this.baseName = baseName;
            this.bufferSize = bufferSize;
            this.openFlags = openFlags;
            this.writable = true;

            // The size cap is taken from the block file's config, so blockFile must be set before
            // this line.
            this.maxFileSize= 1l<<this.blockFile.getConfig().getJournalSizeShift();

            this.fileNum = fileNum;
            // A file at least one header long is assumed to hold a valid header, and readFrom
            // throws if its magic bytes do not match. A shorter file, such as a new or truncated
            // one, gets a fresh header with both sequences at -1.
            if(this.raf.getFileLength() >= JournalHeader.headerSize) {
                JournalHeader header = new JournalHeader(this);
                header.readFrom();
                this.header = header;
            }
            else {
                this.header = new JournalHeader(this);
                // A header block has type 0, so saveBlock writes it at offset 0.
                saveBlock(this.header, null, null);
            }
        }
        catch(IOException ioe) {
            // IOException is rethrown unchecked, so the constructor declares no checked
            // exceptions.
            throw sneakyThrow(ioe);
        }
    }

    public final JournalHeader getHeader()                { return header; }

    public final BufferedRandomAccessFile getRaf()        { return raf; }

    /*
     * Writes all cached blocks of the given sequence to the journal file and
     * records the sequence as the last one in the journal header.
     */
    public synchronized final void commitSeq(long lSeqToCommit)
    {
        JournalMemory cacheMem = null;
        // The cache is locked for the whole write so no other thread changes this sequence's block
        // list while its entries are written.
        synchronized(blockFile.getBlockCache())
        {
        	cacheMem = blockFile.getBlockCache();
			if(cacheMem != null)
            {
                // The cache returns the list of blocks recorded for this sequence, or null when it
                // has none, in which case nothing is written and the header is left as it is.
                ArrayList blocks = cacheMem.getBlocks(lSeqToCommit);
                if(blocks != null)
                {
                    // Remove null blocks and blocks without an offset
                    ArrayList removeFreeBlocks = new ArrayList();
                    // Null blocks and blocks whose start is -1 are collected first and removed
                    // afterwards, which avoids changing the list while it is indexed.
                    for(int i = 0; i < blocks.size(); ++i)
                    {
                        ABlock block = null;
                        if((block = (ABlock)blocks.get(i)) != null)
                        {
                            long blockOffset = block.getBlockStart();
                            if(blockOffset == -1)
                            {
                                removeFreeBlocks.add(block);
                            }
                        }
                        else
                            removeFreeBlocks.add(block);
                    }
                    blocks.removeAll(removeFreeBlocks);

                    // Write all modified blocks into journal file
                    short rowCount = (short)blocks.size();
                    // The row count is the size after filtering, and every entry of the sequence
                    // carries it. commit then knows how many consecutive entries make up one
                    // sequence; for example, three blocks give three entries, each with a row
                    // count of 3.
                    for(int i = 0; i < blocks.size(); ++i)
                    {
                        ABlock block = (ABlock)blocks.get(i);
                        long blockOffset = block.getBlockStart();

                        LinkedList lOffsets = block.getOffsets();
                        LinkedList lTypes = block.getTypes();
                        JournalEntry entry = new JournalEntry(lSeqToCommit, blockOffset, rowCount, block);

                        // Each saveBlock call appends one entry and may roll over to a new file
                        // partway through a sequence, which commit handles by switching files
                        // while collecting rows.
                        saveBlock(entry, lOffsets, lTypes);
                    }

                    // update JournalHeader
                    header.setLastSeq(lSeqToCommit);
                    // The header is written again after the last entry so that lastSeq on disk
                    // names this sequence.
                    saveBlock(header, null, null);
                }
            }
        }
        // Flushing happens after the cache lock is released, and it covers the header writes that
        // saveBlock does not flush itself.
        raf.flush2();
    }

    /**
     * Saves a journal entry.
     * @param block IJournalBlock
     */
    public synchronized final void saveBlock(IJournalBlock block, LinkedList lOffsets, LinkedList lTypes)
    {
		try
		{
			// Type 0 is the journal header. It is serialized into a buffer and written over the
			// start of the file, leaving every entry after it in place.
			if(block.getType() == 0)
			{
				BlockWriter writer = new BlockWriter();
				block.writeTo(writer);
				raf.seek(0l);
				writer.writeTo(raf);
				return;
			}
			// Type 1 is handled as a JournalEntry carrying one block.
			if(block.getType() == 1)
			{
				JournalEntry entry = (JournalEntry)block;
				ABlock blk = entry.getBlock();
				// The block stays locked while it is serialized and appended, so its data, header
				// and offset lists are written from one consistent state.
				synchronized(blk)
				{
					// When the file holds only the header, this entry is its first one, so the
					// header's firstSeq is set to this entry's sequence.
					if(raf.getFileLength() == JournalHeader.headerSize)
					{
						header.setFirstSeq(entry.getSeq());
						saveBlock(header, null, null);
					}

					BlockWriter bw1 = new BlockWriter();
					// The block data is serialized first because its length is needed in the entry
					// header.
					entry.writeData(bw1);

					BlockWriter bw = new BlockWriter();
					// The entry header holds the 23 bytes that parseJournalEntry reads back:
					// sequence, block-file offset, row count, block type and data length.
					entry.writeEntryHeader(bw, bw1.size());

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					// The block's own header follows the entry header in the same buffer.
					blk.writeHeader(dos);
					byte[] bytes = bos.toByteArray();
					bw.writeBytes(bytes);

					// offset location (long) + address type (byte)
					int blockBlkAddrCount = lOffsets.size();
					// address count (int) + blockBlkAddrCount * 9
					int blockArraySize = 1*blockBlkAddrCount + blockBlkAddrCount*8 + 4;
					// The array holds a 4-byte count and then 9 bytes per address: an 8-byte long
					// plus a 1-byte type. For example, 3 addresses need 4 + 3 * 9 = 31 bytes.
					byte[] offsetArrayBytes = new byte[blockArraySize];
					int arrayIndex = 0;
					NumberUtil.writeInt(blockBlkAddrCount, offsetArrayBytes, 0, true);
					arrayIndex +=4;
					for(int i=0; i<blockBlkAddrCount; i++)
					{
						// lOffsets and lTypes are parallel lists of equal length and must be
						// non-null for entries; only header writes pass null.
						long blkAddr = ((Long)lOffsets.get(i)).longValue();
						byte type = ((Byte)lTypes.get(i)).byteValue();
						//write block address
						NumberUtil.writeLong(blkAddr, offsetArrayBytes, arrayIndex, true);
						arrayIndex +=8;
						//write block address type
						NumberUtil.writeByte(type, offsetArrayBytes, arrayIndex);
						arrayIndex +=1;
					}

					// Switch to the next journal file when this entry would exceed the max file size
					long fileSize = raf.getFileLength();
					// The projected length is the current length plus all three parts written
					// below. For example, with a 1,048,576-byte cap, a 1,048,000-byte file and a
					// 700-byte entry give 1,048,700, which exceeds the cap, so the entry goes to
					// the next file.
					long newFileSize = fileSize + bw.size() + offsetArrayBytes.length + bw1.size();

					if(newFileSize > maxFileSize)
					{
						BlockDBConfig config = blockFile.getConfig();
						BackupFileList bdjcel = config.getJournalEntries();
						String journalFileName = "";

						// Wrapping from the last index back to 0 first calls commitFromJournal
						// with this entry's sequence, before file 0 can be reused.
						int iNextFileNum = fileNum + 1;
						if(iNextFileNum > maxFileNum)
						{
							iNextFileNum = 0;
							blockFile.commitFromJournal(entry.getSeq());					// if switch from fileNum 255 to 0, commit all journal on disk
						}

						// Looks up the configured journal file for node 0 at the next index.
						BlockDBConfig.JournalConfigEntry jcEntry = blockFile.findJournalConfig((byte)0, iNextFileNum);
						if(jcEntry == null)
						{
                            // With no config entry, an auto-extend location with room for a header
                            // plus this entry's data is chosen. The name is built as path +
                            // "\${table-name}-s0.j" + two hex digits; for example, index 10
                            // becomes "0a".
                            BlockDBConfig.AutoExtendConfigEntry aeEntry = blockFile.getAvailableAutoExtendConfigEntry(JournalHeader.headerSize + bw1.size());
							String tail = Integer.toHexString(iNextFileNum);
							if(tail.length() == 1)
								tail = "0"+tail;
							journalFileName = aeEntry.getPath() + "\\${table-name}" + "-s0" + ".j" + tail;
							jcEntry = new BlockDBConfig.JournalConfigEntry((byte)0, iNextFileNum, journalFileName);
							//add chain journal entry
							bdjcel.add(jcEntry);
							config.save();
						}
						else
						{
							journalFileName = jcEntry.getPath();
							File journalFile = new File(journalFileName);
							String canonicalPath = journalFile.getParentFile().getCanonicalPath();
							// An existing entry whose directory would pass its auto-extend limit
							// is moved to another auto-extend path, and the config is saved with
							// the new path.
							if(blockFile.exceedsAutoExtendLimit(canonicalPath, bw1.size()))
							{
								BlockDBConfig.AutoExtendConfigEntry aeEntry = blockFile.getAvailableAutoExtendConfigEntry(JournalHeader.headerSize + bw1.size());
								String tail = Integer.toHexString(iNextFileNum);
								if(tail.length() == 1)
									tail = "0"+tail;
								journalFileName = aeEntry.getPath() + "\\${table-name}" + "-s0" + ".j" + tail;
								jcEntry.setPath(journalFileName);
								config.save();
							}
						}

						// The current file is closed before any file for the next index is opened.
						raf.close();
						// The table-name placeholder in the configured path is replaced with the
						// config's table name.
						String sFileName1 = journalFileName.replace("${table-name}", config.getTableName());
						String sFileName2 = journalFileName.replace("${table-name}", config.getTableName());
						File oldFile = new File(sFileName1);
						// fileNum moves to the new index before the next file is opened or
						// written.
						fileNum = iNextFileNum;
						// A non-empty file at the next index still holds entries from an earlier
						// pass through the chain. It is opened, and if the FileHeader's committed
						// sequence for node 0 lies within its [firstSeq, lastSeq] range, commitAll
						// runs before the file is emptied.
						if(oldFile.exists() && oldFile.length() != 0)
						{
							//open journal file and commit
							JournalFile openFile = new JournalFile(sFileName2, fileNum, blockFile, baseName, bufferSize, openFlags);
							try
							{
								JournalHeader jHeader = openFile.getHeader();
								FileHeader fileHeader = blockFile.getFileHeader();
								if(fileHeader.getCommittedSeq((byte)0) >= jHeader.getFirstSeq() && fileHeader.getCommittedSeq((byte)0) <= jHeader.getLastSeq())
								{
									blockFile.commitAll();
								}
							}
							finally
							{
								// The temporary file is closed even if reading its header or
								// committing throws.
								openFile.getRaf().close();
							}

							// truncate the old journal file
							if(oldFile.exists())
							{
								FileOutputStream fos = null;
								try
								{
									// Opening a FileOutputStream without append truncates the file
									// to zero length; writing the empty byte array adds nothing.
									fos = new FileOutputStream(oldFile);
									fos.write("".getBytes());
									fos.flush();
								}
								finally
								{
									if(fos != null)
										fos.close();
								}
							}
						}
						// The file at the new path becomes the current journal, and its header
						// starts with this entry's sequence as both first and last.
						raf = new FreezableRandomAccessFile(null, sFileName1, baseName, bufferSize, false, openFlags, 1, writable);
						header = new JournalHeader(this, (byte)1, entry.getSeq(), entry.getSeq());
						//set journal file header
						saveBlock(header, null, null);
					}

					// Entries are always appended at the current end of the file.
					raf.seek(raf.getFileLength());

					if(debug)
					{
						String msg = "[JournalFile.saveBlock] Raf lOffset: " + raf.getFilePointer() +
										", raf: " + raf.getFile().getCanonicalPath() +
										", lBdbOffset: " + entry.getBdbOffset() +
										", lSeq: " + entry.getSeq() +
										", shRowCount: " + entry.getRowCount() +
										", blk: " + blk +
										", raf: " + raf.getFile().getCanonicalPath();
						System.out.println(msg);
					}
					// The order of the writes (entry header with block header, then offset array,
					// then data) matches the size computed above and is the layout
					// parseJournalEntry and readBlock read back.
					bw.writeTo(raf);
					raf.write(offsetArrayBytes);
					bw1.writeTo(raf);
					raf.flush2();
				}
				// update JournalHeader
				header.setLastSeq(entry.getSeq());
				// The header is rewritten after every entry, so lastSeq tracks the newest appended
				// sequence; this write is not flushed here, and commitSeq flushes afterwards.
				saveBlock(header, null, null);
				return;
			}
			// Any block type other than 0 or 1 is rejected.
			throw new BdbException("[JournalFile.saveBlock] Undefined Journal Block Type: " + block.getType());
		}
		catch (Throwable t)
		{
			// Every Throwable, including the BdbException above, is rethrown unchecked.
			throw sneakyThrow(t);
		}
	}

    /*
     * Commit contents of the journal file.
     */
    public final void commit(long lSeqToCommit, long lSeqUpperLimit) throws IOException
	{
        // Replays entries whose sequence is at least lSeqToCommit and, unless lSeqUpperLimit is
        // -1, below lSeqUpperLimit. It then continues into the next journal file by recursion.
        synchronized(blockFile.getJournal()) {

	        JournalEntry entry = null;
	        JournalMemory cacheMem = null;

	        synchronized(cacheMem = blockFile.getBlockCache())
	        {
	            FileHeader fileHeader = blockFile.getFileHeader();

	            long lLastCommittedSeq = -1;
	            // The FileHeader's next-sequence slot for node 0 holds a byte offset in the
	            // journal where the previous commit stopped.
	            long lReadOffset = fileHeader.getNextSeq((byte)0);// get the next offset to commit

	            // Reading starts just after the header when this file's first sequence is
	            // requested or no offset has been stored.
	            if(lSeqToCommit == header.getFirstSeq() || lReadOffset == -1)
				{
					lReadOffset = JournalHeader.headerSize;
				}
	            if(info)
	            {
		            System.out.println("[JournalFile.commit] Commit start. Last committed offset = " + (lReadOffset == -1 ? "null" : "0x" + Long.toHexString(lReadOffset)));
		            System.out.println("[JournalFile.commit] lSeqToCommit = " + lSeqToCommit + ", lSeqUpperLimit = " + (lSeqUpperLimit == -1 ? "NULL" : lSeqUpperLimit));
	            }

	            // Each pass parses one entry; reaching the end of the current file ends the pass.
	            while(lReadOffset < raf.getFileLength())
	            {
	                entry = parseJournalEntry(lReadOffset);

	                // Have to get the number of blocks to commit
	                ABlock newBlock = entry.getBlock();
	                short rowCount = entry.getRowCount();
	                // After parsing, the file pointer sits at the start of the next entry and
	                // becomes the new read offset.
	                lReadOffset = raf.getFilePointer();

			        long lSeqNo = entry.getSeq();

			        // An in-range entry starts a sequence; the next rowCount - 1 entries must
			        // share its sequence number.
			        if(lSeqNo >= lSeqToCommit && (lSeqUpperLimit == -1 || lSeqNo < lSeqUpperLimit))
			        {
        	            // Store all blocks in this entry
                        ArrayList blocks = new ArrayList();
        	            blocks.add(newBlock);

                        int i;
            	        // The first row is already in the list, so i counts collected rows
            	        // starting from 1.
            	        for(i = 1; i < rowCount; ++i)
            	        {
            	            // A sequence can continue into the next file after a rollover. The
            	            // switch accepts only a file whose header range covers lSeqNo, and
            	            // reading resumes after that file's header. When no such file is found
            	            // the loop breaks short.
            	            if(lReadOffset >= raf.getFileLength())
            	            {
                                int iNextFileNum = fileNum + 1;
                                if(iNextFileNum > maxFileNum)
                                {
                                	iNextFileNum = 0;
                                }
                                BufferedRandomAccessFile rafNewFile = switchToNextJournalFile(lSeqNo);
                                if(rafNewFile != null)
                                {
                                    fileNum = iNextFileNum;
                                    lReadOffset = JournalHeader.headerSize;
                                    raf.close();
                                    raf = rafNewFile;
                                }
                                else
                                {
                                	break;
                                }
            	            }

		                    JournalEntry newEntry = parseJournalEntry(lReadOffset);
		                    lReadOffset = raf.getFilePointer();

                	        // An entry with a different sequence ends collection early, leaving i
                	        // below rowCount.
                	        if(newEntry.getSeq() == lSeqNo)
                    	    {
	                    		ABlock toAdd = newEntry.getBlock();
                    			blocks.add(toAdd);
                	        }
                        	else
                	        {
	                    		break;
                	        }
                    	}

	        	        // Fewer rows than the recorded count clears the committing flag and
	        	        // throws. For example, a row count of 4 with only 2 matching entries gives
	        	        // i = 2.
	        	        if(i != rowCount)
                    	{
	                    	blockFile.setCommitting(false);

	                    	throw new BdbException("[JournalFile.commit] Some of the rows are missing. Sequence: " + lSeqNo + ", Expected row count: " + rowCount + ", Actual row count: " + i);
                    	}

                        // Keep only the last free block entry for each offset
                        Map mapFreeBlocks = new HashMap();
                        // Holds list indices of FreeNode entries that a later FreeNode at the same
                        // block offset overrides; the map keeps the newest index per offset. For
                        // example, FreeNodes at one offset at indices 1 and 3 push 1 and leave 3
                        // in the map.
                        Stack removeFreeBlocks = new Stack();
                        for(int i2 = 0; i2 < blocks.size(); ++i2)
                        {
                        	ABlock block = null;
                            long blockOffset = (block = (ABlock)blocks.get(i2)).getBlockStart();
                            if(block instanceof FreeNode)
                            {
                                if(mapFreeBlocks.containsKey(blockOffset))
                                {
                                    removeFreeBlocks.add(mapFreeBlocks.get(blockOffset));
                                    mapFreeBlocks.remove(blockOffset);
                                }
                                mapFreeBlocks.put(blockOffset, i2);
                            }
                        }

                        if(removeFreeBlocks.size() > 0)
                        {
                            // Sorting ascending and popping from the top removes the highest index
                            // first, so the remaining indices still point at the right items. For
                            // example, [1, 4] removes 4 and then 1. The intValue call makes remove
                            // work by index, not by object.
                            Collections.sort(removeFreeBlocks);
                            do
                            {
  		                    blocks.remove(((Integer)removeFreeBlocks.pop()).intValue());
                            }
                            while(removeFreeBlocks.size() > 0);
                        }

	                    for(int j = 0; j < blocks.size(); ++j)
                	    {
                	        ABlock blk = (ABlock)blocks.get(j);

                    	    // A FreeNode is pushed onto the front of the free list for its subtype
                    	    // and address index. Its next offset becomes the current head, or -1
                    	    // when the head is negative, and the node's own start then becomes the
                    	    // new head, with both saved.
                    	    if(blk instanceof FreeNode)
                        	{
		                        synchronized(fileHeader)
		                        {
			                        byte cAddressIndex = ((FreeNode)blk).getFlag();
		                   		    long lFreeBlockNextOffset = fileHeader.getFreeBlockHead(blk.getSubType(), cAddressIndex);// get address from its own address index
			                        if(lFreeBlockNextOffset >= 0)
			                        {
		    	                    	blk.setNextBlockOffset(lFreeBlockNextOffset);
		                    		}
		                    		else
		                    		{
		                    		 	blk.setNextBlockOffset(-1);
		                    		}
		                    		if(debug)
		                    		{
		                    			// A node whose own start equals the head it links to would
		                    			// point at itself.
		                    			if(blk.getBlockStart() == lFreeBlockNextOffset) //dead loop
		                    			{
		                    				System.out.println("[JournalFile.commit] Warning: possible dead loop of address index in FreeNode, seq # " + lSeqNo);
		                    			}
		                    			System.out.println(LogUtil.getTimestamp() + "[JournalFile.commit] FreeNode at offset 0x" + Long.toHexString(blk.getBlockStart()) + " next block offset 0x" + Long.toHexString(blk.getNextBlockOffset()));
		                    		}
		        					blockFile.saveForJournal(blk);

		        					fileHeader.setFreeBlockHead(blk.getBlockStart(), blk.getSubType(), cAddressIndex);
		        					blockFile.saveForJournal(fileHeader);
				        		}
                       	 	}
                        	else if(!(blk instanceof FileHeader))
                        	{
	        					// Other non-FileHeader blocks are written straight to the block
	        					// file, while FileHeader rows are skipped because the live file
	        					// header is saved separately.
	        					blockFile.saveForJournal(blk);
							}

	                       	// Remove Journal Memory...
	                        if(cacheMem != null)
	                        {
	        					// The cached copy at the same block start is removed from the
	        					// journal memory once the block has been written.
	        					ABlock cacheBlock = cacheMem.getBlock(blk.getBlockStart());

	                    	    if(cacheBlock != null)
		                        {
		                        	if(debug)
		                        	{
		                        		System.out.println("[JournalFile.commit] Removing 0x" +Long.toHexString(blk.getBlockStart()) + " from Journal Memory");
		                        	}
		        					cacheMem.remove(blk.getBlockStart(), lSeqNo, true);
	                        	}
	                        }
	                        if(debug)
	                        {
	                        	String msg = "[JournalFile.commit] lSeq:" + entry.getSeq() +
	                        			", shRowCount: " + blocks.size() +
	                        			", Blk: " + blk +
	                        			", raf: " + raf.getFile().getCanonicalPath();
	                        	System.out.println(msg);
	                        }
                    	}
                    	// The recorded offset points at the entry after this sequence, so the next
                    	// commit resumes there.
                    	fileHeader.setCommittedSeq((byte)0, lSeqNo);
                    	fileHeader.setNextSeq((byte)0, lReadOffset);
		            	blockFile.saveForJournal(fileHeader);
						lLastCommittedSeq = lSeqNo;
					}
	                else
	                {
	                	// With no upper limit, an out-of-range entry lies below lSeqToCommit and
	                	// is skipped. With a limit, a sequence above it stops the scan, and
	                	// anything else is skipped. For example, with start 10 and limit 15,
	                	// sequence 8 is skipped, 15 is skipped and 16 stops the loop.
	                	if(lSeqUpperLimit == -1)
	                	{
	                		continue;
	                	}
	                	else if(lSeqNo > lSeqUpperLimit)
	                	{
	                		if(info) System.out.println("[JournalFile.commit] Sequence # " + lSeqNo + " is event larger. Stop further searching until next round.");
	                		break;
	                	}
	                	else // lSeqNo <= lSeqUpperLimit
	                	{
	                		if(info) System.out.println("[JournalFile.commit] Sequence # " + lSeqNo + " greater than or equal to upper limit " + lSeqUpperLimit + ". Skipped for next round.");
	                		continue;
	                	}
	                }
	            }

	            if(info)
	            {
		            System.out.println("[JournalFile.commit] Commit completed for journal file # 0x" + Integer.toHexString(fileNum) + ", up to seq # " + lLastCommittedSeq);
	        	}
	            // When something was committed, the next file is searched for the sequence after
	            // the FileHeader's committed one, and the commit recurses into it, one level per
	            // file.
	            if(lLastCommittedSeq != -1)
	            {
	            	long lNextRoundSeq = fileHeader.getCommittedSeq((byte)0) + 1;
	 	        	if(info) System.out.println("[JournalFile.commit] Ready to next round commit. Last committed (from FileHeader) seq # " + lNextRoundSeq);
                    int iNextFileNum = fileNum + 1;
                    if(iNextFileNum > maxFileNum)
                    {
                    	iNextFileNum = 0;
                    }

                    BufferedRandomAccessFile rafNewFile = switchToNextJournalFile(lNextRoundSeq);
                    if(rafNewFile != null)
                    {
                    	if(info)
                    	{
	                        System.out.println("[JournalFile.commit] Next journal file for next around is located, iNextFileNum = 0x" + Integer.toHexString(iNextFileNum));
                    	}

                    	fileNum = iNextFileNum;
                        raf.close();
                        raf = rafNewFile;
                        // Resetting the stored offset to -1 makes the recursive call start just
                        // after the new file's header.
                        fileHeader.setNextSeq((byte)0, -1);
		              	blockFile.saveForJournal(fileHeader);

                        if(info)
                        {
	                		System.out.println("[JournalFile] To commit next journal file # 0x" + Integer.toHexString(fileNum));
                        }
		              	commit(lNextRoundSeq, lSeqUpperLimit);
                    }
                    else
                    {
		                if(info)
		                {
                    		System.out.println("[JournalFile.commit] Cannot locate next journal file for next around commit, iNextFileNum = 0x" + Integer.toHexString(iNextFileNum) + ". Commit completed this round.");
                    	}
                    }
		     	}
	            else
	            {
					if(info)
					{
						System.out.println("[JournalFile.commit] lLastCommittedSeq = NULL. No need to check next round to commit.");
					}
	            }
			}
        }
    }

    /**
     * Reads one entry at the given offset and leaves the file pointer just past it, which commit
     * relies on to find the next entry.
     */
    private JournalEntry parseJournalEntry(long rafOffset) throws IOException
    {
        JournalEntry entry = null;

        raf.seek(rafOffset);

        // seq (long) + bdb offset (long) + row count (short) + type (byte) + data length (int)
        byte[] bytes = new byte[23];
    	// The fixed entry header is 8 + 8 + 2 + 1 + 4 = 23 bytes.
    	raf.readFully(bytes);
    	int iRet = 0;
        long lSeq = NumberUtil.readLong(bytes, iRet, true);
        iRet += 8;
        long lBdbOffset = NumberUtil.readLong(bytes, iRet, true);
        iRet += 8;
        short shRowCount = NumberUtil.readShort(bytes, iRet, true);
        iRet += 2;
        byte type = bytes[iRet];
        iRet += 1;
        int iDataLength = NumberUtil.readInt(bytes, iRet, true);

        ABlock newBlock = null;
        // Type codes 2, 3, 1 and 0 select a TreeKeyNode, TreeValueNode, FileHeader or FreeNode;
        // each reads iDataLength bytes of its data from the current position.
        if(type == 2)
        {
    		newBlock = new TreeKeyNode(blockFile, (byte)0, lSeq);
            newBlock.readBlock(raf, lBdbOffset, iDataLength);
        }
        else if(type == 3)
        {
            newBlock = new TreeValueNode(blockFile, lBdbOffset, -1l, blockFile.getKeyPrototype(), lSeq);
            newBlock.readBlock(raf, lBdbOffset, iDataLength);
        }
        else if(type == 1)
        {
			// The FileHeader is built with fixed initial arguments, and readBlock then loads it
			// from the journal data.
			newBlock = new FileHeader(blockFile, (short)1, (short)0, (byte)1, true, 0L, 0, -1L, -1L, -1L, -1L, -1L, -1L,
					-1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L,
					false);
            newBlock.readBlock(raf, lBdbOffset, iDataLength);
        }
    	else if(type == 0)
        {
    		newBlock = new FreeNode(blockFile, lBdbOffset);
    		newBlock.readBlock(raf, lBdbOffset, iDataLength);
        }
        else
        {
            // An unknown type code throws, with the file path and offset in the message.
            throw new BdbException("[JournalFile.parseJournalEntry] Invalid type=" + type + ", raf: " + raf.getFile().getCanonicalPath() + ", lOffset: " + rafOffset);
        }
        entry = new JournalEntry(lSeq, lBdbOffset, shRowCount, newBlock);
        if(debug)
        {
            String msg = "[JournalFile.parseJournalEntry] Raf Offset: " + rafOffset +
	            ", lSeq: " + entry.getSeq() +
	            ", lBdbOffset: " + entry.getBdbOffset() +
	            ", shRowCount: " + entry.getRowCount() +
	            ", blk: " + newBlock +
                ", raf: " + raf.getFile().getCanonicalPath();
            System.out.println(msg);
        }

        return entry;
    }

    /**
     * Closes the journal file.
     */
    public final void close()
    {
        // Only the current file is closed; files opened temporarily elsewhere are closed where
        // they were opened.
        raf.close();
    }

    /**
     * Opens the next journal file if it contains the given sequence.
     * @return BufferedRandomAccessFile, or null if none is found
     * @throws FileNotFoundException
     */
    private synchronized BufferedRandomAccessFile switchToNextJournalFile(long lSeq) throws FileNotFoundException
    {
        BufferedRandomAccessFile rafNewFile = null;

        BlockDBConfig config = blockFile.getConfig();
        BackupFileList bdjcel = config.getJournalEntries();
        String journalFileName = "";

        int iNextFileNum = fileNum + 1;
        if(iNextFileNum > maxFileNum)
        {
        	iNextFileNum = 0;
        }

        if(info)
        {
        	System.out.println("[JournalFile.switchToNextJournalFile] Switching from 0x" + Integer.toHexString(fileNum) + " to 0x" + Integer.toHexString(iNextFileNum));
        }
        // Look for the first existing, non-empty journal file with the next number
        for(int i = 0; i < bdjcel.size(); ++i)
        {
            BlockDBConfig.JournalConfigEntry jcEntry = (BlockDBConfig.JournalConfigEntry)bdjcel.get(i);
            if(jcEntry.getIndex() == iNextFileNum && jcEntry.getNodeIndex() == (byte)0)
            {
                journalFileName = jcEntry.getPath().replace("${table-name}", config.getTableName());
                File file = new File(journalFileName);
                if(file.exists() && file.length() != 0)
                {
                	JournalFile jTempfile = null;
                	try
                	{
		                //Make sure that rafNewFile contains this seq #
        		        jTempfile = new JournalFile(journalFileName, jcEntry.getIndex(), blockFile, baseName, bufferSize, openFlags);
	                    JournalHeader jHeader = jTempfile.getHeader();
	                    // A file is returned only when its header range covers lSeq and its index
	                    // differs from the current one, so a chain of a single file never reopens
	                    // itself.
	                    if(lSeq >= jHeader.getFirstSeq() && lSeq <= jHeader.getLastSeq() && jcEntry.getIndex() != fileNum)
                    	{
	        	            rafNewFile = new FreezableRandomAccessFile(null, journalFileName, baseName, bufferSize, false, openFlags, 1, writable);
                    	}
                	}
                	finally
                	{
	                	if(jTempfile != null)
	                	{
	                    	// The temporary JournalFile is only used for its header, and its file
	                    	// is closed whether or not a match was found.
	                    	jTempfile.getRaf().close();
	                    }
	                }

                	if(info)
					{
						if(rafNewFile != null)
						{
							// jTempfile is non-null here, because rafNewFile is set only after it
							// was created.
							System.out.println("[JournalFile.switchToNextJournalFile] Next journal file of 0x" + Integer.toHexString(jTempfile.getFileNum()) + " is found for seq # " + lSeq);
						}
					}
                	break;
                }
            }
        }
        if(info)
        {
        	if(rafNewFile == null)
        	{
        		System.out.println("[JournalFile.switchToNextJournalFile] No journal file is found for seq # " + lSeq);
        	}
        }
        return rafNewFile;
    }

    public final int getFileNum()
    {
    	return fileNum;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
