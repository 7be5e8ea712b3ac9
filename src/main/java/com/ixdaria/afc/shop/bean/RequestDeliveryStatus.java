/*
 * Builds the "GetDeliveryStatus" request, adding a single invoice id to the base request fields.
 * The id is written under "invoice-id" after the base hook and read back under the same name after
 * the base read. validate checks only the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestDeliveryStatus extends AbstractShopReqApi
{
    private String invoiceId;

    public RequestDeliveryStatus()
    {
        // invoiceId stays null until postRead assigns it.
        super("com.ixdaria.afc.shop.bean.RequestDeliveryStatus");
    }

    public RequestDeliveryStatus(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String invoiceId)
    {
        super("com.ixdaria.afc.shop.bean.RequestDeliveryStatus", "GetDeliveryStatus", softwareId,
            machineId, resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
        this.invoiceId = invoiceId;
    }

    @Override
    protected void preWrite()
    {
        // super.preWrite() stays first so the base entries precede "invoice-id", the same order
        // postRead reads them in.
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

        // The invoice id is not checked; only the key name decides whether validation passes.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestDeliveryStatus"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestDeliveryStatus");
    }
}
