/*
 * Carries the six settings that govern how a value is prioritised, merged and inherited, and moves
 * them between XML and fields. The constructor sets the starting values, and parse overwrites only
 * those present in the SAX attributes. writeAttribute puts all six onto a JDOM element, with flags
 * as Y or N, so a written element parses back to the same state.
 */
package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

public abstract class Attribute implements IAttribute, IConstants, IXMLable

{
	private String type;

	private int priority;

	private int mergeRule;

	private boolean loadInheritable;

	private byte inheritability;

	private boolean recursive;

	public Attribute(String _type,
					int _priority,
					int _mergeRule,
					boolean _isLoadInheritable,
					byte _inheritability,
					boolean _recursive)
	{
		type = _type;
		priority = _priority;
		mergeRule = _mergeRule;
		loadInheritable = _isLoadInheritable;
		inheritability = _inheritability;
		recursive = _recursive;
	}
	
	/**
	 * Numeric attributes go through parseInt or parseByte, so text such as "high", or "300" for
	 * inheritability, throws NumberFormatException. A flag is true only for exactly "Y", so "y"
	 * and "N" both give false.
	 */
	public void parse(	String uri,
						String localName,
						String qName,
						Attributes attrs)
	{
		if (attrs.getValue("type") != null)
		{
			type = attrs.getValue("type");
		}
		if (attrs.getValue("priority") != null)
		{
			priority = Integer.parseInt(attrs.getValue("priority"));
		}
		if (attrs.getValue("mergeRule") != null)
		{
			mergeRule = Integer.parseInt(attrs.getValue("mergeRule"));
		}
		if (attrs.getValue("loadInheritable") != null)
		{
			loadInheritable = "Y".equals(attrs.getValue("loadInheritable"));
		}
		if (attrs.getValue("inheritability") != null)
		{
			inheritability = Byte.parseByte(attrs.getValue("inheritability"));
		}
		if (attrs.getValue("recursive") != null)
		{
			recursive = "Y".equals(attrs.getValue("recursive"));
		}
	}
	
	protected void writeAttribute(Element element)
	{
		org.jdom.Attribute temp;

		element.setAttribute(new org.jdom.Attribute("type", type));

		element.setAttribute(new org.jdom.Attribute("priority", Integer
						.toString(priority)));

		element.setAttribute(new org.jdom.Attribute("mergeRule", Integer
						.toString(mergeRule)));

		if (loadInheritable)
		{
			temp = new org.jdom.Attribute("loadInheritable", "Y");
		}
		else
		{
			temp = new org.jdom.Attribute("loadInheritable", "N");
		}
		element.setAttribute(temp);

		element.setAttribute(new org.jdom.Attribute("inheritability", Integer.toString(inheritability)));
		if (recursive)
		{
			temp = new org.jdom.Attribute("recursive", "Y");
		}
		else
		{
			temp = new org.jdom.Attribute("recursive", "N");
		}
		element.setAttribute(temp);
	}
	
	/**
	 * mergeRule is also left out of the hash. This stays consistent with equals, because equal
	 * attributes share every hashed field. Example: priority 5, loadInheritable true,
	 * inheritability 2 and recursive false give 5 ^ 0x80000000 ^ 2 = 0x80000007.
	 */
	public int hashCode()
	{
		/*
		 * type String should not count in.
		 */
		return priority ^ (loadInheritable ? 0x80000000 : 0) ^ inheritability
						^ (recursive ? 0x80000000 : 0);
	}
	
	public boolean equals(Object obj)
	{
		try
		{
			Attribute attrib = (Attribute) obj;
			if (type.equals(attrib.type)
							&& (priority == attrib.priority)
							&& (mergeRule == attrib.mergeRule)
							&& (loadInheritable == attrib.loadInheritable)
							&& (inheritability == attrib.inheritability)
							&& (recursive == attrib.recursive))
			{
				return true;
			}
			return false;
		}
		catch (ClassCastException cce)
		{
			return false;
		}
	}
}
