/*
 * Two-valued outcome of an operation: Success or Error.
 */
package com.alrero.backup;

public enum OperationResult {
  Success,
  Error;
}
