/*
 * Describes a company as a key with five strings: name, address, city, country and phone. The full
 * constructor sets them directly. preWrite writes them under company-prefixed value names, and
 * postRead reads those same names back. validate accepts only the ResponseCompany class name as
 * the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

public class ResponseCompany extends Key implements ShpConstant
{
	private String b_company_name;
	private String b_company_address;
	private String b_company_city;
	private String b_company_country;
	private String b_company_phone;

	public ResponseCompany()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCompany");
	}

	/**
	 * The argument becomes the key name passed to Key rather than the company name; b_company_name
	 * stays null, and validate throws for any name other than the class name.
	 */
	public ResponseCompany(String name)
	{
		super(name);
	}

	public ResponseCompany(String name, String address, String city, String country, String phone)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCompany");

		b_company_name = name;
		b_company_address = address;
		b_company_city = city;
		b_company_country = country;
		b_company_phone = phone;
	}

	public final String getCompanyName()
	{
		return b_company_name;
	}

	public final String getCompanyAddress()
	{
		return b_company_address;
	}

	public final String getCompanyCity()
	{
		return b_company_city;
	}

	public final String getCompanyCountry()
	{
		return b_company_country;
	}

	public final String getCompanyPhone()
	{
		return b_company_phone;
	}

	protected void preWrite()
	{
		// Each value name carries the company- prefix, including company-name, so these do not
		// share names with the plain name or address values of ResponseClientContact.
		updateValue("company-name", b_company_name);
		updateValue("company-address", b_company_address);
		updateValue("company-city", b_company_city);
		updateValue("company-country", b_company_country);
		updateValue("company-phone", b_company_phone);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// The names read here must match those written in preWrite one for one; renaming one side
		// alone would leave that field null after a read.
		b_company_name = getStringValue("company-name");
		b_company_address = getStringValue("company-address");
		b_company_city = getStringValue("company-city");
		b_company_country = getStringValue("company-country");
		b_company_phone = getStringValue("company-phone");
	}

	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseCompany"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseCompany");
	}
}
