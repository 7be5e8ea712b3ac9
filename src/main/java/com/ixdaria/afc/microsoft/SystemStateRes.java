/*
 * Supplies the localized text for one message key, the notice that system state backup works only
 * on certain Windows releases; getContents hands this key-text table to the LocalizedResources
 * base.
 */
package com.ixdaria.afc.microsoft;

import com.alrero.backup.LocalizedResources;

import java.util.Locale;

public class SystemStateRes extends LocalizedResources
{
    public static final String UNSUPPORTED_MESSAGE_KEY = nextSeq();

	private static Object[][] CONTENTS = {
	    {
	            UNSUPPORTED_MESSAGE_KEY,
	            "System State Backup is only supported on Windows XP/2000/2003"
	    }
	};

	public Object[][] getContents()
	{
		return CONTENTS;
	}

	public SystemStateRes(){}

	public SystemStateRes(Locale loc)
	{
		super(loc);
	}
}
