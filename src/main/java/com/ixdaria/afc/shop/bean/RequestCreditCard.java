/*
 * Holds card details (holder first and last name, number, security code, type and expiration date)
 * as plain strings. They are mapped one-to-one onto named Key values, for nesting under a payment
 * request through RequestPayment.addCreditCard. preWrite clears and writes all six entries,
 * postRead reads them back by the same names, and validate checks only the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

public class RequestCreditCard extends Key implements ShpConstant
{
    /**
     * All six values are Strings, so no format, length or date check happens anywhere in this
     * class.
     */
    private String cardFirstName, cardLastName, cardNumber, securityCode, cardType, expirationDate;

    /**
     * Only the key name is set; every card field stays null until postRead assigns it.
     */
    public RequestCreditCard()
    {
        super("com.ixdaria.afc.shop.bean.RequestCreditCard");
    }

    public RequestCreditCard(String cardFirstName, String cardLastName, String cardNumber,
                             String securityCode, String cardType, String expirationDate)
    {
        super("com.ixdaria.afc.shop.bean.RequestCreditCard");
        this.cardFirstName = cardFirstName;
        this.cardLastName = cardLastName;
        this.cardNumber = cardNumber;
        this.securityCode = securityCode;
        this.cardType = cardType;
        this.expirationDate = expirationDate;
    }

    @Override
    protected void preWrite()
    {
        // Values are cleared before the six entries are written. The names used here and in
        // postRead must stay identical for a write followed by a read to round-trip.
        clearValues();
        updateValue("card-first-name", cardFirstName);
        updateValue("card-last-name", cardLastName);
        updateValue("card-number", cardNumber);
        updateValue("security-code", securityCode);
        updateValue("card-type", cardType);
        updateValue("expiration-date", expirationDate);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        // Each getter result replaces the field, including any value given to the constructor.
        cardFirstName = getStringValue("card-first-name");
        cardLastName = getStringValue("card-last-name");
        cardNumber = getStringValue("card-number");
        securityCode = getStringValue("security-code");
        cardType = getStringValue("card-type");
        expirationDate = getStringValue("expiration-date");
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // Passes only when the key name equals the string both constructors give the superclass;
        // the card fields themselves are not examined.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestCreditCard"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestCreditCard");
    }

    public final String getCardFirstName()
    {
        return cardFirstName;
    }

    public final String getCardLastName()
    {
        return cardLastName;
    }

    public final String getCardNumber()
    {
        return cardNumber;
    }

    public final String getSecurityCode()
    {
        return securityCode;
    }

    public final String getCardType()
    {
        return cardType;
    }

    public final String getExpirationDate()
    {
        return expirationDate;
    }
}
