/*
 * Holds one value block of the tree: a value, its key, the offsets of the previous and next blocks
 * with the same key, and a reference count. serialize and parseData agree on one layout: prev
 * length byte and that many offset bytes, next length byte and offset bytes, a 4-byte refCount,
 * then the value's bytes to the end. duplicate makes an unsaved copy for split to save at a new
 * place, and getParentKeyMap finds the parent key node entry that points at this block.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.KeyPath;
import com.alrero.backup.BlockWriter;
import lombok.SneakyThrows;

import java.text.MessageFormat;

class TreeValueNode extends ABlock
{
    /**
     * Value
     */
    private IBptree.IValue value;

    /**
     * Key related to the value block
     */
    private IBptree.IKey key;

    private byte prevOffsetLength;
    private long prevOffset;
    private byte nextOffsetLength;
    private long nextOffset;
	private int refCount;
	private BlockFile blockFile2;

    /**
     * Constructor used to create an empty value node.
	 * 
     * @param blockFile Instance of BlockFile.
     * @param lSiblingOffset Sibling offset.
     */
    public TreeValueNode(BlockFile blockFile, long lSiblingOffset)
    {
        // An empty node has block start -1 and a null key, so getParentKeyMap throws on it until
        // it is saved and given a key.
        this(blockFile, -1L, -1L, null, lSiblingOffset);
    }

    public TreeValueNode(BlockFile blockFile, long lBlockStart, long lNextBlockOffset, IBptree.IKey ibptkey, long lOldBlockStart){
        super(blockFile, (byte) 1, lBlockStart, lNextBlockOffset, lBlockStart, lBlockStart, lOldBlockStart);
		value = (IBptree.IValue) blockFile.getValuePrototype().copy();
		key = ibptkey;
		
		prevOffset = -1L;
		// Byte count is the bit length of the binary form divided by 8, rounded up: 0x1234 has 13
		// bits and takes 2 bytes, while -1 prints as 64 ones and takes 8; 0 prints as "0" and
		// takes 1.
		prevOffsetLength = (byte)Math.ceil((Long.toBinaryString(prevOffset).length() / 8d));
		nextOffset = -1L;
		nextOffsetLength = (byte)Math.ceil((Long.toBinaryString(nextOffset).length() / 8d));
		// split sets this to the index comparator count after duplicating.
		refCount = 1;
		blockFile2 = blockFile;
	}
	
	public final TreeValueNode duplicate(){
		TreeValueNode newValue;
		BlockFile bf;
		long parentOffset;
		
		synchronized (getBlockFile())
		{
			bf = getBlockFile();
			parentOffset = getNextBlockOffset();
			// Block start -1 makes the copy a new block when saved; this node's sibling offset
			// becomes its old-block start. refCount is not copied, so the copy starts at 1.
			newValue = new TreeValueNode(bf, -1L, parentOffset, key, getSiblingOffset());
			
			// The value object is shared, so a change made through either node, such as setting a
			// row ID, is seen by both.
			newValue.setValue(value);
			newValue.prevOffsetLength = prevOffsetLength;
			newValue.prevOffset = prevOffset;		
			
			newValue.nextOffsetLength = nextOffsetLength;
			newValue.nextOffset = nextOffset;
		}
		return newValue;
	}
	
	@Override
	protected final void parseData() throws BdbException{
		byte[] data =	assembleBuffer();

		// Example: prev -1 takes bytes 1 to 8, next 0x1234 has its length at 9 and bytes 10 to 11,
		// refCount sits at 12 to 15 and the value starts at 16.
		prevOffsetLength = data[0];
		prevOffset =  readLong(data, 1, prevOffsetLength, true);
		int pos = 1 + prevOffsetLength;
		nextOffsetLength = data[pos++];
		nextOffset = readLong(data, pos, nextOffsetLength, true);
		pos += nextOffsetLength;
		refCount = NumberUtil.readInt(data, pos, true);
		pos += 4;
		// The value gets every byte left, so nothing may follow it in the block.
		value.parseBytes(data, pos, data.length - pos);
			
	}
	
		/**
	*This block is a value block.
	*/
	@Override
	public final byte getBlockType(){
		return 3;
	}
	
	@Override
	public final int serialize(BlockWriter bufwriter) throws BdbException{
        // Each offset is written with only the length-byte count of offset bytes, as parseData reads it.
        byte[] buf8 = new byte[8];
        bufwriter.writeByte(prevOffsetLength);
		writeOffset(buf8, 0, prevOffset, prevOffsetLength);
		bufwriter.write(buf8, 0, prevOffsetLength);
		bufwriter.writeByte(nextOffsetLength);
		writeOffset(buf8, 0, nextOffset, nextOffsetLength);
		bufwriter.write(buf8, 0, nextOffsetLength);
		bufwriter.writeInt(refCount);
        value.write(bufwriter);
		return bufwriter.size();
	}
	
	public final void setValue(IBptree.IValue val){
		value = val;
	}

	public final IBptree.IValue getValue(){
		return value;
	}

	public final void setKey(IBptree.IKey key){
		this.key = key;
	}

	public final IBptree.IKey getKey(){
		return key;
	}

	public final long getNextOffset(){
		return nextOffset;
	}

	public final void setNextOffset(long sOffset){
		nextOffset = sOffset;
		nextOffsetLength = (byte)Math.ceil((Long.toBinaryString(nextOffset).length() / 8d));
	}
	
	public final void setPrevOffset(long sOffset){
		prevOffset = sOffset;
		prevOffsetLength = (byte)Math.ceil((Long.toBinaryString(prevOffset).length() / 8d));
	}
	
	public final int getRefCount()
	{
		return refCount;
	}
	
	public final void setRefCount(int iRefCount)
	{
		refCount = iRefCount;
	}
	
	/**
	 * Lets the checked BdbException leave without a throws clause.
	 */
	@SneakyThrows
	public final TreeKeyNode.KeyMap getParentKeyMap(byte bySnapshotNum, byte byIndex)
	{
		long lBlock;
		IBptree.IKey keyParent;
		TreeKeyNode keyNodeParent;
		TreeKeyNode.KeyMap km, kETK;
		BackupFileList kmList;
		
		lBlock = getBlockStart();
		// The entry is matched by key and block start, so both must be set.
		if (lBlock == -1L)
			throw new BdbException("[TrrValueNode.getParentKeyMap] lBlockStart cannot be -1");
		
		keyParent = key;
		if (keyParent == null)
			throw new BdbException("[TrrValueNode.getParentKeyMap] ibptkey cannot be null");
		
		// The parent is looked up in snapshot 0 for the given index.
		KeyPath keyPath = blockFile2.getParentKeyPath(this, (byte) 0, byIndex);
		keyNodeParent = (TreeKeyNode) keyPath.getNode();
		if (keyNodeParent == null)
			throw new BdbException("[TrrValueNode.getParentKeyMap] tknParent cannot be null");
		kmList = keyNodeParent.getKeyMaps();
	
		// A probe entry, found with the list's own comparator.
		km = new TreeKeyNode.KeyMap(key,getBlockStart());
		int iIndex = kmList.findIndex(km);
		if (iIndex < 0)
		{
			throw new BdbException("[TrrValueNode.getParentKeyMap] Cannot find TreeKeyNode.KeyMap ("+km+") from TreeKeyNode ("+keyNodeParent+")");
		}
		// The stored entry is returned, not the probe, so split can remove it, change its offset
		// and add it back to the same list.
		kETK = (TreeKeyNode.KeyMap)kmList.get(iIndex);
		
		return kETK;
	}
	
	/**
     * String form representation of this class.
     *
     * @return String form representation of this class.
     */
    @Override
    public String toString()
    {
        String s;
        Object arrgument[] =
        {
            Integer.toHexString(hashCode()),     //  0
            Long.toHexString(getBlockStart()),   //  1
            Long.toHexString(getNextBlockOffset()),	//  2
            Long.toHexString(getFirstBlockOffset()),			//  3
            Long.toHexString(getLastBlockOffset()),			//  4
            value.toString(),                 	//  5
            Byte.toString(prevOffsetLength),     //  6
            Long.toHexString(prevOffset),       //  7
            Byte.toString(nextOffsetLength),     //  8
            Long.toHexString(nextOffset),       //  9
            Integer.toString(refCount)
        };
        // Placeholders 0 to 10 match the argument array order.
        s = MessageFormat.format("[TreeValueNode.toString]@{0} lBlockStart=''0x{1}'' lNextBlockOffset=''0x{2}'' lFirstBlockOffset=''0x{3}'' lLastBlockOffset=''0x{4}'' ibptval=''{5}''" +
                                 "  byPrevOffsetLength=''{6}'' lSameKeyPrevOffset=''0x{7}''" +
                                 "  byNextOffsetLength=''{8}'' lSameKeyNextOffset=''0x{9}'' iRefCount=''{10}''",
                                 arrgument);
        return s;
    }
	
	@Override
	public final int getBlockCount()
	{
		// Block count comes from the header's part count, while TreeKeyNode uses its root count.
		return getBlockFile().getFileHeader().getPartCount();
	}
}
