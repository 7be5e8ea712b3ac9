/*
 * Shop response that adds an email value to the status, message, fraud-proof random number and
 * timestamp held by AbstractShopRespApi. preWrite and postRead first let the parent handle its
 * fields, then write or read email under the same value name. validate checks the key name.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.shop.AbstractShopRespApi;

public class ResponseLicenseFile extends AbstractShopRespApi
{
	/**
	 * Null after the no-argument constructor until postRead fills it.
	 */
	private String email;

	public ResponseLicenseFile()
	{ super("com.ixdaria.afc.lic.bean.ResponseLicenseFile"); }

	public ResponseLicenseFile(String status, String message,
							   long fraudproofRandomNumber, long fraudproofTimestamp, String aEmail)
	{
		super("com.ixdaria.afc.lic.bean.ResponseLicenseFile", status, message, fraudproofRandomNumber, fraudproofTimestamp);
		email = aEmail;
	}

	public final String getEmail()
	{ return email; }

	protected void preWrite()
	{
		super.preWrite();
		updateValue("email", email);
	}

	protected void postRead() throws InvalidValueTypeExpt
	{
		super.postRead();
		email = getStringValue("email");
	}

	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		if (!namespace.equals("com.ixdaria.afc.lic.bean.ResponseLicenseFile"))
		{ throw new SettingException("Namespace must be com.ixdaria.afc.lic.bean.ResponseLicenseFile"); }
	}
}
