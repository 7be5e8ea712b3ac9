package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.afc.shop.bean.ResponseCurrency;
import com.ixdaria.afc.shop.bean.ResponseDeliveryStatus;
import com.ixdaria.afc.shop.bean.ResponsePayment;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Buy screen's purchase path: what BuyManager sends to the shop's billing server and how it
 * reads the answer. The billing server's stand-in never takes a payment.
 */
public class BuyManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void dropProject()
	{
		ProjectHolder.setProjectInfo(null);
	}

	@Test
	public void paymentOfThePurchaseIsReadAsUnpaid() throws Exception
	{
		File app = tmp.newFolder("app");
		Files.writeString(new File(app, "config.ini").toPath(), "app.system.product.name=cbp\n");
		ProjectInfo info = new ProjectInfo(app.getPath(), tmp.newFolder("settings").getPath(), true, true);
		ProjectHolder.setProjectInfo(info);
		BuyManager buyManager = info.getBuyManager();

		// as the Buy screen's review step sends it
		ResponsePayment payment = buyManager.sendPayment("buyer@example.com", "INV-1", "USD", "", null, "Buyer",
				"Company", "Street 1", "", null);
		assertNotNull(payment);
		assertEquals("PENDING", payment.getStatus());
		assertTrue(payment.getLicenseInfos().isEmpty());

		// as the delivery status task polls it
		ResponseDeliveryStatus delivery = buyManager.getDeliveryStatus("INV-1");
		assertNotNull(delivery);
		assertFalse("COMPLETED".equals(delivery.getDeliveryStatus()));
	}

	@Test
	public void answerIsRefusedUnlessItEchoesTheRandomNumberWithinFiveMinutes()
	{
		long now = System.currentTimeMillis();
		BackupSetActions.verifyRequest(new ResponseCurrency("OK", "", 42L, now), 42L);
		try
		{
			BackupSetActions.verifyRequest(new ResponseCurrency("OK", "", 41L, now), 42L);
			fail("an answer to another request was accepted");
		}
		catch (Exception e)
		{
			assertTrue(e instanceof InvalidRandomNumberRequestException);
		}
		try
		{
			BackupSetActions.verifyRequest(new ResponseCurrency("OK", "", 42L, now - 300001L), 42L);
			fail("an answer older than five minutes was accepted");
		}
		catch (Exception e)
		{
			assertTrue(e instanceof InvalidConnectRequestException);
		}
	}
}
