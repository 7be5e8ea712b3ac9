package com.alrero.backup;

/**
 * The backup snapshot cannot be removed from a snapshot tree with sub-branches.
 */
public class VmSnapshotSubBranchException extends VmException {
  public VmSnapshotSubBranchException(String message) {
    super(message);
  }
}
