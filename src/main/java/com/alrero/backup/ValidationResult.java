/*
 * Seven possible results of a validation check, declared without fields or behavior.
 */
package com.alrero.backup;

public enum ValidationResult {
    InValid,
    Valid,
    ClusterNoHost,
    ClusterAllHostsNotSupport,
    HostNotSupport,
    NotAccessible,
    DatacenterNotFound
}
