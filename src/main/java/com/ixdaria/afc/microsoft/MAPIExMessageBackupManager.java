/*
 * Backs up and restores Exchange mailbox and public folder items through a native MAPI library
 * loaded with JNI. Items are addressed by backslash-separated paths. A single shared instance
 * comes from getInstance. Its constructor checks the Exchange install, loads the native library
 * once per JVM, starts the COM wrapper server and logs on a MAPI session that holds a private
 * store and a public store. Public methods turn a selection path into the native "IPM_SUBTREE" or
 * "@PR_IPM_SUBTREE_ENTRYID" form with toValidPath, then pick the store. For mailbox paths they
 * also borrow a per-user mailbox handle from an LRU cache through a ticket that is released in a
 * finally block. DAG and non-DAG versions place the store name and the user at different path
 * positions. freeInstance releases the session and the COM server and clears the singleton.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.microsoft.MAPINodes.MAPIMailNode;
import com.ixdaria.afc.microsoft.MAPINodes.MAPINode;
import com.ixdaria.afc.microsoft.MAPINodes.MAPIUserNode;
import com.ixdaria.afc.microsoft.MAPINodes.PublicFolderNode;
import com.ixdaria.afc.microsoft.MSExMessageExpt.DatabaseNotActiveExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt.MailBoxRoleNotInstalledException;
import com.ixdaria.afc.microsoft.MSExMessageExpt.UserNotContainMailboxException;
import com.ixdaria.afc.microsoft.MSExMessageExpt.UserNotFoundExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt.UserPermissionGroupException;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeNotInstalled;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeVersionNotSupportExpt;
import com.ixdaria.afc.microsoft.MSExchangePSManager$MailboxDatabaseNode;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.CacheEntry2;
import com.alrero.backup.LineCommand;
import com.alrero.backup.LruCache;
import com.alrero.backup.NamePair;
import com.alrero.backup.PlatformFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * DEBUG, NODE_DEBUG, exchangeVersions and ADMIN_GROUP_NAMES are used unqualified but are not
 * declared in this class, so they come through the implemented interface.
 */
public class MAPIExMessageBackupManager implements MAPIConstants
{
	/**
	 * Evaluated once at class load: true when the system property equals "true" in any letter
	 * case, or when the platform reports scheduler mode. The value is passed to logonSession as
	 * its isScheduled argument.
	 */
	private static boolean scheduled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || PlatformFlags.isSchedulerMode();
	
	/**
	 * Static, so the native library is loaded at most once per JVM, even across freeInstance and
	 * getInstance cycles. A failed load leaves it false, so the next construction tries again.
	 */
	private static boolean libraryLoaded = false;

	private static int stateNone = 0;
	private static int storeFolderIndexDefault = 1;
	private static int userIndexDefault = 2;
	/**
	 * The singleton is created and cleared only through the synchronized static getInstance and
	 * freeInstance.
	 */
	private static MAPIExMessageBackupManager instance = null;
	/**
	 * Name of the wrapper executable the COM server was started for. An empty string means no
	 * instance is running. It is static, so checkVersion and freeInstance see it across manager
	 * objects.
	 */
	private static String initializedVersion = "";
	/**
	 * The four version parts stay -1 until getExchangeVersion reads the installed Exchange
	 * version. getVersion and getFullVersion trigger that read lazily, the first time they see
	 * majorVersion at -1.
	 */
	private static long majorVersion = -1;
	private static long minorVersion = -1;
	private static long buildVersion = -1;
	private static long revisionVersion = -1;

	/**
	 * Native handles. A null session means no logon. Both stores are reset to null after release,
	 * and publicFolderStore also stays null when opening the public store failed in loadSession.
	 */
	private MAPIPtr mailboxStore = null;
	private MAPIPtr publicFolderStore = null;
	private MAPIPtr session = null;

	/**
	 * Open user mailbox handles keyed by user DN, with at most 10 entries. Entries pushed out by
	 * putEntry are closed in cacheUserMailbox, but only when their object reports it is not in
	 * use.
	 */
	private LruCache ptrCache = new BoundedCache(10);
	/**
	 * Filled lazily by listUsers through addMAPIUser and keyed by the uppercased user DN. While
	 * the map is empty, every getUserNodes call lists the users again.
	 */
	private HashMap <String, MAPIUserNode> userNodes = new HashMap <String, MAPIUserNode> ();
	/**
	 * Decoded user name to display name, filled by the static getDisplayName and cleared by renew.
	 */
	private HashMap <String, String> displayNameCache = new HashMap <String, String> ();
	/**
	 * Maps the original first-level folder name under a user to the folder name chosen for the
	 * restore target. Folders of a custom type that sit under a redirected standard folder then
	 * follow the same redirect.
	 */
	private HashMap <String, String> restorePathCache = new HashMap <String, String> ();
	/**
	 * Folder type to folder name in the target mailbox. It is listed once per user by
	 * getRestorePath and emptied by clearRestoreMap.
	 */
	private HashMap <String, String> folderTypePaths = new HashMap <String, String> ();
	private GeneralEvent event;
	
	private MSExchangePSManager psManager = null;
	private String userName;
	private String serverDN;
	private String exchangeVersion;
	private String localServerName;
	/**
	 * Public folder nodes split by database state. The add methods fill them and skip a node
	 * already present by equals.
	 */
	private ArrayList <PublicFolderNode> nonActivePublicFolders = new ArrayList <PublicFolderNode> ();
	private ArrayList <PublicFolderNode> activePublicFolders = new ArrayList <PublicFolderNode> ();
	private boolean registerIfMissing = false;
	private boolean runAsAdmin = false;
	private MAPIExMessageBackupManager$ComControl comControl = null;

	/**
	 * The native methods below take raw handles from MAPIPtr.getRef() and mailbox pointers from
	 * tickets. Public folder access passes the public store with an empty user DN and a mailbox
	 * pointer of 0.
	 */
	private native void setDebug(boolean debug);

	final native boolean createCOM();

	final native boolean destroyCOM();

	public native long openUserMailbox(long sessionRef, long storeRef, String sServerDN, String sUserDN);

	private native MAPIPtr logonSession(String sProfileName, boolean isScheduled);

	private native boolean releaseResources(long sessionRef);

	public native void createProfileWithIProfAdmin(String sProfileName, String sMailbox, String sServer, String sProxyServer);

	private native MAPIPtr getExchangePrivateStore(long sessionRef);

	private native MAPIPtr getExchangePublicStore(long sessionRef);

	private native void listPublicFolder(MAPINodes nodes, long sessionRef, long storeRef, String sPath, String sServer, boolean isSubFolder);

	private native void listFolder(MAPINodes nodes, long sessionRef, long storeRef, String sPath, String sUserDN, long mailboxPtr, String sServer, boolean isSubFolder);

	private native void listFolderWithProperties(MAPINodes nodes, long sessionRef, long storeRef, String sPath, String sUserDN, long mailboxPtr, String sServer, boolean isSubFolder);

	private native void listPublicFolderWithProperties(MAPINodes nodes, long sessionRef, long storeRef, String sPath, String sServer, boolean isSubFolder);

	private native void listUser(long sessionRef, long storeRef, String sServerDN);

	private native String getServerName(long sessionRef);

	private native void saveToMessage(long sessionRef, long storeRef, String sUserDN, long mailboxPtr, String sPath, int cb, byte[] lpb, String sDestPath);

	private native MAPIMailNode getMapiNode(long sessionRef, long storeRef, String sUserDN, long mailboxPtr, String sPath, int cb, byte[] lpb, String sType, String subject, boolean isFull);

	private native boolean isFolderExist(long sessionRef, long storeRef, String sUserDN, long mailboxPtr, String sPath);

	private native boolean compareEntryIDs(long sessionRef, int cb1, byte[] lpb1, int cb2, byte[] lpb2);

	private native boolean isMAPIMessageObjectExist(long sessionRef, long storeRef, String sUserDN, long mailboxPtr, String sPath, int cb, byte[] lpb, boolean isPublic);

	private native boolean closeUserMailBox(long mailboxPtr);

	public native void releaseStore(long storeRef);

	private native void createFolderWithType(long sessionRef, long storeRef, String sUserDN, long mailboxPtr, String sParentPath, String sFolderName, String sFolderType);

	private native void restoreMessageWithProperties(long sessionRef, long storeRef, String sUserDN, long mailboxPtr, String sPath, String type, int cb,
			byte[] lpb, ArrayList properties, long propertiesSize, ArrayList attachmentProperties, long attachmentPropertiesSize, String sDisplayTo, String sDisplayCC, String sDisplayBCC);

	public native void setInterrupt(boolean interrupt);

	private native String getServerDN(long sessionRef);

	private native boolean isProfileExist(String sProfileName);

	public native void deleteProfile(String sProfileName);

	private native void setPublicFolderSecurityDescriptor(long storeRef, String sPath, int cb, byte[] lpb);

	private native String getServiceVersion();

	private native boolean isInstanceReady();

	private native boolean createInstance(boolean startServer, boolean debug);

	private native void destroyInstance();

	private native long getLastModified(long sessionRef, long storeRef, String sUserDN, long mailboxPtr, String sPath, int cb, byte[] lpb, boolean isPublic);

	/**
	 * Initialisation order matters. Install checks run first, then the native library load, the
	 * COM server, creator COM setup and finally the session logon, which runs between
	 * initThreadCOM and termThreadCOM.
	 */
	private MAPIExMessageBackupManager  (String sServer, String sUserName, String sVersion, GeneralEvent event, boolean registerIfMissing, boolean runAsAdmin, MAPIExMessageBackupManager$ComControl ctrl)
		throws MSExMessageExpt, MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
	{		
		// Throws before any native work when the mailbox role registry value is empty or the
		// installed major version is not 8, 14 or 15.
		isMailBoxRoleInstalled();

		checkMAPICDO();
		localServerName = PlatformFlags.getLocalHostName();
		
		// An empty server means the local host. loadSession later compares the server with
		// localServerName to decide whether the user name needs a server prefix.
		if ("".equals(sServer))
		{
			sServer = localServerName;
		}
		
		this.event = event;
		this.userName = sUserName;
		this.exchangeVersion = sVersion;
		this.registerIfMissing = registerIfMissing;
		this.runAsAdmin = runAsAdmin;
		// A null control argument gets a default ComControl, so comControl is never null after
		// construction.
		this.comControl = (null != ctrl) ? ctrl : new MAPIExMessageBackupManager$ComControl();
		
		// Null for versions below 2007. Later code checks psManager for null and falls back to the
		// native user listing.
		psManager = createPSManager(exchangeVersion);
		
		//load native library only once in a lifetime
		if (! libraryLoaded)
		{
			try
			{
				// The library name depends on the version family and the JVM bitness, giving four
				// variants. For example, a 2010-or-above version on a 64-bit JVM loads
				// "MSMailJNI201064".
				if (MSExchangeBackupManager.isExchange2010orAboveType(exchangeVersion))
				{
					if (PlatformFlags.is64Bit)
					{
						System.loadLibrary("MSMailJNI201064");
					}
					else
					{
						System.loadLibrary("MSMailJNI201032");
					}
				}
				else
				{
					if (PlatformFlags.is64Bit)
					{
						System.loadLibrary("MSMailJNI64");
					}
					else
					{
						System.loadLibrary("MSMailJNI32");
					}
				}
				// loadDLL sits inside the same try block, so a failure there also leaves
				// libraryLoaded false.
				if (psManager != null)
				{
					psManager.loadDLL();
				}
				libraryLoaded = true;
			}
			catch (SecurityException ex)
			{
				// Both load failures are rethrown as UnableToLoadLibrary with the original error
				// kept as the cause.
				throw new VSSDatabaseExpt.UnableToLoadLibrary("[MAPICaller] SecurityException", ex);
			}
			catch (UnsatisfiedLinkError ex)
			{
				throw new VSSDatabaseExpt.UnableToLoadLibrary("[MAPICaller] UnsatisfiedLinkError", ex);
			}
		}
		
		if (! libraryLoaded)
		{
			throw new VSSDatabaseExpt.UnableToLoadLibrary();
		}
		
		// The COM server must be running before the creator thread registers with it through
		// comControl.
		initCOMServer(exchangeVersion, registerIfMissing, runAsAdmin);
		comControl.initCreatorCOM(this);
		
		// The finally block ends thread COM even when checkUserGroups or the logon throws, so the
		// calling thread is not left initialised.
		initThreadCOM();
		try
		{
			// initialize session
			initUserSession(sServer);
		}
		finally
		{
			termThreadCOM();
		}
	}
	
	/**
	 * Returns a PowerShell manager for versions of 2007 or above and null otherwise. It may throw
	 * when .NET or PowerShell are missing or incompatible.
	 */
	private static MSExchangePSManager createPSManager(String version) 
		throws MSExchangeExpt.DotNetFrameworkNotInstalledException, MSExchangeExpt.PowerShellNotCompatibleException 
	{
		MSExchangePSManager ret = null;
		if (MSExchangeBackupManager.isExchange2007orAboveType(version))
		{
			ret = MSExchangePSManager.getInstance("Microsoft Exchange Mail (MAPI)", version);
		}
		return ret;
	}
	
	/**
	 * Applies only while a COM instance is running. The requested version must map to the same
	 * wrapper executable as initializedVersion. An empty request is replaced by the installed
	 * version, so "14" and "15" both map to "MAPIWrapper2010.exe" and pass together, while a
	 * family that maps to "MAPIWrapper.exe" throws.
	 */
	private void checkVersion(String sExchangeVersion)
		throws MSExMessageExpt, MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		if (initializedVersion != null && ! "".equals(initializedVersion))
		{
			if (sExchangeVersion == null || "".equals(sExchangeVersion))
			{
				sExchangeVersion = MAPIExMessageBackupManager.getVersion();
			}
		
			if (! StringUtil.isEqual(initializedVersion, getWrapperExecutable(sExchangeVersion)))
			{	
				throw new MSExMessageExpt("MAPI Wrapper already initialized with " + initializedVersion + " which does not match your version");
			}			
		}		
	}
	
	/**
	 * Returns right after checkVersion when an instance already runs, so only the first manager
	 * starts the server. initializedVersion is set only after isInstanceReady succeeds. Any
	 * MSExMessageExpt on the way destroys the half-created instance and leaves initializedVersion
	 * empty.
	 */
	private synchronized void initCOMServer(String sExchangeVersion, boolean registerIfMissing, boolean runAsAdmin) 
		throws MSExMessageExpt, MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt 
	{
		if (DEBUG) System.out.println(LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][initialCOMServer]");
		
		checkVersion(sExchangeVersion);
		
		if (initializedVersion != null && ! "".equals(initializedVersion))
		{
			return;
		}
		setDebug(DEBUG);
		
		logDebug("[MAPIExMessageBackupManager.initialCOMServer]");
		
		if(createInstance(true, DEBUG))
		{
			try
			{
				String sVersion = getWrapperExecutable(sExchangeVersion);
				
				String errorMsg = null;

				// errorMsg encodes three outcomes. Null means the server is registered. "" means
				// it is not registered and registration was not allowed. Non-empty text is the
				// error from the registration attempt.
				if (! isComServerRegistered(sVersion))
				{
					errorMsg = "";
					if (registerIfMissing)
					{
						errorMsg = regMAPIComServer(runAsAdmin, sVersion);
					}
				}

				// Both non-null outcomes throw. The message gets the error text in brackets only
				// when there is some, for example " Unable to create library instance  [Fail to
				// register instance MAPIWrapper.exe]".
				if (errorMsg != null)
				{
					String msg = " Unable to create library instance ";
					if (! "".equals(errorMsg))
					{
						msg += " [" + errorMsg + "]";
					}
					throw new MSExMessageExpt(msg);
				}            	 
				if (! isInstanceReady())
				{
					logDebug("[MAPIExMessageBackupManager.initialCOMServer]");
					throw new MSExMessageExpt("Initialize MAPI instance fail");	 
				}
				// Set last, so an exception above leaves the static field empty and the next
				// construction tries the whole startup again.
				initializedVersion = sVersion;	            
			}
			catch (MSExMessageExpt ex)
			{
				destroyInstance();
				throw ex;
			}
		}
		else
		{
			throw new MSExMessageExpt("Create MAPI instance fail");
		}
	}	
	
	/**
	 * Must bracket every block of native calls made on a thread. Here the constructor, renew and
	 * freeInstance do this around their own calls.
	 */
	public void initThreadCOM()
	{
		comControl.initThreadCOM(this);	
	}
	
	public void termThreadCOM()
	{
		comControl.termThreadCOM(this);	
	}
	
	/**
	 * Creates a MAPI profile when none exists, logs on once and then opens any missing store. When
	 * a session already exists, only the store checks at the end run. Any MSExMessageExpt after
	 * this call created a profile deletes that profile again, so the next attempt starts from
	 * scratch.
	 */
	private synchronized void loadSession(String sProfileName, String sServer) 
		throws MSExMessageExpt 
	{
		if (DEBUG)
		{
			System.out.println(LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][loadSession] "
					+ "Load Session - "
					+ "sProfileName: " + sProfileName + ";"
					+ " sServer: " + sServer);
		}

		if (session == null)
		{
			boolean isProfileCreated = false;

			try
			{
				if (DEBUG){
					System.out.println(LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][loadSession] Logon Session");
				}
				// check whether the profile exists
				// if not exists, create one.
				if (DEBUG)
				{
					System.out.println(LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][isProfileExist] " + sProfileName);
				}
				if (! isProfileExist(sProfileName))
				{
					try
					{
						if (psManager != null)
						{
							String sUserName = userName;
							// A remote server prefixes the account, so server "EX2" and user
							// "backup" are looked up as "EX2\\backup".
							if (!sServer.equals(localServerName))
							{
								sUserName = sServer + "\\" + userName;
							}
							if (DEBUG)
							{
								System.out.println(LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][getUserMailBox] " + sUserName);
							}
			 

						    MAPIUserNode user = psManager.getUserMailBox(sUserName);
						    
						    // A missing user node or an empty DN means the account has no mailbox.
						    // This exception is rethrown unchanged by the catch below rather than
						    // replaced by the generic profile error.
						    if(user == null || "".equals(user.getUserDN()))
						    {
						    	throw new UserNotContainMailboxException(sUserName);
						    }
							String sUserDN = user.getUserDN();
							String sServerDN = user.getServerName();
	
							// An empty server name from PowerShell falls back to the requested
							// server.
							if ("".equals(sServerDN)) 
							{
								sServerDN = sServer;
							}
	
							String sProxyServer = "";
							//add support from exchange 2013
							if (MSExchangeBackupManager.isExchange2013orAboveType(exchangeVersion))
							{
								sProxyServer = localServerName + "." + sServerDN;
								sServerDN = localServerName;
							}							

							if (DEBUG)
							{
								System.out.println(LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][createProfileWithIProfAdmin] "
										+ "UserPrincipalNameSuffixes =" + sServerDN 
										+ " mailbox = " + sUserDN  
										+ "ProxyServer = " + sProxyServer);
							}
							
							// Six attempts in turn: the mailbox DN and then the plain user name,
							// each with the server DN, the requested server and the local host.
							// Any partially created profile is deleted between attempts. An
							// exception from the sixth attempt propagates to the enclosing catch.
							try
							{
								createProfileWithIProfAdmin(sProfileName, sUserDN, sServerDN, sProxyServer);
							}
							catch (Exception ex)
							{
								if (isProfileExist(sProfileName))
								{
									deleteProfile(sProfileName);
								}
								try
								{
									createProfileWithIProfAdmin(sProfileName, sUserDN, sServer, sProxyServer);
								}
								catch (Exception ex1)
								{
									if (isProfileExist(sProfileName))
									{
										deleteProfile(sProfileName);
									}
									try
									{
										createProfileWithIProfAdmin(sProfileName, sUserDN, localServerName, sProxyServer);
									}
									catch (Exception ex2)
									{
										if (isProfileExist(sProfileName))
										{
											deleteProfile(sProfileName);
										}
										try
										{
											createProfileWithIProfAdmin(sProfileName, userName, sServerDN, sProxyServer);
										}
										catch (Exception ex3)
										{
											if (isProfileExist(sProfileName))
											{
												deleteProfile(sProfileName);
											}
											try
											{
												createProfileWithIProfAdmin(sProfileName, userName, sServer, sProxyServer);
											}
											catch (Exception ex4)
											{
												if (isProfileExist(sProfileName))
												{
													deleteProfile(sProfileName);
												}
												createProfileWithIProfAdmin(sProfileName, userName, localServerName, sProxyServer);										
											}
										}
									}
								}
							}
						}
						else
						{
							// Without a PowerShell manager, one attempt is made with the plain
							// user name and the requested server and no proxy.
							createProfileWithIProfAdmin(sProfileName, userName, sServer, "");
						}
						isProfileCreated = true;
					}
					catch (MSExMessageExpt mex)
					{
						if (DEBUG) mex.printStackTrace();
						if (mex instanceof UserNotContainMailboxException)
						{
							throw mex;
						}
						if (isProfileExist(sProfileName))
						{
							deleteProfile(sProfileName);
						}
						throw new MSExMessageExpt("Setup cannot create the MAPI profile required for Exchange mail level backup.");
					}
				}
				// Logs on with the profile, which now exists. The server DN is read from the new
				// session for later mailbox opens.
				session = logonSession(sProfileName, scheduled);
				serverDN = getServerDN(session.getRef());
				
				// In DAG mode the session reports the server actually serving it, and
				// localServerName is replaced with that name for listing and upload paths.
				if (isDAGType())
				{
					localServerName = getServerName(session.getRef());
				}	
				if (DEBUG)
				{
					System.out.println(LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][loadSession]"
							+ " ServerDN:" + serverDN + " Local Host" + localServerName);
				}
				// release message info store
				if (mailboxStore != null)
				{
					if (DEBUG)
					{
						System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][loadSession] Close All Cached User Mailbox");
					}
					this.closeAllCachedUserMailbox();
					if (DEBUG)
					{
						System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][loadSession] Release Mailbox Store");
					}
					releaseStore(mailboxStore.getRef());
					mailboxStore = null;
				}
				if (publicFolderStore != null)
				{
					if (DEBUG)
					{
						System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][loadSession] Release Public Folder Store");
					}
					releaseStore(publicFolderStore.getRef());
					publicFolderStore = null;
				}
			}
			catch (MSExMessageExpt mex1)
			{
				if (isProfileCreated)
				{
					deleteProfile(sProfileName);
				}
				throw mex1;
			}
		}

		// Runs on every call, whether or not a new session was made, so a store released elsewhere
		// is reopened.
		if (mailboxStore == null)
		{
			if (DEBUG)
			{
				System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][loadSession] Load Mailbox Store");
			}
			// get mailbox store of a user
			mailboxStore = getExchangePrivateStore(session.getRef());			
			if (DEBUG){
				System.out.println(LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][loadSession] List All User Mailboxes");
			} 
		}

		if (publicFolderStore == null)
		{
			if (DEBUG)
			{
				System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][loadSession] Load Public Folder Store");
			}
			// get Public Folder store.
			try
			{
				publicFolderStore = getExchangePublicStore(session.getRef());
			}
			catch (Exception ex)
			{
				if (DEBUG) ex.printStackTrace();
				//failed to load public folder in this case, proceed
			}
		}
	}

	/**
	 * Sets the native interrupt flag to true. Nothing in this class sets it back to false.
	 */
	public synchronized void setInterrupt()
	{
		setInterrupt(true);
	}
	
	// setup Session to get User Nodes
	private synchronized void initUserSession(String sServer) 
		throws MSExMessageExpt
	{
		// check group permission of the user
		checkUserGroups(sServer, this.userName, exchangeVersion);

		// One profile per account name, for example "Online Backup Manager backup", so later runs
		// for the same user find and reuse it.
		String sProfileName = "Online Backup Manager " + this.userName;
		loadSession(sProfileName, sServer);
	}    

	// release resources
	private synchronized void releaseSession()
	{
		if (psManager != null)
		{
			psManager.reset();
		}
		
		if (DEBUG)
		{
			System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][releaseSession] Close ALL cached User Mailbox");
		}
		this.closeAllCachedUserMailbox();
		if (mailboxStore != null)
		{
			if (DEBUG)
			{
				System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][releaseSession] Release Mailbox Store");
			}
			releaseStore(mailboxStore.getRef());
			mailboxStore = null;
		}
		if (publicFolderStore != null)
		{
			if (DEBUG)
			{
				System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][releaseSession] Release Public Folder Store");
			}
			releaseStore(publicFolderStore.getRef());
			publicFolderStore = null;
		}
		if (session != null)
		{
			if (DEBUG)
				System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][releaseSession] Release Session");
			releaseResources(session.getRef());
			session = null;
		}
	}

	//with messageID
	private void saveMessage(String sPath, PT_BINARY  messageID, String sDestPath)
		throws MSExMessageExpt 
	{

		String[] sPathEle = StringUtil.split(sPath, "\\");
		//check store type
		if (sPathEle.length > this.getStoreFolderIndex(exchangeVersion)) 
		{
			String sStore = sPathEle[this.getStoreFolderIndex(exchangeVersion)];

			//Public Folder
			if (getPublicFolderStoreName(exchangeVersion).equals(sStore)) 
			{

				saveToMessage(this.session.getRef(),
						this.publicFolderStore.getRef(), 
						"", 
						0, 
						toValidPath(sPath),
						messageID.getCB(),
						messageID.getLPB(),
						sDestPath);
			}
			else 
			{

				//Private Folder
				int userIndex = this.getUserIndex(exchangeVersion);	

				if (sPathEle.length > userIndex)
				{

					String sDecodedUser = new String(BackupSetActions.urlDecode(sPathEle[userIndex]));

					if (DEBUG) System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][saveToMessage] "
							+ "Session=" + this.session.getRef()
							+ " MDB=" + this.mailboxStore.getRef()
							+ " DecodedUser=" + sDecodedUser
							+ " Path=" + sPath
							+ " DestPath=" + sDestPath
							+ " sLocalHost" + this.localServerName);

					MAPIExMessageBackupManager$PtrTicket mailboxTicket = this.getUserMailboxTicket(sDecodedUser);
					try
					{
						saveToMessage(this.session.getRef(),
								this.mailboxStore.getRef(),
								sDecodedUser,
								mailboxTicket.getPtr(),
								toValidPath(sPath),
								messageID.getCB(),
								messageID.getLPB(),
								sDestPath);
					}
					finally
					{
						mailboxTicket.release();
					}
				}
				else 
				{
					throw new MSExMessageExpt("[MAPIExMessageBackupManager] invalid path syntax");
				}
			}	

		}
		else 
		{
			throw new MSExMessageExpt("[MAPIExMessageBackupManager] invalid path syntax");
		}
	}

	//save to Message
	//return path of file that message save to 
	public String saveToMessage(String sPath, String sMessageID, String sDestPath, String sFileName) 
		throws MSExMessageExpt 
	{
		PT_BINARY  messageID = new PT_BINARY(sMessageID);
		String sFilePath = sDestPath + "\\" + sFileName + ".msg";
		saveMessage(sPath, messageID, sFilePath);

		return sFilePath;

	}
	
	//restore folder
	public synchronized void restoreMessage(
			String path,
			String type,
			String content)
		throws Exception
	{
		restoreMessage(
				path, 
				type, 
				"", 
				"", 
				"", 
				content);
	}

	/**
	 * mailProperties is parsed into message and attachment property lists. CC and BCC come from
	 * that parse, while To comes from the displayTo argument. A session ref of 0 makes the method
	 * return without doing anything.
	 */
	public synchronized void restoreMessage(
			String path,
			String type,
			String reserved,
			String displayTo,
			String mailProperties,
			String content)
		throws Exception
	{
		if (DEBUG)
			System.out.println("[restoreMessage] Start");
		long lsession = this.session.getRef();
		String sPath = path;

		MAPIMailNode mapiNode = new MAPIMailNode();
		mapiNode.parsePropertiesString(mailProperties);

		ArrayList <MAPIProperty> properties = mapiNode.getProperties();
		long lSizeProperties = properties.size();

		ArrayList <Attachment> attachmentProperties = mapiNode.getAttachmentProperties();
		long lSizeaAttachmentProperties = attachmentProperties.size();
		String sDisplayTo = displayTo;
		String sDisplayCC = mapiNode.getCC();
		String sDisplayBCC = mapiNode.getBCC();
		PT_BINARY messageContent = new PT_BINARY(content);

		if (DEBUG){
			System.out.println("sDisplayTo: " + sDisplayTo + "sDisplayCC: " + sDisplayCC + "sDisplayBCC: " + sDisplayBCC);
			System.out.println("lsession: " + lsession);
		}

		if (lsession != 0)
		{
			// A missing target folder is created first, together with any missing ancestors. The
			// leaf folder gets type "IPF.Note".
			String sValidPath = toValidPath(path);
			if (!isFolderExist(path))
			{
				mkdirs(path, "IPF.Note");
			}

			// The translated prefix selects the store. "IPM_SUBTREE" means the public store.
			// "@PR_IPM_SUBTREE_ENTRYID" means the user mailbox. A path that was not translated,
			// because it was too short, ends up in the exception at the end.
			if (sValidPath.startsWith("IPM_SUBTREE"))
			{
				restoreMessageWithProperties(lsession, 
						publicFolderStore.getRef(), 
						"", 
						0, 
						sValidPath,
						type,
						messageContent.getCB(),
						messageContent.getLPB(),
						properties,
						lSizeProperties, 
						attachmentProperties, 
						lSizeaAttachmentProperties,
						sDisplayTo,
						sDisplayCC,
						sDisplayBCC
						);
			}// check storeType is Private folder
			else if (sValidPath.startsWith("@PR_IPM_SUBTREE_ENTRYID"))
			{
				int iUserIndex = this.getUserIndex(exchangeVersion);
				String[] sPathEle = StringUtil.split(sPath, "\\");
				// A path without a user element returns quietly instead of throwing.
				if (sPathEle.length <= iUserIndex)
				{
					return;
				}
				String sDecodedUser = new String(BackupSetActions.urlDecode(sPathEle[iUserIndex]));

				// Used only in the error text: the database element in DAG mode, or the server
				// element otherwise.
				String sPath1stLevel = "";
				if (this.isDAGType())
				{
					sPath1stLevel = sPathEle[MSExchangePSManager.dagLevel];
				}
				else
				{
					sPath1stLevel = sPathEle[0];
				}
				
				// Throws before any mailbox is opened when the decoded user is not among the
				// listed user nodes.
				if (!isUserExist(sDecodedUser))
				{
					String sMsg = sDecodedUser +  "(" + sPath1stLevel + ")";
					throw new MSExMessageExpt.UserNotFoundExpt(sMsg);
				}
				MAPIExMessageBackupManager$PtrTicket userMailTicket = getUserMailboxTicket(sDecodedUser);
				try
				{
					long lMailBoxPtr = userMailTicket.getPtr();
					if (DEBUG)
					{
						System.out.println("User: " + sDecodedUser + " lMailBoxPtr " + lMailBoxPtr + " mdbPtr.getRef()" + this.mailboxStore.getRef() + " " + sValidPath + " " + type);
						System.out.println("Properties Size: " +lSizeProperties);
						for (MAPIProperty nextProperty:properties)
						{
							System.out.println("tag: " + nextProperty.getTagGUID());
							for (String nextValue:nextProperty.getValues())
							{
								System.out.println("Value: " + nextValue);
							}
						}
						System.out.println("Attachment Properties Size: " +lSizeaAttachmentProperties);
						for (Attachment nextAttachment:attachmentProperties) 
						{
							ArrayList <MAPIProperty> attachmentProperty = nextAttachment.getProperties();
							for (MAPIProperty nextProperty:attachmentProperty)
							{
								System.out.println("tag: " + nextProperty.getTagGUID());
								for (String nextValue:nextProperty.getValues())
								{
									System.out.println("Value: " + nextValue);
								}
							}
						}
					}
					restoreMessageWithProperties(lsession, 
							mailboxStore.getRef(),
							sDecodedUser, 
							lMailBoxPtr, 
							sValidPath,
							type,
							messageContent.getCB(),
							messageContent.getLPB(),
							properties,
							lSizeProperties,
							attachmentProperties,
							lSizeaAttachmentProperties,
							sDisplayTo,
							sDisplayCC,
							sDisplayBCC
							);
				}
				finally
				{
					userMailTicket.release();
				}				
			}
			else 
			{
				throw new Exception(" Cannot create " +sValidPath);
			}
		}
	}

	private String toValidPath(String sPath)
	{

		String[] sPathEle = StringUtil.split(sPath, "\\");

		String sValidPath = sPath;

		//check store type
		int iPathLenth = sPathEle.length;
		if (iPathLenth > this.getStoreFolderIndex(exchangeVersion))
		{
			String sStore = sPathEle[this.getStoreFolderIndex(exchangeVersion)];

			//Public Folder
			if (getPublicFolderStoreName(exchangeVersion).equals(sStore))
			{
				sValidPath = "IPM_SUBTREE";
				for (int i = this.getStoreFolderIndex(exchangeVersion) + 1; i < iPathLenth; i++)
				{
					sValidPath += "\\" +  sPathEle[i];
				}
			}
			else
			{

				//Private Folder
				int userIndex = this.getUserIndex(exchangeVersion);
				if (iPathLenth >userIndex)
				{
					sValidPath = "@PR_IPM_SUBTREE_ENTRYID";
					for (int i = this.getUserIndex(exchangeVersion) + 1; i < iPathLenth; i++)
					{
						sValidPath += "\\" +  sPathEle[i];
					}
				}
			}
		}

		return sValidPath;
	}

	/**
	 * Same store dispatch as saveMessage. The last native argument is true for the public store
	 * and false for a mailbox, whose handle is borrowed through a ticket.
	 */
	public boolean isMessageExist(String sPath, String  sMessageID)
	{
		String[] sPathEle = StringUtil.split(sPath, "\\");
		PT_BINARY  messageID = new PT_BINARY(sMessageID);

		String sValidPath = toValidPath(sPath);

		//check resource type
		String sResType = sPathEle[this.getStoreFolderIndex(exchangeVersion)];

		if (this.getPublicFolderStoreName(exchangeVersion).equals(sResType))
		{
			return isMAPIMessageObjectExist(this.session.getRef(), 
					this.publicFolderStore.getRef(), 
					"", 
					0, 
					sValidPath, 
					messageID.getCB(), 
					messageID.getLPB(), 
					true);
		}

		int iUserIndex = this.getUserIndex(exchangeVersion);
		//Private Folder
		String sMailbox = new String(BackupSetActions.urlDecode(sPathEle[iUserIndex]));

		boolean isExist = false;

		MAPIExMessageBackupManager$PtrTicket mailboxTicket = getUserMailboxTicket(sMailbox);
		
		try
		{
			isExist = isMAPIMessageObjectExist(this.session.getRef(), 
					this.mailboxStore.getRef(), 
					sMailbox, 
					mailboxTicket.getPtr(), 
					sValidPath, 
					messageID.getCB(), 
					messageID.getLPB(), 
					false);
		}
		finally
		{
			mailboxTicket.release();
		}
		return isExist;
	}

	/**
	 * A MAPINodes without a BlockDB makes listNodes call the plain native listing.
	 */
	public synchronized MAPINodes list(String sPath)
		throws Exception 
	{
		MAPINodes nodes = new MAPINodes(this);
		
		return listNodes(sPath, nodes);	
	}
	
	/**
	 * A MAPINodes carrying a BlockDB and a backup setting makes listNodes call the
	 * "WithProperties" native variants.
	 */
	public synchronized MAPINodes listBDB(String sPath, BlockDB bdb, MAPIExMessageBackupManager$BackupSetting setting)
	throws Exception 
	{
		MAPINodes nodes = new MAPINodes(bdb, setting, this);
		
		return listNodes(sPath, nodes);		
	}
	
	/**
	 * Non-DAG levels: "" gives the local host as one SERVER_TYPE node in upper case, one element
	 * gives the store type nodes, and deeper paths list folders. DAG paths go to listDAGNodes.
	 */
	private MAPINodes listNodes(String sPath, MAPINodes nodes)
		throws Exception
	{
		if (DEBUG)
		{
			System.out.println("List: " + sPath);
			System.out.println("Public Store ptr " + publicFolderStore);
			System.out.println("Private Store ptr " + mailboxStore);			
		}
		if (isDAGType())
		{
			return listDAGNodes(sPath, nodes);
		}		
		else
		{
			//load servers
			if (sPath.equals(""))
			{
				nodes.addMAPINode(localServerName.toUpperCase(), localServerName.toUpperCase(), "SERVER_TYPE", localServerName.toUpperCase(), true);
			}
			else
			{
				String[] sPathEle = StringUtil.split(sPath, "\\");
				//load resource type {public / private}
				if (sPathEle.length == 1)
				{
					nodes.addMAPITypeNode(sPathEle[0], true);
				}
				else
				{
					if (sPathEle.length > this.storeFolderIndexDefault)
					{
	
						String sServerName = sPathEle[0];
						String sResStoreType = sPathEle[this.storeFolderIndexDefault];
	
						// check resource is Public Folder
						if (sResStoreType.equals("Public Folder Store"))
						{
							// check Public Folder is Load
							if (publicFolderStore != null && publicFolderStore.getRef() != 0)
							{
								String sValidPath = toValidPath(sPath);
									
								if (DEBUG)
								{
									System.out.println("sValidPath: " + sValidPath);
								}
								if (nodes.isContainBDB())
								{
									listPublicFolderWithProperties(nodes, this.session.getRef(), this.publicFolderStore.getRef(), sValidPath, sServerName, (sPathEle.length != 3));
								}
								else
								{
									listPublicFolder(nodes, this.session.getRef(), this.publicFolderStore.getRef(), sValidPath, sServerName, (sPathEle.length != 3));
								}
							} 
							else
							{
								// Without a loaded public store, only debug runs throw. Otherwise
								// an empty node list is returned.
								if (DEBUG)
								{
									throw new Exception("Cannot Load " + sPath);
								}
							}
						}
						else if (sResStoreType.equals("Mailbox Store"))
						//load resource type {Private Folder}
						{
							//if folderList contain 2, load Users
							if (sPathEle.length == this.userIndexDefault)
							{
								// get Nodes from Users
								HashMap <String, MAPIUserNode> userNodes = getUserNodes();
								for (MAPIUserNode userNode:userNodes.values())
								{
									nodes.addMAPIUserNode(userNode);
								}
							}
							else
							{
								String sMailbox = new String(BackupSetActions.urlDecode(sPathEle[this.userIndexDefault]));
	
								MAPIExMessageBackupManager$PtrTicket ticket = getUserMailboxTicket(sMailbox);
								try
								{
									String sValidPath = toValidPath(sPath);
									
									if (DEBUG)
									{
										System.out.println("sValidPath: " + sValidPath);
									}
									if (nodes.isContainBDB())
									{
										listFolderWithProperties(nodes, this.session.getRef(), this.mailboxStore.getRef(), sValidPath, sMailbox, ticket.getPtr(), sServerName, (sPathEle.length != 4));
									}
									else
									{
										listFolder(nodes, this.session.getRef(), this.mailboxStore.getRef(), sValidPath, sMailbox, ticket.getPtr(), sServerName, (sPathEle.length != 4));								
									}
								}
								finally
								{
									ticket.release();
								}
							}
	
						}
					}
				}
			}
		}
		return nodes;
	}

	// check folder existed or not
	public boolean isFolderExist(String sPath)
	{

		if (sPath == null)
		{// nothing to check for a null path
			return true;
		}

		if (isDAGType())
		{
			return isFolderExist_DAG(sPath);
		}
		
		String[] sPathEle = StringUtil.split(sPath, "\\");
		if (sPathEle.length <= this.getStoreFolderIndex(exchangeVersion) + 1)
		{
			return true;
		}
		
		String sExchangeServerName = sPathEle[0];
		
		//check server
		if (this.localServerName.equalsIgnoreCase(sExchangeServerName) || getServerName(this.session.getRef()).equalsIgnoreCase(sExchangeServerName))
		{
			//check resource
			String sResType = sPathEle[this.getStoreFolderIndex(exchangeVersion)];
			if (this.getPublicFolderStoreName(exchangeVersion).equals(sResType))
			{
				//check protocol type
				String sValidPath = toValidPath(sPath);
				return isFolderExist(this.session.getRef(), 
						this.publicFolderStore.getRef(), 
						"", 
						0, 
						sValidPath);
			}
			//Private Store
			int userIndex = this.getUserIndex(exchangeVersion);
			if (sPathEle.length > userIndex)
			{
				//check user
				String sUser = new String(BackupSetActions.urlDecode(sPathEle[userIndex]));
				if (sPathEle.length == userIndex + 1)
				{
					if (!isUserExist(sUser))
					{
						throw new MSExMessageExpt.UserNotFoundExpt(sUser + "(" + sPathEle[0] + ")");
					}
				}
				else
				{
					String sValidPath = toValidPath(sPath);
					MAPIExMessageBackupManager$PtrTicket mailboxTicket = getUserMailboxTicket(sUser);
					try
					{
						return isFolderExist(this.session.getRef(), 
								this.mailboxStore.getRef(),
								sUser, 
								mailboxTicket.getPtr(), 
								sValidPath);
					}
					finally
					{
						mailboxTicket.release();
					}
				}
			}
		}
		else
		{
			throw new MSExMessageExpt.ServerNotFoundExpt("Server \"" + sExchangeServerName + "\" not found ");
		}
		return true;
	}

	/**
	 * Colons become underscores, and a leading "\\\\" network prefix becomes a "__" folder. The
	 * result is joined to folderLocation with one separator, so on Windows "D:\\restore" and
	 * "\\\\host\\share\\f" give "D:\\restore\\__\\host\\share\\f".
	 */
	public static String translatePath(String folderLocation, String fileName)
	{
		String newName;

		newName = StringUtil.replace(fileName, ":", "_");
		if (newName.startsWith("\\\\"))
		{
			newName = "__" + File.separator + newName.substring(2);
		}
		if (!folderLocation.endsWith(File.separator))
		{
			newName = folderLocation + File.separator + newName;
		}
		else
		{
			newName = folderLocation + newName;
		}
		return newName;
	}
	
	//check userNode exist
	public boolean isUserExist(String sUser)
	{
		HashMap <String, MAPIUserNode> userNodes = getUserNodes();
		return userNodes.containsKey(sUser);
	}

	//load User Nodes
	public synchronized void listUsers()
	{
		if (this.psManager != null)
		{
			if (DEBUG)
			{
				System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][listUsers] List Users by Powershell");
			}

			ArrayList <MSExchangePSManager$MailboxDatabaseNode> nodes = this.psManager.listMailboxDatabases("");
			for(MSExchangePSManager$MailboxDatabaseNode node : nodes)
			{
				if (isDAGType())
				{
					psManager.loadMailbox(this, node.getName());
				}
				else
				{
					if (node.isActive())
					{
						psManager.loadMailbox(this, node.getName());
					}
				}
			}

		}
		else
		{
			if (DEBUG)
			{
				System.out.println( LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][listUsers] List Users by mapi");
			}
			this.listUser(this.session.getRef(), this.mailboxStore.getRef(), this.serverDN);
		}
	}
	
	/**
	 * Uses the local server and empty email addresses and owner database.
	 */
	public void addMAPIUser(String szUserDN,  String szDisplayName,  String guid)
	{
		addMAPIUser(localServerName, szUserDN,  szDisplayName, guid,  "",  "");
	}

	public void addMAPIUser(String szServer, String szUserDN,  String szDisplayName, String guid, String emailAddresses, String ownerDatabase)
	{
		
		// A guid ending in a braced five-part hyphenated group, such as "x{a1-b2-c3-d4-e5}", is
		// skipped before anything else.
		if (guid.matches(".*\\{[0-9A-Za-z]+\\-[0-9A-Za-z]+\\-[0-9A-Za-z]+\\-[0-9A-Za-z]+\\-[0-9A-Za-z]+\\}"))
		{
			return;
		}
		
		if (DEBUG)
		{
			System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][addMAPIUser] sUserDN = " + szUserDN + " Display Name = " + szDisplayName);
		}
		
		// Uppercasing makes the DN the map key and the configuration check independent of case. A
		// DN already present is ignored, so the first registration wins.
		szUserDN = szUserDN.toUpperCase();
		
		//exclude configuration mailboxes
		if (szUserDN.indexOf("CN=CONFIGURATION") == -1)
		{
			if (!this.userNodes.containsKey(szUserDN))
			{
				szServer = szServer.toUpperCase();
				
				String szPath = szUserDN;
				
				// The node path is what the user picks in a selection. In DAG mode it is the
				// database selection path plus the encoded DN. Otherwise it is the upload path,
				// for example "SRV\\Mailbox Store\\<encoded DN>".
				if (isDAGType())
				{
					szPath = psManager.getSelectionPath(ownerDatabase) + "\\" + BackupSetActions.urlEncode(szUserDN);
				}
				else
				{
					szPath = getUploadPath("@PR_IPM_SUBTREE_ENTRYID", szServer, szUserDN);
				}
				MAPIUserNode node = new MAPIUserNode(szServer.toUpperCase(),  szPath, "USER_TYPE", szUserDN, szDisplayName, emailAddresses, ownerDatabase);
				
				this.userNodes.put(szUserDN, node);
			}
		}
	}

	/**
	 * Builds a new node list on each call from the lazily loaded user map.
	 */
	public synchronized com.ixdaria.afc.microsoft.MAPINodes  getAllUsers()
	{
		HashMap <String, MAPIUserNode> userNodes = getUserNodes();
		MAPINodes  users = new MAPINodes(this);
		for (MAPIUserNode user:userNodes.values())
		{
			users.addMAPIUserNode(user);
		}
		return users;
	}
	
	/**
	 * On a cache hit the existing handle object is reused. On a miss the mailbox is opened. When
	 * that open throws MSExMessageExpt, one idle cached mailbox is closed and the open is retried
	 * once. A pointer still at -1 after that throws UserNotFoundExpt. For an empty DN nothing is
	 * opened and the ticket wraps a null object. Callers release every ticket in a finally block.
	 */
	private synchronized MAPIExMessageBackupManager$PtrTicket getUserMailboxTicket(String sUserDN)
	{
		if (DEBUG)
		{
			System.out.println(LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][getUserMailboxPtrTicket]"
					+ " Get ticket for User Mailbox - "
					+ "sServerDN: " + (this.serverDN != null ? this.serverDN : "null") + "; "
					+ "sUserDN: " + (sUserDN != null ? sUserDN : "null"));
		}

		MAPIExMessageBackupManager$PtrObject ptrObj = null;
		
		if (! "".equals(sUserDN))
		{
			Object obj = this.ptrCache.get(sUserDN);  

			boolean isNew = (obj == null);

			if (isNew)
			{
				long lMailBoxPtr = -1;
				
				try
				{
					if (DEBUG)
					{
						System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][getUserMailboxPtrTicket]"
								+ " 1st try to open User Mailbox (" + sUserDN + ")");
					}
					lMailBoxPtr = openUserMailbox(this.session.getRef(), this.mailboxStore.getRef(), this.serverDN, sUserDN);
				}
				catch (MSExMessageExpt ex)
				{
					if (DEBUG)
					{
						ex.printStackTrace();
						System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][getUserMailboxPtrTicket]"
								+ " Cannot open User Mailbox (" + sUserDN + ") in 1st try,"
								+ " attempt to close one not-in-use user mailbox and try again.");
					}
					
					// close one not-in-use user mailbox, so that there is rooms for opening the new user mailbox below
					closeCachedUserMailboxes(1);
					
					if (DEBUG)
					{
						System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][getUserMailboxPtrTicket]"
								+ " 2nd try to open User Mailbox (" + sUserDN + ")");
					}
					
					try
					{
						lMailBoxPtr = openUserMailbox(this.session.getRef(), this.mailboxStore.getRef(), this.serverDN, sUserDN);
					}
					catch (MSExMessageExpt e2) 
					{
						if (DEBUG) e2.printStackTrace();
					}
				}
				
				if (lMailBoxPtr == -1) 
				{
					if (DEBUG)
					{
						System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][getUserMailboxPtrTicket]"
								+ " Cannot open User Mailbox (" + sUserDN + ")");
					}
					throw new MSExMessageExpt.UserNotFoundExpt(sUserDN);
				}
				else
				{
					// The new handle is cached at once, which can push out an older entry that
					// cacheUserMailbox then closes.
					ptrObj = new MAPIExMessageBackupManager$PtrObject(this, lMailBoxPtr);
					this.cacheUserMailbox(sUserDN, ptrObj);
				}
			}
			else
			{  
				ptrObj = (MAPIExMessageBackupManager$PtrObject) obj;

				if (DEBUG)
				{
					System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][getUserMailboxPtrTicket]"
							+ " User Mailbox (" + sUserDN + ") Ptr Object found in cache - "
							+ "Ptr: " + ptrObj.getPtr());
				}
			}
		}
		
		MAPIExMessageBackupManager$PtrTicket ticket = new MAPIExMessageBackupManager$PtrTicket(this, ptrObj);

		if (DEBUG)
		{
			System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][getUserMailboxPtrTicket]"
					+ " Return ticket (ID: " + ticket.ticketId + ") for User Mailbox (" + sUserDN + ").");
		}

		return ticket;
	}

	/**
	 * putEntry returns the entry pushed out, if any. An idle entry of another user is closed,
	 * which ends the loop. A pushed-out entry that is in use is reinserted and the next pushed-out
	 * entry is examined. When the pushed-out entry is the one just inserted, the loop first waits
	 * one second. The loop ends only when nothing is pushed out or an idle entry has been closed.
	 */
	private void cacheUserMailbox(String sUserDN, MAPIExMessageBackupManager$PtrObject ptrObj)
	{
		if (DEBUG)
		{
			System.out.println(LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][cacheUserMailbox] "
					+ "Cache User Mailbox - "
					+ "sUserDN: " + (sUserDN != null ? sUserDN : "null") + "; " 
					+ "Ptr: " + (ptrObj != null ? ptrObj.getPtr() : "null")); 
		}

		if ((sUserDN != null) && (! "".equals(sUserDN)))
		{
			CacheEntry2 swappedOutEntry = this.ptrCache.putEntry(sUserDN, ptrObj);
			
			while (swappedOutEntry != null)
			{
				String sSwappedOutUserDN = (String) swappedOutEntry.getComparableKey();
				MAPIExMessageBackupManager$PtrObject ptrSwappedOutObj = (MAPIExMessageBackupManager$PtrObject) swappedOutEntry.getValue();
				
				if (DEBUG)
				{
					System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][cacheUserMailbox] "
							+ "Swapped Out User Mailbox - "
							+ "sUserDN: " + (sSwappedOutUserDN != null ? sSwappedOutUserDN : "null") + "; "
							+ "Ptr: " + (ptrSwappedOutObj != null ? ptrSwappedOutObj.getPtr() : "null")); 
				}
				
				if (! ptrSwappedOutObj.isInUse() && ! sUserDN.equals(sSwappedOutUserDN))
				{
					closeUserMailbox(sSwappedOutUserDN, ptrSwappedOutObj.getPtr());
					break;
				}
				else
				{
					if (sUserDN.equals(sSwappedOutUserDN))
					{
						// case: current swapped-out one is the same as that we just put into cache,
						// so wait and check again
						if (DEBUG)
						{
							System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][cacheUserMailbox]"
									+ " Going to sleep 1000 ms."
									+ " Reason: sUserDN.equals(sSwappedOutUserDN)");
						}
						
						SignalGate gate = new SignalGate();
						gate.await(1000);
					}

					if (DEBUG)
					{
						System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][cacheUserMailbox]"
								+ " Swapped Out User Mailbox is in use, put it back to cache - "
								+ "sUserDN: " + (sSwappedOutUserDN != null ? sSwappedOutUserDN : "null") + "; "
								+ "Ptr: " + (ptrSwappedOutObj != null ? ptrSwappedOutObj.getPtr() : "null")); 
					}
					
					swappedOutEntry = this.ptrCache.putEntry(sSwappedOutUserDN, ptrSwappedOutObj);
				}
			}
		}
	}

	/**
	 * A count of -1 means close all. Idle entries are removed from the cache before their handle
	 * is closed, so no lookup can return a closed pointer. When fewer than the target were closed
	 * and entries remain, the method waits one second and calls itself for the rest. For example,
	 * a count of 3 with one idle and two busy entries closes one, then retries with 2.
	 */
	private void closeCachedUserMailboxes(int iCount)
	{
		int iCacheSize = this.ptrCache.size();
		
		if (DEBUG)
		{
			System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][closeCachedUserMailbox]"
					+ " Close Count: " + (iCount == -1 ? "ALL" : iCount) + "; "
					+ "Cache Size: " + iCacheSize);
		}
		
		// An empty cache, or a count of 0 or below that is not -1, does nothing.
		if ((iCacheSize == 0) || (iCount != -1 && iCount <= 0))
		{
			if (DEBUG)
			{
				System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][closeCachedUserMailbox]"
						+ " RETURN!"
						+ " Reason: "
						+ "iCacheSize == 0"
						+ " || "
						+ "(iCount != -1 && iCount <= 0)");
			}
			return;
		}
		else
		{
			int iClosedCount = 0;
			
			Iterator it = this.ptrCache.iterator();
			
			while (it.hasNext())
			{
				CacheEntry2 each = (CacheEntry2) it.next();
	
				String sUserDN = (String) each.getComparableKey();
				MAPIExMessageBackupManager$PtrObject ptrObj = (MAPIExMessageBackupManager$PtrObject) each.getValue();
	
				if (! ptrObj.isInUse())
				{
					it.remove();
					
					closeUserMailbox(sUserDN, ptrObj.getPtr());
					iClosedCount++;	
					
					if (DEBUG)
					{
						System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][closeCachedUserMailbox]"
								+ " Closed User Mailbox - "
								+ "sUserDN: " + sUserDN + "; "
								+ "Ptr: " + ptrObj.getPtr() + "; "
								+ "Closed Count: " + iClosedCount);
					}
					
					if (iCount != -1 && iCount == iClosedCount)
					{
						if (DEBUG)
						{
							System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][closeCachedUserMailbox]"
									+ " Completed (" + (iCount == -1 ? "ALL" : iCount) + ")!"
									+ " Reason: "
									+ "iCount != -1 && iCount == iClosedCount");
						}
						return;
					}
				}
			}

			if (this.ptrCache.size() > 0 && (iCount == -1 || iCount > iClosedCount))
			{
				if (DEBUG)
				{
					System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][closeCachedUserMailbox]"
							+ " Going to sleep 1000 ms.");
				}
				
				SignalGate gate = new SignalGate();
				gate.await(1000);

				this.closeCachedUserMailboxes((iCount == -1) ? -1 : iCount - iClosedCount);
			}
			
			if (DEBUG)
			{
				System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][closeCachedUserMailbox]"
						+ " Completed (" + (iCount == -1 ? "ALL" : iCount) + ")!"
						+ " Reason: EOM; "
						+ "Cache Size: " + this.ptrCache.size());
			}
		}
	}

	/**
	 * Returns only once the cache is empty, so it waits, one second at a time, for every in-use
	 * mailbox to become idle.
	 */
	public void closeAllCachedUserMailbox()
	{
		closeCachedUserMailboxes(-1);
	}
	
	private void closeUserMailbox(String sUserDN, long lMailBoxPtr)
	{
		if (DEBUG)
		{
			System.out.println( LogUtil.getLogPrefix() + "[MAPIExMessageBackupManager][closeUserMailbox] "
					+ "Close User Mailbox - "
					+ "sUserDN: " + sUserDN + "; "
					+ "Ptr: " + lMailBoxPtr);
		}
		closeUserMailBox(lMailBoxPtr);
	}

	//get DisplayName
	public static String getDisplayName(String sEncodedUser, MAPIExMessageBackupManager manager)
	{
		String sUser = new String(BackupSetActions.urlDecode(sEncodedUser));
		String sDisplayName;

		if (manager != null) 
		{
			HashMap <String, MAPIUserNode> userNodes = manager.getUserNodes();
			if (manager.displayNameCache.containsKey(sUser)) 
			{
				sDisplayName = (String) manager.displayNameCache.get(sUser);
			}
			else 
			{
				if (userNodes.containsKey(sUser)) 
				{
					MAPIUserNode mapiUserNode;
					mapiUserNode = (MAPIUserNode) userNodes.get(sUser);
					sDisplayName = mapiUserNode.getDisplayName();
				}
				else 
				{
					sDisplayName = MAPINodes.getUserDisplayName(sUser);
				}
				
				manager.displayNameCache.put(sUser, sDisplayName);
			}
		}
		else
		{
			sDisplayName = MAPINodes.getUserDisplayName(sUser);
		}

		return sDisplayName;
	}
	
	/**
	 * Walks up recursively until isFolderExist reports an ancestor, then creates folders
	 * downwards. Ancestors are created with type "" and only the leaf with the given type. The
	 * recursion stops at the latest at the store level, which isFolderExist reports as existing.
	 */
	public synchronized void mkdirs(String path, String type)
	{
		if (DEBUG) System.out.println("mkdirs " + path);
		String parent = FileUtil.getParentPath(path);
		if (! isFolderExist(parent))
		{
			mkdirs(parent, "");
		}
		createFolderIfAbsent(path, type);
	}
	
	/**
	 * Returns true when the folder exists or was requested, and also when the session ref is 0 and
	 * nothing was done. The public store root and the mailbox root cannot be created and return
	 * false.
	 */
	private boolean createFolderIfAbsent(String sPath, String type)
	{
		if (isFolderExist(sPath))
		{
			// already exist no need to create
			return true;
		}
		
		long lSession = this.session.getRef();
		if (lSession != 0)
		{
			if (DEBUG) System.out.println("mkdir " + sPath);
			String sDestFolderPath = toValidPath(sPath);
			String sParentPath = FileUtil.getParentPath(sDestFolderPath);
			String sFoldername = FileUtil.getFileName(sDestFolderPath);
			String[] sPathEle = StringUtil.split(sPath, "\\");
			
			if (DEBUG)
			{
				System.out.println("[restoration process] sValidPath " + sDestFolderPath + " sDestFolderPath " + sPath);
			}
			
			// The six standard folder types are passed to the private store as "", and only custom
			// types are passed on.
			String foldType = "";
			if (isCustomFolderType(type))
				foldType = type;
			
			if (DEBUG)
			{
				System.out.println("sParentPath: " + sParentPath + " Foldername: " + sFoldername);
			}
			
			if (sDestFolderPath.startsWith("IPM_SUBTREE"))
			{
				if ("IPM_SUBTREE".equals(sDestFolderPath))
				{
					// cannot create Public folder root level 'IPM_SUBTREE'
					return false;
				}
				createFolderWithType(lSession, 
						this.publicFolderStore.getRef(), 
						"", 
						0, 
						sParentPath, 
						sFoldername, 
						type);
			}// check storeType is Private folder
			else if (sDestFolderPath.startsWith("@PR_IPM_SUBTREE_ENTRYID"))
			{
				int iUserIndex = this.getUserIndex(exchangeVersion);
				if ("@PR_IPM_SUBTREE_ENTRYID".equals(sDestFolderPath)) 
				{
					// cannot create user root folder '@PR_IPM_SUBTREE_ENTRYID'
					return false;
				}
				String sDecodedUser = new String(BackupSetActions.urlDecode(sPathEle[iUserIndex]));

				MAPIExMessageBackupManager$PtrTicket ticket = getUserMailboxTicket(sDecodedUser);
				try
				{
					createFolderWithType(lSession, 
							this.mailboxStore.getRef(), 
							sDecodedUser, 
							ticket.getPtr(), 
							sParentPath, 
							sFoldername, 
							foldType);
				}
				finally
				{
					ticket.release();
				}
			}
		}
		return true;
	}
	

	//print out to console
	public void consolePrint(String sMSG)
	{
		System.out.print(sMSG);
	}

	/**
	 * The three fire methods pass events on only when an event sink is set, and drop them silently
	 * otherwise.
	 */
	public void fireInfoEvent (String sInfo)
	{
		if (this.event != null)
			event.fireInfoEvent(sInfo);
	}

	public void fireWarnEvent (String sWarn)
	{
		if (this.event != null)
			event.fireWarnEvent(sWarn);
	}

	public void fireErrorEvent (String sError)
	{
		if (this.event != null)
			event.fireErrorEvent(sError);
	}
	
	/**
	 * Returns false only for the six standard folder classes. Any other value, including "" and
	 * null, counts as custom.
	 */
	private static boolean isCustomFolderType(String szType)
	{
		if (   "IPF.Inbox".equals(szType)
			|| "IPF.Outbox".equals(szType)
			|| "IPF.SentItems".equals(szType)
			|| "IPF.DeletedItems".equals(szType)
			|| "IPF.Drafts".equals(szType)
			|| "IPF.JunkEmail".equals(szType))
		{
			
			return false;
		}
		
		return  true;
	}
	
	public String getRestorePath(String szPath, String szType)
	{
		
		String[] sPathEle = StringUtil.split(szPath, "\\");
		
		int userIndex = this.getUserIndex(exchangeVersion);

		if (sPathEle.length < userIndex + 2)
		{
			if ("USER_TYPE".equals(szType))
			{
				clearRestoreMap();
			}
			return szPath;
		}
		
		// Public folder paths are never redirected. The name compared here is the DAG store name.
		if ("Public Folder".equals(sPathEle[this.getStoreFolderIndex(exchangeVersion)]))
		{
			return szPath;
		}
		
		String szRestorePath = szPath;
		
		String szOldName = sPathEle[userIndex + 1];
		
		String szNewName = szOldName;
		
		String szDest = sPathEle[0];
		
		//load folder type paths
		if (folderTypePaths.isEmpty())
		{
			try
			{
				MAPINodes nodes = list(StringUtil.join(sPathEle, "\\", userIndex + 1));
				for(Iterator it = nodes.iterator(); it.hasNext();)
				{
					MAPINode node = (MAPINode)it.next();
					if (node.isDir())
					{
						folderTypePaths.put(node.getType(), FileUtil.getFileName(node.getPath()));
					}
				}
			}
			catch (Exception ex)
			{
				System.out.println("Cannot list folder");
			}
		}
		
		String szTypePath;
		// A standard type records its redirect under the old name. A custom type reuses a redirect
		// recorded earlier for the same old name, or keeps its name when there is none.
		if (!isCustomFolderType(szType))
		{
			// use mapping folderTypePaths
			szTypePath = folderTypePaths.get(szType);
			if (szTypePath  != null)
			{
				restorePathCache.put(szOldName, szTypePath);
			}
		}
		else
		{
			// get Redirect Path
			szTypePath = restorePathCache.get(szOldName);
		}
		if (szTypePath != null)
		{
			szNewName = szTypePath;
		}
		
		if (!szNewName.equals(szOldName))
		{
			// replace the folder name that follows the user
			for (int i = 1; i < sPathEle.length; i++)
			{
				int index = i;
				
				if (i == userIndex + 1)
				{
					szDest += "\\" + szNewName;
				}
				else
				{
					szDest += "\\" + sPathEle[index]; 
				}
			}
			
			szRestorePath = szDest;
		}
		
		return szRestorePath;
	}
	
	/**
	 * Clears both restore maps together, because restorePathCache entries only make sense for the
	 * current folderTypePaths.
	 */
	public void clearRestoreMap()
	{
		folderTypePaths.clear();
		restorePathCache.clear();
	}
	
	public void setEvent(GeneralEvent event)
	{
		this.event = event;
	}
	
	/**
	 * Looks up the wrapper version by name in the version table. An empty result for an unknown
	 * version makes getInstance reject the installation.
	 */
	public static String getExchangeDisplayName(String szWrapperVersion)
	{
		int i = NamePair.findByName(exchangeVersions, szWrapperVersion);
		if (i != -1)
		{
			return exchangeVersions[i].getValue();
		}
		return "";
	}
	
	/**
	 * Reverse lookup by display name. Returns "" when the name is not in the table.
	 */
	public static String getExchangeVersion(String szExName)
	{
		int i = NamePair.findByValue(exchangeVersions, szExName);
		if (i != -1)
		{
			return exchangeVersions[i].getName();
		}
		return "";
	}
	
	public boolean isDAGType()
	{
		return isDAGType(this.exchangeVersion);
	}
	
	/**
	 * DAG layout, with positions from the PowerShell manager. A "Public Folder" element at
	 * rootLevel lists public folders. Paths deeper than dagLevel list users when the length equals
	 * databaseLevel, otherwise the folders of the user at databaseLevel. Shallower paths fall
	 * through to the PowerShell tree.
	 */
	private MAPINodes listDAGNodes(String sPath, MAPINodes nodes) throws Exception
	{
		String[] sPathEle = StringUtil.split(sPath, "\\");
		if (DEBUG)
		{
			System.out.println("listDAGNode: path =" + sPath + ", length =" + sPathEle.length);
		}
		if (sPathEle.length > MSExchangePSManager.rootLevel)
		{
			//check resource type
			if ("Public Folder".equals(sPathEle[MSExchangePSManager.rootLevel]))
			{
				// check Public Folder is Load
				if (publicFolderStore != null && publicFolderStore.getRef() != 0)
				{
					String sValidPath = toValidPath(sPath);
					
					if (DEBUG)
					{
						System.out.println("sValidPath: " + sValidPath);
					}
					if (nodes.isContainBDB())
					{
						if (DEBUG)
						{
							System.out.println("listPublicFolderWithProperties: " + sValidPath);
						}
						listPublicFolderWithProperties(nodes, this.session.getRef(), this.publicFolderStore.getRef(), sValidPath, this.localServerName, (sPathEle.length != 3));
					}
					else
					{
						if (DEBUG)
						{
							System.out.println("listPublicFolder: " + sValidPath);
						}
						listPublicFolder(nodes, this.session.getRef(), this.publicFolderStore.getRef(), sValidPath, this.localServerName, (sPathEle.length != 3));
					}
				} 
				else
				{
					// As in the non-DAG listing, a missing public store throws only in debug runs.
					if (DEBUG)
					{
						throw new Exception("Cannot Load " + sPath);
					}
				}
				return nodes;
			}
			else if (sPathEle.length > MSExchangePSManager.dagLevel)
			{
				//check db is selected
				if (sPathEle.length == MSExchangePSManager.databaseLevel)
				{
					//load users in db
					String sDatabase = sPathEle[MSExchangePSManager.dagLevel];
					
					if (DEBUG)
					{
						System.out.println("[listUser] Database=" + sDatabase);
					}
					
					HashMap <String, MAPIUserNode> userNodes = this.getUserNodes();
					
					for(MAPIUserNode userNode : userNodes.values())
					{
						if (DEBUG)
						{
							System.out.println("User=" + userNode.getDisplayName() + ", Ownner=" + userNode.getOwnerDatabase());
						}
						
						// Users are kept only when their owner database equals the database
						// element of the path.
						if (sDatabase.equals(userNode.getOwnerDatabase()))
						{
							if (DEBUG)
							{
								System.out.println("Add User " + userNode.getDisplayName() 
										+ "SelectionPath " + userNode.getPath());							
							}
							nodes.addMAPIUserNode(userNode);
						}
					}
				}
				else
				{
					String sUserName = new String(BackupSetActions.urlDecode(sPathEle[MSExchangePSManager.databaseLevel]));
					MAPIExMessageBackupManager$PtrTicket ticket = getUserMailboxTicket(sUserName);
					try
					{
						String sValidPath = toValidPath(sPath);
						
						if (DEBUG)
						{
							System.out.println("sValidPath: " + sValidPath);
						}
						
						if (nodes.isContainBDB())
						{
							// The native flag is false only at five elements, the first folder
							// level below the user in this layout.
							listFolderWithProperties(nodes, this.session.getRef(), this.mailboxStore.getRef(), sValidPath, sUserName, ticket.getPtr(), localServerName, (sPathEle.length != 5));
						}
						else
						{
							listFolder(nodes, this.session.getRef(), this.mailboxStore.getRef(), sValidPath, sUserName, ticket.getPtr(), localServerName, (sPathEle.length != 5));								
						}
					}
					finally
					{
						ticket.release();
					}
				}
				return nodes;
			}
		}

		// Upper tree levels come from PowerShell. Database nodes get their selection path and
		// active server, and every node is reported under the local server name.
		Collection <IVSSBasic$Node> treeNodes = psManager.list(sPath);
		for(IVSSBasic$Node treeNode : treeNodes)
		{
			String path = "".equals(sPath) ? treeNode.getName() : sPath + "\\" + treeNode.getName();
			String activeServer = "";
			if (treeNode instanceof MSExchangePSManager$MailboxDatabaseNode)
			{
				path = psManager.getSelectionPath(path);
				activeServer = ((MSExchangePSManager$MailboxDatabaseNode)treeNode).getActiveServer();
			}

			MAPINode node = new MAPINode(this.localServerName.toUpperCase(), path, treeNode.getType(), true, treeNode.getName(), activeServer);
			nodes.addMAPINode(node);
		}
		return nodes;
	}

	// check folder existed or not
	public boolean isFolderExist_DAG(String sPath) throws DatabaseNotActiveExpt, UserNotFoundExpt
	{
		String sValidPath;

		if ((sValidPath = toValidPath(sPath)).startsWith("IPM_SUBTREE") && !sValidPath.equals("IPM_SUBTREE"))
		{
			return isFolderExist(this.session.getRef(), 
					this.publicFolderStore.getRef(), 
					"", 
					0, 
					sValidPath);
		}
				
		//check if database is active; throw if the database is not active
		if ( "MAILBOX_DATABASE_TYPE".equals(MSExchangePSManager.getUploadType(sPath, true)))
		{
			String sMailBoxDatabase = FileUtil.getFileName(sPath);
			if ( !psManager.isMailBoxDatabaseActive( sMailBoxDatabase ) )
			{
				throw new DatabaseNotActiveExpt(FileUtil.getFileName(sPath));
			}
		}
		
		if ((sValidPath).startsWith("@PR_IPM_SUBTREE_ENTRYID"))
		{
			String[] sPathEle = StringUtil.split(sPath, "\\");
			
			if (sPathEle.length > MSExchangePSManager.databaseLevel)
			{
				String sMailbox = new String(BackupSetActions.urlDecode(sPathEle[MSExchangePSManager.databaseLevel]));
				if (sValidPath.equals("@PR_IPM_SUBTREE_ENTRYID"))
				{
					if (!isUserExist(sMailbox))
					{
						String sMsg = sMailbox +  "(" + sPathEle[MSExchangePSManager.databaseLevel - 1] + ")";
						throw new MSExMessageExpt.UserNotFoundExpt(sMsg);
					}
				}
				else 
				if (sPathEle.length > MSExchangePSManager.databaseLevel)
				{
					MAPIExMessageBackupManager$PtrTicket ticket = getUserMailboxTicket(sMailbox);
					try
					{
						return isFolderExist(this.session.getRef(), 
								this.mailboxStore.getRef(),
								sMailbox, 
								ticket.getPtr(), 
								sValidPath);
					}
					finally
					{
						ticket.release();
					}
				}				
				
			}
		}
		return true;
	}
	
	//get upload path
	//From [IPM_SUBTREE\\...] => [server\\Public Folder Store\\...] or, for DAG, [root\\Public Folder\\...]
	//From [@PR_IPM_SUBTREE_ENTRYID\\...] => [server\\Mailbox Store\\$User$\\...] or, for DAG, [user node path\\...]
	public String getUploadPath(String sPath, String sServer, String sUser)
	{
		if (DEBUG)
		{
			System.out.println("[MAPIExMessageBackupManager][getUploadPath] sPath = '" + sPath  + "'");
			System.out.println("[MAPIExMessageBackupManager][getUploadPath] sServer = '" + sServer  + "'");
			System.out.println("[MAPIExMessageBackupManager][getUploadPath] sUser = '" + sUser  + "'");
		}
		
		if (sPath == null)
		{
			if (DEBUG)
			{
				System.out.println("[MAPIExMessageBackupManager.getUploadPath] return 'null'");
			}
			return null;
		}
		
		if (sPath.startsWith("\\"))
		{
			sPath = sPath.substring(1);
		}
		
		String sNewPath = "";
		
		String sPathEle[] = StringUtil.split(sPath, "\\");
		int i;
		if (!isDAGType())
		{
			for( i=0; i<sPathEle.length; i++ )
			{
				String sEle = sPathEle[i];
				// check is private store
				if ("@PR_IPM_SUBTREE_ENTRYID".equals(sEle))
				{
					sNewPath = sServer + "\\Mailbox Store";
					// With an empty user, the non-DAG result stops at the store, for example
					// "SRV\\Mailbox Store".
					if (!"".equals(sUser))
					{	
						sNewPath = sNewPath + "\\" + BackupSetActions.urlEncode(sUser);
					}
					if (DEBUG)
					{
						System.out.println("[MAPIExMessageBackupManager.getUploadPath][matched PRIVATE_STORE_PREFIX] sNewPath = '" + sNewPath  + "'");
					}
					break;
				}
				else if ("IPM_SUBTREE".equals(sEle))
				{
					sNewPath = sServer + "\\Public Folder Store";
					if (DEBUG)
					{
						System.out.println("[MAPIExMessageBackupManager.getUploadPath][matched PUBLIC_STORE_PREFIX] sNewPath = '" + sNewPath  + "'");
					}
					break;
				}
			}
		}
		else
		{
			for( i=0; i<sPathEle.length; i++ )
			{
				String sEle = sPathEle[i];
				// check is private store
				if ("@PR_IPM_SUBTREE_ENTRYID".equals(sEle))
				{
					// In DAG mode the user must be known, because the path is taken from that
					// user's node. With an empty user the private prefix is not matched and the
					// scan moves on.
					if (!"".equals(sUser))
					{
						HashMap <String, MAPIUserNode> userNodes = this.getUserNodes();
						MAPIUserNode userNode = userNodes.get(sUser);
						sNewPath = userNode.getPath();
						if (DEBUG)
						{
							System.out.println("[MAPIExMessageBackupManager.getUploadPath][DAG]"
									+ "[matched PRIVATE_STORE_PREFIX] sNewPath = '" + sNewPath  + "'");
						}
						break;
					}	
				}
				else if ("IPM_SUBTREE".equals(sEle))
				{
					sNewPath = psManager.getRootName() + "\\Public Folder";
					if (DEBUG)
					{
						System.out.println("[MAPIExMessageBackupManager.getUploadPath][DAG]"
								+ "[matched PUBLIC_STORE_PREFIX] sNewPath = '" + sNewPath  + "'");
					}
					break;
				}
			}
		}
		
		if ("".equals(sNewPath))
		{
			if (DEBUG)
			{
				System.out.println("[MAPIExMessageBackupManager.getUploadPath] return '" + sPath  + "'");
			}
			return sPath;
		}
		else
		{
			for(int j = i + 1; j < sPathEle.length; j ++)
			{
				sNewPath = sNewPath + "\\" + sPathEle[j];
			}
		}
		
		if (DEBUG)
		{
			System.out.println("[MAPIExMessageBackupManager.getUploadPath] return '" + sNewPath  + "'");
		}
		return sNewPath;
	}
	
	/**
	 * Called by getInstance when an instance exists. checkVersion keeps the wrapper family
	 * unchanged, and all name and path caches are cleared. With the same version, only the
	 * PowerShell manager is renewed and the existing session, user and event stay in place. A
	 * different version releases the session, drops the old event listeners and logs on again with
	 * the new arguments.
	 */
	public void renew(String sServer, String sUserName, String sVersion, GeneralEvent event)
		throws MSExMessageExpt, MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		if (DEBUG)
		{
			System.out.println("[renew]: "
					+ "Current version=" + exchangeVersion
					+ ", input Version" + sVersion);
		}
		
		initThreadCOM();
		try
		{
			checkVersion(sVersion);
			
			this.userNodes.clear();
			this.restorePathCache.clear();
			this.displayNameCache.clear();
			this.folderTypePaths.clear();
			
			if (!this.exchangeVersion.equals(sVersion))
			{
				this.releaseSession();
				if (this.event != null)
				{
					this.event.removeAllListeners();
				}
				
				this.event = event;		
				
				this.userName = sUserName;
				this.exchangeVersion = sVersion;
				this.localServerName = PlatformFlags.getLocalHostName();
				
				if ("".equals(sServer))
				{
					sServer = localServerName;
				}
				
				psManager = createPSManager(sVersion);
				
				this.initUserSession(sServer);
			}
			else
			{
				if (psManager != null)
				{
					psManager.renew("Microsoft Exchange Mail (MAPI)", sVersion);
				}
			}
		}
		finally
		{
			termThreadCOM();
		}
	}

	/**
	 * List out all User nodes
	 * 
	 */
	private HashMap <String, MAPIUserNode> getUserNodes()
	{
		if (this.userNodes.isEmpty())
		{
			listUsers();
		}
		return this.userNodes;
	}
	
	public ArrayList <NamePair> getActiveUsers()
	{
		ArrayList <NamePair> users = new ArrayList <NamePair> ();
		
		HashMap <String, MAPIUserNode> userNodes = this.getUserNodes();
		
		for(MAPIUserNode userNode : userNodes.values())
		{
			String sFullPath = userNode.getPath();
			if (isDAGType()&& !isActiveDatabase(userNode.getOwnerDatabase()))
			{
				continue;
			}
			if (sFullPath != null && !"".equals(sFullPath.trim()))
			{
				String sDisplayName = userNode.getDisplayName();
				String sEmailAddress = userNode.getEmailAddress();
				if (!"".equals(sEmailAddress))
				{
					sDisplayName += " (" + sEmailAddress + ")";
				}
				users.add(new NamePair(sFullPath, sDisplayName));
			}
		}	
		return users;
	}
	
	/**
	 * The database queries below need PowerShell and DAG mode. In non-DAG mode they return a new
	 * empty list.
	 */
	public ArrayList <MSExchangePSManager$MailboxDatabaseNode> getActiveDatabases()
	{
		if (isDAGType())
		{
			return psManager.getActiveDatabase();
		}
		return new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
	}

	public ArrayList <MSExchangePSManager$MailboxDatabaseNode> getNonActiveDatabases()
	{
		if (isDAGType())
		{
			return psManager.getNonActiveDatabase();
		}
		
		return new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
	}

	public ArrayList <MSExchangePSManager$MailboxDatabaseNode> getUnknownStatusDatabases()
	{
		if (isDAGType())
		{
			return psManager.getUnknownStatusDatabase();
		}
		
		return new  ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
	}

	public ArrayList <MSExchangePSManager$MailboxDatabaseNode> getActivePublicFolderDatabases()
	{
		if (isDAGType())
		{
			return psManager.getActivePublicFolderDatabase();
		}
		return new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
	}

	/**
	 * Only DAG paths can be database paths.
	 */
	public boolean isDatabasePath(String sPath)
	{
		if (isDAGType())
		{
			return "MAILBOX_DATABASE_TYPE".equals(MSExchangePSManager.getUploadType(sPath, true));
		}

		return false;
	}

	/**
	 * Outside DAG mode every database counts as active, so callers do not filter anything.
	 */
	public boolean isActiveDatabase(String sDatabaseName)
	{
		if (isDAGType())
		{
			return psManager.isMailBoxDatabaseActive(sDatabaseName);
		}

		return true;
	}

	public boolean isActivePublicFolderDatabase(String sDatabaseName)
	{
		if (isDAGType())
		{
			return psManager.isPublicFolderDatabaseActive(sDatabaseName);
		}

		return true;
	}

	public void loadPublicFolder(PublicFolderNode node)
	{
		if (isDAGType())
		{
			psManager.loadPublicFolder(node);
		}
	}

	public ArrayList <PublicFolderNode> getActivePublicFolder()
	{
		return activePublicFolders;
	}

	public ArrayList <PublicFolderNode> getNonActivePublicFolder()
	{
		return nonActivePublicFolders;
	}

	/**
	 * The two add methods skip nodes already in the list, judged by equals.
	 */
	public void addActivePublicFolder(PublicFolderNode node)
	{
		if (!activePublicFolders.contains(node))
			activePublicFolders.add(node);
	}

	public void addNonActivePublicFolder(PublicFolderNode node)
	{
		if (!nonActivePublicFolders.contains(node))
			nonActivePublicFolders.add(node);
	}

	/**
	 * DAG only, and only with a loaded public store. Lists the whole public tree with properties
	 * into a new node list that is not kept here.
	 */
	public void loadAllPublicFolders()
	{
		if (isDAGType())
		{
			if (!(this.publicFolderStore != null && this.publicFolderStore.getRef() != 0))
			{
				return;
			}
			String sValidPath = "IPM_SUBTREE";
			listPublicFolderWithProperties(new MAPINodes(this), this.session.getRef(), this.publicFolderStore.getRef(), sValidPath, this.localServerName, false);
		}
	}
	
	/**
	 * Static. False before 2010. Otherwise the first element after the server named "Public
	 * Folder" or "Public Folder Store" decides. It is true only when another element follows, so
	 * "SRV\\Public Folder Store" gives false and "SRV\\Public Folder Store\\A" gives true.
	 */
	public static boolean isPublicFolder(String sPath, boolean isExchange2010orAboveType)
	{
		if (!isExchange2010orAboveType)
		{
			return false;
		}
		
		String[] sPathEle = StringUtil.split(sPath, "\\");
		for (int i=1; i<sPathEle.length;i++)
		{
			String sName = sPathEle[i];
			if ("Public Folder".equals(sName) || "Public Folder Store".equals(sName))
			{
				return (sPathEle.length>i+1);
			}
		}
		return false;
	}
	
	public void loadReplicaDatabases(PublicFolderNode node)
	{
		if (isDAGType())
		{
			psManager.loadReplicaDatabases(node);
		}
	}
	
	/**
	 * DAG mode creates the folder through PowerShell. Otherwise the folder is created at the node
	 * path in the public store when it is missing.
	 */
	public void createPublicFolder(PublicFolderNode node)
	{
		if (isDAGType())
		{
			psManager.createPublicFolder(node);
		}
		else
		{
			String nodePath = node.getPath();
			String nodeType = node.getType();
			createFolderIfAbsent(nodePath, nodeType);
		}
	}
	
	/**
	 * The two membership checks compare node paths exactly, including case.
	 */
	public boolean isPublicFolderActive(String sPath)
	{
		for(PublicFolderNode node : activePublicFolders)
		{
			if (node.getPath().equals(sPath))
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isPublicFolderNotActive(String sPath)
	{
		for(PublicFolderNode node : nonActivePublicFolders)
		{
			if (node.getPath().equals(sPath))
			{
				return true;
			}
		}
		return false;
	}
	
	public MSExchangePSManager$MailboxDatabaseNode getPublicFolderDatabase(String sGUID)
	{
		if (isDAGType())
		{
			return psManager.getPublicFolderDatabaseNode(sGUID);
		}
		return null;
	}
	
	public static boolean isDAGType(String sVersion)
	{
		return MSExchangePSManager.isDAGType(sVersion);
	}
	
	/**
	 * Non-DAG gives 1. DAG uses the PowerShell root level.
	 */
	public static int getStoreFolderIndex(String sVersion)
	{
		if (isDAGType(sVersion))
		{
			return MSExchangePSManager.rootLevel;
		}
		return storeFolderIndexDefault;
	}
	
	/**
	 * Non-DAG gives 2. DAG uses the PowerShell database level.
	 */
	public static int getUserIndex(String sVersion)
	{
		if (isDAGType(sVersion))
		{
			return MSExchangePSManager.databaseLevel;
		}
		return userIndexDefault;
	}
	
	/**
	 * The public store's path name differs by layout: "Public Folder" for DAG and "Public Folder
	 * Store" otherwise.
	 */
	public static String getPublicFolderStoreName(String sVersion)
	{
		if (isDAGType(sVersion))
		{
			return "Public Folder";
		}
		return "Public Folder Store";
	}

	public static boolean isDAGVersion(String sVersion)
	{
		return MSExchangeBackupManager.isDAGVersion(sVersion);
	}

	/**
	 * Major version 6 keeps its minor part, for example "6.5". Others give the major version only,
	 * such as "14" or "15", which the version checks elsewhere compare against.
	 */
	public static String getVersion() throws ExchangeNotInstalled, ExchangeVersionNotSupportExpt
	{
		if (majorVersion == -1)
		{
			MAPIExMessageBackupManager.getExchangeVersion();
		}
		if (majorVersion == 6)
		{
			return new Long(majorVersion).toString() + "." + new Long(minorVersion).toString(); 
		}
		else
		{
			return new Long(majorVersion).toString();
		}
	}
	
	/**
	 * Expects at least four parts, in the order major, minor, build and revision.
	 */
	public static void getExchangeVersion() throws ExchangeNotInstalled, ExchangeVersionNotSupportExpt
	{
		long[] versions = MSExchangeBackupManager.loadExchangeVersion();
		majorVersion = versions[0];
		minorVersion = versions[1];
		buildVersion = versions[2];
		revisionVersion = versions[3];
	}
	
	public static String getProductName() throws ExchangeNotInstalled, ExchangeVersionNotSupportExpt
	{
		return getExchangeDisplayName(MAPIExMessageBackupManager.getVersion());
	}
	
	public static String getFullVersion() throws ExchangeNotInstalled, ExchangeVersionNotSupportExpt
	{
		if (majorVersion == -1)
		{
			MAPIExMessageBackupManager.getExchangeVersion();
		}
		String sRevision = revisionVersion == -1 ? "" : "." + revisionVersion;
		return majorVersion + "." + minorVersion + "." + buildVersion + sRevision;
	}

	public String getBSetVersion()
	{
		return this.exchangeVersion;
	}
	
	/**
	 * Only for 2010 and above. An empty descriptor, with a byte count of 0, is skipped, so no
	 * empty descriptor is written.
	 */
	public void setPublicFolderSecurityDescriptor(PublicFolderNode node)
	{
		if (MSExchangeBackupManager.isExchange2010orAboveType(exchangeVersion))
		{
			String path = toValidPath(node.getPath());
			PT_BINARY  messageID = node.getSecurityDescriptor();
			if (NODE_DEBUG)
			{
				System.out.println("PublicFolderSecurityDescriptor size=" + messageID.getCB());
			}
			if (messageID.getCB() > 0)
			{
				setPublicFolderSecurityDescriptor(this.publicFolderStore.getRef(), 
						path, 
						messageID.getCB(), 
						messageID.getLPB());
			}
		}
	}
	
	/**
	 * Only types containing "IPM.Note" are read. Sender, recipients, dates and the last-modified
	 * value are copied from the native node into the backup file. The native call asks for full
	 * detail only for non-directory entries.
	 */
	public void loadMailProperties(BackupFile bf) throws MSExMessageExpt
	{
		String sExType = bf.getExtType();
		if (sExType.indexOf("IPM.Note") == -1)
		{
			return;
		}
		String sEMailID = bf.getExMailId();
		PT_BINARY  messageID = new PT_BINARY(sEMailID);  
		MAPIMailNode messageNode = getMailNodeForPath(bf.getFullPath(), messageID, sExType, bf.getExMailSubject(), !bf.isDir());
		String permission = messageNode.getNodeProperties();
		bf.setExMailFrom(messageNode.getFrom());
		bf.setExMailTo(messageNode.getTo());
		bf.setExMailRecievedDate(Long.toString(messageNode.getRecDate()));
		bf.setExMailSentDate(Long.toString(messageNode.getSendDate()));
		bf.setLastModified(Long.toString(messageNode.getLastModified()));
		//overwrite filePermission with the local host name
		if (isDAGType() && ("MAILBOX_DATABASE_TYPE".equals(sExType) || "PUBLIC_FOLDER_DATABASE_TYPE".equals(sExType)))
		{
			permission = PlatformFlags.getLocalHostName();
		}
		bf.setFilePermission(permission);
	}	
	
	/**
	 * Same path dispatch as saveMessage: public store with no user, or a ticketed user mailbox.
	 * Paths too short for the store or the user throw.
	 */
	private MAPIMailNode getMailNodeForPath(String sPath, PT_BINARY messageID, String sType, String subject, boolean isFull) 
		throws MSExMessageExpt 
	{
		MAPIMailNode ret = null;
		String[] sPathEle = StringUtil.split(sPath, "\\");
		//check store type
		if (sPathEle.length > this.getStoreFolderIndex(exchangeVersion))
		{
			String sStore = sPathEle[this.getStoreFolderIndex(exchangeVersion)];
			//Public Folder
			if (getPublicFolderStoreName(exchangeVersion).equals(sStore))
			{
				ret = getMapiNode(this.session.getRef(),
						this.publicFolderStore.getRef(), 
						"", 
						0, 
						toValidPath(sPath),
						messageID.getCB(),
						messageID.getLPB(),
						sType,
						subject,isFull);
			}
			else 
			{
				//Private Folder
				int userIndex = this.getUserIndex(exchangeVersion);	
				if (sPathEle.length > userIndex)
				{
					String sDecodedUser = new String(BackupSetActions.urlDecode(sPathEle[userIndex]));
					MAPIExMessageBackupManager$PtrTicket mailboxTicket = this.getUserMailboxTicket(sDecodedUser);
					try
					{
						ret = getMapiNode(this.session.getRef(),
								this.mailboxStore.getRef(),
								sDecodedUser,
								mailboxTicket.getPtr(),
								toValidPath(sPath),
								messageID.getCB(),
								messageID.getLPB(),
								sType,
								subject,isFull);
					}
					finally
					{
						mailboxTicket.release();
					}
				}
				else 
				{
					throw new MSExMessageExpt("[MAPIExMessageBackupManager.getMapiNode] invalid path syntax");
				}
			}	
		}
		else 
		{
			throw new MSExMessageExpt("[MAPIExMessageBackupManager.getMapiNode] invalid path syntax");
		}
		return ret;
	}
	
	/**
	 * 2010 and above use "MAPIWrapper2010.exe", and everything older uses "MAPIWrapper.exe". The
	 * file name also acts as the version key in initializedVersion.
	 */
	private static String getWrapperExecutable(String exchangeVersion)
	{
		String exec = "MAPIWrapper.exe";
		if (MSExchangeBackupManager.isExchange2010orAboveType(exchangeVersion))
		{
			exec = "MAPIWrapper2010.exe";
		}
		return exec;		
	}
	
	private boolean isComServerRegistered(String requiredVersion)
	{
		boolean registered = false;
		String preMsg = "EXE-v2003@";
		if ("MAPIWrapper2010.exe".equals(requiredVersion))
		{
			preMsg = "EXE-v2010@";
		}
		String version = getServiceVersion();
		logDebug("[MAPIExMessageBackupManager.checkMAPIComServer] " + version);
		registered = (version.contains(preMsg + "1.3"));
		return registered;
	}
	
	/**
	 * Searches the java.library.path entries, split on ';' on Windows and ':' elsewhere, for the
	 * file. Returns the canonical path, or the absolute path when canonicalisation fails. The bare
	 * file name is returned when nothing is found, so the result is never null.
	 */
	private static String findLibraryPath(String filename)
	{
		String dll = null;
		String sPath = System.getProperty("java.library.path");
		String[] sPathEle = StringUtil.split(sPath, PlatformFlags.isWindows ? ";" : ":");
		if (sPathEle != null)
		{
			for(String eachPath : sPathEle)
			{
				File sDll = new File(eachPath + File.separator + filename);
				if (FileUtil.exists(sDll))
				{
					try
					{
						dll = sDll.getCanonicalPath();
					}
					catch(Exception ex)
					{
						dll = sDll.getAbsolutePath();
					}
					break;
				}
			}
		}
		if (dll == null)
		{
			dll = filename;
		}		
		return dll;		
	}
	
	/**
	 * Returns null on success or error text otherwise. After the command runs it waits five
	 * seconds and checks the registration again.
	 */
	private String regMAPIComServer(boolean canRunAsAdmin, String sVersion)
	{
		String szError = null;
		String szEXE = sVersion;
		
		logDebug("[MAPIExMessageBackupManager.regMAPIComServer] fail to locate com instance, try register \"" + szEXE + "\"");
		boolean bExecuted = executeMAPIServerCmd("/regserver", canRunAsAdmin, szEXE);
		if (! bExecuted)
		{
			szError = "Fail to run command \"" + szEXE + " /regserver\"";
		}
		else
		{
			// wait for 5 second before re-checking registration
			new SignalGate().await(5000);
			if (!isComServerRegistered(szEXE))
			{
				szError = "Fail to register instance " + szEXE;		
			}
		}
		return szError;
	}
	
	private static void logDebug(String szMsg)
	{
		if (DEBUG)
		{
			System.out.println(LogUtil.getLogPrefix() + szMsg);
		}
	}
	
	/**
	 * Runs "<resolved path> /regserver" and reports only whether the command ran.
	 */
	private boolean executeMAPIServerCmd(String mapicommand, boolean runAsAdmin, String exec)
	{
		boolean bExecuted = false;
		String szExecPath = findLibraryPath(exec);
		if (szExecPath != null && ! "".equals(szExecPath))
		{
			bExecuted = executeCmd(new String[] { szExecPath, mapicommand }, null, runAsAdmin);
		}
		if (! bExecuted)
		{
			logDebug("[MAPIExMessageBackupManager.executeMAPIServerCmd] fail to run \"" + exec + " " + mapicommand + "\"");
		}
		return bExecuted;
	}

	/**
	 * With runAsAdmin, the helper executable for the JVM bitness is put in front of the command.
	 * Any Throwable from LineCommand.run is turned into false.
	 */
	private boolean executeCmd(String[] rawCmd, File workingDir, boolean runAsAdmin)
	{
		ArrayList <String> cmdList = null;
		if (runAsAdmin)
		{
			String szAsAdminBin = findLibraryPath(PlatformFlags.is64Bit ? "RunAsCmd64.exe" : "RunAsCmd32.exe");
			
			if (szAsAdminBin != null && ! "".equals(szAsAdminBin))
			{ 
				cmdList = new ArrayList <String> ();
				cmdList.add(szAsAdminBin);
			}
		}
		
		String[] cmd = null;
		if (cmdList != null)
		{
			for(String eachCmd : rawCmd)
			{
				cmdList.add(eachCmd);
			}
			cmd = cmdList.toArray(new String[cmdList.size()]);
		}
		else
		{
			cmd = rawCmd;
		}
		
		if (DEBUG)
		{
			String sCmdLine = "";
			for (String eachCmd : cmd)
			{
				sCmdLine += eachCmd + " ";
			}
			logDebug("[MAPIExMessageBackupManager.executeCmd] sCmdLine='" + sCmdLine +  "' ");
		}
		
		try
		{
			LineCommand.run(cmd, null, null);
			return true;
		}
		catch(Throwable ex)
		{
			return false;
		}
	}
	
	/**
	 * Check if MailBox Role is installed.
	 * @throws MailBoxRoleNotInstalledException if cannot found Mailbox Role installed via registry.
	 */
	public static void isMailBoxRoleInstalled() 
		throws MailBoxRoleNotInstalledException, ExchangeNotInstalled,
		ExchangeVersionNotSupportExpt 
	{
		WindowsRegistryUtil registryUtil = new WindowsRegistryUtil();
		String sVersion = MAPIExMessageBackupManager.getVersion();
		String sRegKey = "";
		if (sVersion.startsWith("8"))
		{
			sRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\MailboxRole\\UnpackedVersion";
		}
		else if (sVersion.startsWith("14"))
		{
			sRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\MailboxRole\\UnpackedVersion";	
		}
		else if (sVersion.startsWith("15"))
		{
			sRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v15\\MailboxRole\\UnpackedVersion";	
		}
		else
		{	
			throw new ExchangeVersionNotSupportExpt();
		}
		
		if ("".equals(registryUtil.getRegistryString(sRegKey)))
		{
			throw new MailBoxRoleNotInstalledException();
		}
	}
	
	/**
	 * check login users should not be member of Administration groups.
	 * @throws UserPermissionGroupException if user is a member of groups.
	 */
	public static void checkUserGroups(String sDomain, String sUserName, String sExchangeVersion) 
		throws UserPermissionGroupException 
	{
		if (DEBUG)
			System.out.println(LogUtil.getLogPrefix() + "[MAPIEXMessageBackupManager][checkUserGroups]" + " Domain =" + sDomain + " UserName = " + sUserName);
					
		WindowsRegistryUtil util = new WindowsRegistryUtil();
		ArrayList <String> usergroups = new ArrayList <String> ();
		util.getDomainUserGroups(sDomain, sUserName, usergroups);
		ArrayList <String> admin_groups = new ArrayList <String> ();
		Collections.addAll(admin_groups, ADMIN_GROUP_NAMES);
		ArrayList <String> member_groups = util.isMemberOf(admin_groups); 
		String sRejectGroupError = "";
		if (member_groups != null && ! member_groups.isEmpty())
		{
			for (Iterator it = member_groups.iterator(); it.hasNext();)
			{
				String sGroup = (String)it.next();
				sRejectGroupError += ("".equals(sRejectGroupError)) ? sGroup : ", " + sGroup;
			}
		}
		if (! "".equals(sRejectGroupError))
		{
			throw new UserPermissionGroupException(sRejectGroupError);
		}
	}
	
	/******************************
	 * Check MAPI CDO installed
	 ******************************/
	public static void checkMAPICDO() 
		throws MSExMessageExpt, ExchangeNotInstalled, ExchangeVersionNotSupportExpt
	{
		String sVersion = MAPIExMessageBackupManager.getVersion(); 
		if (! MSExchangeBackupManager.isExchange2007orAboveType(sVersion))
		{
			throw new ExchangeVersionNotSupportExpt();
		}
		
		 WindowsRegistryUtil registry = new WindowsRegistryUtil();
		 
		 long version =  registry.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Products\\2A1578A5E48624D448C6A385EC631C9F\\InstallProperties\\Version");
		 
		 if (version == -1)
		 {
			 throw new MSExMessageExpt("MAPI CDO not installed");
		 }
		 else
		 {
			 if (MSExchangeBackupManager.isExchange2013orAboveType(sVersion) && version < 100999296L)
			 {
				 throw new MSExMessageExpt("MAPI CDO is outdated");
			 }
		 }
	}
	
	/**
	 * Both IDs are parsed into byte form and compared natively within the current session.
	 */
	public boolean compareTwoEntryIDs(String szEntryID1, String szEntryID2)
	{
		PT_BINARY id1 = new PT_BINARY(szEntryID1);
		PT_BINARY id2 = new PT_BINARY(szEntryID2);
		boolean ret = compareEntryIDs(this.session.getRef(), 
				id1.getCB(), 
				id1.getLPB(), 
				id2.getCB(), 
				id2.getLPB());
		return ret;
	}
	
	/**
	 * An empty product name means the installed version is unsupported. An empty requested version
	 * takes the installed one, and any other value must match the installation. The first call
	 * constructs the instance; later calls renew it, so registerIfMissing, runAsAdmin and ctrl
	 * only matter on the first call.
	 */
	public static synchronized MAPIExMessageBackupManager getInstance(String sServer, String sUserName, String sVersion, GeneralEvent event, boolean registerIfMissing, boolean runAsAdmin, MAPIExMessageBackupManager$ComControl ctrl) 
		throws MSExMessageExpt, MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
	{
		String sPName = MAPIExMessageBackupManager.getProductName(); 
		
		if ("".equals(sPName))
		{
			throw new MSExchangeExpt.ExchangeVersionNotSupportExpt();
		}
		
		if ("".equals(sVersion))
		{	
			sVersion = MAPIExMessageBackupManager.getVersion();
		}
		else if (! MSExchangeBackupManager.isVersionMatched(sVersion))
		{
			throw new MSExchangeExpt.ExchangeVersionMismatch();
		}
		
		if (DEBUG)
			System.out.println("[getInstance]: sServer" + sServer + " sUserName " + sUserName + " sVersion" + sVersion);			
		if (instance == null)
		{
			instance = new MAPIExMessageBackupManager(sServer, sUserName, sVersion, event, registerIfMissing, runAsAdmin, ctrl);
		}
		else
		{
			if (DEBUG)
				System.out.println("[getInstance]: renew");
			instance.renew(sServer, sUserName, sVersion, event);
		}
		return instance;
	}

	/**
	 * Releases the session between initThreadCOM and termThreadCOM. The finally block ends creator
	 * COM and destroys the server even when the release fails. Clearing initializedVersion makes
	 * the next construction start the server again. libraryLoaded stays true, so the library is
	 * not loaded twice.
	 */
	public static synchronized void freeInstance()
	{
		MAPIExMessageBackupManager manager = MAPIExMessageBackupManager.instance;
		
		if (manager != null)
		{
			try
			{
				manager.initThreadCOM();
					
				try
				{
					manager.releaseSession();
				}
				finally
				{
					manager.termThreadCOM();
				}
			}
			finally
			{
				manager.comControl.termCreatorCOM(manager);
				
				logDebug("[MAPIExMessageBackupManager.termCOMServer]");
				
				if (initializedVersion != null && ! "".equals(initializedVersion))
				{
					manager.destroyInstance();
					initializedVersion = "";
				}
			}
			
			MAPIExMessageBackupManager.instance = null;
		}
	}
	
	/**
	 * Manual check that opens the local instance for version "14" and lists a fixed folder path
	 * and up to four levels below it, printing paths and mail entry details, then frees the
	 * instance.
	 */
	public static void main(String[] args)
	{
		System.out.println("Start");
		try
		{
			MAPIExMessageBackupManager mapi = MAPIExMessageBackupManager.getInstance(PlatformFlags.getLocalHostName(), "", "14", new GeneralEvent(), true, false, null);
			System.out.println("Test1");
			
			System.out.println("Test2");
			MAPINodes  nodes1 = mapi.list("mailhost.example\\Mailbox Store\\%2fO%3dEXAMPLE%2dORG%2fOU%3dFIRST+ADMINISTRATIVE+GROUP%2fCN%3dRECIPIENTS%2fCN%3dTESTUSER\\Inbox\\testing");
			
			for(int i = 0; i < nodes1.size(); i++)
			{
				MAPINode mapiNode1 = (MAPINode) nodes1.elementAt(i);
				
				MAPINodes  nodes2 = mapi.list(mapiNode1.getPath());
				System.out.println(" Path: " + mapiNode1.getPath());
				
				if (mapiNode1 instanceof MAPIMailNode)
				{
					MAPIMailNode mailNode = (MAPIMailNode) mapiNode1;
					System.out.println("Path: " + mailNode.getPath());
					
				}
				
				for(int j = 0; j < nodes2.size(); j++)
				{
					
					MAPINode mapiNode2 = (MAPINode)nodes2.elementAt(j);
					System.out.println(" type node: " + mapiNode2.getPath());
					
					if (mapiNode2 instanceof MAPIMailNode)
					{
						MAPIMailNode mailNode2 = (MAPIMailNode) mapiNode2;
						System.out.println("[Show]Server: " + mailNode2.getServerName() + " userDN: " + mailNode2.getUserDN() + " subject: " + mailNode2.getSubject());
					}
					
					MAPINodes  nodes3 = mapi.list(mapiNode2.getPath());
					
					for(int k = 0; k < nodes3.size(); k++)
					{
						
						MAPINode mapiNode3 = (MAPINode)nodes3.elementAt(k);
						
						System.out.println( " first level folder: " + mapiNode3.getPath() );
						
						MAPINodes  folderChildren = mapi.list(mapiNode3.getPath());
						
						for(int m = 0; m < folderChildren.size(); m ++)
						{
							MAPINode mapiNode4 = (MAPINode)(folderChildren.elementAt(m));
							System.out.println("second level folder: " + mapiNode4.getPath());
							
							if (mapiNode4 instanceof MAPIMailNode)
							{
								MAPIMailNode mailNode4 = (MAPIMailNode) mapiNode4;
								System.out.println("[mapiNode4]Server: " + mailNode4.getServerName() + " ID: " + mailNode4.getEntryID());							
							}
							
							if (mapiNode4.isDir())
							{
								MAPINodes  folderChildren1 = mapi.list(mapiNode4.getPath());
								for(int n = 0; n < folderChildren1.size(); n ++)
								{
									MAPINode mapiNode5 = (MAPINode)folderChildren1.elementAt(n);
									if (mapiNode5 instanceof MAPIMailNode)
									{
										MAPIMailNode mailNode5 = (MAPIMailNode) mapiNode5;
										System.out.println("[mapiNode5]Server: " + mailNode5.getServerName() + " ID: " + mailNode5.getEntryID());							
									}
								}
							}
						}
					}
				}
			}
			MAPIExMessageBackupManager.freeInstance();
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
		}
		
		System.out.println("End");
	}
	
	/**
	 * Same dispatch as isMessageExist. It starts at -1, and the native value replaces it only when
	 * the call returns.
	 */
	public long getLastModified(String sPath, String  sMessageID)
	{
		String[] sPathEle = StringUtil.split(sPath, "\\");
		PT_BINARY  messageID = new PT_BINARY(sMessageID);

		String sValidPath = toValidPath(sPath);

		//check resource type
		String sResType = sPathEle[this.getStoreFolderIndex(exchangeVersion)];

		if (this.getPublicFolderStoreName(exchangeVersion).equals(sResType))
		{
			return getLastModified(this.session.getRef(), 
					this.publicFolderStore.getRef(), 
					"", 
					0, 
					sValidPath, 
					messageID.getCB(), 
					messageID.getLPB(), 
					true);
		}

		int iUserIndex = this.getUserIndex(exchangeVersion);
		//Private Folder
		String sMailbox = new String(BackupSetActions.urlDecode(sPathEle[iUserIndex]));

		long lastModified = -1;

		MAPIExMessageBackupManager$PtrTicket mailboxTicket = getUserMailboxTicket(sMailbox);
		
		try
		{
			lastModified = getLastModified(this.session.getRef(), 
					this.mailboxStore.getRef(), 
					sMailbox, 
					mailboxTicket.getPtr(), 
					sValidPath, 
					messageID.getCB(), 
					messageID.getLPB(), 
					false);
		}
		finally
		{
			mailboxTicket.release();
		}
		return lastModified;
	}	

}
