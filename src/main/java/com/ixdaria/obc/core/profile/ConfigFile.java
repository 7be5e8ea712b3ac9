/*
 * Holds string settings in a map, taken either from fixed defaults with a given product name or
 * from a file of key=value lines. If loading the file throws, the constructor falls back to the
 * same defaults with product name "cbh"; those defaults overwrite their keys but leave any entries
 * read before the failure. The getters read from the map, and the two flag getters treat a missing
 * key as true.
 */
package com.ixdaria.obc.core.profile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class ConfigFile
{
	private File configFile = null;
	private HashMap properties = new HashMap();

	public ConfigFile(String productName)
	{
		this.properties.put("app.system.conf.language", "en");
		this.properties.put("app.system.ui.vm.opt.xms", "32");
		this.properties.put("app.system.ui.vm.opt.xmx", "384");
		this.properties.put("app.system.common.format.datetime.hourinday", "true");
		this.properties.put("app.system.product.name", productName);
	}

	/**
	 * A file that loads without error gets no defaults, so keys it leaves out read as null from
	 * getProperty.
	 */
	public ConfigFile(File file)
	{
		this.configFile = file;
		properties = new HashMap();

		try
		{
			loadFile();
			return;
		}
		catch (Exception ex)
		{
			// fall back to the default settings below
		}
		properties.put("app.system.conf.language", "en");
		properties.put("app.system.ui.vm.opt.xms", "32");
		properties.put("app.system.ui.vm.opt.xmx", "384");
		properties.put("app.system.common.format.datetime.hourinday", "true");
		properties.put("app.system.product.name", "cbh");
	}

	public final String getProperty(String attributeName)
	{
		return (String) properties.get(attributeName);
	}

	private void loadFile() throws IOException
	{
		if (configFile == null || !configFile.exists())
		{
			// A missing file ends here with an IOException, which the constructor catches before
			// applying the defaults.
			throw new IOException("File \"" + configFile.getName() + "\" does not exist.");
		}

		FileInputStream ins = new FileInputStream(configFile);
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(ins));
			try
			{
				String tmpStr;
				while ((tmpStr = br.readLine()) != null)
				{
					// Each line is split at its first '=', so "a=b=c" gives key "a" and value
					// "b=c". A line without '=', including a blank line, stops the whole load with
					// an IOException.
					int idx = tmpStr.indexOf("=");
					String key = "";
					String value = "";
					if (idx == -1)
					{
						throw new IOException("[ConfigFile.readAttrib] Character '=' not found ");
					}
					key = tmpStr.substring(0, idx);
					value = tmpStr.substring(idx + 1);
					try
					{
						putAttrib(key, value);
					}
					catch (Exception e)
					{
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		finally
		{
			ins.close();
		}
	}

	public final String getProductName()
	{
		return getProperty("app.system.product.name");
	}

	public final boolean isHourInDay()
	{
		// Uses the default value "true" if the key is absent, which can happen when a loaded file
		// leaves it out.
		String tmpStr = getProperty("app.system.common.format.datetime.hourinday");
		// The value is lowercased before comparing, so "TRUE" gives true while "yes" or "1" gives
		// false.
		return tmpStr == null || "true".equals(tmpStr.toLowerCase());
	}

	/**
	 * Log lines carry a timestamp unless "app.system.common.format.datetime.timestamp" is "false".
	 */
	public final boolean isTimestampEnabled()
	{
		return !"false".equalsIgnoreCase(getProperty("app.system.common.format.datetime.timestamp"));
	}

	private void putAttrib(String attribute, String attributeValue) throws IOException
	{
		if (attribute == null)
		{
			throw new IOException("[ConfigFile.readAttrib] Attribute is null.");
		}
		this.properties.put(attribute, attributeValue);
	}
}
