/*
 * Uploads the user profile as a Base64 string to the SetProfile command, together with the hashed
 * custom encryption key, client OS and region code. The reply is discarded, so success means post
 * returned without throwing.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;

import java.net.URL;

import org.json.simple.JSONObject;

/**
 * System command that sets the user profile.<br>
 * <br>
 */
public class SetProfileCmd extends AbstractCmd
{
	public SetProfileCmd(URL serverUrl, String userId, String sessionKey)
	{
		super(serverUrl, userId, sessionKey);
	}

	public final synchronized void setProfile(String profileBase64, String hashedEncryptKey)
	{
		// An empty profile is rejected just like null, but an empty hashed key is allowed.
		if (profileBase64 == null || "".equals(profileBase64))
		{
			throw new IllegalArgumentException("[SetProfileCmd.execute] sProfileBase64 cannot be null.");
		}

		if (hashedEncryptKey == null)
		{
			throw new IllegalArgumentException("[SetProfileCmd.execute] sHashedEncryptKey cannot be null.");
		}

		JSONObject requestObj = new JSONObject();

		requestObj.put("Profile", profileBase64);
		requestObj.put("CustomEncrypt", hashedEncryptKey);
		requestObj.put("ClientOS", PlatformFlags.OS_NAME);
		requestObj.put("CountryID", Integer.toString(ProjectInfo.getWebConstant().getRegionCode()));

		post(requestObj);
	}

	protected final String getCommandName()
	{
		return "SetProfile";
	}
}
