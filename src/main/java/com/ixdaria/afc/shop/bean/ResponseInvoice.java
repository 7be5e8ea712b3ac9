/*
 * Holds an invoice response: the base status fields from AbstractShopRespApi, ten invoice strings
 * covering the id, expiry, uuid, payment method, coupon note, discounts, totals and VAT, and four
 * kinds of child keys. The full constructor sets the strings directly. preWrite writes them after
 * the base, and postRead reads them after the base. Companies, client contacts, credit cards,
 * payment instructions and offers are looked up as child keys on each call and never held in
 * fields. Each lookup gives an empty list when none exist. validate checks only the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseInvoice extends AbstractShopRespApi
{
	/**
	 * All ten values, amounts and the expiration date included, are plain strings, so no parsing,
	 * date handling or arithmetic happens in this class.
	 */
	private String b_invoice_id;
	private String b_expiration_date;
	private String b_uuid;
	private String b_payment_method;
	private String b_coupon_note;
	private String b_total_discount;
	/**
	 * Written and read like the others, but it has no getter; it is reachable only through the
	 * named value local-total-discount.
	 */
	private String b_local_total_discount;
	private String b_total_amount;
    private String b_local_total_amount;
	private String b_vat;

    public ResponseInvoice()
  {
    super("com.ixdaria.afc.shop.bean.ResponseInvoice");
  }

    /**
     * The arguments run total_discount, local_total_discount, total_amount, local_total_amount,
     * vat, which is not the order the fields are declared in; callers must follow this parameter
     * order, because swapping two amount strings would compile without error.
     */
    public ResponseInvoice(String status, String message, long rand, long time, String invoiceID, String expirationDate, String uuid, String paymentMethod, String couponNote, String total_discount, String local_total_discount,String total_amount, String local_total_amount, String vat)
  {
    super("com.ixdaria.afc.shop.bean.ResponseInvoice", status, message, rand, time);

    b_invoice_id = invoiceID;
    b_expiration_date = expirationDate;
    b_uuid = uuid;
    b_payment_method = paymentMethod;
    b_coupon_note = couponNote;
    b_total_amount = total_amount;
    b_local_total_amount = local_total_amount;
    b_total_discount = total_discount;
    b_local_total_discount = local_total_discount;
    b_vat = vat;
  }

  	/**
  	 * Returns the child ResponseCompany keys; when the lookup reports no such element the result
  	 * is a new empty ArrayList, never null.
  	 */
  	public final Collection getCompanies()
    {
  		try
  		{
  			return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponseCompany");
  		}
  		catch(SettingRuntimeException.ElementNotFoundExpt snfe)
  		{
  			return (Collection)new ArrayList();
  		}
    }

    public final Collection getClientContacts()
	{
		try
    	{
      		return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponseClientContact");
    	}
    	catch(SettingRuntimeException.ElementNotFoundExpt snfe)
    	{
      		return (Collection)new ArrayList();
    	}
	}

    /**
     * Same lookup pattern for ResponseCreditCard children; each entry carries a card number and
     * type as strings.
     */
    public final Collection getCreditCards()
    {
		try
    	{
      		return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponseCreditCard");
    	}
    	catch(SettingRuntimeException.ElementNotFoundExpt snfe)
    	{
      		return (Collection)new ArrayList();
    	}
    }

    /**
     * Returns the ResponsePaymentInstruction children, or an empty ArrayList when the lookup
     * reports none.
     */
    public final Collection getPaymentInstructions()
  	{
		try
		{
			return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponsePaymentInstruction");
    	}
    	catch(SettingRuntimeException.ElementNotFoundExpt snfe)
    	{
      		return (Collection)new ArrayList();
    	}
	}

    /**
     * @return Returns the b_invoice_id.
     */
    public final String getInvoiceId()
    {
        return b_invoice_id;
    }

    /**
     * @return Returns the b_expiration_date.
     */
    public final String getExpirationDate()
    {
        return b_expiration_date;
    }

    /**
     * @return Returns the b_uuid.
     */
    public final String getUuid()
    {
        return b_uuid;
    }

    /**
     * @return Returns the b_payment_method.
     */
    public final String getPaymentMethod()
    {
        return b_payment_method;
    }

	public final String getCouponNote()
	{
		return b_coupon_note;
	}

	public final String getTotalDiscount()
	{
		return b_total_discount;
	}

	public final String getTotalAmount()
	{
		return b_total_amount;
	}

	public final String getVat()
	{
		return b_vat;
	}

	/**
	 * Uses the same ResponseOffer key name as ResponseCatalogue.getOffers, so offers are found the
	 * same way under either response.
	 */
	public final Collection getOffers() {
		try {
			return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponseOffer");
		} catch(SettingRuntimeException.ElementNotFoundExpt snfe) {
			return (Collection)new ArrayList();
		}
	}

	protected void preWrite()
	{
		// The base values are written first; the ten invoice values follow, each under the
		// hyphenated form of its field name.
		super.preWrite();
		updateValue("invoice-id", b_invoice_id);
			updateValue("expiration-date", b_expiration_date);
			updateValue("uuid", b_uuid);
		updateValue("payment-method", b_payment_method);
		updateValue("coupon-note", b_coupon_note);
		updateValue("total-discount", b_total_discount);
		updateValue("local-total-discount", b_local_total_discount);
		updateValue("total-amount", b_total_amount);
		updateValue("local-total-amount", b_local_total_amount);
		updateValue("vat", b_vat);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// The base fields are read first, so a type error there leaves all ten invoice fields
		// unchanged; a type error further down leaves the earlier fields updated and the later
		// ones not.
		super.postRead();
		b_invoice_id = getStringValue("invoice-id");
		b_expiration_date = getStringValue("expiration-date");
		b_uuid = getStringValue("uuid");
		b_payment_method = getStringValue("payment-method");
		b_coupon_note = getStringValue("coupon-note");
		b_total_amount = getStringValue("total-amount");
		b_local_total_amount = getStringValue("local-total-amount");
		b_total_discount = getStringValue("total-discount");
		b_local_total_discount = getStringValue("local-total-discount");
		b_vat = getStringValue("vat");
	}

	/**
	 * Accepts only the exact ResponseInvoice class name as the key name, e.g. a key named after
	 * ResponseCatalogue throws SettingException; amounts and dates are not checked.
	 */
	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseInvoice"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseInvoice");
	}
}
