/*
 * Carries a coupon-status response that adds no fields of its own. Both constructors pass the
 * fixed key name, and the second also passes status, message, rand and time, to
 * AbstractShopRespApi. validate accepts only that key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

public class ResponseCouponStatus extends AbstractShopRespApi
{
	public ResponseCouponStatus()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCouponStatus");
	}

    public ResponseCouponStatus(String status, String message, long rand, long time)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCouponStatus", status, message, rand, time);
	}

	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseCouponStatus"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseCouponStatus");
	}
}
