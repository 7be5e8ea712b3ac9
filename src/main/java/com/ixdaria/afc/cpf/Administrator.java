/*
 * Administrator key whose identity is the string held in its "rsv-id" value; getID reads it, and
 * equals, hashCode, compareTo and validate all depend only on that ID.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.StringValue;
import com.ixdaria.afc.cxp.Value;

/**
 * Administrator setting key, identified by its ID.
 *
 */
public class Administrator extends Key implements IGroupable, Comparable
{
    public Administrator()
    {
        super("com.ixdaria.afc.cpf.Administrator");
    }

    // IGroupable interface
    public String getID()
    {
    	// Returns null when the value is missing or is not a StringValue, so a non-string ID
    	// counts as no ID.
    	Value lValue = getValue("rsv-id");
    	if (lValue instanceof StringValue)
    	{
    		StringValue lStringValue = (StringValue)lValue;
    		return lStringValue.getString();
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * Equal exactly when compareTo gives 0, that is when both IDs match or both are null.
     */
    public boolean equals(Object aObj)
    {
        if (compareTo(aObj) == 0)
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

	public int compareTo(Object aObj)
	{
		// Null sorts last and a non-Administrator sorts first via the caught ClassCastException;
		// two null IDs compare as equal.
		if (aObj == null)
		{
			return 1;
        }
		
		try
		{
			Administrator lTarget = (Administrator)aObj;
			
	        if ((getID() == null) && (lTarget.getID() == null))
	        {
	            return 0;
	        }
	        else if (getID() == null)
	        {
	            return -1;
	        }
	        else if (lTarget.getID() == null)
	        {
	            return 1;
	        }
	        else 
	        {
	            return getID().compareTo(lTarget.getID());
	        }
		}
		catch (ClassCastException cce)
		{
			return -1;
		}
    }

    public void validate()
        throws SettingException
    {
        // Empty IDs fail as well as null ones.
        if(getID() == null || "".equals(getID()))                                 // sID cannot be null
        {
            throw new SettingException("sID cannot be null");
        }
    }
}
