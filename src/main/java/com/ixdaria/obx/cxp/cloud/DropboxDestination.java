/*
 * A Dropbox destination that keeps its access token in the OAuth2 base class's refresh-token slot,
 * stored under the key name "access-token". createAccessInfo builds a DropboxAccessInfo from that
 * token, the stored top directory, the caller's directory and the proxy details. setAccessInfo
 * does the reverse. Copies and defaults come from writing this object's base values into a target
 * of the same class.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.DropboxAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;

public class DropboxDestination extends OAuth2CloudStorageDestination
	{
		public DropboxDestination()
		{
			// Defaults: ID from the current millisecond, empty name and user fields, empty access
			// info, and no proxy.
			this(Long.toString(System.currentTimeMillis()), "", "", "", new DropboxAccessInfo("", "") , false);
		}

		public DropboxDestination(String id, String name, String userId, String userDisplayName, DropboxAccessInfo accessInfo, boolean isUsingProxy)
			{
				super("com.ixdaria.obx.cxp.cloud.DropboxDestination", id, name, accessInfo, isUsingProxy);
				// User ID and display name go through base-class setters after construction.
				setUserId(userId);
				setUserDisplayName(userDisplayName);
			}

		public final String getTypeName()
			{
				return CloudType.Dropbox.name();
			}
		
		protected final String refreshTokenKey()
			{
				// Names the setting under which the base class stores the token value.
				return "access-token";
			}
		
		public final IAccessInfo createAccessInfo(String topdir, ProxySettings proxySettings)
			{
				// Proxy details are derived from the settings passed in, through the base class
				// helper.
				ProxyInfo proxy = proxyAccessInfo(proxySettings);
				// The caller's topdir is passed alongside the stored top directory; both go into
				// the access info.
				return new DropboxAccessInfo(getRefreshToken(), getTopDir(), topdir, proxy);
			}

		public final void setAccessInfo(IAccessInfo accessInfo)
			{
				// Any other access-info class raises IllegalArgumentException before anything is
				// changed.
				if (!(accessInfo instanceof DropboxAccessInfo))
					{
						throw new IllegalArgumentException("[DropboxDestination.setAccessInfo] Incompatible type, IAccessInfo.Dropbox object is required.");
					}
				
				DropboxAccessInfo dropboxInfo = (DropboxAccessInfo)accessInfo;
				
				setTopDir(dropboxInfo.getTopDir());
				// The access token is stored in the base class's refresh-token field.
				setRefreshToken(dropboxInfo.getAccessToken());
			}

		private DropboxDestination newCopy()
			{
				// A default instance receives this destination's values, giving a separate copy.
				return copyFrom(new DropboxDestination());
			}

		private DropboxDestination copyFrom(AbstractDestination src)
			{
				if (src == null)
					{
						return newCopy();
					}
		
				if (!(src instanceof DropboxDestination))
					{
						// A target of another destination class is rejected with
						// IllegalArgumentException.
						throw new IllegalArgumentException("[DropboxDestination.clone] Incompatible type, DropboxDestination object is required.");
					}
		
				DropboxDestination dest = (DropboxDestination)src;
		
				// clone the rest of the super's attributes
				super.copyTo(dest);
		
				return dest;
			}

		public boolean equals(Object obj)
			{
				// The type is checked first, so null or other destinations return false before the
				// base comparison.
				if (!(obj instanceof DropboxDestination))
					{
						return false;
					}
		
				return super.equals(obj);
			}

		public String toString()
			{
				StringBuffer buffer = new StringBuffer();

				buffer.append("Dropbox Destination: ");
				buffer.append("ID = ").append(getId());
				buffer.append(", Name = ").append(getName());
				buffer.append(", Top Dir = ").append(getTopDir());
				buffer.append(", User ID = ").append(getUserId());
				buffer.append(", User Display Name = ").append(getUserDisplayName());
				buffer.append(", Access Token = ").append(getRefreshToken());
				buffer.append(", Is using proxy = ").append(isUsingProxy());

				return buffer.toString();
			}

		public final AbstractDestination copyTo(AbstractDestination src)
			{
				return copyFrom(src);
			}

		public final AbstractDestination newDefaultDestination()
			{
				// Returns a copy holding this destination's current values; DestinationSettings
				// relies on it when reading sub-keys and copying lists.
				return newCopy();
			}

		public Object clone()
			{
				return newCopy();
			}
	}
