package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseTermsConditions;

import java.io.InputStream;

/**
 * A parser to parse a response of the TermsConditions action
 */
public class ResponseTermsConditionsParser extends AbstractShopRespParser
{
	public final ResponseTermsConditions parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponseTermsConditions) super.parseKey(in, requestKey);
	}
}
