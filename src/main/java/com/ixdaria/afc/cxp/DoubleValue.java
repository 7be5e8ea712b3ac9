/*
 * Holds a double as a named value of a Key and moves it through the "data" attribute as decimal
 * text. The one-argument constructor starts the value at -1.
 */
package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

public class DoubleValue extends Value
{
	private double doubleData;

	public DoubleValue(Key owner)
	{
		this(owner, null, -1);
	}

	public DoubleValue(	Key owner,
						String name,
						double value)
	{
		super(owner);
		setName(name);

		doubleData = value;
	}

	public void parse(String uri, String localName, String qName, Attributes attrs)
	{
		super.parse(uri, localName, qName, attrs);

		if (attrs.getValue("data") != null)
		{
			// An empty string reads as 0 and never reaches parseDouble. Other malformed text, such
			// as "abc", still throws NumberFormatException.
			if ("".equals(attrs.getValue("data")))
			{
				doubleData = 0;
			}
			else
			{
				doubleData = Double.parseDouble(attrs.getValue("data"));
			}
		}
		setInheritParentAttribs("Y".equals(attrs.getValue("inheritParentAttribute")));
	}

	public void write(Element element)
	{
		org.jdom.Element valElement = new org.jdom.Element("Value");

		super.writeValue(valElement);
		valElement.setAttribute(new org.jdom.Attribute("type", "double"));
		// Double.toString may use exponent form, such as 1.0E10, which parseDouble reads back.
		valElement.setAttribute(new org.jdom.Attribute("data", Double.toString(doubleData)));

		element.addContent(valElement);
	}

	public double getDouble()
	{
		return doubleData;
	}
	
	public void setDouble(double d)
	{
		doubleData = d;
	}
	
}
