package com.alrero.cb;

/**
 * An entity of a VMware backup that files are restored into.
 */
abstract class BackupEntity {
}
