/*
 * Base listener for backup-set selection events; override onSelect to react.
 */
package com.ixdaria.AlreRo.ui.backup;

import com.ixdaria.obc.core.profile.BackupSet;

import java.util.EventListener;

public abstract class BackupSetListener implements EventListener {
	public void onSelect(BackupSet backupSet) {}
}
