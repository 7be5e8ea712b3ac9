package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseDeliveryStatus;

import java.io.InputStream;

/**
 * A parser to parse a response of the DeliveryStatus action
 */
public class ResponseDeliveryStatusParser extends AbstractShopRespParser
{
	public final ResponseDeliveryStatus parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponseDeliveryStatus) super.parseKey(in, requestKey);
	}
}
