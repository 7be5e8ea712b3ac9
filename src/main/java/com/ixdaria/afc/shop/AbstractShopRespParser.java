package com.ixdaria.afc.shop;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.Setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Reads a shop response: the page comes as Base64 of its XML, the form the requests are sent in
 * (AbstractShopReqParser). The result is the first page read, or null when none can be read.
 */
public abstract class AbstractShopRespParser extends Setting
{
	/**
	 * requestKey is the key sent with the request; the response page is matched to its request by
	 * the random number it echoes (see getFraudproofRandomNumber), not by this key.
	 */
	public Key parseKey(InputStream in, byte[] requestKey)
	{
		try
		{
			setKey(new ArrayList());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int read;
			while ((read = in.read(buf)) > 0)
			{
				bos.write(buf, 0, read);
			}
			byte[] xml = Base64.getMimeDecoder().decode(bos.toByteArray());
			read(new ByteArrayInputStream(xml));
			for (Object key : getKeys())
			{
				if (key != null)
					return (Key) key;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A failed write is printed, not thrown.
	 */
	public void write(OutputStream out)
	{
		try
		{
			super.write(out);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
