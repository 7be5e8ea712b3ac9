/*
 * Builds the "GetResellerInfo" request, which carries a second reseller id, resellerId2, in
 * addition to the resellerId passed to the base class. preWrite writes resellerId2 under
 * "reseller-id" after the base hook, and postRead reads it back under that name. The overridden
 * setResellerId writes to resellerId2 as well.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestResellerInfo extends AbstractShopReqApi
{
    /**
     * Set by the last constructor argument or by setResellerId, and kept apart from the resellerId
     * given to the base constructor.
     */
    private String resellerId2;

    public RequestResellerInfo()
    {
        super("com.ixdaria.afc.shop.bean.RequestResellerInfo");
    }

    public RequestResellerInfo(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String resellerId2)
    {
        super("com.ixdaria.afc.shop.bean.RequestResellerInfo", "GetResellerInfo", softwareId,
            machineId, resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
        this.resellerId2 = resellerId2;
    }

    @Override
    protected void preWrite()
    {
        super.preWrite();
        // resellerId2, not the constructor's resellerId argument, is what this line stores under
        // "reseller-id".
        updateValue("reseller-id", resellerId2);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        resellerId2 = getStringValue("reseller-id");
    }

    @Override
    public final void setResellerId(String resellerId)
    {
        resellerId2 = resellerId;
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // Only the key name is compared; resellerId2 may be null and still pass.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestResellerInfo"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestResellerInfo");
    }
}
