/*
 * Billing address that passes the name half of the region and country pairs to its superclass and
 * keeps their value halves for the display text that formatAddress builds.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.afc.shop.bean.RequestBillingAddress;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.NamePair;

public final class BillingAddress extends RequestBillingAddress
{
	private String region;
	private String countryName;

	public BillingAddress(String address1, String address2, String city, NamePair region, String postalCode, NamePair country)
	{
		super(address1, address2, city, region.getName(), postalCode, country.getName());
		this.region = region.getValue();
		this.countryName = country.getValue();
	}

	public final String formatAddress()
	{
		String address1 = StringUtil.trimTrailing(getStreet1(), ",");
		String address2 = StringUtil.trimTrailing(getStreet2(), ",");
		String city = StringUtil.trimTrailing(getCompanyCity(), ",");
		String regionName = StringUtil.trimTrailing(region, ",");
		String postCode = StringUtil.trimTrailing(getPostalCode(), ",");
		// Each part loses its trailing commas, and each non-empty part after the first street line
		// is prefixed with ", ". For example, street1 "1 Main St,", an empty street2, city
		// "Springfield", empty region and postcode, and country "Country" give "1 Main St,
		// Springfield, Country". The first street line is always emitted, even when empty.
		return address1
		+ ("".equals(address2) ? "" : ", " + address2)
		+ ("".equals(city) ? "" : ", " + city)
		+ ("".equals(regionName) ? "" : ", " + regionName)
		+ ("".equals(postCode) ? "" : ", " + postCode)
		+ ("".equals(countryName) ? "" : ", " + countryName);
	}
}
