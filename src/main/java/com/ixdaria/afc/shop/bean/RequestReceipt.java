package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

/**
 * Builds the "GetReceipt" request, adding one receipt id to the base request fields. The id is
 * written under "receipt-id" after the base hook writes and read back under that name after the
 * base hook reads. validate checks only the key name.
 */
public class RequestReceipt extends AbstractShopReqApi
{
    private String receiptId;

    public RequestReceipt()
    {
        // receiptId stays null until postRead assigns it.
        super("com.ixdaria.afc.shop.bean.RequestReceipt");
    }

    public RequestReceipt(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String receiptId)
    {
        super("com.ixdaria.afc.shop.bean.RequestReceipt", "GetReceipt", softwareId, machineId,
            resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
        this.receiptId = receiptId;
    }

    @Override
    protected void preWrite()
    {
        // super.preWrite() must stay first, matching postRead, which reads the base entries before
        // "receipt-id".
        super.preWrite();
        updateValue("receipt-id", receiptId);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        receiptId = getStringValue("receipt-id");
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // The receipt id itself is not checked; only the key name decides the result.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestReceipt"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestReceipt");
    }
}
