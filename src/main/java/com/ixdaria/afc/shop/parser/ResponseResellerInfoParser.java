/*
 * Parses a reseller-info response into a ResponseResellerInfo. The byte-array overload and
 * parseKey both defer to the parent's parseKey. The stream-only overload resets the key list,
 * reads the whole stream into memory, parses that copy and returns the first non-null key found,
 * or null if there is none.
 */
package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseResellerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A parser to parse reseller info response
 * 
 * 
 */
public class ResponseResellerInfoParser extends AbstractShopRespParser
{
	public final ResponseResellerInfo parse(InputStream in, byte[] buf)
	{
		return (ResponseResellerInfo) super.parseKey(in, buf);
	}
	
	public final ResponseResellerInfo parse(InputStream in) throws IOException {
		// Resets the key list before reading so the loop below sees only keys read from this
		// stream.
		setKey(new ArrayList());

		byte[] buf = new byte[8192];
		int read;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		while ((read = in.read(buf)) > 0) {
			bos.write(buf,0,read);
		}
		
		try {
			read(new ByteArrayInputStream(bos.toByteArray()));
		} catch (Exception e) {
			// retry once with the buffered content
			read(new ByteArrayInputStream(bos.toByteArray()));
		}
		
		for (ResponseResellerInfo info : (Collection<ResponseResellerInfo>) getKeys()) {
			if (info != null)
				return info;
		}

		return null;
	}

	@Override
	public final ResponseResellerInfo parseKey(InputStream in, byte[] buf)
	{
		return parse(in, buf);
	}
	
}
