package com.alrero.backup;

/**
 * The destination drive type cannot hold a Windows system backup.
 */
public class UnsupportedDestinationDriveException extends SystemBackupException {
  public UnsupportedDestinationDriveException(String message) {
    super(message);
  }
}
