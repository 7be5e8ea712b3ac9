/*
 * Extends the license usage response with a host string and its own namespace, which is passed up
 * through ResponseLicenseUsage's protected constructors. Serialization chains to the parent before
 * it writes or reads host.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;

public class ResponseLicenseInfo extends ResponseLicenseUsage
{
	private String host;

	public ResponseLicenseInfo()
	{ super("com.ixdaria.afc.lic.bean.ResponseLicenseInfo"); }

	public ResponseLicenseInfo(String status, String message,
							   long fraudproofRandomNumber, long fraudproofTimestamp,
							   String licKey, String randKey, String errorCode, String aHost)
	{
		super("com.ixdaria.afc.lic.bean.ResponseLicenseInfo",
			  status, message, fraudproofRandomNumber, fraudproofTimestamp, licKey, randKey, errorCode);
		host = aHost;
	}

	protected void preWrite()
	{
		super.preWrite();
		updateValue("host", host);
	}

	protected void postRead() throws InvalidValueTypeExpt
	{
		super.postRead();
		host = getStringValue("host");
	}

	/**
	 * Overrides the parent check, because the parent accepts only its own namespace and this class
	 * never uses that namespace.
	 */
	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		if (!namespace.equals("com.ixdaria.afc.lic.bean.ResponseLicenseInfo"))
		{ throw new SettingException("Namespace must be com.ixdaria.afc.lic.bean.ResponseLicenseInfo"); }
	}
}
