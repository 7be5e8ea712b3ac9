package com.ixdaria.afc.shop;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;

/**
 * A response page of a shop action: its status ("ERROR" when the action failed) and message, and
 * the random number and time stamp by which the caller matches it to its request.
 */
public abstract class AbstractShopRespApi extends Key implements ShpConstant
{
	private String status;
	private String message;
	private long fraudproofRandomNumber;
	private long fraudproofTimestamp;

	public AbstractShopRespApi(String keyName)
	{
		super(keyName);
	}

	public AbstractShopRespApi(String keyName, String status, String message, long fraudproofRandomNumber, long fraudproofTimestamp)
	{
		super(keyName);
		this.status = status;
		this.message = message;
		this.fraudproofRandomNumber = fraudproofRandomNumber;
		this.fraudproofTimestamp = fraudproofTimestamp;
	}

	public final String getStatus()
	{
		return status;
	}

	public final String getMessage()
	{
		return message;
	}

	public final long getFraudproofRandomNumber()
	{
		return fraudproofRandomNumber;
	}

	public final long getFraudproofTimestamp()
	{
		return fraudproofTimestamp;
	}

	protected void preWrite()
	{
		super.preWrite();
		updateValue("status", status);
		updateValue("message", message);
		updateValue("fraudproof-random-number", fraudproofRandomNumber);
		updateValue("fraudproof-timestamp", fraudproofTimestamp);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();
		status = getStringValue("status");
		message = getStringValue("message");
		fraudproofRandomNumber = getLongValue("fraudproof-random-number", 0L);
		fraudproofTimestamp = getLongValue("fraudproof-timestamp", 0L);
	}
}
