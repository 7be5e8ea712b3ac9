package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BdbWriteException;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.KeyPath;
import com.alrero.backup.PathTree;

import java.io.File;
import java.util.Iterator;

/**
 * Implementation of Bptree class
 */
class Bptree
{
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.db.bdb.Bptree.debug");
	
	/**
	 * Debugging implies info logging as well, so both flags need not be set together.
	 */
	static final boolean debug = "true".equalsIgnoreCase(debugProperty);

	private static final String infoProperty = System.getProperty("com.ixdaria.afc.db.bdb.Bptree.info");

	static final boolean info = debug || "true".equalsIgnoreCase(infoProperty);

	private static final String performProperty = System.getProperty("com.ixdaria.afc.db.bdb.Bptree.perform");

	static final boolean perform = "true".equalsIgnoreCase(performProperty);

	BlockFile blockFile;

	/**
	 * Opens an existing tree file. It fails with BdbException, rethrown unchecked, when the file
	 * is absent. The existence check goes through the logged file system when one is given,
	 * otherwise through java.io.File.
	 */
	public Bptree(LoggedFileSystem fs, BlockDBConfig config, File file, String strRoot, int recordSize,
			int maxKeyMapCount, byte abySslOption, short sCount, Class keyClass, Class valueClass, int cSize, int cSize1) throws BdbException
	{
		try
			{
				// Checking if the file exists. Throw an exception if it doesn't
				if(fs != null)
					{
						if(!fs.exists(file.getPath()))
							throw new BdbException("[Bptree.init] Cannot open " + file);
					}
				else
					{
						if(!file.exists())
							throw new BdbException("[Bptree.init] Cannot open " + file);
					}

				blockFile = new BlockFile(fs,config, file, strRoot, recordSize, maxKeyMapCount, abySslOption, sCount, keyClass, valueClass, false, cSize, cSize1, true);
			}
		catch(Throwable t)
			{
				// sneakyThrow lets checked BdbException escape from a constructor that declares no
				// throws clause.
				throw sneakyThrow(t);
			}
	}

	/**
	 * Creates a new tree file. It refuses to run when the path already exists, so delExistingFile
	 * is never reached for an existing file through this check. Checked failures are rethrown
	 * unchecked via sneakyThrow.
	 */
	public Bptree(LoggedFileSystem fs, BlockDBConfig config, File file, String strRoot, int recordSize,
			int maxKeyMapCount, byte abySslOption, short sCount, Class keyClass, Class valueClass, boolean delExistingFile,
			int cSize, int cSize1, int cSize2, int cBitSize) throws BdbException
	{
		try
			{
				if(fs != null)
					{
						if(fs.exists(file.getPath()))
							throw new BdbException("[Bptree.init] Failed to create '" + file + "' because it exists already");
					}
				else
					{
						if(file.exists())
							throw new BdbException("[Bptree.init] Failed to create '" + file + "' because it exists already");
					}

				blockFile = new BlockFile(fs, config, file, strRoot, recordSize, maxKeyMapCount, abySslOption, sCount, keyClass, valueClass, delExistingFile, cSize, cSize1, true, cSize2, cBitSize);
			}
		catch(Throwable t)
			{
				throw sneakyThrow(t);
			}
	}

	/**
	 * Returns a iterator object within the specified range
	 *
	 * @param fromKey IKey
	 * @param toKey IKey
	 * @param inclusive boolean
	 * @return Iterator
	 */
	public final Iterator rangeIterator(IBptree.IKey fromKey, IBptree.IKey toKey, boolean inclusive, byte abySslOption, byte abySsl)
	{
		return new Bptree$KeyRangeIterator(this, fromKey, toKey, inclusive, abySslOption, abySsl);
	}//end rangeIterator()

	/**
	 * Get the value object with the specified key from Tree.
	 *
	 * @param   key   key
	 * @return  value object
	 */
	public final TreeValueNode get2(IBptree.IKey key) throws BdbException
	{
		try
			{
				if(info)
					System.out.println(LogUtil.getLogPrefix() + "[Bptree.get][" + blockFile.getPath() + "] ibptKey='" + key + "'");

				TreeValueNode tvn = null;
				// A null toKey makes the iterator use fromKey as its upper bound, exclusive. Only
				// the first entry at or after the key is read.
				Iterator iterator = new Bptree$KeyRangeIterator(this, key, null, false);

				// An empty iterator means no key at or after this one exists. It is reported as a
				// BdbWriteException even on this read path.
				if(iterator.hasNext())
					tvn = (TreeValueNode)iterator.next();
				else
					throw new BdbWriteException("[Bptree.get] Key (" + key + ") not found");

				return tvn;
			}
		catch(Throwable t)
			{
				throw sneakyThrow(t);
			}
	}//end get2()

	/**
	 * Same lookup as get2, but synchronized on the tree and routed through rangeIterator with
	 * index flag 0. abySslIndex is not used.
	 */
	public final synchronized TreeValueNode getLocked(IBptree.IKey key, byte abySslIndex, byte abySsl)
	{
		try
			{
				if(info)
					System.out.println(LogUtil.getLogPrefix() + "[Bptree.get][" + blockFile.getPath() + "] ibptKey='" + key + "'");

				TreeValueNode tvn = null;
				Iterator iterator = rangeIterator(key, null, false, (byte)0, abySsl);

				if(iterator.hasNext())
					tvn = (TreeValueNode)iterator.next();
				else
					throw new BdbWriteException("[Bptree.get] Key (" + key + ") not found");

				return tvn;
			}
		catch(Throwable t)
			{
				throw sneakyThrow(t);
			}
	}//end getLocked()

	/**
	 * Get the value object with the specified key from Tree.
	 *
	 * @param   offset   long
	 * @param   key		 IKey
	 * @return  value object
	 */
	public final TreeValueNode loadValueNode(long offset, IBptree.IKey key, byte abySsl)
	{
		if(info)
			System.out.println(LogUtil.getLogPrefix() + "[Bptree.get][" + blockFile.getPath() + "] lTreeValueOffset=0x" + Long.toHexString(offset) + " ibptkey=" + (key == null ? "null" : key.toString()));

		TreeValueNode tvn = null;
		// The loaded value node is stamped with its own offset as RowID and with the looked-up
		// key. Callers can then pass the value back to delete or update without re-searching.
		tvn = blockFile.getTreeValueNode(offset, key, abySsl);

		IBptree.IValue ibptValue = tvn.getValue();
		ibptValue.setRowID(new RowID(offset));
		ibptValue.setKey(key);

		return tvn;
	}//end loadValueNode()

	/**
	 * Insert the value object using the given key
	 *
	 * @param   ibptKey   key used to insert
	 * @param   ibptValue object to insert
	 */
	public final void insert(IBptree.IKey ibptKey, IBptree.IValue ibptValue, long lSeq) throws BdbException
	{
		byte abySslOption = 0;
		for(int nIdx = 0; nIdx < blockFile.getIndexComparatorCount(); nIdx++)
			{
				long lpSeq = lSeq;
				byte abySsl = (byte)nIdx;
				IBptree.IValue ibptpValue = ibptValue;
				IBptree.IKey ibptpKey = ibptKey;
				Bptree bptp = this;

				if(info)
					System.out.println(LogUtil.getLogPrefix() + "[Bptree.insert][" + bptp.blockFile.getPath() + "] ibptkey=" + (ibptpKey == null ? "null" : ibptpKey.toString()) + " ibptValue=" + (ibptpValue == null ? "null" : ibptpValue.toString()));

				KeyPath tknStackTmp = new PathTree();
				// Searches with bChooseLargerIfNotFound set, so a missing key returns -(insertion
				// point)-1 instead of throwing.
				int iLeafNodeKeyIdx = bptp.search(tknStackTmp, null, ibptpKey, true, abySslOption, abySsl);

				TreeKeyNode tkn2;
				if(iLeafNodeKeyIdx >= 0)
					{
						// key exists already
						tkn2 = (TreeKeyNode)tknStackTmp.peek();

						// A sealed leaf belongs to a snapshot and must not be modified in place.
						// It is copied with split. The old block is logged on its snapshot's free
						// list, and the copy is logged on the current free list. The parent is
						// repointed and the path is searched again, so the stack and the index
						// refer to the copy.
						if(tkn2.isSealed())
							{
								tkn2 = (TreeKeyNode)tknStackTmp.pop();

								TreeKeyNode tknNewRightSibling = tkn2.split(bptp, bptp.blockFile, abySsl, false, lpSeq);
								bptp.blockFile.saveBlock(tknNewRightSibling, false, true, lpSeq, abySslOption, abySsl);

								try
									{
										FreeNodeListFile fnlfSslIndices = bptp.blockFile.getFreeNodeListFile(tkn2.getSslKeys(), abySsl, 8L);
										FreeNodeListFile fnlnOnSnapshot = bptp.blockFile.getFreeNodeListFile(abySslOption, abySsl, 8L);
										FreeNodeListFile$FreeNodeEntry tknOldFreeNode = new FreeNodeListFile$FreeNodeEntry(tkn2.getBlockStart());
										FreeNodeListFile$FreeNodeEntry fnlnNodeOnSnapshot = new FreeNodeListFile$FreeNodeEntry(tknNewRightSibling.getBlockStart());
										fnlfSslIndices.appendEntry(tknOldFreeNode);
										fnlnOnSnapshot.appendEntry(fnlnNodeOnSnapshot);
									}
								finally
									{
									}

								bptp.updateParent(tknNewRightSibling, tkn2, tknStackTmp, abySsl, false, lpSeq);
								tknStackTmp.clear();
								iLeafNodeKeyIdx = bptp.search(tknStackTmp, null, ibptpKey, true, abySslOption, abySsl);
							}

						tkn2 = (TreeKeyNode)tknStackTmp.pop();

						TreeKeyNode.KeyMap km2 = (TreeKeyNode.KeyMap)tkn2.getKeyMaps().get(iLeafNodeKeyIdx);
						TreeValueNode tvn2;
						// For an existing key on index 0, the new value is prepended to the key's
						// value chain. The new node's next offset points to the old head and the
						// old head's prev offset points back. The key map then points at the new
						// head. For example, with chain A, inserting B gives B->A and the key
						// offset becomes B.
						if(abySsl == 0)
							{
								TreeValueNode tvn1 = bptp.blockFile.getTreeValueNode(km2.getOffset(), km2.getKey(), abySsl);

								long l = tvn1.getBlockStart();
								// Offsets of -1 mean the node has no block yet. saveBlock assigns
								// getBlockStart, which is why the RowID is set after the save.
								tvn2 = new TreeValueNode(bptp.blockFile, -1L, -1L, ibptpKey, lpSeq);
								ibptpValue.setKey(ibptpKey);
								tvn2.setNextOffset(l);
								tvn2.setValue(ibptpValue);

								bptp.blockFile.saveBlock(tvn2, false, true, lpSeq, abySslOption, (byte)0);

								tvn1.setPrevOffset(tvn2.getBlockStart());
								bptp.blockFile.saveBlock(tvn1, false, true, lpSeq, abySslOption, (byte)0);

								ibptpValue.setRowID(new RowID(tvn2.getBlockStart()));
							}
						else
							{
								// Secondary indexes share the value node written by index 0, so
								// they fetch it through index 0 and add one reference instead of
								// creating a copy.
								tvn2 = bptp.getLocked(ibptKey, abySslOption, (byte)0);

								int count = tvn2.getRefCount() + 1;
								tvn2.setRefCount(count);

								bptp.blockFile.saveBlock(tvn2, false, true, lpSeq, abySslOption, (byte)0);
							}

						km2.setOffset(tvn2.getBlockStart());
						bptp.blockFile.saveBlock(tkn2, false, true, lpSeq, abySslOption, abySsl);
					}
				else
					{
						// key not found
						tkn2 = (TreeKeyNode)tknStackTmp.peek();

						if(tkn2.isSealed())
							{
								tkn2 = (TreeKeyNode)tknStackTmp.pop();

								TreeKeyNode tknNewRightSibling = tkn2.split(bptp, bptp.blockFile, abySsl, false, lpSeq);
								// As in the matching branch above, the sibling is saved with
								// abySsl as the index argument.
								bptp.blockFile.saveBlock(tknNewRightSibling, false, true, lpSeq, abySslOption, abySsl);

								try
									{
										FreeNodeListFile fnlfSslKeys = bptp.blockFile.getFreeNodeListFile(tkn2.getSslKeys(), abySsl, 8L);
										FreeNodeListFile fnlfFile = bptp.blockFile.getFreeNodeListFile(abySslOption, abySsl, 8L);
										FreeNodeListFile$FreeNodeEntry nodeOld = new FreeNodeListFile$FreeNodeEntry(tkn2.getBlockStart());
										FreeNodeListFile$FreeNodeEntry nodeNew = new FreeNodeListFile$FreeNodeEntry(tknNewRightSibling.getBlockStart());
										fnlfSslKeys.appendEntry(nodeOld);
										fnlfFile.appendEntry(nodeNew);
									}
								finally
									{
									}

								bptp.updateParent(tknNewRightSibling, tkn2, tknStackTmp, abySsl, false, lpSeq);
								tknStackTmp.clear();

								iLeafNodeKeyIdx = bptp.search(tknStackTmp, null, ibptpKey, true, abySslOption, abySsl);
							}

						TreeValueNode tvn2;
						if(abySsl == 0)
							{
								tvn2 = new TreeValueNode(bptp.blockFile, -1L, -1L, ibptpKey, lpSeq);
								ibptpValue.setKey(ibptpKey);
								tvn2.setValue(ibptpValue);
								bptp.blockFile.saveBlock(tvn2, false, true, lpSeq, abySslOption, (byte)0);

								ibptpValue.setRowID(new RowID(tvn2.getBlockStart()));
							}
						else
							{
								tvn2 = bptp.getLocked(ibptKey, abySslOption, (byte)0);

								int count = tvn2.getRefCount() + 1;
								tvn2.setRefCount(count);

								bptp.blockFile.saveBlock(tvn2, false, true, lpSeq, abySslOption, (byte)0);
							}

						// A new key map is added to the leaf on top of the stack, and any overflow
						// split propagates upward through insertKeyMap.
						bptp.insertKeyMap(tknStackTmp, new TreeKeyNode.KeyMap(ibptpKey, tvn2.getBlockStart()), -1L, abySsl, lpSeq);
					}
			}

		JournalFile jf = blockFile.getJournal();
		jf.commitSeq(lSeq);

		{//Refcount will increment
			Bptree bptp = this;
			FileHeader fh = bptp.blockFile.getFileHeader();
			fh.incRefCount();
		}
	}//end insert()

	/**
	 * Update the corresponding value object.
	 *
	 * @param   ibptValue   value object
	 */
	public final void update(IBptree.IValue ibptValue, long lSeq) throws BdbException
	{
		byte abySslOption = 0;
		for(int nIdx = 0; nIdx < blockFile.getIndexComparatorCount(); nIdx++)
			{
				long lpSeq = lSeq;
				byte abySsl = (byte)nIdx;
				IBptree.IValue ibptpValue = ibptValue;
				Bptree bptp = this;

				if(info)
					System.out.println(LogUtil.getLogPrefix() + "[Bptree.update][" + bptp.blockFile.getPath() + "] ibptValue=" + (ibptpValue == null ? "null" : ibptpValue.toString()));

				IBptree.IKey ibptKey = ibptpValue.getKey();
				KeyPath tknStackTmp = new PathTree();
				// bChooseLargerIfNotFound is false, so a missing key throws from search and the
				// iLeafNodeKeyIdx < 0 branch below is reached only if search returns a negative
				// index some other way.
				int iLeafNodeKeyIdx = bptp.search(tknStackTmp, null, ibptKey, false, abySslOption, abySsl);
				TreeKeyNode tkn2 = (TreeKeyNode)tknStackTmp.peek();

				if(tkn2.isSealed())
					{
						tkn2 = (TreeKeyNode)tknStackTmp.pop();

						TreeKeyNode tkn3 = tkn2.split(bptp, bptp.blockFile, abySsl, false, lpSeq);
						bptp.blockFile.saveBlock(tkn3, false, true, lpSeq, abySslOption, abySsl);

						try
							{
								FreeNodeListFile fnlf = bptp.blockFile.getFreeNodeListFile(tkn2.getSslKeys(), abySsl, 8L);
								FreeNodeListFile fnlf2 = bptp.blockFile.getFreeNodeListFile(abySslOption, abySsl, 8L);

								FreeNodeListFile$FreeNodeEntry fnle = new FreeNodeListFile$FreeNodeEntry(tkn2.getBlockStart());

								FreeNodeListFile$FreeNodeEntry fnle2 = new FreeNodeListFile$FreeNodeEntry(tkn3.getBlockStart());

								fnlf.appendEntry(fnle);
								fnlf2.appendEntry(fnle2);
							}
						finally
							{
							}
						bptp.updateParent(tkn3, tkn2, tknStackTmp, abySsl, false, lpSeq);
						tknStackTmp.clear();

						iLeafNodeKeyIdx = bptp.search(tknStackTmp, null, ibptKey, false, abySslOption, abySsl);
					}

				if(iLeafNodeKeyIdx < 0)
					{
						TreeValueNode tvn = null;
						if(abySsl == 0)
							{
								tvn = new TreeValueNode(bptp.blockFile, lpSeq);
								tvn.setValue(ibptpValue);
								bptp.blockFile.saveBlock(tvn, false, true, lpSeq, abySslOption, (byte)0);
							}
						else
							{
								// Secondary indexes reuse the value node already stored under
								// index 0 for this key.
								tvn = bptp.get2(ibptKey);
							}

						bptp.insertKeyMap(tknStackTmp, new TreeKeyNode.KeyMap(ibptKey, tvn.getBlockStart()), -1L, abySsl, lpSeq);
					}
				else
					{
						tkn2 = (TreeKeyNode)tknStackTmp.pop();

						TreeKeyNode.KeyMap km2 = (TreeKeyNode.KeyMap)tkn2.getKeyMaps().get(iLeafNodeKeyIdx);

						TreeValueNode tvn2 = bptp.blockFile.getTreeValueNode(km2.getOffset(), km2.getKey(), abySsl);
						tvn2.setValue(ibptpValue);
						bptp.blockFile.saveBlock(tvn2, false, true, lpSeq, abySslOption, abySsl);
					}
			}

		JournalFile jf = blockFile.getJournal();
		jf.commitSeq(lSeq);
	}//end update()

	/**
	 * Delete an alloted value object. The memory space which is allocated to this object can be released
	 */
	public final void delete(IBptree.IValue ibptValue, long lSeq) throws BdbException
	{
		byte abySslOption = 0;
		for(int nIdx = 0; nIdx < blockFile.getIndexComparatorCount(); nIdx++)
			{
				long lpSeq = lSeq;
				byte abySsl = (byte)nIdx;
				IBptree.IValue ibptpValue = ibptValue;
				Bptree bptp = this;

				if(info)
					System.out.println(LogUtil.getLogPrefix() + "[Bptree.delete][" + bptp.blockFile.getPath() + "] ibptValue=" + (ibptpValue == null ? "null" : ibptpValue.toString()));

				IBptree.IKey ibptpKey = ibptpValue.getKey();
				KeyPath tknStackTmp = new PathTree();
				int iLeafNodeKeyIdx = bptp.search(tknStackTmp, null, ibptpKey, false, abySslOption, abySsl);
				TreeKeyNode tkn2 = (TreeKeyNode)tknStackTmp.peek();

				if(tkn2.isSealed())
					{
						tkn2 = (TreeKeyNode)tknStackTmp.pop();

						// The true flag marks this copy-on-write split as being for deletion, and
						// the same flag is passed to updateParent.
						TreeKeyNode tkn3 = tkn2.split(bptp, bptp.blockFile, abySsl, true, lpSeq);
						bptp.blockFile.saveBlock(tkn3, false, true, lpSeq, abySslOption, abySsl);

						try
							{
								FreeNodeListFile fnlf = bptp.blockFile.getFreeNodeListFile(tkn2.getSslKeys(), abySsl, 8L);
								FreeNodeListFile fnlf2 = bptp.blockFile.getFreeNodeListFile(abySslOption, abySsl, 8L);

								FreeNodeListFile$FreeNodeEntry fnle = new FreeNodeListFile$FreeNodeEntry(tkn2.getBlockStart());
								FreeNodeListFile$FreeNodeEntry fnle2 = new FreeNodeListFile$FreeNodeEntry(tkn3.getBlockStart());

								fnlf.appendEntry(fnle);
								fnlf2.appendEntry(fnle2);
							}
						finally
							{
							}

						bptp.updateParent(tkn3, tkn2, tknStackTmp, abySsl, true, lpSeq);
						tknStackTmp.clear();
						iLeafNodeKeyIdx = bptp.search(tknStackTmp, null, ibptpKey, false, abySslOption, abySsl);
					}

				bptp.removeValue(tknStackTmp, iLeafNodeKeyIdx, ibptpValue, abySsl, lpSeq);
			}

		JournalFile jf = blockFile.getJournal();
		jf.commitSeq(lSeq);

		{//Refcount will decrement
			Bptree bptp = this;
			FileHeader fh = bptp.blockFile.getFileHeader();
			fh.decRefCount();
		}
	}//end delete()

	/**
	 * Commit the changes
	 */
	public final void commit() throws BdbException
	{
		if(info)
			System.out.println(LogUtil.getLogPrefix() + "[Bptree.commit][" + blockFile.getPath() + "]");
		blockFile.commit();
	}

	public final void rollback()
	{
		if(info)
			System.out.println(LogUtil.getLogPrefix() + "[Bptree.rollback][" + blockFile.getPath() + "]");
		blockFile.rollback();
	}

	/**
	 *
	 * @param bCommit boolean
	 */
	public final void close(boolean bCommit)
	{
		// Commits when bCommit is set, and never deletes the journal.
		closeWithCommit(bCommit, false);
	}

	/**
	 *
	 * @param commit boolean
	 * @param bDeleteCommittedJournalFile boolean
	 */
	public final void closeWithCommit(boolean commit, boolean bDeleteCommittedJournalFile)
	{
		if(info)
			System.out.println(LogUtil.getLogPrefix() + ("[Bptree.close][" + blockFile.getPath() + "] bCommit=" + commit + ", bDeleteCommittedJournalFile=" + bDeleteCommittedJournalFile));

		if(!commit && bDeleteCommittedJournalFile && info)
			{
				System.out.println(LogUtil.getLogPrefix() + ("[Bptree.close][" + blockFile.getPath() + "] Since bCommit=" + commit + ", bDeleteCommittedJournalFile has been forced to be false"));
			}
		// Deleting the committed journal is allowed only together with a commit.
		blockFile.close(commit, commit ? bDeleteCommittedJournalFile : false);
	}

	/**
	 * Delete the tree
	 */
	public final void deleteTree()
	{
		if(info)
			System.out.println(LogUtil.getLogPrefix() + "[Bptree.deleteTree][" + blockFile.getPath() + "]");
		blockFile.deleteFile();
	}

	/**
	 * Check if Bptree is empty
	 *
	 * @return boolean
	 */
	public final boolean isEmpty()
	{
		// Returns the header validity flag directly. removeValue treats the same flag as selecting
		// single-value removal, so the name does not describe a node-count check.
		return blockFile.getFileHeader().isValid();
	}

	/**
	 * Return the number of keys
	 *
	 * @return int
	 */
	public final int getCount()
	{
		return blockFile.getFileHeader().getRefCount();
	}

	/**
	 * Search for the leaf index of the given key, pushing the visited nodes
	 * onto the stack.
	 *
	 * @param tknStack KeyPath
	 * @param tkn TreeKeyNode
	 * @param ibptKey IKey
	 * @param bChooseLargerIfNotFound boolean
	 * @return the index in the leaf node, or <code>-(insertion point)-1</code>
	 *         if not found and bChooseLargerIfNotFound is true
	 */
	public final int search(KeyPath tknStack, TreeKeyNode tkn, IBptree.IKey ibptKey, boolean bChooseLargerIfNotFound, byte abySslOption, byte abySsl)
	{
		try
			{
				long lMostLeftChildOffset;
				TreeKeyNode tknChild = null;
				int iKeyIndex = 0;

				for(;;)
					{
						// These debug pops read the top two entries of the caller's stack, which
						// are pushed back after logging.
						if(debug)
							{
								TreeKeyNode tknStackTop = (TreeKeyNode)tknStack.pop();
								TreeKeyNode nStack2ndTopIdx = (TreeKeyNode)tknStack.pop();
								System.out.println(LogUtil.getLogPrefix() + "[Bptree.search][" + blockFile.getPath() + "] tknStackTop=" + (tknStackTop == null ? "null" : tknStackTop.toString()) + " tknStack2ndTop=" + (nStack2ndTopIdx == null ? "null" : nStack2ndTopIdx.toString()) + " tkn=" + (tkn == null ? "null" : tkn.toString()) + " ibptkey=" + (ibptKey == null ? "null" : ibptKey.toString()) + " bNextIfNotFound=" + bChooseLargerIfNotFound);
								if(nStack2ndTopIdx != null)
									tknStack.push(nStack2ndTopIdx);
								if(tknStackTop != null)
									tknStack.push(tknStackTop);
							}

						// A depth over 200 is taken as a cycle in the on-disk links. The path is
						// dumped and the search aborts.
						if(tknStack.size() > 200)
							{
								while(!tknStack.isEmpty())
									{
										TreeKeyNode nStack2ndTopIdx = (TreeKeyNode)tknStack.pop();
										System.out.println(nStack2ndTopIdx.toString());
									}
								throw new BdbWriteException("[Bptree.search] Possible stack overflow error");
							}

						if(tkn == null)
							{
								//// Root note
								// Get the header of Tree and retrieve the offset of
								// root note from there
								FileHeader header = blockFile.getFileHeader();
								lMostLeftChildOffset = header.getRootOffset(abySslOption, abySsl);
							}
						else
							{
								//// Not root node
								BackupFileList keyMaps = tkn.getKeyMaps();

								// Search for the specified key
								TreeKeyNode.KeyMap km = new TreeKeyNode.KeyMap(ibptKey, 0L);
								iKeyIndex = keyMaps.binarySearch(km);

								if(iKeyIndex < 0)
									{
										//// Not exist
										if(tkn.isLeaf())
											{
												// choose larger if not found
												if(bChooseLargerIfNotFound)
													return iKeyIndex;

												throw new BdbWriteException("[Bptree.search] Cannot find ibptkey (" + ibptKey.toString() + ") from tkn (" + tkn + ").");
											}

										// The insertion point picks the first key greater than the
										// search key, whose offset is the child covering it. Past
										// the end, it is the right sibling. For example, keys
										// [10,20] and a search for 15 give -2, so point 1 uses
										// 20's child.
										iKeyIndex = -iKeyIndex - 1;
										if(iKeyIndex == keyMaps.size())
											{
												// Redirect to the Sibling if there is
												// no more index
												lMostLeftChildOffset = tkn.getRightSiblingOffset();
											}
										else
											{
												TreeKeyNode.KeyMap km2 = (TreeKeyNode.KeyMap)keyMaps.get(iKeyIndex);
												lMostLeftChildOffset = km2.getOffset();
											}
									}
								else
									{
										//// exist
										if(tkn.isLeaf())
											return iKeyIndex;

										// An exact match in an internal node descends into the
										// child of the next key, or the right sibling for the last
										// key, because keys equal to a separator live to its
										// right.
										if(iKeyIndex == keyMaps.size() - 1)
											{
												// Redirect to Sibling if there is no
												// more index
												lMostLeftChildOffset = tkn.getRightSiblingOffset();
											}
										else
											{
												TreeKeyNode.KeyMap km2 = (TreeKeyNode.KeyMap)keyMaps.get(iKeyIndex + 1);
												lMostLeftChildOffset = km2.getOffset();
											}
									}
							}

						tknChild = blockFile.getTreeKeyNode(lMostLeftChildOffset, abySsl);

						// Being null-tolerant here contradicts the earlier tknStack.size() call,
						// which requires a non-null stack.
						if(tknStack != null)
							tknStack.push(tknChild);

						// Switch to check the child
						tkn = tknChild;
						abySslOption = 0;
					}
			}
		catch(Throwable t)
			{
				throw sneakyThrow(t);
			}
	}//end search()

	/**
	 * Insert an index into Tree and make a node to refer to the index. The
	 * method is invoked from this.insert() and this.update()
	 *
	 * @param tknStack KeyPath
	 * @param km KeyMap
	 * @param lNewRightOffset long
	 */
	private void insertKeyMap(KeyPath tknStack, TreeKeyNode.KeyMap km, long lNewRightOffset, byte abySsl, long lSeq)
	{
		try
			{
				if(debug)
					{
						TreeKeyNode tknStackTop = (TreeKeyNode)tknStack.pop();
						TreeKeyNode tknStack2ndTop = (TreeKeyNode)tknStack.pop();
						System.out.println(LogUtil.getLogPrefix() + "[Bptree.insert][" + blockFile.getPath() + "] tknStackTop=" + (tknStackTop == null ? "null" : tknStackTop.toString()) + " tknStack2ndTop=" + (tknStack2ndTop == null ? "null" : tknStack2ndTop.toString()) + " km=" + (km == null ? "null" : km.toString()) + " lNewRightOffset=0x" + Long.toHexString(lNewRightOffset));
						if(tknStack2ndTop != null)
							tknStack.push(tknStack2ndTop);
						if(tknStackTop != null)
							tknStack.push(tknStackTop);
					}

				TreeKeyNode tkn = (TreeKeyNode)tknStack.pop();

				//// If no root node exists
				if(tkn == null)
					{
						//// Creating a tree key node
						// with the given index.
						tkn = new TreeKeyNode(blockFile, abySsl, lSeq);
						BackupFileList keyMaps = tkn.getKeyMaps();
						keyMaps.add(km);
						tkn.setLeaf(false);
						tkn.setRightSiblingOffset(lNewRightOffset);

						// Change of the tree key node should be updated to
						// file
						blockFile.saveBlock(tkn, false, true, lSeq, (byte)0, abySsl);

						// Change of the header should be updated to file
						FileHeader header = blockFile.getFileHeader();

						// The root offset is written for snapshot slot 0, which is the current
						// tree, under this index.
						header.setRootOffset((byte)0, abySsl, tkn.getBlockStart());
						blockFile.saveBlock(header, true, false, lSeq, (byte)0, abySsl);

						try
							{
								FreeNodeListFile removedFile = blockFile.getFreeNodeListFile((byte)0, abySsl, 8L);
								FreeNodeListFile$FreeNodeEntry removedNodes = new FreeNodeListFile$FreeNodeEntry(tkn.getBlockStart());
								removedFile.appendEntry(removedNodes);
							}
						finally
							{
							}
					}
				else
					{
						//// Inserting into non-root node
						boolean bLeaf = tkn.isLeaf();
						long lRightSiblingOffset = tkn.getRightSiblingOffset();
						TreeKeyNode newNode;

						//// Inserting into leaf node
						if(tkn.isLeaf())
							{
								// Index is added directly because the given
								// index is leaf node
								BackupFileList keyMaps = tkn.getKeyMaps();
								keyMaps.add(km);

								// Data should be written to file, such that the
								// changes can be saved
								// Update tree key node to file
								blockFile.saveBlock(tkn, false, true, lSeq, (byte)0, abySsl);
							}
						else
							{
								BackupFileList keyMaps = tkn.getKeyMaps();
								int i = keyMaps.binarySearch(km);

								if(i >= 0)
									throw new BdbException("[Bptree.insert] km (" + km + ") exists already in tknPopped (" + tkn + ")");

								//// Inserting into non-leaf node
								i = -i - 1;

								// In a non-leaf node, the new right child takes over the slot that
								// pointed at the old node. It becomes the right sibling if km
								// sorts last, otherwise the offset of the next key. km itself
								// keeps the offset of the left, older half.
								if(i == keyMaps.size())
									{
										// Turn the pointer to the sibling
										tkn.setRightSiblingOffset(lNewRightOffset);
									}
								else
									{
										TreeKeyNode.KeyMap km2 = (TreeKeyNode.KeyMap)keyMaps.get(i);
										km2.setOffset(lNewRightOffset);
									}

								keyMaps.add(i, km);

								// Data must be written to file to save the
								// change
								// Update tree key node to file
								blockFile.saveBlock(tkn, false, true, lSeq, (byte)0, abySsl);
							}

						newNode = new TreeKeyNode(blockFile, -1L, -1L, bLeaf, lRightSiblingOffset, abySsl, lSeq);
						km = splitKeyMap(tkn, newNode, lSeq);
						// A null return means no split was needed, so the insertion stops at this
						// level.
						if(km == null)
							return;

						try
							{
								FreeNodeListFile$FreeNodeEntry removedNodes = new FreeNodeListFile$FreeNodeEntry(newNode.getBlockStart());
								FreeNodeListFile removedFile = blockFile.getFreeNodeListFile((byte)0, abySsl, 8L);
								removedFile.appendEntry(removedNodes);
							}
						finally
							{
							}
						insertKeyMap(tknStack, km, newNode.getBlockStart(), abySsl, lSeq);
					}
			}
		catch(Throwable t)
			{
				throw sneakyThrow(t);
			}
	}//end insertKeyMap()

	/**
	 * When a new node is created, all indices that refer to old node should be
	 * updated. This method updates relevant tree key nodes and it is invoked
	 * from this.insert(), this.update() and this.delete()
	 *
	 * @param tknNew TreeKeyNode
	 * @param tknOld TreeKeyNode
	 * @param tknStack KeyPath
	 * @param bForDeletion boolean
	 */
	private void updateParent(TreeKeyNode tknNew, TreeKeyNode tknOld, KeyPath tknStack, byte abySsl, boolean bForDeletion, long lSeq)
	{

		TreeKeyNode tknParent = (TreeKeyNode)tknStack.pop();

		if(tknParent == null)
			{
				FileHeader header = blockFile.getFileHeader();
				// The header slot is chosen by tknNew's snapshot number, while the save uses
				// abySsl.
				header.setRootOffset((byte)0, tknNew.getSnapshotNum(), tknNew.getBlockStart());

				blockFile.saveBlock(header, true, false, lSeq, (byte)0, abySsl);
				releaseTree(tknNew, (byte)0, false, lSeq);
				return;
			}

		if(tknParent.isSealed())
			{
				TreeKeyNode newParent = tknParent.split(this, blockFile, abySsl, false, lSeq);
				blockFile.saveBlock(newParent, false, true, lSeq, (byte)0, abySsl);

				// b is true when tknOld hangs off a key map rather than the right sibling pointer.
				boolean b = newParent.getRightSiblingOffset() != tknOld.getBlockStart();

				if(!b)
					newParent.setRightSiblingOffset(tknNew.getBlockStart());
				else
					{
						BackupFileList keyMaps = newParent.getKeyMaps();
						TreeKeyNode.KeyMap foundKm = null;

						Iterator keyMapsIter = keyMaps.iterator();

						while(keyMapsIter.hasNext())
							{
								TreeKeyNode.KeyMap km = (TreeKeyNode.KeyMap)keyMapsIter.next();

								if(km.getOffset() == tknOld.getBlockStart())
									{
										foundKm = km;
										break;
									}
							}
						if(foundKm != null)
							{
								// The key map is removed and re-added, not updated in place, so
								// the sorted list sees the changed offset.
								keyMaps.remove(foundKm);
								foundKm.setOffset(tknNew.getBlockStart());
								keyMaps.add(foundKm);
							}
					}

				blockFile.saveBlock(newParent, false, true, lSeq, (byte)0, abySsl);

				try
					{
						FreeNodeListFile removedFileOnSnapshot = blockFile.getFreeNodeListFile(tknParent.getSslKeys(), abySsl, 8L);
						FreeNodeListFile removedFileOnCurrent = blockFile.getFreeNodeListFile((byte)0, abySsl, 8L);
						FreeNodeListFile$FreeNodeEntry oldNode = new FreeNodeListFile$FreeNodeEntry(tknParent.getBlockStart());
						FreeNodeListFile$FreeNodeEntry newNode = new FreeNodeListFile$FreeNodeEntry(newParent.getBlockStart());
						removedFileOnSnapshot.appendEntry(oldNode);
						removedFileOnCurrent.appendEntry(newNode);
					}
				finally
					{
					}

				updateParent(newParent, tknParent, tknStack, abySsl, bForDeletion, lSeq);
				return;
			}

		boolean b = tknParent.getRightSiblingOffset() != tknOld.getBlockStart();

		if(!b)
			{
				tknParent.setRightSiblingOffset(tknNew.getBlockStart());
				int i = tknOld.getRefCount();
				tknOld.setRefCount(--i);
				blockFile.saveBlock(tknOld, false, true, lSeq, (byte)0, abySsl);
			}
		else
			{
				// Find a proper key (i.e. kmFound) to replace the original cKey
				// with newChild
				// Assuming the offset of a KeyMap cannot be the same.
				BackupFileList keyMaps = tknParent.getKeyMaps();
				TreeKeyNode.KeyMap foundKm = null;

				for(Iterator keyMapsIter = keyMaps.iterator(); keyMapsIter.hasNext();)
					{
						TreeKeyNode.KeyMap km = (TreeKeyNode.KeyMap)keyMapsIter.next();

						if(km.getOffset() == tknOld.getBlockStart())
							{
								foundKm = km;
								keyMaps.remove(foundKm);
								foundKm.setOffset(tknNew.getBlockStart());
								keyMaps.add(foundKm);

								int aa = tknOld.getRefCount();
								tknOld.setRefCount(--aa);
								blockFile.saveBlock(tknOld, false, true, lSeq, (byte)0, abySsl);
								break;
							}
					}
			}

		blockFile.saveBlock(tknParent, false, true, lSeq, (byte)0, abySsl);
	}//end updateParent()

	/**
	 * Split KeyMaps in original node into other nodes. The method is invoked
	 * only in this.insertKeyMap() method and returns new KeyMap
	 *
	 * @param tknFull TreeKeyNode
	 * @param tknOther TreeKeyNode
	 * @param lSeq long
	 */
	private TreeKeyNode.KeyMap splitKeyMap(TreeKeyNode tknFull, TreeKeyNode tknOther, long lSeq)
	{

		if(debug)
			{
				System.out.println(LogUtil.getLogPrefix() + "[Bptree.splitKeyMap][" + blockFile.getPath() + "] tknFull=" + (tknFull == null ? "null" : tknFull.toString()) + " tknNewRight=" + (tknOther == null ? "null" : tknOther.toString()));
			}

		final int midIdx = tknFull.getSplitIndex();//Find out where to split the Keys

		// A split index of 0 or less means the node is not full enough to split.
		if(midIdx <= 0)
			return null;

		final BackupFileList keyMapsFull = tknFull.getKeyMaps();
		final BackupFileList keyMapsOther = tknOther.getKeyMaps();
		final int iKeyMapsCount = keyMapsFull.size();

		TreeKeyNode.KeyMap km = null;

		int n = iKeyMapsCount - midIdx;

		while(n > 0)
			{
				TreeKeyNode.KeyMap kmTemp = (TreeKeyNode.KeyMap)keyMapsFull.remove(midIdx);

				if(km == null)
					{
						// new key map
						km = new TreeKeyNode.KeyMap(kmTemp);
						// duplicate in leaf
						if(tknFull.isLeaf())
							keyMapsOther.add(kmTemp);
					}
				else
					{
						// assign to other node
						keyMapsOther.add(kmTemp);
					}

				n--;
			}

		tknOther.setRightSiblingOffset(tknFull.getRightSiblingOffset());

		// update other node
		blockFile.saveBlock(tknOther, false, true, lSeq, (byte)0, tknOther.getSnapshotNum());

		// non-leaf: the separating key is the smallest key below the other node
		if(!tknFull.isLeaf())
			{
				// For a non-leaf node, the separator key is replaced by the smallest key reachable
				// under tknOther, so it exactly bounds the right subtree.
				km.setKey(blockFile.findSmallestKeyMap(null, tknOther).getKey());
				tknFull.setRightSiblingOffset(km.getOffset());
			}

		// update full node
		blockFile.saveBlock(tknFull, false, true, lSeq, (byte)0, tknFull.getSnapshotNum());

		km.setOffset(tknFull.getBlockStart());

		return km;
	}//end splitKeyMap()

	/**
	 * Remove an index from tree. It is used in this.delete() method only
	 *
	 * @param tknStack KeyPath
	 * @param iLeafNodeKeyIdx int
	 * @param ibptValue IValue
	 * @param lSeq long
	 */
	private void removeValue(KeyPath tknStack, int iLeafNodeKeyIdx, IBptree.IValue ibptValue, byte abySsl, long lSeq)
	{
		try
			{
				if(debug)
					{
						TreeKeyNode tknStackTop = (TreeKeyNode)tknStack.pop();
						TreeKeyNode tknStack2ndTop = (TreeKeyNode)tknStack.pop();
						System.out.println(LogUtil.getLogPrefix() + "[Bptree.delete][" + blockFile.getPath() + "] tknStackTop=" + (tknStackTop == null ? "null" : tknStackTop.toString()) + " tknStack2ndTop=" + (tknStack2ndTop == null ? "null" : tknStack2ndTop.toString()) + " iLeafNodeKeyIdx=" + Integer.toString(iLeafNodeKeyIdx) + " ibptval=" + (ibptValue == null ? "null" : ibptValue.toString()));
					}

				TreeKeyNode tknPopped = (TreeKeyNode)tknStack.pop();

				if(!tknPopped.isLeaf())
					throw new BdbException("[Bptree.delete] tknPopped (" + tknPopped + ") must be leaf node");

				BackupFileList keyMaps = tknPopped.getKeyMaps();

				if(blockFile.getFileHeader().isValid())
					{
						TreeKeyNode.KeyMap kmRemoved2 = (TreeKeyNode.KeyMap)keyMaps.remove(iLeafNodeKeyIdx);
						if(kmRemoved2 == null)
							throw new BdbException("[Bptree.delete] Cannot remove iLeafNodeKeyIdx=" + iLeafNodeKeyIdx + " from tknPopped='" + tknPopped + "'");

						long l = kmRemoved2.getOffset();

						// update tree key node
						blockFile.saveBlock(tknPopped, false, true, lSeq, (byte)0, abySsl);

						TreeValueNode tvnRemoved2 = blockFile.getTreeValueNode(l, kmRemoved2.getKey(), abySsl);

						// Value nodes can be shared by several indexes. The block is freed only
						// when this is the final reference.
						if(tvnRemoved2.getRefCount() <= 1)
							{
								if(debug)
									System.out.println("[Bptree.delete] Remove Tvn now. Tvn Ref Count <= 1, tvn: " + tvnRemoved2);
								blockFile.removeBlock(tvnRemoved2, lSeq);
							}
						else
							{
								int iRefCount = tvnRemoved2.getRefCount();
								tvnRemoved2.setRefCount(--iRefCount);
								blockFile.saveBlock(tvnRemoved2, false, true, lSeq, (byte)0, abySsl);
								if(debug)
									System.out.println("[Bptree.delete] Tvn decrement Updated Ref Count: " + iRefCount + ", tvn: " + tvnRemoved2);
							}
						fixUnderflow(tknStack, tknPopped, abySsl, lSeq);
						return;
					}

				TreeKeyNode.KeyMap km3 = (TreeKeyNode.KeyMap)keyMaps.get(iLeafNodeKeyIdx);
				RowID rowID2 = ibptValue.getRowID();

				long lRowNumber2 = rowID2.getRowNumber();

				long lRowOffset = km3.getOffset();
				TreeValueNode tvnTmp = null;
				TreeValueNode tvnPrev = null;
				TreeValueNode tvnNext = null;

				for(;;)
					{
						tvnTmp = blockFile.getTreeValueNode(lRowOffset, km3.getKey(), abySsl);
						// The chain is matched by block start against the RowID. A chain walked to
						// -1 without a match raises BdbException.
						if(tvnTmp.getBlockStart() == lRowNumber2)
							{
								break;
							}
						lRowOffset = tvnTmp.getNextOffset();
						tvnPrev = tvnTmp;
						if(lRowOffset == -1L)
							break;
					}

				if(lRowOffset == -1L)
					{
						throw new BdbException("[Bptree.delete] Cannot find ibptval (" + ibptValue + ") from tknPopped (" + tknPopped + ")");
					}

				lRowOffset = tvnTmp.getNextOffset();
				if(lRowOffset != -1L)
					tvnNext = blockFile.getTreeValueNode(lRowOffset, km3.getKey(), abySsl);

				if(tvnPrev != null)
					{
						tvnPrev.setNextOffset(tvnNext != null ? tvnNext.getBlockStart() : -1L);
						blockFile.saveBlock(tvnPrev, false, true, lSeq, (byte)0, abySsl);
					}

				if(tvnNext != null)
					{
						tvnNext.setPrevOffset(tvnPrev != null ? tvnPrev.getBlockStart() : -1L);
						blockFile.saveBlock(tvnNext, false, true, lSeq, (byte)0, abySsl);
					}

				if(tvnTmp.getRefCount() <= 1)
					blockFile.removeBlock(tvnTmp, lSeq);
				else
					{
						int iRefCount = tvnTmp.getRefCount();
						tvnTmp.setRefCount(--iRefCount);
						blockFile.saveBlock(tvnTmp, false, true, lSeq, (byte)0, abySsl);
					}

				if(tvnPrev == null) //Removed value was the head of the list
					{
						if(tvnNext == null) //Last one, Remove key map
							{
								keyMaps.remove(iLeafNodeKeyIdx);
								blockFile.saveBlock(tknPopped, false, true, lSeq, (byte)0, abySsl);
								fixUnderflow(tknStack, tknPopped, abySsl, lSeq);
								return;
							}

						// When the head is removed, the key map moves to the next node so the
						// chain stays reachable.
						km3.setOffset(tvnNext.getBlockStart());
						blockFile.saveBlock(tknPopped, false, true, lSeq, (byte)0, abySsl);
					}
			}
		catch(Throwable t)
			{
				throw sneakyThrow(t);
			}
	}//end removeValue()

	/**
	 * Even tree if possible or merge node when it is running out of indices. It
	 * is invoked from this.removeValue() and recursively for the parent
	 *
	 * @param tknStack KeyPath
	 * @param tkn TreeKeyNode
	 */
	private void fixUnderflow(KeyPath tknStack, TreeKeyNode tkn, byte abySsl, long lSeq) throws BdbException
	{
		if(debug)
			{
				TreeKeyNode tknStackTop = (TreeKeyNode)tknStack.peek();
				System.out.println(LogUtil.getLogPrefix() + "[Bptree.fixUnderflow][" + blockFile.getPath() + "] tknStackTop=" + (tknStackTop == null ? "null" : tknStackTop.toString()) + " tkn=" + (tkn == null ? "null" : tkn.toString()));
			}

		if(!tkn.isUnderflow())
			return;

		FreeNodeListFile fnFile = blockFile.getFreeNodeListFile((byte)0, abySsl, 8L);
		TreeKeyNode left;
		TreeKeyNode right;
		TreeKeyNode adopter; // node that results from the merge
		TreeKeyNode.KeyMap leftKm, rightKm, adoptedKm; // adopted KeyMap from left or right sibling

		// index of KeyMap of from parent that corresponds to 'tkn'
		int idxKm;
		TreeKeyNode parent;

		TreeKeyNode.KeyMap parentKm;
		BackupFileList parentKeyMaps;

		int sizeLeft;
		int sizeRight;

		try
			{
				parent = (TreeKeyNode)tknStack.pop();

				parentKeyMaps = parent.getKeyMaps();

				//searching for 'tkn' in list of KeyMaps
				idxKm = 0;
				leftKm = null;
				rightKm = null;
				parentKm = null;

				Iterator it = parentKeyMaps.iterator();
				while(it.hasNext())
					{
						TreeKeyNode.KeyMap km = (TreeKeyNode.KeyMap)it.next();

						if(km.getOffset() == tkn.getBlockStart())
							{
								parentKm = km;
								break;
							}
						++idxKm;
					}

				// If 'tkn' is not in the list of KeyMap, it must be
				// rightSibling
				if(parentKm == null)
					{
						if(parent.getRightSiblingOffset() != tkn.getBlockStart())
							{
								throw new BdbException("[Bptree.fixUnderflow] Cannot find TreeKeyNode (" + tkn.toString() + ") from TreeKeyNode '" + parent + "'");
							}
					}

				left = null;
				right = null;

				// try to get left and right nodes
				if(idxKm > 0)
					{
						leftKm = (TreeKeyNode.KeyMap)parentKeyMaps.get(idxKm - 1);
						left = blockFile.getTreeKeyNode(leftKm.getOffset(), abySsl);
					}

				if(idxKm < parentKeyMaps.size() - 1)
					{
						rightKm = (TreeKeyNode.KeyMap)parentKeyMaps.get(idxKm + 1);
						right = blockFile.getTreeKeyNode(rightKm.getOffset(), abySsl);
					}
				else if(idxKm == parentKeyMaps.size() - 1)
					{
						right = blockFile.getTreeKeyNode(parent.getRightSiblingOffset(), abySsl);
					}

				// If right node exists and does not have full index, then adopt
				// a index form right.
				// To balance the number of keys, the one which has more sibling
				// can adopt a index form sibling if possible
				if(right != null && !right.isFull() && (left == null || right.getKeyMaps().size() >= left.getKeyMaps().size()))
					{
						if(right.isSealed())
							{ // 'right' is sealed. Need to copy-on-write.
								TreeKeyNode newChild = right.split(this, blockFile, abySsl, true, lSeq);
								blockFile.saveBlock(newChild, false, true, lSeq, (byte)0, abySsl);
								int i = right.getRefCount();
								right.setRefCount(--i);
								blockFile.saveBlock(right, false, true, lSeq, (byte)0, abySsl);

								try
									{
										FreeNodeListFile fnlFileOnSnapshot = blockFile.getFreeNodeListFile(right.getSslKeys(), abySsl, 8L);
										FreeNodeListFile$FreeNodeEntry entryOld = new FreeNodeListFile$FreeNodeEntry(right.getBlockStart());
										FreeNodeListFile$FreeNodeEntry entryNew = new FreeNodeListFile$FreeNodeEntry(newChild.getBlockStart());
										fnlFileOnSnapshot.appendEntry(entryOld);
										fnFile.appendEntry(entryNew);

										right = newChild;

										// The copy replaces whichever pointer referenced the old
										// right node, either a key map or the right sibling.
										if(idxKm < parentKeyMaps.size() - 1)
											{
												parentKeyMaps.remove(rightKm);
												rightKm.setOffset(right.getBlockStart());
												parentKeyMaps.add(rightKm);
											}
										else
											{
												parent.setRightSiblingOffset(right.getBlockStart());
											}

										blockFile.saveBlock(parent, false, true, lSeq, (byte)0, abySsl);
									}
								finally
									{
									}
							}

						// Balance the number of index objects with a right
						// sibling. Adopting is a right-to-left rotation
						evenTreeKeyNodes(tkn, right, parent, parentKm, lSeq, abySsl);
						return;
					}

				// If left node exists and does not have full index, then adopt
				// a index from left
				if(left != null && !left.isFull() && (right == null || left.getKeyMaps().size() >= right.getKeyMaps().size()))
					{
						if(left.isSealed())
							{ // 'left' is sealed. Need to copy-on-write.
								TreeKeyNode newChild = left.split(this, blockFile, abySsl, true, lSeq);
								blockFile.saveBlock(newChild, false, true, lSeq, (byte)0, abySsl);
								int i = left.getRefCount();
								left.setRefCount(--i);
								blockFile.saveBlock(left, false, true, lSeq, (byte)0, abySsl);

								try
									{
										FreeNodeListFile fnlFileOnSnapshot = blockFile.getFreeNodeListFile(left.getSslKeys(), abySsl, 8L);
										FreeNodeListFile$FreeNodeEntry entryOld = new FreeNodeListFile$FreeNodeEntry(left.getBlockStart());
										FreeNodeListFile$FreeNodeEntry entryNew = new FreeNodeListFile$FreeNodeEntry(newChild.getBlockStart());
										fnlFileOnSnapshot.appendEntry(entryOld);
										fnFile.appendEntry(entryNew);

										left = newChild;

										parentKeyMaps.remove(leftKm);
										leftKm.setOffset(left.getBlockStart());
										parentKeyMaps.add(leftKm);

										blockFile.saveBlock(parent, false, true, lSeq, (byte)0, abySsl);
									}
								finally
									{
									}
							}

						// Balance the number of index objects with a left
						// sibling
						evenTreeKeyNodes(left, tkn, parent, leftKm, lSeq, abySsl);
						return;
					}

				// No sibling can lend an index, so merge with a sibling
				sizeLeft = 0;
				sizeRight = 0;

				if(right != null)
					{
						sizeRight = right.getKeyMaps().size();
					}

				if(left != null)
					{
						sizeLeft = left.getKeyMaps().size();
					}

				// decide which sibling to be put the
				// mergedKeyMaps
				if(right == null || (left != null && sizeLeft >= sizeRight))
					{ // 'left' merge 'tkn'

						// create a new index map between the two tree key node
						// and add it to the parent
						if(--idxKm < 0)
							{
								throw new BdbException("[Bptree.fixUnderflow] Cannot merge with left sibling because iIdxKm=" + idxKm + " is less than zero");
							}

						adoptedKm = (TreeKeyNode.KeyMap)parent.getKeyMaps().remove(idxKm);

						if(left.isSealed())
							{ // 'left' merges 'tkn'. Need to copy-on-write.
								TreeKeyNode newChild = left.split(this, blockFile, abySsl, true, lSeq);
								blockFile.saveBlock(newChild, false, true, lSeq, (byte)0, abySsl);
								int i = left.getRefCount();
								left.setRefCount(--i);
								blockFile.saveBlock(left, false, true, lSeq, (byte)0, abySsl);

								try
									{
										FreeNodeListFile fnlFileOnSnapshot = blockFile.getFreeNodeListFile(left.getSslKeys(), abySsl, 8L);
										FreeNodeListFile$FreeNodeEntry entryOld = new FreeNodeListFile$FreeNodeEntry(left.getBlockStart());
										FreeNodeListFile$FreeNodeEntry entryNew = new FreeNodeListFile$FreeNodeEntry(newChild.getBlockStart());
										fnlFileOnSnapshot.appendEntry(entryOld);
										fnFile.appendEntry(entryNew);
										left = newChild;
									}
								finally
									{
									}
							}

						TreeKeyNode newNode = mergeTreeKeyNodes(left, tkn, parent, adoptedKm, lSeq, abySsl);

						// A null parentKm means tkn was the right sibling child, so the merged
						// node takes that slot.
						if(parentKm == null)
							// 'parent' is "pushed down" and must set Right
							// Sibling
							parent.setRightSiblingOffset(newNode.getBlockStart());
						else
							// only update the KeyMap's offset
							parentKm.setOffset(newNode.getBlockStart());

						adopter = newNode;
					}
				else
					{ // 'tkn' merge 'right'
						if(right.isSealed())
							{ // 'tkn' merges 'right'. Need to copy-on-write.
								TreeKeyNode newChild = right.split(this, blockFile, abySsl, true, lSeq);
								blockFile.saveBlock(newChild, false, true, lSeq, (byte)0, abySsl);
								int i = right.getRefCount();
								right.setRefCount(--i);
								blockFile.saveBlock(right, false, true, lSeq, (byte)0, abySsl);

								try
									{
										FreeNodeListFile fnlFileOnSnapshot = blockFile.getFreeNodeListFile(right.getSslKeys(), abySsl, 8L);
										FreeNodeListFile$FreeNodeEntry entryOld = new FreeNodeListFile$FreeNodeEntry(right.getBlockStart());
										FreeNodeListFile$FreeNodeEntry entryNew = new FreeNodeListFile$FreeNodeEntry(newChild.getBlockStart());
										fnlFileOnSnapshot.appendEntry(entryOld);
										fnFile.appendEntry(entryNew);
										right = newChild;
									}
								finally
									{
									}
							}

						TreeKeyNode newNode = mergeTreeKeyNodes(tkn, right, parent, parentKm, lSeq, abySsl);

						// The separator between tkn and right is removed. The slot that pointed at
						// right, the next key or the right sibling, now points at the merged node.
						parent.getKeyMaps().remove(idxKm);

						if(idxKm == parentKeyMaps.size())
							// 'parent' is pushed down and must set Right
							// Sibling
							parent.setRightSiblingOffset(newNode.getBlockStart());
						else
							{
								// update offset of the following KeyMap to point
								// to newNode
								TreeKeyNode.KeyMap nextKm = (TreeKeyNode.KeyMap)parent.getKeyMaps().get(idxKm);
								nextKm.setOffset(newNode.getBlockStart());
							}

						adopter = newNode;
					}

				blockFile.saveBlock(parent, false, true, lSeq, (byte)0, abySsl);
			}
		finally
			{
			}

		// A root emptied by the merge is bypassed: the header points at the merged node directly.
		if(parent.isRoot() && parent.getKeyMaps().size() == 0)
			{
				// update root key offset in the header
				FileHeader header = blockFile.getFileHeader();
				header.setRootOffset((byte)0, adopter.getSnapshotNum(), adopter.getBlockStart());
				blockFile.saveBlock(header, true, false, lSeq, (byte)0, abySsl);
				return;
			}

		fixUnderflow(tknStack, parent, abySsl, lSeq);

	}//end fixUnderflow()

	/**
	 * Merge two indices and return merged indices. This method is called in
	 * this.fixUnderflow() method
	 *
	 * @param tknLeft TreeKeyNode
	 * @param tknRight TreeKeyNode
	 * @param tknParent TreeKeyNode
	 * @param kmParent KeyMap
	 * @param lSeq long
	 */
	private TreeKeyNode mergeTreeKeyNodes(TreeKeyNode tknLeft, TreeKeyNode tknRight, TreeKeyNode tknParent, TreeKeyNode.KeyMap kmParent, long lSeq, byte abySsl) throws BdbException
	{

		if(debug)
			{
				System.out.println(LogUtil.getLogPrefix() + "[Bptree.mergeTreeKeyNodes][" + blockFile.getPath() + "] tknLeft=" + (tknLeft == null ? "null" : tknLeft.toString()) + " tknRight=" + (tknRight == null ? "null" : tknRight.toString()) + " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) + " kmParent=" + (kmParent == null ? "null" : kmParent.toString()));
			}

		boolean bLeaf = tknLeft.isLeaf();

		BackupFileList leftKeyMaps = tknLeft.getKeyMaps();
		BackupFileList rightKeyMaps = tknRight.getKeyMaps();

		if(!bLeaf)
			{
				// add the original parent index (denoted by 'kmParent') to node
				// 'tknLeft' to merge
				TreeKeyNode.KeyMap kmTmp = new TreeKeyNode.KeyMap(kmParent.getKey(), tknLeft.getRightSiblingOffset());
				leftKeyMaps.add(kmTmp);
			}

		//Transferring all indices with the same parent to node 'tknLeft'
		for(Iterator iter = rightKeyMaps.iterator(); iter.hasNext();)
			{
				leftKeyMaps.add(iter.next());
			}

		tknLeft.setRightSiblingOffset(tknRight.getRightSiblingOffset());

		// Clearing the emptied node
		tknRight.getKeyMaps().clear();
		tknRight.setKeyMaps(null);

		if(tknRight.getRefCount() <= 1)
			blockFile.removeBlock(tknRight, lSeq);
		else
			{
				int i = tknRight.getRefCount();
				tknRight.setRefCount(--i);
				blockFile.saveBlock(tknRight, false, true, lSeq, (byte)0, abySsl);
			}
		// Update both altered nodes
		blockFile.saveBlock(tknLeft, false, true, lSeq, (byte)0, abySsl);
		return tknLeft;
	}//end mergeTreeKeyNodes

	/**
	 * To balance the number of keys, the one which has more sibling can adopt a
	 * index from sibling if possible. This method is called in this.fixUnderflow()
	 * method
	 *
	 * @param tknLeft TreeKeyNode
	 * @param tknRight TreeKeyNode
	 * @param tknParent TreeKeyNode
	 * @param kmParent KeyMap
	 * @param lSeq long
	 */
	private void evenTreeKeyNodes(TreeKeyNode tknLeft, TreeKeyNode tknRight, TreeKeyNode tknParent, TreeKeyNode.KeyMap kmParent, long lSeq, byte abySsl)
	{

		if(debug)
			{
				System.out.println(LogUtil.getLogPrefix() + "[Bptree.evenTreeKeyNodes][" + blockFile.getPath() + "] tknLeft=" + (tknLeft == null ? "null" : tknLeft.toString()) + " tknRight=" + (tknRight == null ? "null" : tknRight.toString()) + " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) + " kmParent=" + (kmParent == null ? "null" : kmParent.toString()));
			}

		boolean bLeaf = tknLeft.isLeaf();

		BackupFileList leftKeyMaps = tknLeft.getKeyMaps();
		BackupFileList rightKeyMaps = tknRight.getKeyMaps();

		if(!bLeaf)
			{
				// add the original parent index (denoted by 'key') to node
				// 'tknLeft' to merge
				TreeKeyNode.KeyMap kmTmp = new TreeKeyNode.KeyMap(kmParent.getKey(), tknLeft.getRightSiblingOffset());
				leftKeyMaps.add(kmTmp);
			}

		//Transferring all indices with the same parent to node 'tknLeft'
		for(Iterator iter = rightKeyMaps.iterator(); iter.hasNext();)
			{
				leftKeyMaps.add(iter.next());
			}

		int midIdx = leftKeyMaps.size() >> 1;

		TreeKeyNode.KeyMap km = null;
		if(!bLeaf)
			km = (TreeKeyNode.KeyMap)leftKeyMaps.remove(midIdx);

		BackupFileList rightKeyMapsNew = (BackupFileList)leftKeyMaps.subList(midIdx, leftKeyMaps.size());
		BackupFileList leftKeyMapsNew = (BackupFileList)leftKeyMaps.subList(0, midIdx);

		if(bLeaf)
			{
				kmParent.setKey(((TreeKeyNode.KeyMap)rightKeyMapsNew.first()).getKey());
			}
		else
			{
				tknLeft.setRightSiblingOffset(km.getOffset());
				kmParent.setKey(km.getKey());
			}

		tknLeft.setKeyMaps(leftKeyMapsNew);
		tknRight.setKeyMaps(rightKeyMapsNew);

		// Update the three altered nodes
		blockFile.saveBlock(tknLeft, false, true, lSeq, (byte)0, abySsl);
		blockFile.saveBlock(tknRight, false, true, lSeq, (byte)0, abySsl);
		blockFile.saveBlock(tknParent, false, true, lSeq, (byte)0, abySsl);

	}//end evenTreeKeyNodes()

	private void releaseTree(TreeKeyNode tkn, byte abySsl, boolean bSeal, long lSeq)
	{
		for(;;)
			{
				//tree is sealed, it means no update can be made.
				if(bSeal)
					{
						tkn.setSealed(true);
						tkn.setSslKeys(abySsl);
					}
				else
					{
						if(tkn.getSslKeys() != 0)
							{
								//The node will be removed on the old snapshot because the node is referenced twice, one on header.dat for reading and one on its snapshot.
								FreeNodeListFile removedList = blockFile.getFreeNodeListFile(tkn.getSslKeys(), tkn.getSnapshotNum(), 8L);
								FreeNodeListFile$FreeNodeEntry removedNode = new FreeNodeListFile$FreeNodeEntry(tkn.getBlockStart());
								removedList.appendEntry(removedNode);
								tkn.setSslKeys(abySsl);
								int aa = tkn.getRefCount();
								tkn.setRefCount(++aa);
								tkn.setSealed(true);
							}
					}

				blockFile.saveBlock(tkn, false, true, lSeq, (byte)0, tkn.getSnapshotNum());

				if(tkn.isLeaf())
					break;

				BackupFileList keyMaps = tkn.getKeyMaps();

				for(Iterator iter = keyMaps.iterator(); iter.hasNext();)
					{
						TreeKeyNode.KeyMap km = (TreeKeyNode.KeyMap)iter.next();

						TreeKeyNode newNode = blockFile.getTreeKeyNode(km.getOffset(), tkn.getSnapshotNum());
						releaseTree(newNode, abySsl, bSeal, lSeq);
					}

				long lRightSiblingOffset = tkn.getRightSiblingOffset();

				if(lRightSiblingOffset == -1 || tkn.isLeaf())
					return;

				tkn = blockFile.getTreeKeyNode(lRightSiblingOffset, tkn.getSnapshotNum());
			}
	}//end releaseTree()

	public final BlockFile getBlockFile()
	{
		return blockFile;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}//end Bptree
