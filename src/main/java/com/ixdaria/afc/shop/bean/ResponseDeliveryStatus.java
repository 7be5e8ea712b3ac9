/*
 * A delivery-status response: the base status fields from AbstractShopRespApi plus one delivery
 * status string. preWrite lets the base write first and then adds delivery-status; postRead lets
 * the base read first and then reads it back. validate checks only the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

public class ResponseDeliveryStatus extends AbstractShopRespApi
{
	/**
	 * Kept apart from the base status value; it is stored under its own delivery-status name.
	 */
	private String b_delivery_status;

    public ResponseDeliveryStatus()
  {
    super("com.ixdaria.afc.shop.bean.ResponseDeliveryStatus");
  }

    public ResponseDeliveryStatus(String status, String message, long rand, long time, String delivery_status)
  {
    super("com.ixdaria.afc.shop.bean.ResponseDeliveryStatus", status, message, rand, time);

    b_delivery_status = delivery_status;
  }

    /**
     * @return Returns the b_delivery_status.
     */
    public final String getDeliveryStatus()
    {
        return b_delivery_status;
    }

	protected void preWrite()
	{
		// The base write runs first, so delivery-status is added on top of the base values.
		super.preWrite();
		updateValue("delivery-status", b_delivery_status);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// If the base read throws InvalidValueTypeExpt, b_delivery_status is left as it was.
		super.postRead();
    	b_delivery_status = getStringValue("delivery-status");
	}

	public void validate() throws SettingException
  {
    String name = getKeyName();
    if (!name.equals("com.ixdaria.afc.shop.bean.ResponseDeliveryStatus"))
      throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseDeliveryStatus");
  }
}
