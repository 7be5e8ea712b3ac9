/*
 * Pages through the children of one OneDrive folder and turns each StorageObject into a
 * OneDriveFileAttribute. setCloudManager must run first to supply the manager and its API client.
 * hasNext then fetches chunks lazily by offset and is the only place the object iterator is
 * created, so next returns null until hasNext has been called. Listing errors mark the iterator
 * finished and are rethrown.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.restclient.ServiceException2;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.cloud.restclient.StorageObjectsChunk;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.util.ArrayList;
import java.util.Iterator;

import lombok.SneakyThrows;

public final class OneDriveFolderIterator extends FolderIterator implements CloudConstants
{
	private OneDriveManager manager;
	
	private OneDriveStorageService restClient;

	private boolean gzip;
	
	private boolean encrypt;
	
	private String parentFileId;
	
	private String basePath;

	/**
	 * Null before the first fetch and after a failure; hasNext reads null as the end of the
	 * listing.
	 */
	private StorageObjectsChunk currentChunk;
	
	private Iterator<StorageObject> objectIterator;
	
	/**
	 * The offset of the chunk last requested: 0 for the first, then each chunk's getNextOffset().
	 */
	private int nextOffset;
	
	/**
	 * Once true, hasNext returns false immediately without contacting OneDrive.
	 */
	private boolean finished;
	

	protected OneDriveFolderIterator()
	{
	}

	private OneDriveFolderIterator(String parentId, String basePath, boolean isGzip)
	{
		this(parentId, basePath, false, false);
	}

	protected OneDriveFolderIterator(String parentId, String basePath, boolean isGzip, boolean isEncrypt)
	{
		this();

		this.parentFileId = parentId;
		this.basePath = basePath;
		this.gzip = isGzip;
		this.encrypt = isEncrypt;
		this.objectIterator = null;
		this.finished = false;
		this.nextOffset = 0;
		this.currentChunk = null;
	}

	/**
	 * The returned iterator has gzip and encryption off and no manager, so setCloudManager must be
	 * called before hasNext.
	 */
	public static OneDriveFolderIterator create(String parentId, String basePath)
	{		
		// The iterator returned here lists the children of the given parent.
		return new OneDriveFolderIterator(parentId, basePath, false);
	}

	/**
	 * Rejects any other manager type. The API client is read once here and used for every later
	 * chunk request.
	 */
	public final void setCloudManager(CloudManager manager) throws CloudException
	{
		if (manager instanceof OneDriveManager)
		{
			this.manager = (OneDriveManager) manager;
			this.restClient = this.manager.getApiClient();
		}
		else
		{
			String errorMessage = "[OneDriveFolderIterator.setCloudManager] OneDriveManager is expected!";
			throw new CloudException(errorMessage);
		}
	}
	
	/**
	 * Any listing failure ends the iteration and is passed on to the caller.
	 */
	@SneakyThrows
	public final boolean hasNext()
	{
		// Already finished way before
		if (finished)
		{
			return false;
		}
		// First time
		else if (objectIterator == null)
		{
			try
			{
				// No parent ID, so there are no contents
				if (parentFileId == null)
				{
					// A folder without an ID counts as empty and is closed without a request.
					objectIterator = new ArrayList<StorageObject>().iterator();
					finished = true;
					return false;
				}
				// Get contents from OneDrive
				else
				{
					StorageObjectsChunk chunk = restClient.listObjectsChunk(parentFileId, nextOffset);
					objectIterator = chunk.getObjects().iterator();
					currentChunk = chunk;
				}
			} 
			catch (ServiceException2 e)
			{
				if (debugEnabled)
					e.printStackTrace();
				
				objectIterator = new ArrayList<StorageObject>().iterator();
				currentChunk = null;
				finished = true;
				// The iterator is left empty and finished before the rethrow, so a caller that
				// catches the error and asks again gets false rather than a repeat request.
				// @SneakyThrows lets the exception out without a throws clause.
				throw e;
			}
		}
		// Continuation of chunk
		else if (!objectIterator.hasNext())
		{
			// Requests the next chunk only while the server reports the listing incomplete. For
			// example, after a chunk whose getNextOffset() is 200, the request asks for offset
			// 200.
			if (currentChunk == null || currentChunk.isListingComplete())
			{
				finished = true;
				return false;
			}
			else
			{
				try
				{
					nextOffset = currentChunk.getNextOffset();
					StorageObjectsChunk chunk = restClient.listObjectsChunk(parentFileId, nextOffset);
					objectIterator = chunk.getObjects().iterator();
					currentChunk = chunk;
				} 
				catch (ServiceException2 e)
				{
					if (debugEnabled)
						e.printStackTrace();
					
					objectIterator = new ArrayList<StorageObject>().iterator();
					currentChunk = null;
					finished = true;
					throw e;
				}
			}
		}
		
		// A fetched chunk may be empty but not marked complete, and then the next chunk is fetched.
		return objectIterator.hasNext() || hasNext();
	}

	private FileAttribute nextAttribute()
	{
		OneDriveFileAttribute fa = null;

		if (objectIterator == null)
		{
			return null;
		}
		else
		{
			// Assumes hasNext returned true just before, since nothing here checks for a remaining
			// element.
			StorageObject so = objectIterator.next();
			String fullPath = manager.resolvePath(basePath, so.getName());
			
			// Take the attributes of gzipped files from their zip names
			if (gzip && !so.isFolder())
			{
				try
				{
					FileAttribute finalAttr = manager.parseZipName(so.getName());
					// The path is built from the parsed name rather than the stored one, and no
					// key or row ID is set.
					fa = new OneDriveFileAttribute(parentFileId, so, manager.resolvePath(basePath, finalAttr.getName()), finalAttr);
				}
				catch (CloudException e)
				{
					String msg = "[OneDriveFolderIterator.next] Failed to parseZipName, "
						+ so.getName() + ", in "
						+ basePath + ". Treating it file as not gzipped ...";
					CloudEventSource fireErrorEvent = manager.getEventManager();
					fireErrorEvent.fireErrorEvent(msg);
					// The fallback keeps the stored name and path, clears the gzip flag and keeps
					// the encryption flag.
					fa = new OneDriveFileAttribute(parentFileId, so, fullPath, so.getName(), false, encrypt);
				}
			}
			
			// The raw name is used, flagged with the iterator's gzip setting.
			if (fa == null)
			{
				fa = new OneDriveFileAttribute(parentFileId, so, fullPath, so.getName(), gzip, encrypt);
			}
		}

		return fa;
	}
	
	public final Object next()
	{
		return nextAttribute();
	}
	
}
