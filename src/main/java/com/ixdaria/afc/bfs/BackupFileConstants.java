/*
 * Shared ValidationFlags presets: DEFAULT_FLAGS passes false for all three constructor flags and
 * ALL_FLAGS passes true for all three.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.cloud.BackupIndex;

public interface BackupFileConstants extends BackupIndex
{
	public final ValidationFlags DEFAULT_FLAGS = new ValidationFlags(false, false, false) ;
	public final ValidationFlags ALL_FLAGS = new ValidationFlags(true, true, true) ;
}
