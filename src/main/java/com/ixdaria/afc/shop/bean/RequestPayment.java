/*
 * Builds the "SendPayment" request: an invoice id, payment method, currency code and VAT on top of
 * the base request fields. Card, client contact and billing address keys are nested through the
 * three add methods. The longer constructor forwards to the shorter one, so every field is
 * assigned in one place. preWrite and postRead handle the base entries first, then the four extra
 * ones under matching names.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestPayment extends AbstractShopReqApi
{
    /**
     * vat is a String, so no numeric parsing, rounding or range check happens in this class.
     */
    private String invoiceId, paymentMethod, currencyCode, vat;

    public RequestPayment()
    {
        // All four fields stay null until postRead assigns them.
        super("com.ixdaria.afc.shop.bean.RequestPayment");
    }

    // The first of the five trailing values is ignored
    public RequestPayment(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String unused, String invoiceId, String paymentMethod,
        String currencyCode, String vat)
    {
        // Delegating with this(...) means the base class is initialised once, by the
        // twelve-argument constructor.
        this(softwareId, machineId, resellerId, licenseKey, locale, thirdPtyUserId,
            requestDate, timeStamp, invoiceId, paymentMethod, currencyCode, vat);
    }

    public RequestPayment(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String invoiceId, String paymentMethod, String currencyCode,
        String vat)
    {
        super("com.ixdaria.afc.shop.bean.RequestPayment", "SendPayment", softwareId, machineId,
            resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
        this.invoiceId = invoiceId;
        this.paymentMethod = paymentMethod;
        this.currencyCode = currencyCode;
        this.vat = vat;
    }

    @Override
    protected void preWrite()
    {
        // The base hook runs first; the four entries follow in the same order postRead reads them.
        super.preWrite();
        updateValue("invoice-id", invoiceId);
        updateValue("payment-method", paymentMethod);
        updateValue("currency-code", currencyCode);
        updateValue("vat", vat);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        invoiceId = getStringValue("invoice-id");
        paymentMethod = getStringValue("payment-method");
        currencyCode = getStringValue("currency-code");
        vat = getStringValue("vat");
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // Only the key name is checked; attached sub-keys and the four fields are not examined.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestPayment"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestPayment");
    }

    /**
     * The card's values live in the nested RequestCreditCard key, not among this request's own
     * entries.
     */
    public final void addCreditCard(RequestCreditCard card)
    {
        addSubKey(card);
    }

    /**
     * Nests the given contact as a sub-key, the same way as the card and the address.
     */
    public final void addClientContact(ResponseClientContact contact)
    {
        addSubKey(contact);
    }

    /**
     * The address's values live in the nested RequestBillingAddress key rather than in this
     * request's own entries.
     */
    public final void addBillingAddress(RequestBillingAddress address)
    {
        addSubKey(address);
    }
}
