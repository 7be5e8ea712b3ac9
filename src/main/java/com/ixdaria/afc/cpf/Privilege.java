package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.StringValue;
import com.ixdaria.afc.cxp.Value;

/** 
 * sID -- unique for each privilege
 * <br>
 * sPrivilegeName -- readable name for the priviledge
 * <br>
 * sPrivilege -- the privilege value
 * 
 */
public class Privilege extends Key implements IGroupable, Comparable
{
    public Privilege()
    {
        super("com.ixdaria.afc.cpf.Privilege");
    }

    /**
     * Returns null when the entry is missing or is not a StringValue.
     */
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

    public String getPrivilegeName()
    {
        Value v;
        if ((v = getValue("rsv-privilege-name")) instanceof StringValue)
        {
            StringValue value = (StringValue) v;
            return value.getString();
        }
        return null;
    }

    public String getPrivilege()
    {
        Value v;
        if ((v = getValue("rsv-privilege")) instanceof StringValue)
        {
            StringValue value = (StringValue) v;
            return value.getString();
        }
        return null;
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
        // A null argument sorts this object after it, so equals(null) is false.
        if (obj == null)
            return 1;

        try
        {
            Privilege c = (Privilege) obj;

            // A privilege without an ID sorts before one with an ID, and two without IDs compare
            // as equal.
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
            // Any other type is treated as "less", so equals with it returns false.
            return -1;
        }
    }

    public void validate() throws SettingException
    {
        // Both null and "" are rejected for each of the three fields.
        if ((getID() == null) || ("".equals(getID())))
        {
            throw new SettingException("sID cannot be null");
        }
        if ((getPrivilegeName() == null) || ("".equals(getPrivilegeName())))
        {
            throw new SettingException("sPrivilegeName cannot be null");
        }
        if ((getPrivilege() == null) || ("".equals(getPrivilege())))
        {
            throw new SettingException("sPrivilege cannot be null");
        }
    }
}
