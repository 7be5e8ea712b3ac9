package com.ixdaria.afc.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of the numbered parts of a split file: the base name followed by "." and a number of at
 * least three digits, e.g. "C_VOL.spf.002".
 */
public final class FileNameParser
{
	private static final Pattern PART_NAME = Pattern.compile("^(.*)\\.(\\d{3,})$");

	private String baseName;

	public FileNameParser()
	{
	}

	/**
	 * The part number of a numbered name, or null when the name has none.
	 */
	public static String match(String sName)
	{
		Matcher m = PART_NAME.matcher(sName);
		return m.matches() ? m.group(2) : null;
	}

	/**
	 * The suffix of part number lNumber, e.g. 2 gives ".002".
	 */
	public String format(long lNumber)
	{
		StringBuffer sb = new StringBuffer(String.valueOf(lNumber));
		while (sb.length() < 3)
		{
			sb.insert(0, '0');
		}
		return sb.insert(0, '.').toString();
	}

	/**
	 * The name without its part number; a name without a number is all base name.
	 */
	public FileNameParser parse(String sName)
	{
		FileNameParser parsed = new FileNameParser();
		Matcher m = PART_NAME.matcher(sName);
		parsed.baseName = m.matches() ? m.group(1) : sName;
		return parsed;
	}

	public String getBaseName()
	{
		return baseName;
	}
}
