/*
 * Represents an FTP backup destination: host, port, credentials, an SSL flag and a certificate
 * kept as an encoded string, on top of the shared offsite destination fields. setAccessInfo
 * unpacks an FtpAccessInfo into these fields, and createAccessInfo rebuilds one from them, with
 * CloudManager encoding and decoding the certificate. preWrite and postRead move the same fields
 * to and from named setting values, so their key names must stay in step. copyTo, clone and
 * newDefaultDestination all go through one private copy that copies the parent's fields first.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.FtpAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class FtpDestination extends OffsiteDestination
{
	private String  hostName;
	private int     port;
	private String  userName;
	private String  password;
	private boolean useSsl;
	/**
	 * Encoded certificate text; null or empty means no certificate is passed on.
	 */
	private String  sslCertificate;

	public FtpDestination()
	{
		// The current time in milliseconds, as a string, becomes the default set ID.
		this(Long.toString(System.currentTimeMillis()), "", new FtpAccessInfo("", 0, "", "", false, null, "", ""), false);
	}

	public FtpDestination(String setId, String destinationName, FtpAccessInfo accessInfo, boolean useProxy)
	{
		super("com.ixdaria.obx.cxp.cloud.FtpDestination", setId, destinationName, accessInfo, useProxy);
	}

	@Override
	public final String getTypeName()
	{
		return CloudType.FTP.name();
	}

	@Override
	public final IAccessInfo createAccessInfo(final String encryptedPassword, final ProxySettings proxySettings)
	{
		ProxyInfo proxyAccessInfo = proxyAccessInfo(proxySettings);

		X509Certificate sslCert = null;
		// If decoding fails, the stack trace is printed and the access info is built with a null
		// certificate.
		if (sslCertificate != null && !"".equals(sslCertificate))
		{
			try
			{
				sslCert = CloudManager.decodeCertificate(sslCertificate);
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}
		}

		return new FtpAccessInfo(this.hostName, this.port, this.userName, this.password, useSsl, sslCert, this.getTopDir(), encryptedPassword, proxyAccessInfo);
	}

	@Override
	public final void setAccessInfo(final IAccessInfo accessInfo)
	{
		// A null argument also fails this check and throws.
		if (!(accessInfo instanceof FtpAccessInfo))
		{
			throw new IllegalArgumentException("[FtpDestination.setAccessInfo] Incompatible type, IAccessInfo.Ftp object is required.");
		}
		FtpAccessInfo ai = (FtpAccessInfo)accessInfo;
		this.setTopDir(ai.getTopDir());
		this.hostName = ai.getHost();
		this.port     = ai.getPort();
		this.userName = ai.getUsername();
		this.password = ai.getPassword();
		this.useSsl   = ai.isUseSsl();

		String encodedCert = null;
		try 
		{
			X509Certificate sslCert = ai.getCertificate();
			// A null certificate, or one that fails to encode, leaves the stored string null.
			encodedCert = sslCert != null ? CloudManager.encodeCertificate(sslCert) : null;
		}
		catch(CertificateEncodingException e)
		{
			e.printStackTrace();
		}
		
		this.sslCertificate = encodedCert;
	}

	public final String getHostName()
	{
		return this.hostName;
	}

	public final int getPort()
	{
		return this.port;
	}

	public final String getUserName()
	{
		return this.userName;
	}

	public final String getPassword()
	{
		return this.password;
	}

	public final boolean isUsingSsl()
	{
		return this.useSsl;
	}

	public final String getSslCertificate()
	{
		return this.sslCertificate;
	}

	/**
	 * Not a blank default: it returns a new instance with this object's state copied in.
	 */
	private FtpDestination newDefault()
	{
		return this.copy(new FtpDestination());
	}

	/**
	 * A null target falls back to a fresh copy, and a target of another destination type throws.
	 * Fields are assigned directly, so the copy refers to the same string objects.
	 */
	private FtpDestination copy(AbstractDestination dest)
	{
		if (dest == null)
		{
			return newDefault();
		}

		if (!(dest instanceof FtpDestination))
		{
			throw new IllegalArgumentException("[FtpDestination.clone] Incompatible type, FtpDestination object is required.");
		}

		FtpDestination other = (FtpDestination)dest;
		super.copyTo(other);

		other.hostName       = this.hostName;
		other.port           = this.port;
		other.userName       = this.userName;
		other.password       = this.password;
		other.useSsl         = this.useSsl;
		other.sslCertificate = this.sslCertificate;

		return other;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof FtpDestination))
		{
			return false;
		}

		FtpDestination other = (FtpDestination)object;
		// Parent fields are compared first, then each FTP field; the string fields go through
		// StringUtil.isEqual.
		if (!super.equals(other))
		{
			return false;
		}

		if (!StringUtil.isEqual(this.hostName, other.hostName))
		{
			return false;
		}
		if (this.port != other.port)
		{
			return false;
		}
		if (!StringUtil.isEqual(this.userName, other.userName))
		{
			return false;
		}
		if (!StringUtil.isEqual(this.password, other.password))
		{
			return false;
		}
		if (this.useSsl != other.useSsl)
		{
			return false;
		}
		if (!StringUtil.isEqual(this.sslCertificate, other.sslCertificate))
		{
			return false;
		}

		return true;
	}

	@Override
	protected void preWrite()
	{
		super.preWrite();

		updateValue("host-name", this.hostName);
		updateValue("port", this.port);
		updateValue("user-name", this.userName);
		updateValue("password", this.password);
		updateValue("is-using-ssl", this.useSsl);
		updateValue("ssl-certificate", this.sslCertificate);
	}

	@Override
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();

		this.hostName       = getStringValue("host-name");
		// Read order does not matter, but each key must match the one written in preWrite.
		this.port           = getIntegerValue("port");
		this.userName       = getStringValue("user-name");
		this.password       = getStringValue("password");
		this.useSsl         = getBooleanValue("is-using-ssl");
		this.sslCertificate = getStringValue("ssl-certificate");
	}

	public String toString()
	{
		return new StringBuffer("FTP Destination: ").append("ID = ").append(this.getId()).append(", ").append("Name = ").append(this.getName()).append(", ")
																																		.append("Top Dir = ").append(this.getTopDir()).append(", ")
																																		.append("Host Name = ").append(this.hostName).append(", ")
																																		.append("Port = ").append(this.port).append(", ")
																																		.append("Username = ").append(this.userName).append(", ")
																																		.append("Password = ").append(this.password).append(", ")
																																		.append("Is using SSL = ").append(this.useSsl).append(", ")
																																		.append("SSL Certificate = ").append(this.sslCertificate).append(", ")
																																		.append("Is using proxy = ").append(this.isUsingProxy()).toString();

	}

	public Object clone()
	{
		return this.newDefault();
	}

	/**
	 * Returns other itself after filling it, or a new copy when other is null.
	 */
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
