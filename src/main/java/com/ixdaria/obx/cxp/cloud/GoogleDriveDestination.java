/*
 * Represents a Google Drive destination that authenticates with an OAuth2 refresh token, plus the
 * user ID, display name and top directory held by the parent class. setAccessInfo takes the access
 * info's access token and stores it as the refresh token. createAccessInfo hands that token back
 * together with the top directory, encrypted password and proxy info. Copying and equality check
 * the type and then defer to the parent, since this class keeps no fields of its own.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.GDriveAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;

public class GoogleDriveDestination extends OAuth2CloudStorageDestination
{
	public GoogleDriveDestination()
	{
		// An empty user ID and display name and a time-based set ID form the default.
		this(Long.toString(System.currentTimeMillis()), "", "", "", new GDriveAccessInfo("", "", ""), false);
	}

	public GoogleDriveDestination(String setId, String destinationName, String userId, String userDisplayName, GDriveAccessInfo accessInfo, boolean useProxy)
	{
		super("com.ixdaria.obx.cxp.cloud.GoogleDriveDestination", setId, destinationName, accessInfo, useProxy);
		// The parent constructor call does not pass the user fields, so they are set here.
		this.setUserId(userId);
		this.setUserDisplayName(userDisplayName);
	}

	@Override
	public final String getTypeName()
	{
		return CloudType.GDrive.name();
	}

	@Override
	protected final String refreshTokenKey()
	{
		return "refresh-token";
	}

	@Override
	public final IAccessInfo createAccessInfo(final String encryptedPassword, final ProxySettings proxySettings)
	{
		ProxyInfo proxyAccessInfo = proxyAccessInfo(proxySettings);
		return new GDriveAccessInfo(this.getRefreshToken(), this.getTopDir(), encryptedPassword, proxyAccessInfo);
	}

	@Override
	public final void setAccessInfo(final IAccessInfo accessInfo)
	{
		// A null argument or any other access info type throws.
		if (!(accessInfo instanceof GDriveAccessInfo))
		{
			throw new IllegalArgumentException("[GoogleDriveDestination.setAccessInfo] Incompatible type, IAccessInfo.GDrive object is required.");
		}
		GDriveAccessInfo ai = (GDriveAccessInfo)accessInfo;
		this.setTopDir(ai.getTopDir());
		this.setRefreshToken(ai.getAccessToken());
	}

	/**
	 * Returns a new instance carrying a copy of this object's state, not a blank one.
	 */
	private GoogleDriveDestination newDefault()
	{
		return this.copy(new GoogleDriveDestination());
	}

	private GoogleDriveDestination copy(AbstractDestination dest)
	{
		// A null target yields a fresh copy, and any other destination type throws.
		if (dest == null)
		{
			return newDefault();
		}

		if (!(dest instanceof GoogleDriveDestination))
		{
			throw new IllegalArgumentException("[GoogleDriveDestination.clone] Incompatible type, GoogleDriveDestination object is required.");
		}

		GoogleDriveDestination other = (GoogleDriveDestination)dest;
		super.copyTo(other);

		return other;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof GoogleDriveDestination))
		{
			return false;
		}

		return super.equals(object);
	}

	@Override
	public String toString()
	{
		return new StringBuffer("Google Drive Destination: ").append("ID = ").append(this.getId()).append(", ").append("Name = ").append(this.getName()).append(", ")
																																	 .append("Top Dir = ").append(this.getTopDir()).append(", ")
																																	 .append("User ID = ").append(this.getUserId()).append(", ")
																																	 .append("User Display Name = ").append(this.getUserDisplayName()).append(", ")
																																	 .append("Refresh Token = ").append(this.getRefreshToken()).append(", ")
																																	 .append("Is using proxy = ").append(this.isUsingProxy()).toString();
	}

	@Override
	public Object clone()
	{
		return this.newDefault();
	}

	@Override
	public final AbstractDestination copyTo(AbstractDestination other)
	{
		return this.copy(other);
	}

	@Override
	public final AbstractDestination newDefaultDestination()
	{
		return this.newDefault();
	}
}
