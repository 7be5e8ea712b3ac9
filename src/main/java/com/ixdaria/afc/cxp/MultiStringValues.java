package com.ixdaria.afc.cxp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.Attributes;

public class MultiStringValues extends Value
{

	private List list;

	/**
	 * The constructor of <code>MultiStringValues</code> class that will create with name equals to <code>null</code> and an empty list.
	 */
	public MultiStringValues(Key parent)
	{
		// A fresh mutable list, so add works on a value built with this constructor.
		this(parent, null, new ArrayList());
	}

	/**
	 * The constructor of <code>MultiStringValues</code> class with given value <code>sName </code> and <code> value</code>.
	 * 
	 * @param sName the name of the <code>MultiStringValues</code>
	 * @param list the vector which contains all the data
	 */
	public MultiStringValues(Key parent, String sName, List list)
	{
		super(parent);
		setName(sName);
		// The list is stored without copying. Later changes by the caller show up here and in the
		// written data0, data1 attributes.
		this.list = list;
	}

	public void parse(String sUri, String sLocalName, String sQName, Attributes attributes)
	{
		String sValue = null;

		super.parse(sUri, sLocalName, sQName, attributes);
		// Each present dataN attribute is appended to the existing list, so parsing into a
		// non-empty list keeps the entries already there.
		for (int i = 0; i < attributes.getLength(); i++)
		{
			sValue = attributes.getValue("data" + Integer.toString(i));
			if (sValue != null)
			{
				add(sValue);
			}
		}

		setInheritParentAttribs("Y".equals(attributes.getValue("inheritParentAttribute")));
	}

	public void write(Element element)
	{

		Element valueElement = new Element("Value");

		super.writeValue(valueElement);
		valueElement.setAttribute(new org.jdom.Attribute("type", "multi-string"));
		int i = 0;
		// Numbering starts at 0. For ["a","b"] this writes data0="a" and data1="b". Each element
		// is written through toString.
		for (Iterator listIt = list.iterator(); listIt.hasNext(); i++)
		{
			String sName = "data";
			sName = sName + Integer.toString(i);
			String sValue = listIt.next().toString();

			valueElement.setAttribute(new org.jdom.Attribute(sName, sValue));
		}

		element.addContent(valueElement);
	}

	/**
	 * to get list of <code>MultiStrinValue</code>
	 * 
	 * @return List the list of multiStringValue objects
	 */
	public List getList()
	{
		return list;
	}

	/**
	 * Method which is use to set the list of String in MultiStringValue class
	 * 
	 * @param list
	 */
	public void setList(List list)
	{
		this.list = list;
	}

	/**
	 * Method which is use to add the specified string to list
	 * 
	 * @param sValue
	 */
	public void add(String sValue)
	{
		list.add(sValue);
	}

}
