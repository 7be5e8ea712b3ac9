package com.alrero.backup;

/**
 * Implemented by a restore command that hands itself to a VmwareRestoreCmd as its parent context.
 */
public interface RestoreOptions extends RestoreContext {
}
