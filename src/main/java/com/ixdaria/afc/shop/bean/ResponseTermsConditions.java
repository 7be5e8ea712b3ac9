/*
 * Response bean that adds a terms-and-conditions text to the shop response fields handled by its
 * parent: status, message and two fraud-proof numbers. Writing and reading each let the parent
 * handle its own fields first, then store or read the single "terms-conditions" entry.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

/**
 * A response class to hold the terms and conditions
 * 
 */
public class ResponseTermsConditions extends AbstractShopRespApi
{	
	private String termsConditions;

	public ResponseTermsConditions()
	{
		super ("com.ixdaria.afc.shop.bean.ResponseTermsConditions");
	}

	public ResponseTermsConditions(String _status, String _message, long _fraudproofRandomNumber, long _fraudproofTimestamp, String _termsConditions)
	{
		super ("com.ixdaria.afc.shop.bean.ResponseTermsConditions", _status, _message, _fraudproofRandomNumber, _fraudproofTimestamp);
	
		termsConditions = _termsConditions;	
	}

	public final String getTermsConditions()
	{
		 return termsConditions;
	}
	
	@Override
	protected void preWrite()
	{
		super.preWrite();
		
		updateValue("terms-conditions", termsConditions);
	}

	@Override
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();
		
		termsConditions = getStringValue("terms-conditions");
	}

	/**
	 * Checks only that the key name matches this class. The terms text itself is not checked and
	 * may be null, as it is after the no-argument constructor.
	 */
	@Override
	public void validate() throws SettingException
	{
		// check namespace
		if (!getKeyName().equals("com.ixdaria.afc.shop.bean.ResponseTermsConditions"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseTermsConditions");
	}

}
