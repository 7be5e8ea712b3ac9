/*
 * Marker interface that declares no members and only inherits the backup file constants.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFileConstants;

public interface QuotaTarget extends BackupFileConstants
{}
