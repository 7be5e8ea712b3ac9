/*
 * Marker interface that adds nothing to what BackupIndex declares.
 */
package com.ixdaria.afc.bfs.cloud;

public interface CloudBackupFileKeyType extends BackupIndex
{
}
