/*
 * Builds the "GetOrder" request: an invoice id, currency code, coupon code and version on top of
 * the base request fields. Any number of purchase items can be nested through addItem. preWrite
 * and postRead run the base hook first, then write or read the four extra entries under matching
 * names.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestOrder extends AbstractShopReqApi
{
    private String invoiceId, currencyCode, couponCode, version;

    public RequestOrder()
    {
        super("com.ixdaria.afc.shop.bean.RequestOrder");
    }

    /**
     * The trailing order here is invoiceId, currencyCode, couponCode, version, unlike
     * RequestCatalogue's currencyCode, version, couponCode. All are Strings, so swapped arguments
     * still compile.
     */
    public RequestOrder(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String invoiceId, String currencyCode, String couponCode,
        String version)
    {
        super("com.ixdaria.afc.shop.bean.RequestOrder", "GetOrder", softwareId, machineId,
            resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
        this.invoiceId = invoiceId;
        this.currencyCode = currencyCode;
        this.couponCode = couponCode;
        this.version = version;
    }

    @Override
    protected void preWrite()
    {
        // The four entries follow the base hook; names must match those in postRead.
        super.preWrite();
        updateValue("invoice-id", invoiceId);
        updateValue("currency-code", currencyCode);
        updateValue("coupon-code", couponCode);
        updateValue("version", version);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        invoiceId = getStringValue("invoice-id");
        currencyCode = getStringValue("currency-code");
        couponCode = getStringValue("coupon-code");
        version = getStringValue("version");
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // Checks only the key name; nested items are not validated here.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestOrder"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestOrder");
    }

    /**
     * Each call nests one RequestPurchaseItem as a sub-key; for example, two calls for offers with
     * quantities 1 and 2 leave two item keys under this order.
     */
    public final void addItem(RequestPurchaseItem item)
    {
        addSubKey(item);
    }
}
