/*
 * Connects to Dropbox with an access token and implements the CloudManager operations (folder
 * listing, attribute lookup, existence and type checks, mkdirs, rename, delete and streamed
 * transfer) on top of DbxClient. Login happens in the constructor, so the other instance methods
 * rely on client being set, and shutdown2 clears both client and attributeCache. Metadata answers
 * are stored in attributeCache under the resolved path; checkFileType reads that cache before
 * asking the service, and mkdirs, renameTo and deleteFile keep it in step with their changes.
 * Reads and writes run on worker threads (DropboxDownloadTask, DropboxUploadTask) that exchange
 * bytes with the caller through a BlockBuffer and register themselves in downloadTasks or
 * uploadTasks. Many remote calls are retried up to ten times on RetryLater (100 ms pause) or
 * status 502 (1 s pause), and the two static methods run the web authorization that yields an
 * access token.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudFatalException;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.DropboxAccessInfo;
import com.ixdaria.afc.cloud.FilePathValidator;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LoginFailedException;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.BlockBuffer;
import com.ixdaria.afc.io.ThrottledInputStream;
import com.ixdaria.afc.io.ThrottledOutputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.Cache;
import com.dropbox.core.DbxAccountInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Locale;

public class DropboxManager extends CloudManager
{
	/**
	 * Copied from the access info in the constructor and used only by login, where a null token
	 * ends construction with CloudFatalException.
	 */
	private String accessToken;

	private DropboxAccessInfo accessInfo;

	/**
	 * Filled by login with the account's numeric user id written as a decimal string.
	 */
	private String accountId;

	private String accountName;

	/**
	 * Package-visible so the download and upload tasks can call it directly; it is null until
	 * login succeeds and again after shutdown2.
	 */
	DbxClient client;

	// Caches file attributes by path.
	private Cache attributeCache;

	// Keeps track of all running download tasks
	ArrayList<Runnable> downloadTasks;

	// Keeps track of all running upload tasks
	ArrayList<Runnable> uploadTasks;

	/**
	 * Every remote path in this class is built by this resolver's validatePath from a parent and a
	 * name.
	 */
	private FilePathValidator pathResolver;

	// Request config passed to DbxClient; when null, one is built at login.
	static DbxRequestConfig requestConfig = null;

	// The pending web authorization session.
	private static DropboxWebAuth authSession = null;


	/**
	 * Constructor.
	 * @param accessInfo IAccessInfo instance contains information to about how to login Dropbox.
	 * @param workingLocation Temporary folder for storing intermediate files.
	 * @param concurrencyManager ConcurrencyManager instance that controls the number of concurrent download/upload.
	 * @param eventSource Listener instance that listens to data transfer events.
	 * @param bwt Bandwidth throttle for the data transfer.
	 * @throws LoginFailedException Exception thrown when failed to login to Dropbox.
	 * @throws ConnectFailedException Exception thrown when failed to connect to Dropbox.
	 */
	public DropboxManager(DropboxAccessInfo accessInfo, File workingLocation, ConcurrencyManager concurrencyManager,
			CloudEventSource eventSource, BandwidthThrottle bwt)
	{
		super(workingLocation, concurrencyManager, eventSource, bwt);
		this.accessInfo = accessInfo;
		client = null;
		accessToken = accessInfo.getAccessToken();

		// Shared by getAttribute, checkFileType, mkdirs, renameTo and deleteFile; shutdown2 sets
		// it to null, which later calls use as the sign that shutdown already ran.
		attributeCache = new BoundedCache(16384);
		downloadTasks = new ArrayList<Runnable>();
		uploadTasks = new ArrayList<Runnable>();

		// Anonymous resolver that answers isRooted with true and an empty top directory, so
		// resolved paths are not placed under any subfolder prefix.
		pathResolver = new FilePathValidator(this, DropboxManager.class.getSimpleName())
		{
			@Override
			public final boolean isRooted()
			{
				return true;
			}
			
			@Override
			public final String getTopDir()
			{
				return "";
			}
		};

		// Login runs inside the constructor, so a manager that is constructed at all has a live
		// client and filled account fields; login's checked exceptions leave the constructor
		// through @SneakyThrows.
		String msg = login();
		if (infoEnabled)
		{
			System.out.println(msg);
		}
	}

	/**
	 * Starts a web authorization with Dropbox and returns its authorization URL.
	 * @return the authorization URL, or null if no authorization session was created.
	 */
	public static String getAuthUrl2(String accessInfoId, String accessInfoSecret, ProxyInfo proxyInfo)
	{
		String authUrl = null;
		// The session is static, so each call replaces any pending one, and only the URL from the
		// latest call can later be passed to finishAuthorization.
		authSession = new DropboxWebAuth(accessInfoId, accessInfoSecret, proxyInfo);
		if (authSession != null)
		{
			authUrl = authSession.authUrl;
		}
		return authUrl;
	}

	@SneakyThrows
	public static String finishAuthorization(String lastAuthUrl, String tempAuthCode)
	{
		String accessToken = null;
		
		// Checks run in order (code, URL, pending session, URL match); the match ties the code to
		// the session whose URL the user visited, so a code from an older URL is refused.
		if(tempAuthCode == null)
		{
			throw new CloudException("[DropboxManager.getAuthCode] Temporary auth code cannot be null!");
		}
		
		if(lastAuthUrl == null)
		{
			throw new CloudException("[DropboxManager.getAuthCode] Last authorize URL cannot be null!");
		}
		
		if(authSession == null)
		{
			throw new CloudException("[DropboxManager.getAuthCode] Web authroization did not started yet. Please call \"" + 
					"getAuthUrl()\" again.");			
		}
		
		if(!lastAuthUrl.equals(authSession.authUrl))
		{
			throw new CloudException("[DropboxManager.getAuthCode] Authorization URL does not match with the last issued.");
		}

		DbxAuthFinish authFinish = null;

		try
		{
			// Trades the one-time code for an access token; a null finish result leaves the
			// returned token null instead of failing.
			authFinish = authSession.auth.finish(tempAuthCode);

			if (authFinish != null)
			{
				accessToken = authFinish.accessToken;
			}
		}
		catch (DbxException e)
		{
			// Dropbox errors are wrapped in CloudException, which leaves this undeclared method
			// through @SneakyThrows.
			throw new CloudException("[DropboxManger.getAuthCode] " + e.getMessage(), e);
		}

		return accessToken;
	}

	/**
	 * Login to Dropbox.
	 * @return The login success message.
	 * @throws LoginFailedException Exception thrown when failed to login to Dropbox.
	 * @throws ConnectFailedException Exception thrown the failed to connect to Dropbox.
	 */
	@SneakyThrows
	private String login()
	{
		if(accessToken == null)
		{
			throw new CloudFatalException("[DropboxManager.login] Access token cannot be null");			
		}
		
		String failedReason = "[DropboxManager.login] Failed to access Dropbox";

		DbxRequestConfig config = null;

		try
		{
			// A static requestConfig, when set, is used as it is and the access info's proxy is
			// then ignored; otherwise a config is built, with an HTTP proxy requestor only when
			// proxy info is present.
			if (requestConfig == null)
			{
				Proxy p = null;
				ProxyInfo pInfo = accessInfo.getProxyInfo();
				if (pInfo != null)
				{
					p = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(pInfo.getHost(), Integer.valueOf(pInfo.getPort()).intValue()));
					config = new DbxRequestConfig("BackupApp",
							Locale.getDefault().toString(), new StandardHttpRequestor(p));
				}
				else
				{
					config = new DbxRequestConfig("BackupApp", Locale.getDefault().toString());
				}

			}
			else
			{
				config = requestConfig;
			}

			DbxHost dbxHost = DbxHost.Default;
			client = new DbxClient(config, accessToken, dbxHost);

			// This account call is where the token and the connection are first exercised, so
			// token, network and response errors surface here and are sorted by the catch blocks
			// below.
			DbxAccountInfo accountInfo = client.getAccountInfo();
			accountId = Long.toString(accountInfo.userId);
			accountName = accountInfo.displayName;

			// The account name goes on its own line after the label; accountId is stored but not
			// part of the message.
			return new StringBuilder("Login successfully, Account ID: ").append('\n').append(accountName).toString();
		}
		catch (DbxException.InvalidAccessToken e)
		{
			// An invalid token and a network failure are both reported as ConnectFailedException
			// with the same reason text.
			throw new ConnectFailedException(failedReason, e);
		}
		catch (DbxException.NetworkIO e)
		{
			throw new ConnectFailedException(failedReason, e);
		}
		catch (DbxException.BadResponse e)
		{
			// Only a BadResponse whose message is exactly "unexpected response code: 401" is taken
			// as rejected credentials; any other bad response, and any other exception, becomes
			// CloudFatalException.
			if("unexpected response code: 401".equals(e.getMessage()))
			{
				throw new LoginFailedException(accessInfo, e);
			}
			else
			{
				throw new CloudFatalException(failedReason, e);
			}
		}
		catch (Exception e)
		{
			throw new CloudFatalException(failedReason, e);
		}
	}

	public final String getAccountId()
	{
		return accountId;
	}

	public final String getAccountName()
	{
		return accountName;
	}

	protected final Cache getAttributeCache()
	{
		return attributeCache;
	}

	@Override
	@SneakyThrows
	protected final FolderIterator<FileAttribute> listFolder(String parentDir, boolean recursive, boolean isSearchPattern)
	{
		if (infoEnabled)
		{
			System.out.println(new StringBuilder("[DropboxManager.list] ").append(parentDir).toString());
		}

		// ts holds the start time only when timing output is enabled; the finally block turns it
		// into elapsed milliseconds.
		long ts = (performEnabled ? System.nanoTime() : 0);

		// Backslashes become slashes and a leading slash is added, e.g. "docs\\reports" becomes
		// "/docs/reports".
		String filePath = normalizePath(parentDir);

		if (!filePath.startsWith("/"))
		{
			filePath = "/" + filePath;
		}

		DbxEntry.WithChildren metadata = null;

		try
		{
			// Retry up to 10 times when Dropbox asks to retry later or answers 502.
			boolean retry = true;
			int retry_max = 10;
			// retry stays true until a call succeeds and no catch resets it; because the decrement
			// sits in the test, at most ten calls are made, and a tenth failure leaves the loop
			// with retry still true.
			while ((retry_max-- > 0) && retry)
			{
				try
				{
					metadata = client.getMetadataWithChildren(filePath);
					retry = false;
				}
				catch (DbxException.RetryLater e)
				{
					logError("DropboxManager.list", "getMetadataWithChildren:", e,
							new StringBuilder("\"").append(filePath).append("\"").toString());
					logDebug("DropboxManager.list", new StringBuilder("Retry again: ").append(filePath).toString());
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e1)
					{
						// ignore if waken up prematurely
					}
				}
				catch (DbxException.BadResponseCode e)
				{
					// handle service unavailable 502
					if (e.statusCode == 502)
					{
						logError("DropboxManager.list", "getMetadataWithChildren:", e,
								new StringBuilder("\"").append(filePath).append("\"").toString());
						logDebug("DropboxManager.list", new StringBuilder("Retry again: ").append(filePath).toString());
						try
						{
							Thread.sleep(1000L);
						}
						catch (InterruptedException e1)
						{
							// ignore if waken up prematurely
						}
					}
					else
					{
						throw e;
					}
				}
			}
			if (retry)
			{
				throw new CloudException("[DropboxManager.list] Failed to list folder after 10 retries");
			}
			// A null metadata answer gives an iterator built with a null child list rather than an
			// error; both branches pass the caller's parentDir as given, not the normalized
			// filePath.
			if (metadata == null)
			{
				DropboxFolderIterator result = DropboxFolderIterator.newInstance(parentDir, false, recursive,
						isSearchPattern, null);
				result.setCloudManager(this);
				return result;
			}
			else
			{
				DropboxFolderIterator result = DropboxFolderIterator.newInstance(parentDir, false, recursive,
						isSearchPattern, metadata.children);
				result.setCloudManager(this);
				return result;
			}
		}
		catch (DbxException e)
		{
			logError("DropboxManager.list", "getMetadata", e, new StringBuilder("Target: ").append(parentDir).toString());
			throw new CloudException(new StringBuilder("DropboxManager.list: ").append(e.getMessage()).toString(),
					e);
		}
		finally
		{
			if (performEnabled)
			{
				ts = System.nanoTime() - ts;
				System.out.println(new StringBuilder("[DropboxManager.list] takes ").append(ts / 1000000L)
						.append("ms to complete.").toString());
			}
		}
	}

	@Override
	@SneakyThrows
	protected final FileAttribute getAttribute(String parentDir, String name, FileType parentType,
			boolean listAllZipFile, boolean zipAsFile)
	{
		// With zip listing on and a file as parent, the name is resolved by parseZipName; if that
		// fails an error event is fired and the name is then looked up remotely as an ordinary
		// entry.
		if (listAllZipFile && FileType.FILE.equals(parentType))
		{
			try
			{
				return parseZipName(name);
			}
			catch (CloudException e)
			{
				String errorMsg = new StringBuilder(
						"[DropboxManager.getFileAttribute] Failed to parseZipName, ").append(name).append(", in ")
								.append(parentDir).append(".").append("Treating it file as not gzipped ...").toString();
				eventManager.fireErrorEvent(errorMsg);
			}
		}

		// Timing starts after the zip branch, so a name resolved by parseZipName is never timed.
		long ts = (performEnabled ? System.nanoTime() : 0);

		String filePath = pathResolver.validatePath(parentDir, name);

		if (infoEnabled)
		{
			System.out.println(new StringBuilder("[DropboxManager.getFileAttribute] ").append(filePath).toString());
		}
		FileAttribute result = null;

		try
		{
			DbxEntry fileMetadata = null;

			// Retry up to 10 times when Dropbox asks to retry later or answers 502.
			boolean retry = true;
			int retry_max = 10;
			// Same ten-attempt retry as in listFolder; if every attempt fails, fileMetadata stays
			// null and the method returns null exactly as it does for a missing entry.
			while ((retry_max-- > 0) && retry)
			{
				try
				{
					fileMetadata = client.getMetadata(filePath);
					retry = false;
				}
				catch (DbxException.RetryLater e)
				{
					logError("DropboxManager.getFileAttribute", "getMetadata:", e,
							new StringBuilder("\"").append(filePath).append("\"").toString());
					logDebug("DropboxManager.getFileAttribute",
							new StringBuilder("Retry again: ").append(filePath).toString());
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e1)
					{
						// ignore if waken up prematurely
					}
				}
				catch (DbxException.BadResponseCode e)
				{
					// handle service unavailable 502
					if (e.statusCode == 502)
					{
						logError("DropboxManager.getFileAttribute", "getMetadata:", e,
								new StringBuilder("\"").append(filePath).append("\"").toString());
						logDebug("DropboxManager.getFileAttribute", new StringBuilder("Retry again: ").append(filePath).toString());
						try
						{
							Thread.sleep(1000L);
						}
						catch (InterruptedException e1)
						{
							// ignore if waken up prematurely
						}
					}
					else
					{
						throw e;
					}
				}
			}

			// Files and folders both become DropboxFileAttribute, through the constructor matching
			// the entry's subtype.
			if (fileMetadata != null)
			{
				if (fileMetadata.isFile())
				{
					result = new DropboxFileAttribute((DbxEntry.File) fileMetadata);
				}
				else
				{
					result = new DropboxFileAttribute((DbxEntry.Folder) fileMetadata);
				}
			}
		}
		catch (DbxException e)
		{
			logError("DropboxManager.getFileAttribute", "getMetadata", e,
					new StringBuilder("Target: ").append(filePath).toString());
			throw new CloudException(new StringBuilder("DropboxManager.getFileAttribute: ").append(e.getMessage()).toString(), e);
		}
		finally
		{
			if (performEnabled)
			{
				ts = System.nanoTime() - ts;
				System.out.println(new StringBuilder("[DropboxManager.getFileAttribute] takes ").append(ts / 1000000L)
						.append("ms to complete.").toString());
			}
		}

		// Only found entries are cached; the key is the same validatePath result checkFileType
		// uses, so a later exists, isFile or isDirectory on this path needs no remote call.
		if (result != null)
		{
			attributeCache.put(filePath, result);
		}

		return result;
	}

	@Override
	public final IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	/**
	 * Clear internal service before shutting down Dropbox manager.
	 */
	@Override
	public final synchronized void shutdown2()
	{
		// A null cache means shutdown2 already ran, so a second call does nothing.
		if (attributeCache == null)
		{
			return;
		}

		super.shutdown2();

		// Tasks still running are only reported here; they are not stopped or waited for.
		if (downloadTasks.size() > 0 || uploadTasks.size() > 0)
		{
			logDebug("DropboxManager.clearService",
					new StringBuilder(" Running tasks still exists, download: ").append(downloadTasks.size())
							.append(", upload: ").append(uploadTasks.size()).toString());
		}

		// After this, any method that reaches the service has no client to call, so the manager is
		// not usable again.
		client = null;

		// Clear cache
		attributeCache.clear();
		attributeCache = null;
	}

	// Replaces backslashes by forward slashes.
	private String normalizePath(String d)
	{
		String path = d;
		if (path == null)
		{
			return path;
		}

		// Only backslashes are changed; leading or trailing slashes are left for the callers to
		// handle.
		if (path.indexOf('\\') >= 0)
		{
			path = path.replace("\\", "/");
		}
		return path;
	}

	public final synchronized InputStream openInputStream2(String creationId, String filePath) throws CloudException
	{
		long ts = (performEnabled ? System.nanoTime() : 0);

		// The target must resolve to a file, from the cache or a metadata call, before any thread
		// is started; a folder or missing path gives CloudException.
		if (!isFile(creationId, filePath))
		{
			String errorMsg = new StringBuilder(" Target is not a file, sParent=").append(creationId)
					.append(", sName=").append(filePath).toString();
			logDebug("DropboxManager.getInputStream", errorMsg);
			throw new CloudException(new StringBuilder("DropboxManager.getInputStream").append(errorMsg).toString());
		}

		String fullPathName = pathResolver.validatePath(creationId, filePath);

		if (infoEnabled)
		{
			System.out.println(new StringBuilder("[DropboxManager.getInputStream] ").append(fullPathName).toString());
		}

		// The download thread writes into block while the caller reads block's input side, so the
		// stream is handed back before the download has finished; failures reach the reader
		// through the exception the task sets on block.
		BlockBuffer block = new BlockBuffer(true);
		DropboxDownloadTask task = new DropboxDownloadTask(this, block, fullPathName);

		// Create a new thread and delegate for download
		Thread downloadThread = new Thread(threadGroup, task,
				new StringBuilder("DropboxManager.getInputStream: ").append(fullPathName).toString());
		downloadThread.start();

		if (performEnabled)
		{
			ts = System.nanoTime() - ts;
			System.out.println(new StringBuilder("[DropboxManager.getInputStream] takes ").append(ts / 1000000L)
					.append("ms to complete.").toString());
		}

		if (isEncryptionEnabled())
		{
			// With encryption on, the stream is throttled by ioConfig and buffered in 256 * 1024 =
			// 262144 byte chunks; otherwise block's input side is returned directly.
			return new BufferedInputStream(new ThrottledInputStream(block.getInputStream(), ioConfig), 256 * 1024);
		}

		return block.getInputStream();
	}

	public final synchronized OutputStream openOutputStream(String creationId, String fileName) throws CloudException
	{
		long ts = (performEnabled ? System.nanoTime() : 0);

		// The resolved name is checked for null and empty before a thread is started, so no upload
		// task exists for a rejected name.
		String fullFileName = pathResolver.validatePath(creationId, fileName);

		if (fullFileName == null)
		{
			String errorMsg = " null target file name";
			logDebug("DropboxManager.getOutputStream", errorMsg);
			throw new CloudException(new StringBuilder("DropboxManager.getOutputStream").append(errorMsg).toString());
		}

		if ("".equals(fullFileName))
		{
			String errorMsg = " empty target file name";
			logDebug("DropboxManager.getOutputStream", errorMsg);
			throw new CloudException(new StringBuilder("DropboxManager.geOutputStream").append(errorMsg).toString());
		}

		if (infoEnabled)
		{
			System.out.println(new StringBuilder("[DropboxManager.getOutputStream] ").append(fullFileName).toString());
		}

		// Here the direction is reversed: the caller writes into block and the upload thread reads
		// its input side, calling uploadFile with length -1 so it reads until that stream ends.
		BlockBuffer block = new BlockBuffer(true);

		isCompressed(fileName);

		DropboxUploadTask task = new DropboxUploadTask(this, block, fullFileName);

		// Create a new thread and delegate for upload
		Thread uploadThread = new Thread(threadGroup, task,
				new StringBuilder("DropboxManager.getOutputStream: ").append(fullFileName).toString());
		uploadThread.start();

		if (performEnabled)
		{
			ts = System.nanoTime() - ts;
			System.out.println(new StringBuilder("[DropboxManager.getOutputStream] takes ").append(ts / 1000000L)
					.append("ms to complete.").toString());
		}

		if (isEncryptionEnabled())
		{
			// With encryption on, writes pass through a 262144-byte buffer and the throttle before
			// reaching block.
			return new BufferedOutputStream(new ThrottledOutputStream(block, ioConfig), 256 * 1024);
		}

		return block;
	}

	@SneakyThrows
	public final synchronized boolean mkdirs(String fullPath)
	{
		if (infoEnabled)
		{
			System.out.println(new StringBuilder("[DropboxManager.mkdirs] ").append(fullPath).toString());
		}

		long ts = (performEnabled ? System.nanoTime() : 0);

		if (fullPath == null)
		{
			throw new CloudException("DropboxManager.mkdirs: directory name cannot be null");
		}

		// Empty and "/" name the root, which is taken to exist, so true is returned without any
		// remote call.
		if ("".equals(fullPath) || "/".equals(fullPath))
		{
			return true;
		}
		String dirPath = normalizePath(fullPath);
		try
		{
			if ("/".equals(dirPath))
			{
				return true;
			}

			// Example: "a\\b\\" is normalized to "a/b/", trimmed to "a/b" and given a leading
			// slash, giving "/a/b".
			if (dirPath.endsWith("/"))
			{
				dirPath = dirPath.substring(0, dirPath.length() - 1);
			}

			if (!dirPath.startsWith("/"))
			{
				dirPath = "/" + dirPath;
			}

			DbxEntry.Folder folder = null;

			// Retry up to 10 times when Dropbox asks to retry later or answers 502.
			int retry_max = 10;
			// Each successful path returns from inside the loop, so leaving the loop means all ten
			// attempts ended in a retried error.
			while (retry_max-- > 0)
			{
				try
				{
					// createFolder returns null if the folder already exists.
					folder = client.createFolder(dirPath);
					// A null result is treated as an existing folder: a DIRECTORY attribute with
					// zero size and times is cached and false is returned, so false means already
					// present, not failure.
					if (folder == null)
					{
						// Folder exists, create an empty attribute object to be cached
						FileAttribute folderAttr = new FileAttribute(dirPath, FileType.DIRECTORY, 0, 0, 0);
						attributeCache.put(dirPath, folderAttr);
						return false;
					}
					attributeCache.put(dirPath, new DropboxFileAttribute(folder));
					return true;
				}
				catch (DbxException.ServerError e)
				{
					// isQuotaExceeded makes another account call; if that call throws, its
					// DbxException is handled by the outer catch like any other.
					if (isQuotaExceeded())
					{
						throw new QuotaExceededException(CloudType.Dropbox.name(), "Dropbox quota exceeded", e);
					}
					throw e;
				}
				catch (DbxException.BadResponseCode e)
				{
					// 507: insufficient storage
					if (e.statusCode == 507)
					{
						throw new QuotaExceededException(CloudType.Dropbox.name(), "Dropbox quota exceeded", e);
					}
					// handle service unavailable 502
					else if (e.statusCode == 502)
					{
						logError("DropboxManager.mkdirs", "createFolder:", e,
								new StringBuilder("\"").append(dirPath).append("\"").toString());
						logDebug("DropboxManager.mkdirs", new StringBuilder("Retry again: ").append(dirPath).toString());
						try
						{
							Thread.sleep(1000L);
						}
						catch (InterruptedException e1)
						{
							// ignore if waken up prematurely
						}
					}
					else
					{
						throw e;
					}
				}
				catch (DbxException.RetryLater e)
				{
					logError("DropboxManager.mkdirs", "createFolder:", e,
							new StringBuilder("\"").append(dirPath).append("\"").toString());
					logDebug("DropboxManager.mkdirs", new StringBuilder("Retry again: ").append(dirPath).toString());
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e1)
					{
						// ignore if waken up prematurely
					}
				}
			}
			// raise error after 10 failed attempts to create the folder
			throw new CloudException("[DropboxManager.mkdirs] Failed to mkdirs after 10 retries");

		}
		catch (DbxException e)
		{
			logError("DropboxManager.mkdirs", "createFolder", e,
					new StringBuilder("Directory name: ").append(dirPath).toString());
			throw new CloudException(
					new StringBuilder("mkdirs(): failed to create folder ").append(fullPath).toString(), e);
		}
		catch (IllegalArgumentException e)
		{
			logDebug("DropboxManager.mkdirs", new StringBuilder("createFolder - Directory name: ").append(dirPath)
					.append(", IllegalArgumentException: ").append(e.getMessage()).toString());
			// An IllegalArgumentException raised during the attempt is also wrapped in
			// CloudException, with its message kept.
			throw new CloudException(new StringBuilder("mkdirs(): ").append(e.getMessage()).toString(), e);
		}
		finally
		{
			if (performEnabled)
			{
				ts = System.nanoTime() - ts;
				System.out.println(new StringBuilder("[DropboxManager.mkdirs] takes ").append(ts / 1000000L)
						.append("ms to complete.").toString());
			}
		}

	}

	public final boolean exists(String sParent, String sName)
	{
		return checkFileType(sParent, sName, 0);
	}

	// fileType: 0 = exists, 1 = is file, 2 = is directory
	@SneakyThrows
	private boolean checkFileType(String sParent, String sName, int fileType)
	{
		// Only the exists case is timed here, because isFile and isDirectory time their own calls
		// and would otherwise print twice.
		long ts = ((performEnabled) && (fileType == 0) ? System.nanoTime() : 0);

		// fileType must be 0, 1 or 2; any other value is refused before the path is resolved.
		if ((fileType != 0) && (fileType != 2) && (fileType != 1))
		{
			String errorMsg = new StringBuilder(" Unknown file type checking of ").append(fileType).toString();
			logDebug("DropboxManager.exists", errorMsg);
			throw new CloudException(new StringBuilder("DropboxManager.exists").append(errorMsg).toString());
		}

		String fullPath = pathResolver.validatePath(sParent, sName);

		if (infoEnabled)
		{
			switch (fileType)
			{
				case 0:
					System.out.println(new StringBuilder("[DropboxManager.exists] ").append(fullPath).toString());
					break;
				case 1:
					System.out.println(new StringBuilder("[DropboxManager.isFile] ").append(fullPath).toString());
					break;
				case 2:
					System.out.println(new StringBuilder("[DropboxManager.isDir] ").append(fullPath).toString());
					break;
			}
		}

		if (fullPath == null)
		{
			String errorMsg = " null file name.";
			logDebug("DropboxManager.exists", errorMsg);
			throw new CloudException(new StringBuilder("DropboxManager.exists").append(errorMsg).toString());
		}

		// The resolved root "" exists and is a directory, and is never a file.
		if ("".equals(fullPath))
		{
			if (fileType == 0)
			{
				return true;
			}
			else if (fileType == 2)
			{
				return true;
			}
			return false;
		}

		boolean result = false;
		boolean dir = false;

		try
		{
			// Check cache first
			FileAttribute remoteFile = (FileAttribute) attributeCache.get(fullPath);

			if (remoteFile == null)
			{
				DbxEntry fileMetadata = null;

				boolean retry = true;
				int retry_max = 10;
				// If all ten attempts fail, fileMetadata stays null and the path is reported as
				// missing, just as a null answer for a path that does not exist.
				while ((retry_max-- > 0) && retry)
				{
					try
					{
						fileMetadata = client.getMetadata(fullPath);
						retry = false;
					}
					catch (DbxException.RetryLater e)
					{
						logError("DropboxManager.exists", "getMetadata:", e,
								new StringBuilder("\"").append(fullPath).append("\"").toString());
						logDebug("DropboxManager.exists",
								new StringBuilder("Retry again: ").append(fullPath).toString());
						try
						{
							Thread.sleep(100L);
						}
						catch (InterruptedException e1)
						{
							// ignore if waken up prematurely
						}
					}
					catch (DbxException.BadResponseCode e)
					{
						// handle service unavailable 502
						if (e.statusCode == 502)
						{
							logError("DropboxManager.exists", "getMetadata:", e,
									new StringBuilder("\"").append(fullPath).append("\"").toString());
							logDebug("DropboxManager.exists",
									new StringBuilder("Retry again: ").append(fullPath).toString());
							try
							{
								Thread.sleep(1000L);
							}
							catch (InterruptedException e1)
							{
								// ignore if waken up prematurely
							}
						}
						else
						{
							throw e;
						}
					}
				}
				if (fileMetadata != null)
				{
					result = true;
					if (fileMetadata.isFile())
					{
						remoteFile = new DropboxFileAttribute((DbxEntry.File) fileMetadata);
					}
					else
					{
						remoteFile = new DropboxFileAttribute((DbxEntry.Folder) fileMetadata);
					}
					// The attribute is cached only when found, so a missing path is looked up
					// again on every call.
					dir = remoteFile.getFileSystemObjectType() == FileType.DIRECTORY;
					attributeCache.put(fullPath, remoteFile);
				}
			}
			else
			{
				result = true;
				dir = remoteFile.getFileSystemObjectType().equals(FileType.DIRECTORY);
			}
			// For 1 a folder turns result false; for 2 the answer is dir alone; for 0 nothing
			// matches and result is returned after the finally block. Example: a cached folder
			// checked with 1 gives true & !true = false.
			switch (fileType)
			{
				case 1:
					result &= !dir;
					return result;
				case 2:
					return dir;
			}
		}
		catch (DbxException e)
		{
			logError("DropboxManager.exists", "getMetadata", e,
					new StringBuilder("Target: ").append(fullPath).toString());
			// Non-retried Dropbox errors are wrapped in CloudException and leave through
			// @SneakyThrows.
			throw new CloudException(new StringBuilder("DropboxManager.exists: ").append(e.getMessage()).toString(), e);
		}
		finally
		{
			if ((performEnabled) && (fileType == 0))
			{
				ts = System.nanoTime() - ts;
				System.out.println(new StringBuilder("[DropboxManager.exists] takes ").append(ts / 1000000L)
						.append("ms to complete.").toString());
			}
		}
		return result;
	}

	public final boolean isFile(String sParent, String sName)
	{
		long ts = (performEnabled ? System.nanoTime() : 0);
		try
		{
			// Delegates with type 1; this method adds the timing output that checkFileType skips
			// for types other than 0.
			boolean bool = checkFileType(sParent, sName, 1);
			return bool;
		}
		finally
		{
			if (performEnabled)
			{
				ts = System.nanoTime() - ts;
				System.out.println(new StringBuilder("[DropboxManager.isFile] takes ").append(ts / 1000000L)
						.append("ms to complete.").toString());
			}
		}
	}

	public final boolean isDirectory(String sParent, String sName)
	{
		long ts = (performEnabled ? System.nanoTime() : 0);
		try
		{
			// Delegates with type 2 and times the call itself for the same reason as isFile.
			boolean bool = checkFileType(sParent, sName, 2);
			return bool;
		}
		finally
		{
			if (performEnabled)
			{
				ts = System.nanoTime() - ts;
				System.out.println(new StringBuilder("[DropboxManager.isDir] takes ").append(ts / 1000000L)
						.append("ms to complete.").toString());
			}
		}
	}

	public final boolean renameTo(String sSrcParent, String sSrcName, String sDestParent, String sDestName)
			throws CloudException
	{
		if (infoEnabled)
		{
			System.out.println(
					new StringBuilder("[DropboxManager.renameTo] from ").append(resolvePath(sSrcParent, sSrcName))
							.append(" to ").append(resolvePath(sDestParent, sDestName)).toString());
		}

		long ts = (performEnabled ? System.nanoTime() : 0);

		boolean result = false;

		String srcPath = pathResolver.validatePath(sSrcParent, sSrcName);
		String dstPath = pathResolver.validatePath(sDestParent, sDestName);

		try
		{
			try
			{
				// getFileAttribute3 is the inherited lookup; the type it reports decides both the
				// empty-directory check and which metadata cast is used after the move.
				FileAttribute remoteSrcFile = getFileAttribute3(sSrcParent, sSrcName);

				if (remoteSrcFile == null)
				{
					logDebug("DropboxManager.renameTo", "Source path return null in getFileAttribute()");

				}
				else
				{
					// A non-empty directory is not renamed here.
					if (remoteSrcFile.getFileSystemObjectType() != FileType.FILE)
					{
						try
						{
							DbxEntry.WithChildren metadata = null;
							metadata = client.getMetadataWithChildren(srcPath);
							// A directory with children is refused and false is returned without
							// calling move.
							if (metadata.children.size() > 0)
							{
								logDebug("DropboxManager.renameTo",
										new StringBuilder("Source path is a non-empty directory: ").append(srcPath)
												.toString());
								return result;
							}
						}
						catch (Exception e)
						{
							// Ignored; the move below is tried anyway.
						}
					}
				}

				// move returns the entry at its new place; the cache drops the source key and
				// stores the destination, so later checks on either path match the service.
				DbxEntry metadata = client.move(srcPath, dstPath);

				result = true;
				// move cached FileAttribute to new location
				attributeCache.remove(srcPath);

				// handle file/directory type attribute creation separately
				if (remoteSrcFile.getFileSystemObjectType() == FileType.DIRECTORY)
				{
					DbxEntry.Folder metadataFolder = (DbxEntry.Folder) metadata;
					attributeCache.put(dstPath, new DropboxFileAttribute(metadataFolder));
				}
				else
				{
					DbxEntry.File metadataFile = (DbxEntry.File) metadata;
					attributeCache.put(dstPath, new DropboxFileAttribute(metadataFile));
				}
			}
			catch (DbxException.BadResponseCode e)
			{
				logError("DropboxManager.renameTo", "renameTo", e,
						new StringBuilder("status code: ").append(e.statusCode).append(", From: ").append(srcPath)
								.append(", ").append("To: ").append(dstPath).toString());
				String em = e.getMessage();
				// Splits the message at the status code, e.g. "...404: {\"error\": \"Path '/x' not
				// found\"}" split on "404: " leaves the JSON body as the last piece.
				String[] s = em.split(String.valueOf(e.statusCode + ": "));

				switch (e.statusCode)
				{
					case 403:
					case 404:
						// The body is scanned for an "error" field and its text kept; a body that
						// cannot be parsed leaves errMsg null.
						JsonFactory jf = new JsonFactory();
						JsonParser parser = jf.createParser(s[s.length - 1]);
						String errMsg = null;
						try
						{
							while (!parser.isClosed())
							{
								JsonToken jsonToken = parser.nextToken();
								if (jsonToken == null)
								{
									break;
								}
								if (JsonToken.FIELD_NAME.equals(jsonToken))
								{
									String nameField = parser.getCurrentName();
									if ("error".equals(nameField))
									{
										parser.nextToken();
										errMsg = parser.getText();
									}
								}
							}
						}
						catch (Exception e1)
						{
							// ignore a response that cannot be parsed
						}
						finally
						{
							if (parser != null)
							{
								parser.close();
							}
						}
						// An existing destination or a missing source is only logged and result
						// stays false; any other text, or none, becomes CloudException.
						if (errMsg != null)
							if (errMsg.startsWith("A file with that name already exists at path")
									|| (errMsg.startsWith("Path") && errMsg.endsWith("not found")))
							{
								logDebug("DropboxManager.renameTo",
										new StringBuilder("Function return false: ").append(errMsg).toString());
							}
							else
							{
								throw new CloudException(
										new StringBuilder("DropboxManager.renameTo").append(e.getMessage()).toString(), e);
							}
						else
						{
							throw new CloudException(
									new StringBuilder("DropboxManager.renameTo").append(e.getMessage()).toString(), e);
						}
						break;
					default:
						throw new CloudException(new StringBuilder("DropboxManager.renameTo").append(e.getMessage()).toString(), e);
				}
			}
			catch (DbxException e)
			{
				logError("DropboxManager.renameTo", "renameTo", e,
						new StringBuilder("From: ").append(srcPath).append(", ").append("To: ").append(dstPath).toString());
				throw new CloudException(new StringBuilder("DropboxManager.renameTo").append(e.getMessage()).toString(), e);
			}
		}
		catch (Throwable t)
		{
			// Any failure leaves the result as it is.
		}
		finally
		{
			if (performEnabled)
			{
				ts = System.nanoTime() - ts;
				System.out.println(new StringBuilder("[DropboxManager.renameTo] takes ").append(ts / 1000000L)
						.append("ms to complete.").toString());
			}
		}
		return result;
	}

	@SneakyThrows
	public final boolean deleteFile(String parentDir, String filePath)
	{
		long ts = (performEnabled ? System.nanoTime() : 0);
		String fullPath = pathResolver.validatePath(parentDir, filePath);

		if (infoEnabled)
		{
			System.out.println(new StringBuilder("[DropboxManager.delete] ").append(fullPath).toString());
		}

		if (fullPath == null)
		{
			String errorMsg = " null file name.";
			logDebug("DropboxManager.delete", errorMsg);
			throw new CloudException(new StringBuilder("DropboxManager.delete").append(errorMsg).toString());
		}

		// The root cannot be deleted.
		if (("".equals(fullPath)) || ("/".equals(fullPath)))
		{
			String errorMsg = new StringBuilder(" empty source file name, ").append(filePath).toString();
			logDebug("DropboxManager.delete", errorMsg);
			throw new CloudException(new StringBuilder("DropboxManager.delete").append(errorMsg).toString());
		}
		try
		{
			// exists caches the attribute it finds, so the isFile call that follows answers from
			// attributeCache without a second metadata call.
			if (exists(parentDir, filePath))
			{
				eventManager.fireFileError(fullPath);
				if (isFile(parentDir, filePath))
				{
					int retry_max = 10;
					// Trace: success on the first attempt breaks with retry_max at 9, success on
					// the tenth with 0; ten failures end the loop with retry_max at -1.
					while (retry_max-- > 0)
					{
						try
						{
							client.delete(fullPath);
							// Remove entry from cache
							attributeCache.remove(fullPath);
							break;
						}
						catch (DbxException.RetryLater e)
						{
							logError("DropboxManager.delete", "delete:", e,
									new StringBuilder("\"").append(fullPath).append("\"").toString());
							logDebug("DropboxManager.delete",
									new StringBuilder("Retry again: ").append(fullPath).toString());
							try
							{
								Thread.sleep(100L);
							}
							catch (InterruptedException e1)
							{
								// ignore if waken up prematurely
							}
						}
						catch (DbxException.BadResponseCode e)
						{
							// handle service unavailable 502
							if (e.statusCode == 502)
							{
								logError("DropboxManager.delete", "delete:", e,
										new StringBuilder("\"").append(fullPath).append("\"").toString());
								logDebug("DropboxManager.delete",
										new StringBuilder("Retry again: ").append(fullPath).toString());
								try
								{
									Thread.sleep(1000L);
								}
								catch (InterruptedException e1)
								{
									// ignore if waken up prematurely
								}
							}
							else
							{
								throw e;
							}
						}
					}
					// False is returned when all 10 attempts failed.
					return retry_max >= 0;
				}

				// A directory is only deleted when it has no children.
				DbxEntry.WithChildren metadata = null;
				// The child listing is not retried; a DbxException here goes to the outer catch,
				// which fires a skip event and throws.
				metadata = client.getMetadataWithChildren(fullPath);
				// Only a folder with zero children is deleted; a non-empty folder falls through to
				// the final return of false.
				if ((metadata != null) && (metadata.children.size() == 0))
				{
					boolean retry = true;
					int retry_max = 10;
					while ((retry_max-- > 0) && retry)
					{
						try
						{
							client.delete(fullPath);
							// Remove entry from cache
							attributeCache.remove(fullPath);
							retry = false;
						}
						catch (DbxException.RetryLater e)
						{
							logError("DropboxManager.delete", "delete:", e,
									new StringBuilder("\"").append(fullPath).append("\"").toString());
							logDebug("DropboxManager.delete",
									new StringBuilder("Retry again: ").append(fullPath).toString());
							try
							{
								Thread.sleep(100L);
							}
							catch (InterruptedException e1)
							{
								// ignore if waken up prematurely
							}
						}
						catch (DbxException.BadResponseCode e)
						{
							// handle service unavailable 502
							if (e.statusCode == 502)
							{
								logError("DropboxManager.delete", "delete:", e,
										new StringBuilder("\"").append(fullPath).append("\"").toString());
								logDebug("DropboxManager.delete",
										new StringBuilder("Retry again: ").append(fullPath).toString());
								try
								{
									Thread.sleep(1000L);
								}
								catch (InterruptedException e1)
								{
									// ignore if waken up prematurely
								}
							}
							else
							{
								throw e;
							}
						}
					}
					return true;
				}
				else if (metadata == null)
				{
					// A null listing for a path that exists fires a skip event and is reported as
					// CloudException.
					eventManager.fireFileSkip(fullPath);
					String errorMsg = new StringBuilder(
							"DbxEntry.WithChildren return null in non-empty folder check: ").append(fullPath).toString();
					logDebug("DropboxManager.delete", errorMsg);
					throw new CloudException(
							new StringBuilder("[DropboxManager.delete] ").append(errorMsg).toString());
				}
				else
				{
				    logDebug("DropboxManager.delete", new StringBuilder("Target path is a non-empty directory: [").append(fullPath).append("]").toString());			        
				}
			}
			else
			{
			    logDebug("DropboxManager.delete", new StringBuilder("Target path does not exists [").append(fullPath).append("]").toString());
			}
		}
		catch (DbxException e)
		{
			// Any DbxException that escapes the retries, such as a bad response other than 502,
			// fires a skip event before being wrapped.
			eventManager.fireFileSkip(fullPath);
			logError("DropboxManager.delete", "delete", e,
					new StringBuilder("Target: ").append(fullPath).toString());
			throw new CloudException(new StringBuilder("DropboxManager.delete").append(e.getMessage()).toString(), e);
		}
		finally
		{
			if (performEnabled)
			{
				ts = System.nanoTime() - ts;
				System.out.println(new StringBuilder("[DropboxManager.delete] takes ").append(ts / 1000000L)
						.append("ms to complete.").toString());
			}
		}
		return false;
	}

	public final long lastModified(String sParent, String sName) throws CloudException
	{
		if (infoEnabled)
		{
			System.out.println(
					new StringBuilder("[DropboxManager.lastModified] ").append(resolvePath(sParent, sName)).toString());
		}
		long ts = (performEnabled ? System.nanoTime() : 0);
		try
		{
			// A missing attribute gives 0 rather than an error; otherwise the time comes from the
			// inherited attribute lookup.
			FileAttribute remoteFile = getFileAttribute3(sParent, sName);
			if (remoteFile == null)
			{
				return 0L;
			}
			return remoteFile.getLastModified();
		}
		finally
		{
			if (performEnabled)
			{
				ts = System.nanoTime() - ts;
				System.out.println(new StringBuilder("[DropboxManager.lastModified] takes ").append(ts / 1000000L)
						.append("ms to complete.").toString());
			}
		}
	}

	public final void setModifiedTime(String parentPath, String fileName, long lastModified) throws CloudException
	{
		// Changing the modification time is not offered; every call throws CloudException.
		throw new CloudException("DropboxManager.setLastModified(): function not support!");
	}

	/**
	 * Static so the download and upload tasks can use it too; output appears only when
	 * debugEnabled, e.g. prefix " [DropboxManager.list] service:getMetadata(), Error Message = "
	 * then the exception class and message, and the context in parentheses when it is not null.
	 */
	protected static void logError(String functionName, String serviceName, DbxException e, String context)
	{
		if (debugEnabled)
		{
			StringBuilder builder = new StringBuilder(LogUtil.getLogPrefix()).append(" [")
					.append(functionName).append("]")
					.append(" service:").append(serviceName)
					.append("(), Error Message = ")
					.append(e.getClass().getName()).append(":").append(e.getMessage());
			if (context != null)
			{
				builder.append(" (").append(context).append(")");
			}
			System.out.println(builder.toString());
		}
	}

	/**
	 * Each call makes a fresh account call and may throw DbxException to its caller.
	 */
	final boolean isQuotaExceeded() throws DbxException
	{
		DbxAccountInfo.Quota quotaInfo = client.getAccountInfo().quota;

		// Less than 1024 bytes of free space counts as exceeded
		if (quotaInfo.total - quotaInfo.normal - quotaInfo.shared < 1024)
		{
			return true;
		}
		return false;
	}

}
