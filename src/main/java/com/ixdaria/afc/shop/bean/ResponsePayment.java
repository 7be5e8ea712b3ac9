/*
 * Payment response that adds no fields of its own to AbstractShopRespApi, so reading and writing
 * use the inherited preWrite and postRead unchanged. Its payload is a set of child records named
 * com.ixdaria.afc.lic.bean.ResponseLicenseInfo, returned by getLicenseInfos. validate requires the
 * key name to be this class's fully qualified name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.ArrayList;
import java.util.Collection;

public class ResponsePayment extends AbstractShopRespApi
{
    public ResponsePayment()
    {
        super("com.ixdaria.afc.shop.bean.ResponsePayment");
    }

    public ResponsePayment(String rn, String api, long fraudproofTimestamp, long resultCode)
    {
        super("com.ixdaria.afc.shop.bean.ResponsePayment", rn, api, fraudproofTimestamp, resultCode);
    }

    /**
     * getSubKeys reports a missing child set as ElementNotFoundExpt, which becomes a fresh empty
     * list. The children are looked up under a name from the lic.bean package rather than
     * shop.bean.
     */
    public final Collection getLicenseInfos()
    {
        try
        {
            return getSubKeys("com.ixdaria.afc.lic.bean.ResponseLicenseInfo");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            return new ArrayList();
        }
    }

    @Override
    public void validate() throws SettingException
    {
        String s = getKeyName();

        if(!s.equals("com.ixdaria.afc.shop.bean.ResponsePayment"))
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponsePayment");
        }
    }
}
