/*
 * Builds the "GetTC" request, adding one invoice id to the base request fields. The id is written
 * under "invoice-id" after the base hook writes and read back under that name after the base hook
 * reads. validate checks only the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestTermsConditions extends AbstractShopReqApi
{
    private String invoiceId;

    public RequestTermsConditions()
    {
        // invoiceId stays null until postRead assigns it.
        super("com.ixdaria.afc.shop.bean.RequestTermsConditions");
    }

    public RequestTermsConditions(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String invoiceId)
    {
        super("com.ixdaria.afc.shop.bean.RequestTermsConditions", "GetTC", softwareId, machineId,
            resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
        this.invoiceId = invoiceId;
    }

    @Override
    protected void preWrite()
    {
        // The base hook runs before "invoice-id" is added, the same order postRead reads in.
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
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestTermsConditions"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestTermsConditions");
    }
}
