package com.alrero.backup;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A request to the backup server: the parameters of this list (LOGIN, PWD, SEQ and those the
 * subclass adds) are posted to the subclass's stub URI on the server named by the edition's
 * server URL, or on host (then altHost) when the request names one.
 */
public abstract class ServerRequest extends FieldLengthParamList
{
	protected ProjectInfo projectInfo;
	protected String loginName = "";
	protected String host;
	protected String altHost;

	protected ServerRequest(ProjectInfo projectInfo)
	{
		this.projectInfo = projectInfo;
	}

	protected ServerRequest(String loginName, String password, ProjectInfo projectInfo)
	{
		this(projectInfo);
		this.loginName = loginName;
		set("LOGIN", loginName);
		set("PWD", password);
	}

	protected ServerRequest(String loginName, String password, long seq, ProjectInfo projectInfo)
	{
		this(loginName, password, projectInfo);
		set("SEQ", seq);
	}

	/** The path of the server stub this request is posted to. */
	public abstract String getStubURI();

	/** For example, "MergeDeltaFile" gives "/obs/cbp1/MergeDeltaFile.obc". */
	protected final String getRPCPathStubURI(String command)
	{
		return ProjectInfo.getConstant().getObsBasePath() + command + "." + Edition.obcName;
	}

	/** The address of this computer, empty when it cannot be found. */
	protected final String getClientIP()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** Posts the parameters to the stub URI; a failure on host is retried once on altHost. */
	public InputStream send() throws IOException
	{
		URL server = new URL(ProjectInfo.getConstant().getServerUrl());
		String sHost = host != null && !"".equals(host) ? host : server.getHost();
		try
		{
			return post(server, sHost);
		}
		catch (IOException e)
		{
			if (altHost == null || "".equals(altHost) || altHost.equals(sHost))
				throw e;
			return post(server, altHost);
		}
	}

	private InputStream post(URL server, String sHost) throws IOException
	{
		return connect(server).doPostWriter(sHost, port(server), getStubURI(), this, null);
	}

	/** Posts the given fields, URL-encoded, to the given address. */
	public InputStream doPost(String url, HashMap<String, String> fields) throws IOException
	{
		URL target = new URL(url);
		StringBuffer body = new StringBuffer();
		if (fields != null)
		{
			for (Iterator it = fields.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		String path = target.getQuery() != null ? target.getPath() + "?" + target.getQuery() : target.getPath();
		return connect(target).doPostBytes(target.getHost(), port(target), path, body.toString().getBytes("UTF-8"));
	}

	private static HttpClient connect(URL url)
	{
		return "https".equalsIgnoreCase(url.getProtocol()) ? new HttpsConnection() : new HttpClient();
	}

	private static String port(URL url)
	{
		return String.valueOf(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
	}
}
