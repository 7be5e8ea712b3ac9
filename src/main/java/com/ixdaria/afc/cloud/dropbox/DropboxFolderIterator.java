/*
 * Walks a list of Dropbox entries and hands each one out as a DropboxFileAttribute, recording it
 * in the manager's attribute cache keyed by path. setCloudManager must be called before next,
 * because it supplies both the manager used to decode gzipped names and the cache; without it,
 * next throws NullPointerException. When the folder is marked gzipped, each file's stored name is
 * decoded into its logical attribute and resolved under the entry's parent path. hasNext and next
 * delegate to an inner iterator that the constructor builds once over the entries.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.util.FileUtil;
import com.alrero.backup.Cache;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.dropbox.core.DbxEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DropboxFolderIterator extends FolderIterator implements CloudConstants
{
	/**
	 * Shared read-only list used when no entries are given, so the inner iterator never works on
	 * null.
	 */
	private static List<DbxEntry>emptyEntries        = Collections.unmodifiableList(new ArrayList());
	String pathPrefix;
	boolean gzipped, encrypted;
	Iterable<DbxEntry> entries;
	private Iterator<FileAttribute> attributeIterator;
	DropboxManager dm;
	Cache attributeCache;
	protected DropboxFolderIterator()
	{
		
	}
	
	private DropboxFolderIterator(String prefix, boolean gzipped, boolean encrypted, Iterable<DbxEntry> entries)
	{
		this();
		
		this.pathPrefix     = prefix;
		this.gzipped        = gzipped;
		this.encrypted      = encrypted;
		
		if(entries == null)
		{
			this.entries = emptyEntries;
		}
		else
		{
			this.entries = entries;
		}
		
		// Raw Iterator whose next returns FileAttribute objects; hasNext and remove pass straight
		// through to the entry iterator.
		this.attributeIterator = new Iterator()
		{
			private Iterator<DbxEntry>i = DropboxFolderIterator.this.entries.iterator();
			public final boolean hasNext()
			{
				return i.hasNext();
			}
			
			private FileAttribute nextAttribute()
			{
				FileAttribute fa =null;
				 
				if(dm == null)
				{
					throw new NullPointerException("[DropboxFolderIterator.next] CloudManager is null!");
				}
				
				DbxEntry dbe = i.next();
				
				if(dbe instanceof DbxEntry.File)
				{
					DbxEntry.File dbef    = (DbxEntry.File) dbe;
					DropboxFileAttribute dfa = new DropboxFileAttribute(dbef, gzipped, encrypted);
					
					try
					{
						// The decoded name is resolved against the entry's parent path; when that
						// parent comes back null or empty, the root "/" is used instead.
						if(gzipped)
						{
							FileAttribute parsedFA	 = dm.parseZipName(dfa.getDbxEntry().name);
							String path                  = FileUtil.getParentPath(dbe.path);
							if(path == null || path.equals(""))
							{
								path = "/";
							}
							
							String name = dm.resolvePath(path, parsedFA.getName());
							dfa = new DropboxFileAttribute(name, parsedFA);
						}
					}
					catch(CloudException cex)
					{
						// On a decode failure, the error is reported through the manager's event
						// source and the undecoded attribute, keyed by its raw Dropbox path, is
						// kept.
						String errMsg  = "[DropboxFolderIterator.hasNext] Failed to parseZipName, " + dfa.getDbxEntry().path + ", in " + pathPrefix + ". Treating this file as not gzipped ...";
						CloudEventSource eventManager = dm.getEventManager();
						eventManager.fireErrorEvent(errMsg);
					}
					// For a decoded file, the cache key is the resolved logical path rather than
					// the stored Dropbox path.
					attributeCache.put(dfa.getFullPath(), dfa);
					fa = dfa;
				}
				else if(dbe instanceof DbxEntry.Folder)
				{
					DbxEntry.Folder dbef    = (DbxEntry.Folder) dbe;
					DropboxFileAttribute dfa = new DropboxFileAttribute(dbef);
					// Folders are cached under their Dropbox path, which is also the attribute's
					// full path.
					attributeCache.put(dbe.path, dfa);
					fa = dfa;
				}
				else
				{
					// Any entry that is neither a file nor a folder aborts the iteration.
					throw new RuntimeException("[DropboxFolderIterator.next()] Unknown DbxEntry type is found!");
				}
				return fa;
			}
			
			public final void remove()
			{
				i.remove();
			}
			
			public final Object next()
			{
				return nextAttribute();
			}
		};
	}
	
	public static DropboxFolderIterator newInstance(String prefix, boolean isDir, boolean gzipped, boolean encrypted, Iterable<DbxEntry> entries)
	{
		return new DropboxFolderIterator(prefix, gzipped, encrypted, entries);
	}
	
	public final boolean hasNext()
	{
		return this.attributeIterator.hasNext();
	}
	
	public final void setCloudManager(CloudManager cm) throws CloudException
	{
		// Only a DropboxManager is accepted, because the iterator needs its name parsing, path
		// resolution and attribute cache.
		if(cm instanceof DropboxManager)
		{
			this.dm             = (DropboxManager) cm;
			this.attributeCache = dm.getAttributeCache();
		}
		else
		{
			throw new CloudException("[DropboxFolderIterator.setCloudManager] DropboxManager is expected!");
		}
	}
	
	public final Object next()
	{
		return this.attributeIterator.next();
	}
}
