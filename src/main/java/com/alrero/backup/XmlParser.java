package com.alrero.backup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an XML reply into a tree of ConfigNodeImpl: the returned node stands for the document and
 * its only child is the root element. An element's attributes are its properties, its child
 * elements its children and its trimmed text its value.
 */
public final class XmlParser
{
	public static ConfigNodeImpl parse(String xml) throws RestoreIoException
	{
		try
		{
			return parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RestoreIoException(e.getMessage());
		}
	}

	public static ConfigNodeImpl parse(InputStream in) throws RestoreIoException
	{
		return parse(new InputSource(in));
	}

	public static ConfigNodeImpl parse(Reader in) throws RestoreIoException
	{
		return parse(new InputSource(in));
	}

	private static ConfigNodeImpl parse(InputSource in) throws RestoreIoException
	{
		Document doc;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(in);
		}
		catch (Exception e)
		{
			throw new RestoreIoException("[XmlParser.parse] " + e.getMessage());
		}
		ConfigNodeImpl top = new ConfigNodeImpl(Node.DOCUMENT_NODE);
		top.addChild(toNode(doc.getDocumentElement()));
		return top;
	}

	private static ConfigNodeImpl toNode(Element element)
	{
		ConfigNodeImpl node = new ConfigNodeImpl(Node.ELEMENT_NODE);
		node.setName(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		if (attributes.getLength() > 0)
		{
			Hashtable props = new Hashtable();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				Node a = attributes.item(i);
				props.put(a.getNodeName(), a.getNodeValue());
			}
			node.setProperties(props);
		}
		StringBuffer text = new StringBuffer();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				node.addChild(toNode((Element) child));
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		String value = text.toString().trim();
		node.setValue(value.length() > 0 ? value : null);
		return node;
	}

	/** Throws unless the node is an element of the given name. */
	public static void checkName(ConfigNode node, String name) throws RestoreIoException
	{
		if (node == null || !name.equals(node.getName()))
			throw new RestoreIoException("[XmlParser.checkName] Expected tag '" + name + "', found '"
				+ (node == null ? null : node.getName()) + "'");
	}

	public static void checkTag(ConfigNode node, String name) throws RestoreIoException
	{
		checkName(node, name);
	}

	public static void checkTagName(ConfigNode node, String name) throws RestoreIoException
	{
		checkName(node, name);
	}

	/** The node's first child; throws when it has none. */
	public static ConfigNode firstChild(ConfigNode node) throws RestoreIoException
	{
		Enumeration children = node.getChildren();
		if (children == null || !children.hasMoreElements())
			throw new RestoreIoException("[XmlParser.firstChild] No child under '" + node.getName() + "'");
		return (ConfigNode) children.nextElement();
	}
}
