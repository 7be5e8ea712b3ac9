/*
 * Builds a tree of nodes, each holding a DeltaFileSet, either lazily from managed entities
 * (loadChildren) or from "/"-separated paths (addPath). find searches the tree by inventory path
 * and loads nodes along the way. Nodes that hold a VM sit under the child at VMHostVCenter's
 * hidden path, where getVmNodes and takeChildren read them. Per-node flags steer later steps:
 * marked, enabled, skipped and failed. Neither addChild nor loadChildren sets parent links; only
 * setParent and copy do, and getVmNode and detach rely on those links.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public final class VmNode
{
  /**
   * Stays null only in nodes built with the factory-only constructor, until copy fills it in.
   */
  private DeltaFileSet data;
  private ArrayList<VmNode> children;
  /**
   * True once children have been expanded from the entity. Path-only and "extend" nodes start out
   * true, so for them loadChildren only recurses.
   */
  private boolean loaded;
  private boolean marked;
  private VmNode parent;
  private boolean enabled;
  private boolean skipped;
  private boolean hidden;
  /**
   * Backs isFailed and markFailed.
   */
  private boolean spareFlag;
  private final LocalFileFactory owner;


  private VmNode(LocalFileFactory fileFactory, VMHostVCenter vcenter)
  {
    this.owner = fileFactory;
    this.children = new ArrayList();
    this.loaded = false;
    this.marked = false;
    this.parent = null;
    this.enabled = true;
    this.skipped = false;
    this.hidden = false;
    this.spareFlag = false;
    // Root form: its DeltaFileSet has no entity or path of its own.
    this.data = new DeltaFileSet(fileFactory, vcenter, (byte) 0);
  }

  private VmNode(LocalFileFactory fileFactory, VMHostVCenter vcenter, ManagedEntityConfig entity)
  {
    this.owner = fileFactory;
    this.children = new ArrayList();
    this.loaded = false;
    this.marked = false;
    this.parent = null;
    this.enabled = true;
    this.skipped = false;
    this.hidden = false;
    this.spareFlag = false;
    this.data = new DeltaFileSet(fileFactory, vcenter, entity, (byte) 0);
  }

  private VmNode(LocalFileFactory fileFactory, VMHostVCenter vcenter, String inventoryPath)
  {
    this.owner = fileFactory;
    this.children = new ArrayList();
    this.loaded = false;
    this.marked = false;
    this.parent = null;
    this.enabled = true;
    this.skipped = false;
    this.hidden = false;
    this.spareFlag = false;
    this.data = new DeltaFileSet(fileFactory, vcenter, inventoryPath, (byte) 0);
    // Path-only nodes have no entity to expand
    this.loaded = true;
  }

  private VmNode(LocalFileFactory fileFactory, DeltaFileSet deltaFileSet)
  {
    this.owner = fileFactory;
    this.children = new ArrayList();
    this.loaded = false;
    this.marked = false;
    this.parent = null;
    this.enabled = true;
    this.skipped = false;
    this.hidden = false;
    this.spareFlag = false;

    this.data = deltaFileSet;
    if ("extend".equals(deltaFileSet.getType()))
      this.loaded = true;
  }

  private VmNode(LocalFileFactory fileFactory) {
    this.owner = fileFactory;
    this.children = new ArrayList();
    this.loaded = false;
    this.marked = false;
    this.parent = null;
    this.enabled = true;
    this.skipped = false;
    this.hidden = false;
    this.spareFlag = false;
  }

  public final DeltaFileSet getData()
  {
    return this.data;
  }

  public final VmNode[] getChildren()
  {
    // The sort reorders the live list on every call; the returned array is a snapshot that later
    // additions do not change.
    if (this.children.size() > 0) {
      // Nodes without data first, file-based nodes last, otherwise by path
      Collections.sort(this.children, new Comparator()
      {
        public final int compare(Object arg0, Object arg1)
        {
          try
          {
            if (((arg0 instanceof VmNode)) && 
              ((arg1 instanceof VmNode))) {
              // Any exception while comparing, such as from a null path, makes the pair compare as
              // equal.
              if (com.alrero.backup.VmNode.getNodeData((VmNode)arg0) == null) return -1;
              if (com.alrero.backup.VmNode.getNodeData((VmNode)arg1) == null) return 1;
              boolean isSrc0File = com.alrero.backup.VmNode.getNodeData((VmNode)arg0).isConfigFile();
              boolean isSrc1File = com.alrero.backup.VmNode.getNodeData((VmNode)arg1).isConfigFile();
              if ((isSrc0File) && (!isSrc1File)) return 1;
              if ((!isSrc0File) && (isSrc1File)) return -1;
              String src0Path = com.alrero.backup.VmNode.getNodeData((VmNode)arg0).getPath();
              String src1Path = com.alrero.backup.VmNode.getNodeData((VmNode)arg1).getPath();
              return src0Path.compareTo(src1Path);
            }
          } catch (Exception e) {
          }
          return 0;
        }
      });
    }
    return (VmNode[])this.children.toArray(new VmNode[this.children.size()]);
  }

  private void loadChildren(boolean forced, BackupSet set, boolean quickSync)
  {
    if (this.data == null) {
      return;
    }
    // With quickSync, loading stops as soon as the job is ready; the same check repeats before
    // each child and each item.
    if ((quickSync) && (DeltaFileSet.isJobReady(this.data))) {
      return;
    }
    // A set limits loading to paths related to it, so unrelated subtrees stay unloaded.
    if ((set != null) && (!set.isRelated(this.data.getPath())))
    {
      return;
    }
    if (this.loaded) {
      if (this.children != null) {
        for (VmNode child : this.children) {
          if ((quickSync) && (DeltaFileSet.isJobReady(this.data))) {
            return;
          }

          child.loadChildren(forced, set, quickSync);
        }
      }
    } else {
      Collection items;
      // A null item list still marks the node loaded, so it is not queried again. A quickSync
      // return inside the loop leaves loaded false, so a later call expands the node again.
      if ((items = DeltaFileSet.getItems(this.data)) != null) {
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
          if ((quickSync) && (DeltaFileSet.isJobReady(this.data))) {
            return;
          }
          VmNode newTreeNode = new VmNode(this.owner, LocalFileFactory.getHost(this.owner), (ManagedEntityConfig)iterator.next());
          // A child that already has the same path is reused and the new node is dropped, so
          // repeated loads do not duplicate children.
          VmNode existing = findChild(newTreeNode.data.getPath());
          if (existing != null) {
            newTreeNode = existing;
          }

          // forced expands the whole subtree at once instead of leaving it for later calls.
          if (forced)
            newTreeNode.loadChildren(forced, set, quickSync);
          if (existing == null)
            this.children.add(newTreeNode);
        }
      }
      this.loaded = true;
    }
  }

  public final VmNode find(String inventoryPath, boolean refresh)
  {
    // With refresh, an interrupted host aborts the search with null, here and before each child.
    if ((refresh) && (LocalFileFactory.getHost(this.owner).isInterrupted())) {
      return null;
    }
    if (this.data != null)
    {
      // This is a substring test, not a prefix test: searching "a/b/c" descends through node
      // "a/b", while node "a/x" prunes its whole subtree.
      if (!inventoryPath.contains(this.data.getPath()))
      {
        return null;
      }

      if (inventoryPath.equals(this.data.getPath())) {
        return this;
      }
    }

    if (!this.loaded) {
      // refresh doubles as the quickSync flag while loading.
      loadChildren(false, null, refresh);
    }
    for (VmNode child : this.children) {
      if ((refresh) && (LocalFileFactory.getHost(this.owner).isInterrupted())) {
        return null;
      }
      VmNode sub;
      if ((sub = child.find(inventoryPath, refresh)) != null) {
        return sub;
      }
    }
    return null;
  }

  private void addChild(VmNode child)
  {
    this.children.add(child);
  }

  private VmNode findChild(String inventoryPath)
  {
    for (VmNode child : this.children) {
      DeltaFileSet childData;
      if ((childData = child.data) == null) {
        continue;
      }
      if (childData.getPath().equals(inventoryPath)) {
        return child;
      }
    }

    return null;
  }

  public final VmNode addPath(String path, ManagedEntityConfig entity, boolean recursive)
  {
    VmNode parent = this;

    String session = "";
    String filename = path;
    int sep;
    // Walk the "/"-separated path, creating intermediate nodes as needed
    while ((sep = filename.indexOf("/")) >= 0) {
      if (session.length() > 0) {
        session = new StringBuffer().append(session).append("/").toString();
      }
      session = new StringBuffer().append(session).append(filename.substring(0, sep)).toString();
      VmNode child;
      if ((child = parent.findChild(session)) == null) {
        child = new VmNode(this.owner, LocalFileFactory.getHost(this.owner), session);
        parent.addChild(child);
      }
      parent = child;
      filename = filename.substring(sep + 1);
    }
    if (session.length() > 0) {
      session = new StringBuffer().append(session).append("/").toString();
    }
    session = new StringBuffer().append(session).append(filename).toString();
    VmNode child;
    // The leaf gets the same find-or-create treatment; only the leaf receives the entity and the
    // recursive flag.
    if ((child = parent.findChild(session)) == null) {
      child = new VmNode(this.owner, LocalFileFactory.getHost(this.owner), session);
      parent.addChild(child);
    }
    DeltaFileSet deltaFileSet;
    (deltaFileSet = child.data).setSource(entity);
    deltaFileSet.setIncludeId(recursive);
    return child;
  }

  public final VmNode getParent()
  {
    return this.parent;
  }

  public final void setParent(VmNode parent)
  {
    this.parent = parent;
  }

  public final boolean isMarked()
  {
    return this.marked;
  }

  public final void mark()
  {
    this.marked = true;
  }

  private boolean isFolder()
  {
    // A node counts as a folder exactly when its source is a VmConfig, that is, when it holds a
    // VM.
    return (this.data != null) && ((this.data.getSource() instanceof VmConfig));
  }

  public final boolean isApplicable(BackupSet set)
  {
    return (this.enabled) && (this.data != null) && (this.data.matchesSet(set));
  }

  public final void disable()
  {
    this.enabled = false;
  }

  public final boolean isSkipped()
  {
    // A node is also skipped when its data is special, even if markSkipped was never called.
    return (this.skipped) || ((this.data != null) && (this.data.isSpecial()));
  }

  public final void markSkipped()
  {
    this.skipped = true;
  }

  /** True once the node's backup failed; such a node is left out of the later steps. */
  public final boolean isFailed()
  {
    return this.spareFlag;
  }

  public final void markFailed()
  {
    this.spareFlag = true;
  }

  /** The node of the VM this node belongs to: itself or the nearest parent holding a VM, else null. */
  public final VmNode getVmNode()
  {
    // Walks the parent links, so it finds only ancestors that were linked with setParent.
    for (VmNode node = this; node != null; node = node.parent) {
      if (node.isFolder())
        return node;
    }
    return null;
  }

  public final BackupFileLocal getBackupFile(boolean nursery)
  {
    if (this.data != null)
      return DeltaFileSet.resolveFile(this.data, nursery);
    return null;
  }

  public final BackupFileLocal getBackupFile(VMHostVCenter vcenter, String inventoryPath, String filename, boolean readLocalFile, boolean compressed, String hash, long startTime, int currDirIdx, int lastDirIdx, BackupSetEvent event, ObcRes rb)
  {
    if (this.data != null) {
      return DeltaFileSet.generateDiskFileFor(this.data, vcenter, inventoryPath, filename, readLocalFile, compressed, hash, startTime, currDirIdx, lastDirIdx, event, rb);
    }

    return null;
  }

  public final VmNode getRootChild()
  {
    return findChild(VMHostVCenter.getVmHiddenPath());
  }

  /** The VM nodes under the hidden-path child, left in place; null when no such child exists. */
  public final VmNode[] getVmNodes()
  {
    VmNode sub = getRootChild();
    return (sub != null) ? sub.getChildren() : null;
  }

  public final VmNode[] takeChildren()
  {
    VmNode sub;

    if ((sub = findChild(VMHostVCenter.getVmHiddenPath())) != null) {
      VmNode[] results = sub.getChildren();
      // The returned array is taken before the clear, so the caller gets the VM nodes and a second
      // call returns an empty array.
      sub.children.clear();
      return results;
    }

    return null;
  }

  /** The other host holding this node's VM under the same UUID (null or empty when none), as VMwareBackup checks it. */
  public final String getUuidConflict()
  {
    VmConfig vm = getVm();
    return (vm == null) ? null : LocalFileFactory.getHost(this.owner).findOtherHost(vm.getVmName(), vm.getVmxPath());
  }

  /** Takes this node out of its parent's children. */
  public final void detach()
  {
    if (this.parent != null) this.parent.children.remove(this);
    this.parent = null;
  }

  public final void addChildNode(VmNode childNode)
  {
    this.children.add(childNode);
  }

  public final String getName()
  {
    if (isFolder()) {
      VmConfig vm = (VmConfig)this.data.getSource();
      // Non-VM nodes have no name and return null.
      return vm.getCacheKey();
    }
    return null;
  }

  public final VmConfig getVm()
  {
    // A disabled node hides its whole subtree. Otherwise the search is depth-first over the
    // children in their current list order, and the first VM found wins.
    if (this.enabled) {
      VmConfig candidate;
      if (isFolder()) {
        VmNode root = this;
        candidate = (VmConfig)this.data.getSource();
        return candidate;
      }
      for (VmNode child : this.children)
        if ((candidate = child.getVm()) != null)
          return candidate;
    }
    return null;
  }

  public final void process()
    throws com.ixdaria.afc.vmware.vddk.VddkException2
  {
    // Disks are prepared depth-first, parent before children; a disabled node stops its subtree,
    // and a VddkException2 from any node ends the walk.
    if (this.enabled) {
      if (this.data != null) {
        DeltaFileSet.prepareDisk(this.data);
      }
      for (VmNode child : this.children)
      {
        child.process();
      }
    }
  }

  public final boolean isHidden(boolean recursive)
  {
    return (this.hidden);
  }

  private VmNode copy() {
    VmNode copy = new VmNode(this.owner);
    // Needs non-null data. Data and children are copied deeply, while each copy keeps the original
    // parent reference.
    copy.data = this.data.copy();
    copy.children.clear();
    for (VmNode child : this.children) {
      copy.children.add(child.copy());
    }
    copy.loaded = this.loaded;
    copy.marked = this.marked;
    if (this.parent == null)
      copy.parent = null;
    else {
      // The parent is shared with the original, not copied.
      copy.parent = this.parent;
    }
    copy.enabled = this.enabled;
    copy.skipped = this.skipped;
    copy.hidden = this.hidden;
    copy.spareFlag = this.spareFlag;
    return copy;
  }

  public final Object clone()
  {
    return copy();
  }

  // Package-private counterparts of the private constructors
  VmNode(LocalFileFactory fileFactory, VMHostVCenter vcenter, byte marker) {
    this(fileFactory, vcenter);
  }

  VmNode(LocalFileFactory fileFactory, DeltaFileSet deltaFileSet, byte marker) {
    this(fileFactory, deltaFileSet);
  }

  // Always loads recursively; the boolean flag argument is ignored
  static void loadNode(VmNode node, boolean forced, BackupSet set, boolean quickSync) {
    node.loadChildren(true, set, quickSync);
  }

  static DeltaFileSet getNodeData(VmNode node) {
    return node.data;
  }
}
