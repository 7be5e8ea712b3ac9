/*
 * Connects to an Oracle instance over the JDBC thin driver and provides the queries and statements
 * that a file-level hot backup needs. The constructor checks the environment in a fixed order: the
 * instance service and TNS listener must be listed as running, the user must hold SYSDBA in the
 * password file, a SYSDBA connection is opened and kept, and the JAVASYSPRIV role, ARCHIVELOG mode
 * and the Oracle home are then verified. Every later instance method uses that one kept
 * connection. Queries that filter by file existence depend on a Java stored source and PL/SQL
 * package that installHelpers creates and dropHelpers removes, and getBackupFileNames runs its
 * collection between those two calls. Once the cancelled flag is set, several getters throw
 * OracleStopByUserException.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.RuntimeUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import lombok.SneakyThrows;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;

public class OracleDBBackupEngine
{
  /**
   * Turns on when the shared DebugLog flag is on or when the named system property equals "true"
   * in any letter case. It gates every System.out trace of SQL text and query results in this
   * class.
   */
  public static final boolean debug = (DebugLog.debugEnabled) || ("true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.oracledb.debug")));
  
  /**
   * Message bundle used for all user-facing exception and log texts. It is assigned once, in the
   * static block below.
   */
  private static final ObcRes resource;
  
  /**
   * Holds the SYSDBA connection that the constructor opens. Every instance query and statement
   * runs on it. closeConnection or finalize closes it.
   */
  private Connection connection = null;
  
  /**
   * Once true, getInitParameters, getOracleVersion and getOracleHome throw
   * OracleStopByUserException. This class never sets it back to false.
   */
  private boolean cancelled = false;
  
  /**
   * host, port, sid, user and password keep the constructor arguments. Besides getSid, only
   * matchesConnection reads them back.
   */
  private String host = "";
  
  private String port = "";
  
  private String sid = "";
  
  private String user = "";
  
  private String password = "";
  
  /**
   * Channel for the log messages that installHelpers and beginTablespaceBackup publish.
   */
  private BackupSetEvent event = new BackupSetEvent();
  
  /**
   * The adapter callbacks destroy process only while this thread is alive. A Thread that has not
   * been started reports that it is not alive.
   */
  private Thread worker = new Thread();
  
  private Process process = null;
  
  static
  {
    resource = ProjectInfo.getResource();
  }
  
  static ObcRes getResource()
  {
    return resource;
  }
  
  public OracleDBBackupEngine(String host, String port, String sid, String user, String password, String iniPAth, long iTimeout)
    throws Exception
  {
    // Listener that marks the engine as cancelled and stops the running process
    new EventAdapter()
    {
      public final void standaloneServer(FiredEvent ied)
      {
        OracleDBBackupEngine.this.cancelled = true;
        if (OracleDBBackupEngine.this.worker.isAlive()) {
          OracleDBBackupEngine.this.process.destroy();
        }
      }
      
      public final void scriptException()
      {
        OracleDBBackupEngine.this.cancelled = true;
        if (OracleDBBackupEngine.this.worker.isAlive()) {
          OracleDBBackupEngine.this.process.destroy();
        }
      }
      
      public final void resetOffice()
      {
        OracleDBBackupEngine.this.cancelled = true;
        if (OracleDBBackupEngine.this.worker.isAlive()) {
          OracleDBBackupEngine.this.process.destroy();
        }
      }
    };
    new RuntimeUtil();
    this.host = host;
    this.port = port;
    this.sid = sid;
    this.user = user;
    this.password = password;
    // Runs before any network connection, so a stopped service or listener is reported with its
    // own message instead of a connection error.
    checkOracleServices(sid);
    // This local variable shadows the field. It holds a plain, non-SYSDBA connection that is used
    // only for the password-file check.
    OracleConnection connection = null;
    try
    {
      try
      {
        connection = openConnection(host, port, sid, user, password, false);
      }
      catch (Exception se)
      {
        // Any failure while connecting, including a driver that cannot be loaded, is rethrown as
        // OracleSqlException. The message carries the host, the user and the driver's message.
        throw new OracleSqlException(resource.getMessage("ORA_NOT_FOUND", new Object[] { host, user, se.getMessage() }));
      }
      checkPasswordFile(connection, user);
    }
    finally
    {
      // Closes the check connection even when checkPasswordFile throws, so no session is left open
      // on failure.
      closeQuietly(connection);
    }
    try
    {
      // The second connection logs on as SYSDBA and becomes the engine's shared connection. The
      // checks that follow run on it.
      this.connection = openConnection(host, port, sid, user, password, true);
    }
    catch (Exception se)
    {
      throw new OracleSqlException(resource.getMessage("ORA_NOT_FOUND", new Object[] { host, user, se.getMessage() }));
    }
    // Must run after the field is set, because checkJavaSysPriv queries through this.connection.
    checkJavaSysPriv(user);
    String sql = "SELECT LOG_MODE FROM SYS.V_$DATABASE";
    PreparedStatement pst = null;
    ResultSet rs = null;
    String mode = "";
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      if (rs.next()) {
        mode = rs.getString(1);
      }
      // The comparison is on the upper-cased value. If V$DATABASE returns no row, mode stays ""
      // and the check throws OracleNotArchivedLogModeException.
      if (!"ARCHIVELOG".equals(mode.toUpperCase())) {
        throw new OracleNotArchivedLogModeException();
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    // The returned SYSDATE is discarded. The call still throws SQLException when DUAL yields no
    // row.
    reset();
    // getOracleHome already throws on an empty library path. This test also rejects an empty or
    // null result of the parent-path step.
    String oraHome = getOracleHome();
    if ((oraHome == null) || ("".equals(oraHome))) {
      throw new Exception(resource.getMessage("ORA_HOME_PATH_INCORRECT"));
    }
  }
  
  private static OracleConnection openConnection(String host, String port, String sid, String user, String password, boolean isSysdba)
    throws ClassNotFoundException, SQLException
  {
    StringBuffer sysConnection = new StringBuffer();
    sysConnection.append("jdbc:oracle:thin:@");
    sysConnection.append(host);
    sysConnection.append(":");
    sysConnection.append(port);
    sysConnection.append(":");
    sysConnection.append(sid);
    String connectionString = sysConnection.toString();
    Class.forName("oracle.jdbc.driver.OracleDriver");
    Properties oprops = new Properties();
    oprops.put("user", user);
    oprops.put("password", password);
    if (isSysdba) {
      oprops.put("internal_logon", "sysdba");
    }
    return (OracleConnection)DriverManager.getConnection(connectionString, oprops);
  }
  
  public final String getSid()
  {
    return this.sid;
  }
  
  /**
   * The helpers must exist before any query that calls IxdariaOracleBackup.fileExists, which is why
   * getBackupFileNames installs them first. The Java source is compiled first, because the package
   * body binds to its methods by name.
   */
  @SneakyThrows
  public final void installHelpers()
  {
    // The same initialisation message goes to the info log, the local info log, and a
    // BackupLogEvent with code -1 and an empty detail.
    String msg = resource.getMessage("ORA_INIT_MODULE");
    this.event.fireLogInfoEvent(msg);
    this.event.fireLogLocalInfoEvent(msg);
    BackupLogEvent ed = new BackupLogEvent();
    ed.message = msg;
    ed.detail = "";
    ed.code = -1;
    this.event.fireLogBackupEvent(ed);
    
    // The Java source is compiled inside the database through EXECUTE IMMEDIATE. Its methods run
    // in the server's JVM, so every path they see, create, copy or delete is resolved on the
    // database host, not on the machine running this class.
    executeSql("BEGIN   EXECUTE IMMEDIATE   'CREATE OR REPLACE AND COMPILE JAVA SOURCE NAMED \"IxdariaOracleBackupJava\" AS    import java.io.*;    import java.sql.*;    import oracle.jdbc.driver.*;    public class IxdariaOracleBackupJava {      public static long getFileLastModified(String sFile) {        if(sFile==null) return 0;        return new File(sFile).lastModified();      }      public static String getOSName() {        return System.getProperty(\"os.name\");      }      public static void copyFileNative(String sSrc, String sDest) {        try {          File fSrc = new File(sSrc);           if(!fSrc.exists()) return;           File fDest = new File(sDest);           File fDestParent = new File(fDest.getParent());           if(fDestParent==null) return;          if(!fDestParent.exists()) fDestParent.mkdirs();          String sOS = getOSName();          boolean bIsWindows = sOS.startsWith(\"Windows\");          String[] asWinExeCmd = {\"cmd.exe\", \"/C\", \"copy\", \"/Y\", sSrc, sDest};          String[] asUnixExeCmd = {\"cp\", \"-f\", sSrc, sDest};          Process p = (bIsWindows)                       ? Runtime.getRuntime().exec(asWinExeCmd)                       : Runtime.getRuntime().exec(asUnixExeCmd);          p.waitFor();        } catch(Exception e) { e.printStackTrace();}      }      public static void copyFile(String sSrc, String sDest) {        if(sSrc==null || sDest==null) return ;        try {          final int BUFFER_SIZE = 8192;           File fSrc = new File(sSrc);           if(!fSrc.exists()) return;           File fDest = new File(sDest);           File fDestParent = new File(fDest.getParent());           if(fDestParent==null) return;          if(!fDestParent.exists()) fDestParent.mkdirs();          InputStream is = new BufferedInputStream(new FileInputStream(fSrc), BUFFER_SIZE);         try {              OutputStream os = new BufferedOutputStream(new FileOutputStream(fDest), BUFFER_SIZE);              try {                  int iRead;                  byte[] abBuffer = new byte[BUFFER_SIZE];                  while((iRead=is.read(abBuffer))!=-1) {                      os.write(abBuffer, 0, iRead);                   }              } finally { os.close(); }          } finally { is.close(); }        } catch(IOException e) { e.printStackTrace(); }      }      public static int fileExists(String sFile) {        if(sFile==null) return 0;        return (new File(sFile).exists()) ? 1 : 0 ;      }      public static void deleteFile(String sFile) {        if(sFile==null) return;        new File(sFile).delete();      }      public static void removeArchiveLogFiles(long lTimeMillis) {        String sSQL = \"SELECT NAME FROM V$ARCHIVED_LOG\";        try {          Connection conn = new OracleDriver().defaultConnection();          PreparedStatement pst = conn.prepareStatement(sSQL);          ResultSet rs = pst.executeQuery();          try {            while(rs.next()) {              try {                File f = new File(rs.getString(1));                if (!f.exists()) { continue; }                if (f.lastModified()<lTimeMillis) {                  f.delete();                }              } catch(Exception e) { e.printStackTrace(); }            }          }          finally {            rs.close();            pst.close();          }        } catch (Exception e) { e.printStackTrace(); }      }    };'; END;");
    
    executeSql("CREATE OR REPLACE PACKAGE IxdariaOracleBackup AS   FUNCTION getFileLastModified(vFile VARCHAR2) RETURN NUMBER;   FUNCTION fileExists(vFile VARCHAR2) RETURN NUMBER;   FUNCTION getOSName RETURN VARCHAR2;   PROCEDURE copyFileNative(vSrc VARCHAR2, vDest VARCHAR2);   PROCEDURE copyFile(vSrc VARCHAR2, vDest VARCHAR2);   PROCEDURE deleteFile(vFile VARCHAR2);   PROCEDURE removeArchiveLogFiles(nTimeInMillis NUMBER);   FUNCTION newBFile(vFile IN VARCHAR2) RETURN BFILE;   PRAGMA RESTRICT_REFERENCES(fileExists, WNDS, WNPS, RNDS, RNPS); END IxdariaOracleBackup;");
    
    // Each package member binds to a static Java method through its exact signature string. If a
    // Java signature changes, the matching NAME string here must change with it. newBFile is plain
    // PL/SQL and returns a BFILENAME locator in directory BFILEDIR, closing it first if it is
    // open.
    executeSql("CREATE OR REPLACE PACKAGE BODY IxdariaOracleBackup AS   FUNCTION getFileLastModified(vFile VARCHAR2) RETURN NUMBER AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.getFileLastModified(java.lang.String) return long';   FUNCTION fileExists(vFile VARCHAR2) RETURN NUMBER AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.fileExists(java.lang.String) return int';   FUNCTION getOSName RETURN VARCHAR2 AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.getOSName() return java.lang.String';   PROCEDURE copyFileNative(vSrc VARCHAR2, vDest VARCHAR2) AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.copyFileNative(java.lang.String,java.lang.String)';   PROCEDURE copyFile(vSrc VARCHAR2, vDest VARCHAR2) AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.copyFile(java.lang.String,java.lang.String)';   PROCEDURE deleteFile(vFile VARCHAR2) AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.deleteFile(java.lang.String)';   PROCEDURE removeArchiveLogFiles(nTimeInMillis NUMBER) AS LANGUAGE JAVA   NAME 'IxdariaOracleBackupJava.removeArchiveLogFiles(long)';   FUNCTION newBFile(vFile IN VARCHAR2) RETURN BFILE   AS    f BFILE := BFILENAME('BFILEDIR', vFile);   BEGIN    IF(DBMS_LOB.ISOPEN(f)=1) THEN       DBMS_LOB.CLOSE(f);    END IF;     return f;   END; END IxdariaOracleBackup;");
    
    // Calling getOSName right away makes a package that failed to compile raise an error here,
    // before any query depends on it. The OS name it returns is discarded.
    getDatabaseOS();
  }
  
  /**
   * Each DROP has its own try block, so an object that is already gone does not stop the other
   * drops. Calling this when none of the objects exist raises nothing.
   */
  public final void dropHelpers()
  {
    try
    {
      executeSql("DROP JAVA SOURCE \"IxdariaOracleBackupJava\"");
    }
    catch (SQLException e) {}
    try
    {
      executeSql("DROP PACKAGE IxdariaOracleBackup");
    }
    catch (SQLException e) {}
    try
    {
      executeSql("DROP DIRECTORY BFILEDIR");
    }
    catch (SQLException e) {}
  }
  
  @SneakyThrows
  private static void closeQuietly(Connection connection)
  {
    if ((connection != null) && (!connection.isClosed())) {
      connection.close();
    }
  }
  
  public final void closeConnection()
  {
    closeQuietly(this.connection);
  }
  
  /**
   * Closes the connection at garbage collection if closeConnection was not called. After an
   * earlier close it does nothing, because closeQuietly checks isClosed first.
   */
  protected void finalize()
    throws Throwable
  {
    super.finalize();
    closeQuietly(this.connection);
  }
  
  /**
   * Single quotes in the path are doubled to fit inside the SQL literal, so C:\o'x\c.bak is sent
   * as 'C:\o''x\c.bak'. REUSE lets Oracle overwrite an existing file. The path is resolved on the
   * database host.
   */
  @SneakyThrows
  public final void backupControlfile(String path)
  {
    StringBuffer sql = new StringBuffer();
    sql.append("ALTER DATABASE BACKUP CONTROLFILE TO '");
    sql.append(path == null ? null : path.replace("'", "''"));
    sql.append("' REUSE");
    executeSql(sql.toString());
  }
  
  /**
   * If the query returns several rows, the last one wins. A null result, meaning no spfile value,
   * is returned unchanged.
   */
  public final String getSpfilePath()
    throws SQLException
  {
    String sql = "SELECT VALUE FROM V$PARAMETER WHERE NAME='spfile'";
    String spfileStorePath = null;
    PreparedStatement pst = this.connection.prepareStatement(sql);
    if (debug) {
      System.out.println(new StringBuffer("[backupSPFile] execute Query SQL STATEMENT: ").append(sql).toString());
    }
    try
    {
      ResultSet rs = pst.executeQuery();
      try
      {
        while (rs.next())
        {
          spfileStorePath = rs.getString(1);
          if (debug) {
            System.out.println(new StringBuffer("[backupSPFile] Query Result: ").append(spfileStorePath).toString());
          }
        }
      }
      finally
      {
        rs.close();
      }
    }
    finally
    {
      pst.close();
    }
    // Placeholders are substituted in this order: a leading "?" becomes the Oracle home, "@"
    // becomes the SID, then %ORACLE_HOME%, $ORACLE_HOME, %ORACLE_SID% and $ORACLE_SID. For
    // example, ?/dbs/spfile@.ora with home /u01/ora and SID ORCL becomes
    // /u01/ora/dbs/spfileORCL.ora. Each getOracleHome call issues its own query.
    if ((spfileStorePath != null) && (!"".equals(spfileStorePath)))
    {
      if (spfileStorePath.startsWith("?")) {
        spfileStorePath = StringUtil.replace(spfileStorePath, "?", getOracleHome());
      }
      if (spfileStorePath.indexOf("@") != -1) {
        spfileStorePath = StringUtil.replace(spfileStorePath, "@", this.sid);
      }
      if (spfileStorePath.indexOf("%ORACLE_HOME%") != -1) {
        spfileStorePath = StringUtil.replace(spfileStorePath, "%ORACLE_HOME%", getOracleHome());
      }
      if (spfileStorePath.indexOf("$ORACLE_HOME") != -1) {
        spfileStorePath = StringUtil.replace(spfileStorePath, "$ORACLE_HOME", getOracleHome());
      }
      if (spfileStorePath.indexOf("%ORACLE_SID%") != -1) {
        spfileStorePath = StringUtil.replace(spfileStorePath, "%ORACLE_SID%", this.sid);
      }
      if (spfileStorePath.indexOf("$ORACLE_SID") != -1) {
        spfileStorePath = StringUtil.replace(spfileStorePath, "$ORACLE_SID", this.sid);
      }
    }
    return spfileStorePath;
  }
  
  /**
   * Produces pfile-style lines "name = value" in the order of the SQL ORDER BY NAME. Parameters
   * marked as default and parameters with a null value are left out.
   */
  public final ArrayList<String> getInitParameters()
    throws SQLException
  {
    if (this.cancelled) {
      throw new OracleStopByUserException();
    }
    ArrayList<String> paras = new ArrayList(200);
    String sql = "SELECT NAME, TYPE, VALUE, ISDEFAULT FROM V$PARAMETER ORDER BY NAME";
    PreparedStatement pst = null;
    ResultSet rs = null;
    try
    {
      pst = this.connection.prepareStatement(sql);
      if (debug) {
        System.out.println(new StringBuffer("[backupPFile] execute Query SQL STATEMENT: ").append(sql).toString());
      }
      rs = pst.executeQuery();
      while (rs.next())
      {
        String name = rs.getString(1);
        String type = rs.getString(2);
        String value = rs.getString(3);
        String isDefault = rs.getString(4);
        if ((!"TRUE".equals(isDefault)) && (value != null))
        {
          // For rows whose TYPE is "2", a value containing a comma is wrapped in parentheses. For
          // example, control_files with value a.ctl, b.ctl becomes "control_files = (a.ctl,
          // b.ctl)".
          if (("2".equals(type)) && (value.indexOf(",") != -1)) {
            value = new StringBuffer("(").append(value).append(")").toString();
          }
          String para = new StringBuffer().append(name).append(" = ").append(value).toString();
          paras.add(para);
          if (debug) {
            System.out.println(new StringBuffer("[backupPFile] Query Result: ").append(para).toString());
          }
        }
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return paras;
  }
  
  /**
   * Returns every tablespace in DBA_TABLESPACES, including temporary ones, sorted by
   * LogUtil.sortStrings before it is returned.
   */
  @SneakyThrows
  public final ArrayList<String> getTablespaceNames()
  {
    String sql = "SELECT TABLESPACE_NAME FROM SYS.DBA_TABLESPACES";
    PreparedStatement pst = this.connection.prepareStatement(sql);
    if (debug) {
      System.out.println(new StringBuffer("[getTablespaceNames] execute Query SQL STATEMENT: ").append(sql).toString());
    }
    ResultSet rs = pst.executeQuery();
    ArrayList<String> tbName = new ArrayList();
    try
    {
      while (rs.next())
      {
        tbName.add(rs.getString(1));
        if (debug) {
          System.out.println(new StringBuffer("[getTablespaceNames] Query Result: ").append(rs.getString(1)).toString());
        }
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    LogUtil.sortStrings(tbName);
    return tbName;
  }
  
  /**
   * The name is spliced unquoted into the DDL, so it must be an identifier in the form the
   * dictionary reports. Errors are recognised by the upper-cased message prefix.
   */
  @SneakyThrows
  public final void beginTablespaceBackup(String tablespacename)
  {
    StringBuffer sql = new StringBuffer();
    sql.append("ALTER TABLESPACE ").append(tablespacename);
    sql.append(" BEGIN BACKUP");
    try
    {
      executeSql(sql.toString());
    }
    catch (SQLException ora)
    {
      // ORA-01146: the tablespace is already in backup mode
      if (ora.getMessage().toUpperCase().startsWith("ORA-01146")) {
        return;
      }
      // This error is logged on every event channel with the skip-temporary-tablespace message. It
      // is then thrown as OracleGenericException, so the caller can skip this tablespace and go
      // on.
      if (ora.getMessage().toUpperCase().startsWith("ORA-03217"))
      {
        String msg = resource.getMessage("ORA_SKIP_TEMP_TABLESPACE", new Object[] { tablespacename });
        this.event.fireLogInfoEvent(msg);
        
        BackupLogEvent ed = new BackupLogEvent();
        ed.message = msg;
        ed.detail = "";
        ed.code = -1;
        this.event.fireLogBackupEvent(ed);
        
        this.event.fireLogLocalInfoEvent(msg);
        this.event.fireLogServerInfoEvent(msg);
        throw new OracleGenericException(msg);
      }
      throw ora;
    }
  }
  
  /**
   * The partner of beginTablespaceBackup, and it has no error tolerance. Any SQLException, such as
   * for a tablespace that is not in backup mode, propagates unchecked.
   */
  @SneakyThrows
  public final void endTablespaceBackup(String tablespacename)
  {
    StringBuffer sql = new StringBuffer();
    sql.append("ALTER TABLESPACE ").append(tablespacename);
    sql.append(" END BACKUP");
    executeSql(sql.toString());
  }
  
  /**
   * Reads the server clock before the switch and compares it only with server timestamps, so a
   * difference between the client and server clocks cannot affect the wait.
   */
  public final void switchLogfile()
    throws SQLException
  {
    long currentTime = reset();
    String sql = "ALTER SYSTEM ARCHIVE LOG CURRENT";
    if (debug) {
      System.out.println(new StringBuffer("[switchLogfile] execute Update SQL STATEMENT: ").append(sql).toString());
    }
    executeSql(sql);
    sql = "SELECT MAX(COMPLETION_TIME) FROM V$ARCHIVED_LOG";
    
    PreparedStatement pst = null;
    ResultSet rs = null;
    // Polls at most five times, sleeping one second after each result that is not newer. It
    // returns silently even if no archive completed after the switch, so it waits about five
    // seconds at most. The finally block closes the statement on every pass, including continue
    // and break.
    for (int i = 0; i < 5; i++)
    {
      try
      {
        pst = this.connection.prepareStatement(sql);
        if (debug) {
          System.out.println(new StringBuffer("[switchLogfile] execute Query SQL STATEMENT: ").append(sql).toString());
        }
        rs = pst.executeQuery();
        if (!rs.next()) {
          continue;
        }
        long latestTime = rs.getTimestamp(1).getTime();
        if (latestTime > currentTime) {
          break;
        }
        try
        {
          Thread.sleep(1000L);
        }
        catch (InterruptedException e) {}
      }
      finally
      {
        if (rs != null) {
          rs.close();
        }
        if (pst != null) {
          pst.close();
        }
      }
    }
  }
  
  /**
   * Runs any statement text through executeUpdate with no bound parameters. Callers therefore
   * splice their values into the text themselves and must quote or escape those values.
   */
  private void executeSql(String sql)
    throws SQLException
  {
    PreparedStatement pst = this.connection.prepareStatement(sql);
    try
    {
      pst.executeUpdate();
    }
    finally
    {
      if (pst != null) {
        pst.close();
      }
    }
  }
  
  private ArrayList<String> getArchiveLogFileNames()
    throws SQLException
  {
    // This needs the IxdariaOracleBackup package installed. Without it the query fails with
    // SQLException.
    String sql = "SELECT NAME FROM V$ARCHIVED_LOG WHERE IxdariaOracleBackup.fileExists(NAME)=1";
    PreparedStatement pst = null;
    ResultSet rs = null;
    ArrayList<String> archLogNames = new ArrayList();
    try
    {
      pst = this.connection.prepareStatement(sql);
      pst.setFetchSize(1000);
      rs = pst.executeQuery();
      while (rs.next())
      {
        String logName = rs.getString(1);
        archLogNames.add(logName);
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return archLogNames;
  }
  
  /**
   * Returns the list built by getArchiveLogFileNames, so the helper package must be installed
   * first.
   */
  public final ArrayList<String> getArchiveLogNames(String dirPath)
    throws SQLException
  {
    return getArchiveLogFileNames();
  }
  
  /**
   * Returns every control file in V$CONTROLFILE, with no existence filter and no helper package
   * required.
   */
  public final ArrayList<String> getControlfileNames()
    throws SQLException
  {
    String sql = "SELECT NAME FROM V$CONTROLFILE";
    PreparedStatement pst = null;
    ResultSet rs = null;
    ArrayList<String> conFileNames = new ArrayList();
    try
    {
      pst = this.connection.prepareStatement(sql);
      if (debug) {
        System.out.println(new StringBuffer("[getControlfileNames] execute Query SQL STATEMENT: ").append(sql).toString());
      }
      rs = pst.executeQuery();
      while (rs.next())
      {
        conFileNames.add(rs.getString(1));
        if (debug) {
          System.out.println(new StringBuffer("[getControlfileNames] Query Result: ").append(rs.getString(1)).toString());
        }
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return conFileNames;
  }
  
  /**
   * The map is keyed by data file path, and each value is the file's tablespace.
   * getBackupFileNames uses only the key set.
   */
  public final Map<String, String> getDatafileMap()
    throws SQLException
  {
    String sql = "SELECT TABLESPACE_NAME, FILE_NAME FROM SYS.DBA_DATA_FILES ";
    PreparedStatement pst = null;
    ResultSet rs = null;
    Map<String, String> conFileNames = new HashMap(50);
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      while (rs.next())
      {
        String tablespace = rs.getString(1);
        String file = rs.getString(2);
        conFileNames.put(file, tablespace);
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return conFileNames;
  }
  
  /**
   * The size in bytes of each datafile, keyed by file name.
   */
  public final Map<String, String> getDatafileSizes()
    throws SQLException
  {
    String sql = "SELECT FILE_NAME, BYTES FROM SYS.DBA_DATA_FILES";
    PreparedStatement pst = null;
    ResultSet rs = null;
    Map<String, String> sizes = new HashMap(50);
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      while (rs.next()) {
        // BYTES is read as a string, so callers must parse it. Large sizes stay exact because no
        // numeric conversion happens here.
        sizes.put(rs.getString(1), rs.getString(2));
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return sizes;
  }
  
  /**
   * The tablespace name is bound as a parameter and matched with SQL equality, so its letter case
   * must match DBA_DATA_FILES exactly.
   */
  public final ArrayList<String> getDatafileNames(String tableSpaceName)
    throws SQLException
  {
    String sql = "SELECT FILE_NAME FROM SYS.DBA_DATA_FILES WHERE TABLESPACE_NAME = ?";
    PreparedStatement pst = null;
    ResultSet rs = null;
    ArrayList<String> dataFileNames = new ArrayList();
    try
    {
      pst = this.connection.prepareStatement(sql);
      pst.setString(1, tableSpaceName);
      if (debug) {
        System.out.println(new StringBuffer("[getFileNames] execute Query SQL STATEMENT: ").append(sql).toString());
      }
      rs = pst.executeQuery();
      while (rs.next())
      {
        dataFileNames.add(rs.getString(1));
        if (debug) {
          System.out.println(new StringBuffer("[getFileNames] Query Result: ").append(rs.getString(1)).toString());
        }
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return dataFileNames;
  }
  
  // Returns the database server's current SYSDATE in milliseconds
  private long reset()
    throws SQLException
  {
    String sql = "SELECT SYSDATE FROM SYS.DUAL ";
    PreparedStatement pst = null;
    ResultSet rs = null;
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      if (rs.next()) {
        return rs.getTimestamp(1).getTime();
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    // Reached only when DUAL returns no row. The exception carries the ORA_UNABLE_TO_GET_SYSDATE
    // message.
    throw new SQLException(resource.getMessage("ORA_UNABLE_TO_GET_SYSDATE"));
  }
  
  /**
   * Calls the helper function, which returns the os.name property of the database server's JVM. It
   * therefore needs installHelpers to have run, and any SQLException is rethrown unchecked.
   */
  @SneakyThrows
  public final String getDatabaseOS()
  {
    String sql = "{ ? = call IxdariaOracleBackup.getOSName() }";
    OracleCallableStatement getOSNamePkg = (OracleCallableStatement)this.connection.prepareCall(sql);
    
    String osName = "";
    if (debug) {
      System.out.println(new StringBuffer("[getDatabaseOS] executeUpdate: ").append(sql).toString());
    }
    try
    {
      getOSNamePkg.registerOutParameter(1, 12);
      getOSNamePkg.executeUpdate();
      osName = getOSNamePkg.getString(1);
      if (debug) {
        System.out.println(new StringBuffer("[getDatabaseOS] Result: ").append(osName).toString());
      }
    }
    finally
    {
      getOSNamePkg.close();
    }
    return osName;
  }
  
  /**
   * Returns "" when no tablespace has this exact name. Otherwise it returns the first STATUS
   * value.
   */
  public final String getTablespaceStatus(String tablespaceName)
    throws SQLException
  {
    String sql = "SELECT STATUS FROM SYS.DBA_TABLESPACES WHERE TABLESPACE_NAME = ?";
    PreparedStatement pst = null;
    ResultSet rs = null;
    String tableSpaceStatus = "";
    try
    {
      pst = this.connection.prepareStatement(sql);
      pst.setString(1, tablespaceName);
      rs = pst.executeQuery();
      if (rs.next()) {
        tableSpaceStatus = rs.getString(1);
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return tableSpaceStatus;
  }
  
  public static boolean isLocalHost(String host)
  {
    if (("".equals(host)) || ("127.0.0.1".equals(host)) || ("localhost".equalsIgnoreCase(host))) {
      return true;
    }
    try
    {
      String iHost = InetAddress.getByName(host).getHostAddress();
      String localhost = InetAddress.getLocalHost().getHostAddress();
      if ((localhost != null) && (localhost.equals(iHost))) {
        return true;
      }
    }
    catch (UnknownHostException ex) {}
    return false;
  }
  
  /**
   * Runs the helper package's fileExists on the database host and returns true only when it yields
   * 1. It requires installHelpers to have run.
   */
  public final boolean fileExists2(String fileName)
    throws SQLException
  {
    CallableStatement lobauxPkg = this.connection.prepareCall("{ ? = call IxdariaOracleBackup.fileExists(?) }");
    try
    {
      lobauxPkg.registerOutParameter(1, 4);
      lobauxPkg.setString(2, fileName);
      lobauxPkg.executeUpdate();
      return 1 == lobauxPkg.getInt(1);
    }
    finally
    {
      lobauxPkg.close();
    }
  }
  
  /**
   * The join with DBA_TEMP_FILES returns one row per tempfile, so a tablespace with two tempfiles
   * appears twice. Duplicates are not removed before sorting. Null and empty names are skipped.
   */
  public final ArrayList<String> getTempTablespaceNames()
    throws SQLException
  {
    ArrayList<String> tableSpaceNames = new ArrayList(10);
    String sql = " SELECT t.TABLESPACE_NAME " + " FROM DBA_TABLESPACES t, DBA_TEMP_FILES f " + " WHERE t.TABLESPACE_NAME=f.TABLESPACE_NAME " + "   AND t.CONTENTS='TEMPORARY'";
    PreparedStatement pst = null;
    ResultSet rs = null;
    try
    {
      pst = this.connection.prepareStatement(sql);
      if (debug) {
        System.out.println(new StringBuffer("[genTmpFileScript] execute Query SQL STATEMENT: ").append(sql).toString());
      }
      rs = pst.executeQuery();
      while (rs.next())
      {
        String tn = rs.getString(1);
        if ((tn != null) && (!"".equals(tn))) {
          tableSpaceNames.add(tn);
        }
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    LogUtil.sortStrings(tableSpaceNames);
    return tableSpaceNames;
  }
  
  /**
   * Emits two statements per tempfile: one drops the file and one re-adds it with its current size
   * and autoextend settings.
   */
  public final ArrayList<String> getTempFileScripts()
    throws SQLException
  {
    ArrayList<String> scripts = new ArrayList(10);
    String sql = " SELECT t.TABLESPACE_NAME, f.FILE_NAME       , t.BLOCK_SIZE,  f.INCREMENT_BY       , f.BYTES, f.MAXBYTES, f.AUTOEXTENSIBLE  FROM DBA_TABLESPACES t, DBA_TEMP_FILES f  WHERE t.TABLESPACE_NAME=f.TABLESPACE_NAME    AND t.CONTENTS='TEMPORARY'";
    PreparedStatement pst = null;
    ResultSet rs = null;
    try
    {
      pst = this.connection.prepareStatement(sql);
      if (debug) {
        System.out.println(new StringBuffer("[genTmpFileScript] execute Query SQL STATEMENT: ").append(sql).toString());
      }
      rs = pst.executeQuery();
      while (rs.next())
      {
        String tablespaceName = rs.getString(1);
        String filename = rs.getString(2);
        
        long blockSize = rs.getLong(3);
        
        long increment = rs.getLong(4);
        long bytes = rs.getLong(5);
        long maxbytes = rs.getLong(6);
        
        boolean autoExtensible = "YES".equals(rs.getString(7));
        
        // Numbers are passed as strings so that MessageFormat does not insert grouping separators.
        // NEXT is the increment multiplied by the block size, and MAXSIZE is added only when
        // MAXBYTES is positive. For example, TEMP with /t01.dbf, 20971520 bytes, block size 8192,
        // increment 80, autoextend YES and MAXBYTES 0 gives "ALTER TABLESPACE TEMP ADD TEMPFILE
        // '/t01.dbf' SIZE 20971520 REUSE AUTOEXTEND ON NEXT 655360;".
        Object[] params = { tablespaceName, filename, Long.toString(bytes), autoExtensible ? " ON" : " OFF", autoExtensible ? new StringBuffer(" NEXT ").append(Long.toString(increment * blockSize)).toString() : "", maxbytes > 0L ? new StringBuffer(" MAXSIZE ").append(Long.toString(maxbytes)).toString() : "" };
        
        // In MessageFormat, a doubled single quote emits one literal quote, which wraps the file
        // name as an SQL string.
        scripts.add(MessageFormat.format("ALTER DATABASE TEMPFILE ''{1}'' DROP INCLUDING DATAFILES;", params));
        
        scripts.add(MessageFormat.format("ALTER TABLESPACE {0} ADD TEMPFILE ''{1}'' SIZE {2} REUSE AUTOEXTEND{3}{4}{5};", params));
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return scripts;
  }
  
  /**
   * Keeps the last BANNER row that contains "Oracle". No row, or an empty banner, throws
   * IOException. A banner that parseVersionBanner does not recognise throws IOException with the
   * ORA_VERSION_NOT_SUPPORTED message.
   */
  @SneakyThrows
  public final int getOracleVersion()
  {
    if (this.cancelled) {
      throw new OracleStopByUserException();
    }
    String sql = "SELECT BANNER FROM V$VERSION WHERE BANNER like '%Oracle%'";
    String temp = null;
    PreparedStatement pst = this.connection.prepareStatement(sql);
    try
    {
      ResultSet rs = pst.executeQuery();
      try
      {
        while (rs.next()) {
          temp = rs.getString(1);
        }
      }
      finally
      {
        rs.close();
      }
    }
    finally
    {
      pst.close();
    }
    if ((temp == null) || ("".equals(temp))) {
      throw new IOException(new StringBuffer("Unable to run ").append(sql).toString());
    }
    int ver = parseVersionBanner(temp);
    if (ver != -1) {
      return ver;
    }
    throw new IOException(resource.getMessage("ORA_VERSION_NOT_SUPPORTED", new Object[] { temp }));
  }
  
  /**
   * Tests the substrings in order, and the first match wins. For example, a banner containing "11g
   * Enterprise Edition" gives 11. Null, or a banner with none of the four markers, gives -1.
   */
  public static int parseVersionBanner(String versionBanner)
  {
    if (versionBanner != null)
    {
      if (versionBanner.contains("8i")) {
        return 8;
      }
      if (versionBanner.contains("9i")) {
        return 9;
      }
      if (versionBanner.contains("10g")) {
        return 10;
      }
      if (versionBanner.contains("11g")) {
        return 11;
      }
    }
    return -1;
  }
  
  public static int parseVersionNumber(String versionNo)
  {
    if (versionNo != null)
    {
      if (versionNo.startsWith("8.")) {
        return 8;
      }
      if (versionNo.startsWith("9.")) {
        return 9;
      }
      if (versionNo.startsWith("10.")) {
        return 10;
      }
      if (versionNo.startsWith("11.")) {
        return 11;
      }
    }
    return -1;
  }
  
  /**
   * If several library rows are returned, the last one is used. A missing or empty file_spec
   * throws IOException that names the query.
   */
  @SneakyThrows
  public final String getOracleHome()
  {
    if (this.cancelled) {
      throw new OracleStopByUserException();
    }
    String sql = "SELECT file_spec FROM DBA_LIBRARIES WHERE library_name = 'DBMS_SUMADV_LIB'";
    
    String data = null;
    
    PreparedStatement pst = this.connection.prepareStatement(sql);
    if (debug) {
      System.out.println(new StringBuffer("[getOracleHome] execute Query SQL STATEMENT: ").append(sql).toString());
    }
    try
    {
      ResultSet rs = pst.executeQuery();
      try
      {
        while (rs.next())
        {
          data = rs.getString(1);
          if (debug) {
            System.out.println(new StringBuffer("[getOracleHome] Query Result: ").append(data).toString());
          }
        }
      }
      finally
      {
        rs.close();
      }
    }
    finally
    {
      pst.close();
    }
    if ((data == null) || ("".equals(data))) {
      throw new IOException(new StringBuffer("[OracleDBBackupEngine.getOracleHome] Unable to run ").append(sql).toString());
    }
    // The library file lies two levels below the Oracle home
    String oracleHome = FileUtil.getParentPath(data);
    return FileUtil.getParentPath(oracleHome);
  }
  
  @SneakyThrows
  public final File backupControlfileToTrace(String scriptName)
  {
    // Any failure while reading user_dump_dest is swallowed, and the code falls back to the Oracle
    // home.
    String traceDestination = null;
    try
    {
      String sql = "SELECT VALUE FROM V$PARAMETER WHERE NAME='user_dump_dest'";
      PreparedStatement pst = null;
      ResultSet rs = null;
      try
      {
        pst = this.connection.prepareStatement(sql);
        rs = pst.executeQuery();
        if (rs.next()) {
          traceDestination = rs.getString(1);
        }
      }
      finally
      {
        if (rs != null) {
          rs.close();
        }
        if (pst != null) {
          pst.close();
        }
      }
    }
    catch (Exception ex) {}
    if ((traceDestination == null) || ("".equals(traceDestination))) {
      traceDestination = getOracleHome();
    }
    // Returns null without running anything when there is no destination or the script name is
    // null or empty.
    if ((traceDestination == null) || ("".equals(traceDestination)) || (scriptName == null) || ("".equals(scriptName))) {
      return null;
    }
    // The trace script is written by the database server at destination/scriptName. The returned
    // File names that path, which exists locally only when this code runs on the database host.
    // Quotes are doubled as in backupControlfile.
    File f = new File(traceDestination, scriptName);
    StringBuffer sql = new StringBuffer();
    sql.append("ALTER DATABASE BACKUP CONTROLFILE TO TRACE AS '").append(f.getAbsolutePath().replace("'", "''")).append("' RESETLOGS");
    executeSql(sql.toString());
    return f;
  }
  
  /**
   * Inverse of splitHomeSpec. For example, ("/u01/ora", "/dbs") gives "/u01/ora?/dbs".
   */
  public static String joinWithMarker(String prefix, String suffix)
  {
    return new StringBuffer().append(prefix).append("?").append(suffix).toString();
  }
  
  /**
   * Splits at the first "?", so "a?b?c" gives ["a", "b?c"]. Returns null when there is no "?" or
   * when it is the first character, as in "?/dbs".
   */
  public static String[] splitHomeSpec(String spec)
  {
    int idx = spec.indexOf("?");
    if (idx > 0) {
      return new String[] { spec.substring(0, idx), spec.substring(idx + 1) };
    }
    return null;
  }
  
  /**
   * Returns null when V$DATABASE yields no row.
   */
  public final String getDbName()
    throws SQLException
  {
    String sql = "SELECT NAME FROM V$DATABASE";
    PreparedStatement pst = null;
    ResultSet rs = null;
    String dbName = null;
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      if (rs.next()) {
        dbName = rs.getString(1);
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return dbName;
  }
  
  /**
   * Returns null when V$DATABASE yields no row.
   */
  public final String getDbUniqueName()
    throws SQLException
  {
    String sql = "SELECT DB_UNIQUE_NAME FROM V$DATABASE";
    PreparedStatement pst = null;
    ResultSet rs = null;
    String dbName = null;
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      if (rs.next()) {
        dbName = rs.getString(1);
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return dbName;
  }
  
  /**
   * Returns -1 when no row is found. The finally block still closes the statement after the return
   * inside try.
   */
  @SneakyThrows
  public final long getResetlogsChange()
  {
    String sql = "SELECT RESETLOGS_CHANGE# FROM V$DATABASE";
    PreparedStatement pst = null;
    ResultSet rs = null;
    long count = -1L;
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      if (rs.next()) {
        count = rs.getLong(1);
      }
      return count;
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
  }
  
  /**
   * Both arguments are compared as strings. resetLogChange must match RESETLOGS_CHANGE# as the
   * driver renders it, and logFirstTime must use the 'YYYY-MM-DD HH24:MI:SS' format produced by
   * the query. Null or empty input gives false.
   */
  public final boolean isValidArchivelog(String resetLogChange, String logFirstTime)
  {
    if ((resetLogChange == null) || ("".equals(resetLogChange)) || (logFirstTime == null) || ("".equals(logFirstTime))) {
      return false;
    }
    try
    {
      String sql = new StringBuffer().append("SELECT RESETLOGS_CHANGE#, NAME, TO_CHAR(FIRST_TIME,'YYYY-MM-DD HH24:MI:SS")
        .append("')\"FIRST_TIME\", ")
        .append("TO_CHAR(NEXT_TIME,'YYYY-MM-DD HH24:MI:SS")
        .append("')\"NEXT_TIME\" ")
        .append("FROM V$ARCHIVED_LOG ")
        .append("ORDER BY FIRST_TIME ASC")
        .toString();
      PreparedStatement pst = null;
      ResultSet rs = null;
      ArrayList<String> archivelogs = new ArrayList();
      boolean validate = false;
      try
      {
        pst = this.connection.prepareStatement(sql);
        pst.setFetchSize(1000);
        rs = pst.executeQuery();
        while (rs.next())
        {
          String curChange = rs.getString(1);
          String name = rs.getString(2);
          String logfirstTime = rs.getString(3);
          String nextTime = rs.getString(4);
          if ((curChange != null) && (name != null) && (logfirstTime != null) && (nextTime != null) && (resetLogChange.equals(curChange)))
          {
            LogUtil.log(new StringBuffer("[OracleDBBackupEngine.isValidArchivelog] ").append(logFirstTime).append(" - ").append(logfirstTime).append(" : ").append(nextTime).toString());
            // The result is valid only if some archived log of this incarnation starts or ends
            // exactly at logFirstTime. Every such log's name is collected for the existence check
            // that follows.
            if ((logFirstTime.equals(logfirstTime)) || (logFirstTime.equals(nextTime))) {
              validate = true;
            }
            archivelogs.add(name);
          }
        }
      }
      finally
      {
        if (rs != null) {
          rs.close();
        }
        if (pst != null) {
          pst.close();
        }
      }
      if (!validate) {
        return false;
      }
      if (archivelogs.size() > 0)
      {
        // Every archived log of this incarnation must still exist on disk
        Iterator i = archivelogs.iterator();
        while (i.hasNext())
        {
          String filename = (String)i.next();
          // The existence check goes through FileUtil on the machine running this code, not on the
          // database host. Any SQLException above makes the whole result false.
          if ((filename != null) && (!FileUtil.exists(new File(filename)))) {
            return false;
          }
        }
      }
    }
    catch (SQLException ora)
    {
      return false;
    }
    return true;
  }
  
  /**
   * Returns only the online redo log members that the helper package reports as existing on the
   * database host. It requires installHelpers to have run.
   */
  private ArrayList<String> getLogfileNames()
    throws SQLException
  {
    String sql = "SELECT MEMBER FROM V$LOGFILE WHERE IxdariaOracleBackup.fileExists(MEMBER)=1";
    PreparedStatement pst = null;
    ResultSet rs = null;
    ArrayList<String> names = new ArrayList();
    try
    {
      pst = this.connection.prepareStatement(sql);
      pst.setFetchSize(1000);
      rs = pst.executeQuery();
      while (rs.next())
      {
        String name = rs.getString(1);
        names.add(name);
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return names;
  }
  
  /**
   * Returns only the tempfiles that the helper package reports as existing on the database host.
   * It requires installHelpers to have run.
   */
  private ArrayList<String> getTempfileNames()
    throws SQLException
  {
    String sql = "SELECT FILE_NAME FROM DBA_TEMP_FILES WHERE IxdariaOracleBackup.fileExists(FILE_NAME)=1";
    PreparedStatement pst = null;
    ResultSet rs = null;
    ArrayList<String> names = new ArrayList();
    try
    {
      pst = this.connection.prepareStatement(sql);
      pst.setFetchSize(1000);
      rs = pst.executeQuery();
      while (rs.next())
      {
        String name = rs.getString(1);
        names.add(name);
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return names;
  }
  
  /**
   * Resolves "." and ".." segments and links, then upper-cases the result so that keys compare
   * without regard to letter case. For example, /arch/./1_5.arc becomes /ARCH/1_5.ARC. If
   * canonical resolution throws, the absolute path is upper-cased instead.
   */
  public static String toCanonicalUpperPath(String path)
  {
    File f = new File(path);
    try
    {
      return f.getCanonicalPath().toUpperCase();
    }
    catch (Exception ex) {}
    return f.getAbsolutePath().toUpperCase();
  }
  
  public final Map<String, String[]> getArchivedLogMap()
    throws SQLException
  {
    String sql = new StringBuffer().append("SELECT NAME, SEQUENCE#, TO_CHAR(NEXT_TIME,'YYYY-MM-DD HH24:MI:SS")
      .append("')")
      .append("\"NEXT_TIME\"")
      .append(" FROM V$ARCHIVED_LOG")
      .append(" ORDER BY NEXT_TIME ASC")
      .toString();
    PreparedStatement pst = null;
    ResultSet rs = null;
    // A TreeMap orders entries by canonical path, not by NEXT_TIME. When two rows resolve to the
    // same path, the later row overwrites the earlier one. Each value is [SEQUENCE#, NEXT_TIME].
    Map<String, String[]> names = new TreeMap();
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      while (rs.next())
      {
        String name = rs.getString(1);
        String sequence = rs.getString(2);
        String nextTime = rs.getString(3);
        // Only logs that exist locally, as seen by FileUtil, are kept.
        if ((name != null) && (!"".equals(name)) && (FileUtil.exists(new File(name)))) {
          names.put(toCanonicalUpperPath(name), new String[] { sequence, nextTime });
        }
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return names;
  }
  
  /**
   * Runs a two-column query and returns column 2 for each row whose column 1 equals filterName,
   * ignoring letter case. Returns null when sql or filterName is null. Any SQLException is
   * rethrown unchecked.
   */
  @SneakyThrows
  private ArrayList<String> queryNamesByTablespace(String sql, String filterName)
  {
    if ((sql != null) && (filterName != null))
    {
      PreparedStatement pst = null;
      ResultSet rs = null;
      ArrayList<String> names = new ArrayList();
      try
      {
        pst = this.connection.prepareStatement(sql);
        rs = pst.executeQuery();
        while (rs.next())
        {
          String tablespace = rs.getString(1);
          String name = rs.getString(2);
          if ((tablespace != null) && (name != null) && (filterName.toUpperCase().equals(tablespace.toUpperCase()))) {
            names.add(name);
          }
        }
      }
      finally
      {
        if (rs != null) {
          rs.close();
        }
        if (pst != null) {
          pst.close();
        }
      }
      return names;
    }
    return null;
  }
  
  public final ArrayList<String> getSystemDatafileNames()
  {
    return queryNamesByTablespace("SELECT V$DATAFILE.STATUS, SYS.DBA_DATA_FILES.TABLESPACE_NAME FROM SYS.DBA_DATA_FILES INNER JOIN V$DATAFILE ON SYS.DBA_DATA_FILES.FILE_NAME=V$DATAFILE.NAME", "SYSTEM");
  }
  
  public final ArrayList<String> getUndoTablespaceNames()
  {
    // Filters on CONTENTS, so the result lists the names of tablespaces whose contents are UNDO.
    return queryNamesByTablespace("SELECT CONTENTS, TABLESPACE_NAME from DBA_TABLESPACES", "UNDO");
  }
  
  public final ArrayList<String> getTemporaryTablespaceNames()
  {
    // Filters on CONTENTS, so the result lists the names of tablespaces whose contents are
    // TEMPORARY.
    return queryNamesByTablespace("SELECT CONTENTS, TABLESPACE_NAME from DBA_TABLESPACES", "TEMPORARY");
  }
  
  public final Map<String, String> getFileIdToDatafileMap()
    throws SQLException
  {
    String sql = new StringBuffer().append("SELECT FILE_ID, FILE_NAME")
      .append(" FROM SYS.DBA_DATA_FILES")
      .append(" ORDER BY FILE_ID ASC")
      .toString();
    PreparedStatement pst = null;
    ResultSet rs = null;
    // Keys are FILE_ID strings in a TreeMap, so the iteration order is lexicographic, not the
    // numeric SQL order. For example, "10" comes before "2". Each pair is also written to
    // LogUtil.log.
    Map<String, String> fileName2FileId = new TreeMap();
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      while (rs.next())
      {
        String fileId = rs.getString(1);
        String fileName = rs.getString(2);
        if ((fileId != null) && (fileName != null))
        {
          LogUtil.log(new StringBuffer("[OracleDBBackupEngine.getFileId2Datafile] ").append(fileId).append(" - ").append(fileName).toString());
          
          fileName2FileId.put(fileId, fileName);
        }
      }
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
    return fileName2FileId;
  }
  
  public final ArrayList<String> getBackupFileNames(boolean rmanBackupRecoveryApp, boolean includeControlFile, boolean includeLogFile, boolean includeArchiveLog, boolean includeDataFile)
    throws SQLException
  {
    ArrayList<String> backupFiles = new ArrayList();
    // Installs the helper package because the redo, archive and tempfile queries call fileExists
    // in their WHERE clauses.
    installHelpers();
    try
    {
      // Collects control files, then redo members, archived logs, data files and tempfiles,
      // without removing duplicates. Control files and data files are not filtered for existence.
      backupFiles.addAll(getControlfileNames());
      backupFiles.addAll(getLogfileNames());
      backupFiles.addAll(getArchiveLogFileNames());
      backupFiles.addAll(getDatafileMap().keySet());
      backupFiles.addAll(getTempfileNames());
    }
    finally
    {
      // Runs even when a query fails, so the helper objects never stay in the database after this
      // call.
      dropHelpers();
    }
    return backupFiles;
  }
  
  /**
   * Reads DBA_ROLE_PRIVS by column position: 1 is the grantee, 3 the admin option and 4 the
   * default-role flag. The first row whose grantee equals the user, ignoring letter case, decides
   * the result. It passes when either flag is YES. Otherwise, or when no row matches, it throws
   * OracleNoJavaSysPrivException.
   */
  private void checkJavaSysPriv(String username)
    throws SQLException
  {
    String sql = "SELECT * FROM DBA_ROLE_PRIVS WHERE GRANTED_ROLE='JAVASYSPRIV'";
    PreparedStatement pst = null;
    ResultSet rs = null;
    try
    {
      pst = this.connection.prepareStatement(sql);
      rs = pst.executeQuery();
      while (rs.next())
      {
        String grantee = rs.getString(1);
        String adminOption = rs.getString(3);
        String defaultRole = rs.getString(4);
        if ((grantee != null) && (grantee.equalsIgnoreCase(username)))
        {
          boolean filter = false;
          if ((adminOption != null) && ("YES".equalsIgnoreCase(adminOption))) {
            filter = true;
          } else if ((defaultRole != null) && ("YES".equalsIgnoreCase(defaultRole))) {
            filter = true;
          }
          if (filter) {
            return;
          }
          break;
        }
      }
      throw new OracleNoJavaSysPrivException();
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
  }
  
  /**
   * Makes two passes over OracleManager.getRunningServices. The first pass needs a service named
   * OracleService plus the SID, trimmed and compared without regard to letter case; SID ORCL needs
   * OracleServiceORCL. The second pass needs any service that starts with OracleOraDb and ends
   * with TNSListener, for example OracleOraDb11g_home1TNSListener. Each missing service throws an
   * Exception with its own message.
   */
  private static void checkOracleServices(String sid)
    throws Exception
  {
    ArrayList<String> services = OracleManager.getRunningServices();
    boolean isRunning = false;
    Iterator i = services.iterator();
    while (i.hasNext())
    {
      String runningService = (String)i.next();
      
      String trimedRunningService = runningService.trim().toUpperCase();
      if (trimedRunningService.equalsIgnoreCase(new StringBuffer("OracleService").append(sid).toString()))
      {
        isRunning = true;
        break;
      }
    }
    if (!isRunning) {
      throw new Exception(resource.getMessage("ORA_NOT_RUNNING_OR_INSTALLED", new Object[] { sid }));
    }
    isRunning = false;
    i = services.iterator();
    while (i.hasNext())
    {
      String runningService = (String)i.next();
      
      String trimedRunningService = runningService.trim().toUpperCase();
      if ((trimedRunningService.startsWith("OracleOraDb".toUpperCase())) && (trimedRunningService.endsWith("TNSListener".toUpperCase())))
      {
        isRunning = true;
        break;
      }
    }
    if (!isRunning) {
      throw new Exception(resource.getMessage("ORA_TNS_LISTENER_SERVICE_STOPPED"));
    }
  }
  
  /**
   * Static because it runs on the constructor's non-SYSDBA check connection. The first
   * V$PWFILE_USERS row whose name matches the user decides: a SYSDBA column of TRUE, in any letter
   * case, returns normally. Any other value, a null value or a missing user throws
   * OracleNoSysdbaPrivException.
   */
  private static void checkPasswordFile(Connection connection, String user)
    throws SQLException
  {
    String sql = "SELECT * FROM V$PWFILE_USERS";
    PreparedStatement pst = null;
    ResultSet rs = null;
    try
    {
      pst = connection.prepareStatement(sql);
      rs = pst.executeQuery();
      while (rs.next())
      {
        String username = rs.getString(1);
        String isSysdba = rs.getString(2);
        if ((username != null) && (username.equalsIgnoreCase(user)))
        {
          if (isSysdba != null)
          {
            if ("TRUE".equalsIgnoreCase(isSysdba)) {
              return;
            }
            break;
          }
          throw new OracleNoSysdbaPrivException();
        }
      }
      throw new OracleNoSysdbaPrivException();
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (pst != null) {
        pst.close();
      }
    }
  }
  
  /**
   * True only when all five settings, including the password, equal this engine's settings under
   * StringUtil.isEqual. A caller can use it to check whether this engine was built for the given
   * connection settings.
   */
  public final boolean matchesConnection(String host, String port, String sid, String user, String pass)
  {
    if ((StringUtil.isEqual(this.host, host)) && (StringUtil.isEqual(this.port, port)) && (StringUtil.isEqual(this.sid, sid)) && (StringUtil.isEqual(this.user, user)) && (StringUtil.isEqual(this.password, pass))) {
      return true;
    }
    return false;
  }
}
