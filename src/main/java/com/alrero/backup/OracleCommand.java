/*
 * Writes Oracle tool scripts to a temporary file and builds the command line that runs them. The
 * constructor takes the script name from a subclass's getScriptName and opens a writer on it.
 * Callers then use beginScript, the writeCommand-based steps and endScript, and finish with
 * exitScript, which flushes and closes the file, before buildCommand forms the command.
 * locateOracleHome and getExecutablePath both start from getExecutableName, so the base class,
 * whose hooks return null, writes no file and finds no home.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.StringUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Base-class used to build Oracle commands/scripts.
 * 
 */
class OracleCommand
{
   // Commands are scripts written to disk
   private BufferedWriter m_writer = null;
   /**
    * Full path of the script, or null when no temp directory or script name was given; the
    * six-argument buildCommand passes it on.
    */
   private String m_scriptFile = null;

   /**
    * getScriptName runs here, before any subclass constructor body, so overrides must not rely on
    * subclass fields. With a null or empty tempDir neither the path nor the writer is set, and
    * writeCommand then only logs.
    */
   OracleCommand(OracleManager manager, String tempDir)
   {
      // Create tmp file
      try
      {
         if (tempDir != null && !"".equals(tempDir))
         {
            // Create the script file
            String fileName = getScriptName();
            if (fileName != null && !"".equals(fileName) && tempDir != null && !"".equals(tempDir))
            {
               // Format the full path of script file
               fileName = new StringBuffer(tempDir).append(File.separator).append(fileName).toString();
            }
            m_scriptFile = fileName;

            if (m_scriptFile != null && !"".equals(m_scriptFile))
            {
               // Opened with append false, so a script of the same name already in tempDir is
               // truncated.
               m_writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m_scriptFile, false)));
            }
         }
      }
      catch (Throwable t)
      {
         throw rethrowUnchecked(t);
      }
   }

   // Find the <ORACLE_HOME> path
   protected final String locateOracleHome()
   {
      // Use the executable name to find the ORACLE_HOME folder
      String executable = getExecutableName();
      if (executable != null && !"".equals(executable))
      {
         // Check system environment setting.
         String oracleHome = System.getenv("ORACLE_HOME");
         // ORACLE_HOME from the environment wins whenever it is set, before any search for the
         // executable.
         if (oracleHome != null)
         {
            return oracleHome;
         }

         // Scan the path setting
         File folder = null;
         File file = new File(executable);
         if (file.exists())
         {
            // A bare name such as "rman.exe" has no parent in its File, so getParentFile returns
            // null even when the file exists in the working directory, and the PATH scan below
            // still runs.
            folder = file.getParentFile();
         }
         if (folder == null)
         {
            String[] paths = null;
            if (PlatformFlags.isWindows)
            {
               String path = System.getenv("PATH");
               if (path != null && !"".equals(path))
               {
                  paths = StringUtil.split(path, ";");
               }
            }
            else
            {
               String path = System.getenv("PATH");
               if (path != null && !"".equals(path))
               {
                  paths = StringUtil.split(path, ":");
               }
            }

            if (paths != null)
            {
               for (String p : paths)
               {
                  file = new File(p, executable);
                  if (file.exists())
                  {
                     folder = file.getParentFile();
                     break;
                  }
               }
            }
         }
         if (folder != null)
         {
            // The home is the parent of the executable's folder: an executable found in
            // /opt/ora/bin gives /opt/ora.
            return folder.getParent();
         }

         return null;
      }
      return null;
   }

   protected final String getExecutablePath(String oracleHome)
   {
      String executable = getExecutableName();
      if (executable != null && !"".equals(executable))
      {
         // For example, oracleHome "/opt/ora" and executable "rman" give "/opt/ora/bin/rman" where
         // the separator is "/".
         return new StringBuffer().append(oracleHome).append(File.separator).append("bin").append(File.separator).append(executable).toString();
      }
      return null;
   }

   protected String getExecutableName()
   {
      // Derived class must override to provide executable name.
      return null;
   }

   protected String getScriptName()
   {
      // Derived class must override to provide temporary script file name.
      return null;
   }

   protected static String buildConnectString(String SID, String hostname, String port)
   {
      // Without both host and port the bare SID is returned. With SID "ORCL", host "db1" and port
      // "1521" the result is
      // "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(Host=db1)(Port=1521))(CONNECT_DATA=(SID=ORCL)))".
      if (hostname != null && !"".equals(hostname) && port != null && !"".equals(port))
      {
         return new StringBuffer("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(Host=").append(hostname).append(")(Port=").append(port).append("))(CONNECT_DATA=(SID=").append(SID).append(")))").toString();
      }
      return SID;
   }

   protected final String buildCommand(String oracleHome, String user, String password, String oracleSID, String hostname, String port)
   {
      return buildCommand(oracleHome, user, password, oracleSID, hostname, port, m_scriptFile);
   }

   protected String buildCommand(String oracleHome, String user, String password, String oracleSID, String hostname, String port, String scriptFile)
   {
      // Derived class must override to provide command.
      return null;
   }

   protected final void writeCommand(String command)
   {
      try
      {
         // Each command is logged whether or not a script file is open; when one is open, it is
         // also written with a CRLF line end.
         LogUtil.log(new StringBuffer("[OracleDBUtils.Command.Scripts] ").append(command).toString());
         if (m_writer != null)
         {
            m_writer.write(new StringBuffer().append(command).append("\r\n").toString());
         }
      }
      catch (Throwable t)
      {
         throw rethrowUnchecked(t);
      }
   }

   public final void writeCommands(String[] commands)
   {
      if (commands != null)
      {
         for (String command : commands)
         {
            writeCommand(command);
         }
      }
   }

   protected void beginScript()
   {
      // Derived class has opportunity to override.
   }

   protected void endScript()
   {
      // Derived class has opportunity to override.
   }

   protected final void exitScript()
   {
      try
      {
         writeCommand("exit;"); //$NON-NLS-1$
         if (m_writer != null)
         {
            // Flushing and closing is what puts the buffered script on disk, so exitScript has to
            // run before the built command is executed; any write after this close throws
            // IOException, which writeCommand rethrows.
            m_writer.flush();
            m_writer.close();
         }
      }
      catch (Throwable t)
      {
         throw rethrowUnchecked(t);
      }
   }

   protected final void shutdownImmediate()
   {
      writeCommand("shutdown immediate;");
   }

   protected final void startupMount()
   {
      writeCommand("startup mount;");
   }

   protected final void startupNomount()
   {
      writeCommand("startup nomount;");
   }

   protected final void alterDatabaseMount()
   {
      writeCommand("alter database mount;");
   }

   protected final void archivelogOpen()
   {
      writeCommand("alter database archivelog;");
      writeCommand("alter database open;");
   }

   protected final void openResetlogs()
   {
      writeCommand("alter database open resetlogs;");
   }

   protected final void deleteArchivelogs()
   {
      writeCommand("delete noprompt archivelog all;");
   }

   // Rethrows the given throwable unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
   {
      // T is inferred as RuntimeException at each call site, so checked throwables get through
      // without a throws clause. The method never returns; its return type only lets callers write
      // "throw rethrowUnchecked(t)".
      throw (T) t;
   }
}
