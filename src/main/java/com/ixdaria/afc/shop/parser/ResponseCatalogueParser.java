package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseCatalogue;

import java.io.InputStream;

/**
 * A parser to parse a response of the Catalogue action
 */
public class ResponseCatalogueParser extends AbstractShopRespParser
{
	public final ResponseCatalogue parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponseCatalogue) super.parseKey(in, requestKey);
	}
}
