/*
 * Turns a flat list of restore groups, ordered so each group is followed by its descendants, into
 * a tree by path prefix. The public constructor makes a root with no group, and build hangs the
 * groups beneath it. Each node keeps its parent, so buildChildren can climb back up when the next
 * path leaves the current branch.
 */
package com.alrero.cb;

import java.util.ArrayList;
import com.alrero.backup.VmwareRestoreCmd;

/**
 * Holds the group information in an hierarchy information. It is a tree node.
 *
 */
final class RestoreGroupTree {

    private RestoreGroup group;
    private ArrayList<RestoreGroupTree> children = new ArrayList<RestoreGroupTree>();
    private RestoreGroupTree parent = null;
    private final VmwareRestoreCmd cmd;

    public RestoreGroupTree(VmwareRestoreCmd cmd) {
        this.cmd = cmd;
        this.group = null;
    }

    private RestoreGroupTree(VmwareRestoreCmd cmd, RestoreGroup treenode, RestoreGroupTree parentTree) {
        this.cmd = cmd;
        group = treenode;
        parent = parentTree;
    }

    /**
     * A root node has no group, so it reports not done and yields a null entity and null items.
     */
    public boolean isGroupDone() {
        if (group != null)
            return group.isDone();
        return false;
    }

    public BackupEntity resolveEntity(EntityResolver alert) {
        if (group != null)
            return group.resolveEntity(alert);
        return null;
    }

    public ArrayList<RestoreFileItem> getItems() {
        if (group != null) {
            return group.getItems();
        }
        return null;
    }

    /**
     * Returns null rather than an empty array when there are no children.
     */
    public RestoreGroupTree[] getChildren() {
        if (children.size() > 0) {
            return children.toArray(new RestoreGroupTree[children.size()]);
        }
        return null;
    }

    public void build(ArrayList<RestoreGroup> groups) {
        if (groups != null)
            this.buildChildren(groups.toArray(new RestoreGroup[groups.size()]), 0, this);
    }

    /**
     * Adds the group at currentIndex under parent, then places the next group. It goes under the
     * new node when its path starts with this path plus '/', otherwise under the ancestor found by
     * stripping segments. Recursion goes one level deeper per group.
     */
    private void buildChildren(RestoreGroup[] groups, int currentIndex, RestoreGroupTree parent) {
        if (groups == null || currentIndex >= groups.length)
            return;

        RestoreGroup currentGroup = groups[currentIndex];
        RestoreGroupTree currentNode = new RestoreGroupTree(cmd, currentGroup, parent);
        parent.children.add(currentNode);

        int tmpIndex = currentIndex + 1;

        if (tmpIndex >= groups.length)
            return;

        RestoreGroup tmpGroup = groups[tmpIndex];

        // check if next group is parent child
        String rootRelativePath = currentGroup.getPath();
        String tmpRelativePath = tmpGroup.getPath();
        if (tmpRelativePath.startsWith(new StringBuffer().append(rootRelativePath).append("/").toString())) {
            buildChildren(groups, tmpIndex, currentNode);
        } else {
            // find its parent
            try {
                String parentRelativePath = rootRelativePath;
                while (true) {
                    // Each pass drops the last segment; when none is left, lastIndexOf gives -1,
                    // substring throws, and the catch attaches the next group to the parent
                    // reached so far. Example: after a and a/b, group c strips a/b to a, climbs to
                    // the root, and the throw then puts c under the root.
                    parentRelativePath = parentRelativePath.substring(0, parentRelativePath.lastIndexOf("/"));
                    if (tmpRelativePath.startsWith(new StringBuffer().append(parentRelativePath).append("/").toString())) {
                        break;
                    } else {
                        if (parent == null) {
                            break;
                        }
                        // Climbs until the ancestor's path plus '/' prefixes the stripped path, or
                        // until the root, which has no group, is reached.
                        while (parent.group != null
                                && !parentRelativePath.startsWith(new StringBuffer().append(parent.group.getPath()).append("/").toString())) {
                            parent = parent.parent;
                        }
                    }
                }
                if (parent == null) {
                    return;
                }
            } catch (Exception exp) {
                if (parent == null) {
                    return;
                }
            }
            buildChildren(groups, tmpIndex, parent);
        }
    }

}
