package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponsePaymentMethod;

import java.io.InputStream;

/**
 * A parser to parse a response of the PaymentMethod action
 */
public class ResponsePaymentMethodParser extends AbstractShopRespParser
{
	public final ResponsePaymentMethod parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponsePaymentMethod) super.parseKey(in, requestKey);
	}
}
