/*
 * Describes one computer under its own namespace, using CompInfo's host, OS, motherboard, disk and
 * address fields, with ModuleUsageItem entries attached as sub keys. getUsageItems returns an
 * empty list when none were added, so callers need not catch the lookup failure. validate checks
 * the key name.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException.ElementNotFoundExpt;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseExceededCompInfo extends CompInfo
{
	public ResponseExceededCompInfo()
	{ super("com.ixdaria.afc.lic.bean.ResponseExceededCompInfo"); }

	public ResponseExceededCompInfo(String hostname, String os, String motherboardUUID, String harddiskUUID, String inetAddress)
	{ super("com.ixdaria.afc.lic.bean.ResponseExceededCompInfo", hostname, os, motherboardUUID, harddiskUUID, inetAddress); }

	public final void addUsageItem(ModuleUsageItem aModuleUsageItem)
	{
		addSubKey(aModuleUsageItem);
	}

	public final Collection getUsageItems()
	{
		Collection c = null;
		try
		{
			c = getSubKeys("com.ixdaria.afc.lic.bean.ModuleUsageItem");
		}
		catch(ElementNotFoundExpt e)
		{
			// A new empty list is returned each time and nothing is stored in the key.
			c = new ArrayList();
		}
		return c;
	}

	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		if (!namespace.equals("com.ixdaria.afc.lic.bean.ResponseExceededCompInfo"))
		{ throw new SettingException("Namespace must be com.ixdaria.afc.lic.bean.ResponseExceededCompInfo"); }
	}
}
