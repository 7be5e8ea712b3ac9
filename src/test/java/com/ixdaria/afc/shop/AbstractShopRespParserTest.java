package com.ixdaria.afc.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixdaria.afc.cxp.Setting;
import com.ixdaria.afc.shop.bean.RequestCurrency;
import com.ixdaria.afc.shop.bean.ResponseCurrency;
import com.ixdaria.afc.shop.parser.RequestCurrencyParser;
import com.ixdaria.afc.shop.parser.ResponseCurrencyParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.Test;

public class AbstractShopRespParserTest
{
	@Test
	public void responseIsReadInTheFormRequestsAreSent() throws Exception
	{
		Setting page = new Setting();
		page.setKey(new ArrayList());
		page.addRootKey(new ResponseCurrency("OK", "done", 42L, 1000L));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		page.write(xml);
		byte[] sent = Base64.getEncoder().encode(xml.toByteArray());

		ResponseCurrency response = new ResponseCurrencyParser().parseKey(new ByteArrayInputStream(sent), new byte[0]);

		assertEquals("OK", response.getStatus());
		assertEquals("done", response.getMessage());
		assertEquals(42L, response.getFraudproofRandomNumber());
	}

	@Test
	public void unreadableResponseGivesNull()
	{
		assertNull(new ResponseCurrencyParser().parseKey(new ByteArrayInputStream("not a page".getBytes()), new byte[0]));
	}

	@Test
	public void encodedRequestIsBase64OfItsPage() throws Exception
	{
		RequestCurrency request = new RequestCurrency("account", "user", "secret", null, "en", new byte[] {1}, 7L, 8L);
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		new RequestCurrencyParser().writeEncoded(encoded, request);

		Setting page = new Setting();
		page.read(new ByteArrayInputStream(Base64.getDecoder().decode(encoded.toByteArray())));

		assertEquals("GetCurrency", ((AbstractShopReqApi) page.getKeys().get(0)).getActionName());
	}
}
