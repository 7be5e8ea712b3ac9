/*
 * Builds the orapwd command line that writes a password file; no temp directory is passed, so no
 * script file is written.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import java.io.File;

/**
 * Class used to build Oracle ORAPWD commands.
 * 
 */
final class PasswordFileCommand extends OracleCommand
{
   PasswordFileCommand(OracleManager manager)
   {
      super(manager, null);
   }

   protected final String getExecutableName()
   {
      String executable = "orapwd";
      if (PlatformFlags.isWindows)
      {
         executable = new StringBuffer(executable).append(".exe").toString();
      }
      return executable;
   }

   protected final String getPasswordCommand(String oracleHome, String password, String oracleSID)
   {
      // The file is HOME\database\PWD<sid>.ora with the SID lower-cased, for example PWDorcl.ora
      // for "ORCL". Any existing file is deleted before the command is built.
      String path = new StringBuffer().append(oracleHome).append("\\database\\PWD").append(oracleSID.toLowerCase()).append(".ora").toString();
      File file = new File(path);
      if (file.exists())
      {
         FileUtil.delete(file);
      }
      return new StringBuffer().append(getExecutablePath(oracleHome)).append(" file=").append(file.getAbsolutePath()).append(" password=").append(password).toString();
   }
}
