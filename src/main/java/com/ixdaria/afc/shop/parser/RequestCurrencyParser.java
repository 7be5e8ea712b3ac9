package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopReqParser;

/**
 * A parser to parse a request for a list of currencies.
 * 
 * 
 */
public class RequestCurrencyParser extends AbstractShopReqParser
{

}
