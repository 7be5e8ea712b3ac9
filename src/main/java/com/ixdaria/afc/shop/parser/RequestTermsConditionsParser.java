package com.ixdaria.afc.shop.parser;

import com.ixdaria.afc.shop.AbstractShopReqParser;

/**
 * A parser to parse a request for the terms and conditions
 * 
 * 
 */
public class RequestTermsConditionsParser extends AbstractShopReqParser
{
}
