/*
 * Walks one Google Drive folder listing and turns each Drive File into a GDriveFileAttribute.
 * hasNext runs the prepared list request lazily through the manager, writes the returned next-page
 * token back into the same request and buffers that page's items; next then converts one buffered
 * item. When fetchAttributes is set, the manager decodes titles that are not folders into a name
 * and metadata. setCloudManager must be called before iterating a non-null request, and next
 * relies on hasNext having loaded a page first.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

public final class GDriveFolderIterator extends FolderIterator implements CloudConstants
{
	private GDriveManager cloudManager;
	private String basePath;
	private String parentPath;

	private Iterator<File> fileIterator;
	private Drive.Files.List listRequest;

	/**
	 * When true, file titles are decoded into their stored attributes; folders are never decoded.
	 */
	private boolean fetchAttributes;
	private boolean includeFolders;
	/**
	 * Once set, hasNext returns false for good.
	 */
	private boolean finished;

	protected GDriveFolderIterator()
	{
	}

	private GDriveFolderIterator(String base, String path, boolean decode)
	{
		this(base, path, decode, (Drive.Files.List) null);
	}

	private GDriveFolderIterator(String base, String path, boolean decode, Drive.Files.List request)
	{
		// The decode and request arguments are passed on; folders are not included.
		this(base, path, decode, false, request);
	}

	protected GDriveFolderIterator(String base, String path, boolean decode, boolean include, Drive.Files.List request)
	{
		this();
		this.basePath = base;
		this.parentPath = path;
		this.fetchAttributes = decode;
		this.includeFolders = include;
		this.listRequest = request;
		this.fileIterator = null;

		this.finished = false;
	}

	/**
	 * Only a GDriveManager is accepted, since listing and name decoding use its own methods.
	 */
	public final void setCloudManager(CloudManager manager) throws CloudException
	{
		if (manager instanceof GDriveManager)
			cloudManager = (GDriveManager) manager;
		else
			throw new CloudException("[GDriveFolderIterator.setCloudManager] GDriveManager is expected!");
	}

	public static GDriveFolderIterator create(String basePath, String path)
	{
		// The iterator gets the given base and no request, so hasNext() returns false at once.
		return new GDriveFolderIterator(basePath, path, false);
	}

	/**
	 * SneakyThrows lets an IOException from the list request escape hasNext without a throws
	 * clause.
	 */
	@Override
	@SneakyThrows
	public final boolean hasNext()
	{
		if (finished)
			return false;
		else if (listRequest == null)
		{
			finished = true;
			fileIterator = null;
			return false;
		}
		else if (fileIterator == null)
		{
			try
			{
				// The first call fetches the first page.
				FileList fl = cloudManager.executeRequest(listRequest);
				// Saving the next-page token into the request makes the next execute return the
				// following page; a last page leaves it null or empty.
				listRequest.setPageToken(fl.getNextPageToken());
				List<File> fileList = new ArrayList<File>();
				fileList.addAll(fl.getItems());
				fileIterator = fileList.iterator();
			}

			catch (IOException e)
			{
				// A failed list request ends the iteration and is passed on to the caller.
				fileIterator = (new ArrayList<File>()).iterator(); // return empty iterator
				finished = true;
				throw e;
			}
		}
		else if (!fileIterator.hasNext())
		{
			// fetch next page
			if (listRequest.getPageToken() != null && listRequest.getPageToken().length() > 0)
			{
				// Runs only when the current page is used up and a token remains.
				try
				{
					FileList fl = cloudManager.executeRequest(listRequest);
					listRequest.setPageToken(fl.getNextPageToken());
					List<File> fileList = new ArrayList<File>();
					fileList.addAll(fl.getItems());
					fileIterator = fileList.iterator();
				}

				catch (IOException e)
				{
					fileIterator = (new ArrayList<File>()).iterator(); // return empty iterator
					finished = true;
					throw e;
				}
			}

			// No more pages
			else
			{
				// An empty token means there are no further pages, so the listing ends.
				finished = true;
				return false;
			}
		}

		// An empty page returned with a token moves on to the next page.
		return fileIterator.hasNext() || hasNext();
	}

	/**
	 * Returns null when no page has been loaded yet, and also when a title fails to decode.
	 */
	private FileAttribute nextAttribute()
	{
		if (fileIterator == null)
			return null;

		File file = fileIterator.next();

		String encodedName = file.getTitle();
		// Path of the entry under its raw Drive title.
		String originalPath = cloudManager.resolvePath(parentPath, encodedName);

		if (fetchAttributes && !file.getMimeType().equals("application/vnd.google-apps.folder"))
		{
			try
			{
				// The decoded attribute supplies the real name, so the path is rebuilt from that
				// name rather than from the raw title.
				FileAttribute srcAttrib = cloudManager.parseZipName(encodedName);

				// basePath is passed as the parent file id.
				GDriveFileAttribute attrib = new GDriveFileAttribute(basePath, file, cloudManager.resolvePath(parentPath, srcAttrib.getName()), srcAttrib);

				return attrib;
			}
			catch (CloudException ce)
			{
				// A decode failure is printed and yields null instead of ending the iteration, so
				// callers of next may receive null entries.
				ce.printStackTrace();
				return null;
			}
		}
		else
		{
			// Folders, and every entry when decoding is off, keep the raw title as name; type,
			// time and size come from the Drive File, and crc is -1.
			FileAttribute attrib = new GDriveFileAttribute(basePath, file, originalPath, file.getTitle(), fetchAttributes, includeFolders);

			return attrib;
		}
	}

	@Override
	public final Object next()
	{
		return nextAttribute();
	}
}
