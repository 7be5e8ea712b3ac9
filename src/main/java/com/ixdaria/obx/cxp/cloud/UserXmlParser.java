package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Setting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a profile file: the settings XML whose root key is a User.
 */
public final class UserXmlParser
{
	private UserXmlParser()
	{
	}

	/**
	 * Returns the first User root key of the settings read from input.
	 *
	 * @throws IOException if the input cannot be read or holds no User
	 */
	public static User parse(InputStream input) throws IOException
	{
		Setting setting = new Setting();
		setting.read(input);

		for (Iterator it = setting.getKeys().iterator(); it.hasNext();)
		{
			Object key = it.next();
			if (key instanceof User)
			{
				return (User) key;
			}
		}
		throw new IOException("[UserXmlParser.parse] No user settings found");
	}
}
