package com.ixdaria.afc.cxp;

import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.xml.sax.Attributes;

/**
 * Base class for configuration data storage Key class which implement hierarchical storage structure.
 */
public class Key implements IConstants, IKey, IXMLable
{
	// key identifies what type of element is this
	private String keyName;

	// List of Sub-key, implemented using array
	// so children keys can be arrange in user
	// defined order
	private List<Key> subKeys;

	// values of the keys, implemented using array
	// so keys can be arranged in user defined order
	private List values;

	// attributes of the keys. implemented using
	// array so attributes can be arranged in user
	// defined order
	private Collection attributes;

	// content attribute of <key> element
	private String content = "";

	// inheritParentAttrib attribute of <key> element
	private boolean inheritParentAttribs = false;

	// allowMultiple attribute of <key> element
	private boolean allowMultiple = false;

	// priority of this key
	private int priority = -1;

	public Key(String sKeyName)
	{
		// Initial capacities only: 4 sub-keys, 16 values and 4 attributes. The lists still grow
		// past these sizes.
		this(sKeyName, 4, 16, 4);
	}

	public Key(String sKeyName, int iSizeOfSubKeys, int iSizeOfValues, int iSizeOfAttributes)
	{
		// A key name is never null after construction. getSubKey, existsSubKey and compareTo call
		// methods on child names without a null check, so they rely on this.
		if (sKeyName == null)
		{
			throw new SettingRuntimeException.InvalidValueExpt("[Key.<init>] sKeyName cannot be null");
		}
		this.keyName = sKeyName;
		// initialize the sub-keys
		subKeys = new ArrayList(iSizeOfSubKeys);
		// initialized the values
		values = new ArrayList(iSizeOfValues);
		// initialized the attributes
		attributes = new ArrayList(iSizeOfAttributes);
	}

	/**
	 * Method which is use to create an instance of <code>Key</code> Subclass.
	 * 
	 * @param sFullClassName class name of the <code>Key</code> to instantiate
	 * @return a Key object if successful
	 * @throws ClassNotFoundException thrown if the key class is not found
	 * @throws IllegalAccessException thrown if there is no permission to access the specified class
	 * @throws InstantiationException thrown if the specified class is an interface or an abstract class
	 */
	public static Key getInstance(String sFullClassName) throws SettingException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		Class c = null;
		Object o = null;

		// The class needs an accessible no-argument constructor. It is instantiated before the
		// type check, so a class that is not a Key still runs its constructor before the exception
		// is thrown.
		c = Class.forName(sFullClassName);
		if ((o = c.newInstance()) instanceof Key)
			return (Key) o;

		// else
		throw new SettingException("[Key.getInstance] '" + sFullClassName + "' is not of type Key");
	}

	/**
	 * Method which is used to open the specified Key
	 * 
	 * @param key current Key object
	 * @param sGroupID Format of group ID is group1/group2/group3
	 * @return Key object of the specified group id path
	 */
	public static Key openKey(Key key, String sGroupID)
	{
		// For "a/b/c" this descends three levels, taking the first child with each name. A missing
		// segment throws ElementNotFoundExpt. If the split yields null, the starting key itself is
		// returned.
		Key tempKey = key;

		String sID[] = StringUtil.split(sGroupID, "/");
		for (int i = 0; sID != null && i < sID.length; i++)
		{
			tempKey = tempKey.getSubKey(sID[i]);
		}
		return tempKey;
	}

	/**
	 * Subclass should override this method if it needs to take action before input validation or write to xml document
	 */
	protected void preWrite()
	{
	}

	/**
	 * Subclass should override this method if it needs to take action after reading
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if one of the values is of unexpected value type
	 */
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
	}

	/**
	 * This method parses and retrieves the attributes of this Key object
	 * 
	 * @param attributes all attributes parsed from the current key
	 */
	public void parse(String sUri, String sLocalName, String sQName, Attributes attributes)
	{
		// A flag is set only for the exact string "Y", so a missing attribute or "y" reads as
		// false. An absent content attribute leaves content null, and write then omits it.
		setInheritParentAttribs("Y".equals(attributes.getValue("inheritParentAttribute")));
		setContent(attributes.getValue("content"));
		setAllowMultiple("Y".equals(attributes.getValue("allowMultiple")));
	}

	/**
	 * Method which writes all keys/values/attributes of this key into a XML DOM document
	 * 
	 * @param element parent of this current key
	 */
	public void write(Element element)
	{
		// This must run first so that subclasses can move cached state into values before anything
		// is serialized.
		preWrite(); // consolidate cached data before write

		// key element
		Element keyElement = new Element("Key");

		// set name attribute only when it is neither null nor empty
		if (keyName != null && !"".equals(keyName))
		{
			keyElement.setAttribute(new org.jdom.Attribute("name", keyName));
		}

		// The attribute is only written when the flag is true, so the written value is always "Y".
		// Its absence reads back as false in parse.
		if (inheritParentAttribs)
		{
			keyElement.setAttribute(new org.jdom.Attribute("inheritParentAttribute", (inheritParentAttribs ? "Y" : "N")));
		}

		if (content != null) // write content attribute even when it is empty
		{
			keyElement.setAttribute(new org.jdom.Attribute("content", content));
		}

		// Unlike inheritParentAttribute, allowMultiple is always written, as "Y" or "N".
		keyElement.setAttribute(new org.jdom.Attribute("allowMultiple", (allowMultiple ? "Y" : "N")));
		
		// attributes
		for (Iterator iter = attributes.iterator(); iter.hasNext();)
		{
			// Children are written in a fixed order: attributes, then values, then sub-keys, each
			// in list order. Each sub-key writes its own subtree recursively.
			Attribute attribute = (Attribute) iter.next();
			attribute.write(keyElement);
		}

		// values
		for (Iterator iter = values.iterator(); iter.hasNext();)
		{
			Value value = (Value) iter.next();
			value.write(keyElement);
		}

		// sub-keys
		for (Iterator iter = subKeys.iterator(); iter.hasNext();)
		{
			Key key = (Key) iter.next();
			key.write(keyElement);
		}

		element.addContent(keyElement);
	}

	/**
	 * Subclass should override this method if it needs to perform things like valid range checking before a Key is saved to disk
	 * 
	 * @throws SettingException if the range of a value does not fall within its range
	 */
	public void validate() throws SettingException
	{
	}

	/**
	 * Does nothing by default.
	 */
	public void close()
	{
	}

	/**
	 * Method which is use to clear a Key object. Use with care.
	 */
	public void clear()
	{
		// The key name, content, flags and priority are left unchanged. Only the three child lists
		// are emptied.
		values.clear();
		attributes.clear();
		subKeys.clear();
	}

	/**
	 * Method which compares the key name of two Key objects.
	 * 
	 * @param obj
	 * @return the key name compare result
	 */
	public int compareTo(Object obj)
	{
		try
		{
			// Only ClassCastException is handled. A non-Key argument compares as less-than
			// whichever way round the call is made, so the order is not symmetric for mixed types.
			Key otherKey = (Key) obj;
			return keyName.compareTo(otherKey.keyName);
		}
		catch (ClassCastException ex)
		{
			return -1;
		}
	}

	/**
	 * Method which returns the key name
	 * 
	 * @return the key name
	 */
	public String getKeyName()
	{
		return keyName;
	}

	/**
	 * Method which is use to determine if this key has "inheritParentAttribute" attribute is set
	 * 
	 * @return <code>true</code> if inherits parent attribute otherwise <code>false</code>
	 */
	public boolean isInheritParentAttribs()
	{
		return inheritParentAttribs;
	}

	/**
	 * Method which is use to set setInheritParentAttrib flag
	 * 
	 * @param inheritParentAttribs <code>true</code> if inherits parent attribute otherwise <code>false</code>
	 */
	public void setInheritParentAttribs(boolean inheritParentAttribs)
	{
		this.inheritParentAttribs = inheritParentAttribs;
	}

	/**
	 * Method which is use to get the element value for the current key
	 * 
	 * @return content of the current key
	 */
	public String getContent()
	{
		return content;
	}

	/**
	 * Method which is used to set the DOM element value
	 * 
	 * @param content
	 */
	public void setContent(String content)
	{
		this.content = content;
	}

	/**
	 * Method which is use to determine if current key contains "allowMultiple" attribute is set to true, then you are allow to add more same key in the setting<br>
	 * 
	 * @return <code>true</code> if allows multiple, otherwise <code>false</code>
	 */
	public boolean isAllowMultiple()
	{
		return allowMultiple;
	}

	/**
	 * Method which is use to set allowMutiple flag
	 * 
	 * @param allowMultiple
	 */
	public void setAllowMultiple(boolean allowMultiple)
	{
		this.allowMultiple = allowMultiple;
	}

	/**
	 * This stays -1 until setPriority is called.
	 */
	public int getPriority()
	{
		return this.priority;
	}

	public void setPriority(int iImport)
	{
		this.priority = iImport;
	}

	// Sub-Key methods
	/**
	 * add a sub-key to the current key. The subkey will be added to the end of the list
	 * 
	 * @param child the sub key which will be added to the end of the list of all sub-keys
	 */
	public void addSubKey(Key child)
	{
		// Duplicates are not checked here, and the allowMultiple flag is not consulted.
		subKeys.add(child);
	}

	/**
	 * Method which is use to return all subkeys
	 * 
	 * @return Collection of all keys
	 */
	public Collection<Key> getSubKeys()
	{
		// This returns the live list, so changes made through it change this key directly.
		return subKeys;
	}

	public boolean existsSubKey(String sKey)
	{
		Key key;
		for (Iterator it = subKeys.iterator(); it.hasNext();)
		{
			key = (Key) it.next();
			// The match is exact and case-sensitive. A null sKey gives false.
			if ((key.getKeyName()).equals(sKey))
				return true;
		}
		return false;
	}

	/**
	 * get list of sub-keys defined under the give sub-key name
	 * 
	 * @param sName name of the sub-key
	 * @return List the list of sub keys with the same name as one supplied
	 * @throws SettingRuntimeException.ElementNotFoundExpt thrown when the key cannot be found within the sub-keys
	 */
	public List<Key> getSubKeys(String sName)
	{
		Key key = null;
		// A null or blank name throws instead of matching nothing. The caller receives either a
		// new non-empty list in insertion order or an exception, never an empty list.
		if (sName == null)
		{
			throw new SettingRuntimeException.ElementNotFoundExpt("[Key.getSubKeys]", keyName, "null");
		}
		else if ("".equals(sName.trim()))
		{
			throw new SettingRuntimeException.ElementNotFoundExpt("[Key.getSubKeys]", keyName, sName);
		}

		List list = new ArrayList();
		if (subKeys != null && subKeys.size() > 0)
		{
			for (Iterator it = subKeys.iterator(); it.hasNext();)
			{
				key = (Key) it.next();
				if ((sName.equals(key.getKeyName())))
				{
					list.add(key);
				}
			}
		}

		if (list.size() == 0)
		{
			throw new SettingRuntimeException.ElementNotFoundExpt("[Key.getSubKeys]", keyName, sName);
		}
		else
		{
			return list;
		}
	}

	/**
	 * Search for the first tag that has the given key name and return it
	 * 
	 * @param sName the sub-key
	 * @return Key the sub-key with the same name as the one supplied
	 * @throws SettingRuntimeException.ElementNotFoundExpt thrown when the key cannot be found within the sub-keys
	 */
	public Key getSubKey(String sName)
	{
		// Only the first match in insertion order is returned. A missing name throws here, while
		// getValue returns null.
		Key key;
		for (Iterator it = subKeys.iterator(); it.hasNext();)
		{
			key = (Key) it.next();
			if ((key.getKeyName()).equals(sName))
				return key;
		}
		throw new SettingRuntimeException.ElementNotFoundExpt("[Key.getSubKey]", keyName, sName);
	}

	/*
	 * Search for the all tags that has the given key name and remove them from the sub-keys of this key
	 */
	public List removeSubKeys(String sName)
	{
		// If no sub-key has the name, this throws before anything is removed. Otherwise every
		// match is removed and returned in its original order.
		List list = getSubKeys(sName);

		// remove each key from sub-key list
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			Key key = (Key) it.next();
			removeSubKey(key);
		}

		return list;
	}

	/*
	 * Delete the first tag that has the given key name
	 */
	public Key removeSubKey(String sName)
	{
		// This throws ElementNotFoundExpt when no sub-key has the name.
		Key key = getSubKey(sName);
		removeSubKey(key);

		return key;
	}

	/**
	 * remove an subKey from this key
	 * 
	 * @param key subKey to be removed
	 * @throws SettingRuntimeException.ElementNotFoundExpt thrown if key is not found.
	 */
	public void removeSubKey(Key key)
	{
		// List.remove removes the first element equal to key. If none is present, this throws
		// instead of returning quietly.
		if (subKeys.remove(key))
		{
			return;
		}
		throw new SettingRuntimeException.ElementNotFoundExpt("[Key.removeSubKey]", this.keyName, key.getKeyName());
	}

	/**
	 * Method which returns the total number of sub-keys length
	 * 
	 * @return total size of the sub-keys
	 */
	public int getSubKeysSize()
	{
		return subKeys.size();
	}

	// Value methods
	/**
	 * add a value to the current key. The value will be added to the end of the list
	 * 
	 * @param value the value which will be added to the list of all values
	 */
	public void addValue(Value value)
	{
		values.add(value);
	}

	/**
	 * clear all values in this key
	 */
	public void clearValues()
	{
		values.clear();
	}

	/**
	 * remove values by value name
	 * 
	 * @param sName name of the value to be removed
	 */
	public void removeValues(String sName)
	{
		// list of values clone by making a new instance of getValues(aName)
		ArrayList alist = new ArrayList(getValues(sName));
		// If no value has the name, the copy is empty and nothing is removed.
		for (int i = 0; i < alist.size(); i++)
		{
			removeValue((Value) alist.get(i));
		}
	}

	/**
	 * remove value by value name
	 * 
	 * @param sName name of the value to be removed
	 */
	public void removeValue(String sName)
	{
		// This does nothing when the name is absent, because getValue returns null and
		// removeValue(Value) ignores null.
		removeValue(getValue(sName));
	}

	/**
	 * remove a value from value list
	 * 
	 * @param value value to be removed
	 */
	public void removeValue(Value value)
	{
		if (value != null)
		{
			values.remove(value);
		}
	}

	/**
	 * search for value by name. If value of this name cannot be found, return null
	 * 
	 * @param sName name of the value to be retrieved
	 * @return the value found, or null if none
	 */
	public Value getValue(String sName)
	{
		Value value;
		// sName must not be null, since it is the receiver of equals. Only the first value with
		// the name is returned, even when several share it.
		for (Iterator it = values.iterator(); it.hasNext();)
		{
			value = (Value) it.next();
			if (sName.equals(value.getName()))
			{
				return value;
			}
		}
		return null;
	}

	/**
	 * get a list of all values
	 * 
	 * @return List the list of all values
	 */
	public Collection getValues()
	{
		// This returns the live list, so callers can change this key's values through it.
		return values;
	}

	/**
	 * get a list of values given the value name
	 */
	public Collection getValues(String sName)
	{
		List vlist = new ArrayList();
		Value value;
		for (Iterator it = values.iterator(); it.hasNext();)
		{
			value = (Value) it.next();
			// This returns a new list. Removing from it leaves this key unchanged, which is why
			// removeValues can iterate safely.
			if (sName.equals(value.getName()))
			{
				vlist.add(value);
			}
		}
		return vlist;
	}

	/**
	 * Method which returns the total size of values
	 * 
	 * @return size of the values
	 */
	public int getValueSize()
	{
		return values.size();
	}

	// Attribute methods

	/**
	 * Method which is use to add the specified attribute to the key
	 * 
	 * @param attribute Attribute specified
	 */
	public void addAttribute(Attribute attribute)
	{
		attributes.add(attribute);
	}

	/**
	 * Method which is used to remove the specified Attribute from the key.
	 * 
	 * @param attribute Attribute to be removed
	 */
	public void removeAttribute(Attribute attribute)
	{
		attributes.remove(attribute);
	}

	/**
	 * Returns an iterator over the attributes in this Key.
	 * 
	 * @return an iterator over the attributes in this Key.
	 */
	public Iterator getAttributeIterator()
	{
		return (attributes.iterator());
	}

	/**
	 * Method which returns the number of attributes length
	 * 
	 * @return total size of attributes
	 */
	public int getAttrbibuteSize()
	{
		return attributes.size();
	}

	/**
	 * Method which is use to remove all the attributes
	 * 
	 */
	public void removeAllAttributes()
	{
		attributes.clear();
	}

	/**
	 * Method which return collection of values which contains nested key member information
	 * 
	 * @return the values whose name contains "opt-nested-member-id-value"
	 */
	public Collection getNestedValues()
	{
		List nestedValues = new ArrayList();
		Value value;
		for (Iterator it = values.iterator(); it.hasNext();)
		{
			value = (Value) it.next();
			String sValue = value.getName();
			// This is a substring match, so any name containing the marker counts. Every value
			// name must be non-null.
			if (sValue.indexOf("opt-nested-member-id-value") != -1)
			{
				nestedValues.add(value);
			}
		}
		return nestedValues;
	}

	/**
	 * Method which return collection of nested keys based on key member collection passed in.
	 * 
	 * @param keyMembers
	 * @return the nested keys found
	 */
	public Collection getNestedKeys(Collection keyMembers)
	{
		// The result holds members without nested values that are reached through the nested-ID
		// chain. checkedKeys makes each member with nested values expand at most once, so cycles
		// terminate. A leaf reached by two paths appears twice.
		ArrayList usedKeys = new ArrayList();
		Set checkedKeys = new HashSet();
		collectNestedKeys(usedKeys, checkedKeys, keyMembers);
		return usedKeys;
	}

	/**
	 * Method which returns a collection of nested keys based on key member collection passed in.
	 * 
	 * @param usedKeys
	 * @param checkedKeys
	 * @param keyMembers
	 */
	private void collectNestedKeys(ArrayList usedKeys, Set checkedKeys, Collection keyMembers)
	{
		// The nested values are copied before iteration. Each one must be a StringValue, or the
		// cast below throws ClassCastException.
		List nestedValues = new ArrayList(getNestedValues());
		for (int i = 0; i < nestedValues.size(); i++)
		{
			Value value = (Value) nestedValues.get(i);
			StringValue nestedMemberIDValue = (StringValue) value;
			for (Iterator it = keyMembers.iterator(); it.hasNext();)
			{
				Key key = (Key) it.next();
				// "rsv-member-key" and "rsv-member-id-field" are read from this key, not from the
				// member. A member matches when its name equals rsv-member-key and its value named
				// by rsv-member-id-field has the same string as the nested value.
				Value temp = getValue("rsv-member-key");
				if ((temp != null) && (temp instanceof StringValue))
				{
					StringValue memberKeyValue = (StringValue) temp;
					if (key.getKeyName().equals(memberKeyValue.getString()))
					{
						temp = getValue("rsv-member-id-field");
						if ((temp != null) && (temp instanceof StringValue))
						{
							StringValue memberIDFieldValue = (StringValue) temp;
							temp = key.getValue(memberIDFieldValue.getString());
							if ((temp != null) && (temp instanceof StringValue))
							{
								StringValue keyMemberIDValue = (StringValue) temp;
								if (keyMemberIDValue.getString().equals(nestedMemberIDValue.getString()))
								{
									// getNestedValues never returns null, so only the size test
									// decides. A member with no nested values is a leaf and is
									// collected. Otherwise the search recurses into it.
									if ((key.getNestedValues() == null) || (key.getNestedValues().size() <= 0))
									{
										usedKeys.add(key);
									}
									else
									{
										if (!checkedKeys.contains(key))
										{
											checkedKeys.add(key);
											key.collectNestedKeys(usedKeys, checkedKeys, keyMembers);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// Convenient methods to support fetch and updating of values with a single command

	/**
	 * If the value with the specified sName does not already exists, a StringValue with sName and aString will be created and added to this key.
	 * 
	 * If the value with the specified sName already exists and is of type StringValue, then the data (StringValue) is set to aString.
	 * 
	 * If the value with the specified sName already exists and is NOT of type StringValue, then the original value is removed and a new StringValue with sName and aString will be created and added to this key.
	 * 
	 * @param sName a String
	 * @param aString a String
	 */
	public void updateValue(String sName, String aString)
	{
		Value v;

		// Only the first value with sName is considered. An int argument selects the int overload
		// and produces an IntegerValue, so pass a long, such as 5L, to get a LongValue.
		if ((v = getValue(sName)) == null)
		{
			addValue(new StringValue(this, sName, aString));
		}
		else if (v instanceof StringValue)
		{
			StringValue sV = (StringValue) v;
			sV.setString(aString);
		}
		else
		{
			// The replacement is appended at the end, so a type change moves the value to the end
			// of the written order. An update of the same type keeps its position.
			removeValue(v);
			addValue(new StringValue(this, sName, aString));
		}
	}

	/**
	 * If the value with the specified sName does not already exists, a LongValue with sName and aLong will be created and added to this key.
	 * 
	 * If the value with the specified sName already exists and is of type LongValue, then the data (LongValue) is set to aLong.
	 * 
	 * If the value with the specified sName already exists and is NOT of type LongValue, then the original value is removed and a new LongValue with sName and aLong will be created and added to this key.
	 * 
	 * @param sName a String
	 * @param aLong a long
	 */
	public void updateValue(String sName, long aLong)
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			addValue(new LongValue(this, sName, aLong));
		}
		else if (v instanceof LongValue)
		{
			LongValue lV = (LongValue) v;
			lV.setLong(aLong);
		}
		else
		{
			removeValue(v);
			addValue(new LongValue(this, sName, aLong));
		}
	}

	/**
	 * If the value with the specified sName does not already exists, a BooleanValue with sName and aBoolean will be created and added to this key.
	 * 
	 * If the value with the specified sName already exists and is of type BooleanValue, then the data (BooleanValue) is set to aBoolean.
	 * 
	 * If the value with the specified sName already exists and is NOT of type BooleanValue, then the original value is removed and a new BooleanValue with sName and aBoolean will be created and added to this key.
	 * 
	 * @param sName a String
	 * @param aBoolean a boolean
	 */
	public void updateValue(String sName, boolean aBoolean)
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			addValue(new BooleanValue(this, sName, aBoolean));
		}
		else if (v instanceof BooleanValue)
		{
			BooleanValue bV = (BooleanValue) v;
			bV.setBoolean(aBoolean);
		}
		else
		{
			removeValue(v);
			addValue(new BooleanValue(this, sName, aBoolean));
		}
	}

	/**
	 * If the value with the specified sName does not already exists, a BinaryValue with sName and bAry will be created and added to this key.
	 * 
	 * If the value with the specified sName already exists and is of type BinaryValue, then the data (BinaryValue) is set to bAry.
	 * 
	 * If the value with the specified sName already exists and is NOT of type BinaryValue, then the original value is removed and a new BinaryValue with sName and bAry will be created and added to this key.
	 * 
	 * @param sName a String
	 * @param bAry a byte[]
	 */
	public void updateValue(String sName, byte[] bAry)
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			addValue(new BinaryValue(this, sName, bAry));
		}
		else if (v instanceof BinaryValue)
		{
			BinaryValue bV = (BinaryValue) v;
			bV.setRaw(bAry);
		}
		else
		{
			removeValue(v);
			addValue(new BinaryValue(this, sName, bAry));
		}
	}

	/**
	 * If the value with the specified sName does not already exists, a DoubleValue with sName and aDouble will be created and added to this key.
	 * 
	 * If the value with the specified sName already exists and is of type DoubleValue, then the data (DoubleValue) is set to aDouble.
	 * 
	 * If the value with the specified sName already exists and is NOT of type DoubleValue, then the original value is removed and a new DoubleValue with sName and aDouble will be created and added to this key.
	 * 
	 * @param sName a String
	 * @param aDouble a double
	 */
	public void updateValue(String sName, double aDouble)
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			addValue(new DoubleValue(this, sName, aDouble));
		}
		else if (v instanceof DoubleValue)
		{
			DoubleValue dV = (DoubleValue) v;
			dV.setDouble(aDouble);
		}
		else
		{
			removeValue(v);
			addValue(new DoubleValue(this, sName, aDouble));
		}
	}

	/**
	 * If the value with the specified sName does not already exists, a IntegerValue with sName and aInteger will be created and added to this key.
	 * 
	 * If the value with the specified sName already exists and is of type IntegerValue, then the data (IntegerValue) is set to aInteger.
	 * 
	 * If the value with the specified sName already exists and is NOT of type IntegerValue, then the original value is removed and a new IntegerValue with sName and aInteger will be created and added to this key.
	 * 
	 * @param sName a String
	 * @param aInteger a int
	 */
	public void updateValue(String sName, int aInteger)
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			addValue(new IntegerValue(this, sName, aInteger));
		}
		else if (v instanceof IntegerValue)
		{
			IntegerValue iV = (IntegerValue) v;
			iV.setInteger(aInteger);
		}
		else
		{
			removeValue(v);
			addValue(new IntegerValue(this, sName, aInteger));
		}
	}

	/**
	 * If the value with the specified sName does not already exists, a ExpandStringValue with sName and aExpandString will be created and added to this key.
	 * 
	 * If the value with the specified sName already exists and is of type ExpandStringValue, then the data (ExpandStringValue) is set to aExpandString.
	 * 
	 * If the value with the specified sName already exists and is NOT of type ExpandStringValue, then the original value is removed and a new ExpandStringValue with sName and aExpandString will be created and added to this key.
	 * 
	 * @param sName a String
	 * @param aExpandString a String
	 */
	public void updateExpandStringValue(String sName, String aExpandString)
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			addValue(new ExpandStringValue(this, sName, aExpandString));
		}
		else if (v instanceof ExpandStringValue)
		{
			ExpandStringValue esV = (ExpandStringValue) v;
			esV.setString(aExpandString);
		}
		else
		{
			removeValue(v);
			addValue(new ExpandStringValue(this, sName, aExpandString));
		}
	}

	/**
	 * If the value with the specified sName does not already exists, a MultiStringValue with sName and aList will be created and added to this key.
	 * 
	 * If the value with the specified sName already exists and is of type MultiStringValue, then the data (MultiStringValue) is set to aList.
	 * 
	 * If the value with the specified sName already exists and is NOT of type MultiStringValue, then the original value is removed and a new MultiStringValue with sName and aList will be created and added to this key.
	 * 
	 * @param sName a String
	 * @param aList a List
	 */
	public void updateMultiStringValue(String sName, List aList)
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			addValue(new MultiStringValues(this, sName, aList));
		}
		else if (v instanceof MultiStringValues)
		{
			MultiStringValues mV = (MultiStringValues) v;
			mV.setList(aList);
		}
		else
		{
			removeValue(v);
			addValue(new MultiStringValues(this, sName, aList));
		}
	}

	// Convenient methods to support fetching of values with a single command

	/**
	 * If the value with the specified sName is not of type StringValue, a SettingException.InvalidValueTypeExpt will be raised.
	 * 
	 * @param sName a String
	 * 
	 * @return String - the data (StringValue) set by user during creation. null - if the value referenced by sName does not exists
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if the referenced value is not of type StringValue
	 */
	public String getStringValue(String sName) throws SettingException.InvalidValueTypeExpt
	{
		Value v;

		// An absent value gives null. A value of another type throws, even if it could be
		// converted.
		if ((v = getValue(sName)) == null)
		{
			return null;
		}
		if (!(v instanceof StringValue))
		{
			throw new SettingException.InvalidValueTypeExpt("[Key.getStringValue] Value '" + sName + "' is not of type StringValue");
		}
		StringValue sV = (StringValue) v;
		return sV.getString();
	}

	/**
	 * Set the default value of the LongValue to 0.
	 * 
	 * @param sName a String
	 * 
	 * @return long - data (LongValue), 0 if the value doesn't exists.
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if the referenced value is not of type LongValue
	 * @see #getLongValue(String, long)
	 */
	public long getLongValue(String sName) throws SettingException.InvalidValueTypeExpt
	{
		// A missing value gives 0 here, while getIntegerValue and getDoubleValue give -1. A stored
		// value equal to the default looks the same as an absent one.
		return getLongValue(sName, 0);
	}

	/**
	 * Set the default value of the LongValue.
	 * 
	 * If the value with the specified sName is not of type LongValue, a SettingException.InvalidValueTypeExpt will be raised.
	 * 
	 * @param sName a String
	 * @param defaultValue default value specific by user
	 * 
	 * @return long - data (LongValue), defaultValue - value specified by user if the value doesn't exists.
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if the referenced value is not of type LongValue
	 */
	public long getLongValue(String sName, long defaultValue) throws SettingException.InvalidValueTypeExpt
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			return defaultValue;
		}
		// An IntegerValue with this name is not widened and also throws.
		if (!(v instanceof LongValue))
		{
			throw new SettingException.InvalidValueTypeExpt("[Key.getLongValue] Value '" + sName + "' is not of type LongValue");
		}
		LongValue lV = (LongValue) v;
		return lV.getLong();
	}

	/**
	 * If the value with the specified sName is not of type BinaryValue, a SettingException.InvalidValueTypeExpt will be raised.
	 * 
	 * @param sName a String
	 * 
	 * @return byte[] - the data (BinaryValue), null - if the value doesn't exists.
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if the referenced value is not of type BinaryValue
	 */
	public byte[] getBinaryValue(String sName) throws SettingException.InvalidValueTypeExpt
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			return null;
		}
		if (!(v instanceof BinaryValue))
		{
			throw new SettingException.InvalidValueTypeExpt("[Key.getBinaryValue] Value '" + sName + "' is not of type BinaryValue");
		}
		BinaryValue bV = (BinaryValue) v;
		return bV.getRaw();
	}

	/**
	 * If the value with the specified sName is not of type BooleanValue, a SettingException.InvalidValueTypeExpt will be raised.
	 * 
	 * @param sName a String
	 * 
	 * @return boolean - data (BooleanValue), false if the value doesn't exists.
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if the referenced value is not of type BooleanValue
	 */
	public boolean getBooleanValue(String sName) throws SettingException.InvalidValueTypeExpt
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			// An absent value reads as false, the same as a stored false.
			return false;
		}
		if (!(v instanceof BooleanValue))
		{
			throw new SettingException.InvalidValueTypeExpt("[Key.getBooleanValue] Value '" + sName + "' is not of type BooleanValue");
		}
		BooleanValue bV = (BooleanValue) v;
		return bV.getBoolean();
	}

	/**
	 * If the value with the specified sName is not of type MultiStringValue, a SettingException.InvalidValueTypeExpt will be raised.
	 * 
	 * @param sName a String
	 * 
	 * @return a List - data (MultiStringValue) , null - if the value doesn't exists.
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if the referenced value is not of type MultiStringValue
	 */
	public List getMultiStringValue(String sName) throws SettingException.InvalidValueTypeExpt
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			return null;
		}
		if (!(v instanceof MultiStringValues))
		{
			throw new SettingException.InvalidValueTypeExpt("[Key.getMultiStringValue] Value '" + sName + "' is not of type MultiStringValue");
		}
		MultiStringValues mV = (MultiStringValues) v;
		return mV.getList();
	}

	/**
	 * If the value with the specified sName is not of type ExpandStringValue, a SettingException.InvalidValueTypeExpt will be raised.
	 * 
	 * @param sName a String
	 * 
	 * @return a String - data (ExpandStringValue), null - if the value doesn't exists.
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if the referenced value is not of type ExpandStringValue
	 */
	public String getExpandStringValue(String sName) throws SettingException.InvalidValueTypeExpt
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			return null;
		}
		if (!(v instanceof ExpandStringValue))
		{
			throw new SettingException.InvalidValueTypeExpt("[Key.getExpandStringValue] Value '" + sName + "' is not of type ExpandStringValue");
		}
		ExpandStringValue esV = (ExpandStringValue) v;
		return esV.getExpandString();
	}

	/**
	 * If the value with the specified sName is not of type DoubleValue, a SettingException.InvalidValueTypeExpt will be raised.
	 * 
	 * @param sName a String
	 * 
	 * @return double - data (DoubleValue), -1 - if the value doesn't exists.
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if the referenced value is not of type DoubleValue
	 */
	public double getDoubleValue(String sName) throws SettingException.InvalidValueTypeExpt
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			// -1 is returned for an absent value, so a stored -1.0 cannot be told apart from
			// absence.
			return -1;
		}
		if (!(v instanceof DoubleValue))
		{
			throw new SettingException.InvalidValueTypeExpt("[Key.getDoubleValue] Value '" + sName + "' is not of type DoubleValue");
		}
		DoubleValue dV = (DoubleValue) v;
		return dV.getDouble();
	}

	/**
	 * If the value with the specified sName is not of type IntegerValue, a SettingException.InvalidValueTypeExpt will be raised.
	 * 
	 * @param sName a String
	 * 
	 * @return int - the data (IntegerValue), -1 if the value doesn't exists
	 * 
	 * @exception SettingException.InvalidValueTypeExpt if the referenced value is not of type IntegerValue
	 */
	public int getIntegerValue(String sName) throws SettingException.InvalidValueTypeExpt
	{
		Value v;

		if ((v = getValue(sName)) == null)
		{
			// An absent value gives -1, unlike the 0 default of getLongValue.
			return -1;
		}
		if (!(v instanceof IntegerValue))
		{
			throw new SettingException.InvalidValueTypeExpt("[Key.getIntegerValue] Value '" + sName + "' is not of type IntegerValue");
		}
		IntegerValue iV = (IntegerValue) v;
		return iV.getInteger();
	}

	public static String toString(Object o)
	{
		// This is null-safe and gives the literal "null" where o.toString() would throw.
		if (o == null)
		{
			return "null";
		}
		else
		{
			return o.toString();
		}
	}

}
