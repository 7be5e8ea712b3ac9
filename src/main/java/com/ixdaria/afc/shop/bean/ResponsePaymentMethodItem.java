/*
 * One payment method entry: a name and a credit-card flag, stored as named values, plus child
 * ResponseItem records returned by getItems. preWrite clears the value set and writes both fields,
 * and postRead reads them back with typed getters. validate requires the key name to be this
 * class's fully qualified name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.ShpConstant;

import java.util.ArrayList;
import java.util.Collection;

public class ResponsePaymentMethodItem extends Key implements ShpConstant
{
    /**
     * Written and read under the name is-credit-card-payment rather than the field's own name, so
     * preWrite and postRead must both use that spelling.
     */
    private boolean creditCardPayment;
    private String name;

    public ResponsePaymentMethodItem()
    {
        super("com.ixdaria.afc.shop.bean.ResponsePaymentMethodItem");
    }

    /**
     * Sets the key name exactly as the no-argument constructor does, so validate passes for
     * either.
     */
    public ResponsePaymentMethodItem(boolean creditCardPayment, String name)
    {
        super("com.ixdaria.afc.shop.bean.ResponsePaymentMethodItem");
        this.creditCardPayment = creditCardPayment;
        this.name = name;
    }

    public final boolean isCreditCardPayment()
    {
        return creditCardPayment;
    }

    public final String getName()
    {
        return name;
    }

    /**
     * Returns the ResponseItem children, or a new empty list when getSubKeys throws
     * ElementNotFoundExpt.
     */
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
        clearValues();
        updateValue("is-credit-card-payment", creditCardPayment);
        updateValue("name", name);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        // getBooleanValue throws InvalidValueTypeExpt if the stored value is not boolean, and name
        // is then left unread.
        creditCardPayment = getBooleanValue("is-credit-card-payment");
        name = getStringValue("name");
    }

    @Override
    public void validate() throws SettingException
    {
        // Any key name other than this class's fully qualified name raises SettingException.
        String s = getKeyName();

        if(!s.equals("com.ixdaria.afc.shop.bean.ResponsePaymentMethodItem"))
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponsePaymentMethodItem");
        }
    }
}
