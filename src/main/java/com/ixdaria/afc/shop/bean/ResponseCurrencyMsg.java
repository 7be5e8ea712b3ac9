/*
 * A key under the fixed ResponseCurrencyMsg name, with no fields or checks of its own.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.shop.ShpConstant;

public class ResponseCurrencyMsg extends Key implements ShpConstant
{
	public ResponseCurrencyMsg()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCurrencyMsg");
	}
}
