/*
 * Represents a free block on disk. It is serialized as the bytes of "FreeNode" and, when the file
 * header's version is above 0, a one-byte flag after them. parseData checks the prefix and reads
 * the flag only under that same version condition, so for version 0 nothing is read back. Its
 * block type of 0 sets it apart from the file header's type 1.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbException;
import com.alrero.backup.BlockWriter;

import java.text.MessageFormat;

public class FreeNode extends ABlock {
	/**
	 * getBytes uses the platform default charset, which turns these ASCII letters into 8 bytes.
	 */
	public static final byte[] prefix = "FreeNode".getBytes();

	public static final int prefixLength = prefix.length;
	private byte flag = 0;

	public FreeNode(BlockFile blockFile, long blockStart) {
		this(blockFile, blockStart, (byte) 0);
	}

	private FreeNode(BlockFile blockFile, long blockStart, byte flag) {
		super(blockFile, (byte) 1, blockStart, -1, blockStart, blockStart, -1);
	}

	@Override
	public final byte getBlockType() {
		return 0;
	}

	@Override
	public final int serialize(BlockWriter bw) {
		bw.write(FreeNode.prefix);

		if (getBlockFile().getFileHeader().getVersion() > 0) {
			bw.writeByte(this.flag);
		}

		return bw.getSize();
	}

	@Override
	protected final void parseData() throws BdbException {
		byte[] buf = null;
		int i = 0;

		if (getBlockFile().getFileHeader().getVersion() > 0) {
			buf = assembleBuffer();

			for (i = 0; i < FreeNode.prefixLength; i++) {
				if (buf[i] != prefix[i]) {
					throw new BdbException("[FileHeader.parseFirst] FREE_NODE_PREFIX is incorrect");
				}
			}

			// After the prefix loop, i equals prefixLength, so this reads the byte right after the
			// prefix.
			this.flag = buf[i];
		}
	}

	@Override
	public String toString() {
		return MessageFormat.format("[FreeNode.toString]@{0}, lBlockStart: {1}",
				(Object[]) new String[] { Integer.toHexString(hashCode()), "0x" + Long.toHexString(getBlockStart()) });
	}

	public final byte getFlag() {
		return this.flag;
	}

	public final void setFlag(byte flag) {
		this.flag = flag;
	}
}
