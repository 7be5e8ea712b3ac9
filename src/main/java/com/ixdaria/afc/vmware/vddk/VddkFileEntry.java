/*
 * Parses backup-set strings marked with the vddkFile= prefix into entries carrying their own id,
 * parent id and a caller object. assignIndices then picks one chain running from a parentless root
 * down to a leaf and numbers its members by position from the root; entries outside the chain keep
 * index -1.
 */
package com.ixdaria.afc.vmware.vddk;

import com.alrero.backup.BackupSetActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class VddkFileEntry {
  String name;
  private String parentName;
  private int index;
  private Object userObject;

  /**
   * Returns null for any string lacking the prefix; BackupSetActions extracts both ids from the
   * same string.
   */
  public static VddkFileEntry parse(String file, Object handle) {
    VddkFileEntry fileNode = null;
    if (!file.startsWith("vddkFile=")) {
      fileNode = null;
    } else {
      String name = BackupSetActions.getVddkId(file);
      String parentName = BackupSetActions.getPntId(file);
      fileNode = new VddkFileEntry(name, parentName, handle);
    }
    return fileNode;
  }

  private VddkFileEntry(String name, String parentName, Object object) {
    this.name = name;
    this.parentName = parentName;
    this.userObject = object;
    this.index = -1;
  }

  /**
   * Null and empty parent ids both mark a root.
   */
  private boolean hasNoParent() {
    return (this.parentName == null || "".equals(this.parentName));
  }

  public final Object getUserObject() {
    return this.userObject;
  }

  public final int getIndex() {
    return this.index;
  }

  /**
   * Sorts by name and returns the chain length, or 0 when the list is empty or the first sorted
   * entry has a parent. Example: a (no parent), b (parent a), c (parent b) sort to a, b, c;
   * linking from c builds [a, b, c], so a, b and c get indices 0, 1 and 2 and 3 is returned.
   */
  public static int assignIndices(ArrayList<VddkFileEntry> fileList) {
    if (fileList.size() == 0)
      return 0;
    Collections.sort(fileList, new Comparator() {
          public final int compare(Object o1, Object o2) {
            try {
              // Orders entries by name.
              if (o1 instanceof VddkFileEntry && o2 instanceof VddkFileEntry)
                return ((VddkFileEntry)o1).name.compareTo((String)((VddkFileEntry)o2).name);
            } catch (Exception e) {}
            return 0;
          }
        });
    if (!((VddkFileEntry) fileList.get(0)).hasNoParent())
      return 0;
    ArrayList<VddkFileEntry> currTree = new ArrayList<>();
    // Tries entries from the last sorted one backwards; the first whose parents lead to a root
    // wins, and a failed chain is cleared before the next try.
    for (int i = fileList.size() - 1; i >= 0; i--) {
      if (linkParent(currTree, fileList, fileList.get(i)))
        break;
      currTree.clear();
    }
    int treeSize = currTree.size();
    if (treeSize > 0)
      for (VddkFileEntry node : fileList) {
        if (currTree.contains(node))
          node.index = currTree.indexOf(node);
      }
    return treeSize;
  }

  private static boolean linkParent(ArrayList<VddkFileEntry> currTree, ArrayList<VddkFileEntry> fileList, VddkFileEntry childNode) {
    // Prepending keeps the root at position 0 once recursion reaches it.
    currTree.add(0, childNode);
    if (childNode.hasNoParent())
      return true;
    String idRef = childNode.parentName;
    VddkFileEntry refNode = null;
    if (idRef != null && !"".equals(idRef))
      for (VddkFileEntry n : fileList) {
        if (idRef.equals(n.name)) {
          refNode = n;
          break;
        }
      }
    if (refNode != null)
      return linkParent(currTree, fileList, refNode);
    return false;
  }
}
