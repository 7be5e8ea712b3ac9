/*
 * Reads a privilege group's settings from the named string values held by its Key, and treats two
 * groups as the same when their rsv-id strings match. Each getter returns the string of its value,
 * or null when that name is absent or holds a non-string value. equals, hashCode and compareTo all
 * rest on getID, so sorting and hashing agree with equality. validate checks the required fields
 * in a fixed order and throws on the first one that is null or empty.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.StringValue;
import com.ixdaria.afc.cxp.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SystemPrivilegeGroup extends Key implements IGroupable, Comparable

/**
 *
 *         <StringValue name="rsv-id" str=""/>
 *         <StringValue name="rsv-admin-loginName" str=""/>
 *         <StringValue name="rsv-member-id-field" str=""/>
 *         <StringValue name="rsv-member-key" str=""/>
 *         <StringValue name="opt-nested-member-id-value-1" str="5"/>
 *         <StringValue name="opt-nested-member-id-value-2" str="6"/>
 */
{

	public SystemPrivilegeGroup()
	{
		super("com.ixdaria.afc.cpf.SystemPrivilegeGroup");
	}
	
	/**
	 * A missing value and a value of another Value subtype both give null here, as in the other
	 * getters.
	 */
	public String getID()
	{
		String sID = null;
		Value value = getValue("rsv-id");
		if (value instanceof StringValue)
		{
			StringValue stringValue = (StringValue) value;
			sID = stringValue.getString();
		}
		return sID;
	}
	
	public String getAdminLoginName()
	{
		String sAdminLoginName = null;
		Value value = getValue("rsv-admin-loginName");
		if (value instanceof StringValue)
		{
			StringValue stringValue = (StringValue) value;
			sAdminLoginName = stringValue.getString();
		}
		return sAdminLoginName;
	}
	
	public String getMemberIDField()
	{
		String sMemberIDField = null;
		Value value = getValue("rsv-member-id-field");
		if (value instanceof StringValue)
		{
			StringValue stringValue = (StringValue) value;
			sMemberIDField = stringValue.getString();
		}
		return sMemberIDField;
	}
	
	public String getMemberKey()
	{
		String sMemberKey = null;
		Value value = getValue("rsv-member-key");
		if (value instanceof StringValue)
		{
			StringValue stringValue = (StringValue) value;
			sMemberKey = stringValue.getString();
		}
		return sMemberKey;
	}
	
	public Collection getNestedMemberIDValues()
	{
		List listGroupMember = new ArrayList();
		// Scans suffixes 1, 2, 3 and so on, and stops at the first name that is absent or not a
		// string. If -1 and -2 are set and -3 is missing, the list holds two entries. A gap at -2
		// hides -3 and everything above it. The list is never null and may be empty.
		for (int i = 0; true; i++)
		{
			Value value = getValue("opt-nested-member-id-value-" + Integer.toString(i + 1));
			if ((value != null) && (value instanceof StringValue))
			{
				StringValue stringValue = (StringValue) value;
				listGroupMember.add(stringValue.getString());
			}
			else
			{
				break;
			}
		}
		return listGroupMember;
	}
	
	/**
	 * Two groups are equal when compareTo gives 0. That happens when they share an ID, or when
	 * both have none, whatever their other values.
	 */
	public boolean equals(Object obj)
	{
		if (compareTo(obj) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public int hashCode()
	{
		if (getID() == null)
		{
			return -1;
		}
		else
		{
			return getID().hashCode();
		}
	}
	
	public int compareTo(Object obj)
	{
		// A null argument sorts before this group.
		if (obj == null)
		{
			return 1;
		}
		try
		{
			SystemPrivilegeGroup groupItem = (SystemPrivilegeGroup) obj;
			if ((getID() == null) && (groupItem.getID() == null))
			{
				return 0;
			}
			// Groups without an ID sort ahead of groups that have one.
			if (getID() == null)
			{
				return -1;
			}
			if (groupItem.getID() == null)
			{
				return 1;
			}
			return getID().compareTo(groupItem.getID());
		}
		catch (ClassCastException cce)
		{
			// An argument that is not a SystemPrivilegeGroup compares as greater than this group,
			// so it is never equal to it.
			return -1;
		}
	}
	
	public void validate() throws SettingException
	{
		if ((getID() == null) || ("".equals(getID())))
		{
			throw new SettingException("sID cannot be null");
		}
		if ((getAdminLoginName() == null) || ("".equals(getAdminLoginName())))
		{
			throw new SettingException("sAdminLoginName cannot be null");
		}
		if ((getMemberKey() == null) || ("".equals(getMemberKey())))
		{
			throw new SettingException("sMemberKey cannot be null");
		}
		if ((getMemberIDField() == null) || ("".equals(getMemberIDField())))
		{
			throw new SettingException("sMemberIDField cannot be null");
		}
		if ((getNestedMemberIDValues() == null) || (getNestedMemberIDValues().size() < 0))
		{
			throw new SettingException("NestedMemberIDValues cannot be null");
		}
	}
}
