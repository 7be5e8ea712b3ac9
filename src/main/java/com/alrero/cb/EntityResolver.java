package com.alrero.cb;

/**
 * Finds the backup entity that a restore group or file of a VMware restore stands for.
 */
interface EntityResolver {

    BackupEntity resolve(String name, String path);
}
