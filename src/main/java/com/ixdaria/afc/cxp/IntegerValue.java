/*
 * Holds an int as a named value of a Key and moves it through the "data" attribute as decimal
 * text. The one-argument constructor starts the value at -1.
 */
package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

public class IntegerValue extends Value

{
	private int integerData;

	public IntegerValue(Key owner)
	{
		this(owner, null, -1);
	}

	public IntegerValue(Key owner, String name, int value)
	{
		super(owner);
		setName(name);

		integerData = value;
	}

	public void parse(String uri, String localName, String qName, Attributes attrs)
	{
		super.parse(uri, localName, qName, attrs);

		if (attrs.getValue("data") != null)
		{
			// Empty text reads as 0. Other text goes to parseInt, so "1.5", or "3000000000"
			// (beyond the int range), throws NumberFormatException.
			if ("".equals(attrs.getValue("data")))
			{
				integerData = 0;
			}
			else
			{
				integerData = Integer.parseInt(attrs.getValue("data"));
			}
		}
		// Inheriting parent attributes is off unless the attribute is exactly "Y".
		setInheritParentAttribs("Y".equals(attrs.getValue("inheritParentAttribute")));
	}

	public void write(Element element)
	{
		org.jdom.Element valElement = new org.jdom.Element("Value");

		super.writeValue(valElement);
		valElement.setAttribute(new org.jdom.Attribute("type", "integer"));
		valElement.setAttribute(new org.jdom.Attribute("data", Integer.toString(integerData)));

		element.addContent(valElement);
	}

	public int getInteger()
	{
		return integerData;
	}

	public void setInteger(int i)
	{
		integerData = i;
	}

}
