package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseOrder;

import java.io.InputStream;

/**
 * A parser to parse a response of the Order action
 */
public class ResponseOrderParser extends AbstractShopRespParser
{
	public final ResponseOrder parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponseOrder) super.parseKey(in, requestKey);
	}
}
