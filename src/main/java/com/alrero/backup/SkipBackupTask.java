/*
 * Asks the server to skip a backup set's backup; run does nothing and sendSkip does the work by
 * sending a skip block built from the profile's login and password.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class SkipBackupTask extends BackupTask {
   private BackupSet backupSet;

   public SkipBackupTask(ProjectInfo i, BackupSet bs) {
	  super(i);
	  backupSet = bs;
   }

   // this method is no-op for SkipBackup action
   public final void run() {
   }

   public final void sendSkip()
	  throws Exception {

	  // When the environment flag is set, no request is sent.
	  if (EnvironmentFlags.flag) return;

	  String login = info.getProfile().getLoginName();
	  String pwd = info.getProfile().getPassword();

	  com.ixdaria.obc.core.bset.rpc.SkipBackupBlock mb =
		 new com.ixdaria.obc.core.bset.rpc.SkipBackupBlock(info, login, pwd, backupSet,
							(BackupSetCmd.scheduled)?com.ixdaria.obc.core.bset.rpc.BackupBlock$BackupJobMode.SCHEDULE:com.ixdaria.obc.core.bset.rpc.BackupBlock$BackupJobMode.MANUAL);

	  InputStream in = mb.send();
	  BufferedReader r = new BufferedReader(new InputStreamReader(in));

	  String result = r.readLine();
	  in.close();

	  // Success is only the single or doubled OK reply; any other first line becomes the exception
	  // message.
	  if (!"<Reply><OK/></Reply>".equals(result) && !"<Reply><OK/></Reply><Reply><OK/></Reply>".equals(result) )
		 throw new Exception(result);
   }
}
