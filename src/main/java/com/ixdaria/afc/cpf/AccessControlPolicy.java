/*
 * Holds one access mode and a list of member IDs as a policy key, optionally with FunctionArea
 * sub-keys attached when it is built. The access mode lives in a field: preWrite moves it into the
 * key's "rsv-access-mode" long value and postRead moves it back out, so it only persists across
 * that write and read pair. Equality, hashing and ordering all go by the ID alone, while validate
 * demands a non-empty ID and name.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.LongValue;
import com.ixdaria.afc.cxp.SettingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * AccessControlPolicy is used in System group policy to hold policy setting
 * for specified member of users and/or user groups.
 *
 */
public class AccessControlPolicy extends Policy implements IGroupable
{
	/**
	 * Kept as an int in memory but stored as a long value; postRead sets it to 0 when no stored
	 * value is found.
	 */
	private int accessMode;

    /**
     * Constructs the access control policy object.
     */
    public AccessControlPolicy()
    {
        // The delegation chain ends in the six-argument constructor; this one gives an empty ID,
        // name and option with access mode 0, so the object fails validate until an ID and a name
        // are set.
        this(0);
    }

    public AccessControlPolicy(int aAccessMode)
    {
        this("", "", aAccessMode, new ArrayList());
    }

    public AccessControlPolicy(String aID, String aPolicyName,
                               int aAccessMode,
                               Collection aOptMemberIDs)
    {
    	this(aID, aPolicyName, "", aAccessMode, aOptMemberIDs);
    }

    public AccessControlPolicy(String aID, String aPolicyName,
                               String aPolicyOption,
                               int aAccessMode,
                               Collection aOptMemberIDs)
    {
        this(aID, aPolicyName, aPolicyOption, aAccessMode, aOptMemberIDs, new ArrayList());
    }

    public AccessControlPolicy(String aID, String aPolicyName,
                               String aPolicyOption,
                               int aAccessMode,
                               Collection aOptMemberIDs,
                               Collection aFunctionAreas)
    {
        super("com.ixdaria.afc.cpf.AccessControlPolicy");
        setID(aID);
        setPolicyName(aPolicyName);
        setPolicyOption(aPolicyOption);
        accessMode = aAccessMode;

        // Each element must be a String or the cast throws ClassCastException; a null collection
        // throws NullPointerException at iterator().
        for (Iterator lIterator = aOptMemberIDs.iterator();
             lIterator.hasNext(); )
        {
            String string = (String)lIterator.next();
            getOptMemberIDs().add(string);
        }

        // Each element is cast to FunctionArea and added as a sub-key, in iteration order; a null
        // collection throws NullPointerException as above.
        for (Iterator lIterator = aFunctionAreas.iterator();
             lIterator.hasNext(); )
        {
            FunctionArea area = (FunctionArea)lIterator.next();
            addSubKey(area);
        }
    }

    public void validate()
        throws SettingException
    {
        // Empty strings are rejected as well as null, unlike the null-only checks in the other
        // policies here.
        if(getID() == null || "".equals(getID()))                                      // getID cannot be null
        {
            throw new SettingException("getID cannot be null");
        }
        if(getPolicyName() == null || "".equals(getPolicyName()))                                // getPolicyName cannot be null
        {
            throw new SettingException("getPolicyName cannot be null");
        }
    }

    protected void preWrite()
    {
    	super.preWrite();
    	
        // Reuses the value object when one is already present, so only its number changes;
        // otherwise a new one is created and added, so a second write adds no duplicate.
        LongValue lLongValue = (LongValue)getValue("rsv-access-mode");
        if(lLongValue == null)                                        // new long value
        {
            lLongValue = new LongValue(this,"rsv-access-mode", accessMode);
            addValue(lLongValue);
        }
        else
        {
            lLongValue.setLong(accessMode);
        }
    }

    protected void postRead()
    	throws SettingException.InvalidValueTypeExpt
    {
    	super.postRead();
    	
    	LongValue lValue = (LongValue)getValue("rsv-access-mode");
    	if(lValue == null)
    	{
    	    accessMode = 0;
    	}
    	else
    	{
        	// The (int) cast keeps only the low 32 bits, so a stored 4294967301 reads back as 5.
        	accessMode = (int)lValue.getLong();
    	}
    }

    public boolean equals(Object aObj)
    {
        // Delegates to compareTo, so two policies with the same ID are equal whatever their access
        // modes or members.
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
        // Uses only the ID, which keeps it consistent with equals; a null ID hashes to -1.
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
		// Null sorts after every policy; an object of another class lands in the catch and sorts
		// before it, so equals is false in both cases.
		if (aObj == null)
		{
			return 1;
        }
		
		try
		{
			AccessControlPolicy lTarget = (AccessControlPolicy)aObj;
			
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
	            // Plain String ordering: an ID of "A" against "B" gives a negative result.
	            return getID().compareTo(lTarget.getID());
	        }
		}
		catch (ClassCastException cce)
		{
			return -1;
		}
    }
}
