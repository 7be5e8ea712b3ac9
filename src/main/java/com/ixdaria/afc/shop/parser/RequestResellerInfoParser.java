package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopReqParser;

/**
 * A parser to parse reseller info request
 * 
 * 
 */
public class RequestResellerInfoParser extends AbstractShopReqParser
{
}
