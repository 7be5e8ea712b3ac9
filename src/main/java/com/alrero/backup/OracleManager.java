/*
 * Runs Oracle maintenance steps by building scripts or command lines with SqlPlusScripts,
 * RmanCommand, PasswordFileCommand and OradimCommand and executing them. Instances come only from
 * getInstance, and only on Windows. configure stores the host, port, SID and home that most
 * operations read, and it snapshots the process environment that runWithRetry adds to each run. A
 * script-based operation creates a builder, writes its steps, closes the file with exitScript,
 * builds the command and passes it to runCommand. Each run fills the shared m_output list, which
 * the version, control-file and recovery logic parse right after their run. Static helpers
 * classify OMF file names and read Windows service names to choose an unused SID.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages Oracle database operations.
 * <p>
 * Instances are obtained from the static factory method {@link #getInstance()}.
 * <p>
 * The handling of Oracle commands/scripts is delegated to the classes {@link SqlPlusScripts},
 * {@link RmanCommand}, {@link PasswordFileCommand} and {@link OradimCommand}.
 */
public final class OracleManager
{
   private String m_hostname = null;
   private String m_port = null;
   private String m_sid = null;
   private String m_oracleHome = null;
   /**
    * Process environment as "KEY=VALUE" strings, taken by configure and appended after ORACLE_SID
    * and ORACLE_HOME in runWithRetry.
    */
   private ArrayList<String> m_environment = new ArrayList<String>();
   /**
    * Handed to LineReader.runCommandSucceeded on every run. getVersion, setControlFiles and the
    * recover methods scan it immediately after their own run.
    */
   private ArrayList<String> m_output = new ArrayList<String>();

   public static OracleManager getInstance() throws OracleException
   {
      // Any other platform gets an OracleException carrying the platformNotSupported message.
      if (PlatformFlags.isWindows)
      {
         return new OracleManager();
      }
      else
      {
         throw new OracleException(LogUtil.getResource().getMessage(OracleException.platformNotSupported));
      }
   }

   private OracleManager()
   {
   }

   public final void configure(String hostname, String port, String sid, String oracleHome) throws OracleException
   {
      // An empty home triggers a search through findOracleHome. If that also finds nothing, no
      // field is changed and homeNotDefined is thrown.
      if (oracleHome == null || "".equals(oracleHome))
      {
         oracleHome = findOracleHome();
      }

      if (oracleHome != null && !"".equals(oracleHome))
      {
         m_hostname = hostname;
         m_port = port;
         m_sid = sid;
         m_oracleHome = oracleHome;

         // Refresh environment variables
         m_environment.clear();
         Map<String, String> myEnvironment = System.getenv();
         if (myEnvironment != null)
         {
            for (Map.Entry<String, String> entry : myEnvironment.entrySet())
            {
               m_environment.add(entry.getKey() + "=" + entry.getValue());
            }
         }
      }
      else
      {
         throw new OracleException(LogUtil.getResource().getMessage(OracleException.homeNotDefined));
      }
   }

   public final String findOracleHome()
   {
      try
      {
         // Find from environment variables
         SqlPlusScripts sqlplus = new SqlPlusScripts(this, null);
         return sqlplus.locateOracleHome();
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public static boolean isVersion10OrLater(int v)
   {
      if (v >= 10)
      {
         return true;
      }
      return false;
   }

   public final int getVersion(String tempDir, String oracleHome)
   {
      SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
      sqlplus.beginScript();
      sqlplus.queryVersion();
      sqlplus.endScript();
      sqlplus.exitScript();

      // Run query to get version number
      String command = sqlplus.buildCommand(oracleHome, null, null, null, null, null);
      // The executable name is also the match template. Because no SID or home is passed,
      // runWithRetry hands a null environment to the run rather than the configure snapshot.
      if (runCommand(command, sqlplus.getExecutableName(), null, null))
      {
         // find product information
         Iterator<String> iter = m_output.iterator();
         while (iter.hasNext())
         {
            String line = iter.next();
            // Lines are matched on an "ORACLE" prefix regardless of case. The first line that
            // ParamUtil.parseVersionBanner turns into something other than -1 gives the version.
            if (line.toUpperCase().startsWith("ORACLE"))
            {
               int version = ParamUtil.parseVersionBanner(line);
               if (version != -1)
               {
                  return version;
               }
            }
         }
      }

      // Reached when the run fails or no banner line parses; the version then comes from parsing
      // LineReader.findProductName for the given home.
      return ParamUtil.parseVersionNumber(LineReader.findProductName(oracleHome));
   }

   public final ArrayList<String> getOutput()
   {
      // Returns the field itself, shared by every run, not a copy.
      return m_output;
   }

   private boolean runWithRetry(String command, String matchTemplate, String sid, String oracleHome, int retryTimes)
   {
      if (command != null && !"".equals(command))
      {
         // ORACLE_SID and ORACLE_HOME come first and the configure snapshot after them. When
         // neither is given, the list stays empty and null is passed instead, so the snapshot is
         // used only alongside at least one of them.
         ArrayList<String> environment = new ArrayList<String>();
         if (sid != null && !"".equals(sid))
         {
            environment.add(new StringBuffer("ORACLE_SID=").append(sid).toString());
         }
         if (oracleHome != null && !"".equals(oracleHome))
         {
            environment.add(new StringBuffer("ORACLE_HOME=").append(oracleHome).toString());
         }
         if (environment.size() > 0)
         {
            if (m_environment.size() > 0)
            {
               environment.addAll(m_environment);
            }
         }

         boolean retry = false;
         int sleepTimes = 0;
         do
         {
            retry = false;
            boolean isOK = LineReader.runCommandSucceeded(command, matchTemplate, environment.size() > 0 ? environment : null, null, m_output);
            if (!isOK)
            {
               // Check output is containing ORA-12528 error
               Iterator<String> iter = m_output.iterator();
               // Only output lines starting with ORA-12528 trigger a retry, and scanning stops at
               // the first such line once a retry is set.
               while (iter.hasNext() && !retry)
               {
                  String line = iter.next();

                  if (line != null && line.toUpperCase().startsWith("ORA-12528"))
                  {
                     if (sleepTimes < retryTimes)
                     {
                        SignalGate gate = new SignalGate();
                        // The wait grows by one second per attempt. With retryTimes 10 the waits
                        // are 1, 2, ... 10 seconds, 55 seconds in all, across at most 11 runs.
                        gate.await((++sleepTimes) * 1000);
                        retry = true;
                     }
                  }
               }
            }

            if (retry == false)
            {
               SignalGate gate = new SignalGate();
               // Every return from the loop first waits half a second and then gives the result of
               // the last run.
               gate.await(500);

               return isOK;
            }
         }
         while (retry);
      }
      // A null or empty command is not run and counts as success.
      return true;
   }

   private boolean runCommand(String command, String matchTemplate, String oracleSID, String oracleHome)
   {
      // Every normal operation allows ten ORA-12528 retries; runScript calls runWithRetry directly
      // with one.
      return runWithRetry(command, matchTemplate, oracleSID, oracleHome, 10);
   }

   private static boolean isOra01244Error(String msg)
   {
      if (msg != null && msg.toUpperCase().startsWith("ORA-01244"))
      {
         return true;
      }
      return false;
   }

   // get the omf database placeholder e.g. <OMF_CTRLFILE>, <OMF_xxxREDOLOG>, <OMF_xxxDATAFILE>, <OMF_xxxTEMPFILE>
   // Return null means not a OMF file
   public static String getOmfPlaceholder(String filePath)
   {
      String fileName = filePath;

      String result = null;

      // make sure file name follows the OMF naming pattern, e.g. o1_mf_<name>_<8 chars>_.<extension>
      String FileName = FileUtil.getFileName(fileName);
      String[] names = FileName == null ? null : FileName.split("_");

      if (names != null && names.length >= 4 && "O1".equals(names[0].toUpperCase()) && "MF".equals(names[1].toUpperCase())
          && names[names.length - 2].length() == 8 && names[names.length - 1].startsWith("."))
      {
         String sid = "";
         // Only names with more than four parts carry this middle token. In the example above sid
         // is "system", which gives "<OMF_systemDATAFILE>".
         if (names.length > 4)
         {
            sid = names[2];
         }

         // A control file needs no token: "o1_mf_ab12cd34_.ctl" has four parts and maps to
         // "<OMF_CTRLFILE>", while a four-part .log, .dbf or .tmp name gives null. Extensions are
         // checked on the whole path, regardless of case.
         if (fileName.toUpperCase().endsWith(".CTL"))
         {
            result = "<OMF_CTRLFILE>";
         }
         else if (!"".equals(sid))
         {
            if (fileName.toUpperCase().endsWith(".LOG"))
            {
               result = new StringBuffer("<OMF_").append(sid).append("REDOLOG>").toString();
            }
            else if (fileName.toUpperCase().endsWith(".DBF"))
            {
               result = new StringBuffer("<OMF_").append(sid).append("DATAFILE>").toString();
            }
            else if (fileName.toUpperCase().endsWith(".TMP"))
            {
               result = new StringBuffer("<OMF_").append(sid).append("TEMPFILE>").toString();
            }
         }
      }

      return result;
   }

   // return true if the string value is a OMF database file, otherwise return false
   public static boolean isOmfFile(String value)
   {
      return getOmfPlaceholder(value) != null;
   }

   public final boolean runScript(String tempDir, String user, String password)
   {
      SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
      sqlplus.beginScript();
      sqlplus.exitScript();
      sqlplus.endScript();

      // Run a script that only exits
      String command = sqlplus.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
      // Only one ORA-12528 retry here. The result is inverted below, so a script that connects and
      // exits cleanly yields false.
      boolean isOK = runWithRetry(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome, 1);
      if (!isOK)
      {
         // The only acceptable case here is, database is not started
         return true;
      }
      return false;
   }

   public final boolean stopDatabase(String tempDir, String user, String password, boolean isAbort)
   {
      SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
      sqlplus.beginScript();
      if (isAbort)
      {
         sqlplus.shutdownAbort();
      }
      else
      {
         sqlplus.shutdownImmediate();
      }
      sqlplus.endScript();
      sqlplus.exitScript();
      // Shutdown current running database
      String command = sqlplus.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
      return runCommand(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean startOrRecover(String tempDir, boolean isArchiveLog)
   {
      // Performs an abort shutdown through stopDatabase, with no user or password.
      return stopDatabase(tempDir, null, null, true);
   }

   public final boolean openArchivelog(String tempDir)
   {
      SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
      sqlplus.beginScript();
      // Mounts the database, then switches it to archive log mode and opens it, all within one
      // script.
      sqlplus.startupMount();
      sqlplus.archivelogOpen();
      sqlplus.endScript();
      sqlplus.exitScript();

      // Open to archivelog mode
      String command = sqlplus.buildCommand(m_oracleHome, null, null, m_hostname, m_port, m_sid);
      return runCommand(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean rmanMountAndRun(String tempDir)
   {
      RmanCommand rman = new RmanCommand(this, tempDir);
      rman.beginScript();
      rman.startupMount();
      rman.endScript();
      rman.exitScript();

      // Mount the interested database
      String command = rman.buildCommand(m_oracleHome, null, null, m_hostname, m_port, m_sid);
      return runCommand(command, rman.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean restoreControlFile(String tempDir, String controlFile)
   {
      RmanCommand rman = new RmanCommand(this, tempDir);
      rman.beginScript();
      rman.startupNomount();
      rman.restoreControlFile(controlFile);
      rman.alterDatabaseMount();
      rman.endScript();
      rman.exitScript();

      // Build restore control file command
      String command = rman.buildCommand(m_oracleHome, null, null, m_hostname, m_port, m_sid);
      return runCommand(command, rman.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean runNomountCommands(String tempDir, String startupSetting, String[] commands)
   {
      SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
      sqlplus.beginScript();
      sqlplus.createSpfile(startupSetting);
      sqlplus.startupNomount();
      // Skip empty commands
      for (String command : commands)
      {
         if (command != null && !"".equals(command))
         {
            sqlplus.writeCommand(command);
         }
      }
      sqlplus.endScript();
      sqlplus.exitScript();

      String command = sqlplus.buildCommand(m_oracleHome, null, null, m_hostname, m_port, m_sid);
      return runCommand(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean setControlFiles(String tempDir, String user, String password)
   {
      // Get current control files
      SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
      sqlplus.beginScript();
      sqlplus.queryControlfiles();
      sqlplus.endScript();
      sqlplus.exitScript();

      String command = sqlplus.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
      if (runCommand(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome))
      {
         // Build alter system command
         String startLine = "alter system set control_files=";
         int fileNo = 0;
         int separator = 0;
         String controlfile = null;
         Iterator<String> iter = this.m_output.iterator();
         while (iter.hasNext())
         {
            String line = iter.next();
            // Nothing is collected until the first line starting with "-", which marks where the
            // listed rows begin.
            if (controlfile == null)
            {
               // Find the position to start
               if (line.startsWith("-"))
               {
                  controlfile = "";
               }
            }
            else
            {
               // Lines are joined until the text ends in ".CTL", so a path wrapped across several
               // output lines is rebuilt; an empty line discards a partial path.
               controlfile += line;
               if (controlfile.toUpperCase().endsWith(".CTL"))
               {
                  if (separator == 0)
                  {
                     startLine = new StringBuffer(startLine).append("'").append(controlfile).append("'").toString();
                  }
                  else
                  {
                     startLine = new StringBuffer(startLine).append(", '").append(controlfile).append("'").toString();
                  }
                  ++separator;
                  ++fileNo;
                  controlfile = "";
               }
               else if ("".equals(line))
               {
                  controlfile = "";
               }
            }
         }

         // Close the alter system string
         startLine = new StringBuffer(startLine).append(" scope=spfile;").toString();

         // The method returns false when the query fails or no control file was found. fileNo and
         // separator are always incremented together.
         if (fileNo > 0)
         {
            String[] commands = {startLine};
            SqlPlusScripts alterScript = new SqlPlusScripts(this, tempDir);
            alterScript.beginScript();
            alterScript.writeCommands(commands);
            alterScript.endScript();
            alterScript.exitScript();

            // Apply the control files setting
            command = alterScript.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
            return runCommand(command, alterScript.getExecutableName(), m_hostname, m_oracleHome);
         }
      }

      return false;
   }

   public final boolean recoverDatabase(String tempDir, String user, String password) throws OracleException
   {
      RmanCommand rman = new RmanCommand(this, tempDir);
      rman.beginScript();
      rman.recoverDatabase();
      rman.endScript();
      rman.exitScript();

      // Try to recover full database
      String command = rman.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
      boolean result = runCommand(command, rman.getExecutableName(), m_hostname, m_oracleHome);
      // A failed run becomes an OracleException when any output line starts with ORA-01244; any
      // other failure just returns false.
      if (!result)
      {
         // Check currently recovering log file is as expected
         Iterator<String> iter = this.m_output.iterator();
         while (iter.hasNext())
         {
            String msg = iter.next();
            if (isOra01244Error(msg))
            {
               throw new OracleException(LogUtil.getResource().getMessage(OracleException.err01244));
            }
         }
      }
      return result;
   }

   public final boolean recoverUntilSequence(String tempDir, String user, String password, int sequence) throws OracleException
   {
      RmanCommand rman = new RmanCommand(this, tempDir);
      rman.beginScript();
      // The thread number is fixed at 1.
      rman.recoverUntilSequence(sequence, 1);
      rman.endScript();
      rman.exitScript();

      // Try to recover database until the given sequence
      String command = rman.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
      boolean result = runCommand(command, rman.getExecutableName(), m_hostname, m_oracleHome);
      // Same ORA-01244 check as in recoverDatabase.
      if (!result)
      {
         // Check currently recovering log file is as expected
         Iterator<String> iter = this.m_output.iterator();
         while (iter.hasNext())
         {
            String msg = iter.next();
            if (isOra01244Error(msg))
            {
               throw new OracleException(LogUtil.getResource().getMessage(OracleException.err01244));
            }
         }
      }
      return result;
   }

   public final boolean recoverUntilTime(String tempDir, String user, String password, String format, String endTime) throws OracleException
   {
      RmanCommand rman = new RmanCommand(this, tempDir);
      rman.beginScript();
      rman.recoverUntilTime(format, endTime);
      rman.endScript();
      rman.exitScript();

      // Try to recover database until the given time
      String command = rman.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
      boolean result = runCommand(command, rman.getExecutableName(), m_hostname, m_oracleHome);
      // Same ORA-01244 check as in recoverDatabase.
      if (!result)
      {
         // Check currently recovering log file is as expected
         Iterator<String> iter = this.m_output.iterator();
         while (iter.hasNext())
         {
            String msg = iter.next();
            if (isOra01244Error(msg))
            {
               throw new OracleException(LogUtil.getResource().getMessage(OracleException.err01244));
            }
         }
      }
      return result;
   }

   public final boolean openResetlogsAndDelete(String tempDir, String user, String password, boolean isHotbackup)
   {
      RmanCommand rman = new RmanCommand(this, tempDir);
      rman.beginScript();
      rman.openResetlogs();
      rman.deleteArchivelogs();
      rman.endScript();
      rman.exitScript();

      // Open resetlogs and delete archivelogs
      String command = rman.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
      return runCommand(command, rman.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean runSqlScript(String tempDir, String user, String password, String globalName)
   {
      SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
      sqlplus.beginScript();
      sqlplus.renameGlobalName(globalName);
      sqlplus.endScript();
      sqlplus.exitScript();

      // Run the script
      String command = sqlplus.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
      return runCommand(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean setInitParam(String tempDir, String user, String password)
   {
      SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
      sqlplus.beginScript();
      sqlplus.grantPrivileges(user, password);
      sqlplus.endScript();
      sqlplus.exitScript();

      // Run the script
      String command = sqlplus.buildCommand(m_oracleHome, user, password, m_hostname, m_port, m_sid);
      return runCommand(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean alterInitParam(String tempDir, String sysdba, String password, String datafile, String tempfile, boolean isCreate)
   {
      SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
      sqlplus.beginScript();
      // Creating takes the datafile offline, recreates it together with tempfile and brings it
      // back online, all in one script; otherwise the datafile is dropped.
      if (isCreate)
      {
         sqlplus.setDatafileOnline(datafile, false);
         sqlplus.createDatafile(datafile, tempfile);
         sqlplus.setDatafileOnline(datafile, true);
      }
      else
      {
         sqlplus.dropDatafile(datafile);
      }
      sqlplus.endScript();
      sqlplus.exitScript();

      // Run the script
      String command = sqlplus.buildCommand(m_oracleHome, sysdba, password, m_hostname, m_port, m_sid);
      return runCommand(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean alterTempfile(String tempDir, String sysdba, String password, String line, String tempfile)
   {
      String[] words = StringUtil.split(line, " ");
      if (words == null)
      {
         return false;
      }

      // Check line is correct
      if (line != null && line.toUpperCase().startsWith("ALTER DATABASE TEMPFILE ") && line.toUpperCase().contains("DROP"))
      {
         SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
         sqlplus.beginScript();
         sqlplus.dropTempfile(tempfile);
         sqlplus.endScript();
         sqlplus.exitScript();

         // Run the script
         String command = sqlplus.buildCommand(m_oracleHome, sysdba, password, m_hostname, m_port, m_sid);
         return runCommand(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome);
      }
      else if (isAddTempfile(line))
      {
         String tablespace = null;
         String size = null;
         String autoextend = null;
         // Takes the word after TABLESPACE, after SIZE and after AUTOEXTEND; once AUTOEXTEND has
         // been seen, every later word not taken by the first two is appended. For example, "ALTER
         // TABLESPACE TEMP ADD TEMPFILE 'x' SIZE 20M AUTOEXTEND ON MAXSIZE 1G;" gives TEMP, 20M
         // and "ON MAXSIZE 1G;", and the last is then passed to StringUtil.trim with ";".
         for (int i = 0; i < words.length; ++i)
         {
            if (tablespace == null && words[i].toUpperCase().equals("TABLESPACE"))
            {
               tablespace = words[++i];
            }
            else if (size == null && words[i].toUpperCase().equals("SIZE"))
            {
               size = words[++i];
            }
            else if (autoextend == null && words[i].toUpperCase().equals("AUTOEXTEND"))
            {
               autoextend = words[++i];
            }
            else if (autoextend != null)
            {
               autoextend = new StringBuffer(autoextend).append(" ").append(words[i]).toString();
            }
         }
         if (autoextend != null)
         {
            autoextend = StringUtil.trim(autoextend, ";");
         }

         // All three values are required; otherwise nothing runs and false is returned.
         if (tablespace != null && size != null && autoextend != null)
         {
            // Check the parent folder has been created
            if (tempfile != null && !"".equals(tempfile))
            {
               File temp = new File(tempfile);
               // Remove any existing file before adding the tempfile
               if (FileUtil.exists(temp))
               {
                  FileUtil.delete(temp);
               }

               if (!FileUtil.exists(temp.getParentFile()))
               {
                  FileUtil.makeDirectory(temp.getParentFile());
               }
            }

            SqlPlusScripts sqlplus = new SqlPlusScripts(this, tempDir);
            sqlplus.beginScript();
            sqlplus.addTempfile(tablespace, tempfile, size, autoextend);
            sqlplus.endScript();
            sqlplus.exitScript();

            // Run the script
            String command = sqlplus.buildCommand(m_oracleHome, sysdba, password, m_hostname, m_port, m_sid);
            return runCommand(command, sqlplus.getExecutableName(), m_hostname, m_oracleHome);
         }
      }
      return false;
   }

   public final boolean createPasswordFile(String password)
   {
      PasswordFileCommand command = new PasswordFileCommand(this);
      // Reads the home and connection fields set by configure; PasswordFileCommand deletes any old
      // file and builds the command text.
      return runCommand(command.getPasswordCommand(m_oracleHome, password, m_hostname), command.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean createDatabase()
   {
      OradimCommand command = new OradimCommand(this);
      // The oradim commands run without a script, using the home and the fields set by configure.
      return runCommand(command.getCreateCommand(m_oracleHome, m_hostname), command.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean editService()
   {
      OradimCommand command = new OradimCommand(this);
      return runCommand(command.getEditCommand(m_oracleHome, m_hostname), command.getExecutableName(), m_hostname, m_oracleHome);
   }

   public final boolean deleteService()
   {
      OradimCommand command = new OradimCommand(this);
      return runCommand(command.getDeleteCommand(m_oracleHome, m_hostname), command.getExecutableName(), m_hostname, m_oracleHome);
   }

   public static boolean isAddTempfile(String line)
   {
      if (line != null && line.toUpperCase().startsWith("ALTER TABLESPACE ") && line.toUpperCase().contains("ADD TEMPFILE"))
      {
         return true;
      }
      return false;
   }

   public static ArrayList<String> getRunningServices() throws OracleException
   {
      String command = null;
      if (PlatformFlags.isWindows)
      {
         // Only Windows has a listing command; elsewhere OracleException with commandNotSupported
         // is thrown. The output lines are returned whether or not the run reports success.
         command = "net start";
      }

      if (command == null)
      {
         throw new OracleException(LogUtil.getResource().getMessage(OracleException.commandNotSupported));
      }

      ArrayList<String> output = new ArrayList<String>();
      LineReader.runCommandSucceeded(command, command, null, null, output);
      return output;
   }

   public static ArrayList<String> getOracleServiceNames() throws OracleException
   {
      ArrayList<String> serviceNames = new ArrayList<String>();
      // Example: the line "   OracleServiceORCL" is trimmed and upper-cased to "ORACLESERVICEORCL"
      // and yields "ORCL".
      String prefix = "OracleService".toUpperCase();
      ArrayList<String> services = getRunningServices();
      for (Iterator<String> iter = services.iterator(); iter.hasNext();)
      {
         String service = iter.next();
         String uupperService = service.trim().toUpperCase();
         if (uupperService.startsWith(prefix))
         {
            serviceNames.add(StringUtil.substringAfter(uupperService, prefix).toUpperCase());
         }
      }

      return serviceNames;
   }

   public static boolean isServiceInstalled(String uuid) throws OracleException
   {
      ArrayList<String> serviceNames = getOracleServiceNames();
      // The match ignores case because both sides are upper case.
      return serviceNames.contains(uuid.toUpperCase());
   }

   public static String generateUniqueSid(String prefix)
   {
      int i = 1;
      // The default is prefix followed by 1, which is kept if listing services throws.
      String sid = new StringBuffer().append(prefix).append(i).toString();
      try
      {
         ArrayList<String> serviceNames = getOracleServiceNames();
         do
         {
            // Tries prefix1, prefix2 and so on until one is not among the service names. For
            // example, prefix "DB" with DB1 and DB2 present gives "DB3". The comparison is done in
            // upper case, but the returned SID keeps the case of prefix.
            sid = new StringBuffer().append(prefix).append(i++).toString();
         }
         while (serviceNames.contains(sid.toUpperCase()));
      }
      catch (Exception e)
      {
         // do nothing here, return the default sid
      }

      return sid;
   }
}
