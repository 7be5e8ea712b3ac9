/*
 * Describes one country entry: a country code string, a display label, a boolean for whether it
 * has states, and a postal code format string, plus child state keys. preWrite clears the values
 * and writes the four fields, and postRead reads them back, using the boolean accessor for
 * has-state. getStates fetches the child ResponseState keys on each call.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.ShpConstant;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseCountry extends Key implements ShpConstant
{
	private String b_company_country;
	private String b_label;
	/**
	 * The only non-string field here; it is written with a boolean updateValue and read back
	 * through getBooleanValue, so a stored value of another type makes postRead throw
	 * InvalidValueTypeExpt.
	 */
	private boolean b_has_state;
	private String b_postal_code_format;

    public ResponseCountry()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCountry");
	}

    public ResponseCountry(String companyCountry, String label, boolean hasState, String postalCodeFormat)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCountry");

		b_company_country = companyCountry;
		b_label = label;
		b_has_state = hasState;
		b_postal_code_format = postalCodeFormat;
	}

    public final String getCompanyCountry()
    {
        return b_company_country;
    }

    public final String getCountryLabel()
    {
        return b_label;
    }

	public final boolean hasState()
	{
		return b_has_state;
	}

	public final String getPostalCodeFormat()
	{
		return b_postal_code_format;
	}

    /**
     * Returns an empty ArrayList when the lookup reports no ResponseState element, so a country
     * with hasState false can still be iterated safely.
     */
    public final Collection getStates()
    {
		try
		{
			return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponseState");
		}
		catch(SettingRuntimeException.ElementNotFoundExpt snfe)
		{
			return (Collection)new ArrayList();
		}
    }

	protected void preWrite()
	{
		// clearValues runs before the four updates, so this key's values are rebuilt from the
		// fields alone on each write.
		clearValues();
		updateValue("company-country", b_company_country);
		updateValue("label", b_label);
		updateValue("has-state", b_has_state);
		updateValue("postal-code-format", b_postal_code_format);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		b_company_country = getStringValue("company-country");
		b_label = getStringValue("label");
		b_has_state = getBooleanValue("has-state");
		b_postal_code_format = getStringValue("postal-code-format");
	}

	/**
	 * Checks only the key name, e.g. a key named after ResponseState throws SettingException; the
	 * fields themselves are not checked.
	 */
	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseCountry"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseCountry");
	}
}
