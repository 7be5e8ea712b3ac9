package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopReqParser;

/**
 * A parser to parse a request for the payment method
 * 
 * 
 */
public class RequestPaymentMethodParser extends AbstractShopReqParser
{
}
