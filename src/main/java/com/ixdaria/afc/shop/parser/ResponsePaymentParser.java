package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponsePayment;

import java.io.InputStream;

/**
 * A parser to parse a response of the Payment action
 */
public class ResponsePaymentParser extends AbstractShopRespParser
{
	public final ResponsePayment parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponsePayment) super.parseKey(in, requestKey);
	}
}
