/*
 * Keeps a sorted list of path strings in which a path and a longer path starting with it under a
 * different parent are never stored together. add binary-searches the insertion point and compares
 * filePath only with the neighbour on each side; clear empties the list.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;

final class PathSet {
    private BackupFileList entries;

    private PathSet() {
        this.entries = new BackupFileList(null, BackupFileList.DEFAULT_MODE, as.class);
    }

    PathSet(byte unused) {
        this();
    }

    static void clear(PathSet pathSet) {
        pathSet.entries.clear();
    }

    // Inserts filePath in sort order; false if it is already stored or a stored path
    // in another folder begins with it. A stored path in another folder that
    // filePath begins with is dropped.
    static boolean add(PathSet pathSet, String filePath) {
        int index = pathSet.entries.binarySearch(filePath);
        if (index >= 0) {
            return false;
        } else {
            int insertIndex = -index - 1;
            String parentFilePath;
            String filePathWithoutName;
            String parentFilePathWithoutName;
            int len;
            // Rejects when the next entry extends filePath under another parent: with "/a/b/c"
            // stored, adding "/a/b" returns false, while "/a/b" next to a stored "/a/bc" is
            // accepted because both share a parent.
            if (insertIndex < pathSet.entries.size()) {
                parentFilePath = (String) pathSet.entries.get(insertIndex);
                if (parentFilePath.startsWith(filePath)) {
                    filePathWithoutName = FileUtil.getParentPath(filePath);
                    parentFilePathWithoutName = FileUtil.getParentPath(parentFilePath);
                    if (filePathWithoutName == null || !filePathWithoutName.equals(parentFilePathWithoutName)) {
                        return false;
                    }
                }
            }

            // Taken before the predecessor can be removed, so append is used exactly when filePath
            // sorts after every entry stored at the time of the search.
            len = insertIndex == pathSet.entries.size() ? 1 : 0;
            // The reverse case: with "/a/b" stored, adding "/a/b/c" removes "/a/b" and stores
            // "/a/b/c".
            if (insertIndex > 0) {
                --insertIndex;
                parentFilePath = (String) pathSet.entries.get(insertIndex);
                if (filePath.startsWith(parentFilePath)) {
                    filePathWithoutName = FileUtil.getParentPath(filePath);
                    parentFilePathWithoutName = FileUtil.getParentPath(parentFilePath);
                    if (filePathWithoutName == null || !filePathWithoutName.equals(parentFilePathWithoutName)) {
                        pathSet.entries.remove(insertIndex);
                    }
                }
            }

            if (len != 0) {
                pathSet.entries.append(filePath);
            } else {
                pathSet.entries.add(filePath);
            }

            return true;
        }
    }
}
