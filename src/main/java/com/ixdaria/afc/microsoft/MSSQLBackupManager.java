package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.ModuleNotInstalled;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.UnableToLoadLibrary;
import com.ixdaria.afc.vssdatabase.VSSDatabaseManager;
import com.ixdaria.ani.util.WinRegistryList;
import com.ixdaria.ani.util.WinRegistryList.WinRegistryStringNode;
import com.alrero.backup.NamePair;
import com.alrero.backup.PathCodec;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import com.alrero.backup.Environment;

/** SQL Server Backup Manager class, extended from VSSDatabaseManager
 *
 *  The path of a SQL Server node
 *
 *  It is in the following format:
 *
 *   {SQL Server instance} \ [System Databases \] {database name}
 *
 *   There are 2 types of component.
 *
 *   1) The SQL Server instance.
 *
 *   2) The databases of an instance. System databases are placed
 *      under the "System Databases" folder of the instance.
 *
 */

public class MSSQLBackupManager extends VSSDatabaseManager
{
	/** instance comparator sort server instance in descending order */
	private static Comparator instanceComparator = new MSSQLBackupManager$1();

	/**
	 * Read once at class load from the system property, so changing the property later has no
	 * effect on this run.
	 */
	public final static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.MSSQLBackupManager.debug"));

	/** Extension type of the database files of a set; the restore reads only file sets of this type. */
	public final static String EXT_TYPE = "DATABASE_TYPE";

	/**
	 * Fails fast with a RuntimeException naming the caller, so a comparator never gets past a null
	 * and hits a NullPointerException deeper in.
	 */
	public static void checkNull(final Object o1, final Object o2, final String sMethod)
	{
		if(o1 == null)
		{
			throw new RuntimeException("[" + sMethod + "] o1 is null");
		}

		if(o2 == null)
		{
			throw new RuntimeException("[" + sMethod + "] o2 is null");
		}
	}

	/** single instance of this class */
	private static MSSQLBackupManager instance = null;

	/** extension of a full database file */
	public static final String DATABASE_FILE_EXT = ".mdf";

	/** name of this computer, which the default SQL Server instance is named after */
	private static final String computerName = Environment.getComputerName();

	/** registry reader to be used */
	private static WindowsRegistryUtil registryReader = null;

	/** predefined system databases */
	private static ArrayList<String> systemDatabases = new ArrayList<String>()
	{
		{
			add("master");
			add("msdb");
			add("model");
			add("tempdb");
		}
	};

	/**
	 * The registry reader stays null on unsupported platforms or when creating it throws; the
	 * constructor turns that null into an "Invalid platform" error.
	 */
	static
	{
		try
		{
			if(WindowsRegistryUtil.supported)
			{
				registryReader = new WindowsRegistryUtil();
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * SQL Server instances found in the registry
	 */
	private ArrayList<NamePair> sqlInstances = new ArrayList<NamePair>();

	/** Constructor.
	 * The constructor loads the SQL Server instances and the native library
	 * @throws        com.ixdaria.afc.vssdatabase.VSSDatabaseExpt
	 */
	private MSSQLBackupManager(final String version) throws VSSDatabaseExpt
	{
		super("Microsoft SQL Server", version, "sqlserverwriter");
		// Checked before loadSQLInstance, which dereferences registryReader.
		if(registryReader == null)
		{
			throw new VSSDatabaseExpt("Invalid platform");
		}
		// Instances are loaded before the native library, so a library load failure still leaves
		// the instance list filled.
		loadSQLInstance();
		loadDLL();
	}

	/**
	 * MS SQL Server is always installed
	 * @return the status of MS SQL Server if it is installed
	 */
	public boolean isInstalled()
	{
		return true;
	}

 	/**
	 * @return the rootname
 	 */
	public String getRootName()
	{
		return "Microsoft SQL Server";
	}

	/** Do nothing, let VSSDatabaseManager skip all the abstract methods.
 	 */
	@Override
	protected final void registerComponentNode(final IVSSBasic$ComponentNode node)
	{
	}

	/** Do nothing, let VSSDatabaseManager skip all the abstract methods.
	 * @param node a Node to be registered
	 * @return the node registered
 	 */
	@Override
	protected final IVSSBasic$Node registerNode(final IVSSBasic$Node node)
	{
		return node;
	}

	/** renew the sql server instance list and set the instance
	 */
	public void renew()
	{
		super.renew("Microsoft SQL Server", sourcePath, "sqlserverwriter");
		loadSQLInstance();
	}

	/** Return the single SQL Server class instance, creating it on first use
	 * and renewing it afterwards.
	 *
	 * @return the MSSQLBackupManager instance
	 */
	public static MSSQLBackupManager getInstance(final String version) throws VSSDatabaseExpt
	{
		if(debug)
		{
			System.out.println(LogUtil.getTimestamp() + " [MSSQLBackupManager.getInstance] Version=" + version);
		}

		// An empty version skips the check and takes whatever SQLServerMgr reports; any other
		// value must equal it exactly.
		if(!"".equals(version) && !isVersionMatched(version))
		{
			throw new SQLServerExpt.VersionMismatch();
		}
		else
		{
			try
			{
				if(instance == null)
				{
					// Built with the detected version rather than the requested one, which is the
					// same value whenever the check above passed.
					instance = new MSSQLBackupManager(SQLServerMgr.getVersion());
				}
				else
				{
					// Later calls reuse the single object and reread the registry instead of
					// constructing again.
					instance.renew();
				}
			}
			catch(final VSSDatabaseExpt.ModuleNotInstalled e)
			{
				throw new SQLServerExpt.SQLServerNotInstalled();
			}
			catch(final VSSDatabaseExpt.UnableToLoadLibrary e)
			{
				throw new SQLServerExpt.UnableToLoadLibrary();
			}
			return instance;
		}
	}

	/**
	 * Load Dynamic Link library
	 *
	 * @throws VSSDatabaseExpt.ModuleNotInstalled
	 * @throws VSSDatabaseExpt.UnableToLoadLibrary
	 */
	@Override
	protected synchronized final void loadDLL() throws VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
	{
		// The library is loaded at most once; later calls return at once, and synchronized keeps
		// two threads from loading it together.
		if(dllLoaded)
		{
			return;
		}

		try
		{
			super.loadDLL();
		}
		catch(final SecurityException se)
		{
			final String msg = se.getMessage();

			if(debug)
			{
				System.out.println(LogUtil.getTimestamp() + " [MSSQLBackupManager.loadDLL][SecurityException] " + msg);
				se.printStackTrace();
			}

			throw new VSSDatabaseExpt.UnableToLoadLibrary(msg, se);
		}
		catch(final UnsatisfiedLinkError ule)
		{
			final String msg = ule.getMessage();

			if(debug)
			{
				System.out.println(LogUtil.getTimestamp() + " [MSSQLBackupManager.loadDLL][SecurityException] " + msg);
				ule.printStackTrace();
			}

			// Unlike the SecurityException branch, the link error itself is not kept as the cause.
			throw new VSSDatabaseExpt.UnableToLoadLibrary(msg);
		}
	}

	/**
	 * Return the file type of a given item name
	 * @param sUploadPath the source that contains the item
	 * @param isRestore restoration flag
	 * @return the file type of an item
	 */
	@Override
	public String getUploadType(final String sUploadPath, final boolean isRestore)
	{
		return getMSQLUploadType(sUploadPath, isRestore);
	}

	/**
	 * Return the file type of a given item name
	 * @param sUploadPath the source that contains the item
	 * @param isRestore restoration flag
	 * @return the file type of an item
	 */
	public static String getMSQLUploadType(final String sUploadPath, final boolean isRestore)
	{
		String type = "";

		// Backup paths never get a type; only restore paths are classified.
		if(!isRestore)
		{
			return type;
		}

		final String[] items = StringUtil.split(sUploadPath, "\\");
		if(items.length == -1)
		{
			return type;
		}

		// Depth decides the type: "inst" is an instance, "inst\db" a database, "inst\System
		// Databases" the folder, and "inst\System Databases\master" a database. Deeper paths keep
		// the empty type.
		switch(items.length)
		{
			case 1: // instance
				type = "INSTANCE_TYPE";
				break;

			case 2:
				type = items[1].equals("System Databases") ? "SQL_SYS_DATABASE_FOLDER_TYPE" : "DATABASE_TYPE";
				break;

			case 3:
				type = "DATABASE_TYPE";
				break;
		}

		if(debug)
		{
			final String s = LogUtil.getTimestamp() + " [MSSQLBackupManager.getMSQLUploadType] sUploadPath='" + sUploadPath + "'" + " return Type=" + type;
			System.out.println(s);
		}

		return type;
	}

	/**
	 * return a list of available item under a sPath.
	 *
	 * @param sPath a path
	 * @return a list of available item under sPath
	 */
	@Override
	public Collection<IVSSBasic$Node> list(final String sPath)
	{
		final Collection<IVSSBasic$Node> collection = super.list(sPath);

		// Only lists with two or more entries are sorted, and the cast assumes the parent returns
		// a List.
		if(collection != null && collection.size() > 1)
		{
			sortNode((List<IVSSBasic$Node>) collection);
		}
		return collection;
	}

	/**
	 * Sort the Node in the List
	 * @param list the list that contain the Node
	 */
	public void sortNode(final List<IVSSBasic$Node> list)
	{
		Collections.sort(list, new MSSQLBackupManager$3(this));
	}

	/**
	 * Sort the RestoreFile in the List
	 * @param list the list that contain the RestoreFile
	 */
	public static void sortDir(final List<RestoreFile> list)
	{
		Collections.sort(list, new MSSQLBackupManager$4());
	}

	/**
	 * Return the priority of an extension type
	 * @param sType extension type
	 * @return  the priority of an extension type
	 */
	public static int getExtTypePriority(final String sType)
	{
		// Sort rank: root 0, system folder 1, database 2, everything else 3. Smaller values sort
		// first. Throws if sType is null.
		if(sType.equals("ROOT_TYPE"))
		{
			return 0;
		}
		else if(sType.equals("SQL_SYS_DATABASE_FOLDER_TYPE"))
		{
			return 1;
		}
		else if(sType.equals("DATABASE_TYPE"))
		{
			return 2;
		}
		else
		{
			return 3;
		}
	}

	/**
	 * Add a node  to the component list
	 * @param componentPath the path in the component list
	 * @param nodePath   the path of the node
	 * @param selectionPath the path of an existing file
	 */
	@Override
	public void addShadowBackupNode(final String componentPath, final String nodePath, final String selectionPath)
	{
		String sPath1 = "";
		// One leading backslash is dropped so the path can be prefix-matched against registry
		// instance names.
		if(componentPath.startsWith("\\"))
		{
			sPath1 = componentPath.substring(1);
		}
		else
		{
			sPath1 = componentPath;
		}

		String sPath2 = "";
		if(nodePath.startsWith("\\"))
		{
			sPath2 = nodePath.substring(1);
		}
		else
		{
			sPath2 = nodePath;
		}

		if(debugEnabled)
		{
			final String s = LogUtil.getTimestamp() + " [VSSBackupManager.addShadowBackupNode]" + " sNodePath='" + sPath2 + "', sComponentPath ='" + sPath1 + "'";
			System.out.println(s);
		}

		// Instances are sorted in descending name order, so "HOST\SQLEXPRESS" is tried before
		// "HOST" and the longer name wins the prefix match.
		for(final NamePair sqlInstance : sqlInstances)
		{
			if(sPath1.toUpperCase().startsWith(sqlInstance.getName().toUpperCase()))
			{
				final String sInstanceName = PathCodec.encode(sqlInstance.getName());
				final String sInstanceValue = PathCodec.encode(sqlInstance.getValue());
				final MSSQLBackupManager$MSSQLNode sqlNode = new MSSQLBackupManager$MSSQLNode("INSTANCE_TYPE", sInstanceName, sInstanceValue, "");
				// empty selectionPath for instance
				cacheNode("", sqlNode);

				// The rest of the path after the instance name is the database name. For example,
				// "HOST\SQL1\master" under instance "HOST\SQL1" gives "master".
				String sDatabaseName = sPath1.substring((sqlInstance.getName()).length());
				if(sDatabaseName.startsWith("\\"))
				{
					sDatabaseName = sDatabaseName.substring(1);
				}

				String sDBName = sInstanceName;
				String sDBValue = sInstanceValue;
				// System databases are cached one level deeper, under the "System Databases"
				// folder node, which matches the path layout in the class comment.
				if(isSystemDatabase(sDatabaseName))
				{
					sDBName += "\\" + "System Databases";
					sDBValue += "\\" + "System Databases";
					final MSSQLBackupManager$MSSQLNode sysDatanaseNode = new MSSQLBackupManager$MSSQLNode("SQL_SYS_DATABASE_FOLDER_TYPE", sDBName, sDBValue, "");
					// empty selectionPath for Sys Database Child
					cacheNode(sInstanceName, sysDatanaseNode);
				}

				final String sDBChildName = sDBName + "\\" + PathCodec.encode(sDatabaseName);
				final String sDBChildValue = sDBValue + "\\" + PathCodec.encode(sDatabaseName);
				final MSSQLBackupManager$MSSQLNode databaseNode = new MSSQLBackupManager$MSSQLNode("DATABASE_TYPE", sDBChildName, sDBChildValue, selectionPath);
				cacheNode(sDBName, databaseNode);

				// Only the first matching instance is used.
				return;
			}
		}
	}

	/**
	 * Return the Node specified by the component path and node path
	 * @param componentPath the path of the component
	 * @param selectionPath the path that has been selected
	 * @return the node specified by the component path and node path
	 */
	public IVSSBasic$Node getMSSQLNode(String componentPath, final String selectionPath)
	{
		if(componentPath.startsWith("\\"))
		{
			componentPath = componentPath.substring(1);
		}

		for(final NamePair sqlInstance : sqlInstances)
		{
			if(componentPath.toUpperCase().startsWith(sqlInstance.getName().toUpperCase()))
			{
				final String sInstanceName = PathCodec.encode(sqlInstance.getName());
				final String sInstanceValue = PathCodec.encode(sqlInstance.getValue());
				if(componentPath.equalsIgnoreCase(sqlInstance.getName()))
				{
					return new MSSQLBackupManager$MSSQLNode("INSTANCE_TYPE", sInstanceName, sInstanceValue, selectionPath);
				}
				else if(componentPath.endsWith("System Databases"))
				{
					return new MSSQLBackupManager$MSSQLNode("SQL_SYS_DATABASE_FOLDER_TYPE", sInstanceName + "\\" + "System Databases", sInstanceValue + "\\" + "System Databases",
										 selectionPath);
				}

				String sDatabaseName = componentPath.substring((sqlInstance.getName()).length());
				if(sDatabaseName.startsWith("\\"))
				{
					sDatabaseName = sDatabaseName.substring(1);
				}

				String sDBName = sInstanceName;
				String sDBValue = sInstanceValue;
				if(isSystemDatabase(sDatabaseName))
				{
					sDBName += "\\" + "System Databases";
					sDBValue += "\\" + "System Databases";
				}

				final String sDBChildName = sDBName + "\\" + PathCodec.encode(sDatabaseName);
				final String sDBChildValue = sDBValue + "\\" + PathCodec.encode(sDatabaseName);
				return new MSSQLBackupManager$MSSQLNode("DATABASE_TYPE", sDBChildName, sDBChildValue, selectionPath);
			}
		}
		// Null when no known instance is a prefix, and callers then skip the component.
		return null;
	}

	/**
	 * Add a component to the component list
	 * @param componentPath the path in the component list
	 * @param nodePath   the path of the node
	 * @param selectionPath the path of an existing file
	 */
	@Override
	public void addBackupComponent(final String componentPath, final String nodePath, final String selectionPath)
	{
		if(debugEnabled)
		{
			final String s = LogUtil.getTimestamp() + " [VSSBackupManager.addShadowBackupNode]" + " sNodePath='" + nodePath + "', sComponentPath ='" + componentPath
											 + "'";
			System.out.println(s);
		}
		final IVSSBasic$Node node = getMSSQLNode(componentPath, selectionPath);
		if(node != null)
		{
			backupComponents.put(componentPath, node);
		}
	}

	/**
	 * Removes every "System Databases" segment. For example, "HOST\System Databases\master"
	 * becomes "HOST\master".
	 */
	public String reviseBackupPathToVSSComponentPath(final String sPath)
	{
		final String[] items = StringUtil.split(sPath, "\\");
		String sRet = "";
		for(String sItem : items)
		{
			if(!sItem.equalsIgnoreCase("System Databases"))
			{
				sRet += ("".equals(sRet) ? sItem : "\\" + sItem);
			}

		}
		return sRet;
	}

	/**
	 * Check if the version matches
	 * @param version MS SQL Server version
	 * @return true if it this MS SQL version matches with the version specified.
	 */
	public static boolean isVersionMatched(final String version)
	{
		final String s = SQLServerMgr.getVersion();
		return s.equals(version);
	}

	/**
	 * Check if the type is type of DATABASE_TYPE
	 * @param type MS SQL Server type
	 * @return true if the type is type of DATABASE_TYPE
	 */
	public static boolean isDatabaseType(final String type)
	{
		return "DATABASE_TYPE".equals(type);
	}

	/**
	 * Check if the path is path of DATABASE
	 * @param path MS SQL server path
	 * @return true if it if the path is a path of DATABASE
	 */
	public static boolean isDataBasePath(final String path)
	{
		final String type = getMSQLUploadType(path, true);
		return isDatabaseType(type);
	}

	/**
	 * Check if the path is a full data base file
	 * @param path MS SQL path
	 * @return true if it is a full data base file
	 */
	public static boolean isFullDataBaseFile(final String path)
	{
		// Case-sensitive, so ".MDF" does not match.
		return path.endsWith(DATABASE_FILE_EXT);
	}

	/**
	 * Return the SQL Instance that match the name specified
	 * @param name SQL Instance name
	 * @return the SQL Instance that match the name specified
	 */
	public NamePair getSqlInstance(final String name)
	{
		if(name == null || "".equals(name))
		{
			return null;
		}
		for(final NamePair namePair : sqlInstances)
		{
			// Exact, case-sensitive match, unlike the case-insensitive prefix matching used for
			// paths.
			if(name.equals(namePair.getName()))
			{
				return namePair;
			}
		}
		return null;
	}

	/**
	 * Return the decoded path
	 * @param path the path that require decoding
	 * @return the decoded path
	 */
	public static String getDisplayPath(final String path)
	{
		return new String(PathCodec.decode(path));
	}

	/**
	 * Load all the SQL Instance in the registry
	 */
	public void loadSQLInstance()
	{
		// Both the native and the Wow6432Node registry views are read, so 32-bit and 64-bit
		// installs are both listed. The combined list is then re-sorted in descending order.
		sqlInstances.clear();
		final String serverPath1 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server";
		final String serverPath2 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server";
		sqlInstances.addAll(loadInstances(serverPath1));
		sqlInstances.addAll(loadInstances(serverPath2));
		Collections.sort(sqlInstances, instanceComparator);
	}

	/**
	 * Read the SQL Instances listed under the given registry path
	 */
	private ArrayList<NamePair> loadInstances(final String sInstancePath)
	{
		final ArrayList<NamePair> sqlInstances1 = new ArrayList<NamePair>();

		String registryPath;
		String serverName;

		final WinRegistryList l1 = registryReader.getRegistryValues(sInstancePath + "\\Instance Names\\SQL");

		for(final Iterator iterator = l1.iterator(); iterator.hasNext();)
		{
			serverName = "";
			final Object n1 = iterator.next();
			if(n1 instanceof WinRegistryList.WinRegistryStringNode)
			{
				String p = ((WinRegistryList.WinRegistryStringNode) n1).getPath();
				String key = FileUtil.getFileName(p);
				final String sqlName = ((WinRegistryList.WinRegistryStringNode) n1).getReg_sz();

				final WinRegistryList l2 = registryReader.getRegistryValues(sInstancePath + "\\" + sqlName + "\\MSSQLServer\\CurrentVersion");

				for(final Object n2 : l2)
				{
					if(n2 instanceof WinRegistryList.WinRegistryStringNode)
					{
						p = ((WinRegistryList.WinRegistryStringNode) n2).getPath();
						final String k = FileUtil.getFileName(p);
						if(k.equals("CurrentVersion"))
						{
							final String version = ((WinRegistryList.WinRegistryStringNode) n2).getReg_sz();
							// The embedded instance is reached through a local pipe. The default
							// instance shows as the bare computer name, and named instances as
							// "computer\name".
							if((key).equals("MICROSOFT##SSEE"))
							{
								registryPath = "\\\\.\\pipe\\MSSQL$MICROSOFT##SSEE\\sql\\query";
							}
							else if(((key).equals("MSSQLSERVER")))
							{
								registryPath = computerName;
								key = "";
							}
							else
							{
								registryPath = computerName + "\\" + key;
							}
							// The key becomes the instance's path name. For example, instance
							// "SQL1" on host "PC" gives "PC\SQL1".
							key = "".equals(key) ? computerName : computerName + "\\" + key;
							serverName = MessageFormat.format("{0} ({1} {2})", new Object[] {registryPath, "SQL Server", version});
							break;
						}
					}
				}

				// Lookup is done in the field list, which is cleared before loading, so each entry
				// is normally a new pair. If no CurrentVersion value is found, serverName stays
				// empty.
				NamePair namePair = getSqlInstance(key);
				if(namePair == null)
				{
					namePair = new NamePair(key, serverName);
				}
				sqlInstances1.add(namePair);
			}
		}
		return sqlInstances1;
	}

	/**
	 * Check whether the name belongs to system database
	 * @param name name that needs to be checked
	 * @return true if it belongs to system database, else false
	 */
	public boolean isSystemDatabase(final String name)
	{
		// Case-insensitive, so "Master" counts as a system database.
		return systemDatabases.contains(name.toLowerCase());
	}
}
