/*
 * Holds the database file's header block: format version, node size, block-size exponent,
 * reference count, validity and clean-close flags, sixteen tree root offsets addressed by segment
 * and index 0..3, file size, sequence values, and free-block list heads. serialize writes these
 * fields in a fixed order and parseData reads them back in the same order, so the two must always
 * change together. A version 0 header uses the short layout with 16 free-list heads. Any higher
 * version adds root and partition counts and 48 heads, split into three groups of 16 that
 * getFreeBlockHead and setFreeBlockHead select by partition.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BlockWriter;

import java.text.MessageFormat;

class FileHeader extends ABlock {
    // serialized size of a version 0 header
    private static final int shortHeaderSize = FILE_HEADER_PREFIX.length + 2 + 2 + 1 + 4 + 1 + 6 * 4 * 4
            + 8 + 8 + 6 + 8 + 6 + 8 + 6 + 8 + 6 + 1 + 6 * 16;
    // serialized size of a header with version > 0
    private static final int headerSize =
            FILE_HEADER_PREFIX.length + 2 + 2 + 1 + 4 + 1 + 6 * 4 * 4
                    + 8 + 8 + 6 + 8 + 6 + 8 + 6 + 8 + 6 + 1 + 4 + 4 + 6 * 48;
    private static short nextVersion = 0;
    private static int defaultHeaderSize = headerSize;

    /**
     * A value of 0 selects the short on-disk layout, and any positive value selects the long one;
     * this choice also decides how many free-list heads exist.
     */
    private short version;

    private short nodeSize;
    /**
     * Base-2 exponent of the block size, stored as a single byte; getBlockSize shifts by it.
     */
    private byte blockUnitBits;

    /**
     * For a version 0 header these are always 4 and 1, whatever a caller passes, and they are not
     * written to disk.
     */
    private int rootCount;
    private int partCount;
    /**
     * Changed only through incRefCount and decRefCount, which each return the updated count.
     */
    private int refCount;

    private boolean valid;

    /**
     * The sixteen root offsets are written and read as six-byte values in the order ss0 idx0..3,
     * ss1, ss2, ss3, and getRootOffset selects one by segment and index.
     */
    private long ss0Idx0TreeRootOffset;
    private long ss0Idx1TreeRootOffset;
    private long ss0Idx2TreeRootOffset;
    private long ss0Idx3TreeRootOffset;

    private long ss1Idx0TreeRootOffset;
    private long ss1Idx1TreeRootOffset;
    private long ss1Idx2TreeRootOffset;
    private long ss1Idx3TreeRootOffset;

    private long ss2Idx0TreeRootOffset;
    private long ss2Idx1TreeRootOffset;
    private long ss2Idx2TreeRootOffset;
    private long ss2Idx3TreeRootOffset;

    private long ss3Idx0TreeRootOffset;
    private long ss3Idx1TreeRootOffset;
    private long ss3Idx2TreeRootOffset;
    private long ss3Idx3TreeRootOffset;

    private long fileSize;
    /**
     * Held in eight bytes on disk; getCommittedSeq and setCommittedSeq read and write this field.
     */
    private long committedSeq0;

    /**
     * Held in only six bytes on disk, unlike committedSeq1Value, which takes eight; getNextSeq and
     * setNextSeq use this field.
     */
    private long committedSeq1;
    private long committedSeq1Value;

    private long ss1NextSeq;

    private long committedSeq2;
    private long ss2NextSeq;

    private long committedSeq3;

    /**
     * Stored as a six-byte offset, just before the closedSuccess byte.
     */
    private long nextBlockOffset2;

    private boolean closedSuccess;

    /**
     * Holds 16 slots for version 0 and 48 otherwise, and is serialized as six-byte offsets after
     * every other field.
     */
    private long[] headListFreeBlocks;

    public FileHeader(BlockFile blockFile, short version, short nodeSize, byte byBlockUnitBits,
            boolean isValidDB, long rootRootOffset, int refCount, long ss0Idx0TreeRootOffset,
            long ss0Idx1TreeRootOffset, long ss0Idx2TreeRootOffset, long ss0Idx3TreeRootOffset,
            long ss1Idx0TreeRootOffset, long ss1Idx1TreeRootOffset, long ss1Idx2TreeRootOffset,
            long ss1Idx3TreeRootOffset, long ss2Idx0TreeRootOffset, long ss2Idx1TreeRootOffset,
            long ss2Idx2TreeRootOffset, long ss2Idx3TreeRootOffset, long ss3Idx0TreeRootOffset,
            long ss3Idx1TreeRootOffset, long ss3Idx2TreeRootOffset, long ss3Idx3TreeRootOffset,
            long fileSize, long committedSeq0, long committedSeq1, long committedSeq1Value,
            long ss1NextSeq, long committedSeq2, long ss2NextSeq, long committedSeq3,
            long nextBlockOffset2, boolean closedSuccess) {
        // Delegates with a root count of 4 and a partition count of 1, the same values a version 0
        // header is forced to.
        this(blockFile, version, nodeSize, byBlockUnitBits, isValidDB, rootRootOffset, refCount,
                ss0Idx0TreeRootOffset, ss0Idx1TreeRootOffset, ss0Idx2TreeRootOffset, ss0Idx3TreeRootOffset,
                ss1Idx0TreeRootOffset, ss1Idx1TreeRootOffset, ss1Idx2TreeRootOffset, ss1Idx3TreeRootOffset,
                ss2Idx0TreeRootOffset, ss2Idx1TreeRootOffset, ss2Idx2TreeRootOffset, ss2Idx3TreeRootOffset,
                ss3Idx0TreeRootOffset, ss3Idx1TreeRootOffset, ss3Idx2TreeRootOffset, ss3Idx3TreeRootOffset,
                fileSize, committedSeq0, committedSeq1, committedSeq1Value,
                ss1NextSeq, committedSeq2, ss2NextSeq, committedSeq3,
                nextBlockOffset2, closedSuccess, 4, 1);
    }

    public FileHeader(BlockFile blockFile, short shVersion, short nodeSize, byte byBlockUnitBitSize,
            boolean isValidDB, long rootRootOffset, int refCount, long ss0Idx0TreeRootOffset,
            long ss0Idx1TreeRootOffset, long ss0Idx2TreeRootOffset, long ss0Idx3TreeRootOffset,
            long ss1Idx0TreeRootOffset, long ss1Idx1TreeRootOffset, long ss1Idx2TreeRootOffset,
            long ss1Idx3TreeRootOffset, long ss2Idx0TreeRootOffset, long ss2Idx1TreeRootOffset,
            long ss2Idx2TreeRootOffset, long ss2Idx3TreeRootOffset, long ss3Idx0TreeRootOffset,
            long ss3Idx1TreeRootOffset, long ss3Idx2TreeRootOffset, long ss3Idx3TreeRootOffset,
            long fileSize, long committedSeq0, long committedSeq1, long committedSeq1Value,
            long ss1NextSeq, long committedSeq2, long ss2NextSeq, long committedSeq3,
            long nextBlockOffset2, boolean closedSuccess, int rootCount, int partCount) {
        // Passes block type 1, which matches getBlockType.
        super(blockFile, (byte) 1, rootRootOffset, -1, rootRootOffset, rootRootOffset, -1);

        this.version = shVersion;
        this.nodeSize = nodeSize;
        this.blockUnitBits = byBlockUnitBitSize;
        int headerSize = defaultHeaderSize;
        // Version 0 ignores the supplied counts and keeps 4 and 1.
        if (version == 0) {
            this.rootCount = 4;
            this.partCount = 1;
        }
        else {
            this.rootCount = rootCount;
            this.partCount = partCount;
        }

        this.refCount = refCount;
        this.valid = isValidDB;

        this.ss0Idx0TreeRootOffset = ss0Idx0TreeRootOffset;
        this.ss0Idx1TreeRootOffset = ss0Idx1TreeRootOffset;
        this.ss0Idx2TreeRootOffset = ss0Idx2TreeRootOffset;
        this.ss0Idx3TreeRootOffset = ss0Idx3TreeRootOffset;

        this.ss1Idx0TreeRootOffset = ss1Idx0TreeRootOffset;
        this.ss1Idx1TreeRootOffset = ss1Idx1TreeRootOffset;
        this.ss1Idx2TreeRootOffset = ss1Idx2TreeRootOffset;
        this.ss1Idx3TreeRootOffset = ss1Idx3TreeRootOffset;

        this.ss2Idx0TreeRootOffset = ss2Idx0TreeRootOffset;
        this.ss2Idx1TreeRootOffset = ss2Idx1TreeRootOffset;
        this.ss2Idx2TreeRootOffset = ss2Idx2TreeRootOffset;
        this.ss2Idx3TreeRootOffset = ss2Idx3TreeRootOffset;

        this.ss3Idx0TreeRootOffset = ss3Idx0TreeRootOffset;
        this.ss3Idx1TreeRootOffset = ss3Idx1TreeRootOffset;
        this.ss3Idx2TreeRootOffset = ss3Idx2TreeRootOffset;
        this.ss3Idx3TreeRootOffset = ss3Idx3TreeRootOffset;

        this.fileSize = fileSize;
        this.committedSeq0 = committedSeq0;

        this.committedSeq1 = committedSeq1;
        this.committedSeq1Value = committedSeq1Value;

        this.ss1NextSeq = ss1NextSeq;

        this.committedSeq2 = committedSeq2;
        this.ss2NextSeq = ss2NextSeq;

        this.committedSeq3 = committedSeq3;

        this.nextBlockOffset2 = nextBlockOffset2;

        this.closedSuccess = closedSuccess;

        // The array length must match the version, because serialize writes every slot and
        // parseData reads as many slots as the length it settles on.
        if (this.version == 0)
            this.headListFreeBlocks = new long[16];
        else {
            this.headListFreeBlocks = new long[48];
        }

        // Every head starts at -1 until setFreeBlockHead or parseData fills it.
        for (int i = 0; i < this.headListFreeBlocks.length; i++) {
            this.headListFreeBlocks[i] = -1;
        }
    }

    @Override
    public final byte getBlockType() {
        return 1;
    }

    @Override
    public final int serialize(BlockWriter blockWriter) throws BdbException {
        // A single scratch buffer is reused for every six-byte field; it is eight bytes long, but
        // only its first six bytes are written each time.
        byte[] buf6;
        buf6 = new byte[8];

        // The prefix goes first so that parseData can reject a buffer that is not a file header
        // before reading any field.
        blockWriter.write(FILE_HEADER_PREFIX, 0, FILE_HEADER_PREFIX.length);
        blockWriter.writeShort(version);
        blockWriter.writeShort(nodeSize);
        blockWriter.writeByte(blockUnitBits);
        blockWriter.writeInt(refCount);
        blockWriter.writeByte(valid ? (byte) 1 : (byte) 0);

        writeOffset(buf6, 0, ss0Idx0TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss0Idx1TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss0Idx2TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss0Idx3TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);

        writeOffset(buf6, 0, ss1Idx0TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss1Idx1TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss1Idx2TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss1Idx3TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);

        writeOffset(buf6, 0, ss2Idx0TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss2Idx1TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss2Idx2TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss2Idx3TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);

        writeOffset(buf6, 0, ss3Idx0TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss3Idx1TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss3Idx2TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);
        writeOffset(buf6, 0, ss3Idx3TreeRootOffset, 6);
        blockWriter.write(buf6, 0, 6);

        // fileSize and committedSeq0 take a full eight bytes each, while the sequence fields that
        // follow alternate between six and eight bytes.
        blockWriter.writeLong(fileSize);

        blockWriter.writeLong(committedSeq0);

        writeOffset(buf6, 0, committedSeq1, 6);
        blockWriter.write(buf6, 0, 6);
        blockWriter.writeLong(committedSeq1Value);

        writeOffset(buf6, 0, ss1NextSeq, 6);
        blockWriter.write(buf6, 0, 6);
        blockWriter.writeLong(committedSeq2);

        writeOffset(buf6, 0, ss2NextSeq, 6);
        blockWriter.write(buf6, 0, 6);
        blockWriter.writeLong(committedSeq3);

        writeOffset(buf6, 0, nextBlockOffset2, 6);
        blockWriter.write(buf6, 0, 6);

        blockWriter.writeByte(closedSuccess ? (byte) 1 : (byte) 0);

        // These two counts exist only in the long layout; a version 0 reader goes straight from
        // the closedSuccess byte to the free-list heads.
        if (version > 0) {
            blockWriter.writeInt(rootCount);
            blockWriter.writeInt(partCount);
        }

        // Writes 16 heads for version 0 and 48 otherwise. In total that is the prefix plus 10
        // scalar bytes, 96 root bytes and 65 sequence and flag bytes, followed by 96 head bytes
        // (prefix plus 267) or 8 count bytes and 288 head bytes (prefix plus 467).
        for (int i = 0; i < headListFreeBlocks.length; i++) {
            writeOffset(buf6, 0, headListFreeBlocks[i], 6);
            blockWriter.write(buf6, 0, 6);
        }

        return blockWriter.getSize();
    }

    public final short getVersion() {

        return version;
    }

    public final short getNodeSize() {
        return nodeSize;
    }

    /**
     * Get the block size in bytes.
     *
     * @return the block size in bytes.
     */
    @Override
    public final int getBlockSize() {
        // Example: a blockUnitBits of 12 gives 1 << 12 = 4096 bytes.
        return 1 << blockUnitBits;
    }

    /**
     * Get the block unit bit-size.
     *
     * @return the block unit bit-size.
     */
    public final byte getBlockUnitBits() {
        return blockUnitBits;
    }

    /**
     * Get the number of roots each partition.
     *
     * @return the number of roots each partition.
     */
    public final int getRootCount() {
        return rootCount;
    }

    /**
     * Get the number of partitions.
     *
     * @return the number of partitions.
     */
    public final int getPartCount() {
        return partCount;
    }

    /**
     * Set the file size.
     *
     * @param lFileSize the file size.
     */
    public final void setFileSize(long lFileSize) {
        this.fileSize = lFileSize;
    }

    /**
     * Get the flag indicating whether the file is closed successfully.
     *
     * @return the flag indicating whether the file is closed successfully.
     */
    public final boolean isClosedSuccess() {
        return closedSuccess;
    }

    /**
     * Set the closed success.
     *
     * @param closedSuccess the closed success.
     */
    public final void setClosedSuccess(boolean closedSuccess) {
        this.closedSuccess = closedSuccess;
    }

    /**
     * Segment indexes start at 1. For version > 0, partition 2 adds 15 and partition 3 adds 31,
     * and any other partition uses segment - 1. Example: segment 1 in partition 2 goes to slot 16,
     * and segment 16 in partition 3 goes to slot 47. A segment outside 1..16 indexes past the
     * slots and throws ArrayIndexOutOfBoundsException.
     */
    public final void setFreeBlockHead(long llFreeBlockHead, byte bySpaceSegmentIndex,
            byte byPartition) {
        if (version > 0) {
            switch (byPartition) {
                case 2: {
                    headListFreeBlocks[bySpaceSegmentIndex + 16 - 1] = llFreeBlockHead;
                    break;
                }
                case 3: {
                    headListFreeBlocks[bySpaceSegmentIndex + 32 - 1] = llFreeBlockHead;
                    break;
                }
                default: {
                    headListFreeBlocks[bySpaceSegmentIndex - 1] = llFreeBlockHead;
                    break;
                }
            }
        }
        else {
            // A version 0 header has only 16 slots, so the partition is not used here.
            headListFreeBlocks[bySpaceSegmentIndex - 1] = llFreeBlockHead;
        }
    }

    /**
     * Uses the same slot mapping as setFreeBlockHead, so a head stored with a given segment and
     * partition is read back from the same slot.
     */
    public final long getFreeBlockHead(byte bySpaceSegmentIndex, byte byPartition) {
        if (version > 0) {
            switch (byPartition) {
                case 2: {
                    return headListFreeBlocks[bySpaceSegmentIndex + 16 - 1];
                }
                case 3: {
                    return headListFreeBlocks[bySpaceSegmentIndex + 32 - 1];
                }
                default: {
                    return headListFreeBlocks[bySpaceSegmentIndex - 1];
                }
            }
        }

        // Reached only for a version 0 header, where the partition is not used.
        return headListFreeBlocks[bySpaceSegmentIndex - 1];
    }

    public final boolean isValid() {
        return valid;
    }

    public final int getRefCount() {
        return refCount;
    }

    /**
     * Returns the count after it has been incremented.
     */
    public final int incRefCount() {
        return ++refCount;
    }

    /**
     * Returns the count after it has been decremented.
     */
    public final int decRefCount() {
        return --refCount;
    }

    @Override
    protected final void parseData() throws BdbException {
        byte[] buf = null;
        int i = 0;

        // Fields are taken from the block's assembled bytes, starting at offset 0 with the prefix.
        buf = assembleBuffer();
        // A prefix mismatch throws BdbException before any field of this object has been changed.
        for (i = 0; i < FILE_HEADER_PREFIX.length; i++) {
            if (buf[i] != FILE_HEADER_PREFIX[i]) {
                throw new BdbException("[FileHeader.parseFirst] FILE_HEADER_PREFIX is incorrect");
            }
        }

        // version
        this.version = NumberUtil.readShort(buf, i, true);
        // The running index i advances by each field's byte width, mirroring serialize field for
        // field.
        i += 2;

        // node size
        nodeSize = NumberUtil.readShort(buf, i, true);
        i += 2;

        // blockUnitPower
        blockUnitBits = buf[i++];

        // refCount
        refCount = NumberUtil.readInt(buf, i, true);
        i += 4;

        // valid
        valid = (buf[i++] == 1);

        // The sixteen roots are read as six-byte offsets in the same segment-major order used by
        // serialize.
        ss0Idx0TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss0Idx1TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss0Idx2TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss0Idx3TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss1Idx0TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss1Idx1TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss1Idx2TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss1Idx3TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss2Idx0TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss2Idx1TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss2Idx2TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss2Idx3TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss3Idx0TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss3Idx1TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss3Idx2TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        ss3Idx3TreeRootOffset = readOffset(buf, i, 6);
        i += 6;

        // fileSize, committedSeq0, committedSeq1Value, committedSeq2 and committedSeq3 are the
        // eight-byte fields; the rest are six-byte offsets.
        fileSize = NumberUtil.readLong(buf, i);
        i += 8;

        committedSeq0 = NumberUtil.readLong(buf, i);
        i += 8;

        committedSeq1 = readOffset(buf, i, 6);
        i += 6;

        committedSeq1Value = NumberUtil.readLong(buf, i);
        i += 8;

        ss1NextSeq = readOffset(buf, i, 6);
        i += 6;

        committedSeq2 = NumberUtil.readLong(buf, i);
        i += 8;

        ss2NextSeq = readOffset(buf, i, 6);
        i += 6;

        committedSeq3 = NumberUtil.readLong(buf, i);
        i += 8;

        // nextBlockOffset2
        nextBlockOffset2 = readOffset(buf, i, 6);
        i += 6;

        // Only a byte equal to exactly 1 reads as true; any other value means false.
        closedSuccess = (buf[i++] == 1);

        // These defaults apply to a version 0 header, which stores no counts on disk.
        int rootCount = 4;
        int partCount = 1;

        if (version > 0) {
            rootCount = NumberUtil.readInt(buf, i, true);
            i += 4;
            partCount = NumberUtil.readInt(buf, i, true);
            i += 4;
            int nextHeaderSize = headerSize;

            // The array was sized by the constructor's version, but the header read from disk may
            // have a different one, so it is replaced when its length does not match: 48 slots for
            // version > 0 and 16 for version 0.
            if (this.headListFreeBlocks == null
                    || this.headListFreeBlocks.length <= 16) {
                this.headListFreeBlocks = null;
                this.headListFreeBlocks = new long[48];
            }
        }
        else {
            int nextHeaderSize = shortHeaderSize;

            if (this.headListFreeBlocks == null
                    || this.headListFreeBlocks.length > 16) {
                this.headListFreeBlocks = null;
                this.headListFreeBlocks = new long[16];
            }
        }

        this.rootCount = rootCount;
        this.partCount = partCount;

        // Reads one six-byte head for each slot, so the array length chosen above decides whether
        // 16 or 48 heads are consumed.
        for (int ii = 0; ii < headListFreeBlocks.length; ii++) {
            headListFreeBlocks[ii] = readOffset(buf, i, 6);
            i += 6;
        }
    }

    @Override
    public String toString() {
        // Offsets are shown in hex and sizes and sequences in decimal, and only the first
        // free-list head is included.
        return MessageFormat.format("[FileHeader.toString]@{0} " //$NON-NLS-1$
                + "lBlockStart=''{1}'' lNextBlockOffset=''0x{2}'' lFirstBlockOffset=''0x{3}'' lLastBlockOffset=''0x{4}''" //$NON-NLS-1$
                + "shVersion=''{5}'' shNodeSize=''{6}'' byBlockUnitBitSize=''0x{7}'' " //$NON-NLS-1$
                + "lSS0Idx0TreeRootOffset=''0x{8}'' lSS0Idx1TreeRootOffset=''0x{9}'' " //$NON-NLS-1$
                + "lSS0Idx2TreeRootOffset=''0x{10}'' lSS0Idx3TreeRootOffset=''0x{11}'' " //$NON-NLS-1$
                + "lSS1Idx0TreeRootOffset=''0x{12}'' lSS1Idx1TreeRootOffset=''0x{13}'' " //$NON-NLS-1$
                + "lSS1Idx2TreeRootOffset=''0x{14}'' lSS1Idx3TreeRootOffset=''0x{15}'' " //$NON-NLS-1$
                + "lSS2Idx0TreeRootOffset=''0x{16}'' lSS2Idx1TreeRootOffset=''0x{17}'' " //$NON-NLS-1$
                + "lSS2Idx2TreeRootOffset=''0x{18}'' lSS2Idx3TreeRootOffset=''0x{19}'' " //$NON-NLS-1$
                + "lSS3Idx0TreeRootOffset=''0x{20}'' lSS3Idx1TreeRootOffset=''0x{21}'' " //$NON-NLS-1$
                + "lSS3Idx2TreeRootOffset=''0x{22}'' lSS3Idx3TreeRootOffset=''0x{23}'' " //$NON-NLS-1$
                + "lFileSize=''{24}'' lSS0CommittedSeq=''{25}'' " //$NON-NLS-1$
                + "lSS1CommittedSeq=''{26}'' lSS2CommittedSeq=''{27}'' lSS3CommittedSeq=''{28}'' " //$NON-NLS-1$
                + "bClosedSuccess=''{29}'' alHeadListFreeBlocks[0]=''0x{30}''", (Object[]) new String[] { //$NON-NLS-1$
                        Integer.toHexString(hashCode()), //
                        Long.toHexString(getBlockStart()), //
                        Long.toHexString(getNextBlockOffset()), //
                        Long.toHexString(getFirstBlockOffset()), //
                        Long.toHexString(getLastBlockOffset()), //
                        Integer.toHexString(version), //
                        Integer.toString(nodeSize), //
                        Integer.toHexString(blockUnitBits), //
                        Long.toHexString(ss0Idx0TreeRootOffset), //
                        Long.toHexString(ss0Idx1TreeRootOffset), //
                        Long.toHexString(ss0Idx2TreeRootOffset), //
                        Long.toHexString(ss0Idx3TreeRootOffset), //
                        Long.toHexString(ss1Idx0TreeRootOffset), //
                        Long.toHexString(ss1Idx1TreeRootOffset), //
                        Long.toHexString(ss1Idx2TreeRootOffset), //
                        Long.toHexString(ss1Idx3TreeRootOffset), //
                        Long.toHexString(ss2Idx0TreeRootOffset), //
                        Long.toHexString(ss2Idx1TreeRootOffset), //
                        Long.toHexString(ss2Idx2TreeRootOffset), //
                        Long.toHexString(ss2Idx3TreeRootOffset), //
                        Long.toHexString(ss3Idx0TreeRootOffset), //
                        Long.toHexString(ss3Idx1TreeRootOffset), //
                        Long.toHexString(ss3Idx2TreeRootOffset), //
                        Long.toHexString(ss3Idx3TreeRootOffset), //
                        Long.toString(fileSize), //
                        Long.toString(committedSeq0), //
                        Long.toString(committedSeq1Value), //
                        Long.toString(committedSeq2), //
                        Long.toString(committedSeq3), //
                        Boolean.toString(closedSuccess), //
                        Long.toHexString(headListFreeBlocks[0]), //
        });//
    }

    /**
     * Example: getRootOffset(2, 1) returns ss2Idx1TreeRootOffset. Any segment or index outside
     * 0..3 falls through and returns -1.
     */
    public final long getRootOffset(byte spaceSegByte, byte treePartByte) {
        if (spaceSegByte == 0) {
            if (treePartByte == 0) {
                return this.ss0Idx0TreeRootOffset;
            }

            if (treePartByte == 1) {
                return this.ss0Idx1TreeRootOffset;
            }

            if (treePartByte == 2) {
                return this.ss0Idx2TreeRootOffset;
            }

            if (treePartByte == 3) {
                return this.ss0Idx3TreeRootOffset;
            }
        }
        else
            if (spaceSegByte == 1) {
                if (treePartByte == 0) {
                    return this.ss1Idx0TreeRootOffset;
                }

                if (treePartByte == 1) {
                    return this.ss1Idx1TreeRootOffset;
                }

                if (treePartByte == 2) {
                    return this.ss1Idx2TreeRootOffset;
                }

                if (treePartByte == 3) {
                    return this.ss1Idx3TreeRootOffset;
                }
            }
            else
                if (spaceSegByte == 2) {
                    if (treePartByte == 0) {
                        return this.ss2Idx0TreeRootOffset;
                    }

                    if (treePartByte == 1) {
                        return this.ss2Idx1TreeRootOffset;
                    }

                    if (treePartByte == 2) {
                        return this.ss2Idx2TreeRootOffset;
                    }

                    if (treePartByte == 3) {
                        return this.ss2Idx3TreeRootOffset;
                    }
                }
                else
                    if (spaceSegByte == 3) {
                        if (treePartByte == 0) {
                            return this.ss3Idx0TreeRootOffset;
                        }

                        if (treePartByte == 1) {
                            return this.ss3Idx1TreeRootOffset;
                        }

                        if (treePartByte == 2) {
                            return this.ss3Idx2TreeRootOffset;
                        }

                        if (treePartByte == 3) {
                            return this.ss3Idx3TreeRootOffset;
                        }
                    }

        return -1;
    }

    /**
     * A treePartByte outside 0..3 leaves every root unchanged.
     */
    public final void setRootOffset(byte spaceSegByte, byte treePartByte, long llTreeRootOffset) {
        // only the roots of space segment 0 are set here
        if (treePartByte == 0) {
            this.ss0Idx0TreeRootOffset = llTreeRootOffset;
            return;
        }

        if (treePartByte == 1) {
            this.ss0Idx1TreeRootOffset = llTreeRootOffset;
            return;
        }

        if (treePartByte == 2) {
            this.ss0Idx2TreeRootOffset = llTreeRootOffset;
            return;
        }

        if (treePartByte == 3) {
            this.ss0Idx3TreeRootOffset = llTreeRootOffset;
        }
    }

    public final void setCommittedSeq(byte bySpaceSegIndex, long llNewCommitedSeq) {
        this.committedSeq0 = llNewCommitedSeq;
    }

    public final long getCommittedSeq(byte bySpaceSegIndex) {
        return this.committedSeq0;
    }

    /**
     * The value is serialized in six bytes, so it must fit in 48 bits to survive a write and a
     * read.
     */
    public final void setNextSeq(byte bySpaceSegIndex, long llNext) {
        this.committedSeq1 = llNext;
    }

    public final long getNextSeq(byte bySpaceSegIndex) {
        return this.committedSeq1;
    }

}
