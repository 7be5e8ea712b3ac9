package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopReqParser;

/**
 * A parser to parse a request for the delivery status
 * 
 * 
 */
public class RequestDeliveryStatusParser extends AbstractShopReqParser
{
}
