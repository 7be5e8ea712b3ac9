package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.Environment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * The settings of one user: the root key of the profile file, holding the user's values and,
 * as sub-keys, the backup sets and the proxy, email report and event log settings.
 */
public class User extends Key
{
	private String language = "";
	private String displayName = "";
	private String loginName = "";
	private String password = "";
	private String lockPassword = "";
	private long lastShowingLicenseViolationTime = 0L;

	protected ArrayList backupSets = new ArrayList();
	private ProxySettings proxySettings = new ProxySettings();
	private EmailReportSettings emailReportSettings = new EmailReportSettings();
	private WindowsEventLogSettings windowsEventLogSettings = new WindowsEventLogSettings();
	private SoftwareUpdateSettings softwareUpdateSettings = new SoftwareUpdateSettings();

	public User()
	{
		super("com.ixdaria.obx.cxp.cloud.User");
	}

	/**
	 * Name of the copy of the profile saved at a destination, e.g. "name-2024-05-01.xml": the
	 * profile name followed by the date of today.
	 */
	public static String getProfileFileName()
	{
		return Environment.getProfileName() + LogUtil.format(new Date(), "-yyyy-MM-dd") + ".xml";
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language == null ? "" : language;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName == null ? "" : displayName;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getPassword()
	{
		return password;
	}

	public String getLockPassword()
	{
		return lockPassword;
	}

	public void setLockPassword(String lockPassword)
	{
		this.lockPassword = lockPassword == null ? "" : lockPassword;
	}

	public long getLastShowingLicenseViolationTime()
	{
		return lastShowingLicenseViolationTime;
	}

	public void setLastShowingLicenseViolationTime(long time)
	{
		lastShowingLicenseViolationTime = time;
	}

	public ArrayList getBackupSets()
	{
		return backupSets;
	}

	public ProxySettings getProxySettings()
	{
		return proxySettings;
	}

	public void setProxySettings(ProxySettings proxySettings)
	{
		this.proxySettings = proxySettings;
	}

	public EmailReportSettings getEmailReportSettings()
	{
		return emailReportSettings;
	}

	public void setEmailReportSettings(EmailReportSettings emailReportSettings)
	{
		this.emailReportSettings = emailReportSettings;
	}

	public WindowsEventLogSettings getWindowsEventLogSettings()
	{
		return windowsEventLogSettings;
	}

	public void setWindowsEventLogSettings(WindowsEventLogSettings windowsEventLogSettings)
	{
		this.windowsEventLogSettings = windowsEventLogSettings;
	}

	public SoftwareUpdateSettings getSoftwareUpdateSettings()
	{
		return softwareUpdateSettings;
	}

	public void setSoftwareUpdateSettings(SoftwareUpdateSettings softwareUpdateSettings)
	{
		this.softwareUpdateSettings = softwareUpdateSettings;
	}

	protected void preWrite()
	{
		// Everything is written again from the fields, so nothing from an earlier read stays.
		clear();

		updateValue("language", language);
		updateValue("display-name", displayName);
		updateValue("login-name", loginName);
		updateValue("password", password);
		updateValue("lock-password", lockPassword);
		updateValue("last-showing-license-violation-time", lastShowingLicenseViolationTime);

		for (Iterator it = backupSets.iterator(); it.hasNext();)
		{
			addSubKey((Key) it.next());
		}
		if (proxySettings != null)
		{
			addSubKey(proxySettings);
		}
		if (emailReportSettings != null)
		{
			addSubKey(emailReportSettings);
		}
		if (windowsEventLogSettings != null)
		{
			addSubKey(windowsEventLogSettings);
		}
		if (softwareUpdateSettings != null)
		{
			addSubKey(softwareUpdateSettings);
		}
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		setLanguage(getStringValue("language"));
		setDisplayName(getStringValue("display-name"));
		loginName = nonNull(getStringValue("login-name"));
		password = nonNull(getStringValue("password"));
		setLockPassword(getStringValue("lock-password"));
		lastShowingLicenseViolationTime = getLongValue("last-showing-license-violation-time");

		backupSets = new ArrayList();
		for (Iterator it = getSubKeys().iterator(); it.hasNext();)
		{
			Key key = (Key) it.next();
			if (key instanceof BackupSet)
			{
				backupSets.add(key);
			}
			else if (key instanceof ProxySettings)
			{
				proxySettings = ((ProxySettings) key).copy();
			}
			else if (key instanceof EmailReportSettings)
			{
				emailReportSettings = ((EmailReportSettings) key).createDefault();
			}
			else if (key instanceof WindowsEventLogSettings)
			{
				windowsEventLogSettings = ((WindowsEventLogSettings) key).copy();
			}
			else if (key instanceof SoftwareUpdateSettings)
			{
				softwareUpdateSettings = ((SoftwareUpdateSettings) key).copyTo(null);
			}
		}
	}

	private static String nonNull(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * Copies the values and settings of this user into u; each backup set is copied with its own
	 * clone.
	 */
	public User copyTo(User u)
	{
		if (u == null)
		{
			return copy();
		}
		u.language = language;
		u.displayName = displayName;
		u.loginName = loginName;
		u.password = password;
		u.lockPassword = lockPassword;
		u.lastShowingLicenseViolationTime = lastShowingLicenseViolationTime;

		ArrayList sets = new ArrayList(backupSets.size());
		for (Iterator it = backupSets.iterator(); it.hasNext();)
		{
			sets.add(((BackupSet) it.next()).clone());
		}
		u.backupSets = sets;
		u.proxySettings = proxySettings == null ? null : proxySettings.copy();
		u.emailReportSettings = emailReportSettings == null ? null : emailReportSettings.createDefault();
		u.windowsEventLogSettings = windowsEventLogSettings == null ? null : windowsEventLogSettings.copy();
		u.softwareUpdateSettings = softwareUpdateSettings == null ? null : softwareUpdateSettings.copyTo(null);
		return u;
	}

	public User copy()
	{
		return copyTo(new User());
	}
}
