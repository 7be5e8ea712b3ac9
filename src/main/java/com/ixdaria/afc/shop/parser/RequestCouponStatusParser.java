package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopReqParser;

/**
 * A parser to parse a request for the status of a coupon
 * 
 */
public class RequestCouponStatusParser extends AbstractShopReqParser
{
}
