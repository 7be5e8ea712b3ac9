/*
 * Finds the installed SQL Server release from the registry, loads the matching native library, and
 * drives backup, restore, listing and recovery-model work through native methods. One cached
 * object comes from getInstance, whose constructor loads the library before anything native can
 * run. The listing methods clear the shared instances or databases list, make a native call, and
 * return that same list, holding whatever addInstanceNode or addDatabaseNode appended since the
 * clear. The stored VSSDatabaseEvent is passed to the native calls, and recovery-model errors are
 * reported through it. Static helpers classify node paths and backup file names.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.alrero.backup.Environment;
import com.alrero.backup.NamePair;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Locale;

public class SQLServerMgr
{

	/**
	 * Read once at class load, so setting the property later has no effect; every debug print
	 * below depends on it.
	 */
	private static boolean debugEnabled            = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.mssql.debug"));
	/**
	 * Maps the short release code kept in sqlVersion to its display name; getVersionDisplayName
	 * looks entries up by code, getVersion(String) by display name.
	 */
	private static NamePair[] sqlVersions          = {new NamePair("7",  "Microsoft SQL Server 7"),
	                                                  new NamePair("80", "Microsoft SQL Server 2000"),
	                                                  new NamePair("90",  "Microsoft SQL Server 2005"),
	                                                  new NamePair("100",  "Microsoft SQL Server 2008"),
	                                                  new NamePair("110",  "Microsoft SQL Server 2012")};

	/**
	 * Searched in order by getVersion, and the first key with a non-empty value wins, so newer
	 * releases are found before older ones and each release is tried under both the native and the
	 * Wow6432Node view; the value of each pair is the release code.
	 */
	private static NamePair[] registryKeys         = {new NamePair("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\110\\Tools\\ClientSetup\\SQLPath",         "110"),
													  new NamePair("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\110\\Tools\\ClientSetup\\SQLPath","110"),
													  new NamePair("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\100\\Tools\\ClientSetup\\SQLPath",         "100"),
													  new NamePair("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\100\\Tools\\ClientSetup\\SQLPath","100"),
	                                                  new NamePair("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\90\\Tools\\ClientSetup\\SQLPath",         "90"),
	                                                  new NamePair("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\90\\Tools\\ClientSetup\\SQLPath","90"),
	                                                  new NamePair("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\80\\Tools\\ClientSetup\\SQLPath",         "80"),
	                                                  new NamePair("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\80\\Tools\\ClientSetup\\SQLPath","80"),
	                                                  new NamePair("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\MSSQLServer\\Setup\\SQLPath",     									  "7")};
	
	/**
	 * Local host name in upper case, used to prefix listed instance names and matched
	 * case-insensitively by check_Exist.
	 */
	private String hostName;
	/**
	 * Reused across calls and returned directly, so a list a caller holds is cleared by the next
	 * listInstance call.
	 */
	private ArrayList<SQLServerMgr$SQLInstance> instances  = new ArrayList<SQLServerMgr$SQLInstance>();
	/**
	 * Reused by getDatabase, getDataBaseList and check_Authenticate, each of which clears it first
	 * and returns this same object.
	 */
	private ArrayList<SQLServerMgr$SQLDataBase> databases  = new ArrayList<SQLServerMgr$SQLDataBase>();

	/**
	 * Only stored and reported through the accessors; nothing else in this class reads it.
	 */
	private boolean interrupted;
	/**
	 * Singleton slot filled by getInstance; main builds its own object instead of using it.
	 */
	private static SQLServerMgr instance      = null;

	/**
	 * Static cache of the detected release code; empty means not detected yet, so getVersion
	 * repeats the scan on every call until something is found.
	 */
	private static String sqlVersion = "";
	/**
	 * Set only after a successful load; a failed load leaves it false, so the next construction
	 * tries again.
	 */
	private static boolean libraryLoaded = false;
	private VSSDatabaseEvent event;

	/**
	 * Returns the cached release code, detecting it when needed: scans registryKeys, then looks
	 * for osql.exe on the system Path, and returns "" when neither finds anything.
	 */
	public static String getVersion()
	{
		if ("".equals(sqlVersion))
		{
			if (debugEnabled)
			{
				String msg = LogUtil.getLogPrefix() + " [MSSQLBackupManager.loadRegistry]";
				System.out.println(msg);
			}
			WindowsRegistryUtil registryUtil = new WindowsRegistryUtil();
			
            for (NamePair key : registryKeys)
            {
                String sqlPath = registryUtil.getRegistryString(key.getName());

				if (debugEnabled)
				{
					String msg = LogUtil.getLogPrefix() + " [MSSQLBackupManager.loadRegistry] SQL Path is: \"" + sqlPath + "\"";
					System.out.println(msg);
				}
                // An empty string from the registry helper is taken as a missing key.
                if (!"".equals(sqlPath))
                {
                    sqlVersion = key.getValue();
    				if (debugEnabled)
    				{
    					String msg = LogUtil.getLogPrefix() + " [MSSQLBackupManager.loadRegistry] SQL sSqlVersion is: \"" + sqlVersion + "\"";
    					System.out.println(msg);
    				}
                    break;
                }
            }

            //check the PATH environment variable for "osql.exe"
            if ("".equals(sqlVersion))
            {
                // Reads the machine-wide Path from the registry rather than this process's
                // environment.
                String osEnv = registryUtil.getRegistryString("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\\Path");
                String[] paths = StringUtil.split(osEnv, File.pathSeparator);
                // The loop does not stop on a hit, but every hit sets the same code, so the result
                // does not change.
                for (int i = 0; paths != null && i < paths.length; i++)
                {
                    // A trailing separator is removed before one is appended, so the joined path
                    // does not hold two in a row.
                    String path = StringUtil.removeTrailing(paths[i], File.separator);
                    path += File.separator + "osql.exe";

                    File sqlosql = new File(path);
                    if (sqlosql.exists())
                    {          
                    	//osql.exe found on the PATH: assume SQL Server 7
                    	sqlVersion = "7";
                    }
                }
            }
		}
		
		return sqlVersion;
	}

	/**
	 * Display name of the detected release; "" when nothing was detected, since "" matches no
	 * entry in sqlVersions.
	 */
	public static String getProductName()
	{
		return getVersionDisplayName(getVersion());
	}

	/**
	 * Looks up a release code such as "100" and returns its display name, or "" for an unknown
	 * code.
	 */
	public static String getVersionDisplayName(String name)
	{
		int index = NamePair.findByName(sqlVersions, name);
		if (index != -1)
		{
			return sqlVersions[index].getValue();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Reverse of getVersionDisplayName: takes a display name and returns its release code, or ""
	 * if it matches no entry.
	 */
	public static String getVersion(String sValue)
	{
		int index = NamePair.findByValue(sqlVersions, sValue);
		if (index != -1)
		{
			return sqlVersions[index].getName();
		}
		else
		{
			return "";
		}
	}

	/**
	 * True exactly when getVersion yields a release code, which may trigger the registry scan.
	 */
	public boolean isSQLInstalled()
	{
		String version = getVersion();

		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.isSQLInstalled]";
			System.out.println(msg);
		}

		if (!"".equals(version))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Native entry points in the library loaded by loadLibrary; they are instance methods, so an
	 * object, and therefore a loaded library, exists before any can run.
	 */
	public native void backupDatabase(String sServer, String sUser, String sPassword, String sPath, String sQuery, VSSDatabaseEvent event, int AuthenticateMode);
	public native void backupNamedDatabase(String sServer, String sDatabase, String sUser, String sPassword, String sPath, String sQuery, VSSDatabaseEvent event, int AuthenticateMode);
	public native void check_Authenticate(String sServer, VSSDatabaseEvent event);
	public native void listInstance(VSSDatabaseEvent event);
	public native void listDatabase(String sServer, String sUser, String sPassword, VSSDatabaseEvent event, int AuthenticateMode);
	public native void getMULTIRegistryString(String key, String value);
	public native void restoreDatabase( String sServer, String sUser, String sPassword, String sQuery, String sPath, VSSDatabaseEvent event);
	public native void SetDataBaseRecoveryModel(String sServer, String sUser, String sPassword, String sQuery, VSSDatabaseEvent event);
	public native void GetDataBaseRecoveryModel(String sServer, String sUser, String sPassword, String sDatabase, VSSDatabaseEvent event);
	public native String GetRecoveryModel(String sServer, String sUser, String sPassword, String sDatabase, VSSDatabaseEvent event);
	public native void getDataBaseList(String sServer, String sUser, String sPassword, int bEnvironment, VSSDatabaseEvent event);
	
	/**
	 * Loads the native library first, so a load failure prevents construction; the event is kept
	 * for later native calls.
	 */
	private SQLServerMgr(VSSDatabaseEvent event) throws SQLServerExpt.UnableToLoadLibrary, UnknownHostException
	{
		loadLibrary();
		hostName = InetAddress.getLocalHost().getHostName().toUpperCase();
		this.event = event; 
	}

	/**
	 * Creates the single object on the first call only, so the event argument of later calls is
	 * ignored; the installed check runs on every call and throws even when the object already
	 * exists, leaving it cached.
	 */
	public static SQLServerMgr getInstance(VSSDatabaseEvent event) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, UnknownHostException
	{
		if (instance == null)
		{
			instance = new SQLServerMgr(event);
		}

		if (!instance.isSQLInstalled())
		{
			throw new SQLServerExpt.SQLServerNotInstalled();
		}

		return instance;
	}

	/**
	 * Rebuilds the instance list: reads InstalledInstances from both registry views, prefixes each
	 * name with the host, then lets the native listInstance add more.
	 */
	public ArrayList<SQLServerMgr$SQLInstance> listInstance()
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.listInstance]";
			System.out.println(msg);
		}

		instances.clear();

		if (!"".equals(getVersion()))
		{
			// Both views are read because 32-bit and 64-bit installations register under different
			// roots; addInstanceNode drops names already present.
			getMULTIRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server", "InstalledInstances");
			getMULTIRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server", "InstalledInstances");
		}

		// The loop variable shadows the static field. Example: host "SRV01" and registry name
		// "SQLEXPRESS" give "SRV01\SQLEXPRESS" on Windows.
		for (SQLServerMgr$SQLInstance instance : instances)
		{
			String nodeName = instance.getInstanceName();
			instance.setInstanceName(hostName + File.separator + nodeName);
		}
		
		// Runs after the prefixing loop, so names added during this call keep the form they were
		// given.
		listInstance(event);
		
		return instances;
	}

	/**
	 * Synchronized so concurrent constructors load the library at most once; on non-Windows hosts
	 * nothing is loaded, but the flag is still set.
	 */
	private static synchronized void loadLibrary()
	    throws SQLServerExpt.UnableToLoadLibrary
	{
	    if(libraryLoaded)
	        return;

	    // A native library whose bitness differs from the JVM's fails with UnsatisfiedLinkError,
	    // which is caught below.
	    String libraryName = Environment.is64Bit ? "mssql64" : "mssql32";

	    try
	    {
	        if(Environment.isWindows)
	        {
	            if(debugEnabled)
	            {
	                String msg = LogUtil.getLogPrefix() + " [SQLServerManager.loadDLL] Loading " + libraryName + ".dll";
	                System.out.println(msg);
	            }
	            System.loadLibrary(libraryName);
	        }
	    }
	    catch(SecurityException e)
	    {
	    	String sMessage = e.getMessage();
	        if(debugEnabled)
	        {
	            String msg = LogUtil.getLogPrefix() + " [SQLServerManager.loadDLL][SecurityException] " + sMessage;
	            System.out.println(msg);
	            e.printStackTrace();
	        }

	        // Wraps the failure in the checked exception declared by the constructor and
	        // getInstance, keeping the cause.
	        throw new SQLServerExpt.UnableToLoadLibrary(sMessage, e);
	    }
	    catch(UnsatisfiedLinkError e)
	    {
	    	String sMessage = e.getMessage();
	        if(debugEnabled)
	        {
	            String msg = LogUtil.getLogPrefix() + " [SQLServerManager.loadDLL][SecurityException] " + sMessage;
	            System.out.println(msg);
	            e.printStackTrace();
	        }

	        throw new SQLServerExpt.UnableToLoadLibrary(sMessage, e);
	    }

	    libraryLoaded = true;

	    if(debugEnabled)
	    {
	        String msg = LogUtil.getLogPrefix() + " [SQLServerManager.loadDLL] Loaded " + libraryName + ".dll successfully";
	        System.out.println(msg);
	    }
	}
	
	/**
	 * Logs the arguments with the password masked, then runs the native whole-server backup with
	 * the stored event.
	 */
	public void backupDatabase(String sServer, String sUser, String sPassword, String sPath, String sQuery, int AuthenticateMode)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.backupDatabase]" +
			" sServer='" + sServer + "'" +
			" sUser='" + sUser + "'" +
			" sPassword='****'" +
			" sPath='" + sPath + "'" +
			" sQuery='" + sQuery + "'" +
			" AuthenticateMode='" + AuthenticateMode + "'" ;
			System.out.println(msg);
		}
		backupDatabase(sServer, sUser, sPassword, sPath, sQuery, event, AuthenticateMode);
	}

	/**
	 * Same as the overload above but with a database name, routed to backupNamedDatabase; overload
	 * selection rests on the extra String parameter.
	 */
	public void backupDatabase(String sServer, String sDatabase, String sUser, String sPassword, String sPath, String sQuery, int AuthenticateMode)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.backupDatabase]" +
			" sServer='" + sServer + "'" +
			" sDatabase='" + sDatabase + "'" +
			" sUser='" + sUser + "'" +
			" sPassword='****'" +
			" sPath='" + sPath + "'" +
			" sQuery='" + sQuery + "'" +
			" AuthenticateMode='" + AuthenticateMode + "'" ;
			System.out.println(msg);
		}
		backupNamedDatabase(sServer, sDatabase, sUser, sPassword, sPath, sQuery, event, AuthenticateMode);
	}

	/**
	 * Logs and forwards to the native registry reader that listInstance uses.
	 */
	public void getMULTIRegistry(String RegistryKey, String RegistryValue)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.getMULTIRegistry]" +
			" RegistryKey='" + RegistryKey + "'" +
			" RegistryValue='" + RegistryValue + "'" ;
			System.out.println(msg);
		}
		getMULTIRegistryString(RegistryKey, RegistryValue);
	}

	/**
	 * Adds an instance unless check_Exist already matches it; type "Network" marks it non-local,
	 * and any other value, including "", marks it local.
	 */
	public void addInstanceNode(String InstanceName, String type)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.addInstanceNode] Instance='" + InstanceName + "'" + " Type='" + type + "'";
			System.out.println(msg);
		}

		if (!check_Exist(InstanceName))
		{
			boolean isLocal = true;
			if ("Network".equals(type))
			{
				isLocal = false;
			}
			
			SQLServerMgr$SQLInstance instance = new SQLServerMgr$SQLInstance(InstanceName, isLocal);
			instances.add(instance);
		}
	}

	/**
	 * Adds with type "", so the instance counts as local.
	 */
	public void addInstanceNode(String InstanceName)
	{
		if (!check_Exist(InstanceName))
		{
			addInstanceNode(InstanceName, "");
		}
	}

	/**
	 * Appends without a duplicate check, so a name can appear twice; getSQLDataBase then returns
	 * the first match.
	 */
	public void addDatabaseNode(String DatabaseName, String mode)
	{
		databases.add(new SQLServerMgr$SQLDataBase(DatabaseName, mode));
	}

	public void addDatabaseNode(String DatabaseName)
	{
		addDatabaseNode(DatabaseName, "");
	}

	/**
	 * Passes the stored event to the native restore; sQuery precedes sPath here, unlike in
	 * backupDatabase.
	 */
	public void restoreDatabase(String sServer, String sUser, String sPassword, String sQuery, String sPath)
	{
		restoreDatabase(sServer, sUser, sPassword, sQuery, sPath, event);
	}
		
	/**
	 * Clears the shared list, runs the native listing, and returns the same list, holding whatever
	 * addDatabaseNode added in between.
	 */
	public ArrayList<SQLServerMgr$SQLDataBase> getDatabase(String Server, String User, String Password, int AuthenticateMode)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.getDatabase] Server='" + Server + "' User='" + User + "' Password='****' AuthenticateMode='" + AuthenticateMode + "'";
			System.out.println(msg);
		}

		databases.clear();
			
		listDatabase(Server, User, Password, event, AuthenticateMode);
						
		return databases;
	}
		
	/**
	 * Prefers the native getDataBaseList and falls back to listDatabase when the library lacks
	 * that entry point, which surfaces as UnsatisfiedLinkError.
	 */
	public ArrayList<SQLServerMgr$SQLDataBase> getDataBaseList(String Server, String User, String Password, int AuthenticateMode)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.getDatabase] Server='" + Server + "' User='" + User + "' Password='****' AuthenticateMode='" + AuthenticateMode + "'";
			System.out.println(msg);
		}

		databases.clear();
			
		try 
		{
			// AuthenticateMode goes into the native bEnvironment parameter, and the argument order
			// differs from listDatabase.
			getDataBaseList(Server, User, Password, AuthenticateMode, event);
		} 
		catch (UnsatisfiedLinkError ue) 
		{
			listDatabase(Server, User, Password, event, AuthenticateMode);			
		}
		return databases;
	}	
	
	/**
	 * Clears the database list and returns it after the native authentication check, so the result
	 * holds only nodes added since the clear.
	 */
	public ArrayList check_Authenticate(String Server)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.check_Authenticate] Server='" + Server + "'";
			System.out.println(msg);
		}

		databases.clear();
			
		check_Authenticate(Server, event);
					
		return databases;
	}
	
	/**
	 * Treats "." and the host name in any case as already present, so neither is ever added as an
	 * instance; other names need an exact, case-sensitive match. Example: host "SRV01" makes
	 * "srv01" return true.
	 */
	public boolean check_Exist(String InstanceName)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.check_Exist] Instance='" + InstanceName + "'";
			System.out.println(msg);
		}

		if (".".equals(InstanceName))
		{
			return true;
		}

		if (hostName.equalsIgnoreCase(InstanceName))
		{
			if (debugEnabled)
			{
				String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.check_Exist" + " equal HostName" + "] Instance='" +  InstanceName + " Host name =" + hostName + "'";
				System.out.println(msg);
			}
			return true;
		}

		for (SQLServerMgr$SQLInstance instance : instances)
		{
			String name = instance.getInstanceName();
			if (name.equals(InstanceName))
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isInterrupted()
	{
		return interrupted;
	}

	public void setInterrupted(boolean interrupted)
	{
		this.interrupted = interrupted;
	}

	/**
	 * Returns the cache without scanning, so it is "" until getVersion has run, which getInstance
	 * triggers through isSQLInstalled.
	 */
	public String getSQLVersion()
	{
		return sqlVersion;
	}
	
	/**
	 * Builds and runs an ALTER DATABASE statement, then asks the native side for the current
	 * model. Any Throwable, including an invalid mode or a null node, goes to the event's error
	 * handler instead of propagating.
	 */
	public void SetDataBaseRecoveryModel(String Server, String User, String Password, SQLServerMgr$SQLDataBase ndb, String mode )
	{
		try
		{
			// Example: database "a]b" with mode "full" gives "alter database [a]]b] set recovery
			// FULL".
			String sQuery = "alter database " + quoteIdentifier(ndb.getDataBaseName()) + " set recovery " + toRecoveryModel(mode) ;
			SetDataBaseRecoveryModel(Server, User, Password, sQuery, event);
			GetDataBaseRecoveryModel(Server, User, Password, ndb.getDataBaseName(), event);
		}
		catch (Throwable e)
		{
			event.fireErrorEvent(e.getMessage());
		}
	}

	/**
	 * Wraps a name in brackets and doubles each closing bracket, so the name cannot end the
	 * identifier early.
	 */
	private static String quoteIdentifier(String name)
	{
		return "[" + name.replace("]", "]]") + "]";
	}

	/**
	 * Accepts only the three recovery models, after trimming and upper-casing with an English
	 * locale so the result does not vary with the default locale; " simple " becomes "SIMPLE",
	 * while null or "partial" throws.
	 */
	private static String toRecoveryModel(String mode)
	{
		String model = (mode == null) ? "" : mode.trim().toUpperCase(Locale.ENGLISH);
		if ("FULL".equals(model) || "SIMPLE".equals(model) || "BULK_LOGGED".equals(model))
		{
			return model;
		}
		throw new IllegalArgumentException("Invalid recovery model: " + mode);
	}
			
	/**
	 * Manual check: builds its own object with the private constructor, bypassing getInstance,
	 * lists databases on "(local)", sets each to FULL and prints the mode before and after.
	 */
	public static void main(String[] args)
	{
		try
		{
			SQLServerBackupEvent event = new SQLServerBackupEvent();

			SQLServerMgr sqlserver = new SQLServerMgr(event);
			if (sqlserver.isSQLInstalled())
			{
				ArrayList<SQLServerMgr$SQLInstance> instances = new ArrayList<SQLServerMgr$SQLInstance>(20);
				SQLServerMgr$SQLInstance singleinstance = new SQLServerMgr$SQLInstance("(local)", true);
				ArrayList<SQLServerMgr$SQLDataBase> databases = sqlserver.getDatabase("(local)", "sa", "", 2);
				System.out.println("Instance: " + singleinstance.getInstanceName());
				System.out.println("Mircosoft SQL Server" + sqlserver.getSQLVersion());

				for (SQLServerMgr$SQLDataBase ndb : databases)
				{
					System.out.println("Database= " + ndb.getDataBaseName() + ", Model= " + ndb.getMode());
					sqlserver.SetDataBaseRecoveryModel(singleinstance.getInstanceName(), "sa", "", ndb, "FULL" );
					System.out.println("Database= " + ndb.getDataBaseName() + ", Model= " + ndb.getMode());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Updates the mode of the named node; for a name not in the list, getSQLDataBase returns a
	 * fresh node, so the change is not kept anywhere.
	 */
	public void setMode(String databaseName, String sRecoveryMode)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.setMode] DatabaseName='" + databaseName + "' sRecoveryMode='" + sRecoveryMode + "'";
			System.out.println(msg);
		}
		SQLServerMgr$SQLDataBase nodedb = getSQLDataBase(databaseName);			
		nodedb.setMode(sRecoveryMode);
	}
	
	/**
	 * Returns the first node whose name matches exactly, or a new, unlisted node with an empty
	 * mode, never null.
	 */
	public SQLServerMgr$SQLDataBase getSQLDataBase(String databaseName)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [SQLServerMgr.getSQLDataBase] DatabaseName='" + databaseName + "'";
			System.out.println(msg);
		}
		for (SQLServerMgr$SQLDataBase node : databases)
		{
			if (databaseName.equals(node.getDataBaseName()))
			{
				return node;
			}
		}
		return new SQLServerMgr$SQLDataBase(databaseName, "");
	}
	
	public VSSDatabaseEvent getEvent()
	{
		return event;
	}

	/**
	 * Removes the listener from the shared event object that this manager passes to its native
	 * calls.
	 */
	public void RemoveEventListener(EventListener listener)
	{
		event.removeListener(listener);
	}

	/**
	 * Classifies a path by its number of segments: splits on backslash, and if that yields one
	 * piece, on forward slash. Example: a path that splits into four pieces, such as root, host,
	 * instance and database, gives DATABASE_TYPE; more than four gives "".
	 */
	public static String getUploadType(String sNodePath)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getLogPrefix() + " [MSExchangeBackupManager.getNodeType] sNodePath='" + sNodePath + "'";
			System.out.println(msg);
		}

		String[] paths = StringUtil.split(sNodePath, "\\");
		if (paths.length == 1)
		{
			paths = StringUtil.split(sNodePath, "/");
			if (paths.length == -1)
			{
				return "";
			}
		}

		String result;
		switch (paths.length)
		{
			case 1:
				result = "ROOT_TYPE";
				break;
			case 2:
				result = "SERVER_TYPE";
				break;
			case 3:
				result = "INSTANCE_TYPE";
				break;
			case 4:
				result = "DATABASE_TYPE";
				break;
			default:
				result = "";
		}

		return result;
	}
	
	public static boolean isDataBasePath(String sNodePath)
	{
		String nodeType = getUploadType(sNodePath);
		return "DATABASE_TYPE".equals(nodeType);
	}

	/**
	 * Matches case-sensitively on the DATABASE_ prefix and the .bak suffix: "DATABASE_sales.bak"
	 * is true, "database_sales.BAK" is false.
	 */
	public static boolean isFullDataBaseFile(String fileName)
	{
		if (fileName.startsWith("DATABASE_") && fileName.endsWith(".bak"))
		{
			return true;
		}else{
			return false;
		}
	}

}
