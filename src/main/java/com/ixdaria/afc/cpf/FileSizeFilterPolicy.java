/*
 * Policy that holds an enable flag and a file size limit next to its ID, name and option. preWrite
 * clears the old values and writes the five fields to "rsv-" values, and postRead reads the same
 * five names back into the fields, so the two must stay in step. Equality, hashing and ordering
 * use only the ID.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.SettingException;

/**
 * FileSizeFilterPolicy is used to hold whether the file size filter is enabled
 * and its file size limit.
 *
 */
public class FileSizeFilterPolicy extends Policy
{
    private boolean enable;
    /**
     * Long.MAX_VALUE is the default; no range check is made in this class, so a zero or negative
     * limit is stored as given.
     */
    private long fileSizeLimit;

	public FileSizeFilterPolicy()
	{
        // Default instance: empty ID, name "File Size Filter", empty option, disabled, limit
        // Long.MAX_VALUE.
        this("", false, Long.MAX_VALUE);
	}

    /**
     * Constructs a file size filter.
     * @param aSID policy ID
     * @param aEnable Whether the file size filter is enabled.
     * @param aFileSizeLimit file size limit
     */
    public FileSizeFilterPolicy(String aSID, boolean aEnable, long aFileSizeLimit)
    {
    	this(aSID, "File Size Filter", aEnable, aFileSizeLimit);
    }

    public FileSizeFilterPolicy(String aSID, String aPolicyName, boolean aEnable, long aFileSizeLimit)
    {
    	this(aSID, aPolicyName, "", aEnable, aFileSizeLimit);
    }

    public FileSizeFilterPolicy(String aSID, String aPolicyName, String aPolicyOption, boolean aEnable, long aFileSizeLimit)
    {
        super("com.ixdaria.afc.cpf.FileSizeFilterPolicy");
        setID(aSID);
        setPolicyName(aPolicyName);
        setPolicyOption(aPolicyOption);
        // Allow-multiple is set to false, as in the network share policy.
        setAllowMultiple(false);
        enable = aEnable;
        fileSizeLimit = aFileSizeLimit;
    }

    public boolean getEnable() {return enable;}
    
    public void setEnable(boolean aEnable) {enable = aEnable;}
    
    public long getFileSizeLimit()
    {
    	return fileSizeLimit;
    }
    
    public void setFileSizeLimit(long aFileSizeLimit)
    {
    	fileSizeLimit = aFileSizeLimit;
    }

    public void validate()
        throws SettingException
    {
        String lNamespace = getKeyName();
        // Passes only when the key name is exactly this class's namespace string, which the
        // constructor supplies.
        if(!lNamespace.equals("com.ixdaria.afc.cpf.FileSizeFilterPolicy"))           // namespace incorrect
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.cpf.FileSizeFilterPolicy");
        }

        // Null-only checks: empty strings pass, so the default instance validates.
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
        // Old values are cleared first so each write reflects only the current fields.
        clearValues();

        updateValue("rsv-id", getID());
        updateValue("rsv-name", getPolicyName());
        updateValue("rsv-option", getPolicyOption());
        updateValue("rsv-enable", getEnable());
        // Written as a long; postRead reads it back with getLongValue under the same name.
        updateValue("rsv-file-size-limit", getFileSizeLimit());
    }

    protected void postRead()
    	throws SettingException.InvalidValueTypeExpt
    {
        setID(getStringValue("rsv-id"));
        setPolicyName(getStringValue("rsv-name"));
        setPolicyOption(getStringValue("rsv-option"));
        setEnable(getBooleanValue("rsv-enable"));
        // Uses the same five value names that preWrite writes, each into its own field.
        setFileSizeLimit(getLongValue("rsv-file-size-limit"));
    }

    public boolean equals(Object aObj)
    {
        // True only when compareTo returns 0, which ignores both the flag and the limit.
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
		// Null sorts last; a different class is caught as ClassCastException and sorts first; two
		// null IDs compare as equal.
		if (aObj == null)
		{
			return 1;
        }
		
		try
		{
			FileSizeFilterPolicy lTarget = (FileSizeFilterPolicy)aObj;
			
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
