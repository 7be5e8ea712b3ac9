/*
 * Response holding a list of receipt summaries as child ResponseReceiptInfo records. It has no
 * fields beyond AbstractShopRespApi, so the inherited preWrite and postRead do all value handling.
 * getReceiptInfos returns the children, or a new empty list when there are none. validate requires
 * the key name to equal this class's fully qualified name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseReceiptDates extends AbstractShopRespApi
{
    public ResponseReceiptDates()
    {
        super("com.ixdaria.afc.shop.bean.ResponseReceiptDates");
    }

    public ResponseReceiptDates(String rn, String api, long fraudproofTimestamp, long resultCode)
    {
        super("com.ixdaria.afc.shop.bean.ResponseReceiptDates", rn, api, fraudproofTimestamp, resultCode);
    }

    /**
     * An ElementNotFoundExpt from getSubKeys becomes an empty ArrayList, so a response with no
     * receipts yields an empty collection.
     */
    public final Collection getReceiptInfos()
    {
        try
        {
            return getSubKeys("com.ixdaria.afc.shop.bean.ResponseReceiptInfo");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            return new ArrayList();
        }
    }

    @Override
    public void validate() throws SettingException
    {
        // Raises SettingException for any key name other than the one passed to super.
        String s = getKeyName();

        if(!s.equals("com.ixdaria.afc.shop.bean.ResponseReceiptDates"))
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseReceiptDates");
        }
    }
}
