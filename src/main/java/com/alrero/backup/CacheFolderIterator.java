package com.alrero.backup;

import com.ixdaria.afc.cloud.CacheException;
import com.ixdaria.afc.cloud.CloudStorage2;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.ani.fsutil.FolderIterator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lists a folder from the local cache of a cloud storage. With recursive set, the cached
 * sub-folders are listed after each folder entry; folders the cache does not hold are not
 * entered. The folder stays locked for iteration until the listing ends or is closed.
 */
public abstract class CacheFolderIterator extends FolderIterator
{
	protected static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.CacheFolderIterator.debug"));

	private final CloudStorage2 cloudManager;
	private final FolderNode folderNode;
	private final boolean recursive;
	private final boolean includeFiles;
	private Iterator<FileAttribute> children;
	private FolderIterator subFolder;
	private FileAttribute pending;
	private FileAttribute current;
	private boolean pendingFromSub;
	private boolean currentFromSub;
	private boolean closed;

	protected CacheFolderIterator(CloudStorage2 cloudManager, FolderNode folderNode, boolean recursive, boolean includeFiles)
	{
		this.cloudManager = cloudManager;
		this.folderNode = folderNode;
		this.recursive = recursive;
		this.includeFiles = includeFiles;
		this.children = folderNode.iterator();
	}

	/** The storage the cache belongs to. */
	protected final CloudStorage2 getCloudManager()
	{
		return cloudManager;
	}

	/** True when the entry last returned is stored gzipped. */
	protected final boolean isGzip()
	{
		return current != null && current.isGzip();
	}

	/** The entry last returned, or null. */
	public final FileAttribute getCurrent()
	{
		return current;
	}

	public boolean hasNext()
	{
		while (pending == null && !closed)
		{
			if (subFolder != null)
			{
				if (subFolder.hasNext())
				{
					pending = (FileAttribute) subFolder.next();
					pendingFromSub = true;
					break;
				}
				subFolder.close();
				subFolder = null;
			}
			if (!children.hasNext())
			{
				close();
				break;
			}
			FileAttribute fa = children.next();
			boolean folder = fa.getFileSystemObjectType() == FileType.DIRECTORY;
			if (folder && recursive)
			{
				String path = folderNode.getPath();
				path = path.length() == 0 ? fa.getName() : path + "/" + fa.getName();
				try
				{
					subFolder = cloudManager.getEncryptor().listFolder(path, true, includeFiles);
				}
				catch (CacheException e)
				{
					if (debug)
					{
						e.printStackTrace();
					}
				}
			}
			if (folder || includeFiles)
			{
				pending = fa;
				pendingFromSub = false;
			}
		}
		return pending != null;
	}

	public Object next()
	{
		return nextAttribute();
	}

	public FileAttribute nextAttribute()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException("[CacheFolderIterator.next] No more entries in " + folderNode.getPath());
		}
		current = pending;
		currentFromSub = pendingFromSub;
		pending = null;
		return current;
	}

	/** Removes the entry last returned from the cached folder; hasNext must not be called in between. */
	public final void remove()
	{
		if (current == null || pending != null)
		{
			throw new IllegalStateException("[CacheFolderIterator.remove] No current entry");
		}
		if (currentFromSub)
		{
			subFolder.remove();
		}
		else
		{
			children.remove();
		}
		current = null;
	}

	/** Ends the listing: the folder is released and the cache no longer counts this listing. */
	public final void close()
	{
		if (closed)
		{
			return;
		}
		closed = true;
		if (subFolder != null)
		{
			subFolder.close();
			subFolder = null;
		}
		folderNode.endIterating();
		CloudCache cache = cloudManager.getEncryptor();
		if (cache != null)
		{
			synchronized (cache)
			{
				cache.getOpenIterators().remove(folderNode.getPath());
			}
		}
	}
}
