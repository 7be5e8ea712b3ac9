/*
 * A configuration key holding one pattern string under the value name "pattern". The constructor
 * turns on allow-multiple so that several Pattern keys can sit side by side. preWrite clears the
 * key's values before writing the pattern, postRead reads it back, and copy builds a new instance
 * carrying the pattern and the allow-multiple flag.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public class Pattern
	extends Key
{
	private String pattern;

	public Pattern()
	{
		this("");
	}

	public Pattern(String pattern)
	{
		super("com.ixdaria.obx.cxp.cloud.Pattern");
		
		setAllowMultiple(true);
		
		this.pattern = pattern;
	}

	public final String getPattern()
	{
		return pattern;
	}

	public final void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	protected void preWrite()
	{
		// After clearValues, the only value written is the pattern.
		this.clearValues();

		updateValue("pattern", pattern);
	}

	protected void postRead()
		throws SettingException.InvalidValueTypeExpt
	{
		pattern = getStringValue("pattern");
	}

	public void validate()
		throws SettingException
	{
		String namespace = this.getKeyName();
		// Valid only when the key name equals this class's qualified name.
		if (!namespace.equals("com.ixdaria.obx.cxp.cloud.Pattern"))
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.Pattern");
	}

	public boolean equals(Object obj)
	{
		// Only the pattern string is compared; the allow-multiple flag and superclass state do not
		// affect equality.
		if (obj == null || !(obj instanceof Pattern)) return false;

		Pattern key = (Pattern) obj;

		if (!StringUtil.isEqual(pattern, key.pattern)) return false;

		return true;
	}

	public String toString()
	{
		return new StringBuffer("Pattern: Pattern = ").append(pattern).toString();
	}

	public final Pattern copy()
	{
		Pattern key = new Pattern();
		if (key == null)
			return this.copy();
		else
		{
			// The flag is copied as well, since a later setAllowMultiple on the source would
			// otherwise differ from the copy's constructor default.
			key.setAllowMultiple(this.isAllowMultiple());

			key.pattern = this.pattern;

			return key;
		}
	}

	public Object clone()
	{
		return this.copy();
	}
}
