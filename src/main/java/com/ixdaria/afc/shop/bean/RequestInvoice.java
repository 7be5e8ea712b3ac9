/*
 * Builds the "GetInvoice" request, adding one invoice id to the base request fields under
 * "invoice-id". It has the same entry layout as the delivery-status and terms requests and differs
 * from them only in key name and request name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestInvoice extends AbstractShopReqApi
{
    private String invoiceId;

    public RequestInvoice()
    {
        // invoiceId stays null until postRead assigns it.
        super("com.ixdaria.afc.shop.bean.RequestInvoice");
    }

    public RequestInvoice(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String invoiceId)
    {
        super("com.ixdaria.afc.shop.bean.RequestInvoice", "GetInvoice", softwareId, machineId,
            resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
        this.invoiceId = invoiceId;
    }

    @Override
    protected void preWrite()
    {
        // The base hook runs before the invoice id is added; postRead mirrors this order.
        super.preWrite();
        updateValue("invoice-id", invoiceId);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        invoiceId = getStringValue("invoice-id");
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // Only the key name is compared; invoiceId may be null and still pass.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestInvoice"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestInvoice");
    }
}
