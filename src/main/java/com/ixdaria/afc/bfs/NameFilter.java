/*
 * Decides whether a backup entry passes a name filter. The constructor normalises the pattern by
 * trimming any wildcard star that the match mode makes redundant, replaces backslashes with a
 * control character for one mail application, and turns target into file and directory flags.
 * accept then applies matchesName to the entry's name, or to the sender and subject for mail
 * applications. Any entry kind that the filter does not target passes.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.util.StringUtil;

import java.util.Locale;

public final class NameFilter
{
	private String pattern ;
	private String matchMode ;
	private String target ;
	private String application ;
	private Locale locale ;
	private boolean enabled ;
	private boolean matchDirs = false ;
	private boolean matchFiles = false ;
	/**
	 * Control character U+001F, used in place of backslash in patterns for the mail application.
	 */
	private final String separator = new Character('\u001F').toString() ;
	
	public NameFilter()
	{
		this(false, "", "", "", null, "") ;
	}
	
	public NameFilter(boolean enabled, String pattern, String matchMode, String target, Locale locale, String application)
	{
		this.application = application ;
		this.enabled = enabled ;
		
		// A null pattern throws here, so callers pass an empty string when there is no pattern.
		if (pattern.length() <= 0)
		{
			pattern = new String("") ;
		}
		//Contain : if ("*" matches the begin of string or end of string then remove that first and end "*"
		//Start With : if ("*" matches the end of string then remove that "*"
		//end With : if ("*" matches the begin of string then remove that "*"
		else
		{
			// Examples: contains "*log*" becomes "log", startWith "report*" becomes "report", and
			// endWith "*.txt" becomes ".txt"; exact modes keep their stars and compare them
			// literally. A lone "*" in contains becomes empty, and the length check stops charAt
			// from running on it.
			if ("contains".equals(matchMode) || "containsMatchCase".equals(matchMode))
			{
				if (pattern.charAt(0) == '*')
				{
					pattern = pattern.substring(1) ;
				}
				
				if (pattern.length() > 0)
				{
					if (pattern.charAt(pattern.length() - 1) == '*')
					{
						pattern = pattern.substring(0, pattern.length() - 1) ;
					}
				}
			}
			else if ("endWith".equals(matchMode) || "endWithMatchCase".equals(matchMode))
			{
				if (pattern.charAt(0) == '*')
				{
					pattern = pattern.substring(1) ;
				}
			}
			else if ("startWith".equals(matchMode) || "startWithMatchCase".equals(matchMode))
			{
				if (pattern.charAt(pattern.length() - 1) == '*')
				{
					pattern = pattern.substring(0, pattern.length() - 1) ;
				}
			}
		}
		this.pattern = pattern ;
	
		if ("Microsoft Exchange Mail (MAPI)".equals(this.application))
		{
			this.pattern = StringUtil.replace(this.pattern, "\\", separator) ;
		}
		
		this.matchMode = matchMode ;
		this.target = target ;
		this.locale = locale ;
		
		// An unknown or empty target leaves both flags false, so accept then lets every file and
		// directory through.
		if ("toFileDir".equals(this.target))
		{
			matchFiles = true ;
			matchDirs = true ;
		}
		else if ("toFile".equals(this.target))
		{
			matchFiles = true ;
		}
		else if ("toDir".equals(this.target))
		{
			matchDirs = true ;
		}
	}
	
	public final boolean getEnabled()
	{ return enabled ; }
	
	public final String getPattern()
	{ return pattern ; }
	
	public final String getMatchMode()
	{ return matchMode ; }
	
	public final String getTarget()
	{ return target ; }
	
	public final String getApplication()
	{ return application ; }
	
	/**
	 * Case-sensitive modes compare the strings directly. The other modes lower-case both sides
	 * with locale, which must then be non-null. An unrecognised mode matches nothing.
	 */
	private boolean matchesName(String name)
	{
		if ("exactMatchCase".equals(matchMode))
		{
			if (name.equals(pattern)) return true ;
			else return false ;
		}
		else if ("containsMatchCase".equals(matchMode))
		{
			if (name.indexOf(pattern) >= 0) return true ;
			else return false ;
		}
		else if ("startWithMatchCase".equals(matchMode))
		{
			if (name.startsWith(pattern)) return true ;
			else return false ;
		}
		else if ("endWithMatchCase".equals(matchMode))
		{
			if (name.endsWith(pattern)) return true ;
			else return false ;
		}
		else if ("exact".equals(matchMode))
		{
			if (name.toLowerCase(locale).equals(pattern.toLowerCase(locale))) return true ;
			else return false ;
		}
		else if ("contains".equals(matchMode))
		{
			if (name.toLowerCase(locale).indexOf(pattern.toLowerCase(locale))>= 0) return true ;
			else return false ;
		}
		else if ("startWith".equals(matchMode))
		{
			if (name.toLowerCase(locale).startsWith(pattern.toLowerCase(locale))) return true ;
			else return false ;
		}
		else if ("endWith".equals(matchMode))
		{
			if (name.toLowerCase(locale).endsWith(pattern.toLowerCase(locale))) return true ;
			else return false ;
		}
		else
		{
			return false ;
		}
	}
	
	/**
	 * A disabled filter accepts everything, and an entry that is neither a file nor a directory is
	 * rejected. Otherwise an entry passes when the pattern is empty or its kind is not targeted.
	 * For example, target "toDir" with pattern "tmp" passes every file but only the directories
	 * whose names match.
	 */
	public final boolean accept(BackupFile entry)
	{
		if (enabled)
		{
			if (entry.isFile())
			{
				// For the two mail application values, a file passes when its sender or subject
				// matches; its name is not tested.
				if ("Microsoft Exchange Mail (MAPI)".equals(application) ||
					"Microsoft Exchange Mail".equals(application))
				{
					if ((!matchFiles) || "".equals(pattern)
						|| matchesName(entry.getExMailFrom())
						|| matchesName(entry.getExMailSubject())
						)
					{
						return true ;
					}
					else
					{
						return false ;
					}
				}
				else
				{
					if ((!matchFiles) || "".equals(pattern)
						|| matchesName(entry.getName())
						)
					{
						return true ;
					}
					else
					{
						return false ;
					}
				}
			}
			else if (entry.isDir())
			{
				if ((!matchDirs) || "".equals(pattern)
					|| matchesName(entry.getName())
					)
				{
					return true ;
				}
				else
				{
					return false ;
				}
			}
			else
			{
				return false ;
			}
		}
		else
		{
			return true ;
		}
	}
}
