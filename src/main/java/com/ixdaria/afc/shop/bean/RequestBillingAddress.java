/*
 * Holds a billing address as six strings and mirrors them into the named values of a Key, so it
 * can be nested beneath a payment request through RequestPayment.addBillingAddress. preWrite
 * copies the fields out under hyphenated names, postRead copies them back under the same names,
 * and validate checks only the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

public class RequestBillingAddress extends Key implements ShpConstant
{
    /**
     * Stored names differ from field names: companyCity is stored as "company-city" and
     * companyCountry as "company-country".
     */
    private String street1, street2, companyCity, state, postalCode, companyCountry;

    /**
     * Only the key name is set here; every field stays null until postRead assigns it.
     */
    public RequestBillingAddress()
    {
        super("com.ixdaria.afc.shop.bean.RequestBillingAddress");
    }

    public RequestBillingAddress(String street1, String street2, String comanyCity,
                                 String state, String postalCode, String companyCountry)
    {
        super("com.ixdaria.afc.shop.bean.RequestBillingAddress");
        this.street1 = street1;
        this.street2 = street2;
        this.companyCity = comanyCity;
        this.state = state;
        this.postalCode = postalCode;
        this.companyCountry = companyCountry;
    }

    @Override
    protected void preWrite()
    {
        // Values are cleared before all six entries are written, null fields included; each name
        // here must match the one postRead reads, or a written value will not come back into its
        // field.
        clearValues();
        updateValue("street1", street1);
        updateValue("street2", street2);
        updateValue("company-city", companyCity);
        updateValue("state", state);
        updateValue("postal-code", postalCode);
        updateValue("company-country", companyCountry);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        street1 = getStringValue("street1");
        street2 = getStringValue("street2");
        companyCity = getStringValue("company-city");
        state = getStringValue("state");
        postalCode = getStringValue("postal-code");
        companyCountry = getStringValue("company-country");
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // The expected name is the same string both constructors pass to the superclass, so a bean
        // built by either one passes unless its key name is changed elsewhere.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestBillingAddress"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestBillingAddress");
    }

    public final String getStreet1()
    {
        return street1;
    }

    public final String getStreet2()
    {
        return street2;
    }

    public final String getCompanyCity()
    {
        return companyCity;
    }

    public final String getPostalCode()
    {
        return postalCode;
    }
}
