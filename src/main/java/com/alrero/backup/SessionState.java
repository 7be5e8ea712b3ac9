/*
 * Holds a session id, token and expiry time, which are read and written through static helpers
 * that take the instance. Each setter returns the value it stored, so a call can sit inside an
 * expression.
 */
package com.alrero.backup;

final class SessionState
{
	private String sessionToken = null;
	private String sessionId = null;
	/**
	 * Starts at -1 until setExpiryTime stores a time.
	 */
	private long expiryTime = -1;

	private SessionState()
	{
	}

	SessionState(byte pUnused)
	{
		this();
	}

	static String setSessionId(SessionState pSessionState, String pSessionId)
	{
		pSessionState.sessionId = pSessionId;
		return pSessionId;
	}

	static String setSessionToken(SessionState pSessionState, String pSessionToken)
	{
		pSessionState.sessionToken = pSessionToken;
		return pSessionToken;
	}

	static String getSessionId(SessionState pSessionState)
	{
		return pSessionState.sessionId;
	}

	static String getSessionToken(SessionState pSessionState)
	{
		return pSessionState.sessionToken;
	}

	static long getExpiryTime(SessionState pSessionState)
	{
		return pSessionState.expiryTime;
	}

	static long setExpiryTime(SessionState pSessionState, long pExpiryTime)
	{
		pSessionState.expiryTime = pExpiryTime;
		return pExpiryTime;
	}
}
