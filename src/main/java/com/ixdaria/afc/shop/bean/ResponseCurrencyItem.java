/*
 * Holds one currency entry as a key with a currency code and a label. There are no getters, so the
 * two strings are reachable only as named values: preWrite clears the values and writes
 * currency-code and label, and postRead reads them back into the fields.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

public class ResponseCurrencyItem extends Key implements ShpConstant
{
	private String b_currency_code;
	private String b_label;

	public ResponseCurrencyItem()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCurrencyItem");
	}

	public ResponseCurrencyItem(String currencyCode, String label)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCurrencyItem");

		b_currency_code = currencyCode;
		b_label = label;
	}

 	protected void preWrite()
	{
		// Only these two value names are written, so any other value name is not set by this
		// class.
		clearValues();
		updateValue("currency-code", b_currency_code);
		updateValue("label", b_label);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		b_currency_code = getStringValue("currency-code");
		b_label = getStringValue("label");
	}

 	/**
 	 * Throws SettingException unless the key name is exactly the ResponseCurrencyItem class name.
 	 */
 	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseCurrencyItem"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseCurrencyItem");
	}
}
