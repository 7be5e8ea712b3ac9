/*
 * Runs on the thread that startInstall creates. It saves the update index into the agent work
 * directory and creates logger.properties if it is missing. It then launches the platform's update
 * script with config.xml and the common application path. Any exception is reported as an error
 * event rather than thrown.
 */
package com.alrero.backup;

import java.io.File;

final class UpdateStarter implements Runnable {

	private final UpdateManager updateManager;
	
	public UpdateStarter(UpdateManager u, String restartCmd) {
		this.updateManager = u;
	}
	
	public final void run() {

		try {
			String fileName = updateManager.getConfig().getAgentDetail().getFileName();
			File dir = updateManager.getConfig().getAgentDetail().getWorkDir();
			File f = new File(dir, fileName);
			// Relies on checkUpdate having found an update first, because updateIndex stays null
			// otherwise.
			updateManager.getUpdateIndex().save(f.getAbsolutePath());

			// Fix LoggerProperties file if necessary
			updateManager.fixLoggerProperties();

			String m = UpdateManager.getResource().getMessage("AUA_INSTALL_PATCH", updateManager.getLatestUpdate().getResolved(true));

			updateManager.getEventManager().dispatchInfo("AuaStarter.run", m);

	
			// On any other platform, no script is started.
			if(PlatformFlags.isWindows) { // For Windows
	
				String dCmd = "cmd /c start cmd /c startUpdate.bat config.xml \"" + updateManager.getCommonAppPath() + "\"";
				
				LineCommand.run(dCmd, null, updateManager.getConfig().getAgentDetail().getWorkDir());
	
			} else if(PlatformFlags.isUnix) { // For Unix
				
				String dCmd = "startUpdate.sh config.xml \"" + updateManager.getCommonAppPath() + "\"";
				LineCommand.run(dCmd, null, updateManager.getConfig().getAgentDetail().getWorkDir());
			}
		} catch(Exception e) {
			updateManager.getEventManager().fireErrorEvent(UpdateManager.getResource().getMessage("AUA_START_COMMAND_FAILED", e.getMessage()));
		}
	}	
}
