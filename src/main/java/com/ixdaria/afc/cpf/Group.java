/*
 * Group values are kept as named values on the inherited Key: preWrite clears them and writes each
 * field under a fixed name, and postRead reads the same names back into the fields. The two member
 * lists are flattened to numbered names starting at 1, such as opt-member-id-value-1 and
 * opt-member-id-value-2, and postRead reads upward from 1 until a read throws
 * InvalidValueTypeExpt. Identity rests on groupID alone: equals, hashCode and compareTo look only
 * at it, while validate demands that each of the five string fields be non-null.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** 
 * Base class of all Group objects
 */
public class Group extends Key implements IGroup
{
    /**
     * Sole input to equals, hashCode and compareTo; a null id orders before any non-null id.
     */
    private String groupID;
    private String groupName;
    private String memberID;
    private String memberKey;
    private String memberIDField;
    /**
     * Written as opt-max-entries; postRead reads it with -1 as the second argument to
     * getLongValue, unlike the string reads.
     */
    private long optMaxEntries;
    /**
     * Each entry is cast to String in preWrite, so a non-String element makes that cast throw
     * ClassCastException.
     */
    private List optMemberIDs;
    private List optNestedMemberIDs;

    public Group()
    {
        // Passes a fixed class id to Key; subclasses use the protected constructor to pass their
        // own.
        this("group.com.ixdaria.afc.cpf.Group");
    }

    protected Group(final String id)
    {
        super(id);
        // Both lists are created here so preWrite and postRead can iterate and clear them without
        // null checks.
        optMemberIDs = new ArrayList(16);
        optNestedMemberIDs = new ArrayList(16);
    }
    
    /**
     * Mirror of postRead: every name written here is read back there, with the same numbering for
     * list entries.
     */
    protected void preWrite()
    {
        // Cleanup keys
        clearValues();

        // Update keys
        updateValue("rsv-id",groupID);
        updateValue("rsv-group-name",groupName);
        updateValue("rsv-member-id",memberID);
        updateValue("rsv-member-id-field",memberIDField);
        updateValue("rsv-member-key",memberKey);

        updateValue("opt-max-entries",optMaxEntries);
        
        // Numbering starts at 1 to match postRead, which starts reading at 1; a two-entry list
        // writes opt-member-id-value-1 and opt-member-id-value-2.
        int nCnt = 1;
        for (Iterator it = optMemberIDs.iterator();
             it.hasNext();)
        {
            updateValue("opt-member-id-value-" + Integer.toString(nCnt),(String)it.next());
            nCnt++;
        }

        // The counter resets so nested entries are numbered from 1 independently of the member
        // entries.
        nCnt = 1;
        for (Iterator it = optNestedMemberIDs.iterator();
             it.hasNext();)
        {
            updateValue("opt-nested-member-id-value-" + Integer.toString(nCnt),(String)it.next());
            nCnt++;
        }
    }
    
    protected void postRead() throws InvalidValueTypeExpt
    {
        groupID = getStringValue("rsv-id");
        groupName = getStringValue("rsv-group-name");
        memberID = getStringValue("rsv-member-id");
        memberIDField = getStringValue("rsv-member-id-field");
        memberKey = getStringValue("rsv-member-key");

        optMaxEntries = getLongValue("opt-max-entries",-1);
       
        // Cleared before reading so entries from an earlier read are not kept alongside the new
        // ones.
        optMemberIDs.clear();
        int nCnt = 1;
        try
        {
            // The loop has no bound of its own; it ends only when getStringValue throws
            // InvalidValueTypeExpt, which the catch swallows. Example: with reads 1 and 2
            // succeeding and read 3 throwing, the list ends with two entries.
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

        // Same pattern for the nested list, with its own counter from 1.
        optNestedMemberIDs.clear();
        nCnt = 1;
        try
        {
            while (true)
            {
                optNestedMemberIDs.add(getStringValue("opt-nested-member-id-value-" + Integer.toString(nCnt)));
                nCnt++;
            }
        }
        catch (InvalidValueTypeExpt expt)
        {
            // Do nothing
        }
    }

    // The equals and hashCode methods must return equivalent values if (a.equals(b))
    // <p>
    // null objects must be equivalent
    // various scenarios with objects comparisons:
    // case 1: (null,null) -> true, transient distinction, both have
    //         no group id
    public boolean equals(Object obj)
    {
        // The instanceof check keeps compareTo's cast from throwing; null also fails it, so
        // equals(null) is false.
        if (!(obj instanceof Group))
        {
            return false;
        }
        if (compareTo(obj) == 0)
        {
            return true;
        }
        return false;
    }

    // case 2: (a,b) where a and b has same group id --> true,
    //         parsistent distinction, they have logically the
    //         same group id
    //
    // case 3: (a,b) where a and b has different group id-->
    //         false, parsistent distinction, both have group id
    //         but they are referring to different entity
    //
    public int hashCode()
    {
        // Groups equal by compareTo share a groupID or both lack one, so they get the same hash;
        // every group without an id hashes to -1.
        if (groupID == null)
        {
            return -1;
        }
        else
        {
            return groupID.hashCode();
        }
    }

    public int compareTo(Object obj)
    {
        Group c = (Group)obj;
    
        // Null ids order first: (null,null) gives 0, (null,"g") gives -1, ("g",null) gives 1,
        // otherwise String ordering, so "a" against "b" is negative.
        if (groupID == null)
        {
            return (c.groupID == null) ? 0 : -1; 
        }
        else
        {
            return (c.groupID == null) ? 1 : groupID.compareTo(c.groupID);
        }
    }
    
    /**
     * Checks run in this order and stop at the first null field; optMaxEntries and the two lists
     * are not checked, and an empty string passes.
     */
    public void validate() throws SettingException
    {
        if (groupID == null)
        {
            throw new SettingException("sGroupID cannot be null");
        }
        if (groupName == null)
        {
            throw new SettingException("sGroupName cannot be null");
        }
        if (memberID == null)
        {
            throw new SettingException("sMemberID cannot be null");
        }
        if (memberIDField == null)
        {
            throw new SettingException("sMemberIDField cannot be null");
        }
        if (memberKey == null)
        {
            throw new SettingException("sMemberKey cannot be null");
        }
    }

    public String getGroupID()
    {
        return groupID;
    }

    public void setGroupID(final String groupID)
    {
        this.groupID = groupID;
    }
    
    public String getGroupName()
    {
        return groupName;
    }
    
    public void setGroupName(final String s)
    {
        groupName = s;
    }
    
    public String getMemberID()
    {
        return memberID;
    }
    
    public void setMemberID(final String s)
    {
        memberID = s;
    }
    
    public String getMemberKey()
    {
        return memberKey;
    }
    
    public void setMemberKey(final String s)
    {
        memberKey = s;
    }
    
    public String getMemberIDField()
    {
        return memberIDField;
    }
    
    public void setMemberIDField(final String s)
    {
        memberIDField = s;
    }
    
    public long getOptMaxEntries()
    {
        return optMaxEntries;
    }
    
    public void setOptMaxEntries(final long multiplexes)
    {
        optMaxEntries = multiplexes;
    }
    
    public Collection getOptMemberIDs()
    {
        // Returns the live list, so changes made by the caller show up in the next preWrite.
        return optMemberIDs;
    }

    public void setOptMemberIDs(final List ids)
    {
        // Stores the given list itself; a later postRead clears that same list in place.
        optMemberIDs = ids;
    }
    
    public Collection getOptNestedMemberIDs()
    {
        return optNestedMemberIDs;
    }
    
    public void setOptNestedMemberIDs(final List ids)
    {
        optNestedMemberIDs = ids;
    }
}
