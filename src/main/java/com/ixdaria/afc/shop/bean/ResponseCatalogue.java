/*
 * Holds a catalogue response: the status fields handled by AbstractShopRespApi, plus invoice,
 * amount, tax, discount and coupon strings, plus child offer and client-contact keys. The full
 * constructor fills the fields directly. preWrite copies the fields into named values after the
 * base class has handled its own, and postRead copies them back after the base has read. Child
 * keys are not kept in fields; getOffers and getClientContacts look them up by key name on each
 * call, and validate checks only the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseCatalogue extends AbstractShopRespApi
{
	/**
	 * Every field is a string, amounts and VAT included, so no number parsing or rounding happens
	 * here; each field maps to one hyphenated value name in preWrite and postRead.
	 */
	private String b_invoice_id;
	private String b_total_amount;
	private String b_local_total_amount;
	private String b_vat;
	private String b_total_discount;
	private String b_coupon_code;
	private String b_coupon_note;

	/**
	 * Leaves every field null; with no setters, postRead is the only way they get values on this
	 * path.
	 */
	public ResponseCatalogue()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCatalogue");
	}

    public ResponseCatalogue(String status, String message, long rand, long time, String invoiceID, String total_amount, String local_total_amount, String vat, String total_discount, String coupon_code, String coupon_note)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCatalogue", status, message, rand, time);

		b_invoice_id = invoiceID;
		b_total_amount = total_amount;
		b_local_total_amount = local_total_amount;
		b_vat = vat;
		b_total_discount = total_discount;
		b_coupon_code = coupon_code;
		b_coupon_note = coupon_note;
	}

    /**
     * Looks up child keys named after ResponseOffer on each call; if the lookup reports no such
     * element, a new empty ArrayList is returned, so callers can iterate without a null check.
     */
    public final Collection getOffers()
    {
		try
		{
			return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponseOffer");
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
     * @return Returns the b_invoice_id.
     */
    public final String getInvoiceId()
    {
        return b_invoice_id;
    }

    public final String getTotalAmount()
    {
        return b_total_amount;
    }

	public final String getVat()
	{
		return b_vat;
	}

	public final String getTotalDiscount()
	{
		return b_total_discount;
	}

	public final String getCouponNote()
	{
		return b_coupon_note;
	}

	/**
	 * The base class goes first so its status values are written alongside these seven; a null
	 * field is handed to updateValue unchanged.
	 */
	protected void preWrite()
	{
		super.preWrite();
		updateValue("invoice-id", b_invoice_id);
		updateValue("total-amount", b_total_amount);
		updateValue("local-total-amount", b_local_total_amount);
		updateValue("vat", b_vat);
		updateValue("total-discount", b_total_discount);
		updateValue("coupon-code", b_coupon_code);
		updateValue("coupon-note", b_coupon_note);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// The base fields are read before this class's seven, so a type error in a base value
		// stops postRead before any of these is assigned.
		super.postRead();
		b_invoice_id = getStringValue("invoice-id");
		b_total_amount = getStringValue("total-amount");
		b_local_total_amount = getStringValue("local-total-amount");
		b_vat = getStringValue("vat");
		b_total_discount = getStringValue("total-discount");
		b_coupon_code = getStringValue("coupon-code");
		b_coupon_note = getStringValue("coupon-note");
	}

	/**
	 * Passes only when the key name is exactly the ResponseCatalogue class name; a key named after
	 * ResponseOffer, for example, throws SettingException, and no field values are checked.
	 */
	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseCatalogue"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseCatalogue");
	}
}
