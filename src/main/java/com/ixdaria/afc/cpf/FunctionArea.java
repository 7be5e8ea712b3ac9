/*
 * Policy key that records a product, group, resource key and long access mode, the kind of object
 * AccessControlPolicy attaches as sub-keys. The public constructors funnel into a protected one
 * that takes the namespace, so a subclass can store under its own key name while sharing preWrite
 * and postRead. Those two methods move seven fields to and from "rsv-" values, and equality,
 * hashing and ordering use the ID only.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.SettingException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * FunctionArea is used to record the permission of particular member of users/user groups
 * applicable on the particular area.
 *
 */
public class FunctionArea extends Policy implements IAcbFunctionAreaConstant, IGroupable, IObmFunctionAreaConstant, IObsFunctionAreaConstant
{
    private String product;
    private String group;
    private String resourceKey;
    /**
     * A long here, persisted under "rsv-access-mode".
     */
    private long accessMode;

    public FunctionArea()
    {
        // Empty strings for every text field and access mode 0.
        this("", "", "", "", "", 0);
    }

    public FunctionArea(String aID, String aPolicyName, String aProduct,
                        String aGroup, String aResourceKey, long aAccessMode)
    {
        this(aID, aPolicyName, "", aProduct, aGroup, aResourceKey, aAccessMode, new ArrayList(), false);
    }

    public FunctionArea(String aID, String aPolicyName, String aPolicyOption, String aProduct,
    					String aGroup, String aResourceKey, long aAccessMode, 
    					Collection aOptMemberIDs, boolean aAllowMultiple)
    {
    	this("com.ixdaria.afc.cpf.FunctionArea", aID, aPolicyName, aPolicyOption, aProduct,
    			aGroup, aResourceKey, aAccessMode, aOptMemberIDs, aAllowMultiple);
    }
    
    protected FunctionArea(String aNamespace, String aID, String aPolicyName, String aPolicyOption,
						   String aProduct, String aGroup, String aResourceKey, long aAccessMode, 
						   Collection aOptMemberIDs, boolean aAllowMultiple)
    {
        super(aNamespace);
        setID(aID);
        setPolicyName(aPolicyName);
        setPolicyOption(aPolicyOption);
        // This constructor sets allow-multiple to false.
        setAllowMultiple(false);
        product = aProduct;
        group = aGroup;
        resourceKey = aResourceKey;
        accessMode = aAccessMode;
    }

    /**
     * Sets only the namespace; product, group and resource key stay null and access mode 0 until
     * postRead fills them.
     */
    public FunctionArea(String aNamespace)
    {
        super(aNamespace);
    }

    protected void preWrite()
    {
        // Clearing first means the stored values come only from the seven fields written below.
        clearValues();
        updateValue("rsv-id", getID());
        updateValue("rsv-option", getPolicyOption());
        updateValue("rsv-name", getPolicyName());
        updateValue("rsv-product", product);
        updateValue("rsv-group", group);
        updateValue("rsv-resource-key", resourceKey);
        updateValue("rsv-access-mode", accessMode);
    }

    protected void postRead()
    	throws SettingException.InvalidValueTypeExpt
    {
        setID(getStringValue("rsv-id"));
        setPolicyName(getStringValue("rsv-name"));
        setPolicyOption(getStringValue("rsv-option"));
        product = getStringValue("rsv-product");
        group = getStringValue("rsv-group");
        resourceKey = getStringValue("rsv-resource-key");
        // Reads back all seven names that preWrite writes; each read sets a separate field, so
        // their order has no effect.
        accessMode = getLongValue("rsv-access-mode");
    }

    public boolean equals(Object aObj)
    {
        // Equal when the IDs match, whatever the product, group or access mode.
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
		// Null sorts last; a non-FunctionArea sorts first through the caught cast; null IDs sort
		// before non-null ones.
		if (aObj == null)
		{
			return 1;
        }
		
		try
		{
			FunctionArea lTarget = (FunctionArea)aObj;
			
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
