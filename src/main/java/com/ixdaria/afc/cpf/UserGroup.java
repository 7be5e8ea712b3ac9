/*
 * A Group that also carries a user type and an owner, storing all four fields as named values of
 * its Key. preWrite and postRead map the same four names in opposite directions, so a name changed
 * in one must change in the other.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.SettingException;

import java.util.ArrayList;

public class UserGroup extends Group
{
	private String userType;

	private String owner;

	public UserGroup()
	{
		super("com.ixdaria.afc.cpf.UserGroup");
		new ArrayList();
	}
	
	public String getUserType()
	{
		return userType;
	}
	
	public void setUserType(String userType)
	{
		this.userType = userType;
	}
	
	public String getOwner()
	{
		return owner;
	}
	
	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	/**
	 * Owner is not checked here and may be null or empty.
	 */
	public void validate() throws SettingException
	{
		if (getGroupID() == null)
		{
			throw new SettingException("sGroupID cannot be null");
		}
		if (getGroupName() == null)
		{
			throw new SettingException("sGropName cannot be null");
		}
		if (getUserType() == null)
		{
			throw new SettingException("sUserType cannot be null");
		}

	}

	/**
	 * Override the this method for add own value
	 */
	protected void preWrite()
	{
		clearValues();
		updateValue("rsv-id",
						getGroupID());
		updateValue("rsv-group-name",
						getGroupName());
		updateValue("rsv-user-type",
						getUserType());
		updateValue("rsv-owner",
						getOwner());
	}

	/**
	 * Override the this method for add own value, corresponding to preWrite()
	 */
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		setGroupID(getStringValue("rsv-id"));
		setGroupName(getStringValue("rsv-group-name"));
		setUserType(getStringValue("rsv-user-type"));
		// Owner is read in its own try, so a group stored without it still loads with an empty
		// owner instead of failing the whole read.
		try
		{
			setOwner(getStringValue("rsv-owner"));
		}
		catch (SettingException.InvalidValueTypeExpt e)
		{
			setOwner(""); // Sometimes there is no owner! in this case!
		}
	}
}
