/*
 * Holds a string as a named value of a Key under the type "expand-string", storing the "data" text
 * as given.
 */
package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

public class ExpandStringValue extends Value implements IConstants
{
	private String expandString;

	public ExpandStringValue(	Key owner,
								String name,
								String strData)
	{
		super(owner);
		setName(name);
		expandString = strData;
	}

	public void parse(String uri, String localName, String qName, Attributes attrs)
	{
		super.parse(uri, localName, qName, attrs);

		// When data is missing, the string passed to the constructor stays, and it may be null.
		if (attrs.getValue("data") != null)
		{
			expandString = attrs.getValue("data");
		}
		setInheritParentAttribs("Y".equals(attrs.getValue("inheritParentAttribute")));
	}

	public void write(Element element)
	{
		org.jdom.Element valElement = new org.jdom.Element("Value");

		super.writeValue(valElement);
		valElement.setAttribute(new org.jdom.Attribute("type", "expand-string"));
		valElement.setAttribute(new org.jdom.Attribute("data", expandString));

		element.addContent(valElement);
	}

	public String getExpandString()
	{
		return expandString;
	}

	/**
	 * Sets the field that getExpandString returns and write emits.
	 */
	public void setString(String string)
	{
		expandString = string;
	}

}
