/*
 * Describes a OneDrive destination whose access is built from a refresh token and a top directory.
 * setAccessInfo takes those two values out of a OneDriveAccessInfo. createAccessInfo builds a new
 * one from them plus a storage class and the proxy info chosen by the parent class. Copying,
 * comparison and persistence of the user and token fields come from the OAuth2 parent, while this
 * class supplies the refresh-token key and the concrete instance used for duplicates.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;

public class OneDriveDestination extends OAuth2CloudStorageDestination
{
	public OneDriveDestination()
	{
		// The id is the current time in milliseconds as a string, and the access info starts with
		// three empty strings.
		this(""+System.currentTimeMillis(), "", "", "", new OneDriveAccessInfo("","",""), false);
	}

	public OneDriveDestination(String destinationId, String name,
					             String userId, String userDisplayName,
					             OneDriveAccessInfo accessInfo,
					             boolean useProxy)
	{
		super("com.ixdaria.obx.cxp.cloud.OneDriveDestination", destinationId, name, accessInfo, useProxy);
		this.setUserId(userId);
		this.setUserDisplayName(userDisplayName);
	}

	public final String getTypeName() { return CloudType.OneDrive.name(); }
	protected final String refreshTokenKey()  { return "refresh-token"; }

	public final IAccessInfo createAccessInfo(String storageClass, ProxySettings proxy)
	{
		ProxyInfo proxyInfo = proxyAccessInfo(proxy);
		// proxyInfo is null unless a proxy is given, is enabled and is switched on for this
		// destination.
		return new OneDriveAccessInfo(super.getRefreshToken(), this.getTopDir(), storageClass, proxyInfo);
	}

	public final void setAccessInfo(IAccessInfo accessInfo)
	{
		if(!(accessInfo instanceof OneDriveAccessInfo))
			throw new IllegalArgumentException("[OneDriveDestination.setAccessInfo] "
					+ "Incompatible type, IAccessInfo.OneDrive object is required.");
		OneDriveAccessInfo oAI = (OneDriveAccessInfo)accessInfo;
		this.setTopDir(oAI.getTopDir());
		// The access info's credential is what gets stored as the refresh token, which preWrite
		// later saves under refresh-token.
		this.setRefreshToken(oAI.getCredential());
	}

	private OneDriveDestination duplicate()
	{
		OneDriveDestination oDest = new OneDriveDestination();
		// A new default instance is the copy target, so every field it ends up with comes from
		// this object through the parent copy chain.
		return copyFrom(oDest);
	}

	private OneDriveDestination copyFrom(AbstractDestination obj)
	{
		// A null target loops back through duplicate, which calls this method again with a fresh
		// non-null instance, so the recursion ends after one step.
		if(obj == null) return duplicate();
		if(!(obj instanceof OneDriveDestination))
			throw new IllegalArgumentException("[OneDriveDestination.clone] "
					                           + "Incompatible type, OneDriveDestination object is required.");
		super.copyTo(obj);
		OneDriveDestination oDest = (OneDriveDestination)obj;
		return oDest;
	}

	public boolean equals(Object obj)
	{
		if(!(obj instanceof OneDriveDestination))
			return false;
		// Only the type is checked here; all field comparison happens in the parent classes.
		return super.equals(obj);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("OneDrive Destination: ID = ").append(getId());
		sb.append(", Name = ").append(getName());
		sb.append(", Top Dir = ").append(getTopDir());
		sb.append(", User ID = ").append(getUserId());
		sb.append(", User Display Name = ").append(getUserDisplayName());
		sb.append(", Refresh Token = ").append(getRefreshToken());
		sb.append(", Is using proxy = ").append(isUsingProxy());

		return sb.toString();
	}

	public final AbstractDestination copyTo(AbstractDestination obj)
	{
		return copyFrom(obj);
	}

	public final AbstractDestination newDefaultDestination()
	{
		return duplicate();
	}

	public Object clone()
	{
		return duplicate();
	}
}
