/*
 * Records that a backup or restore happened by posting the activity key with the value Y to the
 * LogActivity command.
 */
package com.alrero.backup;

import java.net.URL;

import org.json.simple.JSONObject;

/**
 * System command that logs user activity.<br>
 * <br>
 */
public class LogActivityCmd extends AbstractCmd
{
	public LogActivityCmd(URL serverUrl, String userId, String sessionKey)
	{
		super(serverUrl, userId, sessionKey);
	}

	public final synchronized JSONObject logActivity(String activityJsonKey)
	{
		// Only LogBackup and LogRestore are accepted; any other key, including null, throws
		// IllegalArgumentException before a request is sent.
		if (("LogBackup".equals(activityJsonKey)) || ("LogRestore".equals(activityJsonKey)))
		{
			JSONObject requestObj = new JSONObject();

			requestObj.put(activityJsonKey, "Y");

			return post(requestObj);
		}

		throw new IllegalArgumentException(new StringBuffer().append("[LogActivityCmd.execute] Unknown sActivityJsonKey: ").append(activityJsonKey).toString());
	}

	protected final String getCommandName()
	{
		return "LogActivity";
	}
}
