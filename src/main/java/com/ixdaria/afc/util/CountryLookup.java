/*
 * Static tables map integer ids and string keys to country strings, plus sentinel id values.
 */
package com.ixdaria.afc.util;

import java.util.HashMap;

public class CountryLookup
{
	//Country key
	public static String EMPTY_VALUE = "";
	public static int NO_ID = -1;
	public static int DEFAULT_ID = 104;
	
	/**
	 * Built once when the class loads and shared by all callers.
	 */
	public static HashMap<Integer, String> countryById 
			= new CountryIdMap();
	
	public static HashMap<String, String> countryByZone 
			= new TimeZoneCountryMap();
}
