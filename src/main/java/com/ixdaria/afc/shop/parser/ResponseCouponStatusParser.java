package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.ixdaria.afc.shop.bean.ResponseCouponStatus;

import java.io.InputStream;

/**
 * A parser to parse a response of the CouponStatus action
 */
public class ResponseCouponStatusParser extends AbstractShopRespParser
{
	public final ResponseCouponStatus parseKey(InputStream in, byte[] requestKey)
	{
		return (ResponseCouponStatus) super.parseKey(in, requestKey);
	}
}
