package com.alrero.backup;

/**
 * A Windows system backup cannot run.
 */
public class SystemBackupException extends BackupException {
  public SystemBackupException(String message) {
    super(message);
  }
}
