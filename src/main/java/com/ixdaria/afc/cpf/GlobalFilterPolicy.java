/*
 * Policy that names which filter serves as the global filter for each product, data type and
 * platform, thirteen filter IDs in all. The IDs are plain string fields reached through getters
 * and setters. preWrite first runs the parent's write and then stores each ID as an "opt-" string
 * value, and postRead runs the parent's read and then loads the same thirteen names back.
 * Equality, hashing and ordering depend only on the inherited ID, and the static isGlobal tells a
 * global filter ID by its leading '-'.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.SettingException;

/**
 * Default Global filter ID under a group policy to describe what filtering rules that this group policy uses as the global filters.
 *
 */
public class GlobalFilterPolicy extends Policy
{
    /**
     * Two normal-filter IDs for the acb product, one for each platform.
     */
    private String acbFileWindowsNormalFilterID;
    private String acbFileMacNormalFilterID;

    /**
     * Seven normal-filter IDs for the obm product: file backup on four platforms, Domino on two
     * and Notes on one.
     */
    private String obmFileWindowsNormalFilterID;
    private String obmFileMacNormalFilterID;
    private String obmFileLinuxNormalFilterID;
    private String obmFileNetwareNormalFilterID;
    private String obmDominoWindowsNormalFilterID;
    private String obmDominoLinuxNormalFilterID;
    private String obmNotesWindowsNormalFilterID;

    /**
     * Four CDP filter IDs for obm file backup, one per platform, kept apart from the normal
     * filters above.
     */
    private String obmFileWindowsCdpFilterID;
    private String obmFileMacCdpFilterID;
    private String obmFileLinuxCdpFilterID;
    private String obmFileNetwareCdpFilterID;

    public GlobalFilterPolicy()
    {
        // Leaves every filter ID null; no constructor here sets the ID, name or option.
        super("com.ixdaria.afc.cpf.GlobalFilterPolicy");
    }

    /**
     * The getters and setters below store and return the reference as given; none of them checks
     * for null or calls isGlobal, and validate does not look at these fields.
     */
    public String getAcbFileWindowsNormalFilterID()
    {
        return acbFileWindowsNormalFilterID;
    }

    public void setAcbFileWindowsNormalFilterID(String acbFileWindowsNormalFilterID)
    {
        this.acbFileWindowsNormalFilterID = acbFileWindowsNormalFilterID;
    }

    public String getAcbFileMacNormalFilterID()
    {
        return acbFileMacNormalFilterID;
    }

    public void setAcbFileMacNormalFilterID(String acbFileMacNormalFilterID)
    {
        this.acbFileMacNormalFilterID = acbFileMacNormalFilterID;
    }

    public String getObmFileWindowsNormalFilterID()
    {
        return obmFileWindowsNormalFilterID;
    }

    public void setObmFileWindowsNormalFilterID(String obmFileWindowsNormalFilterID)
    {
        this.obmFileWindowsNormalFilterID = obmFileWindowsNormalFilterID;
    }

    public String getObmFileMacNormalFilterID()
    {
        return obmFileMacNormalFilterID;
    }

    public void setObmFileMacNormalFilterID(String obmFileMacNormalFilterID)
    {
        this.obmFileMacNormalFilterID = obmFileMacNormalFilterID;
    }

    public String getObmFileLinuxNormalFilterID()
    {
        return obmFileLinuxNormalFilterID;
    }

    public void setObmFileLinuxNormalFilterID(String obmFileLinuxNormalFilterID)
    {
        this.obmFileLinuxNormalFilterID = obmFileLinuxNormalFilterID;
    }

    public String getObmFileNetwareNormalFilterID()
    {
        return obmFileNetwareNormalFilterID;
    }

    public void setObmFileNetwareNormalFilterID(String obmFileNetwareNormalFilterID)
    {
        this.obmFileNetwareNormalFilterID = obmFileNetwareNormalFilterID;
    }

    public String getObmDominoWindowsNormalFilterID()
    {
        return obmDominoWindowsNormalFilterID;
    }

    public void setObmDominoWindowsNormalFilterID(String obmDominoWindowsNormalFilterID)
    {
        this.obmDominoWindowsNormalFilterID = obmDominoWindowsNormalFilterID;
    }

    public String getObmDominoLinuxNormalFilterID()
    {
        return obmDominoLinuxNormalFilterID;
    }

    public void setObmDominoLinuxNormalFilterID(String obmDominoLinuxNormalFilterID)
    {
        this.obmDominoLinuxNormalFilterID = obmDominoLinuxNormalFilterID;
    }

    public String getObmNotesWindowsNormalFilterID()
    {
        return obmNotesWindowsNormalFilterID;
    }

    public void setObmNotesWindowsNormalFilterID(String obmNotesWindowsNormalFilterID)
    {
        this.obmNotesWindowsNormalFilterID = obmNotesWindowsNormalFilterID;
    }

    public String getObmFileWindowsCdpFilterID()
    {
        return obmFileWindowsCdpFilterID;
    }

    public void setObmFileWindowsCdpFilterID(String obmFileWindowsCdpFilterID)
    {
        this.obmFileWindowsCdpFilterID = obmFileWindowsCdpFilterID;
    }

    public String getObmFileMacCdpFilterID()
    {
        return obmFileMacCdpFilterID;
    }

    public void setObmFileMacCdpFilterID(String obmFileMacCdpFilterID)
    {
        this.obmFileMacCdpFilterID = obmFileMacCdpFilterID;
    }

    public String getObmFileLinuxCdpFilterID()
    {
        return obmFileLinuxCdpFilterID;
    }

    public void setObmFileLinuxCdpFilterID(String obmFileLinuxCdpFilterID)
    {
        this.obmFileLinuxCdpFilterID = obmFileLinuxCdpFilterID;
    }

    public String getObmFileNetwareCdpFilterID()
    {
        return obmFileNetwareCdpFilterID;
    }

    public void setObmFileNetwareCdpFilterID(String obmFileNetwareCdpFilterID)
    {
        this.obmFileNetwareCdpFilterID = obmFileNetwareCdpFilterID;
    }

    public void validate()
        throws SettingException
    {
        // Checks only the inherited ID, name and option for null; the thirteen filter IDs may be
        // null or empty.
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
        // The parent write runs first, and the thirteen "opt-" values are then updated on top of
        // whatever it left.
        super.preWrite();
        // Each value name pairs with one field; a name changed here must be changed in postRead
        // too, or that field reads back from a different value.
        updateValue("opt-acb-file-windows-normal-filter-id", getAcbFileWindowsNormalFilterID());
        updateValue("opt-acb-file-mac-normal-filter-id", getAcbFileMacNormalFilterID());
        updateValue("opt-obm-file-windows-normal-filter-id", getObmFileWindowsNormalFilterID());
        updateValue("opt-obm-file-mac-normal-filter-id", getObmFileMacNormalFilterID());
        updateValue("opt-obm-file-linux-normal-filter-id", getObmFileLinuxNormalFilterID());
        updateValue("opt-obm-file-netware-normal-filter-id", getObmFileNetwareNormalFilterID());
        updateValue("opt-obm-domino-windows-normal-filter-id", getObmDominoWindowsNormalFilterID());
        updateValue("opt-obm-domino-linux-normal-filter-id", getObmDominoLinuxNormalFilterID());
        updateValue("opt-obm-notes-windows-normal-filter-id", getObmNotesWindowsNormalFilterID());
        updateValue("opt-obm-file-windows-cdp-filter-id", getObmFileWindowsCdpFilterID());
        updateValue("opt-obm-file-mac-cdp-filter-id", getObmFileMacCdpFilterID());
        updateValue("opt-obm-file-linux-cdp-filter-id", getObmFileLinuxCdpFilterID());
        updateValue("opt-obm-file-netware-cdp-filter-id", getObmFileNetwareCdpFilterID());
    }

    protected void postRead()
    	throws SettingException.InvalidValueTypeExpt
    {
        // The parent read runs first so the inherited fields are set before the filter IDs are
        // loaded.
        super.postRead();
        // Uses the same thirteen names as preWrite, in the same order.
        setAcbFileWindowsNormalFilterID(getStringValue("opt-acb-file-windows-normal-filter-id"));
        setAcbFileMacNormalFilterID(getStringValue("opt-acb-file-mac-normal-filter-id"));
        setObmFileWindowsNormalFilterID(getStringValue("opt-obm-file-windows-normal-filter-id"));
        setObmFileMacNormalFilterID(getStringValue("opt-obm-file-mac-normal-filter-id"));
        setObmFileLinuxNormalFilterID(getStringValue("opt-obm-file-linux-normal-filter-id"));
        setObmFileNetwareNormalFilterID(getStringValue("opt-obm-file-netware-normal-filter-id"));
        setObmDominoWindowsNormalFilterID(getStringValue("opt-obm-domino-windows-normal-filter-id"));
        setObmDominoLinuxNormalFilterID(getStringValue("opt-obm-domino-linux-normal-filter-id"));
        setObmNotesWindowsNormalFilterID(getStringValue("opt-obm-notes-windows-normal-filter-id"));
        setObmFileWindowsCdpFilterID(getStringValue("opt-obm-file-windows-cdp-filter-id"));
        setObmFileMacCdpFilterID(getStringValue("opt-obm-file-mac-cdp-filter-id"));
        setObmFileLinuxCdpFilterID(getStringValue("opt-obm-file-linux-cdp-filter-id"));
        setObmFileNetwareCdpFilterID(getStringValue("opt-obm-file-netware-cdp-filter-id"));
    }

    public boolean equals(Object aObj)
    {
        // Delegates to compareTo, so two instances with equal IDs are equal even when every filter
        // ID differs.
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
        // Hashes only the ID to match equals; a null ID gives -1.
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
		// Null sorts after any instance.
		if (aObj == null)
		{
			return 1;
        }
		
		try
		{
			// An argument of another class throws ClassCastException here, and the catch returns
			// -1.
			GlobalFilterPolicy lTarget = (GlobalFilterPolicy)aObj;
			
	        // Two null IDs are equal, a null ID sorts before a set one, and otherwise String
	        // ordering applies, e.g. "a" against "b" is negative.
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

    // A global filter ID starts with '-'.
    public static boolean isGlobal(String aFilterID)
    {
        // Only the first character is examined: "-x" returns true and "x" returns false; aFilterID
        // must be non-null and non-empty, since null throws NullPointerException and an empty
        // string throws StringIndexOutOfBoundsException.
        if(aFilterID.charAt(0) != '-')
        {
            return false;
        }
        return true;
    }
}
