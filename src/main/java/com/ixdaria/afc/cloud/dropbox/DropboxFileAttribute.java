/*
 * Describes one Dropbox file or folder as a FileAttribute that also keeps the entry's full path
 * and the DbxEntry it came from. File entries supply name, last-modified time, byte count and
 * path, while folder entries supply only name and path. As with the Azure attribute, write appends
 * the full path after the base fields and parseBytes reads them back in that order.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;
import com.dropbox.core.DbxEntry;

import java.io.UnsupportedEncodingException;

public class DropboxFileAttribute extends FileAttribute
{
	private String fullPath;
	private DbxEntry dbxEntry;

	public DropboxFileAttribute()
	{
		
	}
	
	public DropboxFileAttribute(DbxEntry.File file, int metaDataHashCode, IBptree.IKey metaDataKey, RowID metaDataID, boolean gzipped, boolean encrypted)
	{
		// Timestamp is the entry's last-modified time in epoch milliseconds, and size is its byte
		// count.
		super(file.name, FileType.FILE, file.lastModified.getTime(), file.numBytes, metaDataHashCode, metaDataKey, metaDataID, gzipped, encrypted);
		this.fullPath = file.path;
		this.dbxEntry = file;	
	}
	
	public DropboxFileAttribute(DbxEntry.File file, boolean gzipped, boolean encrypted)
	{
		// -1 and the two nulls mean the attribute carries no metadata hash, key or row.
		this(file, -1, null, null, gzipped, encrypted);
	}
	
	public DropboxFileAttribute(DbxEntry.File file)
	{
		this(file, -1, null, null, false, false);
	}
	
	public DropboxFileAttribute(String fullPath, String name, FileAttribute fa)
	{
		super(name, fa);
		this.fullPath = fullPath;
	}
	
	public DropboxFileAttribute(String fullPath, FileAttribute fa)
	{
		this(fullPath, fa.getName(), fa);
	}
	
	public DropboxFileAttribute(DropboxFileAttribute dfa)
	{
		// The copy keeps name, path and base fields; dbxEntry stays null because the
		// FileAttribute-based constructor never sets it.
		this(dfa.fullPath, dfa);
	}
	
	public DropboxFileAttribute(DbxEntry.Folder dir, int metaDataHashCode, IBptree.IKey metaDataKey, RowID metaDataID, boolean gzipped, boolean encrypted)
	{
		// Folders carry no time or size, so both are -1.
		super(dir.name, FileType.DIRECTORY, -1, -1, metaDataHashCode, metaDataKey, metaDataID, gzipped, encrypted);
		
		this.fullPath = dir.path;
		this.dbxEntry = dir;
	}
	
	public DropboxFileAttribute(DbxEntry.Folder dir)
	{
		this(dir, -1, null, null, false, false);
	}
	
	public String getFullPath()
	{
		return this.fullPath;
	}
	
	public DbxEntry getDbxEntry()
	{	
		return this.dbxEntry;
	}
	
	@Override
	public int parseBytes(byte[] buf, int offset, int length)
	{
		try
		{
			int newOffset = super.parseBytes(buf, offset, length);
	
			StringBuffer sb = new StringBuffer(1024);
			// Full path follows the base fields, matching the order that write uses.
			newOffset = StringUtil.readString(buf, newOffset, true, "UTF8", sb);
			this.fullPath = sb.toString();

			return newOffset;
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException("[DropboxFileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e);
		}
	}
	
	@Override
	public int write(BlockWriter bw)
	{
		int offset = super.write(bw);
		bw.writeString(this.fullPath);
		
		offset = bw.getOffset();
		return offset;
	}

	@Override
	public DropboxFileAttribute copy()
	{
		return new DropboxFileAttribute(this);
	}
}
