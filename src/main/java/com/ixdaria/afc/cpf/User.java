/*
 * Holds a user's ID and login name in fields and copies them to and from the Key's named values.
 * preWrite rebuilds the values from the fields before writing, and postRead fills the fields after
 * reading. Equality goes by login name only.
 */
package com.ixdaria.afc.cpf;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;

import java.util.ArrayList;

public class User extends Key implements IGroupable, Comparable
{
	private String userId;

	private String loginName;

	public User()
	{
		super("com.ixdaria.afc.cpf.User");
		new ArrayList();
		new ArrayList();
	}

	public String getLoginName()
	{
		return loginName;
	}

	protected void preWrite()
	{
		// Clearing first drops stale values, so only these two names are written. The names must
		// match the ones postRead reads.
		clearValues();

		updateValue("rsv-id", userId);
		updateValue("rsv-login-name", loginName);

	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		userId = getStringValue("rsv-id");
		loginName = getStringValue("rsv-login-name");

	}

	public void validate() throws SettingException
	{
		if (userId == null)
		{
			throw new SettingException("sID cannot be null");
		}
		if (loginName == null)
		{
			throw new SettingException("sLoginName cannot be null");
		}
	}

	/**
	 * Comparing with a non-User returns false. A null login name here causes
	 * a NullPointerException.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof User))
		{// if type doesn't match, not equal

			return false;

		}

		return getLoginName().equals(((User) obj).getLoginName());
	}
}
