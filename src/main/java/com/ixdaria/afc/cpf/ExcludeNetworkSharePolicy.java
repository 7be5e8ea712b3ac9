/*
 * Policy that carries one on/off flag alongside its ID, name and option. The fields are the
 * working state: preWrite copies them into four "rsv-" values and postRead copies the same four
 * back, so the names used in both must match. The constructor sets allow-multiple to false, and
 * equality, hashing and ordering go by the ID alone.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.SettingException;

/**
 * ExcludeNetworkSharePolicy is used to hold whether to exclude network shares from 
 * backup list.
 *
 */
public class ExcludeNetworkSharePolicy extends Policy
{
    private boolean enable;

	public ExcludeNetworkSharePolicy()
	{
        // Default instance: empty ID, the fixed name "Exclude Network Share", empty option, flag
        // off.
        this("", false);
	}

    /**
     * Constructs the policy.
     * @param aSID policy ID
     * @param aEnable Whether network shares are excluded.
     */
    public ExcludeNetworkSharePolicy(String aSID, boolean aEnable)
    {
    	this(aSID, "Exclude Network Share", aEnable);
    }

    public ExcludeNetworkSharePolicy(String aSID, String aPolicyName, boolean aEnable)
    {
    	this(aSID, aPolicyName, "", aEnable);
    }

    public ExcludeNetworkSharePolicy(String aSID, String aPolicyName, String aPolicyOption, boolean aEnable)
    {
        super("com.ixdaria.afc.cpf.ExcludeNetworkSharePolicy");
        setID(aSID);
        setPolicyName(aPolicyName);
        setPolicyOption(aPolicyOption);
        setAllowMultiple(false);
        enable = aEnable;
    }

    public boolean getEnable() {return enable;}
    public void setEnable(boolean aEnable) {enable = aEnable;}

    public void validate()
        throws SettingException
    {
        // The key name must equal the namespace string that the constructor passes to super, so an
        // instance built by these constructors passes this check.
        String lNamespace = getKeyName();
        if(!lNamespace.equals("com.ixdaria.afc.cpf.ExcludeNetworkSharePolicy"))           // namespace incorrect
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.cpf.ExcludeNetworkSharePolicy");
        }

        // Only null is rejected here; an empty ID, name or option passes, so the default instance
        // validates.
        if(getID() == null)                                 // sID cannot be null
        {
            throw new SettingException("sID cannot be null");
        }

        if(getPolicyName() == null)                                // sPolicyName cannot be null
        {
            throw new SettingException("sPolicyName cannot be null");
        }

        if(getPolicyOption() == null)                              // sPolicyOption cannot be null
        {
            throw new SettingException("sPolicyOption cannot be null");
        }
    }

    protected void preWrite()
    {
        // Values are cleared before the updates so the stored set is rebuilt from the current
        // fields on every write.
        clearValues();

        updateValue("rsv-id", getID());
        updateValue("rsv-name", getPolicyName());
        updateValue("rsv-option", getPolicyOption());
        updateValue("rsv-enable", getEnable());
    }

    protected void postRead()
    	throws SettingException.InvalidValueTypeExpt
    {
        setID(getStringValue("rsv-id"));
        setPolicyName(getStringValue("rsv-name"));
        setPolicyOption(getStringValue("rsv-option"));
        // Reads the same four names that preWrite writes, in the same order.
        setEnable(getBooleanValue("rsv-enable"));
    }

    public boolean equals(Object aObj)
    {
        // Compares by ID only, so the flag plays no part in equality.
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
		// Null sorts last, other classes sort first via the caught ClassCastException, and null
		// IDs sort before non-null ones.
		if (aObj == null)
		{
			return 1;
        }
		
		try
		{
			ExcludeNetworkSharePolicy lTarget = (ExcludeNetworkSharePolicy)aObj;
			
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
}
