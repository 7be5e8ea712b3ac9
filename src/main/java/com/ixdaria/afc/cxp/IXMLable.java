package com.ixdaria.afc.cxp;

import org.jdom.Element;
import org.xml.sax.Attributes;

/**
 * A setting element that reads itself from SAX attributes and writes itself into a JDOM element.
 */
public interface IXMLable
{
	public void parse(String sUri, String sLocalName, String sQName, Attributes attributes);

	public void write(Element element);
}
