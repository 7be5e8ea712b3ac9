/*
 * Carries a state code and its label as a named key. Before writing, the key's values are cleared
 * and replaced by the "state" and "label" fields, and after reading they are copied back. validate
 * accepts only a key named after this class.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

/**
 * A class to hold a state
 * 
 * 
 */
public class ResponseState extends Key implements ShpConstant
{
	private String state;
	private String label;

	public ResponseState()
	{
		super ("com.ixdaria.afc.shop.bean.ResponseState");
	}

	public ResponseState(String theState, String theLabel)
	{
		super ("com.ixdaria.afc.shop.bean.ResponseState");
		state = theState;
		label = theLabel;
	}

	public final String getState()
	{
		 return state;
	}
	
	@Override
	protected void preWrite()
	{
		// Clearing first means only these two entries are written, whatever values the key held
		// before.
		clearValues();
		updateValue("state", state);
		updateValue("label", label);
	}

	@Override
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		state = 	 getStringValue("state");
		label = 	 getStringValue("label");
	}

	@Override
	public void validate() throws SettingException
	{
		// check namespace
		if (!getKeyName().equals("com.ixdaria.afc.shop.bean.ResponseState"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseState");
	}
	

}
