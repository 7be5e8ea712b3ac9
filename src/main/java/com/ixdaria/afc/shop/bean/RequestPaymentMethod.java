/*
 * Builds the "GetPaymentMethod" request, which adds no fields of its own. preWrite and postRead
 * are inherited unchanged from AbstractShopReqApi, and validate requires this class's qualified
 * key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestPaymentMethod extends AbstractShopReqApi
{
    public RequestPaymentMethod()
    {
        super("com.ixdaria.afc.shop.bean.RequestPaymentMethod");
    }

    public RequestPaymentMethod(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp)
    {
        // All arguments go to the base class; "GetPaymentMethod" is the only value this class
        // adds.
        super("com.ixdaria.afc.shop.bean.RequestPaymentMethod", "GetPaymentMethod", softwareId, machineId,
            resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // The expected name is the same string both constructors pass to the superclass.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestPaymentMethod"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestPaymentMethod");
    }
}
