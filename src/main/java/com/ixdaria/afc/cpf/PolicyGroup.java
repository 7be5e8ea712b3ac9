/*
 * Extends Group with a user type and an owner, writing all of Group's keys plus rsv-user-type and
 * rsv-owner. Because Group's fields are private, preWrite and postRead here repeat Group's key
 * layout through its getters and setters, so the two layouts must be kept in step. postRead
 * supplies defaults for the two extra keys when their reads throw.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * Class represents a list of joined key values.
 */
public class PolicyGroup extends Group
{
    private String userType;
    private String owner;

    public PolicyGroup()
    {
        // Class id passed to Key; it lacks the group. prefix used by Group's no-argument
        // constructor.
        super("com.ixdaria.afc.cpf.PolicyGroup");
    }
    
    public String getUserType()
    {
        return userType;
    }
    
    public void setUserType(final String userType)
    {
        this.userType = userType;
    }
    
    public String getOwner()
    {
        return owner;
    }
    
    public void setOwner(final String owner)
    {
        this.owner = owner;
    }
    
    /**
     * Looser than Group.validate: group name and member id may be null here.
     */
    public void validate() throws SettingException
    {
        if (getGroupID() == null)
        {
            throw new SettingException("sGroupID cannot be null");
        }
        if (getMemberIDField() == null)
        {
            throw new SettingException("sMemberIDField cannot be null");
        }
        if (getMemberKey() == null)
        {
            throw new SettingException("sMemberKey cannot be null");
        }
    }
    
    protected void preWrite()
    {
        // Cleanup keys
        clearValues();

        // Update keys
        updateValue("rsv-id",getGroupID());
        updateValue("rsv-group-name",getGroupName());
        updateValue("rsv-member-id",getMemberID());
        updateValue("rsv-member-id-field",getMemberIDField());
        updateValue("rsv-member-key",getMemberKey());

        updateValue("opt-max-entries",getOptMaxEntries());
        
        int nCnt = 1;
        for (Iterator it = getOptMemberIDs().iterator();
             it.hasNext();)
        {
            updateValue("opt-member-id-value-" + Integer.toString(nCnt),(String)it.next());
            nCnt++;
        }

        nCnt = 1;
        for (Iterator it = getOptNestedMemberIDs().iterator();
             it.hasNext();)
        {
            updateValue("opt-nested-member-id-value-" + Integer.toString(nCnt),(String)it.next());
            nCnt++;
        }

        updateValue("rsv-user-type",getUserType());
        updateValue("rsv-owner",getOwner());
    }
    
    protected void postRead() throws InvalidValueTypeExpt
    {
        setGroupID(getStringValue("rsv-id"));
        setGroupName(getStringValue("rsv-group-name"));
        setMemberID(getStringValue("rsv-member-id"));
        setMemberIDField(getStringValue("rsv-member-id-field"));
        setMemberKey(getStringValue("rsv-member-key"));

        setOptMaxEntries(getLongValue("opt-max-entries",-1));
       
        // Empties the list Group currently holds before a new list replaces it through
        // setOptMemberIDs, so a reference obtained earlier from getOptMemberIDs ends up empty.
        getOptMemberIDs().clear();
        List memberIDs = new ArrayList(16);
        int nCnt = 1;
        try
        {
            // Ends when getStringValue throws InvalidValueTypeExpt for the next index; with reads
            // 1 to 3 succeeding and read 4 throwing, three ids are kept.
            while (true)
            {
                memberIDs.add(getStringValue("opt-member-id-value-" + Integer.toString(nCnt)));
                nCnt++;
            }
        }
        catch (InvalidValueTypeExpt expt)
        {
            // Do nothing
        }
        setOptMemberIDs(memberIDs);
        
        getOptNestedMemberIDs().clear();
        List nestedMemberIDs = new ArrayList(16);
        nCnt = 1;
        try
        {
            while (true)
            {
                nestedMemberIDs.add(getStringValue("opt-nested-member-id-value-" + Integer.toString(nCnt)));
                nCnt++;
            }
        }
        catch (InvalidValueTypeExpt expt)
        {
            // Do nothing
        }
        setOptNestedMemberIDs(nestedMemberIDs);
        
        // If this read throws InvalidValueTypeExpt, the user type becomes backup-user and postRead
        // carries on.
        try
        {
            setUserType(getStringValue("rsv-user-type"));
        }
        catch (InvalidValueTypeExpt expt)
        {
            setUserType("backup-user");
        }

        // The owner likewise falls back to the empty string, so a failing read of either extra key
        // does not abort postRead.
        try
        {
            setOwner(getStringValue("rsv-owner"));
        }
        catch (InvalidValueTypeExpt expt)
        {
            setOwner("");
        }
    }
}
