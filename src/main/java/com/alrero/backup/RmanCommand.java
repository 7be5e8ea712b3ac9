/*
 * Writes RMAN scripts wrapped in a run block and builds the rman command line that executes the
 * script file in the temp directory.
 */
package com.alrero.backup;

/**
 * Class used to build Oracle RMAN commands.
 * 
 */
final class RmanCommand extends OracleCommand
{
   RmanCommand(OracleManager manager, String tempDir)
   {
      super(manager, tempDir);
   }

   protected final String getExecutableName()
   {
      String executable = "rman";
      if (PlatformFlags.isWindows)
      {
         executable = new StringBuffer(executable).append(".exe").toString();
      }
      return executable;
   }

   protected final String getScriptName()
   {
      // The name is fixed, so each RmanCommand created for the same temp directory overwrites the
      // previous script.
      String tmpName = "tmp.rman";
      return tmpName;
   }

   protected final String buildCommand(String oracleHome, String user, String password, String oracleSID, String hostname, String port, String scriptFile)
   {
      // Without a script file there is no command, and null is returned. With user, password and
      // SID the target connects as user/password@connect-string; otherwise "target /" is used, for
      // example "H\bin\rman.exe target / nocatalog \"cmdfile='T\tmp.rman'\"".
      if (scriptFile != null && !"".equals(scriptFile))
      {
         StringBuffer sbCommand;
         if (user != null && !"".equals(user) && password != null && !"".equals(password) && oracleSID != null && !"".equals(oracleSID))
         {
            sbCommand = new StringBuffer().append(getExecutablePath(oracleHome)).append(" target ").append(user).append("/").append(password).append("@").append(buildConnectString(oracleSID, hostname, port)).append(" nocatalog \"cmdfile='").append(scriptFile).append("'\"");
         }
         else
         {
            sbCommand = new StringBuffer().append(getExecutablePath(oracleHome)).append(" target / nocatalog \"cmdfile='").append(scriptFile).append("'\"");
         }
         return sbCommand.toString();
      }
      return null;
   }

   // First line of an RMAN script
   protected final void beginScript()
   {
      writeCommand("run {");
   }

   // Last line of an RMAN script
   protected final void endScript()
   {
      // exitScript later writes "exit;" after this closing brace, outside the run block.
      writeCommand("}");
   }

   protected final void restoreControlFile(String filePath)
   {
      writeCommand(new StringBuffer("restore controlfile from '").append(filePath).append("';").toString());
   }

   protected final void recoverDatabase()
   {
      writeCommand("recover database;");
   }

   protected final void recoverUntilSequence(int sequence, int thread)
   {
      // For example, sequence 42 and thread 1 give "recover database until sequence=42 thread=1;".
      writeCommand(new StringBuffer("recover database until sequence=").append(sequence).append(" thread=").append(thread).append(";").toString());
   }

   protected final void recoverUntilTime(String format, String endTime)
   {
      // format is the to_date pattern for endTime. Both are quoted into "recover database until
      // time \"to_date('endTime','format')\";".
      writeCommand(new StringBuffer("recover database until time \"to_date('").append(endTime).append("','").append(format).append("')\";").toString());
   }
}
