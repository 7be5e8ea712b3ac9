package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.StringValue;
import com.ixdaria.afc.cxp.Value;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class represents a list of joined key values.
 * <br>
 * rsv-id -- sID (unique for the objet)
 * <br>
 * rsv-member-id-field -- sMemberIDField
 * <br>
 * rsv-member-key -- sMemberKey
 * <br>
 * opt-member-id-value-*
 * <br>
 * opt-nested-member-id-value-*
 * 
 */

public class PrivilegeGroup extends Key implements IGroupable, Comparable
{
    public PrivilegeGroup()
    {
        super("com.ixdaria.afc.cpf.PrivilegeGroup");
    }

    /**
     * Values are read straight from the stored key each time, not cached in fields.
     */
    public String getPrivilegeGroupName()
    {
        Value v;
        if ((v = getValue("rsv-privilege-group-name")) instanceof StringValue)
        {
            StringValue value = (StringValue) v;
            return value.getString();
        }
        return null;
    }

    public String getID()
    {
        Value v;
        if ((v = getValue("rsv-id")) instanceof StringValue)
        {
            StringValue value = (StringValue) v;
            return value.getString();
        }
        return null;
    }

    public String getMemberIDField()
    {
        Value v;
        if ((v = getValue("rsv-member-id-field")) instanceof StringValue)
        {
            StringValue value = (StringValue) v;
            return value.getString();
        }
        return null;
    }

    public String getMemberKey()
    {
        Value v;
        if ((v = getValue("rsv-member-key")) instanceof StringValue)
        {
            StringValue value = (StringValue) v;
            return value.getString();
        }
        return null;
    }

    /**
     * Builds a new list on every call, numbering entries from "opt-member-id-value-1".
     */
    public Collection getMemberIDValues()
    {
        ArrayList list = new ArrayList();
        Value v;
        StringValue value;

        // Stops at the first missing or non-string entry
        int i = 0;
        // A non-string value ends the list just as a missing one does, so entries after it are
        // ignored.
        while ((v = getValue("opt-member-id-value-" + Integer.toString(i + 1))) != null
               && v instanceof StringValue)
        {
            value = (StringValue) v;
            list.add(value.getString());
            i++;
        }
        return list;
    }

    public Collection getNestedMemberIDValues()
    {
        ArrayList list = new ArrayList();
        Value v;
        StringValue value;

        // Stops at the first missing or non-string entry
        int i = 0;
        // Uses the same stop rule as the member list, applied to the nested keys.
        while ((v = getValue("opt-nested-member-id-value-" + Integer.toString(i + 1))) != null
               && v instanceof StringValue)
        {
            value = (StringValue) v;
            list.add(value.getString());
            i++;
        }
        return list;
    }

    /*
     * The equals and hashCode methods must return equivalent values if (a.equals(b)) 
     * <p>
     * null objects must be equivalent
     * various scenarios with objects comparisons:
     * case 1: (null,null) -> true, transient distinction,
     * 			both have no id
     * case 2: (a,b) where a and b has same id --> true,
     * 			parsistent distinction, they have logically the same id
     * case 3: (a,b) where a and b has different id-->
     * 			false, parsistent distinction,  both have id but they are referring
     * 			to different entity
     */
    public boolean equals(Object obj)
    {
        if (compareTo(obj) == 0)
        {
            return true;
        }
        return false;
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
        // Follows the same ordering as Privilege.compareTo: null arguments sort first and entries
        // without IDs sort lowest.
        if (obj == null)
            return 1;

        try
        {
            PrivilegeGroup c = (PrivilegeGroup) obj;

            if ((getID() == null) && (c.getID() == null))
                return 0;
            else if (getID() == null)
                return -1;
            else if (c.getID() == null)
                return 1;
            else
                return getID().compareTo(c.getID());
        }
        catch (ClassCastException e)
        {
            // A different type compares as -1, so equals returns false.
            return -1;
        }
    }

    public void validate() throws SettingException
    {
        // ID, name, member key and member ID field must each be neither null nor "".
        if ((getID() == null) || ("".equals(getID())))
        {
            throw new SettingException("sID cannot be null");
        }
        if ((getPrivilegeGroupName() == null) || ("".equals(getPrivilegeGroupName())))
        {
            throw new SettingException("sPrivilegeGroupName cannot be null");
        }
        if ((getMemberKey() == null) || ("".equals(getMemberKey())))
        {
            throw new SettingException("sMemberKey cannot be null");
        }
        if ((getMemberIDField() == null) || ("".equals(getMemberIDField())))
        {
            throw new SettingException("sMemberIDField cannot be null");
        }
        if ((getMemberIDValues() == null) || (getMemberIDValues().size() < 0))
        {
            throw new SettingException("MemberIDValues cannot be null");
        }
        if ((getNestedMemberIDValues() == null) || (getNestedMemberIDValues().size() < 0))
        {
            throw new SettingException("NestedMemberIDValues cannot be null");
        }
    }

}
