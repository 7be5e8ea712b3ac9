/*
 * Profile fetch variant that authenticates with the stored profile's password instead of a session
 * key and also sends whether the logon came from the GUI. It posts under /cbh/, connects through a
 * client built from the profile's proxy settings, and with no URL post uses its fallback host.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.profile.HomeUserProfile;

import org.json.simple.JSONObject;

/**
 * System command that gets the user profile.<br>
 * <br>
 */
public final class GetProfileForProfileCmd extends GetProfileCmd
{
	private HomeUserProfile profile;

	private boolean guiLogon;

	public GetProfileForProfileCmd(HomeUserProfile profile, boolean guiLogon)
	{
		super(null, profile.getCbfUserId(), null);
		this.profile = profile;
		this.guiLogon = guiLogon;
	}

	protected final void addAuthFields(JSONObject requestObj)
	{
		requestObj.put("Password", this.profile.getCbfPassword());
		requestObj.put("GuiLogon", new Boolean(this.guiLogon));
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
