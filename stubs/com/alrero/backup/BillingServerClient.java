package com.alrero.backup;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.Setting;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.lic.LicModuleConstant;
import com.ixdaria.afc.lic.bean.RequestModule;
import com.ixdaria.afc.shop.bean.RequestPurchaseItem;
import com.ixdaria.afc.shop.bean.ResponseCatalogue;
import com.ixdaria.afc.shop.bean.ResponseCountry;
import com.ixdaria.afc.shop.bean.ResponseCouponStatus;
import com.ixdaria.afc.shop.bean.ResponseCurrency;
import com.ixdaria.afc.shop.bean.ResponseCurrencyItem;
import com.ixdaria.afc.shop.bean.ResponseDeliveryStatus;
import com.ixdaria.afc.shop.bean.ResponseInvoice;
import com.ixdaria.afc.shop.bean.ResponseItem;
import com.ixdaria.afc.shop.bean.ResponseOffer;
import com.ixdaria.afc.shop.bean.ResponseOrder;
import com.ixdaria.afc.shop.bean.ResponsePayment;
import com.ixdaria.afc.shop.bean.ResponsePaymentMethod;
import com.ixdaria.afc.shop.bean.ResponsePaymentMethodItem;
import com.ixdaria.afc.shop.bean.ResponseReceiptDates;
import com.ixdaria.afc.shop.bean.ResponseResellerInfo;
import com.ixdaria.afc.shop.bean.ResponseTermsConditions;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the shop's billing server, which cannot be had here. It answers the shop's look-ups
 * from the price list beside it (billing-prices.properties: the unit price of each licence module,
 * in one currency) and keeps the order of each invoice it makes, so the program's own shop code
 * runs. Nothing is ever paid: a payment is answered as pending (not received) without a licence, a
 * delivery status as "UNPAID", a receipt as an error, the receipt dates as none, and no coupon is
 * valid. Answers come in the form the shop's response parsers read (Base64 of the response page),
 * with the request's random number echoed.
 */
final class BillingServerClient
{
	private static final String OK = "OK";

	private static final Properties PRICES = new Properties();

	/** The modules ordered on each invoice made here, with their quantities. */
	private static final Map<String, Map<Long, Integer>> ORDERS = new HashMap<String, Map<Long, Integer>>();

	static
	{
		try (InputStream in = BillingServerClient.class.getResourceAsStream("billing-prices.properties"))
		{
			PRICES.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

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

		Setting answer = new Setting();
		try
		{
			// BuyManager sends its random number in the request's "request-date" field.
			answer.addRootKey(answer(req, req.getLongValue("request-date", 0L), System.currentTimeMillis()));
		}
		catch (SettingException.InvalidValueTypeExpt e)
		{
			throw new IOException(e.getMessage(), e);
		}
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		answer.write(xml);
		return new ByteArrayInputStream(Base64.getEncoder().encode(xml.toByteArray()));
	}

	private static synchronized Key answer(Key req, long rnd, long now) throws SettingException.InvalidValueTypeExpt
	{
		String requestName = req.getKeyName();
		String invoiceId = String.valueOf(req.getStringValue("invoice-id"));
		Map<Long, Integer> order = ORDERS.get(invoiceId);
		switch (requestName.substring(requestName.lastIndexOf(".Request") + ".Request".length()))
		{
		case "Currency":
			ResponseCurrency currency = new ResponseCurrency(OK, "", rnd, now);
			currency.addSubKey(new ResponseCurrencyItem(PRICES.getProperty("currency"), PRICES.getProperty("currency")));
			return currency;
		case "Catalogue":
			// the modules asked for, in the quantities asked for, that the price list sells
			order = new LinkedHashMap<Long, Integer>();
			for (Key module : req.getSubKeys())
			{
				if (module instanceof RequestModule && PRICES.containsKey("module." + ((RequestModule) module).getModuleId()))
					order.put(((RequestModule) module).getModuleId(), ((RequestModule) module).getQuantity());
			}
			invoiceId = newInvoice(order);
			return addOffers(new ResponseCatalogue(OK, "", rnd, now, invoiceId, total(order), total(order), "", "", "", ""), order);
		case "Order":
			// every module of the price list, in the quantities of the items
			order = new LinkedHashMap<Long, Integer>();
			for (Object module : PRICES.keySet())
			{
				if (String.valueOf(module).startsWith("module."))
					order.put(Long.valueOf(String.valueOf(module).substring("module.".length())), 0);
			}
			for (Key item : req.getSubKeys())
			{
				if (item instanceof RequestPurchaseItem && order.containsKey(Long.valueOf(((RequestPurchaseItem) item).getOfferId())))
					order.put(Long.valueOf(((RequestPurchaseItem) item).getOfferId()), item.getIntegerValue("buy-quantity"));
			}
			if (ORDERS.containsKey(invoiceId))
				ORDERS.put(invoiceId, bought(order));
			else
				invoiceId = newInvoice(order);
			return addOffers(new ResponseOrder(OK, "", rnd, now, invoiceId, "", "", "", total(order), total(order), "", false), order);
		case "CouponStatus":
			return new ResponseCouponStatus("ERROR", "The coupon code " + req.getStringValue("coupon-code") + " is not valid.", rnd, now);
		case "PaymentMethod":
			ResponsePaymentMethod methods = new ResponsePaymentMethod(OK, "", rnd, now);
			methods.addSubKey(new ResponsePaymentMethodItem(true, "Credit card"));
			ResponsePaymentMethodItem transfer = new ResponsePaymentMethodItem(false, "Bank transfer");
			transfer.addSubKey(new ResponseItem(0, 0, "Bank transfer"));
			transfer.addSubKey(new ResponseItem(0, 0, "The licence is delivered once the transfer has been received."));
			methods.addSubKey(transfer);
			for (String country : Locale.getISOCountries())
				methods.addSubKey(new ResponseCountry(country, new Locale("", country).getDisplayCountry(Locale.ENGLISH), false, ""));
			return methods;
		case "TermsConditions":
			return new ResponseTermsConditions(OK, "", rnd, now, "<p>Invoice " + invoiceId + (order != null ? " (" + total(order) + ")" : "")
				+ ": the licence is delivered once the payment has been received.</p>");
		case "Invoice":
			if (order == null)
				return error(req, rnd, now, "There is no invoice " + invoiceId + ".");
			return addOffers(new ResponseInvoice(OK, "", rnd, now, invoiceId, "", "", "", "", "", "", total(order), total(order), ""), order);
		case "Payment":
			return new ResponsePayment("PENDING", "The payment has not been received.", rnd, now);
		case "DeliveryStatus":
			return new ResponseDeliveryStatus(OK, "", rnd, now, "UNPAID");
		case "ReceiptDates":
			return new ResponseReceiptDates(OK, "", rnd, now);
		case "ResellerInfo":
			return new ResponseResellerInfo(OK, "", rnd, now, String.valueOf(req.getStringValue("reseller-id")), "", "");
		default:
			return error(req, rnd, now, "No payment has been received for invoice " + invoiceId + ".");
		}
	}

	private static String newInvoice(Map<Long, Integer> order)
	{
		String invoiceId = "INV" + (ORDERS.size() + 1);
		ORDERS.put(invoiceId, bought(order));
		return invoiceId;
	}

	/** The modules of the order bought at least once. */
	private static Map<Long, Integer> bought(Map<Long, Integer> order)
	{
		Map<Long, Integer> bought = new LinkedHashMap<Long, Integer>(order);
		bought.values().removeIf(quantity -> quantity <= 0);
		return bought;
	}

	private static BigDecimal price(long moduleId)
	{
		return new BigDecimal(PRICES.getProperty("module." + moduleId));
	}

	private static String format(BigDecimal amount)
	{
		return PRICES.getProperty("currency") + " " + amount.setScale(2).toPlainString();
	}

	private static String total(Map<Long, Integer> order)
	{
		BigDecimal total = BigDecimal.ZERO;
		for (Map.Entry<Long, Integer> item : order.entrySet())
			total = total.add(price(item.getKey()).multiply(BigDecimal.valueOf(item.getValue())));
		return format(total);
	}

	/**
	 * The order's modules as offers, named as the licence names them.
	 */
	private static Key addOffers(Key response, Map<Long, Integer> order)
	{
		String productName = ProjectInfo.getConstant().getProductName();
		for (Map.Entry<Long, Integer> item : order.entrySet())
		{
			BigDecimal price = price(item.getKey());
			String total = format(price.multiply(BigDecimal.valueOf(item.getValue())));
			response.addSubKey(new ResponseOffer(String.valueOf(item.getKey()), LicModuleConstant.fromId(item.getKey()).formatDescription(productName), "", "", "",
				format(price), format(price), item.getValue(), total, total, "", "", "0", true));
		}
		return response;
	}

	private static Key error(Key req, long rnd, long now, String message)
	{
		Key resp = new Key(req.getKeyName().replace(".Request", ".Response"));
		resp.updateValue("status", "ERROR");
		resp.updateValue("message", message);
		resp.updateValue("fraudproof-random-number", rnd);
		resp.updateValue("fraudproof-timestamp", now);
		return resp;
	}
}
