/*
 * Stores B+tree key nodes, value nodes and free nodes as chains of fixed-size block segments
 * spread over numbered data files, with block 0 holding the FileHeader. A block start is a global
 * address: its high bits pick the data file and its low bits the offset inside it. Reads try the
 * node caches, then journal memory, then disk; saves lay a block over reused, freed or new
 * segments and keep the parent key map and header in step. Commit and close replay the journal
 * through CommitJournal, coordinated by the committing flag and wait/notifyAll on this object,
 * while a lock file marks the store open.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.BdbDataException;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.io.lfs.FreezableRandomAccessFile;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.BoundedKeyPath;
import com.alrero.backup.JournalMemory;
import com.alrero.backup.KeyPath;
import com.alrero.backup.LruCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

public class BlockFile
    implements IBptreeConstants
{
    /**
     * Debug and info logging are switched on once, at class load, by setting these system
     * properties to true, case ignored; any other value or an absent property leaves them off.
     */
    private final static String debugProperty = System.getProperty( "com.ixdaria.afc.db.bdb.BlockFile.debug" );
    private final static boolean debug = "true".equalsIgnoreCase( debugProperty );
    private final static String infoProperty = System.getProperty( "com.ixdaria.afc.db.bdb.BlockFile.info" );
    private final static boolean info = "true".equalsIgnoreCase( infoProperty );

    static
    {
        new BlockFile$1();
    }

    /**
     * Path of blockFile, used as a tag in log lines.
     */
    private String path;

    private BlockDBConfig config;

    /**
     * Cache size exponent handed to every BufferedRandomAccessFile and JournalFile this class
     * opens.
     */
    private int rafCacheBitSize;

    /**
     * Block unit exponent from the caller, passed on when opening data and journal files; once a
     * header is known, a file's buffer size is reset from the header's own block unit bits
     * instead.
     */
    private int blockUnitBitSize;

    /**
     * Current data file, initially data file 0
     */
    private BufferedRandomAccessFile headerFile;

    /**
     * 0-indexed
     * <p>
     * 0 - n
     */
    private TreeMap dataFiles;

    /**
     * Open free node list files keyed by snapshot number and node index; getFreeNodeListFile fills
     * it and replaces an entry when its file reaches the size limit, and close closes every value.
     */
    private TreeMap freeNodeListFiles;

    /**
     * Key nodes by Long block start; null when the key node cache multiplier is zero or less. A
     * hit in getTreeKeyNode takes the node out, and loadBlockOfType or saveBlockData puts it back
     * under its current start.
     */
    private LruCache keyNodeCache;

    /**
     * Same arrangement as keyNodeCache, for value nodes read through getTreeValueNode.
     */
    private LruCache valueNodeCache;

    /**
     * When non-null, the existence check, length and deletion of the block file go through it
     * instead of java.io.File; data files are still opened directly.
     */
    private LoggedFileSystem fileSystem;

    private File blockFile;

    /**
     * Sibling file named after the block file with .lck appended; written with this object's hash
     * in hex when opened and deleted on close or on a failed open.
     */
    private File lockFile;

    /**
     * Current header; it also holds the root offsets per tree and snapshot, the free list heads
     * per unit length and block type, the file size and the closed-success flag.
     */
    private FileHeader fileHeader;

    /**
     * True while a journal commit runs; outside the constructor it is read and written through the
     * synchronized accessors, on the same monitor close waits on.
     */
    private boolean committing;

    /**
     * Open mode; a mode without 'w' refuses to create a missing block file.
     */
    private String mode;

    /**
     * Set to true by the constructor and passed as the writable argument when getDataFile opens a
     * data file.
     */
    private boolean writable;

    /**
     * Journal file chosen by findLatestJournalConfig; its header supplies the sequence numbers
     * handed out by getNewJournalSeq.
     */
    private JournalFile journal;

    /**
     * Blocks saved with bLargeIdleMem, stored with their sequence number and block start; lookups
     * by start here take priority over disk reads. Created lazily if still null when a save needs
     * it.
     */
    private JournalMemory journalMemory;

    /**
     * Created by newInstance on the key and value classes given to the constructor, so those
     * classes need an accessible no-arg constructor.
     */
    private IBptree.IKey keyPrototype;

    private IBptree.IValue valuePrototype;

    /**
     * Runs journalTicker; started at the end of the constructor only when bCommitOnOpen, and
     * interrupted by close after the last commit finishes.
     */
    private Thread commitThread;

    private CommitJournalTicker journalTicker;

    /**
     * Constructor that commits on open and uses the default node block size multipliers.
     * The uniqueKey and bOldImplementation arguments are ignored.
     */
    public BlockFile( LoggedFileSystem fileSystem, BlockDBConfig config, File blockFile, String mode, int winUtilAttribFlags, int rafCacheBitSize,
                      byte byBlockUnitBitSize, short blockSize, Class keyClass, Class valueClass, boolean uniqueKey, int keyNodeCacheMultiplier,
                      int valueNodeCacheMultiplier, boolean bOldImplementation )
    {
        // For a new file the -1, -1 block size multipliers make the main constructor give the
        // header 4 for key nodes and 1 for value nodes.
        this( fileSystem, config, blockFile, mode, winUtilAttribFlags, rafCacheBitSize, byBlockUnitBitSize, blockSize, keyClass, valueClass, false,
              keyNodeCacheMultiplier, valueNodeCacheMultiplier, true, -1, -1 );
    }

    /**
     * Constructor.
     * @param fileSystem LoggedFileSystem, or null to use the plain file system
     * @param config BlockDBConfig
     * @param blockFile File
     * @param mode String
     * @param winUtilAttribFlags int
     * @param rafCacheBitSize int
     * @param byBlockUnitBitSize byte
     * @param blockSize short
     * @param keyClass Class
     * @param valueClass Class
     * @param uniqueKey boolean
     * @param keyNodeCacheMultiplier int
     * @param valueNodeCacheMultiplier int
     * @param bCommitOnOpen boolean
     * @param keyNodeBlockSizeMultiplier int
     * @param valueNodeBlockSizeMultiplier int
     */
    public BlockFile( LoggedFileSystem fileSystem, BlockDBConfig config, File blockFile, String mode, int winUtilAttribFlags, int rafCacheBitSize,
                      byte byBlockUnitBitSize, short blockSize, Class keyClass, Class valueClass, boolean uniqueKey, int keyNodeCacheMultiplier,
                      int valueNodeCacheMultiplier, boolean bCommitOnOpen, int keyNodeBlockSizeMultiplier, int valueNodeBlockSizeMultiplier )
    {
        try
        {
            if ( info )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.init][" + this.path + "] Opening BlockFile ...";

                sInfo += " f=" + ( blockFile == null ? "null" : blockFile.getPath() );
                sInfo += " sMode=" + ( mode == null ? "null" : mode );
                sInfo += " iWinUtilAttribFlags=" + winUtilAttribFlags;
                sInfo += " iBrafCacheBitSize=" + rafCacheBitSize;
                sInfo += " byBlockUnitBitSize=" + byBlockUnitBitSize;
                sInfo += " clsKey=" + keyClass.getName();
                sInfo += " clsValue=" + valueClass.getName();
                sInfo += " bUniqueKey=" + uniqueKey;
                sInfo += " iKeyNodeCacheMultiplier=" + keyNodeCacheMultiplier;
                sInfo += " iValueNodeCacheMultiplier=" + valueNodeCacheMultiplier;
                sInfo += " iKeyNodeBlockSizeMultiplier=" + keyNodeBlockSizeMultiplier;
                sInfo += " iValueNodeBlockSizeMultiplier=" + valueNodeBlockSizeMultiplier;

                System.out.println( sInfo );
            }

            this.fileSystem = fileSystem;
            this.blockFile = blockFile;
            this.lockFile = lockFileOf( blockFile );
            this.path = blockFile.getPath();
            this.config = config;
            try
            {
                // A class without an accessible no-arg constructor fails here with
                // InstantiationException or IllegalAccessException, reported below as a missing
                // default constructor.
                keyPrototype = ( IBptree.IKey ) keyClass.newInstance();
                valuePrototype = ( IBptree.IValue ) valueClass.newInstance();

                String sPath = blockFile.getPath();

                this.blockUnitBitSize = byBlockUnitBitSize;

                this.rafCacheBitSize = rafCacheBitSize;

                this.mode = mode;

                committing = false;
                writable = true;
                dataFiles = new TreeMap();
                freeNodeListFiles = new TreeMap();

                // The journal thread is created here and started at the end of the constructor
                journalTicker = new CommitJournalTicker( this );
                commitThread = new Thread( journalTicker );

                boolean bExist;
                // Both branches do the same work; only the existence check, length and deletion go
                // through the logged file system when one is given. A zero-length block file
                // counts as absent and is deleted, so the store is built again from scratch.
                if ( fileSystem != null )
                {
                    bExist = fileSystem.exists( sPath );
                    if ( bExist && fileSystem.length( sPath ) == 0 )
                    {
                        fileSystem.delete( sPath );
                        bExist = false;
                    }
                    if ( !bExist )
                    {
                        // Creating a file requires write mode; e.g. mode "r" on a missing file
                        // throws before the lock file is written, and the failure handler below
                        // still deletes the lock path.
                        if ( mode.indexOf( "w" ) == -1 )
                        {
                            throw new IOException( "[BlockFile.init] Failed to create " +
                                                   "new file '" + blockFile.getPath() + "' " +
                                                   "with mode=" + mode );
                        }
                    }

                    // write the lock file
                    File parentF = lockFile.getParentFile();
                    if ( parentF != null && !parentF.exists() )
                    {
                        parentF.mkdirs();
                    }

                    // The lock file is overwritten with this instance's hashCode in hex; it is
                    // deleted again on any failure below or in close.
                    FileOutputStream fos = new FileOutputStream( lockFile );
                    try
                    {
                        fos.write( Integer.toHexString( hashCode() ).getBytes() );
                    }
                    finally
                    {
                        fos.close();
                    }
                }
                else
                {
                    bExist = blockFile.exists();
                    if ( bExist && blockFile.length() == 0 )
                    {
                        blockFile.delete();
                        bExist = false;
                    }
                    if ( !bExist )
                    {
                        if ( mode.indexOf( "w" ) == -1 )
                        {
                            throw new IOException( "[BlockFile.init] Failed to create " +
                                                   "new file '" + blockFile.getPath() + "' " +
                                                   "with mode=" + mode );
                        }
                    }

                    // write the lock file
                    File parentF = lockFile.getParentFile();
                    if ( parentF != null && !parentF.exists() )
                    {
                        parentF.mkdirs();
                    }

                    FileOutputStream fos = new FileOutputStream( lockFile );
                    try
                    {
                        fos.write( Integer.toHexString( hashCode() ).getBytes() );
                    }
                    finally
                    {
                        fos.close();
                    }
                }
                // Existing file: header and cache sizes come from disk, and pending journal
                // entries are replayed first when bCommitOnOpen.
                if ( bExist )
                {
                    // load latest journal config
                    BlockDBConfig.JournalConfigEntry jce = findLatestJournalConfig();
                    // Journal paths in the config carry a ${table-name} placeholder, replaced with
                    // the table name wherever a path is resolved.
                    String journalFilePath = jce.getPath().replace( "${table-name}", config.getTableName() );
                    journal = new JournalFile( journalFilePath, jce.getIndex(), this, mode, byBlockUnitBitSize, rafCacheBitSize );

                    // Empty at this point, so loadHeaderFromDisk below reads block 0 from disk and
                    // sets headerFile to data file 0.
                    journalMemory = new JournalMemory();

                    fileHeader = loadHeaderFromDisk();

                    // The caches are still null while commitAll runs, so blocks read during the
                    // replay are not cached.
                    if ( bCommitOnOpen )
                    {
                        commitAll();
                    }
                    if ( keyNodeCacheMultiplier > 0 )
                    {
                        // Cache capacity is block size times multiplier, e.g. 4096 * 8 = 32768; a
                        // multiplier of 0 or less leaves the cache null and turns caching off for
                        // that node kind.
                        keyNodeCache = new BoundedCache( fileHeader.getBlockSize() * keyNodeCacheMultiplier );
                    }
                    if ( valueNodeCacheMultiplier > 0 )
                    {
                        valueNodeCache = new BoundedCache( fileHeader.getBlockSize() * valueNodeCacheMultiplier );
                    }
                    byte byFBlockUnitBitSize = fileHeader.getBlockUnitBits();
                    // Buffers follow the block unit bits stored in the header, not the caller's
                    // byBlockUnitBitSize.
                    headerFile.setBufferSize( byFBlockUnitBitSize );
                }
                else
                {
                    // make sure no journal file exists without its BDB file
                    BackupFileList al = config.getJournalEntries();
                    // A non-empty journal file without a block file stops the open with
                    // BdbDataException, which the failure handler rethrows unchanged.
                    for ( Iterator it = al.iterator(); it.hasNext(); )
                    {
                        BlockDBConfig.JournalConfigEntry jce = ( BlockDBConfig.JournalConfigEntry ) it.next();

                        String s = jce.getPath();
                        s = s.replace( "${table-name}", config.getTableName() );

                        File jfile = new File( s );

                        if ( jfile.exists() && jfile.length() > 0L )
                        {
                            throw new BdbDataException( "[BlockFile.init] Missing BDB file while journal file exist: " + s + "\n" );
                        }
                    }

                    if ( keyNodeCacheMultiplier > 0 )
                    {
                        // No header exists yet, so the caches are sized from the blockSize
                        // argument.
                        keyNodeCache = new BoundedCache( blockSize * keyNodeCacheMultiplier );
                    }
                    if ( valueNodeCacheMultiplier > 0 )
                    {
                        valueNodeCache = new BoundedCache( blockSize * valueNodeCacheMultiplier );
                    }

                    // Only the two final header arguments differ: with both multipliers -1 the
                    // header gets 4 and 1, otherwise the given values are passed, even if just one
                    // of them is -1.
                    if ( keyNodeBlockSizeMultiplier == -1 && valueNodeBlockSizeMultiplier == -1 )
                    {
                        fileHeader = new FileHeader(
                            this,
                            ( short ) 1
                            , blockSize, byBlockUnitBitSize, uniqueKey,
                            0, 0, -1, -1, -1,
                            -1, -1, -1, -1, -1,
                            -1, -1, -1, -1, -1,
                            -1, -1, -1, -1, -1,
                            -1, -1, -1, -1, -1,
                            -1, -1, false, 4, 1 );
                    }
                    else
                    {
                        fileHeader = new FileHeader(
                            this,
                            ( short ) 1
                            , blockSize, byBlockUnitBitSize, uniqueKey,
                            0, 0, -1, -1, -1,
                            -1, -1, -1, -1, -1,
                            -1, -1, -1, -1, -1,
                            -1, -1, -1, -1, -1,
                            -1, -1, -1, -1, -1,
                            -1, -1, false, keyNodeBlockSizeMultiplier, valueNodeBlockSizeMultiplier );
                    }

                    BlockDBConfig.JournalConfigEntry jce = findLatestJournalConfig();
                    String journalFilePath = jce.getPath().replace( "${table-name}", config.getTableName() );
                    journal = new JournalFile( journalFilePath, jce.getIndex(), this, mode, byBlockUnitBitSize, rafCacheBitSize );

                    journalMemory = new JournalMemory();

                    // Bootstrap writes share one sequence number: the header is written
                    // synchronously, then an empty root TreeKeyNode is saved without sync into
                    // journal memory, its start recorded as the root of tree 0 snapshot 0, the
                    // journal's first sequence set, and commit replays the journal and saves the
                    // header again.
                    long lSeq = getNewJournalSeq();

                    saveBlock( fileHeader, true, false, lSeq, ( byte ) 0, ( byte ) 0 );

                    TreeKeyNode tkn = new TreeKeyNode( this, ( byte ) 0, lSeq );
                    saveBlock( tkn, false, true, lSeq, ( byte ) 0, ( byte ) 0 );
                    long lTreeRootOffset = tkn.getBlockStart();
                    fileHeader.setRootOffset( ( byte ) 0, ( byte ) 0, lTreeRootOffset );
                    journal.getHeader().setFirstSeq( lSeq );
                    commit();
                }
            }
            catch ( Throwable t )
            {
                // Cleanup on any failure: the lock file is removed and whatever was opened is
                // closed before the cause is mapped to an exception.
                lockFile.delete();

                try
                {
                    // the close calls below may throw IOException without declaring it
                    if ( false )
                    {
                        throw ( IOException ) null;
                    }
                    if ( headerFile != null )
                    {
                        headerFile.closeAndFlush( false );
                    }

                    if ( journal != null )
                    {
                        journal.close();
                    }
                }
                catch ( IOException e )
                {
                    // If closing fails, the original failure t is still reported as the cause.
                    throw new BdbException( "[BlockFile.init] Failed to use '" + blockFile + "' as BlockFile", t );
                }

                // Reflection failures from newInstance are reported as a missing default
                // constructor; BdbDataException passes through unchanged; anything else is wrapped
                // in BdbException.
                if ( t instanceof InstantiationException )
                {
                    throw new BdbException( "[BlockFile.init][InstantiationException] " +
                                            "Default constructor is probably missing for " + keyClass.getName() + " or " + valueClass.getName(), t );
                }
                else if ( t instanceof IllegalAccessException )
                {
                    throw new BdbException( "[BlockFile.init][InstantiationException] " +
                                            "Default constructor is probably missing for " + keyClass.getName() + " or " + valueClass.getName(), t );
                }
                else if ( t instanceof BdbDataException )
                {
                    throw ( BdbDataException ) t;
                }
                else
                {
                    throw new BdbException( "[BlockFile.init] Failed to use '" + blockFile + "' as BlockFile", t );
                }
            }

            // Without bCommitOnOpen the ticker thread is created but never started.
            if ( bCommitOnOpen )
            {
                // start the journal thread once all required fields are set
                commitThread.start();
            }
        }
        catch ( Throwable thrown )
        {
            // sneakyThrow rethrows the original Throwable, checked or not, without wrapping it.
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Same directory, name plus .lck; e.g. data/t.bdb gives data/t.bdb.lck.
     */
    public static File lockFileOf( File blockFile )
    {
        return new File( blockFile.getParentFile(), blockFile.getName() + ".lck" );
    }

    /**
     * Looks in keyNodeCache first, removing the entry on a hit, then in journal memory, then reads
     * the block as type 2 from disk, which caches it again. Because a hit removes the entry, a
     * second lookup of the same offset misses the cache and goes on to journal memory or disk.
     */
    public final TreeKeyNode getTreeKeyNode( long lOffset, byte nSnapshotNum )
    {
        try
        {
            if ( info )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.getTreeKeyNode][" + this.path + "] Getting getTreeKeyNode ...";

                sInfo += " lOffset=0x" + Long.toHexString( lOffset );

                System.out.println( sInfo );
            }

            if ( keyNodeCache != null )
            {
                Long key = new Long( lOffset );
                TreeKeyNode tkn = ( TreeKeyNode ) keyNodeCache.remove( key );
                if ( tkn != null )
                {
                    return tkn;
                }
            }
            if ( journalMemory != null )
            {
                ABlock block = journalMemory.getBlock( lOffset );
                // instanceof is false for null, so a missing journal block, or one of another
                // type, falls through to the disk read.
                if ( block instanceof TreeKeyNode && block != null )
                {
                    return ( TreeKeyNode ) block;
                }
            }

            ABlock block = loadBlockOfType( ( byte ) 2, lOffset, null, nSnapshotNum );
            // make sure the object is the right type
            if ( !( block instanceof TreeKeyNode ) )
            {
                throw new BdbException( "[Bptree.getTreeKeyNode] lOffset=0x" + Long.toHexString( lOffset ) + " is not an " +
                                        "instance of TreeKeyNode. It is of " +
                                        "type=0x" + block.getBlockType() + "." );

            }
            TreeKeyNode tkn = ( TreeKeyNode ) block;

            if ( info )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.getTreeValueNode][" + this.path + "] Returning TreeKeyNode";

                sInfo += " tkn=" + ( tkn == null ? "null" : tkn.toString() );

                System.out.println( sInfo );
            }

            return tkn;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Same lookup order as getTreeKeyNode, with type 3. Only a node read from disk gets ibptkey
     * set on it and on its value, plus a RowID built from lOffset; cache and journal memory hits
     * come back as they were stored.
     */
    public final TreeValueNode getTreeValueNode( long lOffset, IBptree.IKey ibptkey, byte nSnapshotNum )
    {
        if ( info )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.getTreeValueNode][" + this.path + "] Getting TreeValueNode ...";

            sInfo += " lOffset=0x" + Long.toHexString( lOffset );
            sInfo += " ibptkey=" + ( ibptkey == null ? "null" : ibptkey.toString() );

            System.out.println( sInfo );
        }

        if ( valueNodeCache != null )
        {
            Long key = new Long( lOffset );
            TreeValueNode tvn = ( TreeValueNode ) valueNodeCache.remove( key );
            if ( tvn != null )
            {
                return tvn;
            }
        }
        if ( journalMemory != null )
        {
            ABlock block = journalMemory.getBlock( lOffset );
            if ( block instanceof TreeValueNode && block != null )
            {
                return ( TreeValueNode ) block;
            }
        }
        ABlock block = loadBlockOfType( ( byte ) 3, lOffset, ibptkey, nSnapshotNum );
        // The cast is unchecked; for offset 0 loadBlockOfType returns the header, and the cast
        // would throw ClassCastException.
        TreeValueNode tvn = ( TreeValueNode ) block;
        // Ensure key is set here.
        tvn.setKey( ibptkey );

        // set the key and rowid value
        IBptree.IValue ibptval = tvn.getValue();
        ibptval.setKey( ibptkey );
        // The value's RowID is its block start offset.
        RowID rowID = new RowID( lOffset );
        ibptval.setRowID( rowID );

        if ( info )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.getTreeValueNode][" + this.path + "] Returning TreeValueNode";

            sInfo += " tvn=" + ( tvn == null ? "null" : tvn.toString() );

            System.out.println( sInfo );
        }

        return tvn;
    }

    /**
     * Always reads from disk, bypassing the caches and journal memory; loadFromDisk and
     * allocateBlocks use it, the latter to follow a free list.
     */
    private FreeNode getFreeNode( long lOffset, byte nSnapshotNum )
    {
        try
        {
            if ( info )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.getFreeNode][" + this.path + "] Getting getFreeNode ...";

                sInfo += " lOffset=0x" + Long.toHexString( lOffset );

                System.out.println( sInfo );
            }

            ABlock block = loadBlockOfType( ( byte ) 0, lOffset, null, nSnapshotNum );
            // make sure the object is the right type
            if ( !( block instanceof FreeNode ) )
            {
                throw new BdbException( "[Bptree.getFreeNode] lOffset=0x" + Long.toHexString( lOffset ) + " is not an " +
                                        "instance of FreeNode. It is of " +
                                        "type=0x" + block.getBlockType() + "." );

            }
            FreeNode fn = ( FreeNode ) block;

            if ( info )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.getFreeNode][" + this.path + "] Returning FreeNode";

                sInfo += " fn=" + ( fn == null ? "null" : fn.toString() );

                System.out.println( sInfo );
            }

            return fn;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Loads a block whose type is not known in advance: offset 0 is the header, a journal memory
     * hit is returned as is, otherwise the type byte at the block's position picks the typed
     * getter, which checks its own cache and journal memory again.
     */
    public final ABlock loadFromDisk( long lBlockStart, IBptree.IKey ibptkey, byte nSnapshotNum )
    {
        if ( debug )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.loadFromDisk][" + this.path + "] Loading from disk ...";

            sInfo += " lBlockStart=0x" + Long.toHexString( lBlockStart );
            sInfo += " ibptkey=" + ( ibptkey == null ? "null" : ibptkey.toString() );

            System.out.println( sInfo );
        }

        if ( lBlockStart == 0 )
        {
            return loadHeaderFromDisk();
        }

        if ( journalMemory != null )
        {
            ABlock block2 = journalMemory.getBlock( lBlockStart );
            if ( block2 != null )
            {
                return block2;
            }
        }

        BufferedRandomAccessFile raf = getDataFile( lBlockStart );
        // Only the type byte is read here; the chosen loader reads the block again from its start.
        raf.seek( getOffsetInDataFile( lBlockStart ) );

        byte byBlockType = ABlock.readBlockType( ( DataInput ) raf );

        ABlock block = null;
        // Type byte 0 is a free node, 2 a key node and 3 a value node.
        if ( byBlockType == 0 )
        {
            block = getFreeNode( lBlockStart, nSnapshotNum );
        }
        else if ( byBlockType == 2 )
        {
            block = getTreeKeyNode( lBlockStart, nSnapshotNum );
        }
        else if ( byBlockType == 3 )
        {
            block = getTreeValueNode( lBlockStart, ibptkey, nSnapshotNum );
        }

        // The typed getters return a block for 0, 2 and 3, so only other type bytes reach this
        // call, and loadBlockOfType throws BdbException for them.
        if ( block == null )
        // cannot be instance of above, load from disk
        {
            block = loadBlockOfType( byBlockType, lBlockStart, ibptkey, nSnapshotNum );
        }

        if ( debug )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.loadFromDisk][" + this.path + "] Returning ABlock ...";

            sInfo += " blk=" + ( block == null ? "null" : block.toString() );

            System.out.println( sInfo );
        }

        return block;
    }

    /**
     * Builds an empty node of the requested type and lets readChain fill it from lBlockStart.
     * Synchronized on this object, like saveBlockData, so a read does not run while a block is
     * being written. Key and value nodes read here go into their caches under their block start.
     */
    private synchronized ABlock loadBlockOfType( byte byBlockType,
                                                 long lBlockStart,
                                                 IBptree.IKey ibptkey,
                                                 byte nSnapshotNum )
    {
        try
        {
            if ( debug )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.loadFromDisk][" + this.path + "] Loading from disk ...";

                sInfo += " byType=" + byBlockType;
                sInfo += " lBlockStart=0x" + Long.toHexString( lBlockStart );
                sInfo += " ibptkey=" + ( ibptkey == null ? "null" : ibptkey.toString() );

                System.out.println( sInfo );
            }

            if ( lBlockStart == 0 )
            {
                return loadHeaderFromDisk();
            }

            // Opens the data file for this address and registers it in dataFiles if it is not open
            // yet; the returned handle is not needed here.
            getDataFile( lBlockStart );

            ABlock block;
            if ( byBlockType == 0 )
            {
                block = new FreeNode( this, lBlockStart );
            }
            else if ( byBlockType == 2 )
            {
                block = new TreeKeyNode( this, nSnapshotNum, -1L );
            }
            else if ( byBlockType == 3 )
            {
                block = new TreeValueNode( this, -1L, -1L, ibptkey, -1L );
            }
            else
            {
                // Any type byte other than 0, 2 or 3 is rejected, e.g. a byte of 7 at the block
                // start.
                throw new BdbException( "[BlockFile.loadFromDisk] Invalid type=" + byBlockType + ", Block Start: 0x" + Long.toHexString( lBlockStart ) );
            }

            block.readChain( lBlockStart );

            if ( byBlockType == 2 && keyNodeCache != null )
            {
                Long key = new Long( block.getBlockStart() );
                keyNodeCache.putEntry( key, block );
            }
            else if ( byBlockType == 3 && valueNodeCache != null )
            {
                Long key = new Long( block.getBlockStart() );
                valueNodeCache.putEntry( key, block );
            }

            if ( debug )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.loadFromDisk][" + this.path + "] Returning ABlock ...";

                sInfo += " blk=" + block.toString();

                System.out.println( sInfo );
            }

            return block;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Walks from tkn down the leftmost child of each internal node to a leaf and returns that
     * leaf's first key map. Every visited node, leaf included, is pushed onto stkKeyPath when one
     * is given, so the path ends at the leaf. The loop reassigns tkn instead of recursing.
     */
    public final TreeKeyNode.KeyMap findSmallestKeyMap( KeyPath stkKeyPath, TreeKeyNode tkn )
    {
        while ( true )
        {
            if ( info )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.getSmallestKeyNode][" + this.path + "] Getting smallest key map ...";

                sInfo += " stkKeyPath=" + ( stkKeyPath == null ? "null" : stkKeyPath.toString() );
                sInfo += " tkn=" + ( tkn == null ? "null" : tkn.toString() );

                System.out.println( sInfo );
            }

            if ( stkKeyPath != null )
            {
                stkKeyPath.push( tkn );
            }
            BackupFileList bfl = tkn.getKeyMaps();
            TreeKeyNode.KeyMap kmLeftMost = ( TreeKeyNode.KeyMap ) bfl.first();
            if ( tkn.isLeaf() )
            {
                if ( info )
                {
                    String sInfo = LogUtil.getTimeStamp() +
                                   "[BlockFile.getSmallestKeyMap][" + this.path + "] Returning TreeKeyNode ...";

                    sInfo += " kmLeftMost=" + ( kmLeftMost == null ? "null" : kmLeftMost.toString() );

                    System.out.println( sInfo );
                }

                return kmLeftMost;
            }
            // The child is loaded with the current node's snapshot number.
            tkn = getTreeKeyNode( kmLeftMost.getOffset(), tkn.getSnapshotNum() );
        }
    }

    /**
     * Writes the block's chain through saveBlockData and, when that moved the block's start,
     * repoints whatever refers to it: the header's root offset for a root key node, otherwise the
     * parent's key map or right sibling offset, after which the parent is saved too. Key and value
     * node saves end by recording the data file length in the header and saving the header. bSync
     * decides whether bytes reach disk now; bLargeIdleMem records the block in journal memory
     * under lSeq.
     */
    public final void saveBlock( ABlock block, boolean bSync, boolean bLargeIdleMem, long lSeq, byte nTreeType, byte nSnapshotNum )
    {
        if ( info )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.save][" + this.path + "] Saving block ...";

            sInfo += " blk=" + ( block == null ? "null" : block.toString() );

            System.out.println( sInfo );
        }

        long lOldBlockStart = block.getBlockStart();
        saveBlockData( block, lSeq, false, bSync, bLargeIdleMem );
        long lNewBlockStart = block.getBlockStart();
        // A start of -1 marks a block never stored, which has no parent reference to fix; e.g. an
        // old start of 0x2000 and a new one of 0x9000 takes this branch.
        if ( lOldBlockStart != -1L && lNewBlockStart != lOldBlockStart )
        {
            // the block moved, so the reference in its parent has to be updated
            KeyPath stkKeyPath = getParentKeyPath( block, ( byte ) 0, nSnapshotNum );
            TreeKeyNode tknParent = ( TreeKeyNode ) stkKeyPath.peek();
            if ( block instanceof TreeKeyNode )
            {
                TreeKeyNode tkn = ( TreeKeyNode ) block;
                long lTreeRootOffset = fileHeader.getRootOffset( ( byte ) 0, tkn.getSnapshotNum() );
                // Root moved: only the header needs the new offset. The header is saved
                // synchronously and the method returns, skipping the parent save and the file size
                // update at the end.
                if ( lOldBlockStart == lTreeRootOffset )
                {
                    if ( info )
                    {
                        String sInfo = LogUtil.getTimeStamp() +
                                       "[BlockFile.save][" + this.path + "] Saving tree root node ...";

                        sInfo += " lTreeRootOffset=0x" + Long.toHexString( lTreeRootOffset );

                        System.out.println( sInfo );
                    }

                    fileHeader.setRootOffset( ( byte ) 0, tkn.getSnapshotNum(), lNewBlockStart );
                    saveBlockData( fileHeader, lSeq, false, true, bLargeIdleMem );
                    return;
                }
                long lBlockStart = lOldBlockStart;
                TreeKeyNode treeKeyNode = tkn;
                BlockFile blockFile = this;
                if ( info )
                {
                    String sInfo = LogUtil.getTimeStamp() +
                                   "[BlockFile.getParentRefKeyMap][" + blockFile.path + "] Getting parent reference key map ...";

                    sInfo += " lBlockStart=0x" + Long.toHexString( lBlockStart );
                    sInfo += " (TreeKeyNode) tkn=" + ( treeKeyNode == null ? "null" : treeKeyNode.toString() );

                    System.out.println( sInfo );
                }

                // The parent's key map for this node is looked up by a KeyMap of the node's first
                // key and its old start; binarySearch returns a negative index when no entry
                // matches.
                KeyPath stkParent = blockFile.getParentKeyPath( treeKeyNode, nTreeType, treeKeyNode.getSnapshotNum() );
                TreeKeyNode tknParentRef = ( TreeKeyNode ) stkParent.peek();
                BackupFileList bflParent = tknParentRef.getKeyMaps();
                TreeKeyNode.KeyMap kmThis = new TreeKeyNode.KeyMap( ( ( TreeKeyNode.KeyMap ) treeKeyNode.getKeyMaps().first() ).getKey(), lBlockStart );
                int nIndexParent = bflParent.binarySearch( kmThis );
                TreeKeyNode.KeyMap kmParentRef = null;
                if ( nIndexParent >= 0 )
                {
                    kmParentRef = ( TreeKeyNode.KeyMap ) bflParent.get( nIndexParent );
                    if ( info )
                    {
                        String sInfo = LogUtil.getTimeStamp() +
                                       "[BlockFile.getParentRefKeyMap][" + blockFile.path + "] Returning ...";

                        sInfo += " tknkmParentRef=" + ( kmParentRef == null ? "null" : kmParentRef.toString() );

                        System.out.println( sInfo );
                    }

                }
                // The key map is taken out before its offset changes and added back afterwards. If
                // none matched, the node is the child reached through the parent's right sibling
                // offset, which getParentKeyPath follows for keys past the last key map, so that
                // offset is repointed instead.
                if ( kmParentRef != null )
                {
                    BackupFileList bflP = tknParent.getKeyMaps();
                    bflP.remove( kmParentRef );
                    kmParentRef.setOffset( lNewBlockStart );
                    bflP.add( kmParentRef );
                }
                else
                {
                    tknParent.setRightSiblingOffset( lNewBlockStart );
                }
            }
            else if ( block instanceof TreeValueNode )
            {
                TreeValueNode tvn = ( TreeValueNode ) block;
                byte nSnapshotNum2 = nSnapshotNum;
                int iTreeType = 0;

                long lBlockStart = lOldBlockStart;
                TreeValueNode tvn2 = tvn;
                BlockFile blockFile = this;
                if ( info )
                {
                    String sInfo = LogUtil.getTimeStamp() +
                                   "[BlockFile.getParentRefKeyMap][" + blockFile.path + "] Getting parent reference key map ...";

                    sInfo += " lBlockStart=0x" + Long.toHexString( lBlockStart );
                    sInfo += " (TreeValueNode) tvn=" + ( tvn2 == null ? "null" : tvn2.toString() );

                    System.out.println( sInfo );
                }

                KeyPath stkParent = blockFile.getParentKeyPath( tvn2, ( byte ) iTreeType, nSnapshotNum2 );
                TreeKeyNode tknParentRef = ( TreeKeyNode ) stkParent.peek();
                BackupFileList bflParent = tknParentRef.getKeyMaps();
                // A value node is matched in its leaf by its own key and old start.
                TreeKeyNode.KeyMap kmThis = new TreeKeyNode.KeyMap( tvn2.getKey(), lBlockStart );
                int nIndexParent = bflParent.binarySearch( kmThis );
                TreeKeyNode.KeyMap kmParentRef = null;
                if ( nIndexParent >= 0 )
                {
                    kmParentRef = ( TreeKeyNode.KeyMap ) bflParent.get( nIndexParent );
                    if ( info )
                    {
                        String sInfo = LogUtil.getTimeStamp() +
                                       "[BlockFile.getParentRefKeyMap][" + blockFile.path + "] Returning ...";

                        sInfo += " tknkmParentRef=" + ( kmParentRef == null ? "null" : kmParentRef.toString() );

                        System.out.println( sInfo );
                    }

                }
                // Unlike key nodes, an unmatched value node leaves the parent unchanged.
                if ( kmParentRef != null )
                {
                    BackupFileList bflP = tknParent.getKeyMaps();
                    bflP.remove( kmParentRef );
                    kmParentRef.setOffset( lNewBlockStart );
                    bflP.add( kmParentRef );
                }
            }
            // Saved through saveBlockData directly, so this call does not visit the parent's own
            // parent.
            saveBlockData( tknParent, lSeq, false, bSync, bLargeIdleMem );
        }
        // The header save goes through saveBlock again; the header is neither node type, so this
        // repeat stops after one level.
        if ( block instanceof TreeKeyNode || block instanceof TreeValueNode )
        {
            // The size comes from headerFile, the data file last switched to, so it records that
            // file's length.
            fileHeader.setFileSize( headerFile.getFileLength() );
            saveBlock( fileHeader, true, false, lSeq, ( byte ) 0, ( byte ) 0 );
        }
    }

    /**
     * Returns every chain segment of the block to the free lists through freeBlocks with bSync
     * false and bLargeIdleMem true, so each freed segment is recorded only in journal memory under
     * lSeq and the header's free list heads are not changed here. Afterwards the block's position
     * fields are set to -1, the value saveBlock reads as never stored.
     */
    public final synchronized void removeBlock( ABlock block, long lSeq )
        throws BdbException
    {
        if ( info )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.remove][" + this.path + "] Removing block ...";

            sInfo += " blk=" + ( block == null ? "null" : block.toString() );

            System.out.println( sInfo );
        }

        long lBlockStart = block.getBlockStart();
        LinkedList llChainOffsets = block.getOffsets();
        LinkedList llChainUnitLengths = block.getTypes();

        //Remove unit blocks in the chain
        if ( llChainOffsets.size() != llChainUnitLengths.size() )
        {
            throw new BdbException( "[BlockFile.delete] " +
                                    "llChainOffsets.size()=" + llChainOffsets.size() + " is not equal to " +
                                    "llChainUnitLengths.size()=" + llChainUnitLengths.size() );
        }
        for ( Iterator itOff = llChainOffsets.iterator(), itLen = llChainUnitLengths.iterator(); itOff.hasNext(); )
        {
            long lChainOffset = ( ( Long ) itOff.next() ).longValue();
            byte byChainUnitLength = ( ( Byte ) itLen.next() ).byteValue();
            freeBlocks( lChainOffset, byChainUnitLength, lSeq, false, true, block.getBlockType() );
        }

        if ( keyNodeCache != null && block instanceof TreeKeyNode )
        {
            Long key = new Long( lBlockStart );
            keyNodeCache.get( key );
        }
        else if ( valueNodeCache != null && block instanceof TreeValueNode )
        {
            Long key = new Long( lBlockStart );
            valueNodeCache.get( key );
        }

        if ( block != null )
        {
            // assign -1 to values for block identification.
            block.setBlockStart( -1L );
            block.setNextBlockOffset( -1L );
            block.setFirstBlockOffset( -1L );
            block.setLastBlockOffset( -1L );
            block.setUsedSize( -1 );
        }
    }

    /**
     * Descends from the root of the given tree and snapshot toward the block's key, pushing each
     * internal node visited, and returns the path whose top is the block's parent. For a value
     * node the leaf reached is pushed too, since the leaf holds the value's key map; for a key
     * node the descent stops at a leaf or when it meets the block itself, compared by identity, so
     * an empty path is returned for the root.
     */
    public final KeyPath getParentKeyPath( ABlock block, byte byTreeType, byte nSnapshotNum )
    {
        try
        {
            if ( ! ( block instanceof TreeKeyNode ) && ! ( block instanceof TreeValueNode ) )
            {
                throw new BdbException( "[BlockFile.getParentTreeKeyNode] " );
            }
            // Capacity 200 bounds the tree depth this walk accepts; a deeper descent throws
            // BdbException below.
            KeyPath stkKeyPath = new BoundedKeyPath( 200 );

            // Load root
            TreeKeyNode tknTemp = getTreeKeyNode( fileHeader.getRootOffset( byTreeType, nSnapshotNum ), nSnapshotNum );

            // Scan from root
            while ( tknTemp != null )
            {
                if ( stkKeyPath.isFull() )
                {
                    throw new BdbException( "[BlockFile.getParentTreeKeyNode] " );
                }

                if ( tknTemp.isLeaf() )
                {
                    if ( block instanceof TreeValueNode )
                    {
                        stkKeyPath.push( tknTemp );
                    }
                    break;
                }
                else
                {
                    if ( tknTemp == block )
                    {
                        // it is a root
                        break;
                    }
                    stkKeyPath.push( tknTemp );

                    BackupFileList bflKeys = tknTemp.getKeyMaps();
                    // stub key map used only as the search key
                    TreeKeyNode.KeyMap kmParentRef;
                    if ( block instanceof TreeKeyNode )
                    {
                        TreeKeyNode.KeyMap kmThis = ( TreeKeyNode.KeyMap ) ( ( TreeKeyNode ) block ).getKeyMaps().first();
                        kmParentRef = new TreeKeyNode.KeyMap( kmThis.getKey(), 0L );
                    }
                    else
                    {
                        TreeValueNode tvn = ( TreeValueNode ) block;
                        kmParentRef = new TreeKeyNode.KeyMap( tvn.getKey(), 0L );
                    }

                    // Child choice with keys [10, 20, 30]: key 20 is found at 1 and leads to the
                    // child under key 30; key 25 has insertion point 2, also key 30's child; key
                    // 35 has insertion point 3, equal to the size, and follows the right sibling
                    // offset.
                    int p = bflKeys.binarySearch( kmParentRef );

                    if ( p >= 0 )
                    {
                        if ( p == bflKeys.size() - 1 )
                        {
                            // The right sibling offset serves as the child for keys at or past the
                            // last key map.
                            tknTemp = getTreeKeyNode( tknTemp.getRightSiblingOffset(), tknTemp.getSnapshotNum() );
                        }
                        else
                        {
                            TreeKeyNode.KeyMap kmNextKey = ( TreeKeyNode.KeyMap ) bflKeys.get( p + 1 );
                            tknTemp = getTreeKeyNode( kmNextKey.getOffset(), tknTemp.getSnapshotNum() );
                        }
                    }
                    else
                    {
                        int iFirstGreaterThanInsertionPoint = -( p + 1 );
                        if ( iFirstGreaterThanInsertionPoint == bflKeys.size() )
                        {
                            tknTemp = getTreeKeyNode( tknTemp.getRightSiblingOffset(), tknTemp.getSnapshotNum() );
                        }
                        else
                        {
                            TreeKeyNode.KeyMap kmNextKey = ( TreeKeyNode.KeyMap ) bflKeys.get( iFirstGreaterThanInsertionPoint );
                            tknTemp = getTreeKeyNode( kmNextKey.getOffset(), tknTemp.getSnapshotNum() );
                        }
                    }
                }
            }

            return stkKeyPath;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Shutdown order matters: caches are cleared, the ticker stopped, a running commit awaited,
     * the journal optionally replayed, the header marked closed successfully, a running commit
     * awaited again, then the commit thread interrupted and the data files, lock file, free node
     * list files and journal closed. With both flags set, journal files are deleted, the journal
     * config is reset and a new journal is started whose first and last sequence equal the old
     * last one, so numbering continues.
     */
    public final void close( boolean bCommitJournalOnClose, boolean bDeleteCommittedJournalFile )
    {
        try
        {
            if ( info )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.close][" + this.path + "] Closing ...";

                sInfo += " bCommitJournalOnClose=" + bCommitJournalOnClose;
                sInfo += " bDeleteCommittedJournalFile=" + bDeleteCommittedJournalFile;

                System.out.println( sInfo );
            }

            if ( keyNodeCache != null )
            {
                keyNodeCache.clear();
            }
            if ( valueNodeCache != null )
            {
                valueNodeCache.clear();
            }

            // Stop the journal ticker before committing the data
            journalTicker.stop();

            if ( bCommitJournalOnClose )
            {
                // wait() releases the monitor and returns after commitFromJournal's notifyAll; the
                // loop rechecks isCommitting because a wakeup does not mean the flag was cleared.
                // An interrupt is printed and the wait resumes.
                while ( this.isCommitting() )
                {
                    try
                    {
                        if ( BlockFile.debug )
                        {
                            System.out.println( "[BlockFile.close] waiting to commit before previous journal commit" );
                        }
                        synchronized ( this )
                        {
                            this.wait();
                        }
                    }
                    catch ( InterruptedException ex )
                    {
                        ex.printStackTrace();
                    }
                }
                commitAll();
            }
            // saveBlockData clears this flag on every save, so any write since it was last set
            // leaves it false and triggers this header save.
            if ( !fileHeader.isClosedSuccess() )
            {
                fileHeader.setClosedSuccess( true );
                long lSeq = getNewJournalSeq();
                saveBlock( fileHeader, true, false, lSeq, ( byte ) 0, ( byte ) 0 );
            }

            // wait for a running journal commit to finish
            while ( this.isCommitting() )
            {
                try
                {
                    if ( BlockFile.debug )
                    {
                        System.out.println( "[BlockFile.close] waiting to commitFromJournal finish before closing the block file" );
                    }
                    synchronized ( this )
                    {
                        this.wait();
                    }
                }
                catch ( InterruptedException ex )
                {
                    ex.printStackTrace();
                }
            }

            commitThread.interrupt();

            // A failure closing any data file ends close at once with BdbException.
            for ( Iterator it = dataFiles.keySet().iterator(); it.hasNext(); )
            {
                Object key = it.next();
                BufferedRandomAccessFile raf = ( BufferedRandomAccessFile ) dataFiles.get( key );
                try
                {
                    // close may throw IOException without declaring it
                    if ( false )
                    {
                        throw ( IOException ) null;
                    }
                    raf.closeAndFlush( false );
                }
                catch ( IOException ex )
                {
                    throw new BdbException( "[BlockFile.close] Block file cannot be closed.", ex );
                }
            }

            lockFile.delete();
            for ( Iterator it = freeNodeListFiles.keySet().iterator(); it.hasNext(); )
            {
                Object key = it.next();
                FreeNodeListFile freeNodeListFile = ( FreeNodeListFile ) freeNodeListFiles.get( key );
                try
                {
                    freeNodeListFile.closeFile();
                }
                catch ( Exception ex )
                {
                    throw new BdbException( "[BlockFile.close] FreeNodeListFile cannot be closed.", ex );
                }
            }
            // The last sequence is read before the journal closes; it seeds the new journal header
            // below.
            JournalHeader jh = journal.getHeader();
            long lLastSeq = jh.getLastSeq();
            journal.close();

            // delete and reset the journal only when committing it
            if ( bCommitJournalOnClose && bDeleteCommittedJournalFile )
            {
                BlockDBConfig.JournalConfigEntry jce = null;
                // Every configured journal file is deleted. The entry with index 0 and node index
                // 0 stays in the config and all others are removed; if none has index 0, the first
                // entry is kept alone with node index 0, e.g. entries with indexes 2 and 3 leave
                // only index 2.
                for ( Iterator it = config.getJournalEntries().iterator(); it.hasNext(); )
                {
                    BlockDBConfig.JournalConfigEntry jceTmp = ( BlockDBConfig.JournalConfigEntry ) it.next();
                    String filePath = jceTmp.getPath().replace( "${table-name}", config.getTableName() );
                    File f = new File( filePath );
                    if ( f.exists() )
                    {
                        f.delete();
                    }

                    if ( jce == null )
                    {
                        jce = jceTmp;
                    }

                    if ( jceTmp.getIndex() == 0
                         && jceTmp.getNodeIndex() == 0 )
                    {
                        // Do NOT delete this entry.
                        jce = jceTmp;
                    }
                    else
                    {
                        it.remove();
                    }
                }
                if ( jce.getIndex() != 0 )
                {
                    jce.setNodeIndex( ( byte ) 0 );
                    BackupFileList jcel = config.getJournalEntries();
                    jcel.clear();
                    jcel.add( jce );
                }
                config.save();

                String s = jce.getPath();
                s = s.replace( "${table-name}", config.getTableName() );
                // A fresh journal file is written at the kept entry's path with first and last
                // sequence equal to the old last sequence, e.g. 41 and 41, so the next
                // getNewJournalSeq returns 42.
                JournalFile journal2 = new JournalFile( s, jce.getIndex(), this,
                                                        mode, blockUnitBitSize, rafCacheBitSize );

                JournalHeader jh2 = new JournalHeader( journal2 );
                jh2.setFirstSeq( lLastSeq );
                jh2.setLastSeq( lLastSeq );
                journal2.saveBlock( jh2, null, null ); // do not include additional block info
                journal2.close();
            }
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Waits for any running journal commit, replays the journal with commitAll, saves the header
     * under a new sequence number and commits headerFile. headerFile is whichever data file
     * loadHeaderFromDisk or allocateBlocks set last, so only that file's raf is committed here.
     */
    public final void commit()
    {
        if ( info )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.commit][" + this.path + "] Committing ...";

            System.out.println( sInfo );
        }

        // wait until no journal commit is running
        while ( this.isCommitting() )
        {
            try
            {
                Thread.currentThread();
                // Sleep-polling rather than waiting on this monitor, so this loop does not depend
                // on commitFromJournal's notifyAll.
                Thread.sleep( 1000 );
            }
            catch ( InterruptedException ex )
            {
                ex.printStackTrace();
            }
        }

        commitAll();
        long lSeq = getNewJournalSeq();
        saveBlock( fileHeader, true, false, lSeq, ( byte ) 0, ( byte ) 0 );

        headerFile.commit();
    }

    /**
     * Caches are dropped because they may hold node objects changed since the last commit; only
     * headerFile, the current data file, is rolled back.
     */
    public final void rollback()
    {
        if ( info )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.rollback][" + this.path + "] Rolling back ...";

            System.out.println( sInfo );
        }

        // Get rid of current cache
        if ( keyNodeCache != null )
        {
            keyNodeCache.clear();
        }
        if ( valueNodeCache != null )
        {
            valueNodeCache.clear();
        }
        headerFile.rollback();
    }

    /**
     * Closes without committing the journal; close deletes journal files only when both of its
     * flags are true, so journal files stay in place. The block file is then deleted through the
     * logged file system when there is one, otherwise directly.
     */
    public final void deleteFile()
    {
        if ( info )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.deleteFile][" + this.path + "] Deleting file ...";

            System.out.println( sInfo );
        }

        this.close( false, true );

        if ( fileSystem != null )
        {
            fileSystem.delete( blockFile.getPath() );
            return;
        }

        blockFile.delete();
    }

    public final FileHeader getFileHeader()
    {
        return fileHeader;
    }

    public final String getPath()
    {
        return blockFile.getPath();
    }

    public final IBptree.IValue getValuePrototype()
    {
        return valuePrototype;
    }

    public final IBptree.IKey getKeyPrototype()
    {
        return keyPrototype;
    }

    /**
     * Returns the header from journal memory at offset 0 when present; otherwise points headerFile
     * back at data file 0 and reads the header chain from offset 0 into a FileHeader built with -1
     * placeholder fields. Because headerFile switches, later commit and rollback act on data file
     * 0 until allocateBlocks switches it again.
     */
    private FileHeader loadHeaderFromDisk()
    {
        try
        {
            if ( debug )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.loadHeaderFromDisk][" + this.path + "] Loading header from disk ... ";

                System.out.println( sInfo );
            }

            if ( journalMemory != null )
            {
                ABlock block2 = journalMemory.getBlock( 0 );
                if ( block2 instanceof FileHeader && block2 != null )
                {
                    return ( FileHeader ) block2;
                }
            }

            headerFile = getDataFile( 0 );

            try
            {
                // seek may throw IOException without declaring it
                if ( false )
                {
                    throw ( IOException ) null;
                }
                headerFile.seek( 0 );
            }
            catch ( IOException ex )
            {
                throw new BdbException( "[BlockFile.loadHeaderFromDisk] Error in seeking file.", ex );
            }

            FileHeader fh = new FileHeader(
                this,
                ( short ) -1,
                ( short ) -1
                , ( byte ) -1, false,
                0, 0, -1, -1, -1,
                -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1,
                -1, -1, false );

            fh.readChain( 0L );
            return fh;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Lays the block's serialized bytes over a chain of segments of up to 16 units each and writes
     * them when bSync is set. Existing segments are kept in order until one can hold the rest of
     * the data; later ones are freed, and new ones are allocated while units are still needed. The
     * block's offset lists and first, last and start offsets are then rebuilt from the chosen
     * segments, so the block start may change. With bLargeIdleMem the block also goes into journal
     * memory, and the node caches store it under its new start.
     */
    private synchronized void saveBlockData( ABlock block, long lSeq, boolean bForceContinuousBlock, boolean bSync, boolean bLargeIdleMem )
    {
        try
        {
            if ( debug )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.saveBlock][" + this.path + "] Saving block ... ";

                sInfo += " blk=" + ( block == null ? "null" : block.toString() );
                sInfo += " bForceContinuousBlock=" + bForceContinuousBlock;

                System.out.println( sInfo );
            }

            long lOldBlockStart = block.getBlockStart();

            BlockWriter bw = new BlockWriter();

            ABlock.RequiredInfo rireqInfo = block.getRequiredInfo( bw );

            LinkedList llExistingChainOffsets = block.getOffsets();
            LinkedList llExistingChainUnitLengths = block.getTypes();
            if ( llExistingChainOffsets.size() != llExistingChainUnitLengths.size() )
            {
                throw new BdbException( "[BlockFile.saveBlock] (llExistingChainOffsets.size()=" + llExistingChainOffsets.size() + ") != " +
                                        "(llExistingChainUnitLengths.size()=" + llExistingChainUnitLengths.size() + ")" );
            }
            ArrayList alChainOffsetsToSave = new ArrayList( 32 );
            ArrayList alChainUnitLengthsToSave = new ArrayList( 32 );
            Iterator itOffsets = llExistingChainOffsets.iterator();
            Iterator itLengths = llExistingChainUnitLengths.iterator();
            // reuse existing chain blocks until the remaining data fits
            while ( itOffsets.hasNext() )
            {
                long lChainOffset = ( ( Long ) itOffsets.next() ).longValue();
                byte byChainUnitLength = ( ( Byte ) itLengths.next() ).byteValue();
                // Example with 20 units required and existing segments of 16 and 8: the 16 is kept
                // because 20 is not below 16, leaving 4; the 8 is kept and ends the loop because 4
                // < 16 and 8 >= 4, leaving -4, so nothing more is allocated.
                boolean bNoNeedForMoreBlockChain = rireqInfo.unitCount < 16;
                boolean bEnoughSpaceForData = byChainUnitLength >= rireqInfo.unitCount;
                boolean bSelected = bNoNeedForMoreBlockChain && bEnoughSpaceForData;
                alChainOffsetsToSave.add( new Long( lChainOffset ) );
                alChainUnitLengthsToSave.add( new Byte( byChainUnitLength ) );
                rireqInfo.unitCount -= byChainUnitLength;
                if ( bSelected )
                {
                    break;
                }
            }
            // free the chain blocks no longer needed
            while ( itOffsets.hasNext() )
            {
                long lChainOffset = ( ( Long ) itOffsets.next() ).longValue();
                byte byChainUnitLength = ( ( Byte ) itLengths.next() ).byteValue();
                freeBlocks( lChainOffset,
                            byChainUnitLength,
                            lSeq,
                            bSync,
                            bLargeIdleMem,
                            block.getBlockType() );
            }
            // allocate more chain blocks if needed
            while ( rireqInfo.unitCount > 0 )
            {
                // New segments hold at most 16 units, matching the limit in freeBlocks; e.g. 20
                // units with no segment kept allocate 16, then 4.
                byte byChainUnitLength = ( byte ) Math.min( rireqInfo.unitCount, 16 );
                long lChainOffset = allocateBlocks( byChainUnitLength, block, lSeq );
                alChainOffsetsToSave.add( new Long( lChainOffset ) );
                alChainUnitLengthsToSave.add( new Byte( byChainUnitLength ) );
                rireqInfo.unitCount -= byChainUnitLength;
            }
            llExistingChainOffsets.clear();
            llExistingChainUnitLengths.clear();

            long lFirstBlockOffset = ( ( Long ) alChainOffsetsToSave.get( 0 ) ).longValue();
            long lLastBlockOffset = ( ( Long ) alChainOffsetsToSave.get( alChainOffsetsToSave.size() - 1 ) ).longValue();
            // The first chosen segment becomes the block start, which is how a save can move a
            // block to a new address.
            block.setBlockStart( lFirstBlockOffset );

            block.setFirstBlockOffset( lFirstBlockOffset );
            block.setLastBlockOffset( lLastBlockOffset );
            int nDataOffset = 0;

            // Any save marks the file as not cleanly closed until close sets the flag again.
            if ( fileHeader.isClosedSuccess() )
            {
                fileHeader.setClosedSuccess( false );
            }

            for ( int i = 0; i < alChainOffsetsToSave.size(); i++ )
            {
                long lBlockOffsetToWrite = ( ( Long ) alChainOffsetsToSave.get( i ) ).longValue();
                byte byChainUnitLength = ( ( Byte ) alChainUnitLengthsToSave.get( i ) ).byteValue();

                // Data room per segment is its byte size less 23, e.g. block size 512, unit length
                // 2 and block count 1 give 1024 - 23 = 1001 bytes; a 1500-byte block puts 1001
                // bytes here and 499 in the next segment.
                int nMaxBlockSizeForDataOnly = fileHeader.getBlockSize() * byChainUnitLength * block.getBlockCount() - 23;
                long lNextBlockOffset = -1L;
                if ( i + 1 < alChainOffsetsToSave.size() )
                {
                    lNextBlockOffset = ( ( Long ) alChainOffsetsToSave.get( i + 1 ) ).longValue();
                }

                // Each segment header records the next segment's offset, -1 on the last, so the
                // chain can be followed when read.
                block.setNextBlockOffset( lNextBlockOffset );
                block.setChainUnitLength( byChainUnitLength );
                int nChainSize = Math.min( ( int ) rireqInfo.bytesLeft, nMaxBlockSizeForDataOnly );

                block.setUsedSize( nChainSize );

                // Without bSync nothing is written to disk, but the chain lists, bytesLeft and
                // offsets still advance as if it were.
                if ( bSync )
                {
                    BufferedRandomAccessFile raf = getDataFile( lBlockOffsetToWrite );
                    long lDataFileOffsetToWrite = getOffsetInDataFile( lBlockOffsetToWrite );
                    try
                    {
                        raf.seek( lDataFileOffsetToWrite );
                        block.writeHeader( ( DataOutput ) raf );
                        // The payload slice starts at the writer's buffer offset plus the bytes
                        // already placed in earlier segments.
                        raf.write( bw.getBuffer(), bw.getOffset() + nDataOffset, nChainSize );
                        raf.flush2();
                    }
                    catch ( IOException ex )
                    {
                        throw new BdbException( "[BlockFile.saveBlock] Error in saving block to file.", ex );
                    }
                }

                nDataOffset += nChainSize;
                rireqInfo.bytesLeft -= nChainSize;

                llExistingChainOffsets.add( new Long( lBlockOffsetToWrite ) );
                llExistingChainUnitLengths.add( new Byte( byChainUnitLength ) );
            }
            // Leftover bytes mean the chosen segments are too small for the data; the exception
            // comes after earlier segments were already written.
            if ( rireqInfo.bytesLeft != 0 )
            {
                throw new BdbException( "[BlockFile.saveBlock] Not all data can be written to blocks available" );
            }

            long lNewBlockStart = block.getBlockStart();
            if ( bLargeIdleMem )
            {
                JournalMemory jm;
                if ( journalMemory != null )
                {
                    jm = journalMemory;
                }
                else
                {
                    jm = new JournalMemory();
                    journalMemory = jm;
                }
                // For blocks held in journal memory, the sibling offset field carries the sequence
                // number.
                block.setSiblingOffset( lSeq );
                jm.insert( lSeq, lNewBlockStart, block );
            }

            Long keyOld = new Long( lOldBlockStart );
            Long keyNew = new Long( lNewBlockStart );
            if ( keyNodeCache != null && block instanceof TreeKeyNode )
            {
                keyNodeCache.get( keyOld );
                keyNodeCache.putEntry( keyNew, block );
            }
            else if ( valueNodeCache != null && block instanceof TreeValueNode )
            {
                valueNodeCache.get( keyOld );
                valueNodeCache.putEntry( keyNew, block );
            }
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Rewrites a block at the segment addresses its offset and unit length lists already hold,
     * with no allocation or freeing, and always writes to disk. The data is split over the
     * segments as in saveBlockData. A FreeNode keeps its own next offset, which links its free
     * list, while other blocks get the next segment of their chain or -1.
     */
    public final synchronized void saveForJournal( ABlock block )
        throws BdbException
    {
        if ( debug )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.saveForJournal][" + this.path + "] Saving block from journal ... ";

            sInfo += " blk=" + ( block == null ? "null" : block.toString() );

            if ( block != null && block instanceof FreeNode )
            {
                sInfo += " lNextBlockOffset=0x" + Long.toHexString( block.getNextBlockOffset() );
            }

            System.out.println( sInfo );
        }

        LinkedList llExistingChainOffsets = block.getOffsets();
        LinkedList llExistingChainUnitLengths = block.getTypes();

        BlockWriter bw = new BlockWriter();

        // Set block start, first block offset and last block offset
        long lFirstBlockOffset = ( ( Long ) llExistingChainOffsets.get( 0 ) ).longValue();
        long lLastBlockOffset = ( ( Long ) llExistingChainOffsets.get( llExistingChainUnitLengths.size() - 1 ) ).longValue();
        block.setBlockStart( lFirstBlockOffset );
        block.setFirstBlockOffset( lFirstBlockOffset );
        block.setLastBlockOffset( lLastBlockOffset );

        // Get the number of blocks required
        ABlock.RequiredInfo rireqInfo = block.getRequiredInfo( bw );

        // Write blocks
        int nDataOffset = 0;
        for ( int i = 0; i < llExistingChainOffsets.size(); i++ )
        {
            long lBlockOffsetToWrite = ( ( Long ) llExistingChainOffsets.get( i ) ).longValue();
            byte byChainUnitLength = ( ( Byte ) llExistingChainUnitLengths.get( i ) ).byteValue();

            int nMaxBlockSizeForDataOnly = fileHeader.getBlockSize() * byChainUnitLength * block.getBlockCount() - 23;

            if ( !( block instanceof FreeNode ) )
            {
                long lNextBlockOffset = -1L;
                if ( i + 1 < llExistingChainOffsets.size() )
                {
                    lNextBlockOffset = ( ( Long ) llExistingChainOffsets.get( i + 1 ) ).longValue();
                }
                block.setNextBlockOffset( lNextBlockOffset );
            }

            block.setChainUnitLength( byChainUnitLength );
            // Same split as saveBlockData: each segment takes up to its byte size less 23 bytes.
            int nChainSize = Math.min( ( int ) rireqInfo.bytesLeft, nMaxBlockSizeForDataOnly );

            block.setUsedSize( nChainSize );

            BufferedRandomAccessFile raf = getDataFile( lBlockOffsetToWrite );
            long lDataFileOffsetToWrite = getOffsetInDataFile( lBlockOffsetToWrite );
            try
            {
                raf.seek( lDataFileOffsetToWrite );
                block.writeHeader( ( DataOutput ) raf );
                raf.write( bw.getBuffer(), bw.getOffset() + nDataOffset, nChainSize );
                raf.flush2();
            }
            catch ( IOException ex )
            {
                throw new BdbException( "[BlockFile.saveForJournal] Error in saving block from journal.", ex );
            }

            nDataOffset += nChainSize;
            rireqInfo.bytesLeft -= nChainSize;
        }

        // Leftover bytes mean the recorded segments cannot hold the current data; the exception
        // comes after earlier segments were already written.
        if ( rireqInfo.bytesLeft != 0 )
        {
            throw new BdbException( "[BlockFile.saveForJournal] Not all data can be written to blocks available" );
        }
    }

    /**
     * Replays the journal through commitFromJournal with start sequence -1, holding this object's
     * monitor.
     */
    public final synchronized void commitAll()
    {
        commitFromJournal( -1 );
    }

    /**
     * Runs CommitJournal in the caller's thread while holding this object's monitor, then calls
     * notifyAll so threads waiting in close recheck isCommitting. Any Exception from the replay
     * becomes BdbDataException, and in that case notifyAll is not reached.
     */
    public final synchronized void commitFromJournal( long lStartSeq )
    {
        try
        {
            if ( debug )
            {
                System.out.println( "[BlockFile.commitFromJournal] Start" );
            }
            try
            {
                CommitJournal jour = new CommitJournal( this, mode, blockUnitBitSize, rafCacheBitSize, lStartSeq );
                jour.run();
            }
            catch ( Exception ex )
            {
                throw new BdbDataException( "[BlockFile.commitFromJournal] Failed to commit journal", ex );
            }
            // Notify anyone who is waiting that the commit is done
            synchronized ( this )
            {
                this.notifyAll();
            }
            if ( debug )
            {
                System.out.println( "[BlockFile.commitFromJournal] End" );
            }
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Turns one segment into a FreeNode and pushes it onto the front of the free list for its unit
     * length and block type, its next offset being the current head. With bSync the node's header
     * and FreeNode.prefix are written, the header's head is set to this segment and the header is
     * saved; without bSync the head stays unchanged. With bLargeIdleMem the node goes into journal
     * memory under lSeq. The whole step holds the fileHeader monitor, as allocateBlocks does when
     * popping.
     */
    private void freeBlocks( long lBlockOffsetToWrite,
                             byte byChainUnitLength,
                             long lSeq,
                             boolean bSync,
                             boolean bLargeIdleMem,
                             byte byType )
        throws BdbException
    {
        if ( debug )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.freeBlocks][" + this.path + "] Freeing block ...";

            sInfo += " lBlockStart=0x" + Long.toHexString( lBlockOffsetToWrite );
            sInfo += " byBlockUnitLength=" + byChainUnitLength;

            System.out.println( sInfo );
        }

        // Segments are at most 16 units, so a length of 17 is rejected before anything changes.
        if ( byChainUnitLength > 16 )
        {
            throw new BdbException( "[BlockFile.freeBlocks] byBlockUnitLength=" + byChainUnitLength + " cannot be greater " +
                                    "than " + 16 );
        }
        FreeNode fn;
        synchronized ( fileHeader )
        {
            // A new FreeNode object is built; the block object that used the segment is not
            // touched here.
            fn = new FreeNode( this, lBlockOffsetToWrite );
            fn.setChainUnitLength( byChainUnitLength );

            long lHeaderChainFreeBlockNode = fileHeader.getFreeBlockHead( byChainUnitLength, byType );

            if ( debug )
            {
                String sInfo = LogUtil.getTimeStamp() +
                               "[BlockFile.freeBlocks][" + this.path + "] ";

                sInfo += "lPrevFreeListHeadOffset=0x" + Long.toHexString( lHeaderChainFreeBlockNode );

                System.out.println( sInfo );
            }

            // link the freed block in front of the current free list
            fn.setNextBlockOffset( lHeaderChainFreeBlockNode );
            fn.setFirstBlockOffset( -1L );
            fn.setLastBlockOffset( -1L );
            // The used size is just the FreeNode prefix, the only payload written for a free
            // segment.
            fn.setUsedSize( FreeNode.prefixLength );
            ArrayList alChainOffsets = new ArrayList();
            alChainOffsets.add( Long.valueOf( lBlockOffsetToWrite ) );
            ArrayList alChainUnitLengths = new ArrayList();
            alChainUnitLengths.add( Byte.valueOf( byChainUnitLength ) );
            LinkedList llExistingChainOffsets = new LinkedList();
            llExistingChainOffsets.addAll( alChainOffsets );
            LinkedList llExistingChainUnitLengths = new LinkedList();
            llExistingChainUnitLengths.addAll( alChainUnitLengths );
            fn.setOffsets( llExistingChainOffsets );
            fn.setTypes( llExistingChainUnitLengths );

            // The sequence number rides in the sibling offset field, and the flag records the
            // block type whose free list holds the segment.
            fn.setSiblingOffset( lSeq );

            fn.setFlag( byType );

            if ( bSync )
            {
                try
                {
                    BufferedRandomAccessFile raf = getDataFile( lBlockOffsetToWrite );
                    raf.seek( getOffsetInDataFile( lBlockOffsetToWrite ) );
                    fn.writeHeader( ( DataOutput ) raf );
                    // Only the header and prefix are written; the rest of the segment keeps its
                    // old bytes.
                    raf.write( FreeNode.prefix );

                    // Set the free list head in the header to the free node just saved.
                    fileHeader.setFreeBlockHead( lBlockOffsetToWrite, byChainUnitLength, byType );
                    saveBlock( fileHeader, bSync, bLargeIdleMem, lSeq, ( byte ) 0, ( byte ) 0 );
                }
                catch ( IOException ex )
                {
                    throw new BdbException( "[BlockFile.freeBlocks] Error in saving free node to file.", ex );
                }
            }

            if ( bLargeIdleMem )
            {
                if ( journalMemory == null )
                {
                    journalMemory = new JournalMemory();
                }
                journalMemory.insert( lSeq, lBlockOffsetToWrite, fn );
            }
        }
    }

    /**
     * Returns the global start of a segment of byChainUnitLength units for the block's type. A
     * free segment of the same length and type is popped from its list first, with the header
     * updated and saved. Otherwise the latest existing data file is extended by writing one byte
     * at the new segment's last position; if the segment would pass the maximum data file size, or
     * the file's directory is over its auto-extend limit, the next data file is used, created from
     * an auto-extend directory when needed, and the config is saved. After an extension headerFile
     * points at the extended file.
     */
    private long allocateBlocks( byte byChainUnitLength,
                                 ABlock block,
                                 long lSeq )
        throws BdbException
    {
        if ( debug )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.allocateBlocks][" + this.path + "] Allocating block ...";

            sInfo += " byBlockUnitLength=" + byChainUnitLength;

            System.out.println( sInfo );
        }

        long lStartFileOffset;
        // Holding the header's monitor serializes these pops with the pushes made in freeBlocks.
        synchronized ( fileHeader )
        {
            // reuse a free block chain of this length if there is one
            long lFreeListHead = fileHeader.getFreeBlockHead( byChainUnitLength, block.getBlockType() );
            if ( lFreeListHead != -1L )
            {
                // Popping the head: its next offset becomes the new head, e.g. head 0x5000 linking
                // to 0x3000 returns 0x5000 and leaves 0x3000 as head. Free nodes are read with
                // snapshot 0 whatever the block's snapshot.
                FreeNode fn = getFreeNode( lFreeListHead, ( byte ) 0 );

                long lNextNodeHead = fn.getNextBlockOffset();

                if ( debug )
                {
                    String sInfo = LogUtil.getTimeStamp() +
                                   "[BlockFile.allocateBlocks][" + this.path + "] Reusing free node,";

                    sInfo += " lFreeListHead=0x" + Long.toHexString( lFreeListHead );
                    sInfo += " lNextFreeOffset=0x" + Long.toHexString( lNextNodeHead );

                    System.out.println( sInfo );
                }

                fileHeader.setFreeBlockHead( lNextNodeHead, byChainUnitLength, block.getBlockType() );

                saveBlock( fileHeader, true, false, lSeq, ( byte ) 0, ( byte ) 0 );

                return lFreeListHead;
            }
        }
        // no free block found, switch to the latest data file and extend it
        int iFileIndex;
        BlockDBConfig.DataFileConfigEntry configEntry = findDataFileConfig();
        iFileIndex = configEntry.getIndex();
        String sTmp = configEntry.getPath().replace( "${table-name}", config.getTableName() );
        if ( dataFiles.get( iFileIndex ) != null )
        {
            headerFile = ( BufferedRandomAccessFile ) dataFiles.get( iFileIndex );
        }
        else
        {
            try
            {
                headerFile = new FreezableRandomAccessFile( null, sTmp, mode, blockUnitBitSize, false, rafCacheBitSize, 1, true );
                if ( fileHeader != null )
                {
                    byte bFBlockUnitBitSize = fileHeader.getBlockUnitBits();
                    headerFile.setBufferSize( bFBlockUnitBitSize );
                }
            }
            catch ( IOException ex )
            {
                throw new BdbException( "[BlockFile.switchToLatestDataFile] Error in switching file.", ex );
            }
            // Registering the raf keeps getDataFile from opening a second handle on the same file.
            dataFiles.put( iFileIndex, headerFile );
        }
        long lEndOfFile = headerFile.getFileLength();
        // A length of -1 is taken as an empty file.
        if ( lEndOfFile == -1 )
        {
            lEndOfFile = 0;
        }
        if ( debug )
        {
            String sInfo = LogUtil.getTimeStamp() +
                           "[BlockFile.allocateBlocks][" + this.path + "] Expanding file,";

            sInfo += " lEndOfFile=0x" + Long.toHexString( lEndOfFile );

            System.out.println( sInfo );
        }

        block.getBlockType();
        // Last byte of the new segment, e.g. end of file 0x3000, block size 512, 2 units and block
        // count 1 give 0x3000 + 1024 - 1 = 0x33FF.
        long lLastOffset = lEndOfFile + fileHeader.getBlockSize() * byChainUnitLength * block.getBlockCount() - 1;
        // Data file size limit, e.g. bit size 30 gives 1 GiB per file.
        long lMaxDataFileSize = 1L << config.getMaxDataFileBitSize();
        iFileIndex = findDataFileConfig().getIndex();

        boolean bSplittedFile = false;
        boolean bExactFill = false;
        // Example with a 1 MiB limit of 0x100000: end 0xFFC00 plus a 0x800-byte segment gives last
        // offset 0x1003FF, past the limit, so the segment goes to the next file and starts at its
        // offset 0.
        if ( lLastOffset + 1 > lMaxDataFileSize )
        {
            // the block does not fit, continue in the next data file
            bSplittedFile = true;
            try
            {
                // commit may throw IOException without declaring it
                if ( false )
                {
                    throw ( IOException ) null;
                }
                // The full file is committed before headerFile is switched away from it.
                headerFile.commit();
            }
            catch ( IOException e )
            {
                throw new BdbException( "[BlockFile.allocateBlocks] Errors in committing raf.", e );
            }
            if ( lEndOfFile == lMaxDataFileSize )
            {
                bExactFill = true;
            }

            if ( debug )
            {
                System.out.println( "[BlockFile.allocateBlocks] File lLastOffset: " + lLastOffset + " is larger than lMaxDataFileSize: " + lMaxDataFileSize );
            }
            // New data file names use a six-digit index and a backslash separator, e.g. index 3
            // gives home\${table-name}-000003 followed by the data file suffix, with the
            // placeholder kept in the config path.
            DecimalFormat dFormat = new DecimalFormat( "000000" );
            BackupFileList bflDataFiles = config.getDataFileEntries();
            iFileIndex += 1;
            if ( dataFiles.get( iFileIndex ) != null ) // if this file was created before
            {
                headerFile = ( BufferedRandomAccessFile ) dataFiles.get( iFileIndex );
            }
            else // creating new file
            {
                // if there is no more file config entry, add one
                if ( iFileIndex > bflDataFiles.size() - 1 )
                {
                    BlockDBConfig.AutoExtendConfigEntry aec = getAvailableAutoExtendConfigEntry( getFileHeader().getBlockSize() * byChainUnitLength );
                    String dbHomePath = aec.getPath();
                    dbHomePath = dbHomePath.replace( "${table-name}", config.getTableName() );
                    sTmp = dbHomePath + "\\" + "${table-name}" + "-" + dFormat.format( iFileIndex ) + config.getDataFileSuffix();

                    BlockDBConfig.DataFileConfigEntry bdce = new BlockDBConfig.DataFileConfigEntry( iFileIndex, sTmp );
                    bflDataFiles.add( bdce );

                    sTmp = sTmp.replace( "${table-name}", config.getTableName() );
                }
                else
                {
                    BlockDBConfig.DataFileConfigEntry bdceTemp = ( BlockDBConfig.DataFileConfigEntry ) bflDataFiles.get( iFileIndex );
                    sTmp = bdceTemp.getPath();
                    sTmp = sTmp.replace( "${table-name}", config.getTableName() );
                }

                // change path to an auto extend path if the current one is full
                try
                {
                    // The directory test uses the canonical parent of the resolved file path, the
                    // same form getAutoExtendTotalUsedSize compares against.
                    if ( exceedsAutoExtendLimit(
                             new File( sTmp ).getParentFile().getCanonicalPath(),
                             getFileHeader().getBlockSize() * byChainUnitLength ) )
                    {
                        BlockDBConfig.AutoExtendConfigEntry aec = getAvailableAutoExtendConfigEntry( getFileHeader().getBlockSize() * byChainUnitLength );
                        String dbHomePath = aec.getPath();
                        dbHomePath = dbHomePath.replace( "${table-name}", config.getTableName() );
                        sTmp = dbHomePath + "\\" + "${table-name}" + "-" + dFormat.format( iFileIndex ) + config.getDataFileSuffix();

                        BlockDBConfig.DataFileConfigEntry bdce = ( BlockDBConfig.DataFileConfigEntry ) bflDataFiles.get( iFileIndex );
                        bdce.setPath( sTmp );

                        sTmp = sTmp.replace( "${table-name}", config.getTableName() );
                    }
                }
                catch ( IOException ex )
                {
                    throw new BdbException( "[BlockFile.allocateBlocks] Error in using new data home path.", ex );
                }

                try
                {
                    headerFile = new FreezableRandomAccessFile( null, sTmp, mode, blockUnitBitSize, false, rafCacheBitSize, 1, true );
                    if ( fileHeader != null )
                    {
                        byte bFBlockUnitBitSize = fileHeader.getBlockUnitBits();
                        headerFile.setBufferSize( bFBlockUnitBitSize );
                    }
                }
                catch ( IOException ex )
                {
                    throw new BdbException( "[BlockFile.allocateBlocks] Error in using new data file: " + sTmp, ex );
                }
                dataFiles.put( iFileIndex, headerFile );
            }
            // The segment occupies the start of the new file, so its last byte is the segment size
            // minus 1.
            lLastOffset = fileHeader.getBlockSize() * byChainUnitLength * block.getBlockCount() - 1;
            // The config is saved because an entry may have been added or repointed above.
            config.save();
        }
        else // the block fits, but the home path may be over its auto extend limit
        {
            try
            {
                // Even when the segment fits, a directory over its auto-extend limit moves
                // allocation to the next data file index, and the segment is placed after that
                // file's current end.
                if ( exceedsAutoExtendLimit(
                         headerFile.getFile().getParentFile().getCanonicalPath(),
                         getFileHeader().getBlockSize() * byChainUnitLength ) )
                {
                    iFileIndex += 1;
                    if ( dataFiles.get( iFileIndex ) != null )
                    {
                        headerFile = ( BufferedRandomAccessFile ) dataFiles.get( iFileIndex );
                    }
                    else
                    {
                        BackupFileList bflDataFiles = config.getDataFileEntries();
                        DecimalFormat dFormat = new DecimalFormat( "000000" );
                        BlockDBConfig.AutoExtendConfigEntry aec = getAvailableAutoExtendConfigEntry( this.getFileHeader().getBlockSize() * byChainUnitLength );
                        String dbHomePath = aec.getPath();
                        dbHomePath = dbHomePath.replace( "${table-name}", config.getTableName() );
                        sTmp = dbHomePath + "\\" + "${table-name}" + "-" + dFormat.format( iFileIndex ) + config.getDataFileSuffix();

                        BlockDBConfig.DataFileConfigEntry bdce = new BlockDBConfig.DataFileConfigEntry( iFileIndex, sTmp );
                        bflDataFiles.add( bdce );

                        sTmp = sTmp.replace( "${table-name}", config.getTableName() );

                        try
                        {
                            headerFile = new FreezableRandomAccessFile( null, sTmp, mode, blockUnitBitSize, false, rafCacheBitSize, 1, true );
                            if ( fileHeader != null )
                            {
                                byte bFBlockUnitBitSize = fileHeader.getBlockUnitBits();
                                headerFile.setBufferSize( bFBlockUnitBitSize );
                            }
                        }
                        catch ( IOException ex )
                        {
                            throw new BdbException( "[BlockFile.allocateBlocks] Error in opening file: " + sTmp, ex );
                        }
                        dataFiles.put( iFileIndex, headerFile );
                    }
                    lEndOfFile = Math.max( headerFile.getFileLength(), 0L );
                    lLastOffset = lEndOfFile + getFileHeader().getBlockSize() * byChainUnitLength * block.getBlockCount() - 1;
                    config.save();
                }
            }
            catch ( IOException ex )
            {
                throw new BdbException( "[BlockFile.allocateBlocks] Error in current home path.", ex );
            }
        }

        try
        {
            // seek and write may throw IOException without declaring it
            if ( false )
            {
                throw ( IOException ) null;
            }
            // Writing one byte at the segment's last offset extends the file to cover the whole
            // segment; write(-1) stores the byte 0xFF.
            headerFile.seek( lLastOffset );
            headerFile.write( -1 );
        }
        catch ( IOException ex )
        {
            throw new BdbException( "[BlockFile.allocateBlocks] Error in seeking and writing to file.", ex );
        }
        // The file offset becomes a global start by adding the file index times the maximum file
        // size: e.g. limit 0x100000, index 2 and end 0x4000 give 0x204000, while a split to index
        // 2 gives 0x200000. An exactly full file, end equal to the limit, gives end + limit *
        // (index - 1), the same 0x200000.
        if ( iFileIndex != 0 )
        {
            if ( lEndOfFile == lMaxDataFileSize )
            {
                lStartFileOffset = lEndOfFile + lMaxDataFileSize * ( iFileIndex - 1 );
            }
            else if ( bSplittedFile && !bExactFill )
            {
                lStartFileOffset = lMaxDataFileSize * iFileIndex;
            }
            else
            {
                lStartFileOffset = lEndOfFile + lMaxDataFileSize * iFileIndex;
            }
        }
        else
        {
            lStartFileOffset = lEndOfFile;
        }
        return lStartFileOffset;
    }

    /**
     * Linear scan for the config entry matching snapshot, node index and file index together; null
     * when none matches.
     */
    private BlockDBConfig.FreeNodeConfigEntry findFreeNodeConfig( byte bySnapshotNum, byte byNodeIndex, int iIndex )
    {
        BackupFileList bflFreeNodeFiles = config.getFreeNodeEntries();
        for ( int i = 0; i < bflFreeNodeFiles.size(); i++ )
        {
            BlockDBConfig.FreeNodeConfigEntry bdce = ( BlockDBConfig.FreeNodeConfigEntry ) bflFreeNodeFiles.get( i );
            byte bFileSnapshot = bdce.getSnapshotNum();
            byte bFileNodeIndex = bdce.getNodeIndex();
            int iFileIndex = bdce.getIndex();
            if ( bFileSnapshot == bySnapshotNum && bFileNodeIndex == byNodeIndex && iFileIndex == iIndex )
            {
                return bdce;
            }
        }

        return null;
    }

    // Gets the free node list file, switching to a new one when the size limit would be exceeded
    public final FreeNodeListFile getFreeNodeListFile( byte bySnapshotNum, byte byNodeIndex, long lPrefixLength )
    {
        // One open file is kept per snapshot and node index in freeNodeListFiles. On first use the
        // config entries for that pair are scanned for the highest index, stopping at the first
        // empty file with a non-zero index; that file is opened, or a new one created when none is
        // configured. Whether found or cached, a file whose length plus 8 bytes would pass the
        // limit is closed and replaced by the next index, e.g. a 20-bit limit of 1048576 with
        // length 1048570 rolls over because 1048578 is larger.
        try
        {
            FreeNodeListFile freeNodeListFile = null;
            long lMaxFreeNodeListFileSize;
            int iIndex = -1;
            lMaxFreeNodeListFileSize = 1L << config.getMaxFreeNodeListFileBitSize();

            BackupFileList bflFreeNodeFiles = config.getFreeNodeEntries();
            FreeNodeListFile$FreeNodeListFileTreeMapKey key = new FreeNodeListFile$FreeNodeListFileTreeMapKey( bySnapshotNum, byNodeIndex );
            freeNodeListFile = ( FreeNodeListFile ) freeNodeListFiles.get( key );

            if ( freeNodeListFile == null )
            {
                String sPath = "";
                for ( int i = 0; i < bflFreeNodeFiles.size(); i++ )
                {
                    BlockDBConfig.FreeNodeConfigEntry bdce = ( BlockDBConfig.FreeNodeConfigEntry ) bflFreeNodeFiles.get( i );
                    File f = new File( bdce.getPath().replace( "${table-name}", config.getTableName() ) );
                    byte bFileSnapshot = bdce.getSnapshotNum();
                    byte bFileNodeIndex = bdce.getNodeIndex();
                    int iFileIndex = bdce.getIndex();
                    if ( bFileSnapshot == bySnapshotNum && bFileNodeIndex == byNodeIndex && iFileIndex > iIndex )
                    {
                        // Scan example: entries with indexes 0, 1 and 2 where file 2 is empty pick
                        // index 1; an empty index-0 file is still chosen.
                        if ( f.length() == 0 && bdce.getIndex() != 0 )
                        // break if current file's size is 0 and iIndex is not 0
                        {
                            break;
                        }
                        sPath = bdce.getPath().replace( "${table-name}", config.getTableName() );
                        iIndex = bdce.getIndex();
                    }
                }

                if ( !sPath.equals( "" ) )
                {
                    freeNodeListFile = new FreeNodeListFile( sPath, bySnapshotNum, byNodeIndex, iIndex );
                    if ( freeNodeListFile.getFile().getFileLength() + 8L > lMaxFreeNodeListFileSize )
                    {
                        iIndex += 1;
                        freeNodeListFile.closeFile();
                        freeNodeListFile = createFreeNodeListFile( bySnapshotNum, byNodeIndex, iIndex, 8L );
                    }
                }
                else
                {
                    freeNodeListFile = createFreeNodeListFile( bySnapshotNum, byNodeIndex, iIndex, 8L );
                }

                freeNodeListFiles.put( key, freeNodeListFile );
                return freeNodeListFile;
            }

            if ( freeNodeListFile.getFile().getFileLength() + 8L > lMaxFreeNodeListFileSize )
            {
                // The current file's index is recovered by matching its canonical path against
                // each resolved config path.
                for ( int i = 0; i < bflFreeNodeFiles.size(); i++ )
                {
                    BlockDBConfig.FreeNodeConfigEntry bdce = ( BlockDBConfig.FreeNodeConfigEntry ) bflFreeNodeFiles.get( i );
                    String sDir = bdce.getPath().replace( "${table-name}", config.getTableName() );
                    if ( sDir.equals( freeNodeListFile.getFile().getFile().getCanonicalPath() ) )
                    {
                        iIndex = bdce.getIndex();
                    }
                }
                iIndex += 1;
                freeNodeListFile.closeFile();
                freeNodeListFile = createFreeNodeListFile( bySnapshotNum, byNodeIndex, iIndex, 8L );
                freeNodeListFiles.put( key, freeNodeListFile );
            }
            return freeNodeListFile;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Creates the free node list file for one snapshot, node index and file index. Without a
     * config entry, the first auto-extend directory with room for lPrefixLength bytes is chosen
     * and an entry added; with one, its directory is kept unless over its limit, in which case the
     * entry moves to an auto-extend directory. The config is saved either way. The file opened
     * always carries the six-digit index, e.g. snapshot 0, node 1 and index 2 give
     * dir\table-s0i1-000002.fnl.
     */
    private FreeNodeListFile createFreeNodeListFile( byte bySnapshotNum, byte byNodeIndex, int iIndex, long lPrefixLength )
        throws IOException
    {
        FreeNodeListFile freeNodeListFile = null;
        BackupFileList bflFreeNodeFiles = config.getFreeNodeEntries();
        DecimalFormat dFormat = new DecimalFormat( "000000" );
        BlockDBConfig.FreeNodeConfigEntry bdce = findFreeNodeConfig( bySnapshotNum, byNodeIndex, iIndex );
        String sDir;
        if ( bdce == null )
        {
            BlockDBConfig.AutoExtendConfigEntry aec = getAvailableAutoExtendConfigEntry( lPrefixLength );
            sDir = aec.getPath();
            // The stored config path keeps the ${table-name} placeholder and adds the index suffix
            // only for index 1 and up, e.g. dir\${table-name}-s0i1.fnl for index 0.
            String sPrefix = sDir + "\\" + "${table-name}" + "-s" + bySnapshotNum + "i" + byNodeIndex;
            if ( iIndex != 0 )
            {
                sPrefix += "-" + dFormat.format( iIndex );
            }
            sPrefix = sPrefix + ".fnl";
            bdce = new BlockDBConfig.FreeNodeConfigEntry( bySnapshotNum, byNodeIndex, iIndex, sPrefix );
            bflFreeNodeFiles.add( bdce );
        }
        else
        {
            sDir = new File( bdce.getPath() ).getParentFile().getCanonicalPath();
            sDir = sDir.replace( "${table-name}", config.getTableName() );
            if ( exceedsAutoExtendLimit( sDir, lPrefixLength ) )
            {
                BlockDBConfig.AutoExtendConfigEntry aec = getAvailableAutoExtendConfigEntry( lPrefixLength );
                sDir = aec.getPath();
                String sPrefix = sDir + "\\" + "${table-name}" + "-s" + bySnapshotNum + "i" + byNodeIndex;
                if ( iIndex != 0 )
                {
                    sPrefix += "-" + dFormat.format( iIndex );
                }
                sPrefix = sPrefix + ".fnl";
                bdce.setPath( sPrefix );
            }
        }
        config.save();
        String sPath = sDir + "\\" + config.getTableName() + "-s" + bySnapshotNum + "i" + byNodeIndex + "-" + dFormat.format( iIndex ) +
                       ".fnl";
        freeNodeListFile = new FreeNodeListFile( sPath, bySnapshotNum, byNodeIndex, iIndex );
        return freeNodeListFile;
    }

    /**
     * With files 0 and 1 on disk and entry 2 not yet created, entry 1 is returned; when no
     * configured file exists, the first entry is returned.
     */
    private BlockDBConfig.DataFileConfigEntry findDataFileConfig()
    {
        BackupFileList bflDataFiles = config.getDataFileEntries();
        BlockDBConfig.DataFileConfigEntry rc = null;
        // use the last configured data file that exists
        for ( int i = 0; i < bflDataFiles.size(); i++ )
        {
            BlockDBConfig.DataFileConfigEntry bdce = ( BlockDBConfig.DataFileConfigEntry ) bflDataFiles.get( i );
            File f = new File( bdce.getPath().replace( "${table-name}", config.getTableName() ) );
            if ( f.exists() )
            {
                rc = bdce;
            }
        }
        if ( rc == null )
        {
            rc = ( BlockDBConfig.DataFileConfigEntry ) bflDataFiles.get( 0 );
        }
        return rc;
    }

    /**
     * Opens each non-empty journal in config order, reads its header's last sequence and closes it
     * again, keeping the entry with the highest value; ties go to the later entry because of >=,
     * e.g. last sequences 10, 15 and 15 pick the third. With no usable journal the first entry is
     * returned.
     */
    private BlockDBConfig.JournalConfigEntry findLatestJournalConfig()
    {
        BackupFileList jl = config.getJournalEntries();
        BlockDBConfig.JournalConfigEntry rc = null;
        long lLatestSeq = -1;

        for ( int i = 0; i < jl.size(); i++ )
        {
            BlockDBConfig.JournalConfigEntry bdce = ( BlockDBConfig.JournalConfigEntry ) jl.get( i );

            String s = bdce.getPath();
            s = s.replace( "${table-name}", config.getTableName() );
            File f = new File( s );
            if ( !f.exists() || f.length() == 0 )
            // skip journals that do not exist or are empty
            {
                continue;
            }

            JournalFile journalFile = new JournalFile( s, bdce.getIndex(), this, mode, blockUnitBitSize, rafCacheBitSize );
            try
            {
                JournalHeader jh = journalFile.getHeader();
                if ( jh.getLastSeq() >= lLatestSeq )
                {
                    lLatestSeq = jh.getLastSeq();
                    rc = bdce;
                }
            }
            finally
            {
                journalFile.close();
            }
        }
        if ( rc == null )
        {
            rc = ( BlockDBConfig.JournalConfigEntry ) jl.get( 0 );
        }
        return rc;
    }

    /**
     * Returns the first entry with node index 0 and the given index; bySnapshotNum takes no part
     * in the match. Null when nothing matches.
     */
    public final BlockDBConfig.JournalConfigEntry findJournalConfig( byte bySnapshotNum, int iIndex )
    {
        BackupFileList jl = config.getJournalEntries();

        for ( int i = 0; i < jl.size(); i++ )
        {
            BlockDBConfig.JournalConfigEntry bdce = ( BlockDBConfig.JournalConfigEntry ) jl.get( i );
            if ( bdce.getNodeIndex() == 0 && bdce.getIndex() == iIndex )
            {
                return bdce;
            }
        }
        return null;
    }

    /**
     * An empty journal file gets a fresh JournalHeader written and yields sequence 0; otherwise
     * the result is the header's last sequence plus 1, e.g. 41 gives 42. Nothing here advances the
     * stored last sequence, so calls with no journal write in between return the same number.
     */
    public final synchronized long getNewJournalSeq()
    {
        try
        {
            long lSeq;
            try
            {
                // the journal calls below may throw IOException without declaring it
                if ( false )
                {
                    throw ( IOException ) null;
                }
                // The file length, not the header, decides whether the journal is new.
                File f = journal.getRaf().getFile();
                if ( f.length() == 0 )
                {
                    JournalHeader jh = new JournalHeader( journal );
                    journal.saveBlock( jh, null, null ); // do not include additional block info
                    lSeq = 0;
                }
                else
                {
                    JournalHeader jh = journal.getHeader();
                    lSeq = jh.getLastSeq() + 1; //The next Sequence number
                }
            }
            catch ( IOException ex )
            {
                throw new BdbException( "[BlockFile.getNewJournalSeq] JournalFile cannot be found.", ex );
            }

            return lSeq;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Sums the lengths of all configured data, journal and free node list files whose canonical
     * parent directory equals dbHomePath. A configured file not yet created has length 0 and adds
     * nothing, and dbHomePath must itself be canonical to match.
     */
    private long getAutoExtendTotalUsedSize( String dbHomePath )
        throws BdbException
    {
        // includes data, journal and free node list files
        BackupFileList bflDataFiles = config.getDataFileEntries();
        BackupFileList jl = config.getJournalEntries();
        BackupFileList bflFreeNodeFiles = config.getFreeNodeEntries();
        long lTotalUsedSize = 0;
        try
        {
            for ( int i = 0; i < bflDataFiles.size(); i++ )
            {
                BlockDBConfig.DataFileConfigEntry bdce = ( BlockDBConfig.DataFileConfigEntry ) bflDataFiles.get( i );
                File f = new File( bdce.getPath().replace( "${table-name}", config.getTableName() ) );
                String canonicalPath = f.getParentFile().getCanonicalPath();
                if ( canonicalPath.equals( dbHomePath ) )
                {
                    lTotalUsedSize += f.length();
                }
            }

            for ( int i = 0; i < jl.size(); i++ )
            {
                BlockDBConfig.JournalConfigEntry bdce = ( BlockDBConfig.JournalConfigEntry ) jl.get( i );
                File f = new File( bdce.getPath().replace( "${table-name}", config.getTableName() ) );
                String canonicalPath = f.getParentFile().getCanonicalPath();
                if ( canonicalPath.equals( dbHomePath ) )
                {
                    lTotalUsedSize += f.length();
                }
            }

            for ( int i = 0; i < bflFreeNodeFiles.size(); i++ )
            {
                BlockDBConfig.FreeNodeConfigEntry bdce = ( BlockDBConfig.FreeNodeConfigEntry ) bflFreeNodeFiles.get( i );
                File f = new File( bdce.getPath().replace( "${table-name}", config.getTableName() ) );
                String canonicalPath = f.getParentFile().getCanonicalPath();
                if ( canonicalPath.equals( dbHomePath ) )
                {
                    lTotalUsedSize += f.length();
                }
            }

            return lTotalUsedSize;
        }
        catch ( IOException ex )
        {
            throw new BdbException( "[BlockFile.getAutoExtendTotalUsedSize] Error in getting total used auto extend size.", ex );
        }
    }

    /**
     * Creates a new comparator on every call from the class named by the first config entry with
     * this index; null when no entry has the index. Reflection failures become BdbException.
     */
    public final Comparator getComparatorForIndex( int iIndex )
    {
        try
        {
            BackupFileList bflIndexComparators = config.getIndexComparators();
            Class cls = null;

            for ( int i = 0; i < bflIndexComparators.size(); i++ )
            {
                BlockDBConfig.IndexComparatorConfigEntry bictce = ( BlockDBConfig.IndexComparatorConfigEntry ) bflIndexComparators.get( i );
                int iEntryIndex = bictce.getIndex();
                if ( iEntryIndex == iIndex )
                {
                    try
                    {
                        cls = Class.forName( bictce.getClassName() );
                        Comparator cmp = ( Comparator ) cls.newInstance();
                        return cmp;
                    }
                    catch ( ClassNotFoundException ex )
                    {
                        throw new BdbException(
                            "[BlockFile.getComparatorForIndex][ClassNotFoundException] Class not found for Index: " + iIndex + ", Class Path: " + bictce.getClassName(), ex );
                    }
                    catch ( InstantiationException ex )
                    {
                        throw new BdbException( "[BlockFile.getComparatorForIndex][InstantiationException] Default constructor is probably missing for " +
                                                cls.getName(), ex );
                    }
                    catch ( IllegalAccessException ex )
                    {
                        throw new BdbException( "[BlockFile.getComparatorForIndex][IllegalAccessException] Illegal Access", ex );
                    }
                }
            }

            return null;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    public final BlockDBConfig getConfig()
    {
        return config;
    }

    /**
     * Maps a global block start to its data file: the bits above the maximum data file bit size
     * are the file index, e.g. with bit size 20, start 0x304000 lies in file 3 at offset 0x4000. A
     * file not yet open is opened from its config entry and kept in dataFiles until close.
     */
    public final BufferedRandomAccessFile getDataFile( long lBlockStart )
    {
        try
        {
            // the high bits of the block start select the data file
            int iFileIndex = ( int ) ( lBlockStart >> config.getMaxDataFileBitSize() );
            if ( dataFiles.get( iFileIndex ) != null )
            {
                return ( ( BufferedRandomAccessFile ) dataFiles.get( iFileIndex ) );
            }

            BackupFileList bflDataFiles = config.getDataFileEntries();
            // The entry is taken by list position, so config entry i must describe data file i.
            BlockDBConfig.DataFileConfigEntry bdce = ( BlockDBConfig.DataFileConfigEntry ) bflDataFiles.get( iFileIndex );

            String sTmp = bdce.getPath();
            sTmp = sTmp.replace( "${table-name}", config.getTableName() );

            BufferedRandomAccessFile raf;
            try
            {
                raf = new FreezableRandomAccessFile( null, sTmp, mode, blockUnitBitSize, false, rafCacheBitSize, 1, writable );
                if ( fileHeader != null )
                {
                    raf.setBufferSize( fileHeader.getBlockUnitBits() );
                }
            }
            catch ( IOException ex )
            {
                throw new BdbException( "[BlockFile.getDataFile] Cannot open file: " + sTmp, ex );
            }
            dataFiles.put( iFileIndex, raf );
            return raf;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Keeps the low bits, e.g. bit size 20 masks with 0xFFFFF, so 0x304000 gives 0x4000.
     */
    public final long getOffsetInDataFile( long lBlockStart )
    {
        return lBlockStart & ( ( 1L << config.getMaxDataFileBitSize() ) - 1L );
    }

    /**
     * Counts the files already in dbHomePath plus lPrefixLength for what is about to be added, and
     * compares the sum with the limit of the auto-extend entry whose path string equals
     * dbHomePath, given in GiB, e.g. 10 gives 10737418240 bytes. With no matching entry the limit
     * stays -1, so any size, even 0, counts as exceeded.
     */
    public final boolean exceedsAutoExtendLimit( String dbHomePath, long lPrefixLength )
        throws BdbException
    {
        long lCurrentUsedSize = getAutoExtendTotalUsedSize( dbHomePath );
        lCurrentUsedSize += lPrefixLength; //lPrefixLength for new file size

        long lTotalSizeLimit = -1;
        for ( int i = 0; i < config.getAutoExtendEntries().size(); i++ )
        {
            BlockDBConfig.AutoExtendConfigEntry aec = ( BlockDBConfig.AutoExtendConfigEntry ) config.getAutoExtendEntries().get( i );
            if ( aec.getPath().equals( dbHomePath ) )
            {
                lTotalSizeLimit = aec.getSizeLimitGb() * 1024L * 1024L * 1024L;
                break;
            }
        }

        if ( lCurrentUsedSize > lTotalSizeLimit )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the first auto-extend entry, in config order, that can take lPrefixLength more
     * bytes; if none can, throws BdbException.
     */
    public final BlockDBConfig.AutoExtendConfigEntry getAvailableAutoExtendConfigEntry( long lPrefixLength )
        throws BdbException
    {
        for ( int i = 0; i < config.getAutoExtendEntries().size(); i++ )
        {
            BlockDBConfig.AutoExtendConfigEntry aec = ( BlockDBConfig.AutoExtendConfigEntry ) config.getAutoExtendEntries().get( i );
            if ( !exceedsAutoExtendLimit( aec.getPath(), lPrefixLength ) )
            {
                return aec;
            }
        }
        throw new BdbException( "[BlockFile.getAvailableAutoExtendConfigEntry] No available auto extend file path. Please specify a new auto extend file path with enough space in the config file." );
    }

    public final JournalFile getJournal()
    {
        return journal;
    }

    public final JournalMemory getBlockCache()
    {
        return journalMemory;
    }

    public final int getIndexComparatorCount()
    {
        return config.getIndexComparators().size();
    }

    /**
     * Counts the auto-extend entries of the config.
     */
    public final int getConfigEntryCount()
    {
        return config.getAutoExtendEntries().size();
    }

    /**
     * Both accessors synchronize on this object, the same monitor close waits on and
     * commitFromJournal notifies.
     */
    public final synchronized void setCommitting( boolean committing )
    {
        this.committing = committing;
    }

    public final synchronized boolean isCommitting()
    {
        return committing;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
        throws T
    {
        // T is inferred as RuntimeException at each call, so the cast is unchecked and the
        // original Throwable leaves unchanged, checked or not. The method never returns; its
        // return type only lets callers write throw sneakyThrow(...) so the compiler sees the path
        // end.
        throw ( T ) thrown;
    }

}
