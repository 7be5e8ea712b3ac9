package com.alrero.backup;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.DetailedListener;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent$Adapter;
import com.ixdaria.ani.util.VersionInfo;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.MySqlRestoreLocation;

import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class manages the backup and restore of MySQL database. It is backed by mysql JDBC driver. You MUST include
 * the mysql connector jar in your project class path.
 */
public final class MySQLBackupMgr implements BackupFileIndex
{
    // Indicates whether to print logging debug info.
    private static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.mysql.debug"));

    protected final static ObcRes res = ProjectInfo.getResource();

    protected boolean stopped = false;

    private final static NamePair[] options = new NamePair[] {new NamePair("DATABASE", res.getMessage("BTYPE_MYSQL_DB"))};

    private BackupSet backupSet;

    private Connection connection = null;

    private String host = "127.0.0.1";

    private String port = "";

    private String user = "";

    private String password = "";

    private String version = null;

    private String backupDir = "";

    private FileUtil pathResolver = new FileUtil();

    protected BackupSetEvent event;

    private long timeOffset;

    protected EventDispatcher listener;

    /**
     * Marks this manager as stopped when the backup set event reports it.
     */
    private DetailedListener logListener = new EventAdapter()
    {
        public void onPause(FiredEvent e)
        {
            stopped = true;
        }

        public void onFinished()
        {
            stopped = true;
        }

        public void onResume(FiredEvent e)
        {
            stopped = true;
        }

        public void onReset()
        {
            stopped = true;
        }
    };

    private MySqlRestoreLocation restoreLocation = null;

    private ProjectInfo projectInfo;

    public MySQLBackupMgr(BackupSet set)
        throws Exception
    {
        this(set, "", 0, new BackupSetEvent());
    }

    /**
     * Backup set constructor.
     *
     * @param set        A MySQL backup set.
     * @param baseDir    The temporary directory to save the spooled SQL file.
     * @param timeOffset Not used; the time offset starts at zero.
     * @param event      Backup set event listener.
     * @throws Exception Fail to invoke constructor.
     */
    private MySQLBackupMgr(BackupSet set,
                           String baseDir,
                           long timeOffset,
                           BackupSetEvent event)
        throws Exception
    {
        if (set == null)
        {
            throw new IllegalArgumentException("[MySQLBackupMgr.constructor] Backup set cannot be null.");
        }

        backupSet = set;

        String host = set.getMySQLHost();
        String port = set.getMySQLPort();
        String user = set.getMySQLUsername();
        String password = set.getMySQLPassword();

        // A null port becomes empty, and a non-empty port must parse as an integer: the parse
        // result is discarded, so its only effect is to throw NumberFormatException before the
        // port is stored or used to connect.
        port = port == null ? "" : port;
        if (!"".equals(port))
        {
            Integer.parseInt(port);
            this.port = port;
        }

        this.host = host;
        if (user != null && !"".equals(user))
        {
            this.user = user;
            if (password != null && !"".equals(password))
            {
                this.password = password;
            }
        }

        // Opens a connection and closes it again straight away. Its purpose is to record the
        // server version for later matchesVersion checks, and to fail construction if the server
        // cannot be reached. The locals are passed rather than the fields, so a null or empty user
        // and password reach the driver as given.
        connectOnce(host, port, user, password);

        backupDir = baseDir;
        // The timeOffset argument is ignored here; the offset stays zero until setBackupContext
        // supplies one.
        this.timeOffset = 0;
        this.event = event;
        this.projectInfo = set.getProjectInfo();
    }

    /**
     * Restore set constructor, clients SHOULD call this to obtain a MySQLBackupMgr instance to perform restore.
     *
     * @param rset      A restore set.
     * @param location  The restore location MySQL, where we restore to.
     * @param baseDir   The temporary directory to save the spooled SQL file.
     * @param listener Event listener.
     * @throws Exception Fail to invoke constructor.
     */
    public MySQLBackupMgr(RestoreSet rset,
                          MySqlRestoreLocation location,
                          String baseDir,
                          EventDispatcher listener)
        throws Exception
    {
        if (rset == null)
        {
            throw new IllegalArgumentException("[MySQLBackupMgr.constructor] Restore set cannot be null.");
        }

        if (location == null)
        {
            throw new IllegalArgumentException("[MySQLBackupMgr.constructor] RestoreLocation.MySQL is required.");
        }

        backupSet = rset.getBackupSet();

        if (backupSet == null)
        {
            throw new RuntimeException("[MySQLBackupMgr.constructor] Backup set cannot be null.");
        }

        restoreLocation = location;

        String host = location.getHost();
        String port = location.getPort();
        String user = location.getUser();
        String password = location.getPassword();

        // Same port rule as the backup set constructor: a non-numeric port throws before any
        // connection is attempted.
        port = port == null ? "" : port;
        if (!"".equals(port))
        {
            Integer.parseInt(port);
            this.port = port;
        }

        if (host != null && !"".equals(host))
        {
            this.host = host;
        }

        if (user != null && !"".equals(user))
        {
            this.user = user;
            if (password != null && !"".equals(password))
            {
                this.password = password;
            }
        }

        connectOnce(host, port, user, password);

        this.backupDir = baseDir;
        this.listener = listener;
        this.projectInfo = rset.getProjectInfo();
    }

    /**
     * List the schemas available to the MySQL connection.
     *
     * @return A list of names of available schemas.
     * @throws Exception Fail to get MySQL databases.
     */
    public final ArrayList<String> listDatabases()
        throws Exception
    {
        ArrayList<String> availableDbs = new ArrayList<String>();
        // Starts as true so that, if connect throws, the finally block still calls
        // closeConnection, which does nothing when no connection was set.
        boolean useNewConnection = true;
        try
        {
            // connect returns false when a connection is already open. In that case the caller
            // owns it, and it is left open after listing.
            useNewConnection = connect();
            PreparedStatement stmt = connection.prepareStatement("SHOW DATABASES");
            ResultSet rs = stmt.executeQuery();
            try
            {
                while(rs.next())
                {
                    availableDbs.add(rs.getString(1));
                }
            } finally
            {
                if(rs != null)
                {
                    try
                    {
                        rs.close();
                    } catch(SQLException ex)
                    {
                    }
                }
                if(stmt != null)
                {
                    try
                    {
                        stmt.close();
                    } catch(SQLException ex)
                    {
                    }
                }
            }
        } finally
        {
            if (useNewConnection)
            {
                closeConnection();
            }
        }
        return availableDbs;
    }

    /**
     * Query the MySQL version number.
     *
     * @return The MySQL version string if available, returns null in case a SQLException occurs or no result found.
     */
    private String queryVersion()
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sql = "SELECT VERSION()";
            stmt = connection.prepareStatement(sql);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        catch (SQLException e)
        {
            // absorb exception
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    // absorb exception
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    // absorb exception
                }
            }
        }
        return null;
    }


    /**
     * Test whether the target MySQL server version is at least the value specified.
     *
     * @param afterVer  A test version number.
     * @return True if the MySQL version is equal to or later than afterVer.
     */
    private boolean matchesVersion(String afterVer)
    {
        // The version is cut at the first '-' before comparing, so a value like "5.7.30-log" is
        // compared as "5.7.30".
        String s = version != null ? version.trim() : null;
        String[] ss = StringUtil.split(s, "-");
        return VersionInfo.isVersionAtLeast(ss[0], afterVer);
    }


    /**
     * Iterates the available schemas and export the tables under each schema to
     * a database spool file. The file name is resolved using the timeOffset of
     * this manager.
     */
    public final void backupDatabases()
    {
        if (backupSet == null || event == null)
        {
            return;
        }
        // The listener is added for the duration of this backup only and removed in finally, so
        // events fired later do not change stopped.
        event.addListener(logListener);
        ArrayList<String> selectedSources = new ArrayList<String>();
        // This is a copy of the selection. Each matched schema is removed from it below, and
        // whatever remains is reported as missing.
        selectedSources.addAll(backupSet.getSelectedSourceList());
        try
        {
            // Make sure the root MySQL directory exists.
            File root = new File(backupDir, "MySQL");
            if (!FileUtil.exists(root))
            {
                FileUtil.makeDirectories(root, true);
            }
            ArrayList<String> dbs = listDatabases();
            for(String database : dbs)
            {
                // Once stopped is set, the remaining schemas are skipped but the loop still runs
                // to the end. Null and empty names are ignored.
                if (!stopped && database != null && database.equals("") == false)
                {
                    // The path has the form "MySQL<sep><db>", for example "MySQL/shop" on Unix. It
                    // must match the form in which selected sources are stored for isSelected and
                    // remove to work.
                    String relativePath = new StringBuffer("MySQL")
                        .append(File.separator)
                        .append(database).toString();
                    if (backupSet.isSelected(relativePath))
                    {
                        // Skip performance_schema
                        if (MySQLBackupMgr.isPerformanceSchema(database))
                        {
                            event.fireLogAllDestinationInfoEvent(
                                res.getMessage("MYSQL_SKIP_BACKUP_PERFORMANCE_SCHEMA_MSG"));
                        }
                        else
                        {
                            dumpDatabase(database, resolveSpoolFileName(database));
                        }
                        // Remove the schema name from the paths.
                        selectedSources.remove(relativePath);
                    }
                }
            } // End-For
            // Issue warning for selected sources that do not exist.
            for(int i = 0; i < selectedSources.size(); i++)
            {
                String missingFile = (String)selectedSources.get(i);
                // The bare "MySQL" root entry is not a schema, so it never triggers a
                // missing-source warning.
                if(!missingFile.equals("MySQL") && event != null)
                {
                    event.fireLogAllDestinationWarnEvent(
                        res.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", missingFile));
                }
            }
        } catch(Exception ex)
        {
            String message = ex.getMessage();
            if (event != null)
            {
                // On failure, every selection not yet matched is marked as a spool error,
                // including entries that were simply not reached.
                for(String missingFile : selectedSources)
                {
                    event.fireLogHideInfoEvent("DB_SPOOL_ERROR=" + FileUtil.normalizePath(missingFile));
                }
                event.fireLogAllDestinationErrorEvent(message);
                event.fireLogLocalErrorEvent(message);
            }
        } finally
        {
            event.removeListener(logListener);
        }
    }

    /**
     * Writes the password into a [Client] option file named after the backup set ID, next to the
     * profile file. The file is then passed with --defaults-extra-file so the password does not
     * appear on the command line. The caller must delete the returned file. A second run for the
     * same set overwrites it.
     */
    private File addDefaultsFile(ArrayList<String> argsList) throws IOException
    {
        File profileDir = projectInfo.getProfileFile().getParentFile();
        File defaultsFile = new File(profileDir, "mysql-default-" + backupSet.getID() + ".opt");
        BufferedWriter writer = new BufferedWriter(new FileWriter(defaultsFile));
        try
        {
            // Create a defaults-extra file to store the password.
            writer.write("[Client]");
            writer.newLine();
            writer.write("password=");
            writer.write(password);
            writer.newLine();
        }
        finally
        {
            writer.close();
        }

        String filePath = defaultsFile.getAbsolutePath();
        argsList.add("--defaults-extra-file=" + filePath);
        return defaultsFile;
    }

    /**
     * Backup the database using the command line mysqldump program.
     *
     * @param database Name of the database to dump.
     * @param dumpPath Path of the spool file, before resolution with the time offset.
     */
    private void dumpDatabase(final String database, String dumpPath)
    {
        // The spool path is resolved against timeOffset, so the same database can map to different
        // files for different backups. Nothing is dumped if either the name or the resolved path
        // is empty.
        String resolvedPath = pathResolver.toTimeStampedPath(dumpPath, timeOffset);
        if (database == null || resolvedPath == null || "".equals(database) || "".equals(resolvedPath))
        {
            return;
        }
        String command = "mysqldump";
        // The configured mysqldump path may be either the program itself or its directory. For a
        // directory, the platform executable name is appended, with ".exe" on Windows.
        File file = new File(backupSet.getMysqldumpPath());
        if (file.isDirectory())
        {
            if (PlatformFlags.isWindows)
            {
                file = new File(file, new StringBuffer().append(command).append(".exe").toString());
            }
            else
            {
                file = new File(file, command);
            }
        }
        // A missing program is reported to whichever sink is set, the backup event first and then
        // the restore listener, and no dump is attempted.
        if (!file.exists())
        {
            String errMsg = res.getMessage("BS_MYSQL_MYSQLDUMP_NOT_FOUND", file.getPath());
            if (event != null)
            {
                event.fireLogErrorEvent(errMsg);
                event.fireLogLocalErrorEvent(errMsg);
            }
            else if(listener != null)
            {
                listener.fireFileFailed(errMsg);
            }
            return;
        }
        final File dumpFile = new File(resolvedPath);

        final LineListener mysqldumpListener = new LineListener()
        {
            private boolean hasError = false;

            public void onOutput(FiredEvent e)
            {
                String line = e.toString();
                if (event != null)
                {
                    event.fireLogInfoEvent(line);
                    event.fireLogLocalInfoEvent(line);
                    event.fireLogServerInfoEvent(line);
                }
            }

            public void onError(FiredEvent e)
            {
                // Any line on stderr counts as a failure for this database, even a warning. onExit
                // then deletes the partial spool file.
                hasError = true;
                String line = e.toString();
                if (event != null)
                {
                    event.fireLogHideInfoEvent("DB_SPOOL_ERROR=" + database);
                    event.fireLogErrorEvent(line);
                    event.fireLogLocalErrorEvent(line);
                }
            }

            public void onExit()
            {
                // Remove the dump file if any error occurs.
                if (hasError)
                {
                    dumpFile.delete();
                }
            }
        };

        String separator = res.getMessage("BS_MYSQL_BACKUP_DATABASE_START");
        String message = res.getMessage("BS_GENERAL_LOCAL_COPY", database, dumpPath);
        if (event != null)
        {
            event.fireLogInfoEvent(res.getMessage("BS_GENERAL_MSG", separator, message));
            event.fireLogLocalInfoEvent(res.getMessage("BS_GENERAL_MSG", separator, message));
            BackupLogEvent fe = new BackupLogEvent();
            fe.title = separator;
            fe.detail = message;
            fe.status = -1;
            event.fireLogBackupEvent(fe);
            event.fireLogServerInfoEvent(res.getMessage("BS_GENERAL_MSG", separator, message));
        }

        // On MySQL >= 5.6.0 the password is passed via the defaults extra file.
        File defaultsFile = null;

        // Forward the output of the mysqldump command to the backup set event.
        LineCommandNotifier notifier = new LineCommandNotifier();
        notifier.addListener(mysqldumpListener);
        try
        {
            File parent = dumpFile.getParentFile();
            // mkdirs is called only when the parent of the spool file is missing, so nested
            // resolved paths still get created.
            if (!parent.exists())
            {
                FileUtil.makeDirectories(parent, true);
            }

            ArrayList<String> arguments = new ArrayList<String>(10);
            arguments.add(file.getPath());

            // An empty password adds no password option at all, so mysqldump uses its own defaults
            // or prompts.
            if (!"".equals(password))
            {
                // On servers at 5.6.0 or later the password goes through the option file, which
                // avoids putting it in the command line.
                if (matchesVersion("5.6.0"))
                {
                    defaultsFile = addDefaultsFile(arguments);
                }
                else if (PlatformFlags.isWindows)
                {
                    // For older servers on Windows the password is quoted inside one argument.
                    // Backslashes are doubled, each '"' becomes '""', and each ':' becomes '":"'.
                    // For example, a\b:c becomes "--password=a\\b":"c". The backslash pass must
                    // run first so the backslashes added by the later steps are not doubled again.
                    String escapedPassword = password;
                    if (escapedPassword.indexOf('\\') != -1)
                    {
                        escapedPassword = StringUtil.replace(escapedPassword, "\\", "\\\\");
                    }
                    if (escapedPassword.indexOf('"') != -1)
                    {
                        escapedPassword = StringUtil.replace(escapedPassword, "\"", "\"\"");
                    }
                    if (escapedPassword.indexOf(':') != -1)
                    {
                        escapedPassword = StringUtil.replace(escapedPassword, ":", "\":\"");
                    }
                    arguments.add(new StringBuffer("\"--password=").append(escapedPassword).append("\"").toString());
                }
                else
                {
                    arguments.add(new StringBuffer("--password=").append(password).toString());
                }
            }
            // --result-file makes mysqldump write the file itself instead of going through the
            // stdout listener.
            arguments.add(new StringBuffer("--result-file=").append(dumpFile).toString());
            if (!"".equals(port))
            {
                arguments.add(new StringBuffer("--port=").append(port).toString());
            }
            if (!"".equals(user))
            {
                arguments.add(new StringBuffer("--user=").append(user).toString());
            }

            arguments.add(new StringBuffer("--host=").append(host).toString());
            arguments.add("--opt");
            arguments.add("--quote-names");
            arguments.add("--allow-keywords");
            // --routines is only added for servers at 5.0.13 or later.
            if (matchesVersion("5.0.13"))
            {
                // Include stored procedures and functions in the dump.
                arguments.add("--routines");
            }
            // information_schema is dumped without table locks. The match is case-insensitive.
            if (MySQLBackupMgr.isInformationSchema(database))
            {
                // Do not lock the tables of information_schema.
                arguments.add("--skip-lock-tables");
            }
            // database should be the last argument of command
            arguments.add(database);

            LineCommand.execute(MySQLBackupMgr.toArray(arguments), null, new File(PlatformFlags.workingDir), notifier);
        } catch(Exception ex)
        {
            String errMsg = ex.getMessage();
            if (event != null)
            {
                event.fireLogErrorEvent(errMsg);
                event.fireLogLocalErrorEvent(errMsg);
            }
            else if(listener != null)
            {
                listener.fireFileFailed(errMsg);
            }
        } finally
        {
            // The option file holding the password is deleted whether or not the dump succeeded.
            if (defaultsFile != null)
            {
                defaultsFile.delete();
            }

            notifier.removeListener(mysqldumpListener);
            // The end marker is logged even after an error or an early exception, so every start
            // marker gets a matching end.
            String endLine = res.getMessage("BS_END");
            if (event != null)
            {
                event.fireLogInfoEvent(endLine);
                event.fireLogLocalInfoEvent(endLine);
                BackupLogEvent fe = new BackupLogEvent();
                fe.title = endLine;
                fe.detail = "";
                fe.status = -1;
                event.fireLogBackupEvent(fe);
                event.fireLogServerInfoEvent(endLine);
            }
        }
    }

    /**
     * Return the basedir of the MySQL server.
     *
     * @return Returns the basedir of the MySQL server.
     * @throws Exception Fail to get base directory.
     */
    public final String getBaseDir()
        throws Exception
    {
        boolean useNewConnection = true;
        try
        {
            useNewConnection = connect();
            String sql = "SHOW VARIABLES LIKE 'basedir'";
            PreparedStatement stmt = connection.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            try
            {
                // The basedir row is read from the second column, the Value column of SHOW
                // VARIABLES. An empty result throws instead of returning null.
                if (rs.first())
                {
                    return rs.getString(2);
                }
                else
                {
                    String errorMsg = res.getMessage("BS_MYSQL_BASEDIR_NOT_FOUND");
                    throw new Exception(errorMsg);
                }
            } finally
            {
                if(rs != null)
                {
                    try
                    {
                        rs.close();
                    } catch(SQLException ex)
                    {
                    }
                }
                if(stmt != null)
                {
                    try
                    {
                        stmt.close();
                    } catch(SQLException ex)
                    {
                    }
                }
            }
        } finally
        {
            if (useNewConnection)
            {
                closeConnection();
            }
        }
    }

    /**
     * Invokes the executeUpdate method of java.sql.Statement.
     *
     * @param stmt The SQL statement to run.
     * @return The number of rows affected.
     */
    @SneakyThrows
    private int executeUpdate(String stmt)
    {
        if (debug)
        {
            System.out.println(new StringBuffer().append(LogUtil.getTimestamp()).append("[MySQLBackupMgr.executeUpdate] ").append(stmt).toString());
        }
        PreparedStatement prepStmt = null;
        try
        {
            return (prepStmt = connection.prepareStatement(stmt)).executeUpdate();
        } catch (SQLException ex)
        {
            String msg = ex.getMessage();
            if (debug)
            {
                System.out.println(new StringBuffer().append(LogUtil.getTimestamp()).append("[MySQLBackupMgr.executeUpdate][SQLException] ").append(msg).toString());
            }
            if (event != null)
            {
                event.fireLogErrorEvent(msg);
                event.fireLogLocalErrorEvent(msg);
            }
            else
            {
                throw ex;
            }
        }
        finally
        {
            if (prepStmt != null)
            {
                try
                {
                    prepStmt.close();
                }
                catch (SQLException e)
                {
                    // absorb exception.
                }
            }
        }
        return 0;
    }

    /**
     * Converts the input ArrayList to a String array.
     *
     * @param list Input ArrayList to convert.
     * @return A String array version of the input ArrayList.
     */
    private static String[] toArray(ArrayList<String> list)
    {
        if (list == null || list.size() <= 0)
        {
            return new String[0];
        }
        String [] array = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            array[i] = (String)list.get(i);
        }
        return array;
    }

    /**
     * Strip the .sql extension from the file name of a path.
     *
     * @param path File path to strip.
     * @return Stripped file name.
     */
    public static String stripSqlExtension(String path)
    {
        if (path == null || "".equals(path))
        {
            return "";
        }
        String filename = FileUtil.getFileName(path);
        // The last ".sql" in the name is cut along with everything after it, for example
        // "db.sql.bak" becomes "db". Only the file name is returned; the directory part is
        // dropped.
        int extensionIndex = filename.lastIndexOf(".sql");
        if (extensionIndex == -1)
        {
            return filename;
        }
        return filename.substring(0, extensionIndex);
    }

    private boolean connect()
        throws Exception
    {
        return openConnection(host, port, user, password);
    }

    /**
     * Get a database connection to the specified MySQL database.
     *
     * @param host      MySQL database's host name.
     * @param port      MySQL database's port.
     * @param user      The user name.
     * @param password  The password.
     * @return
     *       TRUE - if a new connection is created by this call.
     *      FALSE - if the connection exists.
     * @throws Exception Fail to open connection to the MySQL server.
     */
    private boolean openConnection(String host, String port, String user, String password)
        throws Exception
    {
        // An existing connection is reused and false is returned, so callers close only the
        // connections they opened themselves.
        if (connection != null)
        {
            return false;
        }

        try
        {
            port = "".equals(port) ? "" : new StringBuffer(":").append(port).toString();
            String url = new StringBuffer("jdbc:mysql:")
                                .append("//")
                                .append(host)
                                .append(port)
                                .append("/")
                                .toString();
            Class driver = Class.forName("com.mysql.jdbc.Driver");
            driver.newInstance();
            connection = DriverManager.getConnection(url, user, password);
            // The version is queried only once per manager and kept even after the connection
            // closes.
            if (version == null)
            {
                version = queryVersion();
            }
            return true;
        } catch(SQLException ex)
        {
            String es = ex.getMessage();
            // Only the first line of the driver message is kept, then wrapped in the "not started"
            // message.
            int index = es.indexOf(System.getProperty("line.separator"));
            if (index != -1)
            {
                es = es.substring(0, index);
            }
            es = res.getMessage("BS_MYSQL_NOT_STARTED", es);
            throw new Exception(es);
        }
    }

    /**
     * Release associated resources for the database connection.
     */
    private void closeConnection()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                // absorb exception
            }
            finally
            {
                // Cleared in finally so the next connect opens a fresh connection even if close
                // failed.
                connection = null;
            }
        }
    }

    private BackupVssDatabaseEvent restoreEvents;

    private VSSDatabaseEvent.Listener vssListener = new VSSDatabaseEvent$Adapter()
    {
        public void doStartRestoreDatabase(FiredEvent fe)
        {
            // These handlers call listener without a null check. They are only registered during
            // restoreDatabase.
            String prefix = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_START_RESTORE_MYSQL_DATABASE"));
            String db = fe.toString();
            String msg = res.getMessage("BS_GENERAL_MSG", prefix, quote(db));
            listener.fireFileStarted(msg);
            listener.fireMessage(prefix, db, -1);
        }

        public void doEndRestoreDatabase(FiredEvent fe)
        {
            String prefix = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_END_RESTORE_MYSQL_DATABASE"));
            String db = fe.toString();
            String msg = res.getMessage("BS_GENERAL_MSG", prefix, quote(db));
            listener.fireFileStarted(msg);
            listener.fireMessage(prefix, db, -1);
        }

        public void doRestoreFileToDatabase(FiredEvent fe)
        {
            String prefix = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_RESTORE_TO_MYSQL_DATABASE"));
            String db = fe.toString();
            String msg = res.getMessage("BS_GENERAL_MSG", prefix, quote(db));
            listener.fireFileStarted(msg);
            listener.fireMessage(prefix, db, -1);
        }
    };

    /**
     * Restore a spool file to a database.
     *
     * @param file     Spool file to restore.
     * @param mysqlDir MySQL directory.
     */
    public final void restoreDatabase(String file, String mysqlDir)
    {
        // A new event object is created for each restore, and the VSS listener is attached only
        // while this call runs.
        restoreEvents = new BackupVssDatabaseEvent();
        restoreEvents.addListener(vssListener);

        try
        {
            String root = FileUtil.joinPath(backupDir, "MySQL");
            String fullSqlPath = FileUtil.joinPath(root, file);
            String dbName = restoreLocation.getDatabase();
            restoreEvents.fireStartRestoreDatabaseEvent(dbName);
            connect();
            // ANSI_QUOTES makes double-quoted names identifiers, which the quote() calls below
            // rely on.
            executeUpdate("set session sql_mode = `ANSI_QUOTES`");
            // The target database is dropped and recreated empty before the spool file is loaded,
            // so any existing data there is replaced.
            dropDatabase(dbName);
            executeUpdate(new StringBuffer("CREATE DATABASE ").append(quote(dbName)).toString());
            restoreEvents.fireRestoreFileToDatabaseEvent(dbName);
            runMysqlCommand(mysqlDir, fullSqlPath, dbName);
            // The end event is skipped when mysql printed errors, because the output listener set
            // stopped.
            if (!stopped)
            {
                restoreEvents.fireEndRestoreDatabaseEvent(dbName);
            }
        } catch(Exception ex)
        {
            String message = ex.getMessage();
            if (listener != null)
            {
                listener.fireFileFailed(message);
            }
        } finally
        {
            // The connection is always closed, even if this call reused a connection opened
            // earlier.
            closeConnection();
            restoreEvents.removeListener(vssListener);
        }
    }

    /**
     * Quote an input String if it is not already quoted.
     *
     * @param input Input String to quote if possible.
     * @return Quoted string.
     */
    public static String quote(String input)
    {
        // A missing quote is added only on the side that lacks it, for example shop becomes "shop"
        // and "shop becomes "shop". Embedded quotes are not escaped, and a null input throws
        // NullPointerException.
        if (input.startsWith("\"") && input.endsWith("\""))
        {
            return input;
        }
        if (input.startsWith("\""))
        {
            return new StringBuffer().append(input).append("\"").toString();
        }
        else if (input.endsWith("\""))
        {
            return new StringBuffer("\"").append(input).toString();
        }
        else
        {
            return new StringBuffer("\"").append(input).append("\"").toString();
        }
    }

    /**
     * Drop a MySQL database. If the DROP DATABASE statement fails, it is retried up to two more times,
     * one second apart, before the error is thrown.
     *
     * @param database Name of the database to drop.
     * @throws InterruptedException
     */
    private void dropDatabase(String database)
        throws InterruptedException
    {
        // The first attempt plus up to two retries, one second apart, gives three attempts in
        // total. The last failure is rethrown. With a backup event set, executeUpdate does not
        // throw, so no retry happens.
        boolean hasError = true;
        int retryCount = 0;
        do
        {
            try
            {
                executeUpdate(new StringBuffer("DROP DATABASE IF EXISTS ").append(quote(database)).toString());
                hasError = false;
            } catch(Exception ex)
            {
                if (retryCount < 2)
                {
                    retryCount++;
                    Thread.sleep(1000L);
                }
                else
                {
                    throw ex;
                }
            }
        }
        while(hasError);
    }

    private void runMysqlCommand(String mysqlDir, final String fullSqlPath, String dbName)
        throws Exception
    {
        if (dbName == null || fullSqlPath == null || "".equals(dbName) || "".equals(fullSqlPath))
        {
            return;
        }

        String command = "mysql";
        // mysqlDir may name the program or a file in its directory. Anything that is not a
        // directory is replaced by its parent before the program name is appended.
        mysqlDir = new File(mysqlDir).isDirectory() ? mysqlDir : FileUtil.getParentPath(mysqlDir);
        File file = new File(mysqlDir);
        if (file.isDirectory())
        {
            if (PlatformFlags.isWindows)
            {
                file = new File(file, new StringBuffer().append(command).append(".exe").toString());
            }
            else
            {
                file = new File(file, command);
            }
        }
        if (!file.exists())
        {
            String errMsg = res.getMessage("BS_MYSQL_PROGRAM_NOT_FOUND", file.getPath());
            throw new Exception(errMsg);
        }

        // Forward the output of the mysql command to the restore listener.
        LineListener mysqlListener = new LineListener()
        {
            public void onOutput(FiredEvent e)
            {
                String line = e.toString();
                if (listener != null)
                {
                    listener.fireFileStarted(line);
                }
            }

            public void onError(FiredEvent e)
            {
                String line = e.toString();
                // Any stderr line marks the restore as stopped, but only when a listener is set.
                if (listener != null)
                {
                    listener.fireFileFailed(line);
                    stopped = true;
                }
            }

            public void onExit()
            {
            }
        };

        // On MySQL >= 5.6.0 the password is passed via the defaults extra file.
        File defaultsFile = null;

        LineCommandNotifier notifier = new LineCommandNotifier();
        notifier.addListener(mysqlListener);
        try
        {
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add(file.getPath());
            if (!"".equals(password))
            {
                if (matchesVersion("5.6.0"))
                {
                    defaultsFile = addDefaultsFile(arguments);
                }
                else if (PlatformFlags.isWindows)
                {
                    String escapedPassword = password;
                    if (escapedPassword.indexOf('\\') != -1)
                    {
                        escapedPassword = StringUtil.replace(escapedPassword, "\\", "\\\\");
                    }
                    if (escapedPassword.indexOf('"') != -1)
                    {
                        escapedPassword = StringUtil.replace(escapedPassword, "\"", "\"\"");
                    }
                    if (escapedPassword.indexOf(':') != -1)
                    {
                        escapedPassword = StringUtil.replace(escapedPassword, ":", "\":\"");
                    }
                    arguments.add(new StringBuffer("\"--password=").append(escapedPassword).append("\"").toString());
                }
                else
                {
                    arguments.add(new StringBuffer("--password=").append(password).toString());
                }
            }
            // The spool file is loaded through the mysql "source" command, with the path taken
            // verbatim.
            arguments.add(new StringBuffer("--execute=source ").append(fullSqlPath).toString());
            if (!"".equals(port))
            {
                arguments.add(new StringBuffer("--port=").append(port).toString());
            }
            if (!"".equals(user))
            {
                arguments.add(new StringBuffer("--user=").append(user).toString());
            }
            arguments.add(new StringBuffer("--host=").append(host).toString());
            // The database name is the trailing argument, so the script runs against the newly
            // created database.
            arguments.add(dbName);
            LineCommand.execute(toArray(arguments), null, new File(PlatformFlags.workingDir), notifier);
        } finally
        {
            if (defaultsFile != null)
            {
                defaultsFile.delete();
            }

            notifier.removeListener(mysqlListener);
        }
    }

    public final static NamePair[] getOptions() 
    {
       return options;
    }

    public Collection<String> listPaths(String filter) 
    {
       ArrayList<String> availableDbs = new ArrayList<String>();
        try{
           ArrayList<String> dbs = listDatabases();
           for(String database : dbs)
           {               
              // Paths use the same "MySQL<sep><db>" form that backupDatabases matches against the
              // selection. A listing failure yields an empty collection.
              availableDbs.add("MySQL" + File.separator + database);
           }
        }catch(Exception e){
          System.out.println("Fail to list Database");
        }
        return availableDbs;
    }

    public final void reset() 
    {
       closeConnection();
    }

    /* (non-Javadoc)
     * @see com.ixdaria.obc.core.bset.file.BackupFileIndex#isApplicable(com.ixdaria.obc.core.profile.BackupSet)
     */
    public final boolean isApplicable(BackupSet set) 
    {
       // Throws NullPointerException if backupSet is null, but both constructors reject that case.
       return backupSet.equals(set);
    }

    /**
     * Return the default user of a MySQL backup set.
     *
     * @return MySQL default user.
     */
    public static String getDefaultUser()
    {
        return "root";
    }

    /**
     * Returns the default password of a MySQL backup set.
     *
     * @return MySQL default password.
     */
    public static String getDefaultPassword()
    {
        return "";
    }

    /**
     * Returns the default host of a MySQL backup set.
     *
     * @return MySQL default host.
     */
    public static String getDefaultHost()
    {
        return "localhost";
    }

    /**
     * Returns the default port of a MySQL backup set.
     *
     * @return MySQL default port.
     */
    public static String getDefaultPort()
    {
        return "3306";
    }

    /**
     * Returns the default folder of the mysqldump program of a MySQL backup set.
     *
     * @return MySQL default mysqldump path.
     */
    public static String getDefaultMysqldumpPath()
    {
        return PlatformFlags.isWindows ? "C:\\Program Files\\MySQL\\bin" : "/usr/bin";
    }

    /**
     * Return the default database of a MySQL backup set.
     *
     * @return MySQL default database.
     */
    public static String getDefaultDatabase()
    {
        return "";
    }

    private void connectOnce(String host, String port, String user, String password)
        throws Exception
    {
        // This is to get the MySQL version information during backup set construction.
        try
        {
            // The connection is always closed afterwards, including on failure, and the version
            // recorded while it was open stays cached.
            openConnection(host, port, user, password);
        }
        finally
        {
            closeConnection();
        }
    }

    /**
     * Build the spool file name for a schema.
     *
     * @param dbName Name of database.
     * @return The spool file name under the MySQL folder of the backup directory.
     */
    private String resolveSpoolFileName(String dbName)
    {
        if(dbName == null)
        {
            return null;
        } else
        {
            // A trailing separator on backupDir is removed first, so no doubled separator appears.
            // For example, "/tmp/" with db "shop" gives "/tmp/MySQL/shop.sql".
            return new StringBuffer().append(StringUtil.removeTrailing(backupDir, File.separator)).append(File.separator).append("MySQL").append(File.separator).append(dbName).append(".sql").toString();
        }
    }

    /**
     * Update the context of this backup manager.
     *
     * @param baseDir   The temporary directory to save the spooled SQL file.
     * @param timeOffset A timeOffset to resolve the SQL file name.
     * @param event     Backup set event listener.
     */
    public final void setBackupContext(String baseDir,
                                 long timeOffset,
                                 BackupSetEvent event)
    {
        // This is the only place a nonzero timeOffset is set. Call it before backupDatabases when
        // spool names must depend on it.
        this.backupDir = baseDir;
        this.timeOffset = timeOffset;
        this.event = event;
    }

    public static boolean isInformationSchema(String db)
    {
        // The match is case-insensitive, so INFORMATION_SCHEMA also matches.
        return "information_schema".equalsIgnoreCase(db);
    }

    public static boolean isPerformanceSchema(String db)
    {
        return "performance_schema".equalsIgnoreCase(db);
    }
}
