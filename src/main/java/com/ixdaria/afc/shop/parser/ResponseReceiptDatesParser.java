package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseReceiptDates;

import java.io.InputStream;

/**
 * A parser to parse a response of the ReceiptDates action
 */
public class ResponseReceiptDatesParser extends AbstractShopRespParser
{
	public final ResponseReceiptDates parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponseReceiptDates) super.parseKey(in, requestKey);
	}
}
