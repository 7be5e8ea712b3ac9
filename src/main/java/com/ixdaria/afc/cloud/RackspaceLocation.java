/*
 * Pairs Rackspace region codes with constants. getCode gives the code that fromCode looks up, and
 * toString gives a city name for display.
 */
package com.ixdaria.afc.cloud;

public enum RackspaceLocation
{
	LOCATION_NORTHERN_VIRGINIA("IAD"), LOCATION_DALLAS_FT_WORTH("DFW"), LOCATION_CHICAGO("ORD"), LOCATION_LONDON("LON"), LOCATION_HONG_KONG("HKG"), LOCATION_SYDNEY("SYD");
	
	private String code;

	public final static RackspaceLocation[] getValues()
	{
		return RackspaceLocation.values().clone();
	}

	private RackspaceLocation(String code)
	{
		this.code = code;
	}

	public final String getCode()
	{
		return code;
	}

	/**
	 * Looks for an exact, case-sensitive code match, so fromCode("ORD") returns LOCATION_CHICAGO,
	 * shown as "Chicago". An unknown code or null throws RuntimeException naming the value.
	 */
	public final static RackspaceLocation fromCode(String sLocation)
	{
		for (RackspaceLocation location : getValues())
		{
			if (location.code.equals(sLocation))
			{
				return location;
			}
		}

		throw new RuntimeException("[RackspaceLocation.parse] sLocation " + sLocation + " does not exist");
	}
	
	@Override
	public final String toString()
	{
		switch (this)
		{
			case LOCATION_CHICAGO: return "Chicago";
			case LOCATION_DALLAS_FT_WORTH: return "Dallas/Ft. Worth";
			case LOCATION_HONG_KONG: return "Hong Kong";
			case LOCATION_LONDON: return "London";
			case LOCATION_NORTHERN_VIRGINIA: return "Northern Virginia";
			case LOCATION_SYDNEY: return "Sydney";
			default: return super.toString();
		}
	}
}
