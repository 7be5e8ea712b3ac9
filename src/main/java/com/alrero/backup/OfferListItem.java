/*
 * Wraps a shop offer as a sortable list entry titled by the offer name, with quantity accessors
 * that read and write the offer directly. The buy quantity at construction is kept so
 * isCountChanged can tell whether setCount has since changed it, and the bonus parsed from the
 * purchased quantity is added into the total.
 */
package com.alrero.backup;

import com.ixdaria.afc.shop.bean.ResponseOffer;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.util.EncodingUtil;

import java.util.ArrayList;

import javax.swing.ImageIcon;

public final class OfferListItem extends ListItem implements Comparable
{
	private int originalCount = 0;

	public OfferListItem(ResponseOffer offer)
	{
		super(offer.getOfferName(), "", "", offer);

		ArrayList units = new ArrayList();

		originalCount = offer.getBuyQuantity();

		String un = offer.getDescription();
		units = OfferListItem.splitTokens(un);

		// An empty icon string leaves the icon null; a failure while decoding or building the
		// image is swallowed and also leaves it null.
		String file = offer.getIconFile();
		if(!"".equals(file))
		{
			try
			{
				byte[] iconBytes = EncodingUtil.decode(file);
				setIcon(new ImageIcon(iconBytes));
			}
			catch(Exception e)
			{
				// Do nothing if fail to get icon file
			}
		}
	}

	/**
	 * Splits on "#" and keeps only the non-empty pieces; empty input gives an empty list.
	 */
	private static ArrayList<String> splitTokens(String data)
	{
		ArrayList tokenList = new ArrayList();
		if(!"".equals(data))
		{
			String[] dataS = StringUtil.split(data, "#");
			for(int i = 0; i < dataS.length; i++)
			{
				if(!"".equals(dataS[i]))
				{
					tokenList.add(dataS[i]);
				}
			}
		}
		return tokenList;
	}

	public final ResponseOffer getOffer()
	{
		return (ResponseOffer)item;
	}

	public final String getCode()
	{
		return getOffer().getUnitPrice();
	}

	public final String getExtraInfo()
	{
		return getOffer().getTotalPrice();
	}

	public final int getCount()
	{
		return getOffer().getBuyQuantity();
	}

	public final void setCount(int count)
	{
		getOffer().setBuyQuantity(count);
	}

	public final int getBonus()
	{
		// A null or unparsable value counts as 0; for example "2" with a count of 3 gives a total
		// of 5.
		int bonus = 0;
		try
		{
			bonus = Integer.parseInt(getOffer().getPurchasedQuantity());
		}
		catch(Exception e)
		{
		} // Fail to get bonus
		return bonus;
	}

	public final int getTotal()
	{
		return getCount() + getBonus();
	}

	public final boolean isCountChanged()
	{

		return originalCount != getCount();
	}

	/**
	 * This item orders before any argument that is not an offer item (result -1); otherwise titles
	 * are compared with String.compareTo, which is case-sensitive.
	 */
	public int compareTo(Object anotherOfferListItem)
	{
		if(!(anotherOfferListItem instanceof OfferListItem))
			return -1;
		return getTitle().compareTo(((OfferListItem)anotherOfferListItem).getTitle());
	}
}
