package com.ixdaria.afc.shop;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.Setting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Writes a shop request for sending: the request page as XML, in Base64 so that it travels as one
 * form field.
 */
public abstract class AbstractShopReqParser extends Setting
{
	public void writeEncoded(OutputStream out, Key request) throws IOException
	{
		setKey(new ArrayList());
		addRootKey(request);
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		write(xml);
		out.write(Base64.getEncoder().encode(xml.toByteArray()));
	}
}
