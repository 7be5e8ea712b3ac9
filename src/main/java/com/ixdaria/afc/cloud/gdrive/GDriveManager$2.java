/*
 * Local folder cache for the Google Drive manager, whose folder listings are served by
 * GDriveCacheFolderIterator instances bound to that manager.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CloudStorage2;
import com.alrero.backup.CacheFolderIterator;
import com.alrero.backup.CloudCache;
import com.alrero.backup.FolderNode;

import java.io.File;

final class GDriveManager$2 extends CloudCache
{
	private GDriveManager manager;

	GDriveManager$2(GDriveManager manager, CloudStorage2 cloudStorage, Class valueClass, File cacheDir)
	{
		super(cloudStorage, valueClass, cacheDir);
		this.manager = manager;
	}

	@Override
	protected final CacheFolderIterator createIterator(FolderNode fn, boolean decode, boolean includeFolders)
	{
		// Each cached folder listing gets a fresh iterator carrying the decode and include-folders
		// choices.
		return new GDriveCacheFolderIterator(this.manager, fn, decode, includeFolders);
	}
}
