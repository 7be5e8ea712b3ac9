/*
 * Base for commands that send one JSON request over HTTPS and return the parsed JSON reply. A
 * subclass builds the request body and calls post. Post adds the user ID and auth fields, sends
 * the body to the path from getRequestPath and checks ResponseCode. Error replies go through
 * handleResponseError, which subclasses extend to map error types to specific CmdException
 * subclasses. Subclasses may also replace the auth fields, the path and the connection.
 */
package com.alrero.backup;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public abstract class AbstractCmd implements ServerCommand
{
	private URL serverUrl;
	private String userId;
	private String sessionKey;

	protected AbstractCmd(URL serverUrl, String userId, String sessionKey)
	{
		if (EnvironmentFlags.debug)
		{
			if (serverUrl == null)
			{
				throw new IllegalArgumentException("[AbstractCmd] codeBase cannot be null.");
			}
		}

		if (userId == null || "".equals(userId))
		{
			throw new IllegalArgumentException("[AbstractCmd] sUserId cannot be null.");
		}

		// An empty session key is always rejected, but null passes unless the debug flag is set;
		// the profile subclasses pass null here and override addAuthFields.
		if (((EnvironmentFlags.debug) && (sessionKey == null)) || ("".equals(sessionKey)))
		{
			throw new IllegalArgumentException("[AbstractCmd] sSessionKey cannot be null.");
		}

		this.serverUrl = serverUrl;
		this.userId = userId;
		this.sessionKey = sessionKey;
	}

	/**
	 * Always throws. Error types are compared with ProfileUnlockError ordinals, so reordering that
	 * enum changes which exception a code maps to.
	 */
	protected void handleResponseError(long errorType, String errorMsg) throws CmdException
	{
		if (errorType == ProfileUnlockError.IncorrectSessionKey.ordinal())
		{
			throw new IncorrectSessionKeyException(errorMsg);
		}
		throw new CmdException(errorMsg);
	}

	protected void addAuthFields(JSONObject requestObj)
	{
		requestObj.put("SessionKey", this.sessionKey);
	}

	protected HttpsConnection createConnection()
	{
		return new HttpsConnection(null, null, 15 * 60 * 1000);
	}

	protected final JSONObject post(JSONObject requestObj)
	{
		try
		{
			if (requestObj == null)
			{
				throw new IllegalArgumentException("[AbstractCmd.doPost] jsoRequest cannot be null.");
			}

			requestObj.put("Version", "1.9.2.22");

			requestObj.put("UserID", this.userId);

			addAuthFields(requestObj);

			final String json = requestObj.toJSONString();

			final int port = 443;

			// With no server URL the request goes to a fixed fallback host; the port is always
			// 443.
			InputStream in = createConnection().doPostBytes(this.serverUrl != null ? this.serverUrl.getHost() : "free.server.example", "" + port, getRequestPath(), json.getBytes("UTF-8"));

			JSONObject jsoResponse = parseJson(in);

			long lResponseCode = ((Long) jsoResponse.get("ResponseCode")).longValue();

			if (lResponseCode == OperationResult.Success.ordinal())
			{
				return jsoResponse;
			}
			if (lResponseCode == OperationResult.Error.ordinal())
			{
				String sErrorMsg = (String) jsoResponse.get("ErrorMessage");
				long lErrorCode = ((Long) jsoResponse.get("ErrorType")).longValue();
				// handleResponseError throws here and in every shown override, so the generic
				// exception below is reached only for a code that is neither Success nor Error.
				handleResponseError(lErrorCode, sErrorMsg);
			}
			throw new Exception(new StringBuffer().append("[AbstractCmd.execute] Unknown response code: ").append(lResponseCode).toString());
		}
		catch (Throwable t)
		{
			// The same throwable leaves post unwrapped and undeclared, so checked types such as
			// ProfileNotExistException reach callers that declare them.
			throw sneakyThrow(t);
		}
	}

	protected String getRequestPath()
	{
		return new StringBuffer().append("/cbf/").append(getCommandName()).toString();
	}

	protected abstract String getCommandName();

	private static JSONObject parseJson(InputStream in)
	{
		try
		{
			JSONParser jsonParser = new JSONParser();
			Reader reader = new InputStreamReader(in, "UTF-8");
			try
			{
				return (JSONObject) jsonParser.parse(reader);
			}
			finally
			{
				reader.close();
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The return type only lets callers write throw sneakyThrow(t) so the compiler sees no
		// fall-through; nothing is ever returned.
		throw (T) thrown;
	}
}
