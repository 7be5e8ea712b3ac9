/*
 * Describes one item as a key with two integer codes, style and type, plus a text string. It can
 * hold nested ResponseItem children and ResponseItemRow children, so items form a tree. preWrite
 * clears the values and writes the three fields, postRead reads them back with the integer and
 * string accessors, and validate checks only the key name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.shop.ShpConstant;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseItem extends Key implements ShpConstant
{
	/**
	 * Raw integer codes with no range check here; they are written as integers and read with
	 * getIntegerValue.
	 */
	private int b_style;
	private int b_type;
	private String b_text;

	public ResponseItem()
	{
		super("com.ixdaria.afc.shop.bean.ResponseItem");
	}

	public ResponseItem(int style, int type, String text)
	{
		super("com.ixdaria.afc.shop.bean.ResponseItem");

		b_style = style;
		b_type = type;
		b_text = text;
	}

	public final int getStyle()
	{
		return b_style;
	}

	public final int getItemType()
	{
		return b_type;
	}

	public final String getText()
	{
		return b_text;
	}

 	protected void preWrite()
	{
		clearValues();
		updateValue("style", b_style);
		updateValue("type", b_type);
		updateValue("text", b_text);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// A style or type value stored as another type makes getIntegerValue throw
		// InvalidValueTypeExpt, which leaves text unread.
		b_style = getIntegerValue("style");
		b_type = getIntegerValue("type");
		b_text = getStringValue("text");
	}

 	public void validate() throws SettingException
	{
		String name = getKeyName();
		if (!name.equals("com.ixdaria.afc.shop.bean.ResponseItem"))
			throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseItem");
	}

    /**
     * Returns child items of this same class, so a caller walking the tree calls getItems on each
     * child in turn; a leaf gives an empty ArrayList.
     */
    public final Collection getItems()
    {
		try
		{
			return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponseItem");
		}
		catch(SettingRuntimeException.ElementNotFoundExpt snfe)
		{
			return (Collection)new ArrayList();
		}
    }

    /**
     * Returns the ResponseItemRow children, each of which holds further ResponseItem entries, or
     * an empty ArrayList if the lookup reports none.
     */
    public final Collection getItemRows()
    {
		try
		{
			return (Collection)getSubKeys("com.ixdaria.afc.shop.bean.ResponseItemRow");
		}
		catch(SettingRuntimeException.ElementNotFoundExpt snfe)
		{
			return (Collection)new ArrayList();
		}
    }
}
