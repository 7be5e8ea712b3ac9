package com.ixdaria.obc.core.profile;

/**
 * The user's filter on the files of a restore: a name pattern, how it is matched (e.g.
 * "contains", "startWithMatchCase") and what it is matched against (e.g. "toFile").
 */
public class SimpleUserProfile
{
	private String pattern;
	private String matchMode;
	private String target;
	private String application;

	public SimpleUserProfile(String pattern, String matchMode, String target)
	{
		this.pattern = pattern;
		this.matchMode = matchMode;
		this.target = target;
	}

	public String getPattern()
	{
		return pattern;
	}

	public String getMatchMode()
	{
		return matchMode;
	}

	public String getTarget()
	{
		return target;
	}

	/**
	 * Backup set type the filter is for, or null when it is for any
	 */
	public String getApplication()
	{
		return application;
	}
}
