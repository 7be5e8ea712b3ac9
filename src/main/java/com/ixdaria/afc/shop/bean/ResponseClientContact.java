/*
 * Represents one client contact as a key with four string fields: name, company name, address and
 * email. preWrite calls clearValues and then writes the four fields under hyphenated names.
 * postRead reads the same four names back into the fields, and validate accepts only the fixed
 * class key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

public class ResponseClientContact extends Key implements ShpConstant
{
	private String b_name;
	private String b_company_name;
	private String b_address;
	private String b_email;

	public ResponseClientContact()
	{
		super("com.ixdaria.afc.shop.bean.ResponseClientContact");
	}

	/**
	 * The argument goes to Key as the key name, not into b_name, which stays null; validate then
	 * throws unless that name equals the ResponseClientContact class name.
	 */
	public ResponseClientContact(String name)
	{
		super(name);
	}

	public ResponseClientContact(String name, String company, String address, String email)
	{
		super("com.ixdaria.afc.shop.bean.ResponseClientContact");

		b_name = name;
		b_company_name = company;
		b_address = address;
		b_email = email;
	}

	public final String getContactName()
	{
		return b_name;
	}

	public final String getCompanyName()
	{
		return b_company_name;
	}

	public final String getAddress()
	{
		return b_address;
	}

	public final String getEmail()
	{
		return b_email;
	}

	protected void preWrite()
	{
		clearValues();
		updateValue("name", b_name);
		updateValue("company-name", b_company_name);
		updateValue("address", b_address);
		updateValue("email", b_email);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// If getStringValue throws InvalidValueTypeExpt partway, the fields already read keep
		// their new values and the later ones keep their old ones.
		b_name = getStringValue("name");
		b_company_name = getStringValue("company-name");
		b_address = getStringValue("address");
		b_email = getStringValue("email");
	}

	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseClientContact"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseClientContact");
	}
}
