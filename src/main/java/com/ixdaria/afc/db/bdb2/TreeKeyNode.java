package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbWriteException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.KeyPath;
import com.alrero.backup.BlockWriter;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;

public class TreeKeyNode extends ABlock
{
    private boolean leaf;
	
	/**
     * Offset for right sibling. If offset is -1, it means the node does not
     * have a right sibling.
     */
    private long rightSiblingOffset;
	
	/**
     * Length of the block offset
     */
    private byte rightSiblingOffsetLength;
	
	/**
     * List to key map.
     */
    private BackupFileList keyMaps;
	
	/**
     * Prototype for key
     */
    private IBptree.IKey keyPrototype;
	
	/**
     * Capacity of keys.
     */
    private int capacity;
	
    private byte sslKeys;
	
	/**
     * Snapshot number
     */
    private byte snapshotNum;
	
	/**
     * Whether the block is sealed
     */
    private boolean sealed;
	
	private int refCount;
	private Comparator keyComparator;
	
	/**
     * Constructor for TreeKeyNode
	 * 
	 * Empty tree block
     *
     * @param blockFile Instance of BlockFile.
	 * @param bySnapshotNum Block Snapshot Number.
     * @param lOldBlockStart Old Block Star, data previously deleted or
     *                       available for re-use
     */
    public TreeKeyNode(BlockFile blockFile, byte bySnapshotNum, long lOldBlockStart)
    {
        this(blockFile, -1L, -1L, true, -1L, bySnapshotNum, lOldBlockStart);
    }

	/**
	 * Builds a key node with no keys and a reference count of 1. The key comparator is taken from
	 * the block file for the given snapshot number, so keys are ordered according to that
	 * snapshot.
	 */
	public TreeKeyNode(BlockFile blockFile, long lBlockStart, long lNextBlockOffset, boolean fIsLeaf, long lRightSiblingOffset, byte bySnapshotNum, long lOldBlockStart){
		// The block start, first offset and last offset all begin as -1. The block start becomes
		// known only after the block file saves the node.
		super(blockFile, (byte) 1, -1L, lNextBlockOffset, -1L, -1L, lOldBlockStart);
		
		// Initializing Key prototype
		keyPrototype = blockFile.getKeyPrototype();
        capacity = blockFile.getFileHeader().getNodeSize();
		keyComparator = blockFile.getComparatorForIndex(bySnapshotNum);
		// The key list is sorted by the snapshot comparator, and its initial size is the node
		// capacity from the file header.
		keyMaps = new BackupFileList(null, keyComparator, capacity);
		leaf = fIsLeaf;
		rightSiblingOffset = lRightSiblingOffset;	
		// Width in bytes of the sibling offset when written, taken from the length of its binary
		// form rounded up to whole bytes: offset 0x1234 has 13 binary digits, giving 2 bytes. The
		// -1 "no sibling" value has 64 binary digits, so it takes 8 bytes.
		rightSiblingOffsetLength = (byte) Math.ceil((String.valueOf(Long.toBinaryString(rightSiblingOffset)).length() / 8d));
		sslKeys = 0;
		snapshotNum = bySnapshotNum;
		
		sealed = false;
		refCount = 1;
	}

    /**
     * Copies all entries of this node into a new TreeKeyNode, duplicating the
     * value nodes referenced by them where needed.
     *
     * @param bptree Instance of Bptree.
     * @param blockFile Instance of BlockFile.
	 * @param byIndex Index Number.
     * @param addCurMembership Flag to include the Current Membership
     * @param lSeq Memory sequence number.
     *
     * @return the new node.
     */
	public final synchronized TreeKeyNode split(Bptree bptree, BlockFile blockFile, byte byIndex, boolean addCurMembership, long lSeq){
		BlockFile bf = getBlockFile();
		long parentOffset = getNextBlockOffset();
		TreeKeyNode newNode = new TreeKeyNode(bf, -1L, parentOffset, this.leaf, this.rightSiblingOffset, snapshotNum, getSiblingOffset());
		
		KeyMap key;
		Iterator keyIter;
		ABlock block;
		TreeValueNode value;
		
		// Holds the block file lock for the whole walk so the loaded blocks and the saves stay
		// consistent with each other.
		synchronized (blockFile){	
			keyIter = keyMaps.iterator();
			
			while(keyIter.hasNext()){
				key = (KeyMap) keyIter.next();
				block = blockFile.loadFromDisk(key.getOffset(),key.getKey(),byIndex);
			
				if (block instanceof TreeValueNode){
				
					value = (TreeValueNode) blockFile.getTreeValueNode(key.getOffset(),key.getKey(),byIndex);
					if (byIndex == 0)
					{
						TreeValueNode tvnNewValue = (TreeValueNode) value.duplicate();
						
						// The copy starts with one reference for each index comparator, because
						// every index will point at it.
						tvnNewValue.setRefCount(blockFile.getIndexComparatorCount());
        				// The first save assigns the block start, and the row ID below is built
        				// from that start. The second save then writes the row ID to disk.
        				blockFile.saveBlock(tvnNewValue, false, true, lSeq, (byte) 0, byIndex);
			
						// Updating IdbRowID
						tvnNewValue.getValue().setRowID(new RowID(tvnNewValue.getBlockStart()));
						blockFile.saveBlock(tvnNewValue, false, true, lSeq, (byte) 0, byIndex);
				
						KeyMap newKeymap = new KeyMap(key.getKey(), tvnNewValue.getBlockStart());
						newNode.keyMaps.add(newKeymap);
												
						// The new node is saved again after each key is added, so its stored copy
						// always matches the keys added so far.
						blockFile.saveBlock(newNode, false, true, lSeq, (byte) 0, byIndex);
						
						// Parents of the original value under the other indexes are moved to the
						// copy, but only when addCurMembership is set and more than one index
						// exists.
						if (addCurMembership && blockFile.getIndexComparatorCount() > 1)
						{
							for (int index = 1; index < blockFile.getIndexComparatorCount(); index++)
							{
								TreeValueNode tvnOriginalValue = (TreeValueNode)bptree.getLocked(value.getKey(), (byte) 0, (byte)index);
								
								KeyPath keyPath = blockFile.getParentKeyPath(tvnOriginalValue, (byte) 0, (byte) index);
								TreeKeyNode tkn = (TreeKeyNode) keyPath.getNode();
								
								// Sealed parents are left unchanged
								if (tkn.isSealed())
								{
									continue;
								}
								
								KeyMap km = (KeyMap)tvnOriginalValue.getParentKeyMap((byte) 0, (byte)index);
								
								// The entry is removed before its offset changes and then added
								// again, because the list is kept sorted and the entry must be
								// placed again in order.
								tkn.getKeyMaps().remove(km);
								
								km.setOffset(tvnNewValue.getBlockStart());
								tkn.getKeyMaps().add(km);
								blockFile.saveBlock(tkn, false, true, lSeq, (byte) 0, (byte) index);
							}
						}
					}
					else
					{
						try
						{
							// lets the handler below compile; getLocked throws it unchecked
							if (false)
							{
								throw (BdbWriteException) null;
							}
							TreeValueNode tvnNewMasterValue;
							
							// When the master value can be fetched, the new node points at the
							// existing block and nothing is copied.
							tvnNewMasterValue = bptree.getLocked(value.getKey(), (byte) 0, (byte)0);
							
							KeyMap newKeymap = new KeyMap(key.getKey(), tvnNewMasterValue.getBlockStart());
							newKeymap.setKey(key.getKey());
							newKeymap.setOffset(tvnNewMasterValue.getBlockStart());
							newNode.keyMaps.add(newKeymap);
						}
						catch (BdbWriteException bde)
						{
							TreeValueNode tvnNewValue = (TreeValueNode) value.duplicate();
							
							tvnNewValue.setRefCount(blockFile.getIndexComparatorCount());
        					blockFile.saveBlock(tvnNewValue, false, true, lSeq, (byte) 0, (byte)0);
			
							// Updating IdbRowID
							tvnNewValue.getValue().setRowID(new RowID(tvnNewValue.getBlockStart()));
							blockFile.saveBlock(tvnNewValue, false, true, lSeq, (byte) 0, (byte)0);
					
							KeyMap newKeymap = new KeyMap(key.getKey(), tvnNewValue.getBlockStart());
							newKeymap.setKey(key.getKey());
							newKeymap.setOffset(tvnNewValue.getBlockStart());
							newNode.keyMaps.add(newKeymap);										
						}
					}
                }
				
				else if (block instanceof TreeKeyNode){
					TreeKeyNode newKeyNode = (TreeKeyNode) block;
					KeyMap newKeymap = new KeyMap(key.getKey(), newKeyNode.getBlockStart());
					newNode.keyMaps.add(newKeymap);
				}
			}
		}

		return newNode;
	}
	
	/**
     * Writes the data of this node to the given writer.
     *
     * @param bufwriter BlockWriter instance.
     *
     * @return Serialized size.
     */
	@Override
	public final int serialize(BlockWriter bufwriter){
		byte[] longbyte = new byte[8];
		bufwriter.writeByte((byte) (leaf ? 1 : 0));
		bufwriter.writeByte(rightSiblingOffsetLength);
		// Only the low rightSiblingOffsetLength bytes of the scratch buffer are written, so the
		// field width changes with the size of the offset.
		writeLong(rightSiblingOffset, longbyte, 0, rightSiblingOffsetLength, true);
		bufwriter.write(longbyte, 0, rightSiblingOffsetLength);
		bufwriter.writeByte(sslKeys);
		bufwriter.writeByte(snapshotNum);
		bufwriter.writeByte((byte) (sealed ? 1 : 0));
		bufwriter.writeInt(refCount);
        // A null key list writes the header only, with no key entries.
        if (keyMaps == null)
        {
			return bufwriter.size();
        }

		KeyMap key;
        IBptree.IKey k;
        BlockWriter itbw;
		for (Iterator iter = keyMaps.iterator(); iter.hasNext();  ){
			key = (KeyMap) iter.next();
			// The entry's length byte is the number of bytes used for the child offset, not the
			// length of the key.
			byte len = key.getKeyLength();
			bufwriter.writeByte(len);
			writeLong(key.getOffset(), longbyte, 0, len, true);
			bufwriter.write(longbyte, 0, len);
            
            k = key.getKey();
			itbw = k.getBytes();
			// The key's byte size is written as a short, so a key longer than Short.MAX_VALUE
			// bytes would not read back correctly.
			bufwriter.writeShort((short) itbw.size());
			bufwriter.writeBytes(itbw.toByteArray());
		}
        return bufwriter.size();
	}

    /**
     * Method to get the KeyMaps.
     *
     * @return KeyMaps List
     */
    public final BackupFileList getKeyMaps()
    {
        return keyMaps;
    }

    /**
     * Method to set the KeyMaps.
     *
     * @param keyMaps KeyMaps List.
     */
    public final void setKeyMaps(BackupFileList keyMaps)
    {
        this.keyMaps = keyMaps;
    }


	/**
	 * This block is a tree block
	 */
	@Override
	public final byte getBlockType(){
		return 2;
	}
	
	/**
     * Gets the right sibling offset.
     *
     * @return Offset for right sibling. If offset is -1, it means the node
     *         does not have right sibling.
     */
    public final long getRightSiblingOffset(){
		return rightSiblingOffset;
	}
	
	/**
     * Sets the right sibling offset.
     *
     * @param rightSiblingOffset Offset for right sibling. If offset is -1, it
     *                           means the node does not have right sibling.
     */
	public final void setRightSiblingOffset(long rightSiblingOffset){
		this.rightSiblingOffset = rightSiblingOffset;
		this.rightSiblingOffsetLength = (byte) Math.ceil((String.valueOf(Long.toBinaryString(rightSiblingOffset)).length() / 8d));
	}
	
	  /**
     * Gets whether the Tree node is a leaf node.
     *
     * @return Flag to indicate whether the Tree Node is a leaf node.
     */
    public final boolean isLeaf()
    {
        return leaf;
    }

	/**
     * Sets the leaf node flag. Currently all tree nodes will be set as false.
     *
     * @param leaf Flag to indicate whether the tree node is a leaf node.
     */
    public final void setLeaf(boolean leaf)
    {
        this.leaf = false;
    }

	  /**
     * Checks whether the node is already full.
     *
     * @return Flag to indicate whether the node is full.
     */
    public final boolean isFull()
    {
        // Reports full only when the key count is exactly equal to the minimum count, not the
        // capacity.
        if (getMinKeyCount() == keyMaps.size())
        {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the node is a root.
     *
     * @return Flag to indicate whether the node is a root.
     */
    public final boolean isRoot()
    {
        FileHeader fh = getBlockFile().getFileHeader();
        long offset = fh.getRootOffset((byte) 0, snapshotNum);

        if (getBlockStart() == offset)
        {
            return true;
        }
        return false;
    }

	/**
     * Checks whether the number of keys in this node is lower than the
     * threshold.
     *
     * @return Flag to indicate whether the node is insufficient.
     */
    public final boolean isUnderflow()
    {
        // The root is never treated as underflowing, whatever its key count.
        if (isRoot())
            return false;

        int minKeys = getMinKeyCount();
        int totalKeys = keyMaps.size();
        if (totalKeys >= minKeys)
            return false;

        return true;
    }
	
	/**
	 * Minimum key count is capacity halved, rounded up for leaves and rounded down otherwise. With
	 * capacity 7, a leaf needs 4 keys and an inner node needs 3.
	 */
	private int getMinKeyCount()
    {
        if (leaf)
        {
            return ( capacity >> 1) + (capacity & 0x01);
        }
        return capacity >> 1;
    }
	
	/**
	 * Returns 0 while the key count is within capacity. Above it, returns the middle position: 9
	 * keys give 4.
	 */
	public final int getSplitIndex()
    {
        int keyCount = keyMaps.size();
        if (keyCount <= capacity)
            return 0;

        return keyCount >> 1;
    }

	/**
     * String form representation of this class.
     *
     * @return String form representation of this class.
     */
    @Override
    public String toString(){
		StringBuffer strBuf = new StringBuffer(1024);
        if (keyMaps != null){
            Iterator iter = keyMaps.iterator();
            while (iter.hasNext()){
                // strBuf starts empty, so this test stays false for the whole loop and no key is
                // ever appended.
                if (strBuf.length() != 0){
                    strBuf.append(iter.next().toString());
                }
                strBuf.append(",");
            }
        }

		Object arrgument[] ={
			Integer.toHexString(hashCode()),        //  0
            Long.toHexString(getBlockStart()),      //  1
            Long.toHexString(getNextBlockOffset()), //  2
            Long.toHexString(getFirstBlockOffset()),//  3
            Long.toHexString(getLastBlockOffset()), //  4
			Boolean.toString(leaf),               //  5
			Byte.toString(rightSiblingOffsetLength),//  6
			Long.toHexString(rightSiblingOffset), 	//  7
			strBuf.toString(),						//  8
			Byte.toString(sslKeys),                 //  9
			Byte.toString(snapshotNum),             // 10
		};
		String	s = MessageFormat.format("[TreeKeyNode.toString]@{0} lBlockStart=''0x{1}'' lNextBlockOffset=''0x{2}'' lFirstBlockOffset=''0x{3}'' lLastBlockOffset=''0x{4}'' bIsLeaf=''{5}'' "+
			"byRightSiblingOffsetLength = ''{6}'' lRightSiblingOffset=''0x{7}'' lParentOffset=''0x{8}'' sslKeys=''{9}'' bySnapshotNum=''{10}'' byIndex=''{11}''",
			arrgument);
		return s;
	}
	 /**
     * Parses the data of this node from the assembled block buffer.
     */
	 @Override
	 protected final synchronized void parseData(){
		byte []data =	assembleBuffer();

		KeyMap keymap;
		// Clears the existing keys so that parsing the same block again replaces them rather than
		// adding to them.
		keyMaps.clear();
        leaf = (data[0] == (byte) 1);
        rightSiblingOffsetLength = data[1];
        rightSiblingOffset = readLong(data, 2, rightSiblingOffsetLength, true);
		int pos =  2 + rightSiblingOffsetLength;
		sslKeys = data[pos++];
		snapshotNum = data[pos++];
		sealed = data[pos++] == (byte) 1;
		refCount = NumberUtil.readInt(data, pos, true);
		pos += 4;
        int len = data.length;
		byte bufferlen;
        long offset;
        IBptree.IKey ibptkey;
        short keybutlen;
		while (pos < len){
			bufferlen = data[pos++];
			offset = readLong(data, pos, bufferlen, true);
			pos = pos + bufferlen;

            keybutlen = NumberUtil.readShort(data, pos, true);
			pos += 2;

            // Each key is parsed into a fresh copy of the prototype, so parsed keys never share
            // state.
            ibptkey = keyPrototype.copy();
			ibptkey.parseBytes(data, pos, keybutlen);
			pos = pos + keybutlen;
			
            keymap = new KeyMap(ibptkey, offset);
			keyMaps.add(keymap);
		}
	}	
	
	public final byte getSslKeys()
	{
		return sslKeys;
	}
	public final void setSslKeys(byte bySslKeys)
	{
		sslKeys = bySslKeys;
	}
	public final byte getSnapshotNum()
	{
		return snapshotNum;
	}
	public final boolean isSealed()
	{
		return sealed;
	}
	public final void setSealed(boolean fSealed)
	{
		sealed = true;
	}
	public final int getRefCount()
	{
		return refCount;
	}
	
	public final void setRefCount(int iRefCount)
	{
		refCount = iRefCount;
	}
	
	@Override
	public final int getBlockCount()
	{
		return getBlockFile().getFileHeader().getRootCount();
	}
	
	 public static class KeyMap implements Comparable{
        IBptree.IKey key;
        private long offset;
        private byte keyLength;
        /**
         * Null maps and null keys sort before all others. Any object that is not a KeyMap throws a
         * RuntimeException instead of being ordered.
         */
        private static Comparator defaultComparator = new DefaultComparator();

        /**
         * Key order of a key node list; named so an index of a blocks database configuration can
         * give it as its comparator class.
         */
        public static final class DefaultComparator implements Comparator{
            public final int compare(Object o1,Object o2){
                if(o1 == null){
                    if(o2 == null){
                        return 0;
                    }
                    return -1;
                }
                if(o2 == null){
                    return 1;
                }
                if(!(o1 instanceof KeyMap)){
                    throw new RuntimeException("[TreeNode.KeyMap.DEFAULT_CMP.compare]" +
                            " o1 is not an instance of TreeNode.KeyMap");
                }
                if(!(o2 instanceof KeyMap)){
                    throw new RuntimeException("[TreeNode.KeyMap.DEFAULT_CMP.compare]" +
                        " o2 is not an instance of TreeNode.KeyMap");
                }
                KeyMap km1 = (KeyMap)o1;
                KeyMap km2 = (KeyMap)o2;
                IBptree.IKey key1 = km1.key;
                IBptree.IKey key2 = km2.key;
                if(key1 == null){
                    if(key2 == null){
                        return 0;
                    }
                    return -1;
                }
                if(key2 == null){
                    return 1;
                }
                return key1.compareTo(key2);
            }}
        /**
         * Same null handling and type checks as the default order, but with every result flipped,
         * so nulls sort last.
         */
        private static Comparator reverseComparator = new Comparator(){
            public final int compare(Object o1,Object o2){
                if(o1 == null){
                    if(o2 == null){
                        return 0;
                    }
                    return 1;
                }
                if(o2 == null){
                    return -1;
                }
                if(!(o1 instanceof KeyMap)){
                    throw new RuntimeException("[TreeNode.KeyMap.DESCENDING_CMP.compare]" +
                            " o1 is not an instance of TreeNode.KeyMap");
                }
                if(!(o2 instanceof KeyMap)){
                    throw new RuntimeException("[TreeNode.KeyMap.DESCENDING_CMP.compare]" +
                        " o2 is not an instance of TreeNode.KeyMap");
                }
                KeyMap km1 = (KeyMap)o1;
                KeyMap km2 = (KeyMap)o2;
                IBptree.IKey key1 = km1.key;
                IBptree.IKey key2 = km2.key;
                if(key1 == null){
                    if(key2 == null){
                        return 0;
                    }
                    return 1;
                }
                if(key2 == null){
                    return -1;
                }
                return -(key1.compareTo(key2));
            }};
		public KeyMap(KeyMap km){
            this(km.key, km.offset);
        }

		public KeyMap(IBptree.IKey key, long offset){
			this.key = key;
			this.offset = offset;
			// Byte width of the offset, worked out the same way as the sibling width: a 64-bit -1
			// gives 8 bytes.
			keyLength = (byte) Math.ceil((Long.toBinaryString(offset).length() / 8d));
		}

		public IBptree.IKey getKey(){
			return key;
		}

		public void setKey(IBptree.IKey key){
			this.key = key;
		}

		public byte getKeyLength(){
			return keyLength;
		}

		/**
         * Gets the offset of the referenced block.
         *
         * @return Offset of the referenced block.
         */
		public long getOffset(){
			return offset;
		}

		/**
         * Sets the offset of the referenced block.
         *
         * @param offset Offset of the referenced block.
         */
		public void setOffset(long offset){
			this.offset = offset;
			// Changing the offset also recalculates the width used when it is written, so the two
			// stay consistent.
			keyLength = (byte) Math.ceil((Long.toBinaryString(offset).length() / 8d));
		}

		public int compareTo(Object o) {
			return defaultComparator.compare(this,o);
		}

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof KeyMap)){
                throw new RuntimeException("[TreeKeyNode.KeyMap.equals] other " +
                        "is not of TreeKeyNode.KeyMap type!");
            }
            return defaultComparator.compare(this,o) == 0;
        }

        @Override
        public int hashCode() {
            // Matches equals by hashing only the key. A null key hashes to -1.
            if(key == null){
                return -1;
            }
            return key.hashCode();
        }

        /**
         * String form representation of this class.
         *
         * @return String form representation of this class.
         */
		@Override
		public String toString(){
			Object arrgument[] ={
			    (key == null ? "null" : key.toString()),//  0
                Byte.toString(keyLength),               //  1
                Long.toHexString(offset),               //  2
                Integer.toHexString(hashCode())   		//  3
            };
			String	s = MessageFormat.format("[TreeNode.KeyMap@{2}] sKey=''{0}'' byLSibLength=''{1}'' lLSibOffset=''0x{2}''",
			arrgument);
			return s;
		}
	}
}
