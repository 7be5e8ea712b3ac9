package com.ixdaria.afc.cxp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A settings document: a list of root keys, read from and written to XML. A key element is
 * created as the class its name gives when that class is a Key, and as a plain Key otherwise.
 */
public class Setting
{
	private static final String ROOT_ELEMENT = "Setting";

	private ArrayList keys = new ArrayList();

	public Setting()
	{
	}

	public void addRootKey(Key key)
	{
		keys.add(key);
	}

	public ArrayList getKeys()
	{
		return keys;
	}

	public void setKey(ArrayList keys)
	{
		this.keys = keys;
	}

	// ///////////////////////////////////////////////////
	// write

	/**
	 * Validates every root key, then writes all of them as UTF-8 XML.
	 */
	public void write(OutputStream out) throws IOException
	{
		Element root = new Element(ROOT_ELEMENT);
		for (int i = 0; i < keys.size(); i++)
		{
			Key key = (Key) keys.get(i);
			try
			{
				key.validate();
			}
			catch (SettingException e)
			{
				IOException ioe = new IOException("[Setting.write] " + e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
			key.write(root);
		}
		new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(new Document(root), out);
		out.flush();
	}

	public void write(File file) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		write(buffer);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			buffer.writeTo(out);
		}
		finally
		{
			out.close();
		}
	}

	// ///////////////////////////////////////////////////
	// read

	/**
	 * Reads the root keys of the XML, adding them to the keys already held.
	 */
	public void read(InputStream in) throws IOException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.newSAXParser().parse(in, new Handler());
		}
		catch (SAXException e)
		{
			IOException ioe = new IOException("[Setting.read] " + e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
		catch (ParserConfigurationException e)
		{
			IOException ioe = new IOException("[Setting.read] " + e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	public void read(File file) throws IOException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try
		{
			read(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Creates the key for a key element: an instance of the class it names, or a plain Key.
	 * A setting whose keys are named otherwise than their classes overrides this.
	 */
	protected Key newKey(String sName)
	{
		if (sName != null && sName.indexOf('.') > 0)
		{
			try
			{
				return Key.getInstance(sName);
			}
			catch (Exception e)
			{
				// not a class name: a plain key
			}
			catch (LinkageError e)
			{
				// not a loadable class: a plain key
			}
		}
		return new Key(sName == null ? "" : sName);
	}

	private static Value newValue(Key owner, String sType)
	{
		if ("string".equals(sType))
		{
			return new StringValue(owner);
		}
		if ("integer".equals(sType))
		{
			return new IntegerValue(owner);
		}
		if ("long".equals(sType))
		{
			return new LongValue(owner);
		}
		if ("boolean".equals(sType))
		{
			return new BooleanValue(owner);
		}
		if ("double".equals(sType))
		{
			return new DoubleValue(owner);
		}
		if ("binary".equals(sType))
		{
			return new BinaryValue(owner);
		}
		if ("expand-string".equals(sType))
		{
			return new ExpandStringValue(owner, null, "");
		}
		if ("multi-string".equals(sType))
		{
			return new MultiStringValues(owner);
		}
		return null;
	}

	private final class Handler extends DefaultHandler
	{
		private final LinkedList<Key> open = new LinkedList<Key>();

		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
		{
			if ("Key".equals(qName))
			{
				Key key = newKey(attrs.getValue("name"));
				key.parse(uri, localName, qName, attrs);
				open.addLast(key);
			}
			else if ("Value".equals(qName) && !open.isEmpty())
			{
				Key owner = open.getLast();
				Value value = newValue(owner, attrs.getValue("type"));
				if (value == null)
				{
					return;
				}
				value.parse(uri, localName, qName, attrs);
				// A value read replaces one of the same name that the key's constructor set.
				if (value.getName() != null)
				{
					owner.removeValue(value.getName());
				}
				owner.addValue(value);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (!"Key".equals(qName) || open.isEmpty())
			{
				return;
			}
			Key key = open.removeLast();
			try
			{
				key.postRead();
			}
			catch (SettingException.InvalidValueTypeExpt e)
			{
				throw new SAXException(e);
			}
			if (open.isEmpty())
			{
				keys.add(key);
			}
			else
			{
				open.getLast().addSubKey(key);
			}
		}
	}
}
