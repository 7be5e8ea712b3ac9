package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopReqParser;

/**
 * A parser to parse a receipt dates request
 * 
 * 
 */
public class RequestReceiptDatesParser extends AbstractShopReqParser
{
}
