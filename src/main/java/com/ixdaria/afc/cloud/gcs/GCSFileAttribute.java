/*
 * Extends the shared file attribute with the object's full path and keeps that path ending in the
 * entry name. The path is stored after the base fields whenever the attribute is written or
 * parsed.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

import java.io.UnsupportedEncodingException;

public class GCSFileAttribute extends FileAttribute
{
	private String fullPath;
	
	public GCSFileAttribute()
	{
		super();
	}
	
	public GCSFileAttribute( GCSFileAttribute gcsFileAttribute )
	{
		this( gcsFileAttribute.fullPath, gcsFileAttribute );
	}
	
	public GCSFileAttribute( String fullPath, FileAttribute att )
	{
		this( fullPath, att.getName(), att );
	}
	
	public GCSFileAttribute( String fullPath, String name, FileAttribute att )
	{
		this( fullPath, name, att.getFileSystemObjectType(), att.getLastModified(), att.getSize(), att.getCrc(), att.isGzip(), att.isEncrypt() );
	}
	
	public GCSFileAttribute( String fullPath, String name, FileType fson, long lLastModified, long fileSize, int crc, boolean isGzip, boolean isEncrypt )
	{
		super( name, fson, lLastModified, fileSize, crc, isGzip, isEncrypt );
		
		this.fullPath = fullPath;
		
		// Make sure the full path ends with the item name
		if( this.fullPath == null || !this.fullPath.endsWith( name ) )
		{
			// Only the part after the last slash is replaced. For example, fullPath
			// "bucket/dir/old.txt" with name "new.txt" gives "bucket/dir/new.txt". A null path, or
			// one without a slash, is kept unchanged. The check is a plain suffix test, so
			// "dir/data" with name "ta" passes as is.
			int lastIdx = this.fullPath == null ? -1 : this.fullPath.lastIndexOf( "/" );
			if( lastIdx >= 0 )
			{
				this.fullPath = this.fullPath.substring( 0, lastIdx + 1 ) + name;
			}
		}
	}
	
	public String getFullPath()
	{
		return this.fullPath;
	}
	
	public int parseBytes( byte[] data, int off, int len )
	{
		try
		{
			// The string is read from the offset where the base fields end, so write must emit
			// fullPath after them.
			off = super.parseBytes( data, off, len );
			
			StringBuffer s = new StringBuffer( 1024 );
			
			off = StringUtil.readString( data, off, true, "UTF8", s );
			fullPath = s.toString();
			
			return off;
		}
		catch( UnsupportedEncodingException e )
		{
			// This should never happen
			throw new RuntimeException( "[GCSFileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e );
		}
	}
	
	public int write( BlockWriter bw )
	{
		super.write( bw );
		bw.writeString( fullPath );
		
		// Returns the writer's total length, not only the bytes added here.
		return bw.getLength();
	}
	
	public GCSFileAttribute copy()
	{
		return new GCSFileAttribute( this );
	}
	
}
