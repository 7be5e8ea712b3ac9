package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

public class LongValue extends Value
{
	private long value;

	/**
	 * The constructor of <code>LongValue</code> class.
	 */
	public LongValue(Key parent)
	{
		// The name is null and the value is -1 until parse or the setters change them.
		this(parent, null, -1);
	}

	/**
	 * The constructor of <code>LongValue()</code> class.
	 * 
	 * @param sName name of the value
	 * @param value associated value
	 */
	public LongValue(Key parent, String sName, long value)
	{
		super(parent);
		setName(sName);
		this.value = value;
	}

	/**
	 * Parse the XML element to get the attribute data
	 */
	public void parse(String sUri, String sLocalName, String sQName, Attributes attributes)
	{
		super.parse(sUri, sLocalName, sQName, attributes);
		// An absent data attribute keeps the current value, for example -1 from the one-argument
		// constructor. An empty string becomes 0. Any other non-numeric text makes Long.parseLong
		// throw NumberFormatException.
		if (attributes.getValue("data") != null)
		{
			if ("".equals(attributes.getValue("data")))
			{
				value = 0;
			}
			else
			{
				value = Long.parseLong(attributes.getValue("data"));
			}
		}

		setInheritParentAttribs("Y".equals(attributes.getValue("inheritParentAttribute")));
	}

	/**
	 * Write the long value into the <code>Element</code> DOM object
	 */
	public void write(Element element)
	{
		Element valueElement = new Element("Value");

		super.writeValue(valueElement);

		valueElement.setAttribute(new org.jdom.Attribute("type", "long"));
		valueElement.setAttribute(new org.jdom.Attribute("data", Long.toString(value)));

		element.addContent(valueElement);
	}

	/**
	 * get the LongValue
	 * 
	 * @return long the value associated with this LongValue
	 */
	public long getLong()
	{
		return value;
	}

	public void setLong(long value)
	{
		this.value = value;
	}
}
