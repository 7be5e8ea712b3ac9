/*
 * Response listing the available payment methods and countries, both held as child records and
 * looked up by class name. It has no fields beyond those of AbstractShopRespApi, so the inherited
 * preWrite and postRead handle its values. Each getter maps a missing child set to a new empty
 * list.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.ArrayList;
import java.util.Collection;

public class ResponsePaymentMethod extends AbstractShopRespApi
{
	public ResponsePaymentMethod()
	{
		super("com.ixdaria.afc.shop.bean.ResponsePaymentMethod");
	}

	public ResponsePaymentMethod(String rn, String api, long fraudproofTimestamp, long resultCode)
	{
		super("com.ixdaria.afc.shop.bean.ResponsePaymentMethod", rn, api, fraudproofTimestamp, resultCode);
	}

	/**
	 * Children are ResponsePaymentMethodItem records; an ElementNotFoundExpt from getSubKeys
	 * becomes an empty ArrayList.
	 */
	public final Collection getPaymentMethodItems()
	{
		try
		{
            return getSubKeys("com.ixdaria.afc.shop.bean.ResponsePaymentMethodItem");
		}
		catch(SettingRuntimeException.ElementNotFoundExpt e)
		{
			return new ArrayList();
		}
	}

	/**
	 * Same lookup as getPaymentMethodItems but for ResponseCountry children. The two collections
	 * are independent, so either may be empty while the other is not.
	 */
	public final Collection getCountries()
    {
        try
        {
            return getSubKeys("com.ixdaria.afc.shop.bean.ResponseCountry");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            return new ArrayList();
        }
    }

	@Override
	public void validate() throws SettingException
	{
		// The key name must equal the string both constructors pass to super.
		String s = getKeyName();

		if(!s.equals("com.ixdaria.afc.shop.bean.ResponsePaymentMethod"))
		{
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponsePaymentMethod");
		}
	}
}
