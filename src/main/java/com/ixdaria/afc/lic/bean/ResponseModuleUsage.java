/*
 * Reports usage for one license module: how many uses are allowed, how many are used in total and
 * on this computer, and which computers are over the limit, held as ResponseExceededCompInfo sub
 * keys. preWrite clears the key's values and writes every count, including the derived excess.
 * postRead restores only the stored counts, because the excess is recomputed from them.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.cxp.SettingRuntimeException.ElementNotFoundExpt;
import com.ixdaria.afc.shop.ShpConstant;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseModuleUsage extends Key implements ShpConstant
{
	private long moduleId = 0;
	private int allowed = 0;
	private int used = 0;
	private int usedOnThisComputer = 0;

	public ResponseModuleUsage()
	{ super("com.ixdaria.afc.lic.bean.ResponseModuleUsage"); }

	public ResponseModuleUsage(long aModuleId, int aAllowed, int aUsed, int aUsedOnThisComputer)
	{
		this();
		moduleId = aModuleId;
		allowed = aAllowed;
		used = aUsed;
		usedOnThisComputer = aUsedOnThisComputer;
	}

	public final void addExceededCompInfo(ResponseExceededCompInfo computerInfo)
	{
		addSubKey(computerInfo);
	}

	public final Collection getExceededCompInfos()
	{
		Collection c = null;
		try
		{
			c = getSubKeys("com.ixdaria.afc.lic.bean.ResponseExceededCompInfo");
		}
		catch(ElementNotFoundExpt e)
		{
			// An empty list stands for no computers over the limit.
			c = new ArrayList();
		}
		return c;
	}

	public final long getModuleId()
	{ return moduleId; }

	public final int getAllowed()
	{ return allowed; }

	public final int getUsed()
	{ return used; }

	/**
	 * Never negative: with allowed 5, used 7 gives 2, while used 3 gives 0.
	 */
	public final int getExceeded()
	{
		if (used > allowed)
		{ return used - allowed; }
		else
		{ return 0; }
	}

	public final int getUsedOnThisComputer()
	{ return usedOnThisComputer; }

	protected void preWrite()
	{
		clearValues();
		updateValue("license-module-id", moduleId);
		updateValue("allowed", allowed);
		updateValue("used", used);
		// Written for readers of the stored key; postRead skips it because getExceeded derives it
		// from used and allowed.
		updateValue("exceeded", getExceeded());
		updateValue("used-on-this-computer", usedOnThisComputer);
	}

	protected void postRead() throws InvalidValueTypeExpt
	{
		moduleId = getLongValue("license-module-id");
		allowed = getIntegerValue("allowed");
		used = getIntegerValue("used");
		usedOnThisComputer = getIntegerValue("used-on-this-computer");
	}

	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		if (!namespace.equals("com.ixdaria.afc.lic.bean.ResponseModuleUsage"))
		{ throw new SettingException("Namespace must be com.ixdaria.afc.lic.bean.ResponseModuleUsage"); }
	}
}
