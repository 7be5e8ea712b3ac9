package com.alrero.backup;

import java.util.ArrayList;

/**
 * A node of the inventory tree built from the VM file groups of a restore; the root holds no
 * group. Mirrors com.alrero.cb.RestoreGroupTree for the VmFileGroup of this package.
 */
final class RestoreNode {

  private VmFileGroup group;
  private final ArrayList<RestoreNode> children = new ArrayList<RestoreNode>();
  private RestoreNode parent = null;
  private final VmwareRestoreCmd cmd;

  RestoreNode(VmwareRestoreCmd cmd) {
    this.cmd = cmd;
  }

  private RestoreNode(VmwareRestoreCmd cmd, VmFileGroup group, RestoreNode parent) {
    this.cmd = cmd;
    this.group = group;
    this.parent = parent;
  }

  /** The root holds no group and so has nothing to resolve. */
  boolean isResolvable() {
    return group != null;
  }

  ManagedEntityConfig resolve(VMHostVCenter host) {
    return group == null ? null : group.resolveHost(host);
  }

  ArrayList<VmFileEntry> getFiles() {
    return group == null ? null : group.getEntries();
  }

  /** Returns null rather than an empty array when there are no children. */
  RestoreNode[] getChildren() {
    return children.isEmpty() ? null : children.toArray(new RestoreNode[children.size()]);
  }

  /** Expects groups sorted so every parent comes directly before its descendants. */
  void setGroups(ArrayList<VmFileGroup> groups) {
    if (groups != null)
      buildChildren(groups.toArray(new VmFileGroup[groups.size()]), 0, this);
  }

  /**
   * Adds groups[index] under parent, then places the next group either as its child (path prefix
   * with "/") or under the nearest ancestor whose path prefixes it.
   */
  private void buildChildren(VmFileGroup[] groups, int index, RestoreNode parent) {
    if (index >= groups.length)
      return;
    VmFileGroup current = groups[index];
    RestoreNode currentNode = new RestoreNode(cmd, current, parent);
    parent.children.add(currentNode);
    if (index + 1 >= groups.length)
      return;
    String path = current.getPath();
    String next = groups[index + 1].getPath();
    if (next.startsWith(path + "/")) {
      buildChildren(groups, index + 1, currentNode);
      return;
    }
    try {
      String parentPath = path;
      while (true) {
        parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
        if (next.startsWith(parentPath + "/"))
          break;
        if (parent == null)
          break;
        while (parent.group != null && !parentPath.startsWith(parent.group.getPath() + "/"))
          parent = parent.parent;
      }
    } catch (Exception e) {
      // no "/" left: the top was reached
    }
    if (parent == null)
      return;
    buildChildren(groups, index + 1, parent);
  }
}
