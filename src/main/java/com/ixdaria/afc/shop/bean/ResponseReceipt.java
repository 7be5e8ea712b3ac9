/*
 * Represents a receipt response: the shared AbstractShopRespApi fields, the receipt's own
 * identifiers, date, payment method, coupon, discount, amount and VAT strings, and five kinds of
 * child records (companies, client contacts, credit cards, offers and receipt details). preWrite
 * and postRead call the superclass first and then write or read the receipt's named values. They
 * do not touch the child records, which are fetched on demand through getSubKeys; each getter
 * returns a fresh empty list when its kind is absent. validate checks only the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseReceipt extends AbstractShopRespApi
{
    private String receiptId;
    private String paidDate;
    private String uuid;
    private String paymentMethod;
    private String couponNote;
    private String totalDiscount;
    private String localTotalDiscount;
    private String totalAmount;
    private String localTotalAmount;
    private String vat;

    public ResponseReceipt()
    {
        super("com.ixdaria.afc.shop.bean.ResponseReceipt");
    }

    /**
     * Assignments follow a different order from the parameters (amounts before discounts), but
     * each parameter lands in the field of the same name.
     */
    public ResponseReceipt(String rn, String api, long fraudproofTimestamp, long resultCode,
        String receiptId, String paidDate, String uuid, String paymentMethod,
        String couponNote, String totalDiscount, String localTotalDiscount,
        String totalAmount, String localTotalAmount, String vat)
    {
        super("com.ixdaria.afc.shop.bean.ResponseReceipt", rn, api, fraudproofTimestamp, resultCode);
        this.receiptId = receiptId;
        this.paidDate = paidDate;
        this.uuid = uuid;
        this.paymentMethod = paymentMethod;
        this.couponNote = couponNote;
        this.totalAmount = totalAmount;
        this.localTotalAmount = localTotalAmount;
        this.totalDiscount = totalDiscount;
        this.localTotalDiscount = localTotalDiscount;
        this.vat = vat;
    }

    /**
     * Looks up ResponseCompany children. As with every collection getter here, an
     * ElementNotFoundExpt becomes a new empty ArrayList that is not linked to this record.
     */
    public final Collection getCompanies()
    {
        try
        {
            return getSubKeys("com.ixdaria.afc.shop.bean.ResponseCompany");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            return new ArrayList();
        }
    }

    /**
     * ResponseClientContact children, with the same empty-list fallback.
     */
    public final Collection getClientContacts()
    {
        try
        {
            return getSubKeys("com.ixdaria.afc.shop.bean.ResponseClientContact");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            return new ArrayList();
        }
    }

    /**
     * ResponseCreditCard children, with the same empty-list fallback.
     */
    public final Collection getCreditCards()
    {
        try
        {
            return getSubKeys("com.ixdaria.afc.shop.bean.ResponseCreditCard");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            return new ArrayList();
        }
    }

    /**
     * Same child kind and name as ResponseOrder.getOffers, so offer records are read the same way
     * in an order and in a receipt.
     */
    public final Collection getOffers()
    {
        try
        {
            return getSubKeys("com.ixdaria.afc.shop.bean.ResponseOffer");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            return new ArrayList();
        }
    }

    public final String getReceiptId()
    {
        return receiptId;
    }

    public final String getPaidDate()
    {
        return paidDate;
    }

    public final String getUuid()
    {
        return uuid;
    }

    public final String getPaymentMethod()
    {
        return paymentMethod;
    }

    public final String getCouponNote()
    {
        return couponNote;
    }

    public final String getTotalDiscount()
    {
        return totalDiscount;
    }

    public final String getTotalAmount()
    {
        return totalAmount;
    }

    public final String getVat()
    {
        return vat;
    }

    /**
     * ResponseReceiptDetail children, which in turn hold ResponseItem records reached through
     * their own getItems.
     */
    public final Collection getReceiptDetails()
    {
        try
        {
            return getSubKeys("com.ixdaria.afc.shop.bean.ResponseReceiptDetail");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            return new ArrayList();
        }
    }

    @Override
    protected void preWrite()
    {
        // Superclass values go first, then the receipt's ten values. The names must match those
        // read in postRead.
        super.preWrite();
        updateValue("receipt-id", receiptId);
        updateValue("paid-date", paidDate);
        updateValue("uuid", uuid);
        updateValue("payment-method", paymentMethod);
        updateValue("coupon-note", couponNote);
        updateValue("total-discount", totalDiscount);
        updateValue("local-total-discount", localTotalDiscount);
        updateValue("total-amount", totalAmount);
        updateValue("local-total-amount", localTotalAmount);
        updateValue("vat", vat);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        receiptId = getStringValue("receipt-id");
        paidDate = getStringValue("paid-date");
        uuid = getStringValue("uuid");
        paymentMethod = getStringValue("payment-method");
        couponNote = getStringValue("coupon-note");
        // Reads amounts before discounts, unlike preWrite; the order does not matter because each
        // value is fetched by name.
        totalAmount = getStringValue("total-amount");
        localTotalAmount = getStringValue("local-total-amount");
        totalDiscount = getStringValue("total-discount");
        localTotalDiscount = getStringValue("local-total-discount");
        vat = getStringValue("vat");
    }

    @Override
    public void validate() throws SettingException
    {
        // Fails unless the key name equals the string both constructors pass to super.
        String s = getKeyName();

        if(!s.equals("com.ixdaria.afc.shop.bean.ResponseReceipt"))
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseReceipt");
        }
    }
}
