package com.ixdaria.afc.cloud.azure;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.microsoft.windowsazure.services.blob.client.CloudBlob;
import com.microsoft.windowsazure.services.blob.client.CloudBlobDirectory;
import com.microsoft.windowsazure.services.blob.client.ListBlobItem;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Turns an Azure blob listing into FileAttribute entries, skipping blobs whose names end with the
 * _$folder$ directory marker.
 */
public final class AzureFolderIterator extends FolderIterator implements CloudConstants
{
	/**
	 * A shared empty list used when the listing is null, so iteration simply ends.
	 */
	private static Iterable<ListBlobItem> emptyBlobs = Collections.unmodifiableList(new ArrayList<ListBlobItem>());
	
	String pathPrefix;
	boolean gzipped;
	boolean encrypted;
	Iterable<ListBlobItem> blobs;
	private Iterator<FileAttribute> attributeIterator;
	AzureManager am;
	
	protected AzureFolderIterator()
	{
		
	}
	
	private AzureFolderIterator(String pathPrefix, boolean gzipped, boolean encrypted, Iterable<ListBlobItem> blobs)
	{
		this();
		
		this.pathPrefix       = pathPrefix;
		this.gzipped          = gzipped;
		this.encrypted        = encrypted;
		
		if(blobs == null)
		{
			this.blobs = emptyBlobs;
		}
		else
		{
			this.blobs = blobs;
		}
		
		// This iterator needs a manager set through setCloudManager before next is called.
		this.attributeIterator = new Iterator()
		{
			private Iterator<ListBlobItem> i = AzureFolderIterator.this.blobs.iterator();
			private ListBlobItem pendingItem = null;
			private boolean done     = false;
			
			public final boolean hasNext()
			{
				if(pendingItem != null)
				{
					return true;
				}
				
				// Once a marker has been skipped, later calls only check the raw iterator, so a
				// second marker is returned by next rather than skipped.
				if(done)
				{
					return i.hasNext();
				}
				
				if(i.hasNext())
				{
					/**
					 * Blobs ending with the '_$folder$' directory marker are skipped.
					 * The result is one of:
					 * 1. the item is kept as the pending item; or 
					 * 2. the marker is skipped and the next item is looked for; or 
					 * 3. no item is left in the entries
					 */
					
					ListBlobItem pssblererer = this.i.next();
					
					// File
					if(pssblererer instanceof CloudBlob)
					{
						CloudBlob blob = (CloudBlob) pssblererer;

						boolean isMarkerFile = false;
						try
						{
							isMarkerFile = blob.getName().endsWith("_$folder$");
						}
						catch (URISyntaxException e)
						{
							e.printStackTrace();
							
							// If the blob name cannot be read, iteration ends, even if more items
							// are left.
							return false;
						}
						
						/**
						 * The directory marker file is skipped and it is checked if the next item is available 
						 * either case 2 or 3 above
						 */
						if(isMarkerFile)
						{
							this.pendingItem = null;
							this.done = true;
							
							// The next item is not taken here, so the following next call reads it
							// straight from the raw iterator.
							return this.i.hasNext();
						}
						this.pendingItem = pssblererer;
						return true;
					}

					// Directory (prefix)
					this.pendingItem = pssblererer;
					return true;
				}
				return false;
			}
			
			private FileAttribute nextAttribute()
			{
				if(am == null)
				{
					throw new NullPointerException("[AzureFolderIterator.next] CloudManager is null!");
				}
				
				AzureManager am      = AzureFolderIterator.this.am;
				String separatorPat  = AzureManager.getSeparator();
				ListBlobItem blb     = null;
				
				/**
				 * the pending item is taken first if there is one
				 */
				if(this.pendingItem != null)
				{
					blb = pendingItem;
				}
				else
				{
					blb = i.next();
				}
				
				/**
				 * once the pending item is taken, set it to null
				 */
				this.pendingItem = null;
				
				// File
				if(blb instanceof CloudBlob)
				{
					CloudBlob blob = (CloudBlob) blb;

					String name = null;
					try
					{
						name = blob.getName();
					}
					catch(URISyntaxException e)
					{
						e.printStackTrace();
						
						return null;
					}
					
					String dn    = name;
					String dnPat = separatorPat;
					// For example, "a/b/c.txt" gives the display name "c.txt"; a name with no
					// separator is used as it is.
					int idx      = name.lastIndexOf(dnPat);
					if(idx >= 0)
					{
						dn = name.substring(idx + 1, name.length());
					}
					
					AzureFileAttribute fa = new AzureFileAttribute(blob, name, dn, gzipped, encrypted);
					
					try
					{
						if(gzipped)
						{
							// For gzipped listings the real name is decoded from the stored name,
							// and the full path is rebuilt under pathPrefix.
							FileAttribute parsedFA = am.parseZipName(dn);
							name = am.resolvePath(pathPrefix, parsedFA.getName());
							fa = new AzureFileAttribute(name, parsedFA);
						}						
					}
					catch(CloudException e)
					{
						e.printStackTrace();
						
						// If the name cannot be read or parsed, null is returned in place of an
						// attribute.
						return null;
					}
					return fa;
				}
				
				// Directory (prefix)
				if(blb instanceof CloudBlobDirectory)
				{
					CloudBlobDirectory dir = (CloudBlobDirectory) blb;
					String name2           = dir.getUri().getPath();
					if(name2.endsWith(separatorPat))
					{
						// The URI path of a directory ends with the separator; it is removed so
						// that the last segment is the directory's name.
						name2 = name2.substring(0, name2.length() - 1);
					}
				
					String dn2    = name2;
					String dnPat2 = separatorPat;
					int idx2      = name2.lastIndexOf(dnPat2);
					if(idx2 >= 0)
					{
						dn2 = name2.substring(idx2 + 1, name2.length());
					}
					
					String path2 = am.resolvePath(pathPrefix, dn2);
					FileAttribute fa = new AzureFileAttribute(dir, path2, dn2, gzipped, encrypted);
					
					return fa;
				}
				// Any other item type gives null.
				return null;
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
	
	/**
	 * isDir is not used.
	 */
	public static AzureFolderIterator newInstance(String pathPrefix, boolean isDir, boolean gzipped, boolean encrypted, Iterable<ListBlobItem> blobs)
	{
		return new AzureFolderIterator(pathPrefix, gzipped, encrypted, blobs);
	}
	
	public final boolean hasNext()
	{
		return attributeIterator.hasNext();
	}
		
	public final void setCloudManager(CloudManager cm) throws CloudException
	{
		if(cm instanceof AzureManager)
		{
			this.am = (AzureManager) cm;
			
			// The returned value is ignored.
			this.am.getDelegate();
		}
		else
		{
			throw new CloudException("[AzureFolderIterator.setCloudManager] AzureManager is expected!");
		}
	}
	
	public final Object next()
	{
		return (FileAttribute) this.attributeIterator.next();
	}
}
