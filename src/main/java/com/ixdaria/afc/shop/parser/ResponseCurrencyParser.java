package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseCurrency;

import java.io.InputStream;

/**
 * A parser to parse a response of the Currency action
 */
public class ResponseCurrencyParser extends AbstractShopRespParser
{
	public final ResponseCurrency parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponseCurrency) super.parseKey(in, requestKey);
	}
}
