/*
 * Holds one local backup file and a flag telling whether it is to be treated as changed.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.profile.BackupFileLocal;

public final class FileSelection {
   public BackupFileLocal file;
   public boolean changed;

   public FileSelection(BackupFileLocal file, boolean changed, String uploadPath) {
      this.file = file;
      this.changed = changed;
   }
}
