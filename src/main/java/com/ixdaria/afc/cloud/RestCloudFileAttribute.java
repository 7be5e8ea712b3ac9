/*
 * Extends FileAttribute with the object's full path and a timestamp, and carries both through the
 * parent's byte form. parseBytes and write must keep the same order: the parent's fields first,
 * then the timestamp as 8 bytes, then the path as a string.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

import java.io.UnsupportedEncodingException;

public class RestCloudFileAttribute extends FileAttribute
{
	private long timestamp = -1l;
	private String fullPath;
	
	public RestCloudFileAttribute(String fullPath, FileAttribute attribute)
	{
		this(fullPath, attribute.getName(), attribute);
	}
	
	public RestCloudFileAttribute(String fullPath, String name, FileAttribute attribute)
	{
		this(fullPath, name, attribute.getFileSystemObjectType(), attribute.getLastModified(), attribute.getSize(), attribute.getCrc(), attribute.isGzip(), attribute.isEncrypt());
		// This runs after the chained constructor, so lastModified already holds the attribute's
		// value. Only the eight-argument constructor leaves timestamp at -1.
		timestamp = lastModified;
	}
	
	public RestCloudFileAttribute(String fullPath, String name, FileType type, long lastModified, long size, int crc, boolean isCompressed, boolean isEncrypted)
	{
		super(name, type, lastModified, size, crc, isCompressed, isEncrypted);
		
		this.fullPath = fullPath;
	}
	
	public RestCloudFileAttribute(RestCloudFileAttribute source)
	{
		// Goes through the attribute constructor, so the copy's timestamp is set from the source's
		// last-modified value.
		this(source.fullPath, source);
	}
	
	@Override
	public int parseBytes(byte[] b, int off, int len)
	{
		try
		{
			int pos = super.parseBytes(b, off, len);
			
			timestamp = NumberUtil.readLong(b, pos, true); pos += 8;
					
			StringBuffer buffer = new StringBuffer(1024);
			// readString returns the position just past the string, and that position is the
			// offset handed back to the caller.
			pos = StringUtil.readString(b, pos, true, "UTF8", buffer);
			fullPath = buffer.toString();
			
			return pos;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("[RestCloudFileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e);
		}
	}
	
	@Override
	public int write(BlockWriter writer)
	{
		super.write(writer);
		
		writer.writeLong(timestamp);
		writer.writeString(fullPath);
		
		return writer.getLength();
	}
	
	public String getFullPath()
	{
		return fullPath;
	}
	
	@Override
	public RestCloudFileAttribute copy()
	{
		return new RestCloudFileAttribute(this);
	}
}
