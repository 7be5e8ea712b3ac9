/*
 * Builds the shop request sent under the name "GetCatalogue", adding a currency code, a version
 * and a coupon code to the shared request fields handled by AbstractShopReqApi. preWrite and
 * postRead each run the base hook first and then write or read the three extra entries under
 * matching names. Modules can be nested beneath the request as sub-keys through addModule.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.lic.bean.RequestModule;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestCatalogue extends AbstractShopReqApi
{
    private String currencyCode, version, couponCode;

    public RequestCatalogue()
    {
        super("com.ixdaria.afc.shop.bean.RequestCatalogue");
    }

    public RequestCatalogue(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String currencyCode, String version, String couponCode)
    {
        // The second argument, "GetCatalogue", is this request's name; the other shared arguments
        // go to the base class unchanged.
        super("com.ixdaria.afc.shop.bean.RequestCatalogue", "GetCatalogue", softwareId, machineId,
            resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
        this.currencyCode = currencyCode;
        this.version = version;
        this.couponCode = couponCode;
    }

    @Override
    protected void preWrite()
    {
        // The base hook runs first and this class's three entries follow; postRead keeps the same
        // order when reading them back.
        super.preWrite();
        updateValue("currency-code", currencyCode);
        updateValue("version", version);
        updateValue("coupon-code", couponCode);
    }


    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        currencyCode = getStringValue("currency-code");
        version = getStringValue("version");
        couponCode = getStringValue("coupon-code");
    }

    /**
     * Each call nests one more RequestModule as a sub-key; nothing here checks for a module that
     * was already added.
     */
    public final void addModule(RequestModule module)
    {
        addSubKey(module);
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // Passes only when the key name equals the string both constructors give the superclass.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestCatalogue"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestCatalogue");
    }
}
