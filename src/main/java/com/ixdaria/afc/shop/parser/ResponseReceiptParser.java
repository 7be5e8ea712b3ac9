package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseReceipt;

import java.io.InputStream;

/**
 * A parser to parse a response of the Receipt action
 */
public class ResponseReceiptParser extends AbstractShopRespParser
{
	public final ResponseReceipt parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponseReceipt) super.parseKey(in, requestKey);
	}
}
