/*
 * Permission attribute that leaves construction and parsing to Attribute, and on write wraps the
 * inherited attribute output in a new child element added to the given parent.
 */
package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

public class PermissionAttribute extends Attribute
{
	public PermissionAttribute(
			String sKeyName, int iCurrenctPriority, int iLowerPriorityRule, boolean bInheritable, byte inheritabilityRule, boolean bCascadable)
	{
		super(sKeyName, iCurrenctPriority, iLowerPriorityRule, bInheritable, inheritabilityRule, bCascadable);
	}

	/**
	 * Parse the raw content array and load the corresponding data fields
	 */
	public void parse(String sUri, String sLocalName, String sQName, Attributes attributes)
	{
		super.parse(sUri, sLocalName, sQName, attributes);
	}

	public void write(Element element)
	{
		Element attributeElement = new Element("Value");

		// The base class fills in this element's attributes before it is added to the parent.
		super.writeAttribute(attributeElement);

		element.addContent(attributeElement);
	}
}
