/*
 * Holds the account fields that an OAuth2 cloud destination keeps on top of an offsite
 * destination: user id, display name, refresh token and location. Each of copyTo, equals, preWrite
 * and postRead runs the superclass step first and then handles these four fields. A subclass
 * therefore inherits their copying, comparison and persistence, and only has to name the setting
 * key for its refresh token through refreshTokenKey.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public abstract class OAuth2CloudStorageDestination extends OffsiteDestination
{
	private String userId;
	private String userDisplayName;
	/**
	 * Stored under the key that refreshTokenKey returns rather than under a fixed name, so each
	 * subclass decides where it is persisted.
	 */
	private String refreshToken;
	/**
	 * Has no accessor in this class; it moves only through copyTo, equals, preWrite and postRead.
	 */
	private String location;

	protected OAuth2CloudStorageDestination(String keyName, String id,
											String name,
											IAccessInfo accessInfo,
											boolean useProxy)
	{
		super(keyName, id, name, accessInfo, useProxy);
	}

	public final String getUserId()
	{
		return userId;
	}

	public final void setUserId(String userId)
	{
		this.userId = userId;
	}

	public final String getUserDisplayName()
	{
		return userDisplayName;
	}

	public final void setUserDisplayName(String v)
	{
		userDisplayName = v;
	}

	protected final String getRefreshToken()
	{
		return refreshToken;
	}

	protected final void setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
	}

	/**
	 * Method for retrieving refresh token key according to the cloud type.
	 * @return the setting key under which the refresh token is stored
	 */
	protected abstract String refreshTokenKey();

	public AbstractDestination copyTo(AbstractDestination obj)
	{
		// A null target is a request for a fresh instance: whatever newDefaultDestination gives is
		// returned as is, and no fields are copied into it here.
		if(obj == null) return newDefaultDestination();
		if(!(obj instanceof OAuth2CloudStorageDestination))
			throw new IllegalArgumentException("[OAuth2CloudStorageDestination.clone] "
					                           + "Incompatible type, OAuth2CloudStorageDestination object is required.");
		// A target of the wrong type has already been rejected, so the superclass copies its
		// fields before these four are set.
		super.copyTo(obj);

		OAuth2CloudStorageDestination newDest = (OAuth2CloudStorageDestination)obj;
		newDest.userId = userId;
		newDest.userDisplayName = userDisplayName;
		newDest.refreshToken = refreshToken;
		newDest.location = location;

		return newDest;
	}

	public boolean equals(Object obj)
	{
		if(!(obj instanceof OAuth2CloudStorageDestination))
			return false;

		OAuth2CloudStorageDestination dest = (OAuth2CloudStorageDestination)obj;
		// Fields further up the chain, such as the proxy flag, must match before the OAuth2 fields
		// are compared one by one with StringUtil.isEqual.
		if(!super.equals(dest)) return false;

		if(!StringUtil.isEqual(userId, dest.userId))
			return false;
		if(!StringUtil.isEqual(userDisplayName, dest.userDisplayName))
			return false;
		if(!StringUtil.isEqual(refreshToken, dest.refreshToken))
			return false;
		if(!StringUtil.isEqual(location, dest.location))
			return false;
		return true;
	}

 	/*****************************************************************************************
     * Stores this object's fields as setting values before they are written.                *
	 ****************************************************************************************/
	protected void preWrite()
	{
		super.preWrite();
		updateValue("user-id", userId);
		updateValue("user-display-name", userDisplayName);
		// The key comes from the subclass, and postRead reads the value back with the same call,
		// so writing and reading use one key.
		updateValue(refreshTokenKey(), refreshToken);
		updateValue("location", location);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();

		userId              = getStringValue("user-id");
		userDisplayName		= getStringValue("user-display-name");
		refreshToken        = getStringValue(refreshTokenKey());
		location					  = getStringValue("location");
	}
}
