package com.ixdaria.obc.core.rset.file;

/**
 * Enumerates the types used to restore a backup set.
 */
public enum FileSourceType {
  /**
   * Restore to the original location.
   */
  ORIGINAL,

  ALTERNATE,

  RAW
}
