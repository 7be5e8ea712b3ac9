/*
 * Reads and writes a ResponseLicenseUsage through the inherited shop response parser. readUsage
 * buffers the whole stream, parses it and returns the first non-null key. writeUsage makes the
 * usage the only root key, serializes it into memory and then copies it to the output. The
 * parseKey override routes through parseUsage, which calls the superclass explicitly, so the two
 * do not recurse.
 */
package com.ixdaria.afc.lic.parser;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.lic.bean.ResponseLicenseUsage;
import com.ixdaria.afc.shop.AbstractShopRespParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class ResponseLicenseUsageParser extends AbstractShopRespParser
{
	public final ResponseLicenseUsage parseUsage(InputStream in, byte[] encryptKey)
	{
		return (ResponseLicenseUsage)super.parseKey(in, encryptKey);
	}
	
	public final ResponseLicenseUsage readUsage(InputStream in) throws IOException
	{
		// Resets the key list so keys from an earlier call are not returned.
		setKey(new ArrayList());
		
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read;
		
		while ((read = in.read(buffer)) > 0)
		{
			baos.write(buffer, 0, read);
		}
		
		try
		{
			// A failed parse is retried once on a fresh stream over the same bytes; if the second
			// attempt fails, its exception reaches the caller.
			super.read(new ByteArrayInputStream(baos.toByteArray()));
		}
		catch (Exception e)
		{
			super.read(new ByteArrayInputStream(baos.toByteArray()));
		}
		
		for (ResponseLicenseUsage usage : (Collection<ResponseLicenseUsage>)getKeys())
		{
			if (usage != null)
			{
				return usage;
			}
		}
		
		return null;
	}
	
	public final void writeUsage(OutputStream out, ResponseLicenseUsage usage)
	{
		// Resets the key list so only this usage is written.
		setKey(new ArrayList());
		addRootKey(usage);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		super.write(baos);
		
		try
		{
			out.write(baos.toByteArray());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public final Key parseKey(InputStream in, byte[] encryptKey)
	{
		return parseUsage(in, encryptKey);
	}
}
