package com.ixdaria.obc.core.profile;

/**
 * If the key or display name is null, the value is changed to ""
 */
public class QuotaItem
{
	protected String key = "";
	protected String displayName = "";

	/**
	 *
	 * @param key Can be null, then "" is used
	 * @param displayName Can be null, then "" is used
	 */
	public QuotaItem( String key, String displayName )
	{
		if ( key == null ) key = "";
		if ( displayName == null ) displayName = "";
		
		this.key = key;
		this.displayName = displayName;
	}

	/**
	 * gets the key of the item
	 * @return String
	 */
	public final String getKey()
	{
		return key;
	}

	/**
	 * gets the display name of the item
	 * @return String
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Provides the key to compare for equality of quota
	 * @return the key by default
	 */
	public String getCompareKey()
	{
		return key;
	}

	public String toString() { return getDisplayName(); }

	/**
	 * @return boolean true if the compare key is the same, ignoring case
	 */
	public boolean equals( Object object )
	{
		if ( object instanceof QuotaItem )
		{
			return (int)getCompareKey().compareToIgnoreCase( ( (QuotaItem) object ).getCompareKey() ) == 0;
		}
		else
		{
			return false;
		}
	}

	/**
	 * copies the object
	 * @return QuotaItem
	 */
	public QuotaItem copy()
	{
		return new QuotaItem( key, displayName );
	}

	/**
	 * clones the object
	 * @return Object
	 */
	public Object clone() { return copy(); }
}
