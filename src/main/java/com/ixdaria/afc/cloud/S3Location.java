/*
 * Amazon S3 regions, each with the code the service uses and a display name that toString returns.
 * The first code comes from the JetS3t S3Bucket constant rather than from a literal.
 */
package com.ixdaria.afc.cloud;

import org.jets3t.service.model.S3Bucket;

public enum S3Location
{
	LOCATION_US_STANDARD(S3Bucket.LOCATION_US_STANDARD, "US East (N. Virginia)"), LOCATION_US_WEST_OREGON("us-west-2", "US West (Oregon)"), LOCATION_US_WEST_NORTHERN_CALIFORNIA("us-west-1", "US West (Northern California)"), LOCATION_EUROPE("EU", "EU (Ireland)"),
	LOCATION_ASIA_PACIFIC_SINGAPORE("ap-southeast-1", "Asia Pacific (Singapore)"), LOCATION_ASIA_PACIFIC_TOKYO("ap-northeast-1", "Asia Pacific (Tokyo)"), LOCATION_ASIA_PACIFIC_SYDNEY("ap-southeast-2", "Asia Pacific (Sydney)"), LOCATION_SOUTH_AMERICA_SAO_PAULO("sa-east-1", "South America (Sao Paulo)");
	
	private String code;
	
	/**
	 * Display name of the region.
	 */
	private String displayName;

	/**
	 * Returns a fresh array, so callers can change it without affecting the enum.
	 */
	public final static S3Location[] getValues()
	{
		return S3Location.values().clone();
	}

	private S3Location(String code, String displayName)
	{
		this.code = code;
		this.displayName = displayName;
	}

	public final String getCode()
	{
		return code;
	}

	/**
	 * Compares codes exactly, so fromCode("us-west-2") gives LOCATION_US_WEST_OREGON, shown as "US
	 * West (Oregon)". An unlisted code throws RuntimeException.
	 */
	public final static S3Location fromCode(String sLocation)
	{
		for (S3Location location : getValues())
		{
			if (location.code.equals(sLocation))
			{
				return location;
			}
		}

		throw new RuntimeException("[S3Location.parse] sLocation " + sLocation + " does not exist");
	}
	
	@Override
    public final String toString()
    {
        return this.displayName;
    }
}
