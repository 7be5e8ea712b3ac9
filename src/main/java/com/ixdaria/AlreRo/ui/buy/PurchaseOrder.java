/*
 * Holds one purchase order. The account name, offer list, identity, country code, client contact
 * and promo code come from the constructor. Referral and discount codes, card, billing address and
 * a submitted flag are set later through setters and stay null or false until then. Values are
 * stored by reference, so getOffers returns the same list that was passed in.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.afc.shop.bean.RequestCreditCard;
import com.ixdaria.afc.shop.bean.ResponseClientContact;
import com.ixdaria.afc.shop.bean.ResponseOffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class PurchaseOrder
{
	private String accountName;
	private String countryCode;
	private String promoCode;
	private String referralCode;
	private String discountCode;
	private RequestCreditCard creditCard;
	private BillingAddress billingAddress;
	private ArrayList<ResponseOffer> offers;
	private NamedPair identity;
	private ResponseClientContact clientContact;
	/**
	 * Starts false; only setSubmitted changes it.
	 */
	private boolean submitted = false;

	public PurchaseOrder(String accountName, ArrayList<ResponseOffer> offers, NamedPair identity, String countryCode, ResponseClientContact clientContact, String promoCode)
	{
		this.accountName = accountName;
		this.offers = offers;
		this.identity = identity;
		this.countryCode = countryCode;
		this.clientContact = clientContact;
		this.promoCode = promoCode;
	}

	public final String getAccountName()
	{
		return accountName;
	}

	public final ArrayList<ResponseOffer> getOffers()
	{
		return offers;
	}

	public final NamedPair getIdentity()
	{
		return identity;
	}

	public final String getCountryCode()
	{
		return countryCode;
	}

	public final ResponseClientContact getClientContact()
	{
		return clientContact;
	}

	public final void setClientContact(ResponseClientContact clientContact)
	{
		this.clientContact = clientContact;
	}

	public final String getPromoCode()
	{
		return promoCode;
	}

	public final void setPromoCode(String promoCode)
	{
		this.promoCode = promoCode;
	}

	public final String getReferralCode()
	{
		return referralCode;
	}

	public final void setReferralCode(String referralCode)
	{
		this.referralCode = referralCode;
	}

	public final String getDiscountCode()
	{
		return discountCode;
	}

	public final void setDiscountCode(String discountCode)
	{
		this.discountCode = discountCode;
	}

	/**
	 * True only for the exact, case-sensitive code "DIS"; a null or unset discount code gives
	 * false.
	 */
	public final boolean isDiscounted()
	{
		return "DIS".equals(discountCode);
	}

	public final boolean isSubmitted()
	{
		return this.submitted;
	}

	public final void setSubmitted(boolean submitted)
	{
		this.submitted = submitted;
	}

	public final RequestCreditCard getCreditCard()
	{
		return creditCard;
	}

	public final void setCreditCard(RequestCreditCard creditCard)
	{
		this.creditCard = creditCard;
	}

	public final BillingAddress getBillingAddress()
	{
		return billingAddress;
	}

	/**
	 * Gives an empty string when no billing address has been set, and otherwise the comma-joined
	 * text from formatAddress.
	 */
	public final String getBillingAddressText()
	{
		return billingAddress != null ? billingAddress.formatAddress() : "";
	}

	public final void setBillingAddress(BillingAddress billingAddress)
	{
		this.billingAddress = billingAddress;
	}

	/**
	 * Copies any collection into a new typed list, casting each element. A null collection gives
	 * an empty list, and an element that is not a ResponseOffer raises ClassCastException at its
	 * cast.
	 */
	public static ArrayList<ResponseOffer> toOfferList(Collection offers)
	{
		ArrayList<ResponseOffer> offerList = new ArrayList<ResponseOffer>();
		Iterator iter = offers != null ? offers.iterator() : null;
		while (iter != null && iter.hasNext())
		{
			offerList.add((ResponseOffer) iter.next());
		}
		return offerList;
	}
}
