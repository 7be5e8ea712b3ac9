/*
 * Describes one include/exclude rule and decides how it applies to a given file or folder. A rule
 * has a top directory, a match type (START_WITH, END_WITH, CONTAIN or CUSTOM regular expressions),
 * Pattern sub-keys, and flags for include, only, files and folders. preWrite and postRead move
 * these fields to and from the Key's stored values and Pattern sub-keys. The instance getStatus
 * yields -1 (no effect), 0 (include hit), 1 (exclude hit) or 2 (inside the top directory of an
 * include or only rule without a hit). The static getStatus merges these over a list of rules.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.cxp.SettingRuntimeException.ElementNotFoundExpt;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class Filter extends Key
{
	protected String id;

	protected String name;

	protected String type;

	protected String topDir;

	protected boolean include;

	protected boolean only;

	protected boolean applyToDir;

	protected boolean applyToFile;

	protected ArrayList<Pattern> patterns;

	/**
	 * When true, the CUSTOM branch of getStatus tests only the folder's full path and skips
	 * testing each folder name between the path and the top directory.
	 */
	protected boolean matchFullPathOnly = false;

	private static boolean debug = false;

	static
	{
		// Debug output is on when PrintoutDebug's flag is set or the system property equals "true"
		// in any case.
		debug = PrintoutDebug.debugEnabled
				|| "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.profile.Filter.debug"));
	}

	public Filter()
	{
		this("Filter", "C:\\", "START_WITH", false, false, false, false, new ArrayList<Pattern>());
	}

	public Filter(String name_, String topDir_, String type_, boolean include_, boolean only_, boolean applyToDir_,
			boolean applyToFile_, ArrayList<Pattern> patterns_)
	{
		// The id is the current time in milliseconds, so two filters built in the same millisecond
		// share an id.
		this(Long.toString(System.currentTimeMillis()), name_, topDir_, type_, include_, only_, applyToDir_, applyToFile_, patterns_);
	}

	public Filter(String id_, String name_, String topDir_, String type_, boolean include_, boolean only_, boolean applyToDir_,
			boolean applyToFile_, ArrayList<Pattern> patterns_)
	{
		this(id_, name_, topDir_, type_, include_, only_, applyToDir_, applyToFile_, patterns_, false);
	}

	public Filter(String id_, String name_, String topDir_, String type_, boolean include_, boolean only_, boolean applyToDir_,
			boolean applyToFile_, ArrayList<Pattern> patterns_, boolean bMatchFullPathOnly_)
	{
		this("com.ixdaria.obx.cxp.cloud.Filter", id_, name_, topDir_, type_, include_, only_, applyToDir_, applyToFile_, patterns_,
				bMatchFullPathOnly_);
	}

	protected Filter(String namespace, String id_, String name_, String topDir_, String type_, boolean include_, boolean only_,
			boolean applyToDir_, boolean applyToFile_, ArrayList<Pattern> patterns_, boolean bMatchFullPathOnly_)
	{
		super(namespace);
		setAllowMultiple(true);

		id = id_;
		name = name_;
		type = type_;
		topDir = topDir_;
		// The value goes through the non-final setInclude rather than straight into the field, so
		// an override of setInclude sees it.
		setInclude(include_);
		only = only_;
		applyToDir = applyToDir_;
		applyToFile = applyToFile_;
		patterns = patterns_;
		matchFullPathOnly = bMatchFullPathOnly_;
	}

	// accessor
	public final String getId()
	{
		return id;
	}

	// accessor
	public final String getName()
	{
		return name;
	}

	// mutator
	public final void setName(String name_)
	{
		name = name_;
	}

	// accessor
	public final String getType()
	{
		return type;
	}

	// mutator
	public final void setType(String type_)
	{
		type = type_;
	}

	// accessor
	public final String getTopDir()
	{
		return topDir;
	}

	// mutator
	public final void setTopDir(String topDir_)
	{
		topDir = topDir_;
	}

	// accessor
	public boolean getInclude()
	{
		return include;
	}

	// mutator
	public void setInclude(boolean b)
	{
		include = b;
	}

	// accessor
	public final boolean getOnly()
	{
		return only;
	}

	// mutator
	public final void setOnly(boolean only_)
	{
		only = only_;
	}

	// accessor
	public final boolean getApplyToDir()
	{
		return applyToDir;
	}

	// mutator
	public final void setApplyToDir(boolean applyToDir_)
	{
		applyToDir = applyToDir_;
	}

	// accessor
	public final boolean getApplyToFile()
	{
		return applyToFile;
	}

	// mutator
	public final void setApplyToFile(boolean applyToFile_)
	{
		applyToFile = applyToFile_;
	}

	// accessor
	public final ArrayList<Pattern> getPatterns()
	{
		// Returns the live list, so changes made through it change this filter.
		return patterns;
	}

	protected void preWrite()
	{
		// Stored values are cleared and rewritten from the fields. Each Pattern in the list is
		// added as its own sub-key, and a null list adds none.
		clear();
		updateValue("id", id);
		updateValue("name", name);
		updateValue("type", type);
		updateValue("top-dir", topDir);
		updateValue("include", getInclude());
		updateValue("only", only);
		updateValue("apply-dir", applyToDir);
		updateValue("apply-file", applyToFile);

		if (patterns != null)
		{
			Pattern o = null;
			for (Iterator<Pattern> i = patterns.iterator(); i.hasNext();)
			{
				o = i.next();
				addSubKey(o);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void postRead()
			throws InvalidValueTypeExpt
	{
		id = getStringValue("id");
		name = getStringValue("name");
		type = getStringValue("type");
		topDir = getStringValue("top-dir");
		setInclude(getBooleanValue("include"));
		only = getBooleanValue("only");
		applyToDir = getBooleanValue("apply-dir");
		applyToFile = getBooleanValue("apply-file");

		// The existing list object is reused when there is one, so a caller holding the list from
		// getPatterns sees the reloaded contents.
		if (patterns != null)
		{
			patterns.clear();
		}
		else
		{
			patterns = new ArrayList<Pattern>();
		}

		Collection collection = null;
		try
		{
			// With no Pattern sub-keys present the lookup throws ElementNotFoundExpt, and the
			// method returns with an empty pattern list.
			collection = (Collection) getSubKeys("com.ixdaria.obx.cxp.cloud.Pattern");
		}
		catch (ElementNotFoundExpt e)
		{
			return;
		}

		if (collection != null)
		{
			Key key = null;
			for (Iterator i = collection.iterator(); i.hasNext();)
			{
				key = (Key) i.next();
				// Sub-keys that are not Pattern objects are skipped; each one kept is added as its
				// copy().
				if (key instanceof Pattern)
				{
					Pattern pattern = ((Pattern) key).copy();
					patterns.add(pattern);
				}
			}
		}
	}

	public void validate()
			throws SettingException
	{
		if (!name.equals("com.ixdaria.obx.cxp.cloud.Filter"))
		{
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.Filter");
		}
	}

	public boolean equals(Object oObj)
	{
		if (oObj == null || !(oObj instanceof Filter))
			return false;

		Filter filter = (Filter) oObj;
		// Strings are compared with StringUtil.isEqual and the pattern lists with
		// BackupSetActions.areListsEqual; matchFullPathOnly takes part as well.
		if (!StringUtil.isEqual(id, filter.id))
			return false;
		else if (!StringUtil.isEqual(name, filter.name))
			return false;
		else if (!StringUtil.isEqual(type, filter.type))
			return false;
		else if (!StringUtil.isEqual(topDir, filter.topDir))
			return false;
		else if (include != filter.include)
			return false;
		else if (only != filter.only)
			return false;
		else if (applyToDir != filter.applyToDir)
			return false;
		else if (applyToFile != filter.applyToFile)
			return false;
		else if (!BackupSetActions.areListsEqual(patterns, filter.patterns))
			return false;
		else if (matchFullPathOnly != filter.matchFullPathOnly)
			return false;
		else
			return true;
	}

	public String toString()
	{
		return new StringBuffer("Filter").append(": ID = ").append(id).append(", Name = ").append(name).append(", Type = ").append(
					type).append(", Top Dir = ").append(topDir).append(", Include = ").append(include).append(", Only = ").append(
					only).append(", Apply To Dir = ").append(applyToDir).append(", Apply To File = ").append(applyToFile).append(
					", Pattern List = [").append(BackupSetActions.listToString(patterns)).append("], Match Pattern Against Full Path Only = ").append(
					matchFullPathOnly).toString();
	}

	public Filter duplicate()
	{
		// copyTo overwrites the new Filter's time-based id, so the duplicate keeps this filter's
		// id.
		return copyTo(new Filter());
	}

	@SuppressWarnings("unchecked")
	protected final Filter copyTo(Filter filter)
	{
		if (filter == null)
			return null;

		filter.setAllowMultiple(isAllowMultiple());
		filter.id = id;
		filter.name = name;
		filter.type = type;
		filter.topDir = topDir;
		filter.include = include;
		filter.only = only;
		filter.applyToDir = applyToDir;
		filter.applyToFile = applyToFile;
		// copyPatterns refills the target's own list when it has one. addAll copies references, so
		// the Pattern objects are shared between the two filters.
		filter.patterns = copyPatterns(patterns, filter.patterns);
		filter.matchFullPathOnly = matchFullPathOnly;
		return filter;
	}

	protected static ArrayList<Pattern> copyPatterns(ArrayList<Pattern> patternsSrc, ArrayList<Pattern> patternsTarget)
	{
		// A null source yields null, which drops any list the target had.
		if (patternsSrc == null)
			return null;

		if (patternsTarget == null)
			patternsTarget = new ArrayList<Pattern>(patternsSrc.size());
		else
			patternsTarget.clear();

		patternsTarget.addAll(patternsSrc);
		return patternsTarget;
	}

	public final int getStatus(File f, boolean bCS)
	{
		final String PatternAllFiles = "*";

		Pattern p = null;

		// case: file or folder whose path equals to top-dir should be included/excluded
		if (f != null && f.equals(new File(topDir)))
		{
			// Only a pattern of exactly "*" decides here: the top directory itself gives 0 for
			// include or 1 for exclude, provided its kind fits applyToFile or applyToDir.
			for (int i = 0; i < patterns.size(); i++)
			{
				p = (Pattern) patterns.get(i);

				if (PatternAllFiles.equals(p.getPattern()))
				{
					if (applyToFile && f.isFile())
						if (include)
							return 0;
						else
							return 1;

					if (applyToDir && f.isDirectory())
						if (include)
							return 0;
						else
							return 1;
				} // end if
			}
		}

		ArrayList<String> filtPaths = null;

		// A top directory of "*" or empty is checked against every drive root from
		// DiskUtil.getDriveLetters.
		if (PatternAllFiles.equals(topDir) || "".equals(topDir))
			filtPaths = DiskUtil.getDriveLetters();
		else
		{
			filtPaths = new ArrayList<String>();
			filtPaths.add(topDir);
		}

		if (f == null)
			return -1;

		int maxStatus = -1; // loop through all possible path
		for (String fp : filtPaths)
		{
			boolean pathMatch;
			// The a:\ and b:\ roots never match, and no path matches when the rule applies to
			// neither files nor folders.
			if (!f.toString().equalsIgnoreCase("a:\\") && !f.toString().equalsIgnoreCase("b:\\")
					&& (this.applyToFile || this.applyToDir))
			{
				if (fp.equals(""))
					pathMatch = true;
				else
				{
					String ph = f.toString(); // full path
					String sp = fp; // filter path

					// When bCS is true both strings are lowercased; isPathUnder still receives f
					// itself together with the lowercased filter path.
					if (bCS)
					{
						ph = ph.toLowerCase();
						sp = fp.toLowerCase();
					}

					// Example: filter path C:\docs and file C:\docs\a\b.txt. Walking up from the
					// file reaches C:\docs, and the parents differ, so the path matches.
					if (sp.length() <= ph.length() && this.isPathUnder(f, sp))
					{
						// when both paths share the same parent, their names must match too
						String filterPathParent = FileUtil.getParentPath(sp);
						String fwdPathParent = FileUtil.getParentPath(ph);

						if (filterPathParent != null && filterPathParent.equals(fwdPathParent))
						{
							String filterPathName = FileUtil.getFileName(sp);
							String fwdPathName = FileUtil.getFileName(ph);
							pathMatch = filterPathName != null && filterPathName.equals(fwdPathName);
						}
						else
							pathMatch = true;
					}
					else
						pathMatch = false;
				}
			}
			else
				pathMatch = false;

			// A rule with neither include nor only leaves maxStatus at -1, so such a rule can only
			// answer through a pattern hit.
			if (pathMatch)
			{
				if (include)
				{
					maxStatus = 2;
				}
				else if (only)
				{
					maxStatus = 2;
				}

				boolean bFile = f.isFile();
				String sFilename = f.getName();
				String sDirName = null;
				File oFile = null;

				// CUSTOM patterns are Java regular expressions that must match the whole string;
				// the first hit returns 0 for include or 1 for exclude.
				if (type.equals("CUSTOM"))
				{
					for (int i = 0; i < patterns.size(); i++)
					{
						p = (Pattern) patterns.get(i);

						PrintoutDebug.log("[Filter.getStatus] RegExp checking.... Pattern='" + p.getPattern() + "'");

						if (this.applyToFile && bFile)
						{
							if (java.util.regex.Pattern.matches(p.getPattern(), sFilename))
								if (include)
									return 0;
								else
									return 1;
							PrintoutDebug.log("[Filter.getStatus] RegExp not matched. Pattern='" + p.getPattern() + "'");
						}

						if (this.applyToDir)
						{
							sDirName = null;

							// 1. check full path match pattern
							sDirName = f.isDirectory() ? f.getAbsolutePath() : f.getParent();

							// For a file, the parent folder's path is tested; a path with no
							// parent skips this test.
							if (sDirName != null && java.util.regex.Pattern.matches(p.getPattern(), sDirName))
								if (include)
									return 0;
								else
									return 1;

							// 2. check folder name match pattern
							if (!matchFullPathOnly)
							{ // skipped when the pattern is matched against the full path only
								oFile = new File(fp);
								sDirName = null;
								File oDir = f;
								// Walks from f upward and stops on reaching the filter path or
								// running out of parents, so only folder names below the top
								// directory are tested; the file itself is skipped by the isFile
								// check.
								while (oDir != null)
								{
									if (!oDir.isFile())
									{
										if (oDir.equals(oFile))
											break;
										sDirName = oDir.getName();
										if (sDirName != null && java.util.regex.Pattern.matches(p.getPattern(), sDirName))
										{
											if (include)
												return 0;
											else
												return 1;
										}
									}
									oDir = oDir.getParentFile();
								} // end while
							}
						}
					} // end for loop
				} // end if custom
				else
				{
					// Other types compare names through matchesName, and the first pattern that
					// hits returns 0 for include or 1 for exclude.
					for (int i = 0; i < patterns.size(); i++)
					{
						p = (Pattern) patterns.get(i);

						String sPtrn = p.getPattern();

						if (this.applyToFile && bFile)
						{
							if (matchesName(sFilename, sPtrn))
							{
								if (debug)
									PrintoutDebug.printDebug("Filter", "getStatus(File, boolean)", "sFilename='" + sFilename
												+ "' sPattern='" + sPtrn + "' ReturnStatus='" + (include ? 0 : 1) + "'");
								if (include)
									return 0;
								else
									return 1;
							}
						}

						if (this.applyToDir)
						{
							sDirName = null;
							// Same upward walk as in the CUSTOM branch, except that
							// matchFullPathOnly is not consulted here.
							oFile = new File(fp);
							File oDir = f;
							while (oDir != null)
							{
								if (!oDir.isFile())
								{
									if (oDir.equals(oFile))
										break;
									sDirName = oDir.getName();
									if (sDirName != null && matchesName(sDirName, sPtrn))
									{
										if (debug)
											PrintoutDebug.printDebug("Filter", "getStatus(File, boolean)", "sDirName='" + sDirName
														+ "' sPattern='" + sPtrn + "' ReturnStatus='" + (include ? 0 : 1) + "'");
										if (include)
											return 0;
										else
											return 1;
									}
								}
								oDir = oDir.getParentFile();
							} // end while
						}
					} // end for loop
				} // end if
			} // end if pathMatch
		} // end for loop filtPaths

		// Reached when no filter path matched, or when the matching rule had neither include nor
		// only and no pattern hit.
		if (maxStatus == -1)
		{
			if (debug)
				PrintoutDebug.printDebug("Filter", "getStatus(File, boolean)", "ReturnStatus='-1'");
			return -1;
		}
		else
		{
			if (debug)
				PrintoutDebug.printDebug("Filter", "getStatus(File, boolean)", "Path='" + f.getPath() + "' isDir="
							+ f.isDirectory() + "' bApply2Dir=" + applyToDir + "' bOnly=" + only + "' bInclude=" + (include ? 1
							: 0) + "' iStatus=" + maxStatus + "'");
			// An unmatched file under an only rule takes the opposite effect (include-only gives
			// 1, exclude-only gives 0); other unmatched files give -1, and folders give maxStatus.
			// Example: an include-only START_WITH "report" rule on C:\docs, applying to files
			// only, returns 0 for C:\docs\report1.txt earlier, 1 for C:\docs\notes.txt and 2 for
			// the folder C:\docs\sub.
			if (!f.isDirectory() || applyToDir)
			{
				if (f.isFile())
				{
					if (only)
					{
						if (include)
							return 1;
						else
							return 0;
					}
					return -1;
				}
			}
			return maxStatus;
		} // end if (maxStatus == -1)
	} // end of getStatus()

	private boolean matchesName(String str, String pattern)
	{
		final String ALL = "*";

		// A lone "*" matches anything. On Windows both sides are lowercased, so matching ignores
		// case there.
		if (ALL.equals(pattern))
			return true;

		// Case-inSensitive handling
		if (Environment.isWindows)
		{
			pattern = pattern.toLowerCase();
			str = str.toLowerCase();
		}

		// START_WITH tests a prefix taken from the pattern through trimTrailing with "*", END_WITH
		// tests a suffix through trimLeading, and CONTAIN tests a substring through both; any
		// other type never matches.
		if (type.equals("START_WITH"))
		{
			return str.startsWith(StringUtil.trimTrailing(pattern, ALL));
		}

		else if (type.equals("END_WITH"))
		{
			return str.endsWith(StringUtil.trimLeading(pattern, ALL));
		}

		else if (type.equals("CONTAIN"))
		{
			String temp1 = StringUtil.trimTrailing(pattern, ALL);
			String temp2 = StringUtil.trimLeading(temp1, ALL);
			return str.indexOf(temp2) != -1;
		}
		else
			return false;
	}

	public static int getStatus(ArrayList filts, File f)
	{
		// Case handling follows Environment.isWindows.
		return getStatus(filts, f, Environment.isWindows);
	}

	public static int getStatus(ArrayList filts, File f, boolean bCS)
	{
		Filter filt = null;
		int maxStatus = -1;
		int maxLength = -1;
		// A null list leaves the answer at -1.
		for (int i = 0; filts != null && i < filts.size(); i++)
		{
			filt = (Filter) filts.get(i);
			int iStatus = filt.getStatus(f, bCS);

			if (debug)
				PrintoutDebug.printDebug("Filter", "getStatus(ArrayList, File, boolean)", "Path='" + f.getPath() + "' Filter='"
							+ filt.toString() + "' TopDir='" + filt.topDir + "' iStatus='" + iStatus + "'");

			int iLength = filt.topDir.length();
			if (iStatus != -1)
			{
				// Status 2 is kept only while no rule has given 0 or 1. A 0 or 1 replaces the
				// answer only when its rule's topDir is strictly longer, so the most specific top
				// directory wins and ties keep the earlier rule. Example: an include rule on C:\
				// (length 3), then an exclude rule on C:\docs\tmp (length 11), gives 1.
				if (iStatus == 2 && maxStatus != 0 && maxStatus != 1)
				{
					maxStatus = 2;
				}
				else if (iStatus == 0 && maxLength < iLength)
				{
					maxLength = iLength;
					maxStatus = 0;
				}
				else if (iStatus == 1 && maxLength < iLength)
				{
					maxLength = iLength;
					maxStatus = 1;
				}
			}
		}

		if (debug)
			PrintoutDebug.printDebug("Filter", "getStatus(ArrayList, File, boolean)", "Path='" + f.getPath()
						+ "' ReturnStatus='" + maxStatus + "'");

		return maxStatus;
	}

	public static boolean isIncluded(ArrayList oliveFilters, String sPath)
	{
		return isIncludedPath(oliveFilters, new File(sPath));
	}

	private static boolean isIncludedPath(ArrayList oliveFilters, File oPath)
	{
		Filter oFilter = null;
		boolean include = false;

		// Returns true at the first rule that includes the path; an empty list gives false.
		for (int i = 0; i < oliveFilters.size(); i++)
		{
			oFilter = (Filter) oliveFilters.get(i);

			String sPath = oPath.getAbsolutePath();

			// the drive roots a:\ and b:\ are never included
			if (Environment.isWindows && sPath.length() == 3 && sPath.toCharArray()[1] == ':'
					&& sPath.toCharArray()[2] == '\\'
					&& (sPath.toCharArray()[0] == 'a' || sPath.toCharArray()[0] == 'A'
							|| sPath.toCharArray()[0] == 'b' || sPath.toCharArray()[0] == 'B'))
			{
				include = false;
			}
			else if (oPath.isFile() == false)
			{
				String sTopDir;

				if (Environment.isWindows)
				{
					sPath = sPath.toLowerCase();
					sTopDir = oFilter.topDir.toLowerCase();
				}
				else
					sTopDir = oFilter.topDir;

				// Prefixes are tested in both directions, so a folder inside the top directory
				// counts, and so does an ancestor of it such as C:\docs for a rule on
				// C:\docs\work, when the rule is include or only. Files always count as not
				// included.
				if ((sPath.startsWith(sTopDir) || sTopDir.startsWith(sPath))
						&& (oFilter.include || oFilter.only))
					include = true;
				else
					include = false;
			}
			else
				include = false;

			if (include == true)
			{
				return include;
			}

		}

		return include;
	}

	public static String uniqueName(ArrayList filts, String name)
	{
		// Collects the existing names, then tries name+0, name+1 and so on, returning the first
		// free one. Example: "Filter" with "Filter0" and "Filter1" taken gives "Filter2"; the bare
		// name is never returned.
		HashMap map = new HashMap(filts.size());
		for (int i = 0; i < filts.size(); i++)
		{
			Filter filt = (Filter) filts.get(i);
			map.put(filt.name, "");
		}
		int i = 0;
		while (true)
		{
			String name2 = name + i;
			if (!map.containsKey(name2))
				return name2;
			i++;
		}
	}

	private boolean isPathUnder(File f, String fdir)
	{
		// True when f or one of its ancestors equals fdir. The comparison ignores case on Windows
		// and on case-insensitive systems and is exact elsewhere; a null fdir gives false.
		while (f != null)
		{
			if (fdir == null)
				break;
			String fp = f.getPath();

			if (Environment.isWindows)
			{
				// a drive root such as "C:\" also matches "C:"
				if (fp.equalsIgnoreCase(fdir))
				{
					return true;
				}
				else if (f.getAbsolutePath().length() == 3 && f.getAbsolutePath().charAt(1) == ':'
						&& f.getAbsolutePath().charAt(2) == '\\' && fdir.length() == 2 && fdir.charAt(1) == ':')
				{
					// Here f is a drive root such as "C:\" and fdir a bare drive such as "C:".
					// fdir is compared with the separator appended, and the walk stops because a
					// root has no parent left to try.
					return fp.equalsIgnoreCase(fdir + File.separator);
				}
			}
			else if (Environment.isCaseInsensitive)
			{
				if (fp.equalsIgnoreCase(fdir))
					return true;
			}
			else
			{
				if (fp.equals(fdir))
					return true;
			}

			f = f.getParentFile();
		}
		return false;
	}

	public Object clone()
	{
		// Cloning goes through duplicate, so the clone shares its Pattern objects with this
		// filter.
		return duplicate();
	}
}
