/*
 * Extends the shared file attribute with a reference to the FTP manager it came from. The
 * constructors either copy every base field from another attribute or take them one by one.
 */
package com.ixdaria.afc.cloud.ftp;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;

public class FtpFileAttribute extends FileAttribute
{
	private FtpManager manager;

	/**
	 * Leaves the manager null.
	 */
	public FtpFileAttribute()
	{
		super();
	}

	public FtpFileAttribute( FtpManager manager, FileAttribute att )
	{
		this( manager, att.getName(), att.getFileSystemObjectType(), att.getLastModified(), att.getSize(), att.getCrc(), att.isGzip(), att.isEncrypt() );
	}

	public FtpFileAttribute( FtpManager manager, String name, FileType fileType, long lLastModified, long fileSize, int crc, boolean isGzip, boolean isEncrypt )
	{
		super( name, fileType, lLastModified, fileSize, crc, isGzip, isEncrypt );
		this.manager = manager;
	}

	public Object copy()
	{
		// The copy shares the same manager reference rather than creating a new one.
		return new FtpFileAttribute( manager, name, fileSystemObjectType, lastModified, size, crc, gzip, encrypt );
	}
}
