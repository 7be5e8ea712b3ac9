/*
 * Maps a boolean to the display words "Enabled" or "Disabled".
 */
package com.alrero.backup;

import com.ixdaria.afc.util.StringUtil;

public final class StatusText extends StringUtil
{
	public static String toEnabledText(boolean pEnabled)
	{
		if(pEnabled)
		{
			return "Enabled";
		}
		else
		{
			return "Disabled";
		}
	}
}
