package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.KeyPath;
import com.alrero.backup.PathTree;
import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/*
 * B+ tree stored in a block file. Leaf nodes hold key maps that point to
 * value nodes. When keys are not unique, the values of one key form a
 * doubly linked list of value nodes.
 */
final class Bptree implements IBptree {

  /**
   * Used to debug this class.
   */
  private static final String debugProperty = System.getProperty("com.ixdaria.afc.db.bdb.Bptree.debug");
  /**
   * The debug flag also turns on info (see below), so debug output always includes the
   * per-operation trace lines.
   */
  static final boolean debug = "true".equalsIgnoreCase(debugProperty);

  /**
   * Used to print the action being performed.
   */
  private static final String infoProperty = System.getProperty("com.ixdaria.afc.db.bdb.Bptree.info");
  /**
   * Info is forced on whenever debug is on; setting only the info property prints one line per
   * public call without the node dumps.
   */
  static final boolean info = debug || "true".equalsIgnoreCase(infoProperty);

  /**
   * Used to print performance statistics.
   */
  private static final String performProperty = System.getProperty("com.ixdaria.afc.db.bdb.Bptree.perform");
  static final boolean perform = "true".equalsIgnoreCase(performProperty);

  /**
   * All reads, writes, commits and header changes go through this block file; every method below
   * assumes it was opened by one of the constructors.
   */
  BlockFile tree;

  /**************************************************************************
   * This constructor is used to create a Bptree object with an existing index
   * file. If the input file does not exist, this constructor will fail.
   *
   * @throws  BdbException  [if the input file does not exist or cannot be opened]
   *************************************************************************/
  @SneakyThrows
  public Bptree(LoggedFileSystem iLoggedFS, File iFile, String sTableName, int iBlockCount, int iBlockSize, byte sVersion, short iHeaderSize, Class ibptKey, Class ibptValue, int iFilePos, int iLimit) {
    // With a logged file system the existence check goes through it rather than the local disk, so
    // both paths must agree on what "exists" means for iFile.
    if (iLoggedFS != null) {
      if (iLoggedFS.exists(iFile.getPath()) == false) {
        throw new BdbException("[Bptree.init] Cannot open " + iFile);
      }
    } else {
      if (iFile.exists() == false) {
        throw new BdbException("[Bptree.init] Cannot open " + iFile);
      }
    }
    try {
      // The false argument opens an existing file without overwrite; the value is only assigned if
      // the BlockFile constructor returns, so tree is still null in the catch when that
      // constructor throws.
      tree = new BlockFile(iLoggedFS, iFile, sTableName, iBlockCount, iBlockSize, sVersion, iHeaderSize, ibptKey, ibptValue, false, iFilePos, iLimit);
    } catch (BdbException e) {
      // close the file before rethrowing
      if (tree != null)
        tree.close(false);
      // The original exception is kept as the cause so the underlying open error stays visible to
      // callers.
      throw new BdbException("[Bptree.init] Failed to open '" + iFile + "'. Error='" + e.getMessage() + "'", e);
    }
  }

  /**************************************************************************
   * This constructor is used to create a Bptree object with a new index file.
   * If the input file exists, this constructor will fail.
   *
   * @throws  BdbException  [if the input file already exists or cannot be created]
   *************************************************************************/
  @SneakyThrows
  @SuppressWarnings("rawtypes")
  public Bptree(LoggedFileSystem iLoggedFS, File iFile, String sTableName, int iBlockCount, int iBlockSize, byte sVersion, short iHeaderSize, Class ibptKey, Class ibptValue, boolean bAllowOverwrite, int iFilePos, int iLimit, int iCommitSize, int iClearanceSize) {
    // Creation refuses an existing file even when bAllowOverwrite is true; that flag is only
    // passed on to BlockFile.
    if (iLoggedFS != null) {
      if (iLoggedFS.exists(iFile.getPath())) {
        throw new BdbException("[Bptree.init] Failed to create '" + iFile + "' because it exists already");
      }
    } else {
      if (iFile.exists()) {
        throw new BdbException("[Bptree.init] Failed to create '" + iFile + "' because it exists already");
      }
    }
    try {
      // tree is only set if this constructor returns, so the cleanup below runs only when a
      // BdbException comes from a later point.
      tree = new BlockFile(iLoggedFS, iFile, sTableName, iBlockCount, iBlockSize, sVersion, iHeaderSize, ibptKey, ibptValue, bAllowOverwrite, iFilePos, iLimit, iCommitSize, iClearanceSize);
    } catch (BdbException e) {
      // remove the partially created tree before rethrowing
      if (tree != null)
        tree.deleteFile();
      throw new BdbException("[Bptree.init] Failed to create '" + iFile + "'. Error='" + e.getMessage() + "'", e);
    }
  }

  ////////////////////////////////////////////
  //  Public Methods
  ////////////////////////////////////////////

  /**************************************************************************
   * This method is used to iterate over the values whose keys lie between
   * the given minimum and maximum keys.
   *
   * @param   iMinKey [key to start from]
   * @param   iMaxKey [key to stop at]
   * @param   bInclSameMaxKey [if values of the maximum key are included]
   *
   * @return  Iterator [iterator over the tree value nodes]
   *************************************************************************/
  public final Iterator iterate(IKey iMinKey, IKey iMaxKey, boolean bInclSameMaxKey) {
    // A null maximum key leaves the upper end open, so the range runs from iMinKey to the end of
    // the tree.
    return new KeyRangeIterator(this, iMinKey, iMaxKey, bInclSameMaxKey);
  }

  /**************************************************************************
   * This method is used to get the tree value from the tree based on the
   * input key object.
   *
   * @param   ibptKey [key of the search]
   *
   * @return  TreeValueNode [first value node found for the key]
   *
   * @throws  BdbWriteException [if the key is not found]
   *************************************************************************/
  @SneakyThrows
  public final TreeValueNode find(IKey ibptKey) {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.get][" + tree.getPath() + "] ibptKey='" + ibptKey + "'");

    Iterator iTemp;
    // Iterating from the key with no upper bound returns the first value at or after it; the
    // iterator decides whether a greater key counts, so this is not a strict equality lookup.
    if (!(iTemp = iterate(ibptKey, null, false)).hasNext())
      throw new BdbWriteException("[Bptree.get] Key (" + ibptKey + ") not found");

    // Only the head of a duplicate-key chain is returned; later values are reached through the
    // node's next offset.
    TreeValueNode tvnTemp = (TreeValueNode) iTemp.next();
    return tvnTemp;
  }

  /**************************************************************************
   * This method is used to get the tree value from the given offset.
   *
   * @param   iFilePos [offset of the value node]
   * @param   ibptKey  [key of the value]
   *
   * @return   TreeValueNode instance [which contains the requested information]
   *************************************************************************/

  public final TreeValueNode findFrom(long iFilePos, IKey ibptKey) {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.get][" + tree.getPath() + "]" + " lTreeValueOffset=0x" + Long.toHexString(iFilePos) + " ibptkey=" + (ibptKey == null ? "null" : ibptKey.toString()));

    // The key is passed in because a value node does not carry its own key; the same key is then
    // stamped onto the value.
    TreeValueNode tvnTemp = tree.getTreeValueNode(iFilePos, ibptKey);
    IValue ibptFound = tvnTemp.getValue();
    // The row id is the value node's file offset, the same number insert hands back and
    // deleteValue later matches against.
    ibptFound.setRowID(new RowID(iFilePos));
    ibptFound.setKey(ibptKey);

    return tvnTemp;
  }

  /**************************************************************************
   * This method is used to insert a key and value object into the tree.
   *
   * @param   ibptKey [key of the value]
   * @param   ibptValue [value to be inserted]
   *************************************************************************/
  public final void insert(IKey ibptKey, IValue ibptValue) {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.insert][" + tree.getPath() + "] ibptkey=" + (ibptKey == null ? "null" : ibptKey.toString()) + " ibptValue=" + (ibptValue == null ? "null" : ibptValue.toString()));

    // find the record location
    KeyPath kp = new PathTree();
    // search returns the leaf index on a hit and a negative insertion point on a miss, so only the
    // sign decides the branch below.
    int iLeafNodeKeyIdx = 0;

    // check if we found it?
    if ((iLeafNodeKeyIdx = search(kp, null, ibptKey, true)) >= 0) {
      // After search the leaf that holds the key is on top of the path; popping it leaves only its
      // ancestors on kp.
      TreeKeyNode tkn = (TreeKeyNode) kp.pop();

      KeyMap km = (KeyMap) tkn.getKeyMaps().get(iLeafNodeKeyIdx);
      long lPreviousOffset = km.getOffset();

      // Reading the current head gives the node that will become second in the chain.
      TreeValueNode tvn = tree.getTreeValueNode(lPreviousOffset, km.getKey());
      long lOldOffset = tvn.getOffset();

      // found, the new value node becomes the head of the
      // list of values of this key.
      TreeValueNode tvnFinal = new TreeValueNode(tree, -1L, -1L, ibptKey);

      ibptValue.setKey(ibptKey);
      // The new head points forward to the old head, so duplicates are kept newest first.
      tvnFinal.setNextOffset(lOldOffset);
      tvnFinal.setValue(ibptValue);
      // The node must be written before its offset is used, since getOffset is only meaningful
      // after write.
      tree.save(tvnFinal);

      tvnFinal.setModified(true);

      // link the old head back to the new node.
      tvn.setPrevOffset(tvnFinal.getOffset());
      tree.save(tvn);

      tvn.setModified(true);

      // send the new row id back
      ibptValue.setRowID(new RowID(tvnFinal.getOffset()));

      // The leaf key map now points at the new head; if this write were skipped the new value
      // would be unreachable though stored.
      km.setOffset(tvnFinal.getOffset());
      tree.save(tkn);

      tkn.setModified(true);

    } else {

      // A fresh key gets a one-node chain with no previous or next value.
      TreeValueNode tvn = new TreeValueNode(tree, -1L, -1L, ibptKey);
      // no such key... we are adding the new one.
      ibptValue.setKey(ibptKey);
      tvn.setValue(ibptValue);
      tree.save(tvn);

      tvn.setModified(true);

      ibptValue.setRowID(new RowID(tvn.getOffset()));

      // -1 as the right offset is the placeholder for a leaf insert; it is only used if the path
      // empties and a new root is made.
      insertKeyMap(kp, new KeyMap(ibptKey, tvn.getOffset()), -1);
    }
    // The path holds node objects from this search and must not be reused by another operation.
    kp.clear();

    // The row count rises for both a new key and an extra duplicate, so it counts values, not
    // keys.
    tree.getHeader().incrementRefCount();

  }

  /**************************************************************************
   * This method is used to update the value stored for the value's key.
   *
   * @param   ibptValue [value to be stored]
   *************************************************************************/
  public final void addValue(IValue ibptValue) {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.update][" + tree.getPath() + "] ibptValue=" + (ibptValue == null ? "null" : ibptValue.toString()));

    // The key comes from the value itself, so the value must have its key set before this call.
    IKey ibptKey = ibptValue.getKey();

    KeyPath kp = new PathTree();
    int iLeafNodeKeyIdx;

    // check if we found it?
    if ((iLeafNodeKeyIdx = search(kp, null, ibptKey, true)) < 0) {

      // key not found, add a single value node for it
      TreeValueNode tvn = new TreeValueNode(tree, -1L, -1L, ibptKey);

      tvn.setValue(ibptValue);
      tree.save(tvn);

      insertKeyMap(kp, new KeyMap(ibptKey, tvn.getOffset()), -1);
      tree.getHeader().incrementRefCount();

    } else {

      TreeKeyNode tkn = (TreeKeyNode) kp.pop();
      KeyMap km = (KeyMap) tkn.getKeyMaps().get(iLeafNodeKeyIdx);
      TreeValueNode tvn = tree.getTreeValueNode(km.getOffset(), km.getKey());
      // Only the head of the chain is overwritten; other duplicates of the key are left as they
      // are.
      tvn.setValue(ibptValue);
      tree.save(tvn);

      tvn.setModified(true);
    }
    // Unlike insert, the row count is changed here only for a new key.
    kp.clear();

  }

  /**************************************************************************
   * This method is used to remove an entry in the tree.
   *
   * @param   ibptValue [value to be removed]
   *************************************************************************/
  public final void removeValue(IValue ibptValue) {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.delete][" + tree.getPath() + "] ibptValue=" + (ibptValue == null ? "null" : ibptValue.toString()));

    IKey ibptKey = ibptValue.getKey();

    KeyPath kp = new PathTree();
    // A missing key throws from search, so deleteValue always gets a valid leaf index.
    int iLeafNodeKeyIdx = search(kp, null, ibptKey, false);
    deleteValue(kp, iLeafNodeKeyIdx, ibptValue);
    kp.clear();

    // The count drops only after deleteValue returns; if it throws the count is left unchanged.
    tree.getHeader().decrementRefCount();

  }

  /**************************************************************************
   *  This method is used to commit the content in the table.
   *************************************************************************/
  public final void open() {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.commit][" + tree.getPath() + "]");

    // This method's name does not match its work: it commits pending block writes to the file.
    tree.commit();
  }

  /**************************************************************************
   * This method is used to roll back the content of the file to the
   * last committed state.
   *************************************************************************/
  public final void close() {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.rollback][" + tree.getPath() + "]");

    // This method's name does not match its work: it rolls back to the last commit, discarding
    // writes made since.
    tree.rollback();
  }

  /**************************************************************************
   *  This method is used to freeze the tree file.
   *
   * @throws   IOException
   *************************************************************************/
  public final void save() throws IOException {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.freeze][" + tree.getPath() + "]");

    // Freezing is delegated in full to the block file; its IOException passes straight through.
    tree.freeze();
  }

  /**************************************************************************
   *  This method is used to unfreeze the tree file.
   *
   *************************************************************************/
  public final void reset() {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.unfreeze][" + tree.getPath() + "]");

    tree.unfreeze();
  }

  /**************************************************************************
   *  This method is used to close the tree file. The file is always closed
   * without committing.
   *
   * @param   bCommit   [not used]
   *
   *************************************************************************/
  public final void setAutoCommit(boolean bCommit) {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.close][" + tree.getPath() + "] bCommit=" + false);

    // The argument is ignored and the file is always closed with false, so pending work must be
    // committed first by calling open.
    tree.close(false);
  }

  /**************************************************************************
   *  This method is used to delete the B+ tree file.
   *************************************************************************/
  public final void flush() {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.deleteTree][" + tree.getPath() + "]");

    // After this the tree object refers to a deleted file and must not be used.
    tree.deleteFile();
  }

  /**************************************************************************
   *  This method is used to get the input stream representing the
   * content of the tree file.
   *
   * @return  InputStream  [the input stream]
   *************************************************************************/
  public final InputStream openStream(boolean bOptimize) {
    if (info)
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.getFileInputStream][" + tree.getPath() + "]");

    // bOptimize is passed through unchanged to the block file.
    return tree.getFileInputStream(bOptimize);
  }

  public final boolean isEmpty() {
    // This reports the header's unique-key flag, not whether the tree has rows; use count for
    // emptiness.
    return tree.getHeader().isDirty();
  }

  public final int count() {
    // This is the value count kept by insert and removeValue, not a count of distinct keys.
    return tree.getHeader().getRefCount();
  }

  /**************************************************************************
   *  This method is used to remove the entry at the given position.
   *
   * @param   lKeyOffset    [position of the key]
   *
   *************************************************************************/
  public final void removeAt(long lKeyOffset) {
    // This bypasses path tracking, underflow repair and the row count; all of that is left to the
    // block file.
    tree.removeAt(lKeyOffset);
  }

  ////////////////////////////////////////////
  //  Private Methods
  ////////////////////////////////////////////

  /**************************************************************************
   *  This method is used to search through the tree for a given key.
   * Every visited node is pushed onto the path.
   *
   * @param   kp   [path of the visited nodes]
   * @param   iPrevTKN   [node to search in, null to start from the root]
   * @param   ibptKey   [the key to be searched]
   * @param   bNextIfNotFound   [if a missing key returns its insertion point instead of failing]
   *
   * @return   [index of the key in the leaf node, negative if not found]
   *
   * @throws   BdbWriteException   [if cannot find the key]
   *************************************************************************/
  @SneakyThrows
  private int search(KeyPath kp, TreeKeyNode iPrevTKN, IKey ibptKey, boolean bNextIfNotFound) {
    // Descent is iterative; each step picks one child offset and reads that node.
    int iReturn;
    BackupFileList bfl;
    KeyMap km;
    long lNextOffset;
    TreeKeyNode tkn;
    TreeKeyNode tknPrev;
    TreeKeyNode tknPrev2nd;

    while (true) {

      // Debug output pops the top two path entries and pushes them back in order, so the path is
      // left as it was.
      if (debug) {
        tknPrev = (TreeKeyNode) kp.pop();
        tknPrev2nd = (TreeKeyNode) kp.pop();

        System.out.println(LogUtil.getLogPrefix() + "[Bptree.search][" + tree.getPath() + "] tknStackTop=" + (tknPrev == null ? "null" : tknPrev.toString()) + " tknStack2ndTop=" + (tknPrev2nd == null ? "null" : tknPrev2nd.toString()) + " tkn=" + (iPrevTKN == null ? "null" : iPrevTKN.toString()) + " ibptkey=" + (ibptKey == null ? "null" : ibptKey.toString()) + " bNextIfNotFound=" + bNextIfNotFound);
        if (tknPrev2nd != null)
          kp.push(tknPrev2nd);
        if (tknPrev != null)
          kp.push(tknPrev);
      }

      // A depth over 200 is taken to mean a cycle in the node links; the path is dumped for
      // diagnosis and the search aborts.
      if (kp.depth() > 200) {

        while (kp.isEmpty() == false) {
          tknPrev = (TreeKeyNode) kp.pop();
          System.out.println(tknPrev.toString());
        }
        throw new BdbWriteException("[Bptree.search] Possible stack overflow error");
      }

      // Starting from null means the root is read and pushed first, so the path always begins with
      // the root.
      if (iPrevTKN == null) {
        lNextOffset = tree.getHeader().getTreeRootOffset();
      } else {
        bfl = iPrevTKN.getKeyMaps();
        // Only the key takes part in the comparison; the offset 0 is a dummy.
        km = new KeyMap(ibptKey, 0);
        // binarySearch follows the usual contract: a hit gives the index, a miss gives -(insertion
        // point)-1.
        if ((iReturn = bfl.binarySearch(km)) < 0) {
          if (iPrevTKN.isLeaf()) {
            // if this is the leaf node and bNextIfNotFound
            // is set, then we return this as it.
            // otherwise, we will throw a new BdbWriteException.
            if (bNextIfNotFound)
              return iReturn;
            else
              throw new BdbWriteException("[Bptree.search] Cannot find ibptkey (" + ibptKey.toString() + ") from tkn (" + iPrevTKN + ").");
          }

          // This decodes the insertion point; for example -3 gives index 2, the first key greater
          // than the one searched.
          iReturn = -iReturn - 1;

          // if the return index is the size of the list,
          // then we will need to search the child on the
          // right hand side of the last node.
          if (iReturn == bfl.size()) {
            // A key above every key in the node goes to the rightmost child held in the next
            // offset.
            lNextOffset = iPrevTKN.getNextOffset();
          } else {
            // current candidate to get the offset for the next key
            km = (KeyMap) bfl.get(iReturn);
            // Each key map's offset is the child holding keys below that key, so the first greater
            // key gives the subtree.
            lNextOffset = km.getOffset();
          }
        } else {
          // if this is a leaf, we know we can return it.
          // Otherwise, we will need to get the offset of the
          // next item of the key in the list. The offset should
          // be that of the node which is the right child of
          // the key.

          if (iPrevTKN.isLeaf()) {
            // For a leaf the index itself is returned; the path top is then this leaf.
            return iReturn;
          } else if (iReturn == bfl.size() - 1) {
            // An exact match on the last key goes right of it, into the rightmost child.
            lNextOffset = iPrevTKN.getNextOffset();
          } else {
            // current candidate to get the offset for the next key
            km = (KeyMap) bfl.get(iReturn + 1);
            // An exact match on an inner key continues in the child of the following key, since
            // equal keys sit right of a separator.
            lNextOffset = km.getOffset();
          }
        }
      }

      // Get the tree key node for the tree...
      tkn = tree.getTreeKeyNode(lNextOffset);
      // remember the path for later insertion or deletion
      if (kp != null)
        kp.push(tkn);

      // The node just read becomes the one searched in the next pass of the loop.
      iPrevTKN = tkn;
    }
  }

  /**************************************************************************
   *  This method is used to insert a key map entry into the node on top of
   * the path. If the node has to be split, the split key is inserted into
   * the parent node in turn. When the path is exhausted a new root node is
   * created.
   *
   * @param   kp   [path in the tree used]
   * @param   km   [the key map to be added]
   * @param   lOffsetInTT [offset of the new right node]
   *
   *************************************************************************/
  @SneakyThrows
  private void insertKeyMap(KeyPath kp, KeyMap km, long lOffsetInTT) {

    // The method works bottom-up: each call pops one level and recurses only while nodes keep
    // splitting.
    TreeKeyNode tkn;
    TreeKeyNode tknPrev;
    TreeKeyNode tknPrev2nd;
    KeyMap kmSplit;
    TreeKeyNode tknNew;
    boolean bIsLeaf;
    long lOffsetInTKN;

    // As in search, the debug pops here are pushed back, so the insert lands in the same place.
    if (debug) {
      tknPrev = (TreeKeyNode) kp.pop();
      tknPrev2nd = (TreeKeyNode) kp.pop();

      System.out.println(LogUtil.getLogPrefix() + "[Bptree.insert][" + tree.getPath() + "] tknStackTop=" + (tknPrev == null ? "null" : tknPrev.toString()) + " tknStack2ndTop=" + (tknPrev2nd == null ? "null" : tknPrev2nd.toString()) + //
          " km=" + (km == null ? "null" : km.toString()) + //
          " lNewRightOffset=0x" + Long.toHexString(lOffsetInTT));
      if (tknPrev2nd != null)
        kp.push(tknPrev2nd);
      if (tknPrev != null)
        kp.push(tknPrev);
    }

    // An empty path yields null, meaning the split reached above the root.
    tkn = ((TreeKeyNode) kp.pop());

    // no parent left: create a new root node
    if (tkn == null) {
      // The new root holds the single promoted key; its offset points left and the next offset
      // points to the new right node.
      tknNew = new TreeKeyNode(tree);
      tknNew.getKeyMaps().add(km);
      tknNew.setLeaf(false);
      tknNew.setNextOffset(lOffsetInTT);
      // The root must be written first so its offset is known before the header points to it.
      tree.save(tknNew);

      tknNew.setModified(true);

      FileHeader header = tree.getHeader();
      // Until this header write the old root stays in effect, so a failure before here leaves the
      // tree as it was.
      header.setTreeRootOffset(tknNew.getOffset());
      tree.save(header);

      header.setModified(true);
      return;
    }

    // These are taken before the insert because splitNode may change the node's next offset.
    bIsLeaf = tkn.isLeaf();
    lOffsetInTKN = tkn.getNextOffset();

    // Leaf adds rely on BackupFileList.add keeping order; inner nodes place the key by explicit
    // position.
    if (tkn.isLeaf()) {
      BackupFileList bfl;
      (bfl = tkn.getKeyMaps()).add(km);
      tree.save(tkn);

      tkn.setModified(true);
    } else {
      BackupFileList bfl;
      int iPos;
      // A promoted key that already exists in the parent means a bad structure, so the insert
      // stops.
      if ((iPos = (bfl = tkn.getKeyMaps()).binarySearch(km)) >= 0) {

        throw new BdbException("[Bptree.insert] km (" + km + ") exists already in tknPopped (" + tkn + ")");
      }
      // this is a parent
      iPos = -iPos - 1;
      // Inserted past the last key, the new right node becomes the rightmost child.
      if (iPos == bfl.size()) {
        // this is the last one in this list to change
        // the value of the pointer.
        tkn.setNextOffset(lOffsetInTT);
      } else {
        // the key following the new one now points
        // to the new right node.
        ((KeyMap) bfl.get(iPos)).setOffset(lOffsetInTT);
      }

      // The new key takes the old child pointer (the left half) it got in splitNode, and the key
      // after it now leads to the right half.
      bfl.add(iPos, km);
      // send it back
      tree.save(tkn);

      tkn.setModified(true);
    }

    // create a new node here
    tknNew = new TreeKeyNode(tree, -1, -1, bIsLeaf, lOffsetInTKN);

    // A null result means the node is not over capacity and the new node is never written.
    if ((kmSplit = splitNode(tkn, tknNew)) == null) {
      return;
    }

    // Each recursion goes one level up the path, so splits can cascade to a new root.
    insertKeyMap(kp, kmSplit, tknNew.getOffset());
  }

  /**************************************************************************
   *  This method is used to split the given node.
   *
   * @param   tknFull  [node that is full]
   * @param   tknNewRight [new node]
   *
   * @return  [key map to be inserted into the parent, null if no split is needed]
   *************************************************************************/
  private KeyMap splitNode(TreeKeyNode tknFull, TreeKeyNode tknNewRight) {
    KeyMap km;
    BackupFileList bflNew, bfl;
    int iPos = 0, iCount;
    KeyMap kmSplit = null;

    if (debug) {
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.splitKeyMap][" + tree.getPath() + "] tknFull=" + (tknFull == null ? "null" : tknFull.toString()) + //
          " tknNewRight=" + (tknNewRight == null ? "null" : tknNewRight.toString()));
    }

    // getSplitIndex decides fullness; zero or less means no split, and nothing is changed.
    if ((iPos = tknFull.getSplitIndex()) <= 0) {
      return null;
    }

    bfl = tknFull.getKeyMaps();
    bflNew = tknNewRight.getKeyMaps();
    // move the upper half to the new node; for an inner node the
    // first moved key is only promoted, not kept.
    for (iCount = bfl.size(); iCount - iPos > 0; iCount--) {
      km = (KeyMap) bfl.remove(iPos);
      if (kmSplit == null) {
        // A copy is kept so later setKey and setOffset calls do not change the moved leaf entry.
        kmSplit = new KeyMap(km);
        if (tknFull.isLeaf() == false) {
          // For an inner node the separator leaves both halves and goes only to the parent.
          continue;
        }
      }
      bflNew.append(km);
    }

    // The right half takes the old next offset: the next leaf for a leaf, or the rightmost child
    // for an inner node.
    tknNewRight.setNextOffset(tknFull.getNextOffset());
    // Writing gives the new node its offset, which the leaf link and the caller's recursion need.
    tree.save(tknNewRight);

    tknNewRight.setModified(true);

    if (tknFull.isLeaf()) {
      // this is the leaf node so we are linking it
      // to the new right sibling
      tknFull.setNextOffset(tknNewRight.getOffset());
    } else {
      // the promoted key takes the first key below the new node
      KeyMap kmFirst = tree.getSmallestKeyMap(null, tknNewRight);
      // The separator key is replaced by the smallest key found under the new right node.
      kmSplit.setKey(kmFirst.getKey());

      // The separator's old child becomes the left node's new rightmost child.
      tknFull.setNextOffset(kmSplit.getOffset());
    }
    tree.save(tknFull);

    tknFull.setModified(true);

    // In the parent the promoted key points at the left half; insertKeyMap links the right half.
    kmSplit.setOffset(tknFull.getOffset());

    return kmSplit;
  }

  /**************************************************************************
   *  This method is used to delete the specified value from within the node.
   *
   * @param   kp  [path tree used]
   * @param   iLeafNodeKeyIdx  [index of the key in the leaf node]
   * @param   ibptval  [the value to be removed]
   *
   * @throws       BdbException
   *************************************************************************/
  @SneakyThrows
  private void deleteValue(KeyPath kp, int iLeafNodeKeyIdx, IValue ibptval) {
    TreeKeyNode tknPrev, tknPrev2nd, tkn;
    long lRowID;
    BackupFileList bfl;
    KeyMap km;
    TreeValueNode tvn, tvnTmp1, tvnTmp2;
    long lNextOffset;

    if (debug) {
      tknPrev = (TreeKeyNode) kp.pop();
      tknPrev2nd = (TreeKeyNode) kp.pop();

      System.out.println(LogUtil.getLogPrefix() + "[Bptree.delete][" + tree.getPath() + "] tknStackTop=" + (tknPrev == null ? "null" : tknPrev.toString()) + " tknStack2ndTop=" + (tknPrev2nd == null ? "null" : tknPrev2nd.toString()) + " iLeafNodeKeyIdx=" + Integer.toString(iLeafNodeKeyIdx) + " ibptval=" + (ibptval == null ? "null" : ibptval.toString()));
      if (tknPrev2nd != null)
        kp.push(tknPrev2nd);
      if (tknPrev != null)
        kp.push(tknPrev);
    }

    // After search and the debug pops, the top of the path must be the leaf that holds the key.
    tkn = (TreeKeyNode) kp.pop();

    if (tkn.isLeaf() == false) {
      throw new BdbException("[Bptree.delete] tknPopped (" + tkn + ") must be leaf node");
    }

    bfl = tkn.getKeyMaps();

    // unique keys have exactly one value node, remove the key directly
    if (tree.getHeader().isDirty()) {
      // With unique keys the index maps to exactly one value node, so the key entry goes at once.
      if ((km = (KeyMap) bfl.remove(iLeafNodeKeyIdx)) == null) {
        throw new BdbException("[Bptree.delete] Cannot remove iLeafNodeKeyIdx=" + iLeafNodeKeyIdx + " from tknPopped='" + tkn + "'");
      }
      lRowID = km.getOffset();

      tree.save(tkn);

      tkn.setModified(true);

      // delete the TreeValueNode as it is no longer needed.
      tvnTmp1 = tree.getTreeValueNode(lRowID, km.getKey());
      // The value node is read back only so it can be released in the block file.
      tree.remove2(tvnTmp1);

      // if there are too few element in it, merge it.
      fixUnderflow(kp, tkn);
      return;
    }

    // the values form a double linked list, so we
    // need to look for the exact row ID.
    km = (KeyMap) bfl.get(iLeafNodeKeyIdx);
    // With duplicates the row id from insert picks which chain node to unlink.
    lRowID = ibptval.getRowID().getRowNumber();

    lNextOffset = km.getOffset();
    tvnTmp1 = tvnTmp2 = null;

    // tvnTmp1 ends up as the node before the one to remove
    while ((tvn = tree.getTreeValueNode(lNextOffset, km.getKey())).getOffset() != lRowID) {
      lNextOffset = tvn.getNextOffset();
      tvnTmp1 = tvn;
      // -1 marks the end of the chain; the loop stops here if the row id was never matched.
      if (lNextOffset == -1) {
        break;
      }
    }

    // If the last node matched, lNextOffset is also -1, so a match on the tail of a longer chain
    // is reported as not found.
    if (lNextOffset == -1) {
      throw new BdbException("[Bptree.delete] Cannot find ibptval (" + ibptval + ") from tknPopped (" + tkn + ")");
    }

    // get the node after itself
    lNextOffset = tvn.getNextOffset();
    if (lNextOffset != -1) {
      tvnTmp2 = tree.getTreeValueNode(lNextOffset, km.getKey());
    }

    if (tvnTmp1 != null) {
      // Forward link of the predecessor skips the removed node.
      tvnTmp1.setNextOffset((tvnTmp2 != null ? tvnTmp2.getOffset() : -1));
      tree.save(tvnTmp1);

      tvnTmp1.setModified(true);
    }

    if (tvnTmp2 != null) {
      // Back link of the successor skips the removed node; -1 when it becomes the new head.
      tvnTmp2.setPrevOffset((tvnTmp1 != null ? tvnTmp1.getOffset() : -1));
      tree.save(tvnTmp2);

      tvnTmp2.setModified(true);
    }

    // No predecessor means the head was removed, so the leaf key map must change.
    if (tvnTmp1 == null) {
      if (tvnTmp2 == null) {
        // This is the last one.. we need to fix the underflow.
        bfl.remove(iLeafNodeKeyIdx);
        tree.save(tkn);

        tkn.setModified(true);

        fixUnderflow(kp, tkn);
        return;
      }
      // otherwise the key points to the next value node.
      km.setOffset(tvnTmp2.getOffset());
      tree.save(tkn);

      tkn.setModified(true);
    }
  }

  /**************************************************************************
   *  This method is used to fix an underflowing node by borrowing entries
   * from a sibling or merging with it, walking up the path as needed.
   *
   * @param   kp  [path of the tree]
   * @param   tkn  [tree key node that may underflow]
   *
   * @throws   BdbException   [if cannot find the node from parent]
   *************************************************************************/
  private void fixUnderflow(KeyPath kp, TreeKeyNode tkn) throws BdbException {
    // Each pass repairs one level and moves up to the parent until a node is no longer underfull.
    BackupFileList bfl;
    TreeKeyNode tkn1, tkn2, tknPopped, tknRet;
    KeyMap km;
    int iIdxCurr;
    int iIdxKm;
    int iSibling;
    KeyMap kmOldCurrent, kmTemp1, kmTemp2;

    while (true) {

      if (debug) {
        tknPopped = (TreeKeyNode) kp.peek();

        System.out.println(LogUtil.getLogPrefix() + "[Bptree.fixUnderflow][" + tree.getPath() + "] tknStackTop=" + (tknPopped == null ? "null" : tknPopped.toString()) + //
            " tkn=" + (tkn == null ? "null" : tkn.toString()));
      }

      // Nodes that are not underfull need nothing; this also ends the climb.
      if (tkn.isUnderflow() == false) {
        return;
      }

      // The parent is the next path entry because the child was popped before this call.
      tknPopped = (TreeKeyNode) kp.pop();
      bfl = tknPopped.getKeyMaps();

      iIdxCurr = 0;
      kmOldCurrent = null;
      kmTemp1 = null;

      // find the key in the parent that points to this node.
      for (Iterator it = bfl.iterator(); it.hasNext(); iIdxCurr++) {
        km = (KeyMap) it.next();
        if (km.getOffset() == tkn.getOffset()) {
          kmOldCurrent = km;
          break;
        }
      }

      // if no key points to it, it must be the rightmost child.
      if (kmOldCurrent == null && tknPopped.getNextOffset() != tkn.getOffset()) {
        throw new BdbException("[Bptree.fixUnderflow] Cannot find TreeKeyNode (" + tkn.toString() + ") from TreeKeyNode '" + tknPopped + "'");
      }

      tkn1 = tkn2 = null;

      // The left sibling is the child of the previous key.
      if (iIdxCurr > 0) {
        kmTemp1 = (KeyMap) bfl.get(iIdxCurr - 1);
        tkn1 = tree.getTreeKeyNode(kmTemp1.getOffset());
      }
      if (iIdxCurr < bfl.size() - 1) {
        kmTemp2 = (KeyMap) bfl.get(iIdxCurr + 1);
        tkn2 = tree.getTreeKeyNode(kmTemp2.getOffset());
      } else if (iIdxCurr == bfl.size() - 1) {
        tkn2 = tree.getTreeKeyNode(tknPopped.getNextOffset());
      }

      // borrow from a sibling that can spare entries, preferring the larger one
      if (tkn2 != null && tkn2.isMinimal() == false && (tkn1 == null || tkn2.getKeyMaps().size() >= tkn1.getKeyMaps().size())) {
        redistributeNodes(tkn, tkn2, tknPopped, kmOldCurrent);
        return;
      }
      if (tkn1 != null && tkn1.isMinimal() == false && (tkn2 == null || tkn1.getKeyMaps().size() >= tkn2.getKeyMaps().size())) {
        // The left sibling and this node are passed in left-to-right order, with the key between
        // them.
        redistributeNodes(tkn1, tkn, tknPopped, kmTemp1);
        return;
      }

      // otherwise merge: 1 merges with the left sibling, 0 with the right one
      if (tkn2 != null) {
        // Merge with the smaller sibling; 0 means right, 1 left, and with no right sibling it must
        // be left.
        iSibling = (tkn1 == null ? 0 : (tkn1.getKeyMaps().size() < tkn2.getKeyMaps().size() ? 0 : 1));
      } else {
        iSibling = 1;
      }

      if (iSibling == 1) {
        // check for index value consistency
        iIdxKm = iIdxCurr - 1;
        // A left merge needs a key before this node; index 0 with no right sibling means the
        // structure is broken.
        if (iIdxKm < 0) {
          throw new BdbException("[Bptree.fixUnderflow] Cannot merge with left sibling because iIdxKm=" + iIdxKm + " is less than zero");
        }

        // The separator is removed from the parent and pulled into the merged inner node.
        tknRet = mergeNodes(tkn1, tkn, tknPopped, (KeyMap) tknPopped.getKeyMaps().remove(iIdxKm));

        // the reference to this node now points to the merged node.
        if (kmOldCurrent == null) {
          tknPopped.setNextOffset(tknRet.getOffset());
        } else {
          kmOldCurrent.setOffset(tknRet.getOffset());
        }

      } else {

        iIdxKm = iIdxCurr;
        tknRet = mergeNodes(tkn, tkn2, tknPopped, kmOldCurrent);

        // drop the key of this node; the right sibling's reference takes the merged node.
        tknPopped.getKeyMaps().remove(iIdxKm);

        // If the removed key was last, the merged node becomes the parent's rightmost child.
        if (iIdxKm == bfl.size()) {
          tknPopped.setNextOffset(tknRet.getOffset());
        } else {
          km = (KeyMap) tknPopped.getKeyMaps().get(iIdxKm);
          km.setOffset(tknRet.getOffset());
        }
      }

      tree.save(tknPopped);

      tknPopped.setModified(true);

      // an emptied root is replaced by the merged node.
      if (tknPopped.isRoot() && tknPopped.getKeyMaps().size() == 0) {
        FileHeader header = tree.getHeader();
        header.setTreeRootOffset(tknRet.getOffset());
        tree.save(header);

        header.setModified(true);
        return;
      }

      // The parent lost a key and may now be underfull itself, so the loop checks it next.
      tkn = tknPopped;
    }
  }

  /**************************************************************************
   *  This method is used to merge two nodes.
   *
   * @param   tknLeft   [left node to be merged]
   * @param   tknRight  [right node to be merged]
   * @param   tknParent [parent of the merged node]
   * @param   kmParent  [key between the two nodes]
   *
   * @return  [the merged node]
   *
   * @throws   BdbException
   *************************************************************************/
  private TreeKeyNode mergeNodes(TreeKeyNode tknLeft, TreeKeyNode tknRight, TreeKeyNode tknParent, KeyMap kmParent) throws BdbException {
    BackupFileList bfl1, bfl2;

    if (debug) {
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.mergeTreeKeyNodes][" + tree.getPath() + "] tknLeft=" + (tknLeft == null ? "null" : tknLeft.toString()) + //
          " tknRight=" + (tknRight == null ? "null" : tknRight.toString()) + //
          " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) + //
          " kmParent=" + (kmParent == null ? "null" : kmParent.toString()));
    }

    // Both nodes are assumed to be at the same level and of the same kind.
    boolean bIsLeaf = tknLeft.isLeaf();
    bfl1 = tknLeft.getKeyMaps();

    if (bIsLeaf == false) {
      // pull the parent key down, pointing to the left node's last child.
      bfl1.append(new KeyMap(kmParent.getKey(), tknLeft.getNextOffset()));
    }

    bfl2 = tknRight.getKeyMaps();

    // move all entries of the right node into the left node.
    Object obj;
    for (Iterator it = bfl2.iterator(); it.hasNext();) {
      obj = it.next();
      bfl1.append(obj);
    }

    // The merged node takes the right node's next leaf link or its rightmost child.
    tknLeft.setNextOffset(tknRight.getNextOffset());

    tknRight.getKeyMaps().clear();
    // Key maps are cleared and detached before delete so the deleted block carries no entries.
    tknRight.setKeyMaps((BackupFileList) null);

    // The right node is freed before the left is written; its parent key is fixed up by the
    // caller.
    tree.remove2(tknRight);

    tree.save(tknLeft);

    tknLeft.setModified(true);

    return tknLeft;
  }

  /**************************************************************************
   *  This method is used to distribute entries evenly between two nodes.
   *
   * @param   tknLeft   [left node]
   * @param   tknRight  [right node]
   * @param   tknParent [parent of both left and right node]
   * @param   kmParent [key in the parent between the two nodes]
   *
   *************************************************************************/
  private void redistributeNodes(TreeKeyNode tknLeft, TreeKeyNode tknRight, TreeKeyNode tknParent, KeyMap kmParent) {
    BackupFileList bfl1, bfl2;
    KeyMap km;

    if (debug) {
      System.out.println(LogUtil.getLogPrefix() + "[Bptree.evenTreeKeyNodes][" + tree.getPath() + "] tknLeft=" + (tknLeft == null ? "null" : tknLeft.toString()) + //
          " tknRight=" + (tknRight == null ? "null" : tknRight.toString()) + //
          " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) + " kmParent=" + (kmParent == null ? "null" : kmParent.toString()));
    }

    // Redistribute first joins both nodes like a merge, then splits the joined list in the middle.
    boolean bIsLeaf = tknLeft.isLeaf();
    bfl1 = tknLeft.getKeyMaps();

    if (bIsLeaf == false) {
      // get the extra node from the parent node and set it
      // to point to the left node.
      bfl1.append(new KeyMap(kmParent.getKey(), tknLeft.getNextOffset()));
    }

    bfl2 = tknRight.getKeyMaps();

    // then add the right node to the list
    Object obj;
    for (Iterator iter = bfl2.iterator(); iter.hasNext();) {
      obj = iter.next();
      bfl1.append(obj);
    }

    // split the combined list in the middle; for an inner node
    // the middle key moves up into the parent.
    int m = (bfl1.size() >> 1);

    km = null;
    if (bIsLeaf == false) {
      // For an inner node the middle key goes up into the parent and leaves both children.
      km = (KeyMap) bfl1.remove(m);
    }

    // The right part must be taken before bfl1 is trimmed to the left part.
    bfl2 = (BackupFileList) bfl1.subList(m, bfl1.size());
    bfl1 = (BackupFileList) bfl1.subList(0, m);

    if (bIsLeaf) {
      // take the first element from the list and
      // set it as the parent's key
      kmParent.setKey(((KeyMap) bfl2.first()).getKey());
    } else {
      // The promoted key's child becomes the left node's rightmost child.
      tknLeft.setNextOffset(km.getOffset());
      // The parent key map object is updated in place, so writing the parent below is what stores
      // it.
      kmParent.setKey(km.getKey());
    }

    tknLeft.setKeyMaps(bfl1);
    tknRight.setKeyMaps(bfl2);

    tree.save(tknLeft);

    tknLeft.setModified(true);

    tree.save(tknRight);

    tknRight.setModified(true);

    tree.save(tknParent);

    tknParent.setModified(true);

  }

  ////////////////////////////////////////////
  //  DUMP Methods
  ////////////////////////////////////////////

  /**************************************************************************
   * This methed is for dump purpose and makes a call to dumpNode
   * to write information in Html format
   *
   * @param   bwStream  [stream for writing]
   *************************************************************************/
  @SneakyThrows
  public final void dump(BufferedWriter bwStream) {
    // The dump starts at the root and walks every node, so its cost grows with the whole file.
    TreeKeyNode tkn = tree.getTreeKeyNode(tree.getHeader().getTreeRootOffset());
    int iTotalRowCount;
    bwStream.write("<html>");
    bwStream.newLine();
    bwStream.write("<head>");
    bwStream.newLine();
    bwStream.write("<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\">");
    bwStream.newLine();
    bwStream.write("<style>");
    bwStream.newLine();
    bwStream.write("p { font-family:arial; font-size:10pt; color:0000FF; margin:0px; padding:5px 0px 5px 0px }");
    bwStream.newLine();
    bwStream.write("ol { font-family:arial; font-size:10pt; color:0000FF; margin:0px 0px 0px 0px; padding:0px 0px 0px 20px }");
    bwStream.newLine();
    bwStream.write("ul { font-family:arial; font-size:9pt; color:0000FF; margin:0px 0px 0px 0px; padding:0px 0px 0px 20px }");
    bwStream.newLine();
    bwStream.write("li { font-family:arial; font-size:9pt; color:000000; margin:0px; padding:0px 0px 0px 0px }");
    bwStream.newLine();
    bwStream.write("</style>");
    bwStream.newLine();
    bwStream.write("</head>");
    bwStream.newLine();
    bwStream.write("<body>");
    bwStream.newLine();
    bwStream.write("<ol>");
    bwStream.write("<li>");
    // The total is gathered from counting value nodes, so it can be checked against count.
    iTotalRowCount = dumpNode(bwStream, tkn, 0, null);
    bwStream.write("</li>");
    bwStream.write("</ol>");
    bwStream.write("<p>Total RowCount = " + iTotalRowCount + "</p>");
    bwStream.write("</body>");
    bwStream.newLine();
    bwStream.write("</html>");
    bwStream.newLine();

  }

  /**************************************************************************
   * This method is used to write the contents of a node and its children
   * to the bwStream file
   *
   * @param   bwStream  [stream for writing]
   * @param   blk       [node that needs to be dumped]
   * @param   iIqlNsted  [current nesting level]
   * @param   ibptKey   [key of the node, may be null]
   *
   * @return  int  [number of values written]
   *
   * @throws  IOException
   *************************************************************************/
  private int dumpNode(BufferedWriter bwStream, Block blk, int iIqlNsted, IKey ibptKey) throws IOException {
    int iValueCount = 0;
    StringBuffer sbIqlNested = new StringBuffer(32);
    for (int i = 0; i < iIqlNsted; i++) {
      sbIqlNested.append("  ");
    }
    String sIqlNested = sbIqlNested.toString();

    if (blk instanceof TreeValueNode) {
      TreeValueNode tvn = (TreeValueNode) blk;
      bwStream.write("<p>TreeValueNode Key=" + StringUtil.escapeHtml(tvn.getKey().toString()));
      // Unique-key trees list single values; duplicate chains use ordered lists, with the marker
      // style alternating by depth.
      bwStream.write(((tree.getHeader().isDirty()) ? "<ul>" : (((iIqlNsted & 1) == 0) ? sIqlNested + "<ol type='i'>" : sIqlNested + "<ol>")));
      do {
        bwStream.write("<li>");
        bwStream.write("Offset=0x" + Long.toHexString(tvn.getOffset()) + " Value=" + StringUtil.escapeHtml(tvn.toString()));
        bwStream.write("</li>");
        bwStream.newLine();
        iValueCount++;
        // -1 ends the chain; the loop condition on null is never the exit in practice.
        if ((tvn.getNextOffset() == -1)) {
          break;
        }
        tvn = tree.getTreeValueNode(tvn.getNextOffset(), tvn.getKey());
        bwStream.write("<br>");
      } while (tvn != null);
      bwStream.write(((tree.getHeader().isDirty()) ? "</ul>" : "</ol>"));
    } else if (blk instanceof TreeKeyNode) {
      TreeKeyNode tkn = (TreeKeyNode) blk;
      bwStream.write(sIqlNested + "<p>[L" + iIqlNsted + "] TreeKeyNode=0x" + Long.toHexString(tkn.getOffset()) + " isLeaf=" + tkn.isLeaf());
      if (ibptKey != null) {
        bwStream.write(sIqlNested + " Key=" + StringUtil.escapeHtml(ibptKey.toString()));
      }
      bwStream.newLine();
      BackupFileList bfl = tkn.getKeyMaps();
      // Even and odd nesting levels use different list markers so levels are easy to tell apart.
      bwStream.write(((iIqlNsted & 1) == 0) ? (sIqlNested + "<ol type='i'>") : (sIqlNested + "<ol>"));
      Block blkTmp;
      for (Iterator it = bfl.iterator(); it.hasNext();) {
        KeyMap km = (KeyMap) it.next();
        // readBlock returns a key node or value node, and the recursion branches on which.
        blkTmp = tree.loadFromDisk(km.getOffset(), km.getKey());
        bwStream.newLine();
        bwStream.write(sIqlNested + "<li>");
        iValueCount += dumpNode(bwStream, blkTmp, iIqlNsted + 1, km.getKey());
        bwStream.write(sIqlNested + "</li>");
      }

      long lRight = tkn.getNextOffset();
      // A leaf's next offset is its right sibling, not a child, so it is printed and not followed.
      if (tkn.isLeaf() == true) {
        bwStream.write(sIqlNested + "<li>");
        bwStream.write(sIqlNested + "<p>NextLeafNodeRef=0x" + Long.toHexString(lRight));
        bwStream.write(sIqlNested + "</li>");
      } else {
        // print out the rightmost child of this node
        blkTmp = tree.getTreeKeyNode(lRight);
        bwStream.write(sIqlNested + "<li>");
        iValueCount += dumpNode(bwStream, blkTmp, iIqlNsted + 1, null);
        bwStream.write(sIqlNested + "</li>");
        bwStream.newLine();
      }
      bwStream.write("</ol>");
    }
    return iValueCount;
    }
}
