/*
 * Base for policies stored as named values on a Key: the id, name and option go to rsv-id,
 * rsv-name and rsv-option, and member ids go to numbered names from opt-member-id-value-1 upward.
 * Subclasses pass their own class id to the constructor.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class Policy extends Key
{
    private String id;
    private String policyName;
    private String policyOption;
    private Collection optMemberIDs;
    
    public Policy(final String classID)
    {
        super(classID);
        optMemberIDs = new ArrayList();
    }
    
    public String getID()
    {
        return id;
    }
    
    public void setID(final String id)
    {
        this.id = id;
    }
    
    public String getPolicyName()
    {
        return policyName;
    }
    
    public void setPolicyName(final String policyName)
    {
        this.policyName = policyName;
    }

    public String getPolicyOption()
    {
        return policyOption;
    }
    
    public void setPolicyOption(final String policyOption)
    {
        this.policyOption = policyOption;
    }

    public Collection getOptMemberIDs()
    {
        return optMemberIDs;
    }
    
    protected void preWrite()
    {
        // Cleanup keys
        clearValues();

        // Update keys
        updateValue("rsv-id",id);
        updateValue("rsv-option",policyOption);
        updateValue("rsv-name",policyName);
        
        // Numbering from 1 matches postRead, which reads upward from 1 until a read throws
        // InvalidValueTypeExpt.
        int nCnt = 1;
        for (Iterator it = optMemberIDs.iterator();
             it.hasNext();)
        {
            updateValue("opt-member-id-value-" + Integer.toString(nCnt),(String)it.next());
            nCnt++;
        }
    }
    
    protected void postRead() throws InvalidValueTypeExpt
    {
        id = getStringValue("rsv-id");
        policyName = getStringValue("rsv-name");
        policyOption = getStringValue("rsv-option");
       
        // The old collection is emptied before a new list replaces it, so a reference obtained
        // earlier from getOptMemberIDs is left empty, not refilled.
        optMemberIDs.clear();
        optMemberIDs = new ArrayList(16);
        int nCnt = 1;
        try
        {
            // Ends only through the InvalidValueTypeExpt caught below; entries read before it are
            // kept.
            while (true)
            {
                optMemberIDs.add(getStringValue("opt-member-id-value-" + Integer.toString(nCnt)));
                nCnt++;
            }
        }
        catch (InvalidValueTypeExpt expt)
        {
            // Do nothing
        }
    }
}
