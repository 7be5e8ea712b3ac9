package com.ixdaria.obc.core.profile;

/**
 * A class defines Host of Quota item element
 */
public final class HostQuotaElement extends QuotaItem
{
	/**
	 * The associated host
	 */
	private String hostName = "";

	/**
	 * The location shown after the name
	 */
	private String location = "";

	/**
	 * The agent's version that manage this quota item
	 */
	private String version = "";

	/**
	 * Constructor of HostQuotaElement.
	 */
	public HostQuotaElement(
		String pKey,
		String pName,
		String pHostName,
		String pLocation,
		String pVersion)
	{
		super(pKey, pName);

		// Null host name, location and version become empty strings, so getDisplayName and
		// getCompareKey never print "null".
		if (pHostName == null)
		{
			pHostName = "";
		}
		hostName = pHostName;

		if (pLocation == null)
		{
			pLocation = "";
		}
		location = pLocation;

		if (pVersion == null)
		{
			pVersion = "";
		}
		version = pVersion;
	}

	/**
	 * The agent's version that manage this quota item
	 * @return version
	 */
	public final String getVersion()
	{
		return version;
	}

	/**
	 * Generate an unique name for this quota item among the list
	 * @return Unique quota element name.
	 */
	public final String getDisplayName()
	{
		String uniqueName = super.getDisplayName();
		if (hostName != null && !"".equals(hostName))
		{
			// Example: host "h1", name "esx", location "dc" gives "h1:esx (dc)"; empty parts are
			// left out.
			uniqueName = new StringBuffer().append(hostName).append(":").append(uniqueName).toString();
		}
		if (location != null && !"".equals(location))
		{
			uniqueName = new StringBuffer().append(uniqueName).append(" (").append(location).append(")").toString();
		}

		return uniqueName;
	}

	/**
	 * Generate an unique key to uniquely identify this item
	 * @return Compare key
	 */
	public final String getCompareKey()
	{
		StringBuffer key = new StringBuffer();
		// The version is part of the key, so the same host counted under two agent versions yields
		// two distinct items, e.g. "v1-abc" and "v2-abc".
		key.append(version).append("-").append(getKey());
		return key.toString();
	}

	/**
	 * Return a duplication of this copy
	 * @return QuotaItem
	 */
	public final QuotaItem copy()
	{
		return duplicate();
	}

	/**
	 * Duplication method
	 * Duplicate the current memory of object to a new object, the value in the memory are duplicated
	 * @return HostQuotaElement
	 */
	private HostQuotaElement duplicate()
	{
		return new HostQuotaElement(key, displayName, hostName, location, version);
	}

	/**
	 * Duplication method in clone
	 * @return HostQuotaElement
	 */
	public final Object clone()
	{
		return duplicate();
	}
}
