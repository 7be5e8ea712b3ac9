/*
 * Describes one Azure blob or blob directory as a FileAttribute. On top of the base fields it
 * keeps the blob's full path and, when built from a listing, the listing item itself. Every
 * listing-based constructor ends in one private constructor that fixes the FileType, so blob-based
 * ones yield files and directory-based ones yield directories. Serialization appends the full path
 * after the base fields, and parseBytes reads them back in the same order that write produced
 * them.
 */
package com.ixdaria.afc.cloud.azure;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;
import com.microsoft.windowsazure.services.blob.client.CloudBlob;
import com.microsoft.windowsazure.services.blob.client.CloudBlobDirectory;
import com.microsoft.windowsazure.services.blob.client.ListBlobItem;

import java.io.UnsupportedEncodingException;

public class AzureFileAttribute extends FileAttribute
{
	/**
	 * Full blob path; it is the only field this class adds to the serialized form.
	 */
	private String fullPath;
	private ListBlobItem listBlobItem;
	
	public AzureFileAttribute()
	{
		
	}
	
	/**
	 * Every listing-based constructor ends here; callers pass FILE for a CloudBlob and DIRECTORY
	 * for a CloudBlobDirectory.
	 */
	private AzureFileAttribute(ListBlobItem blob, String fullPath, String name, FileType type, long timestamp, long size, int metaDataHashCode, boolean gzipped, boolean encrypted)
	{
		super(name, type, timestamp, size, metaDataHashCode, gzipped, encrypted);
		
		this.fullPath = fullPath;
		this.listBlobItem = blob;
	}
	
	public AzureFileAttribute(CloudBlob blob, String fullPath, String name, long timestamp, long size, int metaDataHashCode, IBptree.IKey metaDataKey, RowID metaDataID, boolean gzipped, boolean encrypted)
	{
		this(blob, fullPath, name, FileType.FILE, timestamp, size, metaDataHashCode, gzipped, encrypted);
	}
	
	public AzureFileAttribute(CloudBlob blob, String fullPath, String name, int metaDataHashCode, IBptree.IKey metaDataKey, RowID metaDataID, boolean gzipped, boolean encrypted)
	{
		// Timestamp is the blob's last-modified time in epoch milliseconds, and size is its length
		// in bytes; both are read from the blob's properties.
		this(blob, fullPath, name, blob.getProperties().getLastModified().getTime(), blob.getProperties().getLength(), metaDataHashCode, metaDataKey, metaDataID, gzipped, encrypted);
	}
	
	public AzureFileAttribute(CloudBlob blob, String fullPath, String name, boolean gzipped, boolean encrypted)
	{
		// -1 and the two nulls mean the attribute carries no metadata hash, key or row.
		this(blob, fullPath, name, -1, null, null, gzipped, encrypted);
	}
	
	public AzureFileAttribute(CloudBlob blob, String fullPath, String name)
	{
		this(blob, fullPath, name, false, false);
	}
	
	public AzureFileAttribute(AzureFileAttribute afa)
	{
		// Goes through the FileAttribute-based constructor, so the copy keeps the name, full path
		// and base fields, but its listBlobItem stays null.
		this(afa.fullPath, afa);
	}
	
	public AzureFileAttribute(String fullPath, String name, FileAttribute fa)
	{
		super(name, fa);
		this.fullPath = fullPath;
	}
	
	public AzureFileAttribute(String fullPath, FileAttribute fa)
	{
		this(fullPath, fa.getName(), fa);
	}
	
	public AzureFileAttribute(CloudBlobDirectory dir, String fullPath, String name, int metaDataHashCode, IBptree.IKey metaDataKey, RowID metaDataID, boolean gzipped, boolean encrypted)
	{
		// Directories have no modification time or size, so both are set to -1.
		this(dir, fullPath, name, FileType.DIRECTORY, -1, -1, metaDataHashCode, gzipped, encrypted);
	}
	
	public AzureFileAttribute(CloudBlobDirectory dir, String fullPath, String name, boolean gzipped, boolean encrypted)
	{
		this(dir, fullPath, name, -1, null, null, gzipped, encrypted);
	}
	
	public AzureFileAttribute(CloudBlobDirectory dir, String fullPath, String name)
	{
		this(dir, fullPath, name, false, false);
	}
	
	public String getFullPath()
	{
		return this.fullPath;
	}
	
	@Override
	public AzureFileAttribute copy()
	{
		return new AzureFileAttribute(this);
	}
	
	public ListBlobItem getListBlobItem()
	{
		return this.listBlobItem;
	}
	
	@Override
	public int parseBytes(byte[] buf, int offset, int length)
	{
		try
		{
			// Base fields come first; the returned offset points at the full path that write
			// appended after them.
			int newOffset = super.parseBytes(buf, offset, length);
	
			StringBuffer sb = new StringBuffer(1024);
			newOffset = StringUtil.readString(buf, newOffset, true, "UTF8", sb);
			this.fullPath = sb.toString();
			
			return newOffset;
		}
		catch(UnsupportedEncodingException e)
		{
			// UTF8 is an encoding every JVM must support, so this exception is wrapped as
			// unchecked rather than declared.
			throw new RuntimeException("[AzureFileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e);
		}
	}
	
	@Override
	public int write(BlockWriter bw)
	{
		int offset = super.write(bw);
		bw.writeString(this.fullPath);
		// Returns the writer's offset after the path, not the offset returned by the base write.
		offset = bw.getOffset();
		return offset;
	}
}
