package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.cxp.Setting;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.User;
import com.ixdaria.obx.cxp.cloud.UserXmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The profile of the user of this computer: the settings and backup sets kept in the profile
 * file (SETTING_HOME/config/settings.sys), with methods to load and save it.
 */
public class UserProfile extends User
{
	protected ProjectInfo projectInfo = null;

	/**
	 * The profile file; null when the profile is kept elsewhere only
	 */
	protected File file = null;

	/**
	 * True once a profile has been read
	 */
	protected boolean loaded = false;

	private String encryptKey = null;

	protected UserProfile() { }

	/**
	 * Loads the profile from the file; a missing file gives an empty profile
	 * @param pi ProjectInfo
	 * @param file the profile file
	 */
	public UserProfile(final ProjectInfo pi, final File file)
	{
		this();
		projectInfo = pi;
		this.file = file;
		load();
	}

	/**
	 * The time zone that schedules and job names are worked out in
	 */
	public static TimeZone getDefaultTimeZone()
	{
		return TimeZone.getDefault();
	}

	/**
	 * The number of mailboxes the user may back up; no licence of this profile grants any, so
	 * mailbox sets are refused.
	 */
	public static int getQuota()
	{
		return 0;
	}

	/**
	 * In-file delta (block delta) backups are allowed for this profile
	 */
	public static boolean isNewSetAllowed()
	{
		return true;
	}

	public static boolean isRestoreAllowed()
	{
		return true;
	}

	public boolean isSyncAllowed()
	{
		return true;
	}

	public File getFile()
	{
		return file;
	}

	public String getEncryptKey()
	{
		return encryptKey;
	}

	public void setEncryptKey(String sEncryptKey)
	{
		encryptKey = sEncryptKey;
	}

	/**
	 * Backup set of the given ID, or null if the profile has none
	 */
	public BackupSet getBackupSetById(String id)
	{
		for (Iterator it = backupSets.iterator(); it.hasNext();)
		{
			BackupSet bs = (BackupSet) it.next();
			if (bs.getID() != null && bs.getID().equals(id))
			{
				return bs;
			}
		}
		return null;
	}

	/**
	 * Loads the profile from its file, if the file exists
	 */
	public synchronized void load()
	{
		File f = getFile();
		if (f == null || !f.exists())
		{
			return;
		}
		try
		{
			InputStream is = new FileInputStream(f);
			try
			{
				loadFromStream(is);
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Reads the profile from the stream, replacing the settings and backup sets held
	 */
	protected void loadFromStream(InputStream is) throws IOException
	{
		User user = UserXmlParser.parse(is);
		user.copyTo(this);
		toProfileBackupSets();
		loaded = true;
	}

	/**
	 * Turns the backup sets read into backup sets of this profile's project
	 */
	private void toProfileBackupSets()
	{
		ArrayList sets = new ArrayList(backupSets.size());
		for (Iterator it = backupSets.iterator(); it.hasNext();)
		{
			com.ixdaria.obx.cxp.cloud.BackupSet bs = (com.ixdaria.obx.cxp.cloud.BackupSet) it.next();
			if (bs instanceof BackupSet)
			{
				((BackupSet) bs).setProjectInfo(projectInfo);
				sets.add(bs);
			}
			else
			{
				sets.add(BackupSet.getInstance(projectInfo, bs));
			}
		}
		backupSets = sets;
	}

	/**
	 * Reads the profile file again
	 */
	public synchronized void reload()
	{
		loaded = false;
		load();
	}

	public synchronized void save() throws IOException
	{
		saveProfile(true);
	}

	/**
	 * Saves the profile to its file
	 * @param logger not used by this class
	 */
	public synchronized void saveProfile(final boolean logger) throws IOException
	{
		saveSettingFiles();
	}

	/**
	 * Writes the profile file
	 */
	public void saveSettingFiles()
	{
		File f = getFile();
		if (f == null)
		{
			return;
		}
		try
		{
			File dir = f.getParentFile();
			if (dir != null && !dir.exists())
			{
				dir.mkdirs();
			}
			OutputStream os = new FileOutputStream(f);
			try
			{
				saveSettings(os);
			}
			finally
			{
				os.close();
			}
		}
		catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Writes the profile, as settings XML with this user as its root key, to the stream
	 */
	public void saveSettings(OutputStream os) throws IOException
	{
		Setting setting = new Setting();
		setting.addRootKey(this);
		setting.write(os);
	}

	/**
	 * Writes the profile to the given file, e.g. to export the settings
	 */
	public void writeToFile(final File f) throws IOException
	{
		OutputStream os = new FileOutputStream(f);
		try
		{
			saveSettings(os);
		}
		finally
		{
			os.close();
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
	 * Creates a copy of this profile
	 * @return copy of this profile
	 */
	public UserProfile copy2()
	{
		return copyTo(new UserProfile());
	}

	/**
	 * Copies the settings, backup sets and file of this profile into up
	 */
	public UserProfile copyTo(final UserProfile up)
	{
		if (up == null)
		{
			return copy2();
		}
		super.copyTo(up);
		up.projectInfo = projectInfo;
		up.file = file;
		up.loaded = loaded;
		up.encryptKey = encryptKey;
		up.toProfileBackupSets();
		return up;
	}

	public User copy() { return copy2(); }

	public Object clone() { return copy2(); }
}
