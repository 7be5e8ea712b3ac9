/*
 * Holds one credit card entry as a key with a card number string and a card type string. preWrite
 * clears the values and writes both fields, postRead reads both back, and validate accepts only
 * the ResponseCreditCard key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

public class ResponseCreditCard extends Key implements ShpConstant
{
    /**
     * The card number is kept and written as a plain string, exactly as given; nothing here masks,
     * trims or checks it.
     */
    private String b_card_number;
    private String b_card_type;

	public ResponseCreditCard()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCreditCard");
	}

    public ResponseCreditCard(String cardNumber, String cardType)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCreditCard");

   		b_card_number = cardNumber;
		b_card_type = cardType;
    }

    public final String getCardNumber()
    {
        return b_card_number;
    }

	public final String getCardType()
	{
		return b_card_type;
	}

 	protected void preWrite()
	{
		// Clearing first means the values hold just card-number and card-type after each write.
		clearValues();
		updateValue("card-number", b_card_number);
		updateValue("card-type", b_card_type);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		b_card_number = getStringValue("card-number");
		b_card_type = getStringValue("card-type");
	}

 	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseCreditCard"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseCreditCard");
	}
}
