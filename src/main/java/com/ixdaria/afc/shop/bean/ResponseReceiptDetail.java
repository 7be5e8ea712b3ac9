/*
 * Keyed record that acts as a container for child ResponseItem records. It overrides none of
 * preWrite, postRead or validate, so those behave as Key defines them. getItems returns the
 * children, or a new empty list when getSubKeys throws ElementNotFoundExpt.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.ShpConstant;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseReceiptDetail extends Key implements ShpConstant
{
    public ResponseReceiptDetail()
    {
        super("com.ixdaria.afc.shop.bean.ResponseReceiptDetail");
    }

    public final Collection getItems()
    {
        try
        {
            return getSubKeys("com.ixdaria.afc.shop.bean.ResponseItem");
        }
        catch(SettingRuntimeException.ElementNotFoundExpt e)
        {
            return new ArrayList();
        }
    }
}
