/*
 * Adapts CacheFolderIterator for OneDrive. When the listing is gzipped, each file's stored name is
 * decoded with parseZipName and rebuilt as a OneDriveFileAttribute that keeps its IDs, count and
 * path. Folders and non-gzipped entries pass through unchanged, and next() delegates to the same
 * logic.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudStorage2;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.alrero.backup.CacheFolderIterator;
import com.alrero.backup.FolderNode;

public final class OneDriveCacheFolderIterator extends CacheFolderIterator
{
	public OneDriveCacheFolderIterator(CloudStorage2 cloudStorage, FolderNode folderNode, boolean includeFolder, boolean verifyCheckPoint)
	{
		super(cloudStorage, folderNode, includeFolder, verifyCheckPoint);
	}

	@Override
	public final Object next()
	{
		return nextAttribute();
	}

	@Override
	public final FileAttribute nextAttribute()
	{
		OneDriveFileAttribute fa = (OneDriveFileAttribute) super.nextAttribute();
		
		String zipName = null;
		
		if (isGzip() && fa.getFileSystemObjectType() == FileType.FILE)
			zipName = fa.getName();
		else
			return fa;
		
		try
		{
			FileAttribute final_fa = getCloudManager().parseZipName(zipName);
			
			// When the parsed name is not a suffix of fullPath, the constructor replaces the last
			// path segment; for example, /docs/stored.bin with name report.txt becomes
			// /docs/report.txt.
			return new OneDriveFileAttribute(fa.getParentFileId(), fa.getFileId(), fa.getCount(), fa.getFullPath(), final_fa);
		}
		catch (CloudException e)
		{
			if (debug)
			{
				System.out.println("[OneDriveCacheFolderIterator.next] fail to run CloudManager.parseZipName() to file name: " + zipName);
				e.printStackTrace();
			}
						
			return fa;
		}			
	}
}
