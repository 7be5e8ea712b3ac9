/*
 * Maps file-style operations onto an OpenStack object store: the constructor logs in through
 * OpenStackCredentials and OpenStackStorageService, and every later call passes the shared topDir
 * and storage to that service. Paths built by pathResolver key an attribute cache, which
 * getAttribute and mkdirs fill and which checkType, renameTo and deleteFile read, so a lookup
 * usually has to precede a rename or delete. Writes hand the caller a BlockBuffer while a
 * background thread streams its reader side to the store, with running uploads tracked in
 * uploadTasks. Folders are created parent-first by recursive mkdirs, and a rename is a copy
 * followed by a delete.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CertificateNotTrustedException;
import com.ixdaria.afc.cloud.CertificateTrustManager;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileAttributeCache;
import com.ixdaria.afc.cloud.FilePathValidator;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.InvalidAccessInfoException;
import com.ixdaria.afc.cloud.LoginFailedException;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.cloud.restclient.NonClosingInputStream;
import com.ixdaria.afc.cloud.restclient.ServiceException2;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.BlockBuffer;
import com.ixdaria.afc.io.ThrottledInputStream;
import com.ixdaria.afc.io.ThrottledOutputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.sun.jersey.api.client.Client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * OpenStack storage utility class
 *
 */
public class OpenStackManager extends CloudManager
{
	/**
	 * Container or top-level name passed as the first argument of every storage call; the public
	 * constructor takes it from accessInfo.
	 */
	protected String                                  topDir;
	/**
	 * Cleared at the start of each login and set true only on its two successful returns; the
	 * constructor throws if it is still false.
	 */
	protected boolean                                 loggedIn;
	protected OpenStackAccessInfo               	  accessInfo;
	protected OpenStackStorageService               storage;
	/**
	 * Upload runnables currently running; also the monitor that limits concurrent uploads and the
	 * list checkRunningTasks reports on.
	 */
	ArrayList<Runnable>                               uploadTasks;

	/**
	 * Attributes keyed by validated path; shutdown2 clears it and sets it to null, and that null
	 * marks a finished shutdown.
	 */
	private Cache                                     attributeCache;
	/**
	 * Overridden to report itself as not rooted and with no top dir, since the container goes to
	 * the storage calls separately through topDir.
	 */
	private FilePathValidator 						  pathResolver;

	/**
	 * Holds the token, tenant id, regions and HTTP client; created lazily by login together with
	 * storage.
	 */
	protected OpenStackCredentials session;

	/**
	 * Uses the top dir configured in accessInfo.
	 */
	public OpenStackManager(OpenStackAccessInfo accessInfo, File tempFolder, ConcurrencyManager concurrencyManager, CloudEventSource cloudEventSource, BandwidthThrottle bt) throws CloudException
	{
		this(accessInfo, tempFolder, concurrencyManager, cloudEventSource, bt, accessInfo.getTopDir());
	}

	/**
	 * Builds the cache, upload list and path resolver, then logs in at once, so a constructed
	 * instance has already contacted the server.
	 */
	protected OpenStackManager(OpenStackAccessInfo accessInfo, File tempFolder, ConcurrencyManager concurrencyManager, CloudEventSource cloudEventSource, BandwidthThrottle bt, String topDir) throws CloudException
	{
		super(tempFolder, concurrencyManager, cloudEventSource, bt);
		this.topDir = topDir;
		this.accessInfo = accessInfo;
		loggedIn = false;

		// The debug flag picks the cache type; both hold up to 16384 entries.
		attributeCache = debugEnabled? new FileAttributeCache(16384):new BoundedCache(16384);
		uploadTasks = new ArrayList<Runnable>();
		pathResolver = new FilePathValidator(this, OpenStackManager.class.getSimpleName())
		{
			@Override
			public final boolean isRooted() { return false; }
			@Override
			public final String getTopDir() { return null; }
		};

		// Both start null so the first login builds a fresh session and storage service.
		session = null;
		storage = null;

		try
		{
			String loginResult = login();
			if (infoEnabled) System.out.println(loginResult);
		}
		catch (MalformedURLException e) {
			// A malformed host or port surfaces here as a CloudException carrying the URL error.
			throw new CloudException("[OpenStackManager.<init>] Failed to create credentials: " + e.getMessage(), e);
		}

		if (!loggedIn)
		{
			throw new LoginFailedException(accessInfo);
		}
	}

	/**
	 * Creates the session on the first call and reuses it afterwards, fetches user data, then
	 * decides by tenant id: no tenant in either the session or accessInfo is a partial success,
	 * and a configured tenant that the session lacks is a failure.
	 */
	public String login() throws CloudException, MalformedURLException
	{	
		final String method = "OpenStackManager.login";
		final String sMethod = "[" + method + "]";

		loggedIn = false;
		try
		{
			if (session == null || storage == null)
			{
				URL url = new URL(accessInfo.isUseSsl()? "https":"http", accessInfo.getHost(), accessInfo.getPort(), "/v2.0/tokens");
				session = new OpenStackCredentials(accessInfo, url);
				storage = new OpenStackStorageService(session, accessInfo);
			}
			else
			{
				// Clearing token and expiry stops the next request from reusing credentials from
				// the earlier login.
				session.setToken(null); // reset the token if it is a reuse of exists session 
				session.setTokenExpiry((Date) null);
			}
			storage.getUserData();
			String aname = session.getTenantId();
			// Example: accessInfo tenant "" and session tenant null return success with a hint to
			// call getTenants; accessInfo tenant "t1" with session tenant null throws instead.
			if (aname == null && (accessInfo.getTenantId() == null || "".equals(accessInfo.getTenantId())))
			{
				if (infoEnabled) System.out.println(sMethod + " tenant id is missing. Obtain tenants list for selection.");
				loggedIn = true;
				return "Login successfully without tenant id. Please call \"getTenants()\" to obtain tenant name and id map";
			}
			else if (aname == null)
			{
				if (infoEnabled) System.out.println(sMethod + " failed in getting account name for user: " + accessInfo.getUserName());
				throw new LoginFailedException(accessInfo);
			}
			
			loggedIn = true;
			return "Login successfully, Username: " + accessInfo.getUserName();
		}
		catch (ServiceException2 se)
		{
			String errMsg = "Failed to login OpenStack";
			if (debugEnabled) se.printStackTrace();
			throw new ConnectFailedException(sMethod + errMsg + " " + se.getMessage(), se);
		}
		catch (CloudException e)
		{
			// Rethrown as-is so the LoginFailedException above is not rewrapped as
			// ConnectFailedException by the generic catch below.
			throw e;
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause();
			// A handshake rejected by the peer check is turned into a certificate error when the
			// relaxed trust manager stored in the client properties recorded the server chain.
			if (cause != null && cause instanceof SSLPeerUnverifiedException) {
				Client client = session.getClient();
				Map properties = client.getProperties();
				CertificateTrustManager trustMgr = (CertificateTrustManager)properties.get("com.ixdaria.afc.cloud.RelaxedTrustManager");
				X509Certificate[] chain;
				if ((chain = trustMgr.getLastServerChain()) != null && chain.length !=0) {
					// Carries the first certificate of the recorded chain so the caller can show
					// which certificate was refused.
					throw new CertificateNotTrustedException(chain[0], e);
				}
				else {
					throw new ConnectFailedException("SSL is not supported." , e);
				}
			} else {
				String errMsg = "Failed to login OpenStack, (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
				if (debugEnabled) e.printStackTrace();
				throw new ConnectFailedException(sMethod + errMsg, e);
			}
		}
	}

	/**
	 * Logs in first when no storage service exists yet; service errors become
	 * ConnectFailedException.
	 */
	public final Map<String, String> getTenants () throws ConnectFailedException, InvalidAccessInfoException, CloudException, MalformedURLException
	{
		if (storage == null) {
			login();  
		}
		try {
			return storage.getTenants2();
		}
		catch (ServiceException2 se)
		{
			if (debugEnabled) se.printStackTrace();
			String method = "[OpenStackManager.getTenants]";
			throw new ConnectFailedException(method + " Failed to obtain tenants: " + se.getMessage(), se);
		}
	}
	
	/**
	 * Returns the region set held by the session, logging in first if no session exists.
	 */
	public final Set<String> getTenantNames() throws CloudException, MalformedURLException {
		if (session == null) login();
		
		return session.getRegions();
	}
	
	/**
	 * Returns null when login succeeded without a tenant.
	 */
	public final String getTenantId() throws CloudException, MalformedURLException {
		if (session == null) login();
		
		return session.getTenantId();
	}

	/**
	 * Only builds the iterator, so listing failures during iteration are not caught here;
	 * SneakyThrows lets the CloudException escape without a throws clause.
	 */
	@Override
	@lombok.SneakyThrows
	protected final FolderIterator<FileAttribute> listFolder (String fullPath, boolean skipFiles, boolean skipFolders)
	{
		final String method = "OpenStackManager.list";
		String sMethod = "[" + method + "] ";

		if (infoEnabled) System.out.println(sMethod + fullPath);

		// Zero when timing is off; the finally block prints only when it is on, and here it
		// measures iterator creation, not iteration.
		final long startTime = performEnabled? System.nanoTime():0;
		String path = fullPath;
		if (path.endsWith("/")) path = path.substring(0, path.length()-1);
		try
		{
			// The iterator receives the untrimmed fullPath.
			OpenStackFolderIterator iter = OpenStackFolderIterator.create(fullPath, skipFiles, skipFolders);
			iter.setCloudManager(this);
			return iter;
		}
		catch (Exception e)
		{
			String errMsg = "Failed to list path: " + fullPath;
			logDebug(method, errMsg);
			throw new CloudException(sMethod + errMsg, e);
		}
		finally
		{
			if (performEnabled) System.out.println("[" + method + "] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
	}

	/**
	 * For files with skipFolder set, the zip-name parse result is returned without contacting the
	 * store; a parse failure is reported as an event and the method falls back to a remote lookup.
	 */
	@Override
	protected final FileAttribute getAttribute(String parent, String target, FileType targetType, boolean skipFolder, boolean isSourceForConcatRestore) throws CloudException
	{
		try
		{
			if (skipFolder && targetType == FileType.FILE) {
				return parseZipName(target);
			}
		} catch (CloudException e) {
			eventManager.fireErrorEvent("[OpenStackManager.getFileAttribute] Failed to parseZipName, " +
					 target + ", in " + parent + ".Treating it file as not gzipped ...");
		} 

		final long startTime = performEnabled? System.nanoTime():0;
		final String method = "OpenStackManager.getFileAttribute";
		final String sMethod= "[" + method + "] ";
		// Local copies so the whole call uses the same service and container.
		OpenStackStorageService storage = this.storage;
		String topDir = getTopDir2();
		String sPath = pathResolver.validatePath(parent, target);

		if (infoEnabled) System.out.println("[OpenStackManager.getFileAttribute] " + sPath);
		// A null path is rejected before any remote call.
		if (sPath == null)
		{
			String errMsg = " null file name";
			logDebug(method, errMsg);
			throw new CloudException(method + errMsg);
		}

		FileAttribute fa = null;
		try
		{
			String path, name;
			// Splits at the last slash: "a/b/c.txt" gives path "a/b" and name "c.txt"; "/c.txt"
			// and "c.txt" both give a null path and name "c.txt".
			int lastPathChar = sPath.lastIndexOf("/");
			if (lastPathChar >= 0) // we have path and name
			{
				if (lastPathChar == 0) path = null;
				else	path = sPath.substring(0, lastPathChar);
				name = sPath.substring(lastPathChar + 1, sPath.length());
			}
			else  // only name
			{
				path = null;
				name = sPath;
			}

			StorageObject obj = storage.getObjectDetails(topDir, path, name);
			if (obj != null)
			{
				// A missing modified date becomes 0; folders map to DIRECTORY and everything else
				// to FILE.
				fa = new FileAttribute(obj.getName(), (obj.isFolder()?FileType.DIRECTORY:FileType.FILE), (obj.getModifiedDate() == null? 0: obj.getModifiedDate().getTime()), obj.getSize(), 0);
				// Cached under the full validated path, the key checkType and deleteFile look up;
				// a missing object returns null and caches nothing.
				attributeCache.put(sPath, fa);
			}
			return fa;
		}
		catch (ServiceException2 se)
		{
			String errMsg = "Failed to get file attribute, sPath: " + sPath;
			logServiceError(method, errMsg, se);
			throw new CloudException(sMethod + errMsg + ", Http code: " + se.getStatusCode() + ", " + se.getMessage(), se);
		}
		catch (Exception e)
		{
			String errMsg = "Failed to get file attribute, sPath: " + sPath + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
			logDebug(method, errMsg);
			if (debugEnabled) e.printStackTrace();
			throw new CloudException(sMethod + errMsg, e);
		}
		finally
		{
			if (performEnabled) System.out.println("[" + method + "] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
	}

	@Override
	public IAccessInfo getAccessInfo() { return accessInfo; }

	public final String getTopDir2() { return topDir; }

	protected final Cache getAttributeCache() { return attributeCache; }

	protected OpenStackStorageService getStorage() { return storage; }

	/**
	 * When a parent is given, the target must be a file first; with a null parent that check is
	 * skipped.
	 */
	public final synchronized InputStream openInputStream2 (String targetParent, String targetName) throws CloudException
	{  	
		final String method = "OpenStackManager.getInputStream";
		String sMethod = "[" + method + "] ";

		final long startTime = performEnabled? System.nanoTime():0;
		if (targetParent != null)
		{
			boolean isFile = isFile(targetParent, targetName);
			if (!isFile)
			{
				String errMsg = "Target is not a file, sParent=" + targetParent + ", sName=" + targetName;
				logDebug(method, errMsg);
				throw new CloudException(sMethod + errMsg);
			}
		}

		OpenStackStorageService storage = this.storage;
		String topDir = getTopDir2();
		String sPath = pathResolver.validatePath(targetParent, targetName);

		if (infoEnabled) System.out.println("[OpenStackManager.getInputStream] " + sPath);
		try
		{
			InputStream is = storage.getDownloadInputStream(topDir, sPath);
			// Only with encryption enabled is the download throttled and buffered in 262144-byte
			// chunks; otherwise only progress is reported.
			if (isEncryptionEnabled())
			{
				return new ProgressInputStream(new BufferedInputStream(new ThrottledInputStream(is, ioConfig), 262144), eventManager);
			}
			else
			{
				return new ProgressInputStream(is, eventManager);
			}
		}
		catch (ServiceException2 se)
		{
			String errMsg = "Failed to getInputStream of file: " + sPath;
			throw new CloudException(sMethod + errMsg + ", Http code: " + se.getStatusCode() + ", " + se.getMessage(), se);
		}
		catch (Exception e)
		{
			String errMsg = "Failed to getInputStream of file: " + sPath + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
			logDebug(method, errMsg);
			if (debugEnabled) e.printStackTrace();
			throw new CloudException(sMethod + errMsg, e);
		}
		finally
		{
			// Timing covers opening the stream, not reading it.
			if (performEnabled) System.out.println("[" + method + "] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
	}

	/**
	 * Returns at once while a separate thread uploads whatever the caller writes; the upload
	 * outcome is reported through the buffer rather than returned here.
	 */
	public final synchronized OutputStream openOutputStream (String targetParent, String targetName) throws CloudException
	{
		final String method = "OpenStackManager.getOutputStream";
		String sMethod = "[" + method + "] ";

		final long startTime = performEnabled? System.nanoTime():0;
		// A null parent means the top of the container, which also skips the parent check below.
		if (targetParent == null) targetParent = "";
		final String sPath = pathResolver.validatePath(targetParent, targetName);
		if (sPath == null)
		{
			String errMsg = " null target file name";
			logDebug(method, errMsg);
			throw new CloudException(sMethod + errMsg);
		}
		else if ("".equals(sPath))
		{
			String errMsg = " empty target file name";
			logDebug(method, errMsg);
			throw new CloudException(sMethod + errMsg);
		}
		if (infoEnabled) System.out.println("[OpenStackManager.getOutputStream] " + sPath);

		try
		{
			// A missing parent folder is created, with its own parents, through mkdirs().
			if (!targetParent.equals("") && !exists2(targetParent))
			{
				mkdirs(targetParent); //make sure parent exists
			}

			// The caller writes into bb; the upload thread reads from its input stream.
			final BlockBuffer bb = new BlockBuffer(true);
			// Runs on its own thread and owns the read side of the buffer until it closes it in
			// the finally block.
			Runnable task = new Runnable()
			{
				// Wrapped so the upload call cannot close the stream itself; run closes it
				// explicitly with closeStream.
				private NonClosingInputStream uploadStream = new NonClosingInputStream(new ProgressInputStream(bb.getInputStream(), eventManager));
				private BlockBuffer buffer = bb;
				private String path = sPath;

				// Waits for a free upload slot, uploads, then in every outcome records any failure
				// on the buffer, closes the stream and frees the slot.
				public final void run()
				{
					final String method = "OpenStackManager.getOutputStream$Runnable.run()";
					boolean status = false;
					boolean retry = false;
					CloudException ex = null;
					try
					{
						// at most 4 uploads run at the same time
						synchronized (uploadTasks)
						{
							while (uploadTasks.size() >= 4)
							{
								// Timed wait, so the size is rechecked once a second; interrupts
								// are ignored.
								try { uploadTasks.wait(1000); } catch (InterruptedException ie) {}
							}
							uploadTasks.add(this);
						}

						int retryCount = 0;
						// Every failure path sets retryCount to 4, so the loop stops after one
						// attempt whether it succeeded or not.
						do
						{
							try
							{   String topDir = getTopDir2();
								getStorage().uploadFile(topDir, path, uploadStream);
								status = true;
								ex = null;
							}
							catch (ServiceException2 se)
							{
								if (isRequestTooLarge (se))
								{
									// The early return still runs the outer finally, so the quota
									// error reaches the buffer and the slot is released.
									ex = new QuotaExceededException(accessInfo.getCloudName(), path, se);
									return;
								}
								retry = true;
								retryCount = 4;
								ex = new CloudException("Failed to get OutputStream of file: " + path + ", " + se.getMessage(), se);
								if (debugEnabled) se.printStackTrace();
							}
							catch (Exception e)
							{
								retry = true;
								retryCount = 4;
								ex = new CloudException("Failed to get OutputStream of file: " + path + ", " + e.getClass().getCanonicalName() + ": " + e.getMessage(), e);
								String errMsg = "Failed to get OutputStream of file: " + path + ", " + e.getMessage();
								logDebug(method, errMsg);
								if (debugEnabled) e.printStackTrace();
							}
							finally
							{
								if (!status && retryCount != 0 && !retry && retryCount < 4)
								{
									logDebug(method, "This request will be retry soon, sPath: " + path);
								}
							}
						} while (!status && retryCount < 4);
					}
					finally
					{
						// Only a failed upload passes its exception to the buffer, where the
						// writer side can pick it up.
						if (!status && ex != null)
						{
							buffer.setException(ex);
						}
						try { uploadStream.closeStream(); } catch (Exception e) {}
						synchronized (uploadTasks)
						{
							// Removing the task frees a slot for uploads waiting above.
							uploadTasks.remove(this);
						}
						logDebug(method, "Upload path: " + path + (status?" successfully,":" with error!") + " still " + uploadTasks.size() + " upload tasks are running.");
					}
				}
			};
			// The thread joins the manager's thread group and is named after the method and target
			// path.
			new Thread(threadGroup, task, method + ": " + sPath).start();
			// As with downloads, encryption adds throttling and a 262144-byte buffer in front of
			// the block buffer.
			if (!isEncryptionEnabled())
			{
				return bb;
			}
			else
			{
				return new BufferedOutputStream(new ThrottledOutputStream(bb, ioConfig), 262144);
			}
		}
		finally
		{
			if (performEnabled) System.out.println("[" + method + "] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
	}

	// creates missing parent directories first, returns false if the directory already exists
	public final synchronized boolean mkdirs(String target) throws CloudException
	{
		// Synchronized and reentrant, so the recursive call for the parent runs on the same lock.
		final String method = "OpenStackManager.mkdirs";
		String sMethod = "[" + method + "] ";

		if (infoEnabled) System.out.println("[OpenStackManager.mkdirs] " + target);

		final long startTime = performEnabled? System.nanoTime():0;
		if (target == null)
		{
			String errMsg = "directory cannot be null";
			logDebug(method, errMsg);
			throw new CloudException(sMethod + errMsg);
		}
		else if ("".equals(target))
		{
			// The empty path is the container top and counts as created.
			return true;
		}

		OpenStackStorageService storage = this.storage;
		String topDir = getTopDir2();

		String sPath = target;

		String sName;
		// A trailing slash is dropped first: "a/b/" becomes "a/b" with parent "a" and name "b".
		if (sPath.endsWith("/"))
			sPath = sPath.substring(0, sPath.length() - 1);
		sName = FileUtil.getParentPath(sPath);
		String sFileName = FileUtil.getFileName(sPath);
		// A top-level name has no parent path and is treated as a child of the container top.
		if (sName == null)
		{
			sName = "";
		}

		try {
			// Example: creating "a/b/c" when only "a" exists recurses to mkdirs("a"), which
			// returns false, then creates "a/b" and finally "a/b/c".
			if (exists(sName, sFileName)) {                       
				return false;
			}

			mkdirs(sName);
			storage.createFolder(topDir, sPath);
			FileAttribute fa = new FileAttribute(sFileName, FileType.DIRECTORY, 0, 0, 0);
			// The new folder is cached as a directory with zero times and size, so later checks
			// need no remote call.
			attributeCache.put(sPath, fa);

			return true;
		}
		catch (QuotaExceededException e)
		{
			// Rethrown so a quota error from a nested mkdirs is not rewrapped by the generic
			// catch.
			throw e;
		}
		catch (ServiceException2 se)
		{
			// Only a 413 with one of the two known bodies counts as a quota error.
			if (isRequestTooLarge(se)) throw new QuotaExceededException(accessInfo.getCloudName(), target, se);
			String errMsg = "Failed to mkdirs, path: " + target;
			logServiceError(method, errMsg, se);
			throw new CloudException(sMethod + errMsg + ", Http code: " + se.getStatusCode() + ", " + se.getMessage(), se);
		}
		catch (Exception e)
		{
			String errMsg = "Failed to mkdirs, path: " + target + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
			logError(method, errMsg, e);
			throw new CloudException(sMethod + errMsg, e);
		}
		finally
		{
			if (performEnabled) System.out.println("[" + method + "] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
	}

	public final boolean exists (String parent, String name) throws CloudException
	{
		return checkType(parent, name, 0);
	}

    /**
     * Type 0 tests existence, 1 a file and 2 a directory; any other value throws.
     */
    private synchronized boolean checkType(String directory, String filename, int type) throws CloudException
    {
        // Only the exists check is timed here, since isFile and isDirectory time themselves.
        final long startTime = performEnabled && (type == 0)? System.nanoTime():0;
        final String method;
        switch (type)
        {
            case 0: method = "OpenStackManager.exists"; break;
            case 1: method = "OpenStackManager.isFile"; break;
            case 2: method = "OpenStackManager.isDir";  break;
            default:
            {
                String errMsg = " Unknown file type checking of " + type;
                logDebug("OpenStackManager.exists", errMsg);
                throw new CloudException("[OpenStackManager.exists] " + errMsg);
            }
        }
        String sMethod = "[" + method + "] ";

        String sPath = pathResolver.validatePath(directory, filename);
        if(infoEnabled) System.out.println(sMethod + sPath);
        // A null path is only logged and the lookup goes on.
        if(sPath == null)
        {
            String errMsg = " null file name.";
            logDebug(method, errMsg);
        }

        // The empty path is the container top: it exists, is not a file and is a directory.
        if ("".equals(sPath)) return (type==0? true : (type==2));

        boolean isExists = false;
        boolean isParentExists = false;
        try
        {
        	FileAttribute fa = (FileAttribute) attributeCache.get(sPath);    // use the cached attribute when present
            if (fa != null)
            {
            	isExists = true;
            	// Despite its name, isParentExists holds whether the found entry is a directory.
            	isParentExists = fa.getFileSystemObjectType().equals(FileType.DIRECTORY);
            }
            else if ((fa = getFileAttribute3(directory, filename)) != null)
            {
            	isExists = true;
            	isParentExists = fa.getFileSystemObjectType().equals(FileType.DIRECTORY);
            }

            
            // Example: a cached DIRECTORY entry gives exists true, isFile false and isDirectory
            // true.
            return (type==0? isExists : (type==1? (isExists & !isParentExists) : isParentExists));
        }
        finally
        {
            if (performEnabled && (type == 0)) System.out.println("[OpenStackManager.exists] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
        }
    } 
	
	public final synchronized boolean isFile (String parent, String name) throws CloudException
	{
		final long startTime = performEnabled? System.nanoTime():0;
		try
		{
			return checkType(parent, name, 1);        
		}
		finally
		{          
			if (performEnabled) System.out.println("[OpenStackManager.isFile] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
	}

	public final synchronized boolean isDirectory (String fromParent, String fromName) throws CloudException
	{
		final long startTime = performEnabled? System.nanoTime():0;
		try
		{
			return checkType(fromParent, fromName, 2);
		}
		finally
		{
			if (performEnabled) System.out.println("[OpenStackManager.isDir] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
	}
	
	/**
	 * Returns false, without throwing, when the source is a non-empty directory, is not in the
	 * cache, or the target already exists.
	 */
	public final boolean renameTo (String fromParent, String fromName, String toParent, String toName) throws CloudException
	{
		final long startTime = performEnabled? System.nanoTime():0;

		final String method = "OpenStackManager.renameTo";
		String sMethod = "[" + method + "] ";
		if (infoEnabled) System.out.println(sMethod + "from " +  resolvePath(fromParent, fromName) + " to " +  resolvePath(toParent, toName));
		OpenStackStorageService storage = this.storage;
		String topDir = getTopDir2();
		String sFromPath = pathResolver.validatePath(fromParent, fromName);
		String sToPath = pathResolver.validatePath(toParent, toName);
		
		// Identical paths count as a completed move.
		if (sToPath.equals(sFromPath)) {
			String errMsg = "No need to move as \"ToPath\" is the same as \"FromPath\"";
			logDebug(method, errMsg);
			return true;
		}
		
		if(isDirectory(sFromPath)){
		      FolderIterator<FileAttribute> fitr = listFiles(sFromPath);
		      boolean notEmpty = false;
		      if(fitr.hasNext()){
		        notEmpty = true;
		      }
		      if (notEmpty) {
		        String logMessage_7 = "Source path is a non-empty directory: " + sFromPath;
		        logDebug(method, logMessage_7);
		        return false;                
		      }
		}
		
		// The source must already be cached; this method does not fetch it.
		FileAttribute oldFa = (FileAttribute) attributeCache.get(sFromPath);
		if (oldFa == null) 
		{                
			String errMsg = "Source path return null in getFileAttribute()";
			logDebug(method, errMsg);
			return false;                
		}
		
		// A missing target parent is created; the target itself is checked only when the parent
		// already existed.
		if ( toParent == null || toParent.equals("")  || exists2(toParent))   {
		      // parent exists     
		      if (exists2(sToPath))  //target name exists
		      {   String errMsg = "Target already exists, path: " + sToPath ;
		          logDebug(method, errMsg);
		          return false;
		      }
		}else	mkdirs(toParent); //try to make parent exists
		
		// Dropped before the copy, so the source entry stays gone even if the move fails; no entry
		// is added for the target.
		attributeCache.remove(sFromPath);
		try
		{
			// move = copy to the new name, then delete the source
			if (!storage.hasTokenProvider())
			{
				throw new ServiceException2("[OpenStackStorageService.moveStorageObject] OpenStackStorageService is not authenticated");
			}
			if (sFromPath == null || sFromPath.equals(""))
			{
				// These argument errors are caught below and rethrown as CloudException.
				throw new IllegalArgumentException("[OpenStackStorageService.moveStorageObject] storage object name (from) cannot be null or empty.");
			}
			if (sToPath == null || sToPath.equals(""))
			{
				throw new IllegalArgumentException("[OpenStackStorageService.moveStorageObject] storage object name (to) cannot be null or empty.");
			}
			storage.copyStorageObject(topDir, sFromPath, sToPath);
			// Deleted as a non-folder after a successful copy; if the copy fails the source is
			// left in place.
			storage.deleteStorageObject(topDir, sFromPath, false);
		}
		catch (ServiceException2 se)
		{
			String errMsg = "Failed in renaming file, sFromParent: " + fromParent + ", sFromName: " + fromName + ", sToParent: " + toParent +  ", sToName: " + toName;
			logServiceError(method, errMsg, se);
			if (debugEnabled) se.printStackTrace();
			throw new CloudException(sMethod + errMsg + ", Http code: " + se.getStatusCode() + ", " + se.getMessage(), se);
		}
		catch (Exception e)
		{
			String errMsg = "Failed in renaming file, sFromParent: " + fromParent + ", sFromName: " + fromName + ", sToParent: " + toParent +  ", sToName: " + toName + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
			logDebug(method, errMsg);
			if (debugEnabled) e.printStackTrace();
			throw new CloudException(sMethod + errMsg, e);
		}

		finally
		{
			if (performEnabled) System.out.println("[" + method + "] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
		return true;
	}

	/**
	 * SneakyThrows lets the CloudException thrown below escape without a throws clause.
	 */
	@lombok.SneakyThrows
	public final boolean deleteFile (String fF, String fIn)
	{
		final long startTime = performEnabled? System.nanoTime():0;

		final String method = "OpenStackManager.delete";
		String sMethod = "[" + method + "] ";

		OpenStackStorageService storage = this.storage;
		String topDir = getTopDir2();
		String sPath = pathResolver.validatePath(fF, fIn);
		String sep = "/";

		if (infoEnabled) System.out.println(sMethod + sPath);
		if (sPath == null)
		{
			String errMsg = " null file name";
			logDebug(method, errMsg);
			throw new CloudException(sMethod + errMsg);
		}
		else if ("".equals(sPath) || sep.equals(sPath))
		{
			String errMsg = " empty source file name, " + fIn;
			logDebug(method, errMsg);
			throw new CloudException(sMethod + errMsg);
		}
		try
		{
			// exists also fills the cache that the lookup below depends on.
			if (!exists(fF, fIn) ){   	
				logDebug(method, "Target path does not exists [" + sPath + "]" );          
				return false;    
			}  

			// The delete event starts only after the target is known to exist; the failure paths
			// below cancel it.
			eventManager.startDelete(sPath);
			FileAttribute fa = (FileAttribute) attributeCache.get(sPath);
			if (fa == null) 
			{
				String errMsg = "Abnormal failure in getting record from cache, path: " + sPath;
				logDebug(method, errMsg);
				throw new CloudException(sMethod + errMsg);
			}

			// The branches differ only in the folder flag passed to deleteStorageObject.
			boolean isFolder = fa.getFileSystemObjectType()==FileType.DIRECTORY;       

			if (isFolder) {   
				try
				{    
					return storage.deleteStorageObject(topDir, sPath, isFolder);
				}
				catch (ServiceException2 se)
				{
					// A 404 returns false, as if the path had not existed.
					if (se.getStatusCode() == 404)
					{
						logDebug(method, "target path does not exists [" + sPath + "]" );          
						return false;
					}
					eventManager.cancelDelete(sPath);
					String errMsg = "failed in delete file, path: " + sPath + ", http code: " + se.getStatusCode() + ", " + se.getMessage() + "\n";
					logDebug(method, errMsg);
					throw new CloudException(sMethod + errMsg, se);
				}
				catch (Exception e)
				{
					eventManager.cancelDelete(sPath);
					String errMsg = "failed in delete file, path: " + sPath + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
					logDebug(method, errMsg);
					throw new CloudException(sMethod + errMsg, e);
				}
				finally
				{
					// The cached entry is dropped whatever the outcome.
					attributeCache.remove(sPath);
				}

			} else {  
				try
				{    
					return storage.deleteStorageObject(topDir, sPath, isFolder);
				}          
				catch (ServiceException2 se)
				{
					if (se.getStatusCode() == 404)
					{
						logDebug(method, "target path does not exists [" + sPath + "]" );          
						return false;
					}
					eventManager.cancelDelete(sPath);
					String errMsg = "failed in delete file, path: " + sPath + ", http code: " + se.getStatusCode() + ", " + se.getMessage() + "\n";
					logDebug(method, errMsg);
					throw new CloudException(sMethod + errMsg, se);
				}
				catch (Exception e)
				{
					eventManager.cancelDelete(sPath);
					String errMsg = "failed in delete file, path: " + sPath + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
					logDebug(method, errMsg);
					throw new CloudException(sMethod + errMsg, e);
				}
				finally
				{
					attributeCache.remove(sPath);
				}
			}
		}
		finally
		{
			if (performEnabled) System.out.println("[" + method + "] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
	}

	/**
	 * Returns 0 when no attribute is found.
	 */
	public final long lastModified (String parent, String target) throws CloudException
	{
		final long startTime = performEnabled? System.nanoTime():0;
		if (infoEnabled) System.out.println("[OpenStackManager.lastModified] " + resolvePath(parent, target));

		try
		{
			FileAttribute fa = getFileAttribute3(parent, target);
			if (fa == null) return 0;
			return fa.getLastModified();
		}
		finally
		{
			if (performEnabled) System.out.println("[OpenStackManager.lastModified] takes " + ((System.nanoTime() - startTime)/1000000L) + "ms to complete.");
		}
	}

	/**
	 * Modification times cannot be set on this store, so every call throws.
	 */
	public final void setModifiedTime (String fF, String fIn, long lastModified) throws CloudException
	{
		throw new CloudException("OpenStackManager.setLastModified(): function not support!");
	}

	@Override
	public final synchronized void shutdown2()
	{
    	// A null cache means shutdown already ran, so repeat calls do nothing.
    	if (attributeCache == null) return;
		super.shutdown2();
		
		// Only logs still-running uploads; it does not wait for them or stop them.
		checkRunningTasks();
		attributeCache.clear();
		attributeCache = null;
	}

	protected void checkRunningTasks ()
	{
		if (uploadTasks.size() > 0)
		{
			logDebug("OpenStackManager.clearService", " Running tasks still exists, upload: " + uploadTasks.size());
		}
	}

	/**
	 * True only for HTTP 413 with one of two exact message bodies; any other 413 is handled as an
	 * ordinary service error.
	 */
	protected static boolean isRequestTooLarge (ServiceException2 se)
	{
		if (413 == se.getStatusCode() && 
		   ("Upload exceeds quota.".equals(se.getMessage()) || "<html><h1>Request Entity Too Large</h1><p>The body of your request was too large for this server.</p></html>".equals(se.getMessage())))
		{
			return true;
		}
		return false;
	}

}
