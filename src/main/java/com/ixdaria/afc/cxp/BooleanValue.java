/*
 * Holds a boolean as a named value of a Key, written as "Y" or "N" in the "data" attribute.
 */
package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

public class BooleanValue extends Value

{
	private boolean booleanData;

	public BooleanValue(Key owner)
	{
		this(owner, null, false);
	}
	
	public BooleanValue(Key owner, String name, boolean value)
	{
		super(owner);
		setName(name);

		booleanData = value;
	}

	public void parse(String uri, String localName, String qName, Attributes attrs)
	{
		super.parse(uri, localName, qName, attrs);
		// A missing data attribute keeps the current value, and any text other than "Y" reads as
		// false.
		if (attrs.getValue("data") != null)
		{
			booleanData = "Y".equals(attrs.getValue("data"));
		}

		// Inheritance is set on every parse and is off unless the attribute is exactly "Y".
		setInheritParentAttribs("Y".equals(attrs.getValue("inheritParentAttribute")));
	}
	
	public void write(Element element)
	{
		org.jdom.Element valElement = new org.jdom.Element("Value");

		super.writeValue(valElement);
		valElement.setAttribute(new org.jdom.Attribute("type", "boolean"));
		valElement.setAttribute(new org.jdom.Attribute("data", booleanData ? "Y" : "N"));

		element.addContent(valElement);
	}

	public boolean getBoolean()
	{
		return booleanData;
	}

	public void setBoolean(boolean b)
	{
		booleanData = b;
	}

}
