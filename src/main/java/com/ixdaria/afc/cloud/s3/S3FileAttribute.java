package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

import java.io.UnsupportedEncodingException;

/**
 * A derived class of {@link FileAttribute} for the Amazon S3 web service.
 */
public class S3FileAttribute extends FileAttribute
{
    private String fullPath;

    public S3FileAttribute()
    {}

    public S3FileAttribute(String fullPath, FileAttribute attr)
    {
    	this(fullPath, attr.getName(), attr);
    }

    public S3FileAttribute(String fullPath, String name, FileAttribute attr)
    {
        this(fullPath,
        	 name,
             attr.getFileSystemObjectType(),
             attr.getLastModified(),
             attr.getSize(),
             attr.getCrc(),
             attr.isGzip(),
             attr.isEncrypt());
    }

    public S3FileAttribute( String fullPath,
                            String name,
                            FileType fileType,
                            long lastModified,
                            long size,
                            int crc,
                            boolean gzip,
                            boolean encrypt)
    {
        super( name, fileType, lastModified, size, crc, gzip, encrypt);
        this.fullPath = fullPath;
    }

    /**
     * Copies the full path and, through the base getters, every base field of the given attribute.
     */
    public S3FileAttribute(S3FileAttribute attr)
    {
        this(attr.fullPath, attr);
    }

    /**
     * Parses the base attribute fields, followed by the full path.
     */
    @Override
    public int parseBytes(byte[] buf, int offset, int length)
    {
        try
        {
            // The full path follows the base fields, so the base parse must run first and its
            // returned offset is the start of the path string.
            offset = super.parseBytes(buf, offset, length);
            StringBuffer strBuffer = new StringBuffer(1024);
            offset = StringUtil.readString( buf, offset, true, "UTF8", strBuffer);
            fullPath = strBuffer.toString();
            return offset;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException( "[S3FileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e);
        }
    }

    /**
     * Writes the base attribute fields, followed by the full path.
     */
    @Override
    public int write(BlockWriter bWriter)
    {
        // The order must mirror parseBytes: base fields first, then the full path.
        super.write(bWriter);
        bWriter.writeString(fullPath);
        return bWriter.getLength();
    }

    /**
     * Makes a deep copy of a S3FileAttribute object.
     *
     * @return A newly allocated copy of this S3FileAttribute object.
     */
    @Override
    public S3FileAttribute copy()
    {
        return new S3FileAttribute(this);
    }

    public String getFullPath()
    {
        return fullPath;
    }
}
