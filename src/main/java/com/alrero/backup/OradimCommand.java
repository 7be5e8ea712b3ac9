/*
 * Builds the oradim command lines that create, edit or delete a service for a SID. No temp
 * directory is passed, so no script file is written.
 */
package com.alrero.backup;

/**
 * Class used to build Oracle oradim commands.
 * 
 */
final class OradimCommand extends OracleCommand
{
   OradimCommand(OracleManager manager)
   {
      super(manager, null);
   }

   protected final String getExecutableName()
   {
      String executable = "oradim";
      if (PlatformFlags.isWindows)
      {
         executable = new StringBuffer(executable).append(".exe").toString();
      }
      return executable;
   }

   protected final String getCreateCommand(String oracleHome, String sid)
   {
      // The SID is upper-cased. For example, "orcl" with home H gives "H\bin\oradim.exe -new -sid
      // ORCL -startmode manual -spfile" on Windows.
      return new StringBuffer().append(getExecutablePath(oracleHome)).append(" -new -sid ").append(sid.toUpperCase()).append(" -startmode manual -spfile").toString();
   }

   protected final String getEditCommand(String oracleHome, String sid)
   {
      // Unlike the create command, the edited service starts automatically.
      return new StringBuffer().append(getExecutablePath(oracleHome)).append(" -edit -sid ").append(sid.toUpperCase()).append(" -startmode auto -srvcstart system -spfile").toString();
   }

   protected final String getDeleteCommand(String oracleHome, String sid)
   {
      return new StringBuffer().append(getExecutablePath(oracleHome)).append(" -delete -sid ").append(sid.toUpperCase()).toString();
   }
}
