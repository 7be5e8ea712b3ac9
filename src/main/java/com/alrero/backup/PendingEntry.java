/*
 * Pairs a BackupFileLocal with a list of integer indexes, copied on construction so later changes
 * to the caller's list do not reach it.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.ArrayList;

final class PendingEntry {
    BackupFileLocal file;
    ArrayList<Integer> indexes;

    PendingEntry(BackupFileLocal file, ArrayList<Integer> indexes) {
        this.file = file;
        this.indexes = new ArrayList<Integer>(indexes);
    }
}
