/*
 * Adapts CacheFolderIterator's cached listing for Google Drive. Each attribute from the parent is
 * returned unchanged unless the listing is gzipped and the entry is a file. In that case the
 * stored name is decoded with the cloud manager's parseZipName and a new GDriveFileAttribute is
 * built that keeps the entry's parent ID, file ID, download URL and path. next() delegates here so
 * both entry points decode alike.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudStorage2;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.alrero.backup.CacheFolderIterator;
import com.alrero.backup.FolderNode;

public final class GDriveCacheFolderIterator extends CacheFolderIterator
{
	public GDriveCacheFolderIterator(CloudStorage2 cloudStorage, FolderNode folderNode, boolean includeFolder, boolean verifyCheckPoint)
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
		FileAttribute next;

		// Runtime failures, including the cast below when the parent yields another type, are
		// printed in debug mode and rethrown unchanged.
		try
		{
			if (((next = super.nextAttribute()) == null ||
				!(next instanceof GDriveFileAttribute)) && debug)
				System.out.println("[GDriveManager$GDriveCacheFolderIterator.next] possible problem with FileAttribute: " + next);

			GDriveFileAttribute fa = (GDriveFileAttribute) next;
			
			String zipName = null;
			
			if (isGzip() && fa.getFileSystemObjectType() == FileType.FILE)
			{
				zipName = fa.getName();
			}
			else
				return fa;
			
			try
			{
				// A name that cannot be parsed is not an error; the raw attribute is returned
				// instead.
				FileAttribute final_fa = getCloudManager().parseZipName(zipName);
				
				return new GDriveFileAttribute(fa.getParentFileId(), fa.getFileId(), fa.getDownloadUrl(), fa
					.getFullPath(), final_fa);
			}
			catch (CloudException e0)
			{
				if (debug)
				{
					System.out.println("[GDriveCacheFolderIterator.next] fail to run CloudManager.parseZipName() to file name: " + zipName);
					e0.printStackTrace();
				}
							
				return fa;
			}
		}
		catch (RuntimeException e)
		{
			if (debug)
				e.printStackTrace();
			throw e;			
		}			
	}
}
