/*
 * Fetches the default backup set settings from a server stub, logged in with the profile's name
 * and password, and loads them into a backup set registry. getProfile repeats the fetch on every
 * call and returns the same registry object. run catches and prints any exception, so callers of
 * run or getProfile get no failure back.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultBackupSetCmd
extends BackupTask
{
	/**
	 * Setting this system property to "true" turns on spooling the server response to a file
	 * before it is parsed.
	 */
	private static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.action.GetDefaultBackupSetSettingCmd.debug"));

	private com.ixdaria.obc.core.profile.BackupSetRegistry profile = null;

	public DefaultBackupSetCmd(ProjectInfo projectInfo)
	{
		super(projectInfo);

		this.profile = new com.ixdaria.obc.core.profile.BackupSetRegistry(projectInfo);
	}

	public final void run()
	{
		try {
			fetchDefaultSettings();
		}
		catch (Exception exception) {
			exception.printStackTrace(System.err);
		}
	}

	private synchronized void fetchDefaultSettings()
	throws IOException
	{
		String loginName = this.info.getProfile().getLoginName();
		String password = this.info.getProfile().getPassword();
		DefaultBackupSetStub stub = new DefaultBackupSetStub(this.info, loginName, password);

		com.ixdaria.obc.core.DebugLog.debug("GetDefaultBackupSet", new StringBuffer("Login: ").append(loginName).toString());

		InputStream stream = null;
		try {
			stream = stub.send();

			// In debug mode the response is spooled to a file and read back from there
			if (debug) {
				// The spool file lies in the working directory; the network stream is closed and
				// replaced by a stream on that file, which the finally block closes.
				File spoolFile = new File("DefaultBkupsetProfile.xml");
				System.out.println("Spool DefaultBkupsetProfile xml: " + spoolFile.getAbsolutePath());
				BackupSetActions.copyStreamToFile(stream, spoolFile.getAbsolutePath());
				stream.close();
				stream = new FileInputStream(spoolFile);
			}

			this.profile.loadBackupSets(stream);
		}
		catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	public final com.ixdaria.obc.core.profile.BackupSetRegistry getProfile() {
		run();

		return this.profile;
	}
}
