package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

/**
 * A named, typed value held by a Key. Subclasses hold the data and write the "type" and "data"
 * attributes; this class reads and writes the name and the inheritParentAttribute flag.
 */
public abstract class Value implements IConstants, IXMLable
{
	private Key owner;

	private String name;

	private boolean inheritParentAttribs = false;

	public Value(Key owner)
	{
		this.owner = owner;
	}

	public void parse(String uri, String localName, String qName, Attributes attrs)
	{
		if (attrs.getValue("name") != null)
		{
			name = attrs.getValue("name");
		}
	}

	public abstract void write(Element element);

	/**
	 * Writes the name and, when set, the inheritParentAttribute flag into the value element.
	 */
	protected void writeValue(Element element)
	{
		if (name != null)
		{
			element.setAttribute(new org.jdom.Attribute("name", name));
		}
		if (inheritParentAttribs)
		{
			element.setAttribute(new org.jdom.Attribute("inheritParentAttribute", "Y"));
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setInheritParentAttribs(boolean inheritParentAttribs)
	{
		this.inheritParentAttribs = inheritParentAttribs;
	}
}
