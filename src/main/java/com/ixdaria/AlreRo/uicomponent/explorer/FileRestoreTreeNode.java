/*
 * Tree node for a restore file whose selected and partial states are looked up in the restore set
 * by the file's full path.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

// takes the selection state from the selected and
// partial paths of the restore set.
public final class FileRestoreTreeNode extends RestoreFileNode3 {
    public FileRestoreTreeNode(RestoreFile performFor, RestoreSet restoreSet, String containerPath) {
        super(performFor, restoreSet, containerPath);
    }

    protected final boolean isPartial() {
        RestoreSet _restoreSet = restoreSet;
        RestoreFile _restoreFile = getRestoreFile();
        // With no restore set or no file, the node reports false, so it shows as neither partial
        // nor selected.
        if (_restoreSet != null && _restoreFile != null)
            return _restoreSet.isPathPartial(_restoreFile.getFullPath());
        return false;
    }

    protected final boolean isSelected() {
        RestoreSet _restoreSet = restoreSet;
        RestoreFile _restoreFile = getRestoreFile();
        if (_restoreSet != null && _restoreFile != null)
            return _restoreSet.isPathSelected(_restoreFile.getFullPath());
        return false;
    }
}
