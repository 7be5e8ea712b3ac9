/*
 * Holds the Google Drive identity of a backed-up entry on top of the generic FileAttribute
 * metadata: its full path, its own and parent file ids, its download URL and, when built from one,
 * the Drive File object. Constructors either derive type, modification time and size from a Drive
 * File, or copy that metadata from another FileAttribute while taking the Drive ids as strings.
 * Both routes end in one of two central constructors. parseBytes and write handle the same four
 * strings after the base fields and in the same order, so the two must change together.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;
import com.google.api.services.drive.model.File;

import java.io.UnsupportedEncodingException;

public class GDriveFileAttribute extends FileAttribute
{
	private String fullPath;
	private String fileId;
	private String parentFileId;
	private String downloadUrl;
	private File file;

	public GDriveFileAttribute()
	{
	}

	/**
	 * Central constructor for Drive-listed entries; the download URL is kept only for FILE
	 * entries, so directories always carry null.
	 */
	public GDriveFileAttribute(String parentFileId, File file, String fullPath, String name, FileType fileSystemObjectType, long lastModified, long size, int crc, IKey spKey, RowID spRowID, boolean isGzip, boolean isEncrypt)
	{
		super(name, fileSystemObjectType, lastModified, size, crc, spKey, spRowID, isGzip, isEncrypt);
		this.fullPath = fullPath;
		this.fileId = file.getId();
		this.downloadUrl = (fileSystemObjectType == FileType.FILE) ? file.getDownloadUrl() : null;
		this.parentFileId = parentFileId;
		this.file = file;
	}

	public GDriveFileAttribute(String parentFileId, File file, String path, String name, int crc, IKey spKey, RowID spRowID, boolean isGzip, boolean isEncrypt)
	{
		// A folder MIME type makes a DIRECTORY with time and size 0; any other type is a FILE that
		// takes the Drive modification time in milliseconds and the Drive file size.
		this(parentFileId, file, path, name, (file.getMimeType().equals("application/vnd.google-apps.folder")) ? FileType.DIRECTORY : FileType.FILE, (file.getMimeType().equals("application/vnd.google-apps.folder")) ? 0L: file.getModifiedDate().getValue(), (file.getMimeType().equals("application/vnd.google-apps.folder")) ? 0L : file.getFileSize(), crc, spKey, spRowID, isGzip, isEncrypt);
	}

	public GDriveFileAttribute(String parentFileId, File file, String path, String name, boolean isGzip, boolean isEncrypt)
	{
		// No checksum or index position is known here, so crc is -1 and the key and row id are
		// null.
		this(parentFileId, file, path, name, -1, null, null, isGzip, isEncrypt);
	}

	public GDriveFileAttribute(String parentFileId, File file, String path, String name)
	{
		// Defaults to neither compressed nor encrypted.
		this(parentFileId, file, path, name, false, false);
	}

	public GDriveFileAttribute(String siParentFileId, File soFile, String path, FileAttribute attrib)
	{
		this(siParentFileId, soFile, path, attrib.getName(), attrib);
	}

	public GDriveFileAttribute(String siParentFileId, File file, String path, String name, FileAttribute attrib)
	{
		// Delegates with the File's id and download URL, then keeps the File itself, which the
		// string-based constructor never sets.
		this(siParentFileId, file.getId(), file.getDownloadUrl(), path, name, attrib);
		this.file = file;
	}

	public GDriveFileAttribute(String siParentFileId, String siFileId, String siDownloadUrl, String path, FileAttribute attrib)
	{
		this(siParentFileId, siFileId, siDownloadUrl, path, attrib.getName(), attrib);
	}

	public GDriveFileAttribute(String siParentFileId, String siFileId, String siDownloadUrl, String path, String name, FileAttribute attrib)
	{
		super(name, attrib.getFileSystemObjectType(), attrib.getLastModified(), attrib.getSize(), attrib.getCrc(), attrib.isGzip(), attrib.isEncrypt());
		
		// Make sure the full path ends with the given name
		this.fullPath = path;
		// Example: path "/a/b/old.txt" with name "new.txt" becomes "/a/b/new.txt"; a path with no
		// slash, or a null path, is kept unchanged.
		if (path != null)
		{
			if (path.endsWith(name))
			{
				this.fullPath = path;
			}
			else
			{
				// Get parent from the full path and append the new name
				int p = path.lastIndexOf("/");
				if (p >= 0)
					this.fullPath = path.substring(0, p + 1) + name;
			}
		}
		
		this.fileId = siFileId;
		// Entries that are not FILE drop the given download URL.
		this.downloadUrl = (fileSystemObjectType == FileType.FILE) ?  siDownloadUrl : null; 
		this.parentFileId = siParentFileId;
	}

	public GDriveFileAttribute(GDriveFileAttribute attrib)
	{
		this(attrib.getName(), attrib);
	}

	public GDriveFileAttribute(String name, GDriveFileAttribute attrib)
	{
		// Copies with a possibly new name; the File reference is not carried over, so getFile() on
		// the copy returns null.
		this(attrib.parentFileId, attrib.fileId, attrib.downloadUrl, attrib.fullPath, name, attrib);
	}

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

	protected void setParentFileId(String parentFileId)
	{
		this.parentFileId = parentFileId;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	protected void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}

	public File getFile()
	{
		return file;
	}

	protected void setFile(File file)
	{
		this.file = file;
		// Keeps fileId in step with the new File; the download URL is left as it was.
		this.fileId = file.getId();
	}

	/**
	 * Parse all fields of the specified byte array
	 * 
	 * @param bytes  Byte array generated by write method
	 * @param offset Position to start reading data
	 * @param length Length to be parsed
	 * @return Position after we read data
	 * 
	 * @throws RuntimeException if UnsupportedEncodingException occurred
	 */
	@Override
	public int parseBytes(byte[] bytes, int offset, int length)
	{
		// Base fields come first; the four strings then follow in write's order: full path, parent
		// id, file id, download URL.
		offset = super.parseBytes(bytes, offset, length);
		try
		{
			// One buffer is reused and cleared before each read so the strings do not run
			// together.
			StringBuffer sb = new StringBuffer(1024);
			offset = StringUtil.readString(bytes, offset, true, "UTF8", sb);
			this.fullPath = sb.toString();
			sb.setLength(0);
			offset = StringUtil.readString(bytes, offset, true, "UTF8", sb);
			this.parentFileId = sb.toString();
			sb.setLength(0);
			offset = StringUtil.readString(bytes, offset, true, "UTF8", sb);
			this.fileId = sb.toString();
			sb.setLength(0);
			offset = StringUtil.readString(bytes, offset, true, "UTF8", sb);
			this.downloadUrl = sb.toString();
			return offset;
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF8 is a standard charset name, so the checked exception is wrapped as unchecked.
			throw new RuntimeException("[GDriveFileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e);
		}
	}

	@Override
	public int write(BlockWriter bw)
	{
		// The order must match parseBytes; the returned value is the writer position after the
		// last string.
		super.write(bw);
		bw.writeString(fullPath);
		bw.writeString(parentFileId);
		bw.writeString(fileId);
		bw.writeString(downloadUrl);
		return bw.getPosition();
	}

	@Override
	public Object copy()
	{
		// Goes through the copy constructor, so the copy keeps ids, path and URL but not the Drive
		// File object.
		return new GDriveFileAttribute(this);
	}
}
