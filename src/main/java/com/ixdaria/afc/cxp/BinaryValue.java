/*
 * Holds a byte array as a named value of a Key. The array is converted to and from a text "data"
 * attribute through LineCommandUtil's decode and encode.
 */
package com.ixdaria.afc.cxp;

import com.alrero.backup.LineCommandUtil;

import org.jdom.Element;
import org.xml.sax.Attributes;

public class BinaryValue extends Value

{
	private byte[] binaryData;

	public BinaryValue(Key owner)
	{
		this(owner, null, null);
	}
	
	public BinaryValue(	Key owner,
						String name,
						byte[] value)
	{
		super(owner);
		setName(name);

		binaryData = value;
	}

	public void parse(String uri, String localName, String qName, Attributes attrs)
	{
		super.parse(uri, localName, qName, attrs);

		if (attrs.getValue("data") != null)
		{
			binaryData = LineCommandUtil.decode(attrs.getValue("data"));
		}
		// Any value other than exactly "Y", including a missing attribute, turns off inheriting
		// parent attributes.
		setInheritParentAttribs("Y".equals(attrs.getValue("inheritParentAttribute")));
	}
	
	public void write(Element element)
	{
		org.jdom.Element valElement = new org.jdom.Element("Value");

		super.writeValue(valElement);
		valElement.setAttribute(new org.jdom.Attribute("type", "binary"));
		String strData = LineCommandUtil.encode(binaryData);
		valElement.setAttribute(new org.jdom.Attribute("data", strData));

		element.addContent(valElement);
	}

	/**
	 * Returns the stored array itself, so changing it changes this value.
	 */
	public byte[] getRaw()
	{
		return binaryData;
	}

	public void setRaw(byte[] data)
	{
		binaryData = data;
	}

}
