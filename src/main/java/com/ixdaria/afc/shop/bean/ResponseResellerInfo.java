/*
 * Reseller details response: the shared AbstractShopRespApi fields plus a reseller id, an email
 * address and a URL, all held as strings. preWrite and postRead delegate to the superclass before
 * writing or reading these three named values. validate requires the key name to be this class's
 * fully qualified name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

public class ResponseResellerInfo extends AbstractShopRespApi
{
    private String resellerId;
    private String email;
    private String url;

    public ResponseResellerInfo()
    {
        super("com.ixdaria.afc.shop.bean.ResponseResellerInfo");
    }

    /**
     * The first four arguments go to the superclass constructor; the reseller values are stored
     * here unchecked.
     */
    public ResponseResellerInfo(String rn, String api, long fraudproofTimestamp, long resultCode,
                                String resellerId, String email, String url)
    {
        super("com.ixdaria.afc.shop.bean.ResponseResellerInfo", rn, api, fraudproofTimestamp, resultCode);
        this.resellerId = resellerId;
        this.email = email;
        this.url = url;
    }

    public final String getResellerId()
    {
        return resellerId;
    }

    public final String getEmail()
    {
        return email;
    }

    public final String getUrl()
    {
        return url;
    }

    @Override
    protected void preWrite()
    {
        // Superclass first, then reseller-id, email and url; postRead reads the same names in the
        // same order.
        super.preWrite();
        updateValue("reseller-id", resellerId);
        updateValue("email", email);
        updateValue("url", url);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        // Inherited fields are read before the reseller values, mirroring preWrite.
        super.postRead();
        resellerId = getStringValue("reseller-id");
        email = getStringValue("email");
        url = getStringValue("url");
    }

    @Override
    public void validate() throws SettingException
    {
        // Raises SettingException unless the key name is exactly the string both constructors pass
        // to super.
        String s = getKeyName();

        if(!s.equals("com.ixdaria.afc.shop.bean.ResponseResellerInfo"))
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseResellerInfo");
        }
    }
}
