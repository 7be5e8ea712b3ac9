/*
 * A currency response with no fields of its own. Its constructors hand the fixed key name, and
 * optionally status, message, rand and time, to AbstractShopRespApi, and validate accepts only
 * that key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

public class ResponseCurrency extends AbstractShopRespApi
{
    public ResponseCurrency()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCurrency");
	}

    public ResponseCurrency(String status, String message, long rand, long time)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCurrency", status, message, rand, time);
	}

	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseCurrency"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseCurrency");
	}
}
