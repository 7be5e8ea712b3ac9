/*
 * Profile upload variant that authenticates with the stored profile's password instead of a
 * session key. It posts under /cbh/ and connects through a client built from the profile's proxy
 * settings; with no URL, post uses its fallback host.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.profile.HomeUserProfile;

import org.json.simple.JSONObject;

/**
 * System command that sets the user profile.<br>
 * <br>
 */
public final class SetProfileForProfileCmd extends SetProfileCmd
{
	private HomeUserProfile profile;

	public SetProfileForProfileCmd(HomeUserProfile profile)
	{
		super(null, profile.getCbfUserId(), null);
		this.profile = profile;
	}

	protected final void addAuthFields(JSONObject requestObj)
	{
		requestObj.put("Password", this.profile.getCbfPassword());
	}

	protected final String getRequestPath()
	{
		return new StringBuffer().append("/cbh/").append(getCommandName()).toString();
	}

	protected final HttpsConnection createConnection()
	{
		return (HttpsConnection) PinnedHttpClient.createClient("https", this.profile.getProxySettings());
	}
}
