package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseInvoice;

import java.io.InputStream;

/**
 * A parser to parse a response of the Invoice action
 */
public class ResponseInvoiceParser extends AbstractShopRespParser
{
	public final ResponseInvoice parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponseInvoice) super.parseKey(in, requestKey);
	}
}
