package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

public class StringValue extends Value
{
	private String stringData;

	public StringValue(Key owner)
	{
		this(owner, null, "");
	}

	public StringValue(Key owner, String name, String value)
	{
		super(owner);
		setName(name);

		stringData = value;
	}

	public void parse(String uri, String localName, String qName, Attributes attrs)
	{
		super.parse(uri, localName, qName, attrs);

		if (attrs.getValue("data") != null)
		{
			stringData = attrs.getValue("data");
		}
		setInheritParentAttribs("Y".equals(attrs.getValue("inheritParentAttribute")));
	}

	public void write(Element element)
	{
		org.jdom.Element valElement = new org.jdom.Element("Value");

		super.writeValue(valElement);
		valElement.setAttribute(new org.jdom.Attribute("type", "string"));
		valElement.setAttribute(new org.jdom.Attribute("data", stringData == null ? "" : stringData));

		element.addContent(valElement);
	}

	public String getString()
	{
		return stringData;
	}

	public void setString(String string)
	{
		stringData = string;
	}
}
