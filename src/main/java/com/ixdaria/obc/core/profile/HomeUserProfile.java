package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.io.PbeDecryptInputStream;
import com.ixdaria.afc.io.PbeEncryptOutputStream;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.User;
import com.alrero.backup.GetProfileCmd;
import com.alrero.backup.LocalizedResources;
import com.alrero.backup.LogActivityCmd;
import com.alrero.backup.GetProfileForProfileCmd;
import com.alrero.backup.LogActivityForProfileCmd;
import com.alrero.backup.SetProfileCmd;
import com.alrero.backup.SetProfileForProfileCmd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class stores the profile for a home user account, and contains methods to
 * load and save the profile from/to server
 */
public final class HomeUserProfile extends FreeUserProfile 
{
	/** 
	 * CBF password used by home user profile
	 */ 
	private String cbfPassword = null;

	/**
	 * Creates an empty profile object
	 */
	protected HomeUserProfile() { }

	/**
	 * @param pi the ProjectInfo of CB to initialize server profile files
	 * @param file Profile file
	 */
	public HomeUserProfile(final ProjectInfo pi, final File file)
	{
		this();

		projectInfo = pi;
		this.file = file;

		try
		{
			File logonFile = projectInfo != null ? projectInfo.getCbhLogonFile() : null;
			if (logonFile != null && logonFile.exists())
			{
				StringBuffer sb = new StringBuffer();
				InputStream is = new FileInputStream(logonFile);
				try
				{
					is = new PbeDecryptInputStream(is, "NncIHI+Tuwndc6AkZt0jXsuRj1GZGqvpOdq31EivbWI=");
					int iData;
					while ( (iData = is.read()) != -1)
					{
						sb.append( (char) iData);
					}
				}
				finally
				{
					is.close();
				}

				String sLogonInfo = sb.toString();
				String[] sInfo = parseLogonInfo(sLogonInfo);
				if (sInfo == null || sInfo.length != 4)
				{
					throw new RuntimeException("[HomeUserProfile.readLogonInfo] Invalid Logon Info: " + sLogonInfo);
				}

				setLanguage(sInfo[0]);
				cbfUserId = sInfo[1];
				cbfPassword = sInfo[2];
				setEncryptKey(sInfo[3]);
			}

			load();
		}
		catch (Throwable t) {}
	}

	/**
	 * Creates a copy of this profile
	 * @return copy of this profile
	 */
	public UserProfile copy2()
	{
		return copyTo(new HomeUserProfile());
	}

	public UserProfile copyTo(final UserProfile up)
	{
		if (up == null)
		{
			return copy2();
		}

		super.copyTo(up);

		if (!(up instanceof HomeUserProfile))
		{
			return up;
		}

		// else copy attributes specific to HomeUserProfile
		HomeUserProfile afp = (HomeUserProfile) up;
		afp.cbfPassword = cbfPassword;
		return up;
	}

	/**
	 * Creates the command used to log activities to the server
	 * @return LogActivityCmd
	 */
	protected final LogActivityCmd saveLogoutSettings()
	{
		return new LogActivityForProfileCmd(this);
	}

	/**
	 * Create a new profile request to send to server
	 * @return GetProfileCmd
	 */
	protected final GetProfileCmd newLoginRequest()
	{
		return new GetProfileForProfileCmd(this, projectInfo != null && projectInfo.isGui());
	}

	/**
	 * Create a new profile request to send to server
	 * @return SetProfileCmd
	 */
	protected final SetProfileCmd newSaveRequest()
	{
		return new SetProfileForProfileCmd(this);
	}

	/**
	 * Sets the encrypt key of the profile
	 * @param sEncryptKey String
	 */
	public final void changeEncryptKey(final String sEncryptKey)
	{
		setEncryptKey(sEncryptKey);
	}

	/**
	 * This is override to disable offline load
	 * @return false always
	 */
	protected final boolean saveOfflineSettings() { return false; }

	/**
	 * CBF user id used
	 * @return String
	 */
	public final String getCbfUserId() { return cbfUserId; }

	/**
	 * CBF password used
	 * @return String
	 */
	public final String getCbfPassword() { return cbfPassword; }

	/**
	 * Get the email address of the home user.
	 * @return String
	 */
	public final String getEmail()
	{
		return email;
	}

	/**
	 * Get the social media ID of the home user.
	 * @return String
	 */
	public final String getSocialMediaId()
	{
		return socialMediaId;
	}

	/**
	 * Gets language setting for the profile, or the language of the
	 * localized resources if the profile has none.
	 * @return String language of the profile
	 */
	public final String getLanguage()
	{
		String sLang = super.getLanguage();
		if (sLang != null && !"".equals(sLang))
		{
			return sLang;
		}
		else
		{
			return LocalizedResources.getLanguage();
		}
	}

	/** 
	 * Decodes the given string and splits it by commas
	 * @param sCbfAuthorizationCode String
	 * @return String[]
	 */
	private static String[] parseLogonInfo( final String sCbfAuthorizationCode)
	{
		String sContent = StringUtil.decode(sCbfAuthorizationCode);
		return StringUtil.split(sContent, ",");
	}

	/** 
	 * Sets the CBF user id and password from the CBF authorization code,
	 * which is the encoded form of the two joined by a comma
	 * @param sCbfAuthorizationCode String
	 */
	public final void setCbfAuthorizationCode(final String sCbfAuthorizationCode)
	{
		if (sCbfAuthorizationCode == null || "".equals(sCbfAuthorizationCode.trim()))
		{
			throw new IllegalArgumentException("[HomeUserProfile.setCbfAuthorizationCode] CBF Authorization Code is NULL.");
		}

		String sCbfAuthCode = sCbfAuthorizationCode.trim();
		String[] sInfo = parseLogonInfo(sCbfAuthCode);
		if (sInfo == null || sInfo.length != 2)
		{
			throw new RuntimeException("[HomeUserProfile.setCbfAuthorizationCode] Invalid CBF Authorization Code: " + sCbfAuthCode);
		}

		if (sInfo[0] == null || "".equals(sInfo[0]))
		{
			throw new RuntimeException("[HomeUserProfile.setCbfAuthorizationCode] Invalid CBF User ID: " + sInfo[0]);
		}

		if (sInfo[1] == null || "".equals(sInfo[1]))
		{
			throw new RuntimeException("[HomeUserProfile.setCbfAuthorizationCode] Invalid CBF Password: " + sInfo[1]);
		}

		cbfUserId = sInfo[0];
		cbfPassword = sInfo[1];
	}

	/**
	 * Loads the profile and sets the display name from the first name or the email
	 */
	public synchronized void load()
	{
		loaded = false;
		super.load();
		if (loaded)
		{
			setDisplayName(firstName != null && !"".equals(firstName) ? firstName : email);
		}
	}

	/**
	 * Saves the profile, and also the setting files if logger is true
	 */
	public synchronized void saveProfile(final boolean logger) throws IOException
	{
		super.saveProfile(logger);

		if (logger) saveSettingFiles();
	}

	/**
	 * Writes the logon file, then saves all setting files
	 */
	public final void saveSettingFiles()
	{
		try
		{
			writeLogonFile();
		}
		catch (Throwable t) {}

		super.saveSettingFiles();
	}

	/**
	 * Only writes logon file
	 */
	public final void writeLogonFile() throws IOException
	{
		File logonFile = projectInfo != null ? projectInfo.getCbhLogonFile() : null;
		if (logonFile != null && cbfUserId != null && !"".equals(cbfUserId) && cbfPassword != null && !"".equals(cbfPassword))
		{
			String[] sInfo = new String[4];
			sInfo[0] = getLanguage();
			sInfo[1] = cbfUserId;
			sInfo[2] = cbfPassword;
			sInfo[3] = getEncryptKey();

			String sContent = StringUtil.join(sInfo, ",");
			sContent = StringUtil.encode(sContent);

			FileUtil.delete(logonFile);

			OutputStream os = new FileOutputStream(logonFile);
			try
			{
				os = new PbeEncryptOutputStream(os, "NncIHI+Tuwndc6AkZt0jXsuRj1GZGqvpOdq31EivbWI=");
				os.write(sContent.getBytes());
			}
			finally
			{
				os.close();
			}
		}
	}

	/** 
	 * Creates a copy of this profile
	 * @return copy of this profile
	 */
	public User copy() { return copy2(); }

	/** 
	 * Returns a clone of this profile
	 * @return clones of this profile
	 */
	public Object clone() { return copy2(); }
}
