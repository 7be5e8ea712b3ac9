/*
 * Reverse lookups over the maps inherited from CountryLookup: a zone key is turned into its
 * country value, and that value is then mapped back to its integer id, with NO_ID when no entry
 * holds that value.
 */
package com.ixdaria.afc.util;

import java.util.Map;

public final class CodeLookup extends CountryLookup
{

	/* Get key from value */
	public static int getKeyByValue( String value )
	{
		if ( countryById.containsValue( value ) )
		{
			for ( Map.Entry<Integer, String> entry : countryById.entrySet() )
			{
				if ( entry.getValue().equals( value ) )
				{
					return entry.getKey();
				}
			}
		}

		return NO_ID;
	}

	/**
	 * An unknown key leaves value at EMPTY_VALUE, which is still passed to getKeyByValue, so the
	 * result is the id stored for EMPTY_VALUE or NO_ID.
	 */
	public static int getCodeOrDefault( String key )
	{
		String value = EMPTY_VALUE;

		if ( countryByZone.containsKey( key ) )
		{
			for ( Map.Entry<String, String> entry : countryByZone.entrySet() )
			{
				if ( entry.getKey().equals( key ) )
				{
					value = entry.getValue();

					break;
				}
			}
		}

		return getKeyByValue( value );
	}

	public static boolean isDefaultCode( int code )
	{
		if ( code == DEFAULT_ID ) return true;
		else return false;
	}
}
