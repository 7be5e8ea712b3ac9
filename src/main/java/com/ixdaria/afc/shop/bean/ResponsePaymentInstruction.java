/*
 * Keyed record with no values of its own; its content is a set of child ResponseItem records.
 * preWrite only clears the value set and postRead reads nothing, so all data lives in the sub-keys
 * returned by getItems. getItems yields an empty list rather than failing when there are none.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.ShpConstant;

import java.util.ArrayList;
import java.util.Collection;

public class ResponsePaymentInstruction extends Key implements ShpConstant
{
    public ResponsePaymentInstruction()
    {
        super("com.ixdaria.afc.shop.bean.ResponsePaymentInstruction");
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

    @Override
    protected void preWrite()
    {
        // Nothing follows the clear because the class has no fields to copy.
        clearValues();
    }

    /**
     * Declares no exception, since no typed value is read.
     */
    @Override
    protected void postRead()
    {
    }

    @Override
    public void validate() throws SettingException
    {
        // Fails unless the key name equals the class name passed to super.
        String s = getKeyName();

        if(!s.equals("com.ixdaria.afc.shop.bean.ResponsePaymentInstruction"))
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponsePaymentInstruction");
        }
    }
}
