/*
 * Extends the shared FileAttribute with an entry's OneDrive location: its cloud path, parent ID,
 * own ID and a count. One family of constructors reads the ID and count from a StorageObject, and
 * another takes them directly. Both end in a super call plus the same field assignments, using -1
 * or null for unknown values. parseBytes and write store these fields after the superclass's own,
 * so their orders must stay in step.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

import java.io.UnsupportedEncodingException;

public class OneDriveFileAttribute extends FileAttribute
{	
	/**
	* The full cloud path of the resource
	*/
	private String fullPath;

	/**
	* The ID of the parent resource
	*/
	private String parentFileId;
	
	/**
	* The ID of the file itself
	*/
	private String fileId;
	
	/**
	 * The count reported by the storage object
	 */
	private int count;

	// Builds an attribute from the not-exists marker; the instance is not kept
	static
	{
		new OneDriveFileAttribute(null, new StorageObject(), null, FileAttribute.NOT_FOUND);
	}

	public OneDriveFileAttribute()
	{
		
	}
	
	/**
	 * The null check runs after super, so a null storage object is rejected only once the
	 * superclass is initialized. ID and count come from the storage object, and fullPath is stored
	 * as given, without renaming.
	 */
	public OneDriveFileAttribute(String parentFileId, StorageObject storageObject, String fullPath, String name, FileType type, long lastModified, long size, int crc, IBptree.IKey key, RowID rowID, boolean isGzip, boolean isEncrypted)
	{
		super(name, type, lastModified, size, crc, key, rowID, isGzip, isEncrypted);

		if (storageObject == null)
			throw new IllegalArgumentException("[OneDriveFileAttribute.<init>] StorageObject cannot be null: " + fullPath + ", parent ID: " + parentFileId);
			
		this.fullPath = fullPath;
		this.parentFileId = parentFileId;
		this.fileId = storageObject.getId();
		this.count = storageObject.getCount();
	}

	public OneDriveFileAttribute(String parentFileId, StorageObject storageObject, String fullPath, String name, int crc, IBptree.IKey key, RowID rowID, boolean isGzip, boolean isEncrypted)
	{
		// storageObject is dereferenced here, before the delegated null check, so a null one fails
		// with a NullPointerException instead. Folders map to DIRECTORY and everything else to
		// FILE.
		this(parentFileId, storageObject, fullPath, name,
			storageObject.isFolder() ? FileType.DIRECTORY : FileType.FILE,
			storageObject.getModifiedDate().getTime(),
			storageObject.getSize(),
			crc,
			key,
			rowID,
			isGzip,
			isEncrypted);
	}

	public OneDriveFileAttribute(String parentFileId, StorageObject storageObject, String fullPath, String name, boolean isGzip, boolean isEncrypted)
	{
		// -1 marks an unknown CRC, and the key and row ID stay null.
		this(parentFileId, storageObject, fullPath, name, -1, null, null, isGzip, isEncrypted);
	}

	public OneDriveFileAttribute(String parentFileId, StorageObject storageObject, String fullPath, String name)
	{
		this(parentFileId, storageObject, fullPath, name, -1, null, null, false, false);
	}

	public OneDriveFileAttribute(String parentFileId, StorageObject storageObject, String fullPath, String name, FileAttribute fa)
	{
		// This super call takes type, time, size, CRC and flags from fa but passes no key or row
		// ID.
		super(name,
			fa.getFileSystemObjectType(),
			fa.getLastModified(),
			fa.getSize(),
			fa.getCrc(),
			fa.isGzip(),
			fa.isEncrypt());

		if (storageObject == null)
			throw new IllegalArgumentException("[OneDriveFileAttribute.<init>] StorageObject cannot be null: " + fullPath + ", parent ID: " + parentFileId);

		this.fullPath = fullPath;

		// Keeps fullPath if it already ends with name; otherwise it swaps the last segment for
		// name. For example, /docs/old.bin with name new.txt gives lastIndexOf 5 and then
		// /docs/new.txt. A path without a slash is kept as is. The suffix test is plain, so
		// /a/myfile.txt with name file.txt is not rewritten.
		if (fullPath != null)
		{
			if (fullPath.endsWith(name))
			{
				this.fullPath = fullPath;
			}
			else
			{

				int i = fullPath.lastIndexOf("/");
				if (i >= 0)
				{
					this.fullPath = fullPath.substring(0, i + 1) + name;
				}
			}
		}
		this.parentFileId = parentFileId;
		this.fileId = storageObject.getId();
		this.count = storageObject.getCount();
	}

	public OneDriveFileAttribute(String parentFileId, StorageObject storageObject, String fullPath, FileAttribute fa)
	{
		this(parentFileId, storageObject, fullPath, fa.getName(), fa);
	}

	public OneDriveFileAttribute(OneDriveFileAttribute attr)
	{
		this(attr.getName(), attr);
	}

	/**
	 * Copies attr's IDs, count and path under a new name. Through the FileAttribute overload the
	 * path's last segment follows the new name, and attr's key and row ID are passed on.
	 */
	public OneDriveFileAttribute(String name, OneDriveFileAttribute attr)
	{
		this(attr.parentFileId, attr.fileId, attr.count, attr.fullPath, name, attr);
	}

	public OneDriveFileAttribute(String parentFileId, String fileId, int count, String fullPath, String name, FileType type)
	{
		// Unknown time, size and checksum are -1, with no key or row ID and both flags off.
		this(parentFileId, fileId, count, fullPath, name, type, - 1L, - 1L, - 1, null, null, false, false);
	}
	
	public OneDriveFileAttribute(String parentFileId, String fileId, int count, String fullPath, String name, FileType type, long lastModified, long size, int checksum)
	{
		this(parentFileId, fileId, count, fullPath, name, type, lastModified, size, checksum, false, false);
	}
	
	public OneDriveFileAttribute(String parentFileId, String fileId, int count, String fullPath, String name, FileType type, long lastModified, long size, int checksum, boolean isGzip, boolean isEncrypted)
	{
		this(parentFileId, fileId, count, fullPath, name, type, lastModified, size, checksum, null, null, isGzip, isEncrypted);
	}
	
	public OneDriveFileAttribute(String parentFileId, String fileId, int count, String fullPath, FileAttribute fa)
	{
		this(parentFileId, fileId, count, fullPath, fa.getName(), fa);
	}

	public OneDriveFileAttribute(String parentFileId, String fileId, int count, String fullPath, String name, FileAttribute fa)
	{
		this(parentFileId,
			fileId,
			count,
			fullPath,
			name,
			fa.getFileSystemObjectType(),
			fa.getLastModified(),
			fa.getSize(),
			fa.getCrc(),
			fa.getKey(),
			fa.getRowID(),
			fa.isGzip(),
			fa.isEncrypt()
			);
	}

	public OneDriveFileAttribute(String parentFileId, String fileId, int count, String fullPath, String name, FileType type, long lastModified, long size, int checksum, IBptree.IKey key, RowID rowID, boolean isGzip, boolean isEncrypted)
	{
		super(name,
			type,
			lastModified,
			size,
			checksum,
			key,
			rowID,
			isGzip,
			isEncrypted);

		this.fullPath = fullPath;

		// Same path rewriting as the StorageObject overload above.
		if (fullPath != null)
		{
			if (fullPath.endsWith(name))
			{
				this.fullPath = fullPath;
			}
			else
			{
				// fullPath = /test1/folder2/FolderA/test.sdb
				// name = test.sdb
				int i = fullPath.lastIndexOf("/");
				if (i >= 0)
				{
					this.fullPath = fullPath.substring(0, i + 1) + name;
				}
			}
		}

		this.parentFileId = parentFileId;
		this.fileId = fileId;
		this.count = count;
	}

	// ------------------------------------------------------------ Accessing Methods
	public String getFullPath()
	{
		return fullPath;
	}

	public String getFileId()
	{
		return fileId;
	}

	public String getParentFileId()
	{
		return parentFileId;
	}
	
	public String toString()
	{
		return super.toString() + " ID: " + fileId + ", Parent ID: " + parentFileId;
	}

	public boolean exists()
	{
		// A missing parent ID means not found, whatever the superclass reports. Attributes read
		// back by parseBytes always get a non-null parent ID, since StringBuffer.toString never
		// returns null.
		if (this.parentFileId == null)
		{
			return false;
		}

		return super.exists();
	}

	public int getCount()
	{
		return count;
	}
	
	public synchronized void setCount(int count)
	{
		this.count = count;
	}
	
	public synchronized void incrementCount()
	{
		this.count++;
	}

	public synchronized void decrementCount()
	{
		// Never drops below zero: decrementing a count of 0 leaves 0.
		if (this.count > 0)
			--this.count;
	}
	
	// ------------------------------------------------------------ Methods overridden from super class

	public int parseBytes(byte[] buf, int pos, int size)
	{
		// Reads in the order write() emits them: superclass fields, then fullPath, parentFileId
		// and fileId as UTF8 strings, then count as a 4-byte int. Each readString returns the
		// position after its string, so the value returned is the position just past count.
		int cp = super.parseBytes(buf, pos, size);

		StringBuffer sb = new StringBuffer(1024);

		try {
			cp = StringUtil.readString(buf, cp, true, "UTF8", sb);
			fullPath = sb.toString();

			sb.setLength(0);
			cp = StringUtil.readString(buf, cp, true, "UTF8", sb);
			parentFileId = sb.toString();
			
			sb.setLength(0);
			cp = StringUtil.readString(buf, cp, true, "UTF8", sb);
			fileId = sb.toString();
			
			count = NumberUtil.readInt(buf, cp, true);
			cp += 4;
		}
		catch (UnsupportedEncodingException e)
		{
			// This should never happen, but let's throw a RuntimeException just in case
			throw new RuntimeException("[OneDriveFileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e);
		}
		return cp;
	}

	public int write(BlockWriter ch)
	{
		// Superclass fields go first so that parseBytes can continue from the position where the
		// superclass stops reading.
		super.write(ch);

		ch.writeString(fullPath);
		ch.writeString(parentFileId);
		ch.writeString(fileId);
		ch.writeInt(count);
		return ch.getLength();
	}

	public Object copy()
	{
		// Copies through the copy constructor, which keeps name, IDs, count, path, key and row ID.
		return new OneDriveFileAttribute(this);
	}
}
