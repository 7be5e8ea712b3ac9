/*
 * Caches cloud folder listings on disk, one FolderNode per folder path, in an LRU-bounded node
 * cache so lookups avoid listing again through CloudStorage2. Lookups go through getFolderNode. It
 * reuses a cached node that is fresh; otherwise it creates the node and fills it by listing the
 * folder. With autoUpdate on, it first resolves each ancestor and checks that the folder still
 * appears in its parent as a directory. save and remove keep the parent's listing in step with
 * local changes. lock marks a folder dirty so the next lookup lists it again. listFolder hands out
 * subclass-built iterators, tracked so purge can wait for them before deleting every node table.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CacheException;
import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudStorage2;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.ani.fsutil.FolderIterator;
import lombok.SneakyThrows;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class CloudCache
  implements CloudConstants
{
  /**
   * Source of folder listings; updateFolderNode reads a folder's children through its listFiles.
   */
  private CloudStorage2 cloudStore;
  private File cacheDir;
  /**
   * Passed as the recursive flag of every findFolderNode lookup, so when true each lookup
   * validates the ancestor chain; it also makes save fail instead of creating a missing parent
   * node.
   */
  private boolean autoUpdate;
  /**
   * Folder nodes keyed by path; when inserting a node pushes out an entry, newFolderNode deletes
   * that entry's table.
   */
  private LruCache nodeCache;
  /**
   * Iterators handed out by listFolder, keyed by folder path; remove routes a deletion through the
   * entry for the parent, and purge waits until this map is empty.
   */
  private Map<String, CacheFolderIterator> openIterators;
  /**
   * Value type given to each FolderNode for its BlockDB table.
   */
  private Class valueClass;

  /**
   * Enables auto update and, through the delegating constructors, a node cache capacity of 128.
   */
  public CloudCache(CloudStorage2 cloudStore, Class valueClass, File cacheDir)
  {
    this(cloudStore, valueClass, cacheDir, true);
  }

  /**
   * Fixes the node cache capacity at 128 before delegating.
   */
  private CloudCache(CloudStorage2 cloudStore, Class valueClass, File cacheDir, boolean autoUpdate)
  {
    this(cloudStore, valueClass, cacheDir, true, 128);
  }

  private CloudCache(CloudStorage2 cloudStore, Class valueClass, File cacheDir, boolean autoUpdate, int maxSize)
  {
    this.cloudStore = cloudStore;
    this.cacheDir = cacheDir;
    this.autoUpdate = autoUpdate;
    this.openIterators = new HashMap();
    this.valueClass = valueClass;
    // Capacity has a floor of 16: maxSize 8 gives 16, while 128 stays 128.
    this.nodeCache = new BoundedCache(Math.max(maxSize, 16));
  }

  /**
   * Reads one folder from cloud storage into its node again, holding the node's monitor so two
   * threads cannot refill it at once. Clearing the node leaves it dirty, and only a full listing
   * ends in markListed. A BdbException midway therefore leaves the node stale, and it is listed
   * again on the next lookup.
   */
  private void updateFolderNode(FolderNode folderNode)
    throws CacheException
  {
    synchronized (folderNode) {
      String sPath = folderNode.getPath();
      if (debugEnabled)
        System.out.println(new StringBuilder().append("[CloudCache.updateFolderNode] sPath: [").append(sPath).append("] need to be listed again for update...").toString());
      // Clearing deletes and reopens the table, so it is skipped when the node holds no children.
      if (folderNode.getCount() > 0)
      {
        try
        {
          folderNode.clear();
        } catch (BdbException e) {
          String sMsg = new StringBuilder().append("[CloudCache.updateFolderNode] Failed to clear up existing folderNode, sPath: ").append(sPath).toString();
          if (debugEnabled) System.out.println(sMsg);
          throw new CacheException(sMsg, e);
        }
      }

      FolderIterator fit = this.cloudStore.listFiles(sPath, false, false, false);

      int counter = 0;
      try {
        while (fit.hasNext())
        {
          // The counter is bumped before the item is added, so the commit at counter 1024 covers
          // the first 1023 items.
          counter++;
          // Commit every 1024 items while listing large folders
          if ((counter & 0x3FF) == 0)
            folderNode.commit();
          FileAttribute fa = (FileAttribute)fit.next();
          folderNode.addChild(fa);
        }

        if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.updateFolderNode] sPath: [").append(sPath).append("], ").append(folderNode.getCount()).append(" # of items are updated.").toString());

        // Marking listed before the final commit makes the node fresh, so later lookups return it
        // without listing.
        folderNode.markListed();
        folderNode.commit();

        if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.updateFolderNode] sPath: [").append(sPath).append("] has been listed successfully.").toString());
      }
      catch (BdbException e) {
        String sMsg = new StringBuilder().append("[CloudCache.updateFolderNode] failed in listing sPath: ").append(sPath).toString();
        if (debugEnabled) e.printStackTrace();
        throw new CacheException(sMsg, e);
      }
    }
  }

  /**
   * Splits at the last slash, e.g. "a/b/c" into parent "a/b" and name "c", or "c" into parent ""
   * and name "c", then reads the entry from the parent's node.
   */
  public final FileAttribute get(String sPath)
    throws CacheException
  {
    String sParent = FolderNode.parentPath(sPath);
    String sName = FolderNode.fileName(sPath);
    return getChild(sParent, sName);
  }

  /**
   * Returns null when the parent folder cannot be resolved, for example when it is gone from its
   * own parent or is not a directory there.
   */
  private FileAttribute getChild(String sParent, String sName)
    throws CacheException
  {
    if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.get] sParent: ").append(sParent).append(", sName: ").append(sName).toString());

    FolderNode folderNode = findFolderNode(sParent, false);
    if (folderNode == null)
    {
      return null;
    }
    try
    {
      return folderNode.getChild(sName);
    } catch (BdbException e) {
      String sMsg = new StringBuilder().append("[CloudCache.get] Failed in FolderNode.getChild(), sName: ").append(sName).toString();

      throw new CacheException(sMsg, e);
    }
  }

  public final void lock(String sPath)
    throws CacheException
  {
    // Read-only lookup: it never lists, so it yields whatever node is cached, or null. Marking the
    // node dirty makes isFresh and isComplete false, so the next lookup that is not read-only
    // lists the folder again.
    FolderNode folderNode = findFolderNode(sPath, true);

    if (folderNode != null)
      synchronized (folderNode) {
        folderNode.setDirty(true);
      }
  }

  /**
   * Hands out an iterator only when the folder's node is fresh after lookup, otherwise null. The
   * iterator is recorded under sPath and replaces any earlier one for the same path.
   */
  public final synchronized FolderIterator<FileAttribute> listFolder(String sPath, boolean recursive, boolean includeFile)
    throws CacheException
  {
    FolderNode folderNode = findFolderNode(sPath, false);
    CacheFolderIterator result;
    if ((folderNode != null) && (folderNode.isFresh()))
    {
      CacheFolderIterator fit = createIterator(folderNode, recursive, includeFile);
      this.openIterators.put(sPath, fit);
      result = fit;
    }
    else {
      result = null;
    }
    return result;
  }

  /**
   * New nodes start dirty, so a caller must list them before they count as fresh.
   */
  private synchronized FolderNode createFolderNode(String sPath)
    throws CacheException
  {
    return newFolderNode(sPath, false);
  }

  /**
   * Builds a node for sPath and registers it in nodeCache while holding the node cache's lock.
   * With replace, the node is built not dirty, so it is fresh with an empty table; without it, the
   * node is dirty and needs listing. If putEntry hands back an entry, that entry's node has its
   * table deleted, and a failure there is only logged.
   */
  private synchronized FolderNode newFolderNode(String sPath, boolean replace)
    throws CacheException
  {
    FolderNode newFolderNode = null;

    synchronized (this.nodeCache) {
      try {
        if (replace) {
          newFolderNode = new FolderNode(sPath, this.valueClass, this.cacheDir, false);
        }
        else {
          newFolderNode = new FolderNode(sPath, this.valueClass, this.cacheDir);
        }

      }
      catch (BdbException e)
      {
        throw new CacheException(new StringBuilder().append("[CloudCache.newFolderNode] Failed in creating instance of new FolderNode, sPath: ").append(sPath).toString(), e);
      }

      CacheEntry2 ce = this.nodeCache.putEntry(sPath, newFolderNode);

      if (ce != null) {
        FolderNode deleteNode = (FolderNode)ce.getValue();
        if (debugEnabled) {
          System.out.println(new StringBuilder().append("[CloudCache.newFolderNode] FolderNode of path: ").append(deleteNode.getPath()).append(" will be discarded from cache.").toString());
        }
        try
        {
          deleteNode.close();
        } catch (BdbException e) {
          if (debugEnabled) {
            System.out.println(new StringBuilder().append("[CloudCache.newFolderNode] Failed in closing removed folderNode, sPath: ").append(deleteNode.getPath()).toString());
            e.printStackTrace();
          }
        }
      }
    }
    return newFolderNode;
  }

  /**
   * autoUpdate decides whether the lookup validates ancestors; incomplete nodes are never accepted
   * through this path.
   */
  private FolderNode findFolderNode(String sPath, boolean readOnly)
    throws CacheException
  {
    return getFolderNode(sPath, readOnly, this.autoUpdate, false);
  }

  /**
   * A cached node is returned as it is when fresh, or when permitIncomplete is set and it is
   * complete. readOnly returns the cached node or null without listing. Without recursion, or for
   * the root "", the node is created if missing and listed if stale. Otherwise the parent is
   * resolved first with permitIncomplete, so "a/b/c" goes through "a/b", "a" and "". The folder's
   * node is only kept if its parent lists it as a directory.
   */
  private synchronized FolderNode getFolderNode(String sPath, boolean readOnly, boolean recursive, boolean permitIncomplete)
    throws CacheException
  {
    if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.getFolderNode] sPath: ").append(sPath).toString());

    FolderNode node = (FolderNode)this.nodeCache.remove(sPath);

    if ((node != null) && ((node.isFresh()) || ((permitIncomplete) && (node.isComplete()))))
    {
      if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.getFolderNode] sPath: ").append(sPath).append(" already up to date.").toString());
      return node;
    }

    if (readOnly)
    {
      if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.getFolderNode] sPath: ").append(sPath).append(" read-only mode is on. Just return").toString());
      return node;
    }

    if ((!recursive) || (sPath.equals("")))
    {
      if (node == null)
        node = createFolderNode(sPath);
      if ((!node.isFresh()) && (
        (!permitIncomplete) || (!node.isComplete()))) {
        updateFolderNode(node);
      }
      return node;
    }

    String sParent = FolderNode.parentPath(sPath);
    String sName = FolderNode.fileName(sPath);
    FolderNode parentNode = getFolderNode(sParent, readOnly, true, true);
    if (parentNode == null) {
      return null;
    }
    // The parent's table is read next, so a stale parent is listed before the lookup.
    if ((!parentNode.isFresh()) && ((!permitIncomplete) || (!parentNode.isComplete())))
    {
      if (debugEnabled)
      {
        System.out.println(new StringBuilder().append("[CloudCache.getFolderNode] sPath: ").append(sPath).append(" parent path: ").append(parentNode.getPath()).append(" need to be update!").toString());
      }

      updateFolderNode(parentNode);
    }

    FileAttribute fAtt = null;
    try {
      fAtt = parentNode.getChild(sName);
    }
    catch (BdbException e) {
      String sErrMsg = new StringBuilder().append("[CloudCache.getFolderNode] Failed in FolderNode.getChild(), sName: ").append(sName).toString();

      throw new CacheException(sErrMsg, e);
    }

    // The folder is gone from its parent's listing, so any cached node is dropped through remove
    // and null is returned.
    if (fAtt == null)
    {
      if (node != null) {
        if (debugEnabled) {
          System.out.println(new StringBuilder().append("[CloudCache.getFolderNode] FolderNode is not found in its parent node, remove it: ").append(sPath).toString());
        }

        remove(sPath);
      }

      return null;
    }

    // A name that exists as a file rather than a directory has no folder node.
    if (fAtt.getFileSystemObjectType() != FileType.DIRECTORY)
    {
      if (debugEnabled) {
        System.out.println(new StringBuilder().append("[CloudCache.getFolderNode] FileAttribute of parent path is not a directory: ").append(sPath).toString());
      }
      return null;
    }

    if (node == null) {
      node = createFolderNode(sPath);
    }
    // Same rule as the root branch: list unless fresh, or unless complete when incomplete nodes
    // are allowed.
    if ((!node.isFresh()) && ((!permitIncomplete) || (!node.isComplete())))
      updateFolderNode(node);
    return node;
  }

  /**
   * Adds or overwrites an entry without replacing any folder node for sPath.
   */
  public final void save(String sPath, FileAttribute fAtt)
  {
    save(sPath, fAtt, false);
  }

  /**
   * The entry's name must equal the path's last segment, so saving "a/b" needs a FileAttribute
   * named "b"; any other name throws a RuntimeException. SneakyThrows lets the CacheException
   * escape without a throws clause.
   */
  @SneakyThrows
  public final void save(String sPath, FileAttribute fAtt, boolean replace)
  {
    String sParent = FolderNode.parentPath(sPath);
    String sName = FolderNode.fileName(sPath);

    if (!fAtt.getName().equals(sName)) {
      throw new RuntimeException(new StringBuilder().append("[CloudCache.save] File name mismatched, FileAttribute :").append(fAtt.getName()).append(", sPath: ").append(sPath).toString());
    }

    try
    {
      FolderNode folderNode = findFolderNode(sParent, false);

      // With autoUpdate, a missing parent is an error; without it, an empty dirty node is created
      // for the parent and the entry is added to it.
      if (folderNode == null) {
        if (this.autoUpdate) {
          throw new CacheException(new StringBuilder().append("[CloudCache.save] Failed to locate parent FolderNode, parent path: ").append(sParent).toString());
        }

        folderNode = createFolderNode(sParent);
      }

      if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.save] sPath: ").append(sPath).append(", fAtt: ").append(fAtt).toString());
      folderNode.addChild(fAtt);

      // replace installs a fresh, empty node for sPath itself, so later lookups of that folder see
      // no children without listing.
      if (replace) {
        newFolderNode(sPath, true);
      }
    }
    catch (BdbException e)
    {
      String sMsg = new StringBuilder().append("[CloudCache.save] failed in saving FileAttribute of sPath: ").append(sPath).toString();
      if (debugEnabled) e.printStackTrace();
      throw new CacheException(sMsg, e);
    }
  }

  /**
   * Subclasses build the iterator over a node; listFolder calls this only for fresh nodes.
   */
  protected abstract CacheFolderIterator createIterator(FolderNode folderNode, boolean recursive, boolean includeFile);

  /**
   * Deletes one entry from its parent's listing and returns true on success. It returns false when
   * the entry is unknown, when the parent node is not in nodeCache, or when an iterator is open on
   * the parent with its cursor on another entry. The parent stays dirty during the deletion and is
   * cleared only after success, so a BdbException leaves it to be listed again.
   */
  public final synchronized boolean remove(String sPath)
    throws CacheException
  {
    if (infoEnabled) System.out.println(new StringBuilder().append("[CloudCache.remove] Path: ").append(sPath).toString());

    String sParent = FolderNode.parentPath(sPath);
    String sName = FolderNode.fileName(sPath);

    FileAttribute fAtt = get(sPath);

    if (fAtt == null) {
      if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.remove] Target path not exist, return false. sPath: ").append(sPath).toString());

      return false;
    }

    FolderNode folderNode = (FolderNode)this.nodeCache.remove(sParent);
    if (folderNode == null) {
      return false;
    }

    boolean success = false;
    folderNode.setDirty(true);

    try
    {
      // For a directory, its cached node and any cached descendant nodes have their tables
      // deleted.
      if (fAtt.getFileSystemObjectType() == FileType.DIRECTORY)
      {
        FolderNode node = (FolderNode)this.nodeCache.remove(sPath);
        if (node != null)
          removeFolderNode((FolderNode)this.nodeCache.remove(sPath));
        else if (debugEnabled) {
          System.out.println(new StringBuilder().append("[CloudCache.remove] FolderNode of path ").append(sPath).append(" is not found. No need to delete from cache.").toString());
        }
      }

      // When an iterator is open on the parent, the deletion goes through fit.remove instead of
      // removing the child from the node directly.
      CacheFolderIterator fit = (CacheFolderIterator)this.openIterators.get(sParent);
      if (fit != null)
      {
        // While iterating, only the element under the cursor may be removed
        FileAttribute currentFAtt = fit.getCurrent();
        if ((currentFAtt == null) || (!sName.equals(currentFAtt.getName())))
        {
          if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.remove] Failed to remove element other than the cursor during iterating, current: ").append(currentFAtt == null ? null : currentFAtt.getName()).append(", try to delete: ").append(sName).toString());

          return false;
        }

        fit.remove();
        success = true;
      } else {
        folderNode.removeChild(fAtt);
        success = true;
      }

    }
    catch (BdbException e) {
      String sMsg = new StringBuilder().append("[CloudCache.remove] failed in remove path: ").append(sPath).toString();
      if (debugEnabled) e.printStackTrace();
      throw new CacheException(sMsg, e); } finally {
      if (success)
        folderNode.setDirty(false);
    }
    return true;
  }

  /**
   * Walks a node's children; for each directory child it takes "path/name" out of nodeCache and
   * recurses, leaving file children alone. Recursion stops at a child that is not cached, which
   * arrives as null and returns false. Finally, the node nodeCache.get returns for path, if any,
   * has its table deleted. Returns true for any non-null node.
   */
  private boolean removeFolderNode(FolderNode node) {
    boolean success = true;
    String path = node == null ? null : node.getPath();

    if (node == null)
    {
      if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.remove] FolderNode of path ").append(path).append(" is not found. No need to delete from cache.").toString());

      return false;
    }

    if (!node.isEmpty()) {
      for (FileAttribute f : node) {
        FileAttribute child = f;
        if (child.getFileSystemObjectType() == FileType.DIRECTORY)
        {
          String childPath = path + "/" + child.getName();

          node.setDirty(true);
          removeFolderNode((FolderNode)this.nodeCache.remove(childPath));
          if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.remove] Remove child path ").append(childPath).append(" success.").toString()); 
        }
        else
        {
          if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.remove] ").append(child).append(" is not a folder. To be cleared later.").toString());
        }
      }

    }

    FolderNode nodeInCache = (FolderNode)this.nodeCache.get(path);

    if (nodeInCache != null)
      try {
        nodeInCache.close();
      } catch (BdbException e) {
        if (debugEnabled) {
          System.out.println(new StringBuilder().append("[CloudCache.remove] Failed in closing removed folderNode, sPath: ").append(nodeInCache.getPath()).toString());
          e.printStackTrace();
        }
      }
    return success;
  }

  /**
   * Checks once a second until no tracked iterator remains; wait releases this object's monitor,
   * so other synchronized methods can run meanwhile. An interrupt is only logged and the waiting
   * continues. Then it deletes the table of each cached node and empties the cache.
   */
  public final synchronized void purge()
  {
    while (this.openIterators.size() > 0)
    {
      if (debugEnabled) System.out.println(new StringBuilder().append("[CloudCache.purge] Wait for all CacheFolderIterator to be closed (").append(this.openIterators.size()).append(") ...").toString());
      try
      {
        wait(1000L);
      } catch (InterruptedException e) {
        if (debugEnabled) e.printStackTrace();
      }
    }

    // The casts below require every element of values to be a CacheEntry2 holding a FolderNode.
    Collection values = this.nodeCache.values();
    Iterator it = values.iterator();
    CacheEntry2 ce = null;
    FolderNode node = null;
    while (it.hasNext()) {
      ce = (CacheEntry2)it.next();
      node = (FolderNode)ce.getValue();
      try {
        node.close();
      } catch (BdbException e) {
        if (debugEnabled) {
          System.out.println(new StringBuilder().append("[CloudCache.purge] Failed in closing removed folderNode, sPath: ").append(node.getPath()).toString());
          e.printStackTrace();
        }
      }
    }
    this.nodeCache.clear();
  }

  /**
   * Returns the live map, not a copy, so changes made through it affect remove and purge.
   */
  public final Map<String, CacheFolderIterator> getOpenIterators()
  {
    return this.openIterators;
  }
}
