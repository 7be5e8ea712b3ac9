package com.ixdaria.afc.cloud.gcs;

import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.acl.gs.GSAccessControlList;
import org.jets3t.service.model.StorageBucket;

public final class GCSBucket extends StorageBucket
{
	private GSAccessControlList acl = null;
	
	/**
	 * Create a google cloud bucket object for GCS manager.
	 */
	public GCSBucket()
	{
	}
	
	/**
	 * Create a google cloud bucket with a name and a location.
	 * 
	 * @param name
	 * @param location
	 */
	public GCSBucket( String name, String location )
	{
		super( name, location );
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.jets3t.service.model.StorageBucket#toString()
	 */
	public final String toString()
	{
		return new StringBuilder().append( "GCSBucket [name=" ).append( getName() ).append( "] Metadata=" ).append( getMetadataMap() ).toString();
	}
	
	@Override
	public final AccessControlList getAcl()
	{
		// Always returns null, so the ACL copied in fromBuckets() is never returned by this
		// getter.
		return null;
	}
	
	public static GCSBucket[] fromBuckets( StorageBucket[] buckets )
	{
		// Copies ACL, location, name, owner and metadata into new GCSBucket objects. The result
		// keeps the input order, and an empty input gives an empty array.
		List list = new ArrayList();
		for( StorageBucket bucket : buckets )
		{
			GCSBucket gcsBucket = new GCSBucket();
			gcsBucket.setAcl( bucket.getAcl() );
			gcsBucket.setLocation( bucket.getLocation() );
			gcsBucket.setName( bucket.getName() );
			gcsBucket.setOwner( bucket.getOwner() );
			gcsBucket.addAllMetadata( bucket.getMetadataMap() );
			list.add( gcsBucket );
		}
		
		return (GCSBucket[])list.toArray( new GCSBucket[list.size()] );
	}
}
