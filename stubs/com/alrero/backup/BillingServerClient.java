package com.alrero.backup;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.Setting;
import com.ixdaria.afc.cxp.SettingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in for the shop's billing server, which cannot be had here. Nothing is ever paid: a
 * payment is answered as pending (not received) without a licence, a delivery status as
 * "UNPAID", and every other shop action as an error, so no purchase completes through it.
 * Answers come in the form the shop's response parsers read (Base64 of the response page), with
 * the request's random number echoed.
 */
final class BillingServerClient
{
	private BillingServerClient()
	{
	}

	/**
	 * Answers the request carried in the form field "content" (Base64 of the request page).
	 */
	static InputStream post(String host, String path, Map params) throws IOException
	{
		Setting request = new Setting();
		request.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(String.valueOf(params.get("content")))));
		Key req = (Key) request.getKeys().get(0);
		String requestName = req.getKeyName();

		Key resp = new Key(requestName.replace(".Request", ".Response"));
		if (requestName.endsWith(".RequestPayment"))
		{
			resp.updateValue("status", "PENDING");
			resp.updateValue("message", "The payment has not been received.");
		}
		else if (requestName.endsWith(".RequestDeliveryStatus"))
		{
			resp.updateValue("status", "OK");
			resp.updateValue("message", "");
			resp.updateValue("delivery-status", "UNPAID");
		}
		else
		{
			resp.updateValue("status", "ERROR");
			resp.updateValue("message", "The billing server at " + host + " is not available.");
		}
		// BuyManager sends its random number in the request's "request-date" field.
		try
		{
			resp.updateValue("fraudproof-random-number", req.getLongValue("request-date", 0L));
		}
		catch (SettingException.InvalidValueTypeExpt e)
		{
			throw new IOException(e.getMessage(), e);
		}
		resp.updateValue("fraudproof-timestamp", System.currentTimeMillis());

		Setting answer = new Setting();
		answer.addRootKey(resp);
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		answer.write(xml);
		return new ByteArrayInputStream(Base64.getEncoder().encode(xml.toByteArray()));
	}
}
