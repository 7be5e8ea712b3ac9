package com.alrero.backup;

/**
 * Outcome of checking a restore location for a new virtual machine. Valid is the only success
 * value; every other constant names the reason the location or name was refused.
 */
public enum VmValidationResult {
    Valid,
    InValid,
    InValidLocation,
    InValidHostCluster,
    InValidResPool,
    InValidDatastore,
    InValidTargets,
    InValidNameLen,
    InValidNameChar,
    VmExistsInLocation,
    VmExistsInResPool,
    VmExistsInDatastore
}
