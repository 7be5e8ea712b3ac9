/*
 * S3Object subtype that adds a custom last-modified value kept as object metadata, plus two
 * copying helpers. The value is written as a decimal millisecond string under
 * "Last-Modified-Ixdaria" and read back with a fallback to the object's own last-modified date.
 * Both clone and fromStorageObject build a fresh instance from the key, then copy the remaining
 * fields and all metadata across.
 */
package com.ixdaria.afc.cloud.s3;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;

public final class S3ObjectInfo extends S3Object implements Cloneable
{
    public S3ObjectInfo()
    {
        super();
    }

    public S3ObjectInfo( String key )
    {
        super( key );
    }

    public S3ObjectInfo( String key, byte[] data ) throws NoSuchAlgorithmException, IOException
    {
        super( key, data );
    }

    /**
     * Returns the original modification time kept in the "Last-Modified-Ixdaria" metadata,
     * or the object's last modified date when that metadata is absent.
     */
    public final long getLastModifiedIxdaria()
    {
        String lm;
        // The metadata is cast to String and parsed as a long, so a stored "12345" yields 12345; a
        // non-numeric value throws NumberFormatException, and a missing entry falls back to
        // getLastModifiedDate, which must then be set.
        return ( ( ( lm = (String) ( this.getMetadata( "Last-Modified-Ixdaria" ) ) ) == null ) ? getLastModifiedDate().getTime() : Long.parseLong( lm ) );
    }

    public final void setLastModifiedIxdaria( long lastModified )
    {
        // Stored as text because metadata values are kept as strings; 12345 becomes "12345".
        this.addMetadata( "Last-Modified-Ixdaria", String.valueOf( lastModified ) );
    }

    @Override
    public final Object clone()
    {
        S3ObjectInfo si = new S3ObjectInfo( this.getKey() );
        si.bucketName = this.bucketName;
        // The data stream is shared, not duplicated, so reading through the clone consumes the
        // same bytes as reading the original.
        si.dataInputStream = this.dataInputStream;
        si.acl = this.acl;
        si.isMetadataComplete = this.isMetadataComplete;
        si.dataInputFile = this.dataInputFile;
        si.storageClass = this.storageClass;
        si.setOwner( this.getOwner() );
        // Metadata is copied after the key-based constructor, so entries such as the custom
        // last-modified value carry over to the clone.
        si.addAllMetadata( this.getMetadataMap() );

        return ( si );
    }

    public static S3ObjectInfo fromStorageObject( StorageObject storageObject )
    {
        try
        {
            S3ObjectInfo s3ObjectInfo = new S3ObjectInfo( storageObject.getKey() );
            s3ObjectInfo.setBucketName( storageObject.getBucketName() );
            s3ObjectInfo.setDataInputStream( storageObject.getDataInputStream() );
            s3ObjectInfo.setAcl( storageObject.getAcl() );
            s3ObjectInfo.setMetadataComplete( storageObject.isMetadataComplete() );
            s3ObjectInfo.setDataInputFile( storageObject.getDataInputFile() );
            s3ObjectInfo.setStorageClass( storageObject.getStorageClass() );
            s3ObjectInfo.setOwner( storageObject.getOwner() );
            s3ObjectInfo.addAllMetadata( storageObject.getMetadataMap() );

            return ( s3ObjectInfo );
        }
        catch ( ServiceException e )
        {
            // A ServiceException from any copy step is printed and turned into a null result, so
            // callers must check for null.
            System.out.println( "[S3Object.cast] ServiceException caught: " + e.getMessage() );
            e.printStackTrace();
            return ( null );
        }
    }
}
