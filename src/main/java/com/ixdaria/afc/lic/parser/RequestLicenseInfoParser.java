/*
 * Adds nothing to the inherited shop request parser; all behavior comes from
 * AbstractShopReqParser.
 */
package com.ixdaria.afc.lic.parser;

import com.ixdaria.afc.shop.AbstractShopReqParser;

public class RequestLicenseInfoParser extends AbstractShopReqParser
{
}
