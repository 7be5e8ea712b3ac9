package com.ixdaria.afc.shop;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;

/**
 * A request page sent to a shop action. Besides its own values every request carries the action
 * name, the caller's three ids, the licence key, the locale, the caller's key bytes, and two numbers:
 * the request's random number (which the response echoes) and its time stamp.
 */
public abstract class AbstractShopReqApi extends Key implements ShpConstant
{
	private String actionName;
	private String softwareId;
	private String machineId;
	private String resellerId;
	private String licenseKey;
	private String locale;
	private byte[] thirdPtyUserId;
	private long requestDate;
	private long timeStamp;

	public AbstractShopReqApi(String keyName)
	{
		super(keyName);
	}

	public AbstractShopReqApi(String keyName, String actionName, String softwareId, String machineId, String resellerId,
		String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate, long timeStamp)
	{
		super(keyName);
		this.actionName = actionName;
		this.softwareId = softwareId;
		this.machineId = machineId;
		this.resellerId = resellerId;
		this.licenseKey = licenseKey;
		this.locale = locale;
		this.thirdPtyUserId = thirdPtyUserId;
		this.requestDate = requestDate;
		this.timeStamp = timeStamp;
	}

	public final String getActionName()
	{
		return actionName;
	}

	public final void setActionName(String actionName)
	{
		this.actionName = actionName;
	}

	public void setResellerId(String resellerId)
	{
		this.resellerId = resellerId;
	}

	protected void preWrite()
	{
		super.preWrite();
		updateValue("action", actionName);
		updateValue("software-id", softwareId);
		updateValue("machine-id", machineId);
		updateValue("reseller-id", resellerId);
		updateValue("license-key", licenseKey);
		updateValue("locale", locale);
		if (thirdPtyUserId != null)
			updateValue("third-party-user-id", thirdPtyUserId);
		updateValue("request-date", requestDate);
		updateValue("timestamp", timeStamp);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();
		actionName = getStringValue("action");
		softwareId = getStringValue("software-id");
		machineId = getStringValue("machine-id");
		resellerId = getStringValue("reseller-id");
		licenseKey = getStringValue("license-key");
		locale = getStringValue("locale");
		thirdPtyUserId = getBinaryValue("third-party-user-id");
		requestDate = getLongValue("request-date", 0L);
		timeStamp = getLongValue("timestamp", 0L);
	}
}
