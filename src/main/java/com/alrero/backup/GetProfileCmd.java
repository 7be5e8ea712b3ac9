/*
 * Fetches the stored user profile by posting the client OS and the hashed custom encryption key to
 * the GetProfile command, and returns the reply object. Its error handler turns three profile
 * unlock error types into their own exceptions, then falls back to the base mapping.
 */
package com.alrero.backup;

import java.net.URL;

import org.json.simple.JSONObject;

/**
 * System command that gets the user profile.<br>
 * <br>
 */
public class GetProfileCmd extends AbstractCmd
{
	public GetProfileCmd(URL serverUrl, String userId, String sessionKey)
	{
		super(serverUrl, userId, sessionKey);
	}

	public final synchronized JSONObject getProfile(String hashedEncryptKey) throws ProfileNotExistException
	{
		if (hashedEncryptKey == null)
		{
			throw new IllegalArgumentException("[GetProfileCmd.execute] sHashedEncryptKey cannot be null.");
		}

		JSONObject requestObj = new JSONObject();

		requestObj.put("ClientOS", PlatformFlags.OS_NAME);
		requestObj.put("CustomEncrypt", hashedEncryptKey);

		return post(requestObj);
	}

	/**
	 * The types are checked in order; any other type, including an incorrect session key, goes to
	 * the base handler.
	 */
	protected final void handleResponseError(long errorType, String errorMsg) throws CmdException
	{
		if (errorType == ProfileUnlockError.ExceedMaxRetries.ordinal())
		{
			throw new ExceedMaxRetriesException(errorMsg);
		}
		else if (errorType == ProfileUnlockError.IncorrectCustomEncryptKey.ordinal())
		{
			throw new IncorrectCustomEncryptKeyException(errorMsg);
		}
		else if (errorType == ProfileUnlockError.ProfileNotExist.ordinal())
		{
			throw new ProfileNotExistException(errorMsg);
		}

		super.handleResponseError(errorType, errorMsg);
	}

	protected final String getCommandName()
	{
		return "GetProfile";
	}
}
