/*
 * Maps Google Cloud Storage location codes to constants and readable names.
 */
package com.ixdaria.afc.cloud;

public enum GcsLocation
{
	LOCATION_US("US"), LOCATION_EUROPE("EU"), LOCATION_ASIA("ASIA");
	
	private String code;

	public final static GcsLocation[] getValues()
	{
		return GcsLocation.values().clone();
	}

	private GcsLocation(String code)
	{
		this.code = code;
	}

	public final String getCode()
	{
		return code;
	}

	/**
	 * Matches the code exactly and case-sensitively, so fromCode("EU") gives LOCATION_EUROPE,
	 * whose toString is "European Union". "eu" or null matches nothing and throws
	 * RuntimeException.
	 */
	public final static GcsLocation fromCode(String sLocation)
	{
		for (GcsLocation location : getValues())
		{
			if (location.code.equals(sLocation))
			{
				return location;
			}
		}

		throw new RuntimeException("[GCSLocation.parse] sLocation " + sLocation + " does not exist");
	}

	@Override
	public final String toString()
	{
		switch (this)
		{
			case LOCATION_EUROPE: return "European Union";
			case LOCATION_US: return "US";
			case LOCATION_ASIA: return "Asia";
			default: return super.toString();
		}
	}
}
