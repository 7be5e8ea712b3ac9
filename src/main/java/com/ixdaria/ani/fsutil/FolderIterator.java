package com.ixdaria.ani.fsutil;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the entries of a folder. The factories list a local folder and return the names of
 * its children (String); subclasses list other stores and return their own entry objects.
 */
public abstract class FolderIterator<T> implements Iterator<T>
{
	protected FolderIterator()
	{
	}

	/**
	 * Lists the children of a local folder by name. A missing or unreadable folder lists nothing.
	 */
	public static FolderIterator open(String sPath)
	{
		return new LocalFolderIterator(sPath);
	}

	public static FolderIterator create(String sPath)
	{
		return open(sPath);
	}

	public static FolderIterator iterate(String sPath)
	{
		return open(sPath);
	}

	public static FolderIterator list(String sPath)
	{
		return open(sPath);
	}

	/**
	 * Releases what the listing holds; nothing by default.
	 */
	public void close()
	{
	}

	public void cleanup()
	{
		close();
	}

	public void remove()
	{
		throw new UnsupportedOperationException("[FolderIterator.remove] Not supported");
	}

	private static final class LocalFolderIterator extends FolderIterator
	{
		private String[] names;
		private int index = 0;

		LocalFolderIterator(String sPath)
		{
			names = new File(sPath).list();
			if (names == null)
			{
				names = new String[0];
			}
		}

		public boolean hasNext()
		{
			return index < names.length;
		}

		public Object next()
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}
			return names[index++];
		}

		public void close()
		{
			names = new String[0];
		}
	}
}
