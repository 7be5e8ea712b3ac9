/*
 * Shop response carrying a license key, a random key and an error code, with ResponseModuleUsage
 * entries as sub keys. The public constructors fix this class's namespace. The protected ones take
 * a namespace, so subclasses such as ResponseLicenseInfo store data under their own. The three
 * strings are written and read after the parent's fields, under matching value names.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.cxp.SettingRuntimeException.ElementNotFoundExpt;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Response carrying computer license usage info
 */
public class ResponseLicenseUsage extends AbstractShopRespApi
{
	private String licKey;
	private String randKey;
	private String errorCode;

	public ResponseLicenseUsage()
	{ this("com.ixdaria.afc.lic.bean.ResponseLicenseUsage"); }

	/**
	 * Subclasses use this to keep their own key name; validate below accepts only this class's
	 * namespace, so each subclass must override it.
	 */
	protected ResponseLicenseUsage(String aNamespace)
	{ super(aNamespace); }

	public ResponseLicenseUsage(String status, String message,
								long fraudproofRandomNumber, long fraudproofTimestamp,
								String aLicKey, String aRandKey, String aErrorCode)
	{
		this("com.ixdaria.afc.lic.bean.ResponseLicenseUsage",
			 status, message, fraudproofRandomNumber, fraudproofTimestamp,
			 aLicKey, aRandKey, aErrorCode);
	}

	protected ResponseLicenseUsage(String aNamespace, String status, String message,
								   long fraudproofRandomNumber, long fraudproofTimestamp,
								   String aLicKey, String aRandKey, String aErrorCode)
	{
		super(aNamespace, status, message, fraudproofRandomNumber, fraudproofTimestamp);
		licKey = aLicKey;
		randKey = aRandKey;
		errorCode = aErrorCode;
	}

	/**
	 * Returns a new empty list instead of throwing when no module usage has been added.
	 */
	public final Collection getModuleUsages()
	{
		// Collection of ResponseModuleUsage
		Collection col = null;
		try
		{
			col = getSubKeys("com.ixdaria.afc.lic.bean.ResponseModuleUsage");
		}
		catch(ElementNotFoundExpt e)
		{
			col = new ArrayList();
		}
		return col;
	}

	public final String getLicKey()
	{ return licKey; }

	public final String getRandKey()
	{ return randKey; }

	public final String getErrorCode()
	{ return errorCode; }

	/**
	 * Calls the parent first so its fields are handled before the three strings; postRead keeps
	 * the same order.
	 */
	protected void preWrite()
	{
		super.preWrite();
		updateValue("lic-key", licKey);
		updateValue("rand-key", randKey);
		updateValue("error-code", errorCode);
	}

	protected void postRead() throws InvalidValueTypeExpt
	{
		super.postRead();
		licKey = getStringValue("lic-key");
		randKey = getStringValue("rand-key");
		errorCode = getStringValue("error-code");
	}

	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		if (!namespace.equals("com.ixdaria.afc.lic.bean.ResponseLicenseUsage"))
		{ throw new SettingException("Namespace must be com.ixdaria.afc.lic.bean.ResponseLicenseUsage"); }
	}
}
