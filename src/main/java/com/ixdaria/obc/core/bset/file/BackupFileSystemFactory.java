/*
 * Supplies an AccessManager that builds a new BackupSetBasic on every createAccess call, passing
 * the given prefixes, resource, encoding and event through with fixed true and null arguments.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.AccessManager;
import com.ixdaria.afc.bfs.BackupSetBasic;
import com.ixdaria.afc.event.GeneralEvent;

/**
 * Access factory that creates a file system access for each request.
 */
public final class BackupFileSystemFactory extends AccessManager
{
	public BackupFileSystemFactory()
	{
		super(null, true);
	}

	protected final BackupSetBasic createAccess(String pathPrefix, String resource, String encoding,
		String incompletePathPrefix, GeneralEvent event)
	{
		return new BackupSetBasic(pathPrefix, resource, encoding, true, null, incompletePathPrefix, event);
	}
}
