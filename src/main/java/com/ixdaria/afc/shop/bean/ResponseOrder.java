/*
 * Represents an order response: the shared response fields handled by AbstractShopRespApi, plus
 * the invoice, coupon, discount, amount and payment details of the order. The ordered offers are
 * kept as child ResponseOffer records. preWrite and postRead first delegate to the superclass and
 * then write or read the order's own named values, so the two lists of names must stay in step.
 * getOffers looks the child records up by the offer class name on each call.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseOrder extends AbstractShopRespApi
{
    private String invoiceId;
    private String couponNote;
    private String totalDiscount;
    private String localTotalDiscount;
    private String totalAmount;
    private String localTotalAmount;
    private String paymentNote;
    private boolean skipPayment;

    public ResponseOrder()
    {
        super("com.ixdaria.afc.shop.bean.ResponseOrder");
    }

    /**
     * rn, api, fraudproofTimestamp and resultCode go straight to the superclass constructor; the
     * rest are stored here as given.
     */
    public ResponseOrder(String rn, String api, long fraudproofTimestamp, long resultCode,
                         String invoiceId, String couponNote, String totalDiscount, String localTotalDiscount,
                         String totalAmount, String localTotalAmount, String paymentNote, boolean skipPayment)
    {
        super("com.ixdaria.afc.shop.bean.ResponseOrder", rn, api, fraudproofTimestamp, resultCode);
        this.invoiceId = invoiceId;
        this.couponNote = couponNote;
        this.totalDiscount = totalDiscount;
        this.localTotalDiscount = localTotalDiscount;
        this.totalAmount = totalAmount;
        this.localTotalAmount = localTotalAmount;
        this.paymentNote = paymentNote;
        this.skipPayment = skipPayment;
    }

    /**
     * Returns the sub-keys named com.ixdaria.afc.shop.bean.ResponseOffer. When none exist,
     * getSubKeys throws ElementNotFoundExpt and a new empty list is returned, so callers can
     * iterate without a null or exception check.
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

    public final String getInvoiceId()
    {
        return invoiceId;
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

    public final boolean isSkipPayment()
    {
        return skipPayment;
    }

    @Override
    protected void preWrite()
    {
        // The superclass writes its fields first. This method does not call clearValues itself, so
        // any reset of the value set is left to super.preWrite.
        super.preWrite();
        updateValue("invoice-id", invoiceId);
        updateValue("coupon-note", couponNote);
        updateValue("total-discount", totalDiscount);
        updateValue("local-total-discount", localTotalDiscount);
        updateValue("total-amount", totalAmount);
        updateValue("local-total-amount", localTotalAmount);
        updateValue("payment-note", paymentNote);
        // skipPayment uses the boolean overload, matching getBooleanValue in postRead.
        updateValue("skip-payment", skipPayment);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        // Reads in the same order preWrite writes: superclass fields, then the order's own. An
        // InvalidValueTypeExpt from the superclass stops the read before any order field is
        // touched.
        super.postRead();
        invoiceId = getStringValue("invoice-id");
        couponNote = getStringValue("coupon-note");
        totalDiscount = getStringValue("total-discount");
        localTotalDiscount = getStringValue("local-total-discount");
        totalAmount = getStringValue("total-amount");
        localTotalAmount = getStringValue("local-total-amount");
        paymentNote = getStringValue("payment-note");
        skipPayment = getBooleanValue("skip-payment");
    }

    @Override
    public void validate() throws SettingException
    {
        // Fails unless the key name is exactly the one both constructors pass to super.
        String s = getKeyName();

        if(!s.equals("com.ixdaria.afc.shop.bean.ResponseOrder"))
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseOrder");
        }
    }
}
