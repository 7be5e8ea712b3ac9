package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudStorage2;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FilePathValidator;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.GDriveAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.BlockBuffer;
import com.ixdaria.afc.io.ThrottledOutputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.CloudCache;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Google Drive storage over the Drive v2 API. Drive knows files by ID only, so each path is
 * resolved through the attribute cache, which is filled by listing the folders.
 */
public class GDriveManager extends CloudManager implements CloudStorage2
{
	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

	private GDriveAccessInfo accessInfo;
	Drive drive;
	CloudCache cache;
	// Running upload tasks
	ArrayList<Runnable> runningTasks = new ArrayList<Runnable>();
	private String topDirId;
	private FilePathValidator pathBuilder;
	// Time of the last request, used to space out retries
	private volatile long lastRequestTime = 0L;

	// The web authorization started by the last getAuthUrl() call
	private static GDriveAuthorization authorization = null;

	/**
	 * Starts a new web authorization.
	 *
	 * @return the URL where the user allows the app and gets the code for getAuthCode
	 */
	public static String getAuthUrl(String clientId, String clientSecret, ProxyInfo proxyInfo)
	{
		authorization = new GDriveAuthorization(clientId, clientSecret, proxyInfo);
		return authorization.authorizationUrl;
	}

	/**
	 * @param sAuthUrl the URL returned by the last getAuthUrl() call
	 * @param sTempKey the code the user got there
	 * @return the refresh token that the code is exchanged for
	 */
	@SneakyThrows
	public static String getAuthCode(String sAuthUrl, String sTempKey)
	{
		if (authorization == null || !authorization.authorizationUrl.equals(sAuthUrl))
		{
			throw new CloudException("[GDriveManager.getAuthCode] Authorization URL does not match with the last issued.");
		}
		return authorization.exchangeTempKey(sTempKey);
	}

	public GDriveManager(GDriveAccessInfo accessInfo, java.io.File rootDir, ConcurrencyManager concurrencyManager, CloudEventSource eventSource, BandwidthThrottle throttle) throws ConnectFailedException
	{
		super(rootDir, concurrencyManager, eventSource, throttle);
		this.accessInfo = accessInfo;
		// Paths are built relative to the top folder, with no root prefix.
		pathBuilder = new GDriveManager$1(this, this, GDriveManager.class.getSimpleName());

		String sLoginResult = login();
		if (CloudConstants.infoEnabled)
		{
			System.out.println(sLoginResult);
		}
		cache = new GDriveManager$2(this, this, GDriveFileAttribute.class, getRootDir());
	}

	/**
	 * Opens the Drive service with the stored refresh token and finds (or creates) the top folder.
	 */
	private String login() throws ConnectFailedException
	{
		String sMethod = "GDriveManager.login";
		try
		{
			HttpTransport transport = createHttpTransport(accessInfo.getProxyInfo());
			JacksonFactory jsonFactory = new JacksonFactory();
			GoogleCredential credential = new GoogleCredential.Builder()
				.setTransport(transport)
				.setJsonFactory(jsonFactory)
				.setClientSecrets("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")
				.build()
				.setRefreshToken(accessInfo.getAccessToken());
			drive = new Drive.Builder(transport, jsonFactory, credential).setApplicationName("AlreRo").build();

			String account = executeRequest(drive.about().get()).getUser().getEmailAddress();

			topDirId = accessInfo.getFolderId();
			if (topDirId == null || topDirId.length() == 0)
			{
				File topDir = findChild("root", accessInfo.getTopDir(), true);
				if (topDir == null)
				{
					topDir = createFolder("root", accessInfo.getTopDir());
					logDebug(sMethod, "Top directory is created successfully.");
				}
				topDirId = topDir.getId();
			}
			return "Login successfully, Account ID: " + account;
		}
		catch (GoogleJsonResponseException je)
		{
			logJsonError(sMethod, "Failed to login Google Drive", je);
			throw new ConnectFailedException("[" + sMethod + "] Failed to login Google Drive", je);
		}
		catch (Exception e)
		{
			String sError = "[" + sMethod + "] Failed to login Google Drive, (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
			logDebug(sMethod, sError);
			throw new ConnectFailedException(sError, e);
		}
	}

	/**
	 * An HTTP transport that goes through the proxy when one is given.
	 */
	static HttpTransport createHttpTransport(ProxyInfo proxyInfo)
	{
		NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
		if (proxyInfo != null)
		{
			builder.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyInfo.getHost(), Integer.parseInt(proxyInfo.getPort()))));
		}
		return builder.build();
	}

	static void prepareRequest(DriveRequest<?> request)
	{
		request.setPrettyPrint(false);
	}

	static void addRunningTask(GDriveManager manager, Runnable task) throws InterruptedException
	{
		synchronized (manager.runningTasks)
		{
			// At most three uploads run at once.
			while (manager.runningTasks.size() >= 3)
			{
				manager.runningTasks.wait(1000L);
			}
			manager.runningTasks.add(task);
		}
	}

	static void removeRunningTask(GDriveManager manager, Runnable task)
	{
		synchronized (manager.runningTasks)
		{
			manager.runningTasks.remove(task);
			manager.runningTasks.notifyAll();
		}
	}

	static void logJsonError(String sMethod, String sMessage, GoogleJsonResponseException je)
	{
		logDebug(sMethod, sMessage + " (HTTP code " + je.getStatusCode() + ": " + je.getStatusMessage() + ") Json message: "
			+ (je.getDetails() == null ? "null" : je.getDetails().getMessage()));
	}

	static void logHttpError(String sMethod, String sMessage, HttpResponseException he)
	{
		logDebug(sMethod, sMessage + " (HTTP code " + he.getStatusCode() + ": " + he.getStatusMessage() + ")");
	}

	/**
	 * Waits before a retry: nothing before the first try, then 2^n seconds and a random part.
	 */
	protected final synchronized void waitForRetry(int iRetryCounter)
	{
		try
		{
			if (iRetryCounter < 0 || iRetryCounter >= 5)
			{
				throw new IllegalArgumentException("[GDriveManager.waitForRetry] Invalid retry counter: " + iRetryCounter);
			}
			if (iRetryCounter == 0)
			{
				return;
			}
			long wait = (long) Math.pow(2.0, iRetryCounter) * 1000L + (long) (1000.0F * random.nextFloat());
			try
			{
				this.wait(wait);
			}
			catch (InterruptedException e)
			{
			}
		}
		finally
		{
			this.lastRequestTime = System.currentTimeMillis();
		}
	}

	/**
	 * Runs a request, retrying up to four tries on the errors that Drive asks to retry (401, 403
	 * rate limits, 500, 503).
	 */
	final <T> T executeRequest(DriveRequest<T> request) throws IOException
	{
		prepareRequest(request);
		int tryCount = 0;
		while (true)
		{
			waitForRetry(tryCount);
			try
			{
				return request.execute();
			}
			catch (HttpResponseException he)
			{
				int code = he.getStatusCode();
				if ((code != 401 && code != 403 && code != 500 && code != 503) || ++tryCount >= 4)
				{
					throw he;
				}
			}
		}
	}

	private File findChild(String parentId, String name, boolean folder) throws IOException
	{
		String q = "'" + parentId + "' in parents and trashed = false and title = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "'";
		if (folder)
			q += " and mimeType = '" + FOLDER_MIME_TYPE + "'";
		FileList list = executeRequest(drive.files().list().setQ(q));
		return list.getItems() == null || list.getItems().isEmpty() ? null : list.getItems().get(0);
	}

	private File createFolder(String parentId, String name) throws IOException
	{
		File folder = new File();
		folder.setTitle(name);
		folder.setMimeType(FOLDER_MIME_TYPE);
		folder.setParents(Arrays.asList(new ParentReference[] { new ParentReference().setId(parentId) }));
		return executeRequest(drive.files().insert(folder));
	}

	@Override
	public final IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	@Override
	public final CloudCache getEncryptor()
	{
		return cache;
	}

	/**
	 * The ID of the folder at a path; the top folder for the empty path, null when unknown.
	 */
	private String getFolderId(String sDir) throws CloudException
	{
		if (sDir == null || sDir.length() == 0)
			return topDirId;
		FileAttribute attribute = cache.get(sDir);
		if (attribute == null || !attribute.exists() || attribute.getFileSystemObjectType() != FileType.DIRECTORY)
			return null;
		return ((GDriveFileAttribute) attribute).getFileId();
	}

	private GDriveFileAttribute getCachedFile(String sPath) throws CloudException
	{
		FileAttribute attribute = cache.get(sPath);
		return attribute instanceof GDriveFileAttribute && attribute.exists() ? (GDriveFileAttribute) attribute : null;
	}

	@Override
	protected final FolderIterator<FileAttribute> listFolder(String sDir, boolean decode, boolean includeFolders)
	{
		return listFiles(sDir, decode, includeFolders, true);
	}

	/**
	 * Lists a folder, from the attribute cache when useCache is set, otherwise from Drive.
	 */
	@SneakyThrows
	public final synchronized FolderIterator<FileAttribute> listFiles(String sDirectory, boolean decode, boolean includeFolders, boolean useCache)
	{
		String sDirPath = sDirectory == null ? "" : sDirectory;
		if (sDirPath.endsWith("/"))
			sDirPath = sDirPath.substring(0, sDirPath.length() - 1);
		if (useCache && cache != null)
		{
			FolderIterator<FileAttribute> it = cache.listFolder(sDirPath, decode, includeFolders);
			return it != null ? it : GDriveFolderIterator.create(null, sDirPath);
		}
		String folderId = getFolderId(sDirPath);
		if (folderId == null)
			return GDriveFolderIterator.create(null, sDirPath);
		Drive.Files.List request = drive.files().list().setQ("'" + folderId + "' in parents and trashed = false");
		GDriveFolderIterator it = new GDriveFolderIterator(folderId, sDirPath, decode, includeFolders, request);
		it.setCloudManager(this);
		return it;
	}

	@Override
	protected final synchronized FileAttribute getAttribute(String sParent, String sName, FileType fsoType, boolean isGzipped, boolean encrypted) throws CloudException
	{
		if (isGzipped && fsoType == FileType.FILE)
		{
			try
			{
				return parseZipName(sName);
			}
			catch (CloudException ce)
			{
				eventManager.fireErrorEvent("[GDriveManager.getFileAttribute] Failed to parseZipName, " + sName + ", in " + sParent + ". Treating it file as not gzipped ...");
			}
		}
		String sPath = sName == null && (sParent == null || sParent.length() == 0) ? "" : pathBuilder.validatePath(sParent, sName);
		return getCachedFile(sPath);
	}

	public final synchronized InputStream openInputStream2(String sParent, String sName) throws CloudException
	{
		String sPath = pathBuilder.validatePath(sParent, sName);
		GDriveFileAttribute attribute = getCachedFile(sPath);
		if (attribute == null || attribute.getFileSystemObjectType() != FileType.FILE)
		{
			throw new CloudException("[GDriveManager.getInputStream] Target is not a file, sPath: " + sPath);
		}
		try
		{
			InputStream in = executeMedia(drive.files().get(attribute.getFileId()));
			return new ProgressInputStream(in, eventManager);
		}
		catch (IOException e)
		{
			throw new CloudException("[GDriveManager.getInputStream] Failed to getInputStream of file: " + sPath, e);
		}
	}

	private InputStream executeMedia(Drive.Files.Get request) throws IOException
	{
		prepareRequest(request);
		return request.executeMediaAsInputStream();
	}

	/**
	 * The returned stream feeds a buffer that an upload thread sends to Drive as one new file.
	 */
	public final synchronized OutputStream openOutputStream(String sParent, String sName) throws CloudException
	{
		if (sParent == null)
			sParent = "";
		String sPath = pathBuilder.validatePath(sParent, sName);
		if (sPath == null || sPath.length() == 0)
		{
			throw new CloudException("[GDriveManager.getOutputStream] empty target file name");
		}
		if (sParent.length() > 0 && !exists2(sParent))
		{
			mkdirs(sParent);
		}
		String parentId = getFolderId(sParent);
		if (parentId == null)
		{
			throw new CloudException("[GDriveManager.getOutputStream] invalid parent file id, sParent: " + sParent);
		}
		// A file of the same name would otherwise stand twice in the folder.
		GDriveFileAttribute old = getCachedFile(sPath);
		if (old != null)
		{
			deleteFile(sParent, sName);
		}
		BlockBuffer buffer = new BlockBuffer(true);
		Thread thread = new Thread(threadGroup, new GDriveManager$3(this, buffer, sName, parentId, sPath), "GDriveManager.getOutputStream: " + sPath);
		thread.start();
		OutputStream os = buffer;
		if (isEncryptionEnabled())
		{
			os = new BufferedOutputStream(new ThrottledOutputStream(buffer, ioConfig), 262144);
		}
		return os;
	}

	@SneakyThrows
	public final synchronized boolean mkdirs(String sDirectory)
	{
		if (sDirectory == null)
		{
			throw new CloudException("[GDriveManager.mkdirs] directory cannot be null");
		}
		String sDirPath = sDirectory.endsWith("/") ? sDirectory.substring(0, sDirectory.length() - 1) : sDirectory;
		if (sDirPath.length() == 0)
			return true;
		String sParent = FileUtil.getParentPath(sDirPath);
		String sName = FileUtil.getFileName(sDirPath);
		if (sParent == null)
			sParent = "";
		if (exists(sParent, sName))
		{
			return isDirectory(sParent, sName);
		}
		mkdirs(sParent);
		String parentId = getFolderId(sParent);
		if (parentId == null)
		{
			throw new CloudException("[GDriveManager.mkdirs] Parent path is not a directory: " + sParent);
		}
		try
		{
			File folder = createFolder(parentId, sName);
			cache.save(sDirPath, new GDriveFileAttribute(parentId, folder, sDirPath, sName), true);
			return true;
		}
		catch (IOException e)
		{
			throw new CloudException("[GDriveManager.mkdirs] Failed to mkdirs, path: " + sDirectory, e);
		}
	}

	public final synchronized boolean exists(String sParent, String sName) throws CloudException
	{
		String sPath = pathBuilder.validatePath(sParent, sName);
		return "".equals(sPath) || getCachedFile(sPath) != null;
	}

	public final synchronized boolean isFile(String sParent, String sName) throws CloudException
	{
		GDriveFileAttribute attribute = getCachedFile(pathBuilder.validatePath(sParent, sName));
		return attribute != null && attribute.getFileSystemObjectType() == FileType.FILE;
	}

	public final synchronized boolean isDirectory(String sParent, String sName) throws CloudException
	{
		String sPath = pathBuilder.validatePath(sParent, sName);
		if ("".equals(sPath))
			return true;
		GDriveFileAttribute attribute = getCachedFile(sPath);
		return attribute != null && attribute.getFileSystemObjectType() == FileType.DIRECTORY;
	}

	/**
	 * Renames and/or moves a file or an empty folder; false when the source is missing, a
	 * non-empty folder, or the target exists.
	 */
	public final synchronized boolean renameTo(String sFromParent, String sFromName, String sToParent, String sToName) throws CloudException
	{
		String sFromPath = pathBuilder.validatePath(sFromParent, sFromName);
		String sToPath = pathBuilder.validatePath(sToParent, sToName);
		if (sToPath.equals(sFromPath))
			return true;
		GDriveFileAttribute from = getCachedFile(sFromPath);
		if (from == null || exists2(sToPath))
			return false;
		if (from.getFileSystemObjectType() != FileType.FILE && listFiles(sFromPath).hasNext())
			return false;
		String toDir = sToParent == null ? "" : sToParent;
		if (toDir.length() > 0 && !exists2(toDir))
			mkdirs(toDir);
		String toParentId = getFolderId(toDir);
		if (toParentId == null)
			throw new CloudException("[GDriveManager.renameTo] Target parent is not a directory: " + toDir);
		try
		{
			File patch = new File();
			patch.setTitle(sToName);
			Drive.Files.Patch request = drive.files().patch(from.getFileId(), patch);
			if (!toParentId.equals(from.getParentFileId()))
			{
				request.setAddParents(toParentId);
				request.setRemoveParents(from.getParentFileId());
			}
			File moved = executeRequest(request);
			cache.remove(sFromPath);
			cache.save(sToPath, new GDriveFileAttribute(toParentId, moved, sToPath, sToName));
			return true;
		}
		catch (IOException e)
		{
			throw new CloudException("[GDriveManager.renameTo] Failed to rename " + sFromPath + " to " + sToPath, e);
		}
	}

	/**
	 * Deletes a file or an empty folder; false when it does not exist.
	 */
	@SneakyThrows
	public final synchronized boolean deleteFile(String sParent, String sName)
	{
		String sPath = pathBuilder.validatePath(sParent, sName);
		GDriveFileAttribute attribute = getCachedFile(sPath);
		if (attribute == null || "".equals(sPath))
			return false;
		try
		{
			executeRequest(drive.files().delete(attribute.getFileId()));
			cache.remove(sPath);
			return true;
		}
		catch (IOException e)
		{
			throw new CloudException("[GDriveManager.delete] Failed to delete " + sPath, e);
		}
	}

	public final synchronized long lastModified(String sParent, String sName) throws CloudException
	{
		GDriveFileAttribute attribute = getCachedFile(pathBuilder.validatePath(sParent, sName));
		return attribute == null ? 0L : attribute.getLastModified();
	}

	public final synchronized void setModifiedTime(String sParent, String sName, long modifiedTime) throws CloudException
	{
		String sPath = pathBuilder.validatePath(sParent, sName);
		GDriveFileAttribute attribute = getCachedFile(sPath);
		if (attribute == null)
			throw new CloudException("[GDriveManager.setLastModified] File not found: " + sPath);
		try
		{
			File patch = new File();
			patch.setModifiedDate(new DateTime(modifiedTime));
			File updated = executeRequest(drive.files().patch(attribute.getFileId(), patch).setSetModifiedDate(true));
			cache.save(sPath, new GDriveFileAttribute(attribute.getParentFileId(), updated, sPath, sName), true);
		}
		catch (IOException e)
		{
			throw new CloudException("[GDriveManager.setLastModified] Failed to set the modified time of " + sPath, e);
		}
	}
}
