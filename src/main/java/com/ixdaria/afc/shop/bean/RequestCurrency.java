/*
 * Builds the "GetCurrency" request, which adds no fields of its own. It inherits preWrite and
 * postRead from AbstractShopReqApi unchanged and overrides only validate to require its own
 * qualified key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestCurrency extends AbstractShopReqApi
{
    public RequestCurrency()
    {
        super("com.ixdaria.afc.shop.bean.RequestCurrency");
    }

    public RequestCurrency(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp)
    {
        // Everything goes to the base class; "GetCurrency" is the only value this class adds.
        super("com.ixdaria.afc.shop.bean.RequestCurrency", "GetCurrency", softwareId, machineId,
            resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // The expected name is the same string both constructors pass to the superclass.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestCurrency"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestCurrency");
    }
}
