package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;

/**
 * This class provides objects for policy control information
 * 
 */
public class SharedBackupUserPolicy extends Policy
{
    private boolean enable;

    public SharedBackupUserPolicy()
    {
        // Defaults to an empty ID, the name "Shared Backup User", an empty option, and disabled.
        this("",false);
    }
    
    public SharedBackupUserPolicy(final String id,
                                  final boolean enable)
    {
        this(id,"Shared Backup User",enable);
    }

    public SharedBackupUserPolicy(final String id,
                                  final String policyName,
                                  final boolean enable)
    {
        this(id,
             policyName,
             "",
             enable);
    }
    
    public SharedBackupUserPolicy(final String id,
                                  final String policyName,
                                  final String policyOption,
                                  final boolean enable)
    {
        super("com.ixdaria.afc.cpf.SharedBackupUserPolicy");
        setID(id);
        setPolicyName(policyName);
        setPolicyOption(policyOption);
        // Set false for this policy type.
        setAllowMultiple(false);
        this.enable = enable;
    }
    
    public boolean getEnable()
    {
        return enable;
    }
    
    public void setEnable(final boolean enable)
    {
        this.enable = enable;
    }

    public void validate() throws SettingException
    {
        if (getID() == null)
        {
            throw new SettingException("sID cannot be null");
        }
        if (getPolicyName() == null)
        {
            throw new SettingException("sPolicyName cannot be null");
        }
        if (getPolicyOption() == null)
        {
            throw new SettingException("sPolicyOption cannot be null");
        }
    }
    
    /**
     * Member IDs from Policy are not written here, only these four entries.
     */
    protected void preWrite()
    {
        // Cleanup keys
        clearValues();

        // Update keys
        updateValue("rsv-id",getID());
        updateValue("rsv-name",getPolicyName());
        updateValue("rsv-option",getPolicyOption());
        updateValue("rsv-enable",getEnable());
    }
    
    protected void postRead() throws InvalidValueTypeExpt
    {
        setID(getStringValue("rsv-id"));
        setPolicyName(getStringValue("rsv-name"));
        setPolicyOption(getStringValue("rsv-option"));
        // There is no default, so a missing or mistyped "rsv-enable" aborts the read.
        setEnable(getBooleanValue("rsv-enable"));
    }	
    
    /*
     * The equals and hashCode methods must return equivalent values if (a.equals(b)) 
     * <p>
     * null objects must be equivalent
     * various scenarios with objects comparisons:
     * case 1: (null,null) -> true, transient distinction,
     * 			both have no group id
     * case 2: (a,b) where a and b has same group id --> true,
     * 			parsistent distinction, they have logically the same group id
     * case 3: (a,b) where a and b has different group id-->
     * 			false, parsistent distinction,  both have group id but they are referring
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
        // A null argument sorts after, so equals(null) is false.
        if (obj == null)
            return 1;

        try
        {
            SharedBackupUserPolicy c = (SharedBackupUserPolicy) obj;

            // Ordered by ID only. A missing ID sorts first, and two missing IDs are equal.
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
            // Objects of any other type compare as -1 and are never equal.
            return -1;
        }
    }
}
