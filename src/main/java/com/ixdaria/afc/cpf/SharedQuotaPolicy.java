/*
 * A quota policy holding an enable flag, a shared quota and a maximum percentage on top of
 * Policy's id, name and option. Constructors chain down to the six-argument one, filling in a
 * blank id, the name Shared Group Quota, an empty option, false and zeros as needed. preWrite and
 * postRead store six values under rsv- names and replace Policy's versions, so member ids from
 * Policy are neither written nor read by this class. Equality and ordering use the id alone.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;

/**
 * This class provides objects for policy control information
 * 
 */
public class SharedQuotaPolicy extends Policy
{
    private boolean enable;
    private long sharedQuota;
    private long maxPercentage;
	
    public SharedQuotaPolicy()
    {
        // Yields id "", disabled, quota 0 and percentage 0; validate accepts the blank id because
        // it only rejects null.
        this("",false,0,0);
    }

    public SharedQuotaPolicy(final String id,
                             final boolean enable,
                             final long sharedQuota,
                             final long maxPercentage)
    {
        this(id,"Shared Group Quota",enable,sharedQuota,maxPercentage);
    }

    public SharedQuotaPolicy(final String id,
                             final String policyName,
                             final boolean enable,
                             final long sharedQuota,
                             final long maxPercentage)
    {
        this(id,policyName,"",enable,sharedQuota,maxPercentage);
    }
	
    public SharedQuotaPolicy(final String id,
                             final String policyName,
                             final String policyOption,
                             final boolean enable,
                             final long sharedQuota,
                             final long maxPercentage)
    {
        super("com.ixdaria.afc.cpf.SharedQuotaPolicy");
        setID(id);
        setPolicyName(policyName);
        setPolicyOption(policyOption);
        // Called on Key; set to false on each instance, whichever constructor is used.
        setAllowMultiple(false);
        this.enable = enable;
        this.sharedQuota = sharedQuota;
        this.maxPercentage = maxPercentage;
    }

    public boolean getEnable()
    {
        return enable;
    }

    public void setEnable(final boolean enable)
    {
        this.enable = enable;
    }

    public long getSharedQuota()
    {
        return sharedQuota;
    }

    public void setSharedQuota(final long sharedQuota)
    {
        this.sharedQuota = sharedQuota;
    }

    public long getMaxPercentage()
    {
        return maxPercentage;
    }

    public void setMaxPercentage(final long maxPercentage)
    {
        this.maxPercentage = maxPercentage;
    }

    /**
     * Only the three inherited strings are checked; the flag and both long values, whatever their
     * size or sign, are not.
     */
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
     * Writes the same six names that postRead reads; adding a field needs a matching line in both
     * methods.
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
        updateValue("rsv-shared-quota",getSharedQuota());
        updateValue("rsv-max-percentage",getMaxPercentage());
     }

    protected void postRead() throws InvalidValueTypeExpt
    {
        setID(getStringValue("rsv-id"));
        setPolicyName(getStringValue("rsv-name"));
        setPolicyOption(getStringValue("rsv-option"));
        setEnable(getBooleanValue("rsv-enable"));
        // Unlike Group's read of opt-max-entries, these calls pass no second argument, and an
        // InvalidValueTypeExpt they throw leaves postRead and reaches the caller; fields set
        // before the throw keep their new values.
        setSharedQuota(getLongValue("rsv-shared-quota"));
        setMaxPercentage(getLongValue("rsv-max-percentage"));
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
        // Two policies with the same id are equal even if their quotas differ; null or an object
        // of another class is unequal because compareTo returns 1 or -1 for them.
        if (compareTo(obj) == 0)
        {
            return true;
        }
        return false;
    }

    public int hashCode()
    {
        // Matches equals: equal ids give equal hashes, and every policy without an id hashes to
        // -1.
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
        if (obj == null)
            return 1;

        try
        {
            SharedQuotaPolicy c = (SharedQuotaPolicy) obj;

            // Null ids order first: (null,null) is 0 and (null,"q1") is -1; two ids compare as
            // strings, so "q1" against "q2" is negative.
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
            // An argument that is not a SharedQuotaPolicy makes the cast throw, and the result is
            // -1.
            return -1;
        }
    }
}
