package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.io.PbeDecryptInputStream;
import com.ixdaria.afc.io.PbeEncryptOutputStream;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.User;
import com.alrero.backup.GetProfileCmd;
import com.alrero.backup.LineCommandUtil;
import com.alrero.backup.LogActivityCmd;
import com.alrero.backup.ProfileNotExistException;
import com.alrero.backup.RandomSeeder;
import com.alrero.backup.SetProfileCmd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONObject;

/**
 * This class stores the profile for a free user account, and contains methods to
 * load and save the profile from/to server
 */
public class FreeUserProfile extends UserProfile implements RandomSeeder
{
	/**
	 * CB Server URL where this profile will be loaded from
	 */
	private URL serverUrl = null;

	/**
 	 * CBF UserKey used to login/save new profile to CB server
	 */
	protected String cbfUserId = null;

	/**
 	 * CBF SessionKey used to login new profile to CB server
	 */
	private String cbfSessionKey = null;

	// user name information
	/** 
	 * First name of the free user
	 */ 
	protected String firstName = null;

	/** 
	 * Email address of the free user
	 */ 
	protected String email = null;

	/** 
	 * Social Media ID of the free user
	 */ 
	protected String socialMediaId = null;

	protected FreeUserProfile() { }

	/**
	 * @param pi ProjectInfo
	 * @param file File
	 * @param sServerUrl URL
	 * @param sCbfUserId String
	 * @param sEncryptKey String
	 * @param sCbfSessionKey String
	 */
	public FreeUserProfile(
			final ProjectInfo pi,
			final File file,
			final URL sServerUrl,
			final String sCbfUserId,
			final String sEncryptKey,
			final String sCbfSessionKey)
	{
		this();
		if (sCbfUserId == null || "".equals(sCbfUserId))
		{
			throw new IllegalArgumentException("[FreeUserProfile] sCbfUserId cannot be null.");
		}
		if (sCbfSessionKey == null || "".equals(sCbfSessionKey))
		{
			throw new IllegalArgumentException("[FreeUserProfile] sCbfSessionKey cannot be null.");
		}

		projectInfo = pi;
		this.file = file;
		serverUrl = sServerUrl;
		cbfUserId = sCbfUserId;
		setEncryptKey(sEncryptKey);
		cbfSessionKey = sCbfSessionKey;

		load();
	}

	/**
	 * Creates a copy of this profile
	 * @return copy of this profile
	 */
	public UserProfile copy2()
	{
		return copyTo(new FreeUserProfile());
	}

	public UserProfile copyTo(final UserProfile up)
	{
		if (up == null)
		{
			return copy2();
		}

		super.copyTo(up);

		if (!(up instanceof FreeUserProfile))
		{
			return up;
		}

		// else copy attributes specific to FreeUserProfile
		FreeUserProfile ufp = (FreeUserProfile) up;
		ufp.serverUrl = serverUrl;
		ufp.cbfUserId = cbfUserId;
		ufp.cbfSessionKey = cbfSessionKey;
		
		return up;
	}

	/**
	 * Creates a hash of the encrypt key for the profile settings
	 * @param sEncryptKey String
	 * @return String the hash of sEncryptKey
	 */
	private static String hashEncryptKey(final String sEncryptKey)
	{
		if (sEncryptKey == null)
		{
			throw new IllegalArgumentException("[FreeUserProfile.hashEncryptKey] sEncryptKey cannot be null.");
		}

		return StringUtil.hash(sEncryptKey);
	}

	/**
	 * Creates the command used to log activities to the server
	 * @return LogActivityCmd
	 */
	protected LogActivityCmd saveLogoutSettings()
	{
		return new LogActivityCmd(this.serverUrl, this.cbfUserId, this.cbfSessionKey);
	}

	/** 
	 * Send an update to the server
	 * @param sSubject the update subject
	 */
	public final synchronized void sendUpdate(final String sSubject)
	{
		try
		{
			LogActivityCmd la = saveLogoutSettings();
			la.logActivity(sSubject);
		}
		catch (Throwable t)
		{
			// ignore
		}
	}

	/**
	 * Loads the profile from the local file, if there is one, then saves it and deletes the file.
	 * Called by load()
	 * @return boolean true if the local profile was loaded, false otherwise. The file is only removed upon a successful save
	 */ 
	protected boolean saveOfflineSettings()
	{
		File f = getFile();
		if (f != null)
		{
			loaded = false;
			try
			{
				super.load();
			}
			catch (final Throwable t)
			{
				// ignore
			}

			if (loaded)
			{
				try
				{
					save();
					f.delete();
				}
				catch (final Throwable t)
				{
					// ignore
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Create a new profile request to send to server
	 * @return GetProfileCmd
	 */ 
	protected GetProfileCmd newLoginRequest()
	{
		return new GetProfileCmd(serverUrl, cbfUserId, cbfSessionKey);
	}

	/**
	 * Loads the profile from the server, saving a new one there if it does not exist
	 */
	public synchronized void load()
	{
		try
		{
			if (saveOfflineSettings())
			{
				return;
			}

			GetProfileCmd grequest = newLoginRequest();
			String sEncryptKey = getEncryptKey();
			boolean bDefaultEncrypt = sEncryptKey == null || "".equals(sEncryptKey) || "3uZn2qBkVIWenmtREkriGjYmrIdOrHC4l+S3mI9mutR=".equals(sEncryptKey);

			JSONObject joResponse;
			try
			{
				joResponse = grequest.getProfile(bDefaultEncrypt ? "N" : hashEncryptKey(sEncryptKey));
			}
			catch (final ProfileNotExistException pnex)
			{
				saveProfile(false);
				return;
			}

			if (joResponse == null)
			{
				throw new Exception("Server Error: jsonResponse is null.");
			}

			String sProfileBase64 = (String)joResponse.get("Profile");
			if (sProfileBase64 != null && !"".equals(sProfileBase64))
			{
				InputStream is = new ByteArrayInputStream(LineCommandUtil.decode(sProfileBase64));

				try
				{
					String custEnrKey = (String)joResponse.get("CustomEncrypt");
					String sPbeKey = "N".equals(custEnrKey) ? "3uZn2qBkVIWenmtREkriGjYmrIdOrHC4l+S3mI9mutR=" : (sEncryptKey != null && !"".equals(sEncryptKey) && hashEncryptKey(sEncryptKey).equals(custEnrKey) ? sEncryptKey : null);
					if (sPbeKey == null)
					{
						throw new Exception("Server Error: Unexpected CUSTOM_ENCRYPT_JSON_KEY value: " + custEnrKey);
					}

					is = new PbeDecryptInputStream(is, sPbeKey);
					is = new GZIPInputStream(is);
					loadFromStream(is);
				}
				finally
				{
					is.close();
				}

				firstName  = (String)joResponse.get("FirstName");
				joResponse.get("LastName");
				email  = (String)joResponse.get("Email");
				socialMediaId  = (String)joResponse.get("SocialMediaID");
			}
			else
			{
				throw new Exception("Server Error: sProfileBase64 is null.");
			}
		}
		catch (final Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Rethrows the throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
	{
		throw (T) t;
	}

	/**
	 * Create a new profile request to send to server
	 * @return SetProfileCmd
	 */
	protected SetProfileCmd newSaveRequest()
	{
		return new SetProfileCmd(serverUrl, cbfUserId, cbfSessionKey);
	}

	/**
	 * Saves the profile to the server
	 * @param logger not used by this class
	 */
	public synchronized void saveProfile(final boolean logger) throws IOException
	{
		String sEncryptKey = getEncryptKey();
		boolean bDefaultEncrypt = sEncryptKey == null || "".equals(sEncryptKey);

		OutputStream os;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		os = baos;

		try
		{
			os = new PbeEncryptOutputStream(os, bDefaultEncrypt ? "3uZn2qBkVIWenmtREkriGjYmrIdOrHC4l+S3mI9mutR=" : sEncryptKey);
			os = new GZIPOutputStream(os);
			saveSettings(os);
		}
		finally
		{
			os.close();
		}

		SetProfileCmd srequest = newSaveRequest();
		srequest.setProfile(LineCommandUtil.encode(baos.toByteArray()), bDefaultEncrypt ? "N" : hashEncryptKey(sEncryptKey));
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
