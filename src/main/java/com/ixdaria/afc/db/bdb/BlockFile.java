/*
 * Stores B+ tree key nodes, value nodes, free nodes and a file header as blocks in one
 * random-access file, with a lock file kept beside it. Each block is serialized into runs of up to
 * 16 block units: saveBlock keeps as many of a node's current runs as it needs, frees the rest
 * onto free lists kept in the header per unit length and block type, and takes new runs from those
 * lists or by growing the file. When a save moves an already placed node, save repoints the
 * reference to it: the header's root offset, the parent's key map or next offset, and the left
 * leaf's next link. Loaded key and value nodes sit in optional caches keyed by offset, which close
 * and rollback empty. The header lives at offset 0, is saved on every commit and is reread from
 * disk on rollback.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.io.lfs.FreezableRandomAccessFile;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.BoundedKeyPath;
import com.alrero.backup.KeyPath;
import com.alrero.backup.LruCache;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

final class BlockFile implements DebugSettings
{
  // Log.debug flag. Value assigned from system property
  private static final String debugProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockFile.debug");

  /**
   * Only the property text "true", in any letter case, enables this; an unset property gives null,
   * which equalsIgnoreCase treats as a mismatch, so debug stays off.
   */
  private static final boolean debug = "true".equalsIgnoreCase(debugProperty);

  // Log.info flag. Value assigned from system property
  private static final String infoProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockFile.info");

  /**
   * Same rule as debug: info logging is on only for a case-insensitive "true".
   */
  private static final boolean info = "true".equalsIgnoreCase(infoProperty);

  /**
   * Orders blocks by ascending file offset, e.g. a block at 0x400 sorts before one at 0x1000, and
   * equal offsets compare as 0.
   */
  private static final Comparator ABLOCK_CMP = new Comparator()
  {
    public final int compare(Object o1, Object o2)
    {
      // A null argument fails this instanceof test, so it gets the same exception as an argument
      // of the wrong type.
      if (!(o1 instanceof Block))
      {
        throw new RuntimeException("[BlockFile.ABLOCK_CMP.compare] o1 is not an instance of ABlock");
      }

      if (!(o2 instanceof Block))
      {
        throw new RuntimeException("[BlockFile.ABLOCK_CMP.compare] o2 is not an instance of ABlock");
      }

      if (o1 == null)
      {
        throw new RuntimeException("[BlockFile.ABLOCK_CMP.compare] o1 cannot be null");
      }

      if (o2 == null)
      {
        throw new RuntimeException("[BlockFile.ABLOCK_CMP.compare] o2 cannot be null");
      }

      long l1 = ((Block)o1).getOffset();
      long l2 = ((Block)o2).getOffset();

      if (l1 == l2)
      {
        return 0;
      }
      else if (l1 < l2)
      {
        return -1;
      }
      return 1;
    }
  };

  /**
   * Single handle for every block read and write; each operation seeks it first because its
   * position is shared by all methods here.
   */
  private BufferedRandomAccessFile raf;

  /**
   * Non-null only when the file is opened through a logged file system; existence checks, opening
   * and deletion then go through it instead of java.io.File.
   */
  private LoggedFileSystem fileSystem;

  private File file;

  /**
   * Named by lockFileFor, written when the file opens, deleted by close, and given its
   * modification time by setLastModified.
   */
  private File lockFile;

  /**
   * Holds the tree root offset, block sizes and free-list heads used by every allocation; rollback
   * replaces it with a fresh copy read from disk.
   */
  private FileHeader header;

  /**
   * Made with the key and value classes' no-arg constructors and handed out by getKeyInstance and
   * getValueInstance.
   */
  private IBptree.IKey keyInstance;

  private IBptree.IValue valueInstance;

  private String path;

  /**
   * Either cache is null when its multiplier passed to the constructor is 0 or less; every lookup
   * then reads the disk.
   */
  private LruCache keyNodeCache;

  private LruCache valueNodeCache;

  /**
   * Delegates with -1 for both node block-size multipliers, so a newly created file gets its
   * header from the shorter FileHeader constructor.
   */
  public BlockFile(LoggedFileSystem aFileSystem, File f, String sMode, int iWinUtilAttribFlags, int iBrafCacheBitSize, byte byBlockUnitBitSize, short sNodeSize, Class clsKey, Class clsValue, boolean bUniqueKey, int iKeyNodeCacheMultiplier, int iValueNodeCacheMultiplier) throws BdbException
  {
    this(aFileSystem, f, sMode, iWinUtilAttribFlags, iBrafCacheBitSize, byBlockUnitBitSize, sNodeSize, clsKey, clsValue, false, iKeyNodeCacheMultiplier, iValueNodeCacheMultiplier, -1, -1);
  }

  /**
   * Opens an existing file or creates a new one, and on both paths writes the lock file with this
   * object's hash code in hex. A file that exists but is empty is deleted and treated as new,
   * while a missing file with a mode that lacks "w" is rejected. Reflection failures and
   * IOExceptions come out as BdbException, after the handle is closed if it was opened.
   */
  public BlockFile(LoggedFileSystem aFileSystem, File f, String sMode, int iWinUtilAttribFlags, int iBrafCacheBitSize, byte byBlockUnitBitSize, short sNodeSize, Class clsKey, Class clsValue, boolean bUniqueKey, int iKeyNodeCacheMultiplier, int iValueNodeCacheMultiplier, int iKeyNodeBlockSizeMultiplier, int iValueNodeBlockSizeMultiplier) throws BdbException
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.init][" + path + "] Opening BlockFile ..." +
              " f=" + (f == null ? "null" : f.getPath()) +
              " sMode=" + (sMode == null ? "null" : sMode) +
              " iWinUtilAttribFlags=" + iWinUtilAttribFlags +
              " iBrafCacheBitSize=" + iBrafCacheBitSize +
              " byBlockUnitBitSize=" + byBlockUnitBitSize +
              " clsKey=" + clsKey.getName() +
              " clsValue=" + clsValue.getName() +
              " bUniqueKey=" + bUniqueKey +
              " iKeyNodeCacheMultiplier=" + iKeyNodeCacheMultiplier +
              " iValueNodeCacheMultiplier=" + iValueNodeCacheMultiplier +
              " iKeyNodeBlockSizeMultiplier=" + iKeyNodeBlockSizeMultiplier +
              " iValueNodeBlockSizeMultiplier=" + iValueNodeBlockSizeMultiplier;
      System.out.println(sMessage);
    }

    boolean bFileExisted = false;

    this.fileSystem = aFileSystem;
    this.file = f;
    this.lockFile = BlockFile.lockFileFor(f);
    this.path = f.getPath();
    try
    {
      // Both classes need an accessible no-arg constructor; otherwise the catch blocks below turn
      // the reflection error into a BdbException.
      this.keyInstance = (IBptree.IKey)clsKey.newInstance();
      this.valueInstance = (IBptree.IValue)clsValue.newInstance();

      String sFile = f.getPath();
      if (aFileSystem != null)
      {
        bFileExisted = aFileSystem.exists(sFile);
        // A zero-length file holds no header to read, so it is removed and built again from
        // scratch below.
        if (bFileExisted && aFileSystem.length(sFile) == 0)
        {
          aFileSystem.delete(sFile);
          bFileExisted = false;
        }

        // A mode without "w" cannot create a file, e.g. mode "r" on a missing path fails here.
        if (!bFileExisted && sMode.indexOf("w") == -1)
        {
          StringBuilder sbMessage = new StringBuilder();
          sbMessage.append("[BlockFile.init] Failed to create new file '").append(f.getPath()).append("' with mode=").append(sMode);
          throw new IOException(sbMessage.toString());
        }

        // Takes the same arguments as the FreezableRandomAccessFile built in the other branch,
        // here obtained from the logged file system.
        this.raf = aFileSystem.getRandomAccessFile(sFile, sMode, byBlockUnitBitSize, false, iBrafCacheBitSize, 1, true);
        // Written only after the open succeeds, so a failed open writes no lock file in this call.
        FileOutputStream fos = new FileOutputStream(lockFile);
        try
        {
          fos.write(Integer.toHexString(this.hashCode()).getBytes());
        }
        finally
        {
          fos.close();
        }
      }
      else
      {
        bFileExisted = f.exists();

        if (bFileExisted && f.length() == 0)
        {
          f.delete();
          bFileExisted = false;
        }

        if (!bFileExisted && sMode.indexOf("w") == -1)
        {
          StringBuilder sbMessage = new StringBuilder();
          sbMessage.append("[BlockFile.init] Failed to create new file '").append(f.getPath()).append("' with mode=").append(sMode);
          throw new IOException(sbMessage.toString());
        }

        // Without a logged file system the file is opened directly, with null as the first
        // argument.
        this.raf = new FreezableRandomAccessFile(null, sFile, sMode, byBlockUnitBitSize, false, iBrafCacheBitSize, 1, true);
        FileOutputStream fos = new FileOutputStream(lockFile);
        try
        {
          fos.write(Integer.toHexString(this.hashCode()).getBytes());
        }
        finally
        {
          fos.close();
        }
      }

      // For an existing file the header on disk wins: cache bounds, buffer size and node
      // capacities come from it, and the sNodeSize and byBlockUnitBitSize arguments are not used.
      if (bFileExisted)
      {
        this.header = loadHeaderFromDisk();

        if (iKeyNodeCacheMultiplier > 0)
        {
          // The bound is node size times multiplier, e.g. node size 64 with multiplier 8 passes
          // 512 to BoundedCache.
          this.keyNodeCache = new BoundedCache(header.getNodeSize() * iKeyNodeCacheMultiplier);
        }

        if (iValueNodeCacheMultiplier > 0)
        {
          this.valueNodeCache = new BoundedCache(header.getNodeSize() * iValueNodeCacheMultiplier);
        }

        byte byBlockUnitBitSize2 = header.getBlockUnitBitSize();

        this.raf.setBufferSize(byBlockUnitBitSize2);

        // Key and value node capacities come from the header's root-index and root-count fields
        // and are set on the node classes, not on this instance.
        int iNodeCapacity = header.getRootIndex();
        TreeKeyNode.setNodeCapacity(iNodeCapacity);

        iNodeCapacity = header.getRootCount();
        TreeValueNode.setNodeCapacity(iNodeCapacity);
      }
      else
      {
        if (iKeyNodeCacheMultiplier > 0)
        {
          this.keyNodeCache = new BoundedCache(sNodeSize * iKeyNodeCacheMultiplier);
        }

        if (iValueNodeCacheMultiplier > 0)
        {
          this.valueNodeCache = new BoundedCache(sNodeSize * iValueNodeCacheMultiplier);
        }

        // -1 in both multipliers means none were given and the shorter FileHeader constructor is
        // used; any other value in either selects the full one.
        if (iKeyNodeBlockSizeMultiplier != -1 || iValueNodeBlockSizeMultiplier != -1)
        {
          this.header = new FileHeader(this, (short)1, sNodeSize, byBlockUnitBitSize, -1, bUniqueKey, 0, 0, iKeyNodeBlockSizeMultiplier, iValueNodeBlockSizeMultiplier);
        }
        else
        {
          this.header = new FileHeader(this, (short)1, sNodeSize, byBlockUnitBitSize, -1, bUniqueKey, 0, 0);
        }

        // Saved first, while the file is still empty, so the header takes the start of the file;
        // loadFromDisk and loadHeaderFromDisk look for it at offset 0.
        save(header);

        int iNodeCapacity = header.getRootIndex();
        TreeKeyNode.setNodeCapacity(iNodeCapacity);

        iNodeCapacity = header.getRootCount();
        TreeValueNode.setNodeCapacity(iNodeCapacity);

        // A new root key node is written and its offset recorded in the header; commit then saves
        // the header again and commits the handle, so a new file starts with both.
        TreeKeyNode tkn = new TreeKeyNode(this);
        save(tkn);

        long l = tkn.getOffset();
        header.setTreeRootOffset(l);

        commit();
      }
    }
    catch (InstantiationException ie)
    {
      throw new BdbException("[BlockFile.init][InstantiationException] Default constructor is probably missing for " + clsKey.getName() + " or " + clsValue.getName(), ie);
    }
    catch (IllegalAccessException iae)
    {
      throw new BdbException("[BlockFile.init][InstantiationException] Default constructor is probably missing for " + clsKey.getName() + " or " + clsValue.getName(), iae);
    }
    catch (IOException ioe)
    {
      // raf is still null when the failure came before the open, e.g. the missing-file check, so
      // only a handle that was opened gets closed.
      if (raf != null)
      {
        raf.closeAndFlush(false);
      }
      throw new BdbException("[BlockFile.init] Failed to use '" + f + "' as BlockFile", ioe);
    }
  }

  /**
   * The lock file sits beside the data file with ".lck" appended, e.g. data/tree.bdb gives
   * data/tree.bdb.lck.
   */
  public static File lockFileFor(File f)
  {
    return new File(f.getParentFile(), f.getName() + ".lck");
  }

  /**
   * A cache hit returns the cached node and keeps it in the cache, so repeated lookups of a node
   * return the same object.
   */
  public final TreeKeyNode getTreeKeyNode(long lOffset)
  {
    try
    {
      if (info)
      {
        String sMessage = LogUtil.timestamp() + "[BlockFile.getTreeKeyNode][" + path + "] Getting getTreeKeyNode ..." +
                " lOffset=0x" + Long.toHexString(lOffset);
        System.out.println(sMessage);
      }

      // The Long key is the node's offset, the same key loadBlock and saveBlock store entries
      // under.
      if (keyNodeCache != null)
      {
        Long loOffset = new Long(lOffset);
        TreeKeyNode tkn = (TreeKeyNode)keyNodeCache.get(loOffset);
        if (tkn != null)
        {
          return tkn;
        }
      }

      // 2 = key node
      Block blk = loadBlock((byte)2, lOffset, null);

      // loadBlock returns the header for offset 0, so asking for offset 0 ends in this exception
      // rather than in a class cast.
      if (!(blk instanceof TreeKeyNode))
      {
        StringBuilder sbMessage = new StringBuilder();
        sbMessage.append("[Bptree.getTreeKeyNode] lOffset=0x").append(Long.toHexString(lOffset)).append(" is not an instance of TreeKeyNode. It is of type=0x").append(blk.getBlockType()).append(".");
        throw new BdbException(sbMessage.toString());
      }

      TreeKeyNode tkn = (TreeKeyNode)blk;
      if (info)
      {
        String sMessage = LogUtil.timestamp() + "[BlockFile.getTreeValueNode][" + path + "] Returning TreeKeyNode tkn=" + (tkn == null ? "null" : tkn.toString());
        System.out.println(sMessage);
      }

      return tkn;
    }
    catch (Throwable t)
    {
      // Checked exceptions from loading, such as IOException, pass through unchanged by way of
      // sneakyThrow although this method declares none.
      throw sneakyThrow(t);
    }
  }

  /**
   * A cache hit takes the node out of the cache and returns it without calling setKey, so a second
   * request for the same offset reads the disk again and caches that copy. Only the disk path
   * attaches ibptkey.
   */
  public final TreeValueNode getTreeValueNode(long lOffset, IBptree.IKey ibptkey)
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.getTreeValueNode][" + path + "] Getting TreeValueNode ..." +
              " lOffset=0x" + Long.toHexString(lOffset) +
              " ibptkey=" + (ibptkey == null ? "null" : ibptkey.toString());
      System.out.println(sMessage);
    }

    if (valueNodeCache != null)
    {
      Long loOffset = new Long(lOffset);
      TreeValueNode tvn = (TreeValueNode)valueNodeCache.remove(loOffset);
      if (tvn != null)
      {
        return tvn;
      }
    }

    // 3 = value node
    Block blk = loadBlock((byte)3, lOffset, ibptkey);
    // Offset 0 yields the header, which fails this cast with a ClassCastException.
    TreeValueNode tvn = (TreeValueNode)blk;
    tvn.setKey(ibptkey);

    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.getTreeValueNode][" + path + "] Returning TreeValueNode tvn=" + (tvn == null ? "null" : tvn.toString());
      System.out.println(sMessage);
    }

    return tvn;
  }

  /**
   * Unlike the two getters, which pass the type they expect, this reads the type byte stored at
   * lBlockStart to choose the block class; offset 0 returns a freshly read header without reading
   * a type byte.
   */
  public final Block loadFromDisk(long lBlockStart, IBptree.IKey ibptkey) throws IOException
  {
    if (debug)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.loadFromDisk][" + path + "] Loading from disk ..." +
              " lBlockStart=0x" + Long.toHexString(lBlockStart) +
              " ibptkey=" + (ibptkey == null ? "null" : ibptkey.toString());
      System.out.println(sMessage);
    }

    if (lBlockStart == 0)
    {
      return loadHeaderFromDisk();
    }

    raf.seek(lBlockStart);

    byte byType = Block.readBlockType(raf);

    Block blk = loadBlock(byType, lBlockStart, ibptkey);

    if (debug)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.loadFromDisk][" + path + "] Returning ABlock ... blk=" + (blk == null ? "null" : blk.toString());
      System.out.println(sMessage);
    }

    return blk;
  }

  /**
   * Builds an empty block of the given type and fills it from disk with readBlocks; types 0, 2 and
   * 3 are accepted and any other throws. Offset 0 returns the header whatever byType says. Key and
   * value nodes are then cached under their offset, while free nodes are not cached.
   */
  private Block loadBlock(byte byType, long lBlockStart, IBptree.IKey ibptkey)
  {
    try
    {
      if (debug)
      {
        String sMessage = LogUtil.timestamp() + "[BlockFile.loadFromDisk][" + path + "] Loading from disk ..." +
                " byType=" + byType +
                " lBlockStart=0x" + Long.toHexString(lBlockStart) +
                " ibptkey=" + (ibptkey == null ? "null" : ibptkey.toString());
        System.out.println(sMessage);
      }

      if (lBlockStart == 0)
      {
        return loadHeaderFromDisk();
      }

      Block blk;

      if (byType == 0) // free node
      {
        blk = new FreeNode(this, lBlockStart);
      }
      else if (byType == 2) // key node
      {
        blk = new TreeKeyNode(this);
      }
      else if (byType == 3) // value node
      {
        blk = new TreeValueNode(this, -1, -1, ibptkey);
      }
      else
      {
        throw new BdbException("[BlockFile.loadFromDisk] Invalid type=" + byType);
      }

      blk.readBlocks(raf, lBlockStart);

      // Cached under the block's own offset, the key that getTreeKeyNode, getTreeValueNode and
      // saveBlock use.
      if (byType == 2 && keyNodeCache != null)
      {
        Long lo$Offset = new Long(blk.getOffset());
        keyNodeCache.putEntry(lo$Offset, blk);
      }
      else if (byType == 3 && valueNodeCache != null)
      {
        Long lo$Offset = new Long(blk.getOffset());
        valueNodeCache.putEntry(lo$Offset, blk);
      }

      if (debug)
      {
        String sMessage = LogUtil.timestamp() + "[BlockFile.loadFromDisk][" + path + "] Returning ABlock ... blk=" + blk.toString();
        System.out.println(sMessage);
      }

      return blk;
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Descends from tkn through each node's next offset, the rightmost child link, until it reaches
   * a leaf, so the result is the rightmost leaf under tkn. When stkKeyPath is given, each visited
   * node, the leaf included, is pushed onto it with the top node first.
   */
  private TreeKeyNode getLargestKeyNode(KeyPath stkKeyPath, TreeKeyNode tkn)
  {
    while (true)
    {
      if (info)
      {
        String sMessage = LogUtil.timestamp() + "[BlockFile.getLargestKeyNode][" + path + "] Getting largest key node ..." +
                " stkKeyPath=" + (stkKeyPath == null ? "null" : stkKeyPath.toString()) +
                " tkn=" + (tkn == null ? "null" : tkn.toString());
        System.out.println(sMessage);
      }

      if (stkKeyPath != null)
      {
        stkKeyPath.push(tkn);
      }

      if (tkn.isLeaf())
      {
        if (info)
        {
          String sMessage = LogUtil.timestamp() + "[BlockFile.getLargestKeyNode][" + path + "] Returning TreeKeyNode ... tkn=" + (tkn == null ? "null" : tkn.toString());
          System.out.println(sMessage);
        }

        return tkn;
      }

      tkn = getTreeKeyNode(tkn.getNextOffset());
    }
  }

  /**
   * Left-hand counterpart of getLargestKeyNode: follows the first key map's offset at each level
   * and returns the first key map of the leftmost leaf, pushing visited nodes when stkKeyPath is
   * given. The first key map is read before the leaf test because it is the result at a leaf and
   * the child link above one.
   */
  public final KeyMap getSmallestKeyMap(KeyPath stkKeyPath, TreeKeyNode tkn)
  {
    while (true)
    {
      if (info)
      {
        String sMessage = LogUtil.timestamp() + "[BlockFile.getSmallestKeyNode][" + path + "] Getting smallest key map ..." +
                " stkKeyPath=" + (stkKeyPath == null ? "null" : stkKeyPath.toString()) +
                " tkn=" + (tkn == null ? "null" : tkn.toString());
        System.out.println(sMessage);
      }

      if (stkKeyPath != null)
      {
        stkKeyPath.push(tkn);
      }

      KeyMap kmLeftMost = (KeyMap)tkn.getKeyMaps().first();

      if (tkn.isLeaf())
      {
        if (info)
        {
          String sMessage = LogUtil.timestamp() + "[BlockFile.getSmallestKeyMap][" + path + "] Returning TreeKeyNode ... kmLeftMost=" + (kmLeftMost == null ? "null" : kmLeftMost.toString());
          System.out.println(sMessage);
        }
        return kmLeftMost;
      }

      tkn = getTreeKeyNode(kmLeftMost.getOffset());
    }
  }

  /**
   * Writes blk and, when that moved an already placed block, repoints the one reference to it. A
   * block never saved before has offset -1 and needs no repair, and a moved tree root only changes
   * the header's root offset. Otherwise the parent is found by descending from the root with blk's
   * key, and its key map for the old offset, or its next offset, is set to the new offset before
   * the parent is written.
   */
  public final void save(Block blk)
  {
    try
    {
      if (info)
      {
        String sMessage = LogUtil.timestamp() + "[BlockFile.save][" + path + "] Saving block ... blk=" + (blk == null ? "null" : blk.toString());
        System.out.println(sMessage);
      }

      long lOldOffset = blk.getOffset(); // Remember current offset as we will need to change parent reference to the newly allocated block offset
      saveBlock(blk, false);
      long lNewOffset = blk.getOffset();
      if (lOldOffset != -1)
      {
        if (lNewOffset != lOldOffset)
        {
          long lTreeRootOffset = header.getTreeRootOffset();
          // A moved root has no parent, so only the header's root offset changes; the header is
          // written at once and marked modified so commit writes it again.
          if (lOldOffset == lTreeRootOffset)
          {
            if (info)
            {
              String sMessage = LogUtil.timestamp() + "[BlockFile.save][" + path + "] Saving tree root node ... lTreeRootOffset=0x" + Long.toHexString(lTreeRootOffset);
              System.out.println(sMessage);
            }

            header.setTreeRootOffset(lNewOffset);
            saveBlock(header, false);
            header.setModified(true);
            return;
          }

          // The descent uses blk's key rather than its offset, because the parent still names the
          // old offset at this point.
          KeyPath stkKeyPath = getParentTreeKeyNode(blk);
          TreeKeyNode tknParent = (TreeKeyNode)stkKeyPath.peek();
          if (tknParent == null)
          {
            StringBuilder sbMessage = new StringBuilder();
            sbMessage.append("[BlockFile.save] tknParent cannot be null for blk (").append(blk).append(")");
            throw new BdbException(sbMessage.toString());
          }

          if (blk instanceof TreeKeyNode)
          {
            TreeKeyNode tkn = (TreeKeyNode)blk;
            // Look up the parent's key map that references the old offset
            KeyMap kmParentRef = null;
            {
              // The probe pairs the node's first key with its old offset, the form of a parent key
              // map that points at this child; a miss sends the repair below to the parent's next
              // offset instead.
              long lBlockStart = lOldOffset;
              TreeKeyNode tknCurrChild = tkn;

              if (info)
              {
                String sMessage = LogUtil.timestamp() + "[BlockFile.getParentRefKeyMap][" + path + "] Getting parent reference key map ..." +
                        " lBlockStart=0x" + Long.toHexString(lBlockStart) +
                        " (TreeKeyNode) tkn=" + (tknCurrChild == null ? "null" : tknCurrChild.toString());
                System.out.println(sMessage);
              }

              KeyPath stkKeyPath$ = getParentTreeKeyNode(tknCurrChild);

              TreeKeyNode tknChildParent = (TreeKeyNode)stkKeyPath$.peek();
              BackupFileList alParentKeyMaps = tknChildParent.getKeyMaps();

              KeyMap kmFirstKeyMap = (KeyMap)tknCurrChild.getKeyMaps().first();
              KeyMap kmKeyMap = new KeyMap(kmFirstKeyMap.getKey(), lBlockStart);

              int i = alParentKeyMaps.binarySearch(kmKeyMap);
              if (i >= 0)
              {
                kmParentRef = (KeyMap)alParentKeyMaps.get(i);
                if (info)
                {
                  String sMessage = LogUtil.timestamp() + "[BlockFile.getParentRefKeyMap][" + path + "] Returning ... tknkmParentRef=" + (kmParentRef == null ? "null" : kmParentRef.toString());
                  System.out.println(sMessage);
                }
              }
            }

            if (kmParentRef != null)
            {
              // we know that this is not the right most child, as there can only be 1 right most child
              BackupFileList blParentRefKeyMaps = tknParent.getKeyMaps();
              // Removing the key map before its offset changes and adding it back afterwards keeps
              // it locatable in the sorted list, whose binary searches here match key and offset
              // together.
              blParentRefKeyMaps.remove(kmParentRef);
              kmParentRef.setOffset(lNewOffset);
              blParentRefKeyMaps.add(kmParentRef);
            }
            else
            {
              // else it is the right most child, thus we know it has no siblings, because there can
              // only be 1 right most child
              tknParent.setNextOffset(lNewOffset);
            }
            // Find the leaf on the left whose sibling link must point to the new offset
            TreeKeyNode tknLeftLeaf = null;
            {
              long lBlockStart = lOldOffset;
              TreeKeyNode tknCurrChild = tkn;

              if (info)
              {
                String sMessage = LogUtil.timestamp() + "[BlockFile.getLeftLeafNode][" + path + "] Getting left sibling leaf node for ..." +
                        " tkn=" + (tknCurrChild == null ? "null" : tknCurrChild.toString()) +
                        " lBlockStart=0x" + Long.toHexString(lBlockStart);
                System.out.println(sMessage);
              }

              KeyMap kmFirstKey = (KeyMap)tknCurrChild.getKeyMaps().first();
              KeyPath stkKeyPath$ = getParentTreeKeyNode(tknCurrChild);
              TreeKeyNode tknLeafParent = (TreeKeyNode)stkKeyPath$.peek();
              BackupFileList lParentKeyMap = tknLeafParent.getKeyMaps();

              KeyMap kmKey = new KeyMap(kmFirstKey.getKey(), lBlockStart);

              // On a hit, the node named by the matching key map becomes the left leaf.
              int i = lParentKeyMap.binarySearch(kmKey);
              if (i >= 0)
              {
                KeyMap kmLeftRef = (KeyMap)lParentKeyMap.get(i);
                TreeKeyNode tknLeftSibling = null;
                {
                  long lOffset$$ = kmLeftRef.getOffset();
                  tknLeftSibling = getTreeKeyNode(lOffset$$);
                  if (info)
                  {
                    String sMessage = LogUtil.timestamp() + "[BlockFile.getLeftLeafNode][" + path + "] Returning TreeKeyNode ... tknLeftSibling=" + (tknLeftSibling == null ? "null" : tknLeftSibling.toString());
                    System.out.println(sMessage);
                  }
                }
                tknLeftLeaf = tknLeftSibling;
              }
              else
              {
                // On a miss, the top of the same path is searched again; a hit there is taken down
                // to its rightmost leaf with getLargestKeyNode, and a miss leaves no left leaf to
                // update.
                TreeKeyNode tknParent$ = (TreeKeyNode)stkKeyPath$.peek();
                if (tknParent$ == null)
                {
                  if (info)
                  {
                    String sMessage = LogUtil.timestamp() + "[BlockFile.getLeftLeafNode][" + path + "] Returning null ...";
                    System.out.println(sMessage);
                  }
                  tknLeftLeaf = null;
                }
                else
                {
                  BackupFileList blParentKeyMaps$ = tknParent$.getKeyMaps();
                  i = blParentKeyMaps$.binarySearch(kmKey);
                  if (i >= 0)
                  {
                    KeyMap kmLeftRef = (KeyMap)blParentKeyMaps$.get(i);
                    tknLeftLeaf = getTreeKeyNode(kmLeftRef.getOffset());
                    tknLeftLeaf = getLargestKeyNode(null, tknLeftLeaf);
                  }
                  else
                  {
                    if (info)
                    {
                      String sMessage = LogUtil.timestamp() + "[BlockFile.getLeftLeafNode][" + path + "] Returning null ...";
                      System.out.println(sMessage);
                    }
                    tknLeftLeaf = null;
                  }
                }
              }
            }

            // The left leaf's next offset is pointed at the new offset and written at once with
            // saveBlock; a null result means no leaf link changes.
            if (tknLeftLeaf != null)
            {
              tknLeftLeaf.setNextOffset(lNewOffset);
              saveBlock(tknLeftLeaf, false);
            }
          }
          else if (blk instanceof TreeValueNode)
          {
            // Value nodes carry no key maps of their own, so the probe uses the node's key with
            // the old offset; a miss leaves the parent's key maps as they are.
            TreeValueNode tvn = (TreeValueNode)blk;
            // Look up the parent's key map that references the old offset
            KeyMap kmParentRef = null;

            long lBlockStart = lOldOffset;
            TreeValueNode tvnChild = tvn;

            if (info)
            {
              String sMessage = LogUtil.timestamp() + "[BlockFile.getParentRefKeyMap][" + path + "] Getting parent reference key map ..." +
                      " lBlockStart=0x" + Long.toHexString(lBlockStart) +
                      " (TreeValueNode) tvn=" + (tvnChild == null ? "null" : tvnChild.toString());
              System.out.println(sMessage);
            }

            KeyPath stkKeyPath$ = getParentTreeKeyNode(tvnChild);
            TreeKeyNode tknParent2 = (TreeKeyNode)stkKeyPath$.peek();
            BackupFileList alParentKeyMaps = tknParent2.getKeyMaps();

            KeyMap kmKeyMap = new KeyMap(tvnChild.getKey(), lBlockStart);

            int i = alParentKeyMaps.binarySearch(kmKeyMap);
            if (i >= 0)
            {
              kmParentRef = (KeyMap)alParentKeyMaps.get(i);
              if (info)
              {
                String sMessage = LogUtil.timestamp() + "[BlockFile.getParentRefKeyMap][" + path + "] Returning ... tknkmParentRef=" + (kmParentRef == null ? "null" : kmParentRef.toString());
                System.out.println(sMessage);
              }
            }
            else
            {
              kmParentRef = null;
            }

            if (kmParentRef != null)
            {
              // we know that this is not the right most child, as there can only be 1 right most child
              BackupFileList blParentRefKeyMaps = tknParent.getKeyMaps();
              blParentRefKeyMaps.remove(kmParentRef);
              kmParentRef.setOffset(lNewOffset);
              blParentRefKeyMaps.add(kmParentRef);
            }
          }

          // The parent is written with saveBlock rather than save, so no further reference repair
          // runs for it, and it is then marked modified.
          saveBlock(tknParent, false);
          tknParent.setModified(true);
        }
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }


  /**
   * Frees the blocks of the node stored at lOffset, without changing any node that refers to it.
   */
  public final void removeAt(long lOffset)
  {
    try
    {
      // loadFromDisk reads the stored type byte, so key, value and free nodes are all loaded
      // before being freed.
      remove2(loadFromDisk(lOffset, null));
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Frees each run of blk onto the free list for its unit length and block type, then sets the
   * block's offsets and used size to -1. Parent key maps and next offsets that name blk are left
   * as they are; callers that need them gone must update them.
   */
  public final void remove2(Block blk) throws BdbException
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.remove][" + path + "] Removing block ... blk=" + (blk == null ? "null" : blk.toString());
      System.out.println(sMessage);
    }

    long lOffset = blk.getOffset();

    blk.setRemoved(true);

    // Parallel lists: the start offset of each run and that run's unit length, which freeBlocks
    // needs per run; differing sizes are rejected before anything is freed.
    LinkedList llChains = blk.getOffsets();
    LinkedList llChainUnitLengths = blk.getTypes();

    if (llChains.size() != llChainUnitLengths.size())
    {
      StringBuilder sbMessage = new StringBuilder();
      sbMessage.append("[BlockFile.delete] llChainOffsets.size()=").append(llChains.size());
      sbMessage.append(" is not equal to llChainUnitLengths.size()=").append(llChainUnitLengths.size());
      throw new BdbException(sbMessage.toString());
    }

    Iterator itrOffsets = llChains.iterator();
    Iterator itrUnitLengths = llChainUnitLengths.iterator();

    while (itrOffsets.hasNext())
    {
      Long loOffset = (Long)itrOffsets.next();
      Byte byUnit = (Byte)itrUnitLengths.next();

      // Each run goes onto the list for its own length and the block's type, e.g. runs of 16 and 4
      // units land on two different lists.
      freeBlocks(loOffset.longValue(), byUnit.byteValue(), blk.getBlockType());
    }

    if (keyNodeCache != null && blk instanceof TreeKeyNode)
    {
      Long lo$Offset = new Long(lOffset);
      keyNodeCache.get(lo$Offset);
    }
    else if (valueNodeCache != null && blk instanceof TreeValueNode)
    {
      Long lo$Offset = new Long(lOffset);
      valueNodeCache.get(lo$Offset);
    }

    if (blk != null)
    {
      // With offset -1 a later save of this object skips reference repair.
      blk.setOffset(-1);
      blk.setNextBlockOffset(-1);
      blk.setParentOffset(-1);
      blk.setSiblingOffset(-1);
      blk.setUsedSize(-1);
    }
  }

  // Walks from the tree root down to a leaf, recording the visited key nodes.
  private KeyPath getParentTreeKeyNode(Block blk) throws BdbException
  {
    // Only key and value nodes carry a key to descend by; any other block is rejected.
    if ((blk instanceof TreeKeyNode) || (blk instanceof TreeValueNode))
    {
      // Accepted block type
    }
    else
    {
      throw new BdbException("[BlockFile.getParentTreeKeyNode] ");
    }

    // The path holds at most 200 nodes; a deeper descent throws instead of growing the path.
    KeyPath stkKeyPath = new BoundedKeyPath(200);
    TreeKeyNode tknCurr = getTreeKeyNode(header.getTreeRootOffset());

    while (true)
    {
      // A null node ends the descent early and returns the path so far.
      if (tknCurr == null)
      {
        return stkKeyPath;
      }

      if (stkKeyPath.isFull())
      {
        throw new BdbException("[BlockFile.getParentTreeKeyNode] ");
      }

      stkKeyPath.push(tknCurr);

      if (tknCurr.isLeaf())
      {
        return stkKeyPath;
      }

      BackupFileList blKeyMaps = tknCurr.getKeyMaps();
      // Note: The searchKey blkKeyMap has 0 as left reference block offset, thus it will not exists in the
      // Note: parent node key maps.
      KeyMap kmSearchKey;
      if (blk instanceof TreeValueNode)
      {
        kmSearchKey = new KeyMap(((TreeValueNode)blk).getKey(), 0);
      }
      else
      {
        kmSearchKey = new KeyMap(((KeyMap)((TreeKeyNode)blk).getKeyMaps().first()).getKey(), 0);
      }
      // Example with key maps keyed 10, 20, 30: probe 25 is absent with insertion point 2, so the
      // child of key 30 is taken; probe 35 gives insertion point 3, equal to the size, so the next
      // offset is followed.
      int i = blKeyMaps.binarySearch(kmSearchKey);
      if (i < 0)
      {
        i = -i - 1;
        if (i == blKeyMaps.size())
        {
          long l = tknCurr.getNextOffset();
          tknCurr = getTreeKeyNode(l);
        }
        else
        {
          KeyMap kmKeyMap = (KeyMap)blKeyMaps.get(i);
          long l = kmKeyMap.getOffset();
          tknCurr = getTreeKeyNode(l);
        }
      }
      else
      {
        // On an exact match the descent goes one step right, to the next key map's child, or to
        // the next offset when the match is the last key map; e.g. a match at key 20 leads to the
        // child of key 30.
        if (i == blKeyMaps.size() - 1)
        {
          long l = tknCurr.getNextOffset();
          tknCurr = getTreeKeyNode(l);
        }
        else
        {
          KeyMap kmKeyMap = (KeyMap)blKeyMaps.get(i + 1);
          long l = kmKeyMap.getOffset();
          tknCurr = getTreeKeyNode(l);
        }
      }
    }
  }

  /**
   * Empties both caches, closes the handle and deletes the lock file, in that order.
   */
  public final void close(boolean bFlush)
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.close][" + path + "] Closing ... bFlush=" + false;
      System.out.println(sMessage);
    }

    if (keyNodeCache != null)
    {
      keyNodeCache.clear();
    }

    if (valueNodeCache != null)
    {
      valueNodeCache.clear();
    }

    raf.closeAndFlush(false);
    lockFile.delete();
  }

  /**
   * The header is saved before raf.commit so header changes since the last commit, such as
   * free-list heads and the root offset, go into this commit.
   */
  public final void commit()
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.commit][" + path + "] Committing ...";
      System.out.println(sMessage);
    }

    save(header);
    raf.commit();
  }

  /**
   * Sets the time on the lock file only; the data file keeps its own.
   */
  public final void setLastModified(long lLastModified)
  {
    this.lockFile.setLastModified(lLastModified);
  }

  /**
   * Caches are emptied before the handle rolls back because they may hold nodes changed after the
   * last commit; the header is then reread from disk for the same reason.
   */
  public final void rollback()
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.rollback][" + path + "] Rolling back ...";
      System.out.println(sMessage);
    }

    if (keyNodeCache != null)
    {
      keyNodeCache.clear();
    }

    if (valueNodeCache != null)
    {
      valueNodeCache.clear();
    }

    raf.rollback();
    try
    {
      header = loadHeaderFromDisk();
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Closes first, releasing the handle and removing the lock file, then deletes the data file
   * through the logged file system when one was given.
   */
  public final void deleteFile()
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.deleteFile][" + path + "] Deleting file ...";
      System.out.println(sMessage);
    }

    close(false);

    if (fileSystem != null)
    {
      fileSystem.delete(file.getPath());
    }
    else
    {
      file.delete();
    }
  }

  public final void freeze() throws IOException
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.freeze][" + path + "] Freezing file ...";
      System.out.println(sMessage);
    }

    // Freezing and unfreezing are passed straight to the handle.
    raf.freeze();
  }

  public final void unfreeze()
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.unfreeze][" + path + "] Unfreezing file ...";
      System.out.println(sMessage);
    }

    raf.unfreeze();
  }

  /**
   * bLatestView is passed on to the handle, which picks the view of the file the stream reads.
   */
  public final InputStream getFileInputStream(boolean bLatestView)
  {
    if (info)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.getFileInputStream][" + path + "] Getting BlockFile InputStream ... bLatestView=" + bLatestView;
      System.out.println(sMessage);
    }

    return raf.getInputStream(bLatestView);
  }

  public final FileHeader getHeader()
  {
    return header;
  }

  public final String getPath()
  {
    return file.getPath();
  }

  public final IBptree.IValue getValueInstance()
  {
    return valueInstance;
  }

  public final IBptree.IKey getKeyInstance()
  {
    return keyInstance;
  }

  /**
   * Seeks to 0 and reads the header into a FileHeader built with placeholder values (-1, false,
   * 0), which readBlocks fills from disk.
   */
  private FileHeader loadHeaderFromDisk() throws BdbException, EOFException
  {
    if (debug)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.loadHeaderFromDisk][" + path + "] Loading header from disk ... ";
      System.out.println(sMessage);
    }

    raf.seek(0L);

    FileHeader fh = new FileHeader(this, (short)-1,
                                         (short)-1, // sNodeSize
                                         (byte)-1, // byBlockUnitBitSize
                                         (long)-1,
                                         false, // bUniqueKey
                                         0L,
                                         0
    );
    fh.readBlocks(raf, 0);

    return fh;
  }

  /**
   * Serializes blk and writes it into runs of at most 16 units, keeping as many of its current
   * runs as it needs, freeing the rest and allocating more when short. On return the block's
   * offset is its first run, its sibling offset is its last run, and its run lists describe the
   * runs just written.
   */
  private void saveBlock(Block blk, boolean bForceContinuousBlock) throws BdbException
  {
    if (debug)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.saveBlock][" + path + "] Saving block ... " +
              " blk=" + (blk == null ? "null" : blk.toString()) +
              " bForceContinuousBlock=false";
      System.out.println(sMessage);
    }

    long lOffset = blk.getOffset();
    BlockWriter blockWriter = new BlockWriter();

    // computeAllocation fills blockWriter with the serialized bytes and reports the units and
    // bytes needed in blockCount and requiredBytes.
    BlockAllocation ba = blk.computeAllocation(blockWriter);

    LinkedList llExistingChainOffsets = blk.getOffsets();
    LinkedList llExistingChainUnitLengths = blk.getTypes();

    if (llExistingChainOffsets.size() != llExistingChainUnitLengths.size())
    {
      StringBuilder sbMessage = new StringBuilder();
      sbMessage.append("[BlockFile.saveBlock] (llExistingChainOffsets.size()=").append(llExistingChainOffsets.size()).append(")");
      sbMessage.append(" != (llExistingChainUnitLengths.size()=").append(llExistingChainUnitLengths.size()).append(")");
      throw new BdbException(sbMessage.toString());
    }

    ArrayList alNewChainOffsets = new ArrayList(32);
    ArrayList alNewChainUnitLengths = new ArrayList(32);

    Iterator itrExistingOffsets = llExistingChainOffsets.iterator();
    Iterator itrExistingChainUnitLengths = llExistingChainUnitLengths.iterator();
    while (itrExistingOffsets.hasNext())
    {
      long lExistingChainOffset = (Long)itrExistingOffsets.next();
      byte byExistingChainUnitLengths = (Byte)itrExistingChainUnitLengths.next();

      // Reuse stops at a run once less than 16 units remain and that run covers them. E.g. a need
      // of 20 with runs of 16 and 4 keeps the 16 (4 left), then keeps the 4 and stops; a need of 3
      // keeps the 16, the count drops to -13, and the 4-unit run is freed below.
      boolean bFitsOneChain = (ba.blockCount < 16) ? true : false;
      boolean bLargeEnough = (byExistingChainUnitLengths >= ba.blockCount) ? true : false;
      boolean bDone = bFitsOneChain && bLargeEnough;

      // Each visited run is kept, even one larger than needed, so a node that shrinks can keep
      // spare room in its last run.
      alNewChainOffsets.add(new Long(lExistingChainOffset));
      alNewChainUnitLengths.add(new Byte(byExistingChainUnitLengths));
      ba.blockCount -= byExistingChainUnitLengths;

      if (bDone)
      {
        // Large enough. Done with the existing offset list.
        break;
      }
    }

    // Free any remaining blocks
    while (itrExistingOffsets.hasNext())
    {
      long lExistingChainOffset = (Long)itrExistingOffsets.next();
      byte byExistingChainUnitLengths = (Byte)itrExistingChainUnitLengths.next();

      freeBlocks(lExistingChainOffset, byExistingChainUnitLengths, blk.getBlockType());
    }

    // New runs hold at most 16 units each, e.g. a remaining need of 20 gets a 16-unit run and then
    // a 4-unit run; a count at or below 0 after reuse allocates nothing.
    while (ba.blockCount > 0)
    {
      byte byBlockUnitLength = (byte)Math.min(ba.blockCount, 16);

      long lNewChainOffset = -1;
      {
        byte byBlockUnitLength$ = byBlockUnitLength;
        byte blkType = blk.getBlockType();
        int iSlotCount = blk.getSlotCount();

        if (debug)
        {
          String sMessage = LogUtil.timestamp() + "[BlockFile.allocateBlocks][" + path + "] Allocating block ... byBlockUnitLength=" + byBlockUnitLength$;
          System.out.println(sMessage);
        }

        // Free lists are kept per unit length and block type, so only a run of exactly this length
        // and type is reused. The head is taken off its list by moving the header's head to that
        // free node's next offset, and the header is saved at once.
        long lFreeListHeadOffset = header.getFreeBlockOffset(byBlockUnitLength$, blkType);
        if (lFreeListHeadOffset != -1)
        {
          // 0 = free node
          Block fn = loadBlock((byte)0, lFreeListHeadOffset, null);

          long lNewFreeListHeadOffset = fn.getNextBlockOffset();
          if (debug)
          {
            String sMessage = LogUtil.timestamp() + "[BlockFile.allocateBlocks][" + path + "] Reusing free node, lFreeListHead=0x" + Long.toHexString(lFreeListHeadOffset) + " lNextFreeOffset=0x" + Long.toHexString(lNewFreeListHeadOffset);
            System.out.println(sMessage);
          }
          header.setFreeBlockOffset(lNewFreeListHeadOffset, byBlockUnitLength$, blkType);

          save(header);

          lNewChainOffset = lFreeListHeadOffset;
        }
        else
        {
          // Expand the File
          long lEndOfFile = raf.getFileLength();
          if (debug)
          {
            String sMessage = LogUtil.timestamp() + "[BlockFile.allocateBlocks][" + path + "] Expanding file, lEndOfFile=0x" + Long.toHexString(lEndOfFile);
            System.out.println(sMessage);
          }

          // A run spans block size times unit length times slot count bytes, e.g. 512 x 4 x 1 =
          // 2048, and the new run starts at the old end of the file.
          raf.seek(lEndOfFile + header.getBlockSize() * byBlockUnitLength$ * iSlotCount - 1);
          raf.write(-1); // Writing the last byte extends the file to its new length

          lNewChainOffset = lEndOfFile;
        }
      }

      alNewChainOffsets.add(new Long(lNewChainOffset));
      alNewChainUnitLengths.add(new Byte(byBlockUnitLength));
      ba.blockCount -= byBlockUnitLength;
    }

    // The block's run lists are emptied here and refilled in the write loop, so afterwards they
    // describe exactly the runs written.
    llExistingChainOffsets.clear();
    llExistingChainUnitLengths.clear();

    long lFirstOffset = ((Long)alNewChainOffsets.get(0)).longValue();
    long lLastOffset = ((Long)alNewChainOffsets.get(alNewChainOffsets.size() - 1)).longValue();
    blk.setOffset(lFirstOffset);
    blk.setParentOffset(lFirstOffset);
    blk.setSiblingOffset(lLastOffset);

    int iBytesWritten = 0;
    for (int i = 0; i < alNewChainOffsets.size(); i++)
    {
      long lNewChainOffset = ((Long)alNewChainOffsets.get(i)).longValue();
      byte byBlockUnitLength = ((Byte)alNewChainUnitLengths.get(i)).byteValue();

      // A run's payload room is its byte size less Block.HEADER_SIZE; the run header written first
      // links to the next run, or -1 for the last, so the chain can be followed from the first
      // run.
      int iMaxBytesPerWrite = header.getBlockSize() * byBlockUnitLength * blk.getSlotCount() - Block.HEADER_SIZE;
      long lNextNewChainOffset = -1;
      if (i + 1 < alNewChainOffsets.size())
      {
        lNextNewChainOffset = ((Long)alNewChainOffsets.get(i + 1)).longValue();
      }

      raf.seek(lNewChainOffset);
      blk.setNextBlockOffset(lNextNewChainOffset);
      // Each run header records the run's unit length, which readBlocks reads back and remove2
      // frees by.
      blk.setChainUnitLength(byBlockUnitLength);

      // Bytes are taken from the writer's buffer in order, e.g. a 3000-byte body over two runs
      // with room R each (R under 3000) writes R bytes, then 3000 - R.
      int iToBeWritten = Math.min((int)ba.requiredBytes, iMaxBytesPerWrite); // requiredBytes is long

      blk.setUsedSize(iToBeWritten);
      blk.writeHeader(raf);
      raf.write(blockWriter.getBuffer(), blockWriter.getOffset() + iBytesWritten, iToBeWritten);
      iBytesWritten += iToBeWritten;

      ba.requiredBytes -= iToBeWritten;

      llExistingChainOffsets.add(new Long(lNewChainOffset));
      llExistingChainUnitLengths.add(new Byte(byBlockUnitLength));
    }

    // A leftover count means the chosen runs held fewer payload bytes than the block needs; the
    // exception comes after those runs were already written.
    if (ba.requiredBytes != 0)
    {
      throw new BdbException("[BlockFile.saveBlock] Not all data can be written to blocks available");
    }

    // notify any caches of change in offset
    long lBlkOffset = blk.getOffset();
    Long lo$OldOffset = new Long(lOffset);
    Long lo$NewOffset = new Long(lBlkOffset);

    // The entry under the old offset is looked up and the block is put under its new offset, so
    // later lookups by the new offset hit the cache.
    if (keyNodeCache != null && blk instanceof TreeKeyNode)
    {
      keyNodeCache.get(lo$OldOffset);
      keyNodeCache.putEntry(lo$NewOffset, blk);
    }
    else if (valueNodeCache != null && blk instanceof TreeValueNode)
    {
      valueNodeCache.get(lo$OldOffset);
      valueNodeCache.putEntry(lo$NewOffset, blk);
    }
  }

  /**
   * Pushes one run onto the front of the free list for its unit length and block type, so the run
   * freed last is the first reused. A FreeNode header linking to the previous head, then the
   * free-node tag, is written at lBlockStart, after which the header's head becomes lBlockStart
   * and the header is saved. Lengths over 16 are rejected because saveBlock never allocates a
   * longer run.
   */
  private void freeBlocks(long lBlockStart, byte byBlockUnitLength, byte byBlockUnitType) throws BdbException
  {
    if (debug)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.freeBlocks][" + path + "] Freeing block ..." +
              " lBlockStart=0x" + Long.toHexString(lBlockStart) +
              " byBlockUnitLength=" + byBlockUnitLength;
      System.out.println(sMessage);
    }

    if (byBlockUnitLength > 16)
    {
      StringBuilder sbMessage = new StringBuilder();
      sbMessage.append("[BlockFile.freeBlocks] byBlockUnitLength=").append(byBlockUnitLength);
      sbMessage.append(" cannot be greater than 16");
      throw new BdbException(sbMessage.toString());
    }

    FreeNode fn = new FreeNode(this, lBlockStart);
    fn.setChainUnitLength(byBlockUnitLength);

    long lPrevFreeListHeadOffset = header.getFreeBlockOffset(byBlockUnitLength, byBlockUnitType);
    if (debug)
    {
      String sMessage = LogUtil.timestamp() + "[BlockFile.freeBlocks][" + path + "] lPrevFreeListHeadOffset=0x" + Long.toHexString(lPrevFreeListHeadOffset);
      System.out.println(sMessage);
    }
    // Set free node's next offset to the existing free list offset
    fn.setNextBlockOffset(lPrevFreeListHeadOffset);
    fn.setParentOffset(-1);
    fn.setSiblingOffset(-1);
    fn.setUsedSize(FreeNode.FREE_NODE_TAG_LENGTH);

    raf.seek(lBlockStart);
    fn.writeHeader(raf);
    raf.write(FreeNode.FREE_NODE_TAG);

    // Set the new free list offset into header
    header.setFreeBlockOffset(lBlockStart, byBlockUnitLength, byBlockUnitType);
    save(header);
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased, so the Throwable is thrown as it is, checked or not;
    // the RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
    // sees the path end.
    throw (T)thrown;
  }
}
