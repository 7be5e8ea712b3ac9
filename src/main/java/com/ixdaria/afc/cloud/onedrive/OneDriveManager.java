/*
 * Connects a backup storage layer to OneDrive and offers file-system style operations: listing,
 * existence checks, reading, writing, creating folders, renaming, deleting and whole-tree
 * deletion. The constructor logs in, finds the top folder by name or creates it, and remembers
 * that folder's ID as the parent for every path with an empty parent. A CloudCache maps relative
 * paths to OneDriveFileAttribute records that carry remote file IDs. Existence and type checks are
 * answered from that cache, and mutating methods update it after each remote call. Writes return a
 * buffer that a background thread uploads, with throttle-aware retries spaced by waitForRetry.
 * Most public methods synchronize on the manager.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudInterruptedException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudStorage2;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FilePathValidator;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.cloud.restclient.NonClosingInputStream;
import com.ixdaria.afc.cloud.restclient.OAuthClientTokenProvider;
import com.ixdaria.afc.cloud.restclient.ProxyServer;
import com.ixdaria.afc.cloud.restclient.ServiceException2;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.UploadNewFileEntity;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.BlockBuffer;
import com.ixdaria.afc.io.ThrottledOutputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.CacheFolderIterator;
import com.alrero.backup.CloudCache;
import com.alrero.backup.FolderNode;
import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Provide OneDrive service storage access function.
 */
public class OneDriveManager extends CloudManager implements CloudStorage2 {
	// The OneDrive access info
    private OneDriveAccessInfo accessInfo;
    /**
     * Created in login(). Every remote list, create, upload, download, move and delete call goes
     * through this client.
     */
    private OneDriveStorageService apiClient;
    /**
     * Name of the folder that login() looks for among the root-level folders, and creates when no
     * folder has that name.
     */
    private String topDirName = null;
    /**
     * Set in login() from the host of the object that getUserData() returns, and handed out
     * unchanged by getDelegate().
     */
    private String accessToken = null;
	/**
	 * Set in login() from the port of the object that getUserData() returns.
	 * createConcurrencyManager() returns it, and the login message includes it.
	 */
	private String accountId = null;
	/**
	 * Remote ID of the top folder. Whenever a parent path is empty, this ID is used as the parent
	 * for listing, uploading, mkdirs and debug parent checks.
	 */
	private String topDirFolderId = null;
	/**
	 * Attribute record for the top folder. renameTo uses it as the destination parent when the
	 * target directory is empty.
	 */
	private OneDriveFileAttribute topDirAttribute = null;
	/**
	 * Falls back to a fixed default when the access info has no login name, and is only written to
	 * the debug log here.
	 */
	private String appName;
	// Running upload tasks
	ArrayList<Runnable> uploadTasks;
	/**
	 * Path-to-attribute cache built at the end of the constructor. shutdown2 sets it back to null,
	 * which later makes shutdown2 return early and leaves the accessors returning null.
	 */
	CloudCache attributeCache = null;
	// Time of the last request, used to space out retries
	private volatile long lastRequestTime = 0L;

    /**
     * Built before login() because the OneDriveStorageService constructed there takes it as its
     * REST client.
     */
    private OAuthClientTokenProvider restClient = null;
    /**
     * Turns a parent and name pair into the relative path used as the cache key in every
     * operation.
     */
    private FilePathValidator pathBuilder;

	// The web authorization started by the last getAuthUrl3() call
	private static OneDriveAuthorization authorization = null;

	/**
	 * Start a new web authorization.
	 * 
	 * @return The authorize URL.
	 */
	public static String getAuthUrl3(String sRedirectUri, String sState, OneDriveAccessInfo accessInfo) {
		// The authorization is held in a static field, so one pending authorization is shared by
		// all instances. A second call before getAuthCode replaces the first, and after that only
		// the newer URL passes the match check.
		authorization = new OneDriveAuthorization(sRedirectUri, sState, accessInfo);
		if (authorization != null) {
			return authorization.authorizationUrl;
		}
		return null;
	}

	/**
	 * @param sAuthUrl The url return by getAuthUrl()
	 * @param sTempKey The temporary key return after authorize in browser
	 * @return The credential obtained by exchanging the temporary key
	 * @throws CloudException
	 */
	@SneakyThrows
	public static String getAuthCode(String sAuthUrl, String sTempKey) {
		/**
		 * When redirect, the re-authentication URL should be same Only if the authorization has been started, this method will continue.
		 */
		if (sTempKey == null) {
			// Both inputs are checked before the pending authorization is consulted. The checked
			// CloudException reaches callers through @SneakyThrows, even though the method
			// declares no throws clause.
			throw new CloudException("[OneDriveManager.getAuthCode] Temporary auth code cannot be null!");
		}

		if (sAuthUrl == null) {
			throw new CloudException("[OneDriveManager.getAuthCode] Last authorize URL cannot be null!");
		}

		// The temporary key is exchanged only when a pending authorization exists and the supplied
		// URL is exactly equal to the URL it issued.
		if (authorization != null && authorization.authorizationUrl != null) {
			if (!sAuthUrl.equals(authorization.authorizationUrl)) {
				throw new CloudException("[OneDriveManager.getAuthCode] Authorization URL does not match with the last issued.");
			}

			try {
				String sReturnedCredential = authorization.exchangeTempKey(sTempKey);
				return sReturnedCredential;
			} catch (CloudException ce) {
				// A CloudException from the exchange is rethrown as is so it is not wrapped twice.
				// Any other exception is wrapped with the temporary key in the message.
				throw ce;
			} catch (Exception e) {
				throw new CloudException("[OneDriveManager.getAuthCode] Failed to obtain GoogleCredential via OneDriveAuthorization.getOAuth2TokensByTempKey(), sTempKey: " + sTempKey, e);
			}
		}

		// Reached when getAuthUrl3 has not run in this JVM, or when the stored authorization has
		// no URL.
		throw new CloudException("[OneDriveManager.getAuthCode] Web authorization did not started yet. Please call \"getAuthUrl()\" again.");
	}

    /**
     * The steps run in order: base-class setup, field setup, the path validator, the REST client,
     * a network login, and last the cache. A failed login throws ConnectFailedException, so no
     * manager is created without a resolved top folder ID.
     */
    public OneDriveManager(OneDriveAccessInfo accessInfo, File file, ConcurrencyManager concurrencyManager, CloudEventSource cloudEventSource, BandwidthThrottle bandwidthThrottle) throws ConnectFailedException {
        super(file, concurrencyManager, cloudEventSource, bandwidthThrottle);

        this.accessInfo = accessInfo;
        topDirName = accessInfo.getTopDir();
        appName = accessInfo.getLoginName() == null ? "AlreRo" : accessInfo.getLoginName();

		logDebug("OneDriveManager.<init>", "Application name: " + appName);
		// Only whether a credential is present is logged; its value is masked.
		logDebug("OneDriveManager.<init>", "Refresh Token: " + (accessInfo.getCredential() == null ? "null" : "******"));

		uploadTasks = new ArrayList<Runnable>();

		// The validator reports that paths are not rooted and have no top directory. Paths stay
		// relative, and the top folder is reached through topDirFolderId instead of a path prefix.
		pathBuilder = new FilePathValidator(this, OneDriveManager.class.getSimpleName()) {
			@Override
			public final boolean isRooted() {
				return false;
			}

			@Override
			public final String getTopDir() {
				return null;
			}
		};
        restClient = new OAuthClientTokenProvider(CloudType.OneDrive, accessInfo, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

        String sLoginResult = login();
        if (CloudConstants.infoEnabled) {
            System.out.println(sLoginResult);
        }

		// The cache is created after login() so that its iterators, which receive this manager,
		// can already use the logged-in client and the top folder ID.
		attributeCache = new CloudCache(this, OneDriveFileAttribute.class, getRootDir()) {
			private OneDriveManager manager = OneDriveManager.this;

			@Override
			protected final CacheFolderIterator createIterator(FolderNode treeNode, boolean isRecursive, boolean includeFiles) {
				// Listings that the cache has to fill are served by a OneDrive-specific iterator
				// bound to this manager and to the requested tree node.
				return new OneDriveCacheFolderIterator(manager, treeNode, isRecursive, includeFiles);
			}
		};
    }

    /**
     * Builds the API client, reads the account data, then finds or creates the top folder and
     * records its ID and attribute. Returns a message containing the account ID. Any failure is
     * rethrown as ConnectFailedException.
     */
    private String login() throws ConnectFailedException {
        String sMethod = "OneDriveManager.login";
        String sMsg = "[" + sMethod + "] ";
        String sReturnMsg = "";
        try {
            apiClient = new OneDriveStorageService(restClient, accessInfo);
            ProxyServer authorization = apiClient.getUserData();
            accessToken = authorization.getHost();
			accountId = authorization.getPort();
            
            StorageObject topDirObj = null;
			// A null parent with the "folders" filter asks for folders at the drive root, where
			// the top folder is expected to be.
			HashMap<String, Object> filter = new HashMap<String, Object>();
			filter.put("filter", "folders");
			List<StorageObject> objList = apiClient.listObjects(null, filter);
            for (StorageObject obj : objList) {
                // Takes the first folder whose name equals topDirName exactly; the comparison is
                // case-sensitive.
                if (obj.getName().equals(topDirName)) {
                    topDirObj = obj;
                    break;
                }
            }
            if (topDirObj == null) {
                // When no root folder has the configured name it is created at the root, so a
                // first login on an empty drive still succeeds.
                topDirObj = apiClient.createFolder(null, topDirName);
                logDebug(sMethod, "Top directory is created successfully.");
            }
			topDirFolderId = topDirObj.getId();
			logDebug(sMethod, "sTopDirFolderId: " + topDirFolderId);

			if (topDirObj != null) {
				// The top folder's record uses an empty path and name, which matches the
				// empty-string path that stands for the root in the rest of this class.
				topDirAttribute = new OneDriveFileAttribute(topDirObj.getParentId(), topDirObj, "", "");
			} else {
				topDirAttribute = null;
			}

            sReturnMsg = "Login successfully, Account ID: " + accountId;
        } catch (ServiceException2 x) {
            // Service errors are logged with their HTTP details, and other exceptions are logged
            // with their class name. Both are wrapped in ConnectFailedException with the original
            // cause kept.
            String sError = "Failed to login OneDrive";
            logHttpError(sMethod, sError, x);
            if (CloudConstants.debugEnabled) {
                x.printStackTrace();
            }
            sError = sMsg + sError + " " + x.getMessage();
            throw new ConnectFailedException(sError, x);
        } catch (Exception e) {
            String sError = "Failed to login OneDrive, (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
            logDebug(sMethod, sError);
            if (CloudConstants.debugEnabled) {
                e.printStackTrace();
            }
            sError = sMsg + sError;
            throw new ConnectFailedException(sError, e);
        }
        return sReturnMsg;
    }

	/**
	 * Returns the token captured by login(), or null if login has not completed.
	 */
	public final String getDelegate() {
		return accessToken;
	}

	/**
	 * Returns the account ID captured by login().
	 */
	public final String createConcurrencyManager() {
		return accountId;
	}

	/**
	 * Hands out the shared attribute cache. Returns null after shutdown2.
	 */
	@Override
	public final CloudCache getEncryptor() {
		return attributeCache;
	}

	/**
	 * Lets the upload task created in openOutputStream reach the client through the manager
	 * reference it holds.
	 */
	protected final OneDriveStorageService getApiClient() {
		return apiClient;
	}

	/**
	 * Wait till the service can handle following upload and delete request. Sync because this method must be thread safe.
	 * 
	 * @param iRetryCounter
	 * @param iSuggestTime  Suggested waiting time (sec).
	 */
	protected final synchronized void waitForRetry(int iRetryCounter, int iSuggestTime) {
		// Spaces out retries: the wait is 2^n seconds, plus up to one second of random jitter,
		// plus the time since the last request when that was under one second, plus the suggested
		// seconds. Example: counter 2, suggestion 7 s, last request 400 ms ago gives 4000 + 0..999
		// + 400 + 7000, or 11400 to 12399 ms.
		String sMethod = "OneDriveManager.serviceScheduler";
		String sMsg = "[" + sMethod + "] ";
		try {
			// Verify retry counter
			if (iRetryCounter < 0 || iRetryCounter >= 5) {
				String sError = "Invalid retry counter: " + iRetryCounter;
				logDebug(sMethod, sError);
				throw new IllegalArgumentException(sMsg + sError);
			}

			long lLastRequestTime = this.lastRequestTime;
			long lCurrentTime = System.currentTimeMillis();

			// Zero delay for first try
			if (iRetryCounter == 0) {
				return;
			}

			// 2^n seconds + random_number_milliseconds.
			long wait = (int) Math.pow(2.0, iRetryCounter) * 1000L + (long) (1000.0F * random.nextFloat());
			// Add the time elapsed since the last request if it was within 1 second
			if (lCurrentTime - lLastRequestTime <= 1000L) {
				wait += (lCurrentTime - lLastRequestTime);
			}

			wait += iSuggestTime * 1000L;
			try {
				logDebug("OneDriveManager.serviceScheduler", "To wait " + wait + " ms.");
				// Object.wait releases this manager's monitor while it waits, so other
				// synchronized methods of the manager can run during the delay. An interrupt ends
				// the wait early and is ignored.
				this.wait(wait);
			} catch (InterruptedException e) {
				// No exception here.
			}
		} finally {
			// Runs on every exit path, including the argument error and the zero-delay return, so
			// the next caller measures its gap from this call.
			this.lastRequestTime = System.currentTimeMillis();
		}
	}
	
	@Override
    protected final FolderIterator<FileAttribute> listFolder(String sDirectoryName, boolean isRecursive, boolean includeFiles) {
        // Plain folder listing always asks listFiles to try the cache first.
        return listFiles(sDirectoryName, isRecursive, includeFiles, true);
    }
    
    /**
     * List the file and/or sub-directories under the target path. If the attribute cache is available, it will be check
     * for the listing request and return the pre-listed result if possible.
     */
    @SneakyThrows
    public final synchronized FolderIterator<FileAttribute> listFiles(String sDirectory, boolean isRecursive, boolean includeFile, boolean useCache) {
		String sMethod = "OneDriveManager.list";
        String sMsg = "[" + sMethod + "] ";
        FolderIterator<FileAttribute> itFileAttribute = null;
        if (CloudConstants.infoEnabled) {
			System.out.println(sMsg + sDirectory);
        }

        long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;
		try {
			String sDirPath = sDirectory;
			// A null directory means the root. One trailing slash is stripped, so "a/b/" becomes
			// "a/b" but "a//" becomes "a/".
			if (sDirectory == null) {
				sDirPath = "";
			} else if (sDirPath.endsWith("/")) {
				sDirPath = sDirPath.substring(0, sDirPath.length() - 1);
			}
			if (useCache && attributeCache != null) {
				try {
					// The cache is queried with the path exactly as given, not the normalized
					// sDirPath.
					itFileAttribute = attributeCache.listFolder(sDirectory, isRecursive, includeFile);
					if (itFileAttribute != null) {
						return itFileAttribute;
					}
				} catch (Exception e) {
					if (CloudConstants.debugEnabled) {
						e.printStackTrace();
					}
				} finally {
					// This finally block returns an empty iterator whenever the cache gave null or
					// threw. So with useCache set and a cache present, the method never reaches
					// the remote listing below.
					if (itFileAttribute == null) {
						return OneDriveFolderIterator.create(null, sDirPath);
					}
				}
			}

			// Used only on the non-cache path: an empty iterator is returned for a path the cache
			// does not record as a directory.
			if (!sDirPath.equals("") && !isDirectory(sDirPath)) {
				return OneDriveFolderIterator.create(null, sDirPath);
			}

			String sDirectoryFileId = null;
			if (!sDirPath.equals("")) {
				// The folder ID is still taken from the attribute cache even when useCache is
				// false. Only the root uses topDirFolderId.
				OneDriveFileAttribute attribute = (OneDriveFileAttribute) attributeCache.get(sDirPath);
				sDirectoryFileId = attribute.getFileId();
			} else {
				sDirectoryFileId = this.topDirFolderId;
			}
			try {
				// Construction failures are wrapped in CloudException with the requested path in
				// the message. The iterator gets its manager right after it is built.
				itFileAttribute = new OneDriveFolderIterator(sDirectoryFileId, sDirectory, isRecursive, includeFile);
				((OneDriveFolderIterator) itFileAttribute).setCloudManager(this);
			} catch (Exception e) {
				String sError = "Failed to list path: " + sDirectory;
				logDebug(sMethod, sError);
				sError = sMsg + sError;
				throw new CloudException(sError, e);
			}
		} finally {
			// Timing is printed only when performance logging is on, and it runs even when the
			// method returns early.
			if (CloudConstants.performEnabled) {
				long lTotalTime = System.nanoTime() - lStartTime;
				System.out.println("[" + sMethod + "] takes " + (lTotalTime / 1000000) + "ms to complete.");
			}
		}
		return itFileAttribute;
	}
    
    @Override
    protected final synchronized FileAttribute getAttribute(String sParent, String sName, FileType fsoType, boolean isGzipped, boolean encrypted) throws CloudException {
		// Delegates with allowCached set, so answers come from the attribute cache.
		return lookupFileAttribute(sParent, sName, fsoType, isGzipped, encrypted, true);
	}

	private FileAttribute lookupFileAttribute(String sParent, String sName, FileType fsoType, boolean isGzipped, boolean encrypted, boolean allowCached) throws CloudException {
		try {
			// For a gzipped file the attribute is built from its name by parseZipName. If parsing
			// fails, an error event is fired and the lookup continues as though the file were not
			// gzipped.
			if (isGzipped && fsoType == FileType.FILE) {
                    return parseZipName(sName);
                }
		} catch (CloudException ce) {
            String msg = new StringBuilder("[OneDriveManager.getFileAttribute] Failed to parseZipName, ").append(sName).append(", in ").append(sParent).append(".Treating it file as not gzipped ...")
                    .toString();
            eventManager.fireErrorEvent(msg);
		}

		long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;
		String sMethod = "OneDriveManager.getFileAttribute";
		String sMsg = "[" + sMethod + "] ";

		String sPath = null;
		// A null name with a null or empty parent stands for the root, whose cache key is the
		// empty string.
		if (sName == null && (sParent == null || sParent.equals(""))) {
			sPath = "";
		} else {
			sPath = pathBuilder.validatePath(sParent, sName);
			FileUtil.getParentPath(sPath);
			FileUtil.getFileName(sPath);
		}
		if (CloudConstants.infoEnabled) {
			System.out.println(sMsg + "sPath: " + sPath);
		}

		try {
			// The answer comes only from the cache. A null result means the path is not recorded,
			// and any exception from the cache becomes a CloudException carrying the path.
			OneDriveFileAttribute attribute = (OneDriveFileAttribute) attributeCache.get(sPath);
			if (attribute == null) {
				return null;
			}
			logDebug(sMethod, "Cached FileAttribute record is return, sPath: " + sPath);
			return attribute;
        } catch (Exception e) {
			String sError = "Failed to get file attribute, sPath: " + sPath + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
			logDebug(sMethod, sError);
            if (CloudConstants.debugEnabled) {
                e.printStackTrace();
            }
			sError = sMsg + sError;
			throw new CloudException(sError, e);
		} finally {
			if (CloudConstants.performEnabled) {
				long lTotalTime = System.nanoTime() - lStartTime;
				System.out.println("[OneDriveManager.getFileAttribute] takes " + (lTotalTime / 1000000) + "ms to complete.");
			}
		}
	}
    
    @Override
    public final IAccessInfo getAccessInfo() {
		return accessInfo;
	}

	/**
	 * Checks the target is a file when a parent is given, then finds its file ID and opens a
	 * remote download stream. The stream is wrapped so progress reaches the event manager, and the
	 * caller must close it.
	 */
	public final synchronized InputStream openInputStream2(String sParent, String sName) throws CloudException {
		String sMethod = "OneDriveManager.getInputStream";
		String sMsg = "[" + sMethod + "] ";
        long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;
        // With a null parent this file check is skipped, and the attribute lookup below decides
        // instead.
        if (sParent != null && !isFile(sParent, sName)) {
            String sError = "Target is not a file, sParent=" + sParent + ", sName=" + sName;
            logDebug(sMethod, sError);
            throw new CloudException(sMsg + sError);
        }

        String sPath = pathBuilder.validatePath(sParent, sName);
		if (CloudConstants.infoEnabled) {
			System.out.println("[OneDriveManager.getInputStream] " + sPath);
		}

        try {
			// The cache is tried first. When the record is missing or marks non-existence, the
			// inherited getFileAttribute3 is asked next, and only when both fail does the method
			// throw.
			OneDriveFileAttribute attribute = (OneDriveFileAttribute) attributeCache.get(sPath);
			if (attribute == null || !attribute.exists()) {
				attribute = (OneDriveFileAttribute) getFileAttribute3(sParent, sName);
			}
			if (attribute == null || !attribute.exists()) {
				String sError = "Failed to obtain FileAttribute, sPath: " + sPath + ". getInputStream() failed.";
				logDebug(sMethod, sError);
				sMsg = sMsg + sError;
				throw new CloudException(sMsg);
			}

			String sTargetFileId = attribute.getFileId();
			// The download is addressed by remote file ID, not by path, so the cached ID must
			// match the remote object.
			InputStream contentStream = apiClient.getDownloadInputStream(sTargetFileId);
            return new ProgressInputStream(contentStream, eventManager);
        } catch (ServiceException2 x) {
            String sError = "Failed to getInputStream of file: " + sPath;
            logHttpError(sMethod, sError, x);
            sError = sMsg + sError + ", Http code: " + x.getStatusCode() + ", " + x.getMessage();
            throw new CloudException(sError, x);
        } catch (Exception e) {
            String sError = "Failed to getInputStream of file: " + sPath + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
            logDebug(sMethod, sError);
            if (CloudConstants.debugEnabled) {
                e.printStackTrace();
            }
            sError = sMsg + sError;
            throw new CloudException(sError, e);
        } finally {
            if (CloudConstants.performEnabled) {
                long lTotalTime = System.nanoTime() - lStartTime;
                System.out.println("[" + sMethod + "] takes " + (lTotalTime / 1000000) + "ms to complete.");
            }
        }
    }

	/**
	 * Returns a stream the caller writes file content into. A background thread reads the same
	 * BlockBuffer and uploads it under the parent's folder ID, with throttle-aware retries. An
	 * upload failure is recorded on the buffer rather than thrown here.
	 */
	public final synchronized java.io.OutputStream openOutputStream(String sParent, final String sName) throws CloudException {
		String sMethod = "OneDriveManager.getOutputStream";
		String sMsg = "[" + sMethod + "] ";
		long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;
		// A null parent means the top folder. It is normalized before validation so that the
		// exists2 and cache lookups below see "".
		if (sParent == null) {
			sParent = "";
		}

		String sTargetDir = pathBuilder.validatePath(sParent, sName);
		// A null or empty validated path would target the root itself, so it is rejected before
		// any directory is created or any thread is started.
		if (sTargetDir == null) {
			String error = " null target file name";
			logDebug("OneDriveManager.getOutputStream", error);
			throw new CloudException(sMsg + error);
		} else if ("".equals(sTargetDir)) {
			String error = " empty target file name";
			logDebug("OneDriveManager.getOutputStream", error);
			throw new CloudException(sMsg + error);
		}

		if (CloudConstants.infoEnabled) {
			System.out.println("[OneDriveManager.getOutputStream] " + sTargetDir);
		}

		try {
			// Missing parent directories are created first, so that mkdirs has saved the parent's
			// record to the cache before the lookup below.
			if (!sParent.equals("") && !exists2(sParent)) {
				mkdirs(sParent);
			}

			OneDriveFileAttribute attribute = null;
			if (!sParent.equals("")) {
				attribute = (OneDriveFileAttribute) attributeCache.get(sParent);
				if (attribute == null || !attribute.exists()) {
					String sError = "Failed to get the File object from cache, sTargetDir: " + sParent;
					logDebug(sMethod, sError);
					sMsg = sMsg + sError;
					throw new CloudException(sMsg);
				}
			}
			// An empty parent uploads into the top folder. Otherwise the upload uses the cached
			// parent's remote ID, which must be non-empty.
			final String parentId = attribute == null ? this.topDirFolderId : attribute.getFileId();
			if (parentId == null || parentId.length() == 0) {
				String msg = "invalid parent file id";
				throw new CloudException(sMsg + msg);
			}

			final String targetParentId = parentId;
			final String targetFileName = sName;
            // The caller writes into this buffer. The upload task reads the same data back through
            // getInputStream().
            final BlockBuffer outputBuffer = new BlockBuffer(true);
            final String fPath = sTargetDir;
			final Runnable task = new Runnable() {
				// The non-closing wrapper stops the upload client from closing the buffer's
				// stream. The task closes it explicitly with closeStream() once it finishes.
				private final NonClosingInputStream uploader = new NonClosingInputStream(new ProgressInputStream(outputBuffer.getInputStream(), eventManager));
				private final OneDriveManager manager = OneDriveManager.this;
				private final BlockBuffer outputStream = outputBuffer;
                private final String parentId = targetParentId;
                private final String fileName = targetFileName;
                private final String filePath = fPath;
                private final OneDriveManager owner = OneDriveManager.this;

				// Waits for an upload slot, then tries the upload up to four times. On success it
				// saves a cache record built from the returned ID. On the final failure it records
				// the exception on the buffer, and in all cases it releases the slot.
				public final void run() {
					boolean isDone = false;
					boolean needRetry = true;
					int iRetryCount = 0;
					CloudException ce = null;
					int iSuggetWaitTime = 0;
					try {
						// At most three uploads run at once. A fourth task waits on the shared
						// list and rechecks at least once a second, since the wait has a
						// one-second timeout.
						synchronized (manager.uploadTasks) {
							while (manager.uploadTasks.size() >= 3) {
                                try {
                                    manager.uploadTasks.wait(1000L);
                                } catch (InterruptedException e) {
                                }
							}
							manager.uploadTasks.add(this);
						}

						// Attempts run with counters 0 to 3. Forcing the counter to 4 after a
						// fatal error ends the loop.
						while (!isDone && iRetryCount < 4) {
							try {
								// Wait for retry. Including 1st try.
								owner.waitForRetry(iRetryCount, iSuggetWaitTime);
								iSuggetWaitTime = 0; // Reset suggested wait time
								UploadNewFileEntity result = manager.getApiClient().uploadFile(parentId, fileName, uploader);
								Date currentTime = new Date();
								// The cache record uses the returned ID, size 0, and the local
								// time as both timestamps, because the upload result is read only
								// for its ID.
								StorageObject resourceDescription = new StorageObject(fileName, result.getId(), parentId, false, 0L, currentTime, currentTime);
                                OneDriveFileAttribute attribute = new OneDriveFileAttribute(parentId, resourceDescription, filePath, fileName);
								manager.attributeCache.save(filePath, attribute);
								isDone = true;
							} catch (ServiceException2 x) {
								// Only status 420 is treated as throttling and retried. Any other
								// service error makes the next finally block throw at once.
								if (x.getStatusCode() == 420) {
									// OneDrive throttling
									isDone = false;
									String sErrorMessage = x.getMessage();
									// e.g. "... The request wasn't made because the same type of request was repeated too many times. Wait 7
									// seconds before retrying."
									if (sErrorMessage.startsWith("The request wasn't made because the same type of request was repeated too many times. Wait ")) {
										// Sleep for assigned time
										String sTime = sErrorMessage.substring(91);
										String[] sSplit = sTime.split(" ");
										iSuggetWaitTime = Integer.valueOf(sSplit[0]);
									}
									iRetryCount++;
								} else {
									// Abort retry by making the retry counter exceed threshold.
									isDone = false;
									needRetry = false;
									iRetryCount = 4;
								}
								String error = "Failed to get OutputStream of file: " + filePath;
								logHttpError("OneDriveManager.getOutputStream$Runnable.run()", error, x);
								if (CloudConstants.debugEnabled) {
									x.printStackTrace();
								}
								// HTTP 507 with error code "resource_quota_exceeded" becomes a
								// QuotaExceededException, so callers can tell a full drive from
								// other upload failures.
								if (x.getStatusCode() == 507) {
									String sErrorCode = x.getErrorCode();
									if (sErrorCode.equals("resource_quota_exceeded")) {
										ce = new QuotaExceededException(CloudType.OneDrive.name(), "OneDrive quota exceeded", x);
									} else {
										ce = new CloudException(error + ", " + x.getMessage(), x);
									}
								} else {
									ce = new CloudException(error + ", " + x.getMessage(), x);
								}
							} catch (Exception x) {
								// Abort retry by making the retry counter exceed threshold.
								isDone = false;
								needRetry = false;
								iRetryCount = 4;
								String error = "Failed to get OutputStream of file: " + filePath;
								logDebug("OneDriveManager.getOutputStream$Runnable.run()", error + ", " + x.getMessage());
								if (CloudConstants.debugEnabled) {
									x.printStackTrace();
								}
								ce = new CloudException(error + ", " + x.getClass().getCanonicalName() + ": " + x.getMessage(), x);
							} finally {
								// After a failed attempt this block throws the stored exception
								// when retrying was aborted or four attempts are used up. Example:
								// four 420 responses raise the count to 4 and it throws. Otherwise
								// it logs and the loop retries.
								if (!isDone && iRetryCount != 0) {
									if (!needRetry || iRetryCount >= 4) {
										throw ce;
									} else {
										logDebug("OneDriveManager.getOutputStream$Runnable.run()", "This request will be retry soon, sPath: " + filePath);
									}
								}
							}
						}
					} catch (CloudException x) {
                        // The final failure is stored on the buffer, which the writer side holds,
                        // instead of escaping the thread.
                        outputStream.setException(ce);
					} finally {
						// Cleanup happens whether the upload succeeded or failed. The input side
						// is closed, the task leaves the running list to free a slot, and the
						// outcome is logged.
						try {
							uploader.closeStream();
						} catch (Exception e) {
						}
						synchronized (manager.uploadTasks) {
							manager.uploadTasks.remove(this);
						}
						logDebug("OneDriveManager.getOutputStream$Runnable.run()", "Upload path: " + filePath + (isDone ? " successfully," : " with error!") + " still " + owner.uploadTasks.size()
								+ " upload tasks are running.");
					}
				}
			};
            // The reader thread must be running before the stream is returned, so the caller's
            // writes have a consumer.
            Thread thread = new Thread(task, "OneDriveManager.getOutputStream: " + sTargetDir);
            thread.start();
			java.io.OutputStream os = outputBuffer;
			// With encryption enabled, writes pass through a throttled stream and a 262144-byte
			// (256 KiB) buffer before reaching the upload buffer.
			if (this.isEncryptionEnabled()) {
                os = new BufferedOutputStream(new ThrottledOutputStream(outputBuffer, ioConfig), 262144);
            }
            return os;
        } finally {
            if (CloudConstants.performEnabled) {
                long lTotalTime = System.nanoTime() - lStartTime;
                System.out.println("[" + sMethod + "] takes " + (lTotalTime / 1000000) + "ms to complete.");
            }
        }
    }

	@SneakyThrows
	public final synchronized boolean mkdirs(String sDirectory) {
        String sMethod = "OneDriveManager.mkdirs";
        String sMsg = "[" + sMethod + "] ";
        if (CloudConstants.infoEnabled) {
            System.out.println("[OneDriveManager.mkdirs] " + sDirectory);
        }

        long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;

        if (sDirectory == null) {
            String msg = "directory cannot be null";
            logDebug(sMethod, msg);
            throw new CloudException(sMsg + msg);
        } else if ("".equals(sDirectory)) {
            return true;
        }

        String sDirPath = sDirectory;
        if (sDirectory == null) {
            sDirPath = "";
        }

        // One trailing slash is stripped before the path is split into parent and name.
        if (sDirPath.endsWith("/")) {
			sDirPath = sDirPath.substring(0, sDirPath.length() - 1);
        }

        String sParent = FileUtil.getParentPath(sDirPath);
        String sName = FileUtil.getFileName(sDirPath);

        if (sParent == null) {
            sParent = "";
        }

        try {
            /* prevent directory name the same as an existing file */
            if (exists(sParent, sName)) {
                return false;
            }

            // create parent directory if not yet exist
            mkdirs(sParent);

            OneDriveFileAttribute parentObject = null;
            String sParentFileId = null;
            if (!sParent.equals("")) {
				parentObject = (OneDriveFileAttribute) attributeCache.get(sParent);
                if (parentObject == null || !parentObject.exists()) {
                    String sError = "Abnormal parent path not exists: " + sParent;
                    throw new CloudException(sMsg + sError);
                }
                
                // A file in the parent position stops the creation with false rather than an
                // exception.
                if (parentObject.getFileSystemObjectType() != FileType.DIRECTORY) {
                    String sError = "Parent path is not directory, path: " + parentObject.getFullPath();
                    sMsg = sMsg + sError;
                    System.out.println(sMsg);
                    return false;
                }
                
                sParentFileId = parentObject.getFileId();
            } else {
                sParentFileId = this.topDirFolderId;
            }

			// The new folder is created under the parent's remote ID, or the top folder for an
			// empty parent. The parent's cached child count is raised to match.
			StorageObject dirObj = apiClient.createFolder(sParentFileId, sName);
            if (parentObject != null) {
				parentObject.incrementCount();
            }

			OneDriveFileAttribute attribute = new OneDriveFileAttribute(sParentFileId, dirObj, sDirPath, sName);
			// The new folder's record is saved under its path, so later lookups and child
			// creations can find its ID.
			attributeCache.save(sDirPath, attribute, true);
        } catch (QuotaExceededException qe) {
            // Rethrown as is, so the general Exception handler below does not wrap it into a plain
            // CloudException.
            throw qe;
        } catch (ServiceException2 x) {
            String sError = "Failed to mkdirs, path: " + sDirectory;
            logHttpError(sMethod, sError, x);
			// A quota-exceeded 507 is reported as QuotaExceededException. Every other service
			// error becomes a CloudException with the HTTP code.
			if (x.getStatusCode() == 507) {
                String sErrorCode = x.getErrorCode();
	            if (sErrorCode.equals("resource_quota_exceeded")) {
					throw new QuotaExceededException(CloudType.OneDrive.name(), "OneDrive quota exceeded", x);
                }
            }
            sError = sMsg + sError + ", Http code: " + x.getStatusCode() + ", " + x.getMessage();
            throw new CloudException(sError, x);
        } catch (Exception e) {
            String sError = "Failed to mkdirs, path: " + sDirectory + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
            logDebug(sMethod, sError);
            sError = sMsg + sError;
            throw new CloudException(sError, e);
        } finally {
            if (CloudConstants.performEnabled) {
                long lTotalTime = System.nanoTime() - lStartTime;
                System.out.println("[" + sMethod + "] takes " + (lTotalTime / 1000000) + "ms to complete.");
            }
        }
        return true;
    }

	/**
	 * Shared check for exists (0), isFile (1) and isDir (2). Any other type throws. The empty path
	 * is the root, which exists and is a directory. Other paths are answered only from the cache,
	 * where a record marked non-existent counts as absent.
	 */
	private synchronized boolean checkFileType(String parentStr, String nameStr, int targetType) throws CloudException {
		// Timing is measured and printed only for the exists check, because isFile and isDirectory
		// time themselves.
		long lStartTime = (CloudConstants.performEnabled && targetType == 0) ? System.nanoTime() : 0;
		String sMethod;
		String sMsg;
		
		switch (targetType) {
		case 0:
			sMethod = "OneDriveManager.exists";
			break;
		case 1:
			sMethod = "OneDriveManager.isFile";
			break;
		case 2: 
			sMethod = "OneDriveManager.isDir";
			break;
		default:
			{
				String msg = " Unknown file type checking of " + targetType;
				logDebug("OneDriveManager.exists", msg);
				throw new CloudException(new StringBuilder("[OneDriveManager.exists] ").append(msg).toString());
			}
		}
		sMsg = "[" + sMethod + "] ";
		
		String sPath = pathBuilder.validatePath(parentStr, nameStr);
		if (CloudConstants.infoEnabled) {
			System.out.println(sMsg + sPath);
		}

		// A null path is only logged. It is not "", so the lookup continues with a null cache key.
		if (sPath == null) {
			logDebug(sMethod, " null file name.");
		}

		boolean bRet = false;
		boolean bIsDirectory = false;
		if ("".equals(sPath)) {
			if (targetType == 0) {
				return true;
			}
			if (targetType == 2) {
                return true;
            }
			return false;
		}

		try {
			FileAttribute oAttribute = attributeCache.get(sPath);
			if (oAttribute != null) {
				if (oAttribute.exists()) {
					bRet = true;
					bIsDirectory = (oAttribute.getFileSystemObjectType().equals(FileType.DIRECTORY));
				} else {
					logDebug(sMethod, "cache of non-existance found, path: " + sPath);
				}
			}

			switch (targetType) {
			case 0:
				break;
			case 1:
				// A file means it exists and is not a directory. A directory answer needs a live
				// record of type DIRECTORY.
				return bRet && !bIsDirectory;
			case 2:
				return bIsDirectory;
			}
		} finally {
			if (CloudConstants.performEnabled && targetType == 0) {
				long lTotalTime = System.nanoTime() - lStartTime;
				System.out.println("[OneDriveManager.exists] takes " + (lTotalTime / 1000000) + "ms to complete.");
			}
		}
		return bRet;
	}
    
	/**
	 * Cache-only existence check for files and directories alike.
	 */
	public final synchronized boolean exists(String sParent, String sName) throws CloudException {
		return checkFileType(sParent, sName, 0);
    }

	/**
	 * Wraps the type-1 check with its own timing.
	 */
	public final synchronized boolean isFile(String sParent, String sName) throws CloudException {
		long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;
		try {
			return checkFileType(sParent, sName, 1);
		} finally {
			if (CloudConstants.performEnabled) {
				long lTotalTime = System.nanoTime() - lStartTime;
				System.out.println("[OneDriveManager.isFile] takes " + (lTotalTime / 1000000) + "ms to complete.");
			}
		}
	}
    
	/**
	 * Wraps the type-2 check with its own timing.
	 */
	public final synchronized boolean isDirectory(String sParent, String sName) throws CloudException {
		long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;
		try {
			return checkFileType(sParent, sName, 2);
		} finally {
			if (CloudConstants.performEnabled) {
				long lTotalTime = System.nanoTime() - lStartTime;
				System.out.println("[OneDriveManager.isDir] takes " + (lTotalTime / 1000000) + "ms to complete.");
			}
		}
	}

	/**
	 * Moves and/or renames one file or empty directory by remote ID, then stores the new record
	 * under the destination path. Returns false when the source is missing, the source is a
	 * non-empty directory, or the target exists. On failure after the source record is dropped,
	 * both parent directories are locked in the cache.
	 */
	public final boolean renameTo(String sFromParent, String sFromName, String sToParent, String sToName) throws CloudException {
		long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;
		String sMethod = "OneDriveManager.renameTo";
		String sMsg = "[" + sMethod + "] ";
		if (CloudConstants.infoEnabled) {
			System.out.println(sMsg + "from " + resolvePath(sFromParent, sFromName) + " to " + resolvePath(sToParent, sToName));
		}

		boolean uploadResource = false;
		String sFromDir = sFromParent;
		String sFromPath = pathBuilder.validatePath(sFromParent, sFromName);
		String sToDir = sToParent;
		String sToPath = pathBuilder.validatePath(sToParent, sToName);
		if (sFromDir == null) {
			sFromDir = "";
		}
		if (sToDir == null) {
			sToDir = "";
		}

		// The same path on both sides needs no remote call and counts as success.
		if (sToPath.equals(sFromPath)) {
			logDebug(sMethod, "No need to move as \"ToPath\" is the same as \"FromPath\"");
			return true;
		}
		try {
			FileAttribute fa = getFileAttribute2(sFromPath);
			if (fa == null) {
				logDebug("OneDriveManager.renameTo", "Source path return null in getFileAttribute()");
				uploadResource = false;
                return uploadResource;
            }
			if (fa.getFileSystemObjectType() != FileType.FILE) {
				// Any entry in the listing means the directory is non-empty, and such a directory
				// is not moved.
				FolderIterator itFiles = listFiles(sFromPath);
				boolean bIsEmptyDir = false;
				if (itFiles.hasNext()) {
                    bIsEmptyDir = true;
                }
				if (bIsEmptyDir) {
					String sMessage = "Source path is a non-empty directory: " + sFromPath;
					logDebug(sMethod, sMessage);
					uploadResource = false;
                    return uploadResource;
                }
			}

			// create parent directory if not yet exist
			if (sToDir != null && !sToDir.equals("") && !exists2(sToDir)) {
				mkdirs(sToDir);
			} else if (exists2(sToPath)) {
				String sMessage = "Target already exists, path: " + sToPath;
				logDebug(sMethod, sMessage);
				uploadResource = false;
                return uploadResource;
            }

			// From here on the source record is out of the cache. The flag stays true, and the
			// finally block locks the affected directories, unless the remote update succeeds.
			uploadResource = true;
			attributeCache.remove(sFromPath);

			OneDriveFileAttribute parentObject = null;
			String sToParentFileId = null;
			// An empty destination directory means the top folder, whose record comes from login()
			// rather than from the cache.
			if (sToDir.equals("")) {
				parentObject = this.topDirAttribute;
			} else {
				parentObject = (OneDriveFileAttribute) attributeCache.get(sToDir);
            }
			if (parentObject == null || !parentObject.exists()) {
				String sError = "fail to obtain instance of OneDriveFileAttribute, path: " + sToDir;
				logDebug(sMethod, sError);
				sMsg = sMsg + sError;
				throw new CloudException(sMsg);
			}
			sToParentFileId = parentObject.getFileId();

			OneDriveFileAttribute ofa = null;
			if (fa instanceof OneDriveFileAttribute) {
                ofa = (OneDriveFileAttribute) fa;
            } else {
                throw new CloudException("No instanceof OneDriveFileAttribute");
            }
			StorageObject resourceDescription = null;
			String sFromFileId = ofa.getFileId();
			// Rename if the names differ, move if the parent directories differ
			if (!sToName.equals(sFromName)) {
				resourceDescription = apiClient.updateObjectName(sFromFileId, sToName);
			}
			if (!sToDir.equals(sFromDir)) {
				resourceDescription = apiClient.moveObjectTo(sFromFileId, sToParentFileId);
			}
			if (resourceDescription != null) {
				OneDriveFileAttribute attributeCacheUpdate = new OneDriveFileAttribute(resourceDescription.getParentId(), resourceDescription, sToPath, sToName);
				attributeCache.save(sToPath, attributeCacheUpdate);
				uploadResource = false;
			} else {
				logDebug(sMethod, "This request has not been renamed, sFromPath: " + sFromPath + ", sToPath: " + sToPath);
			}
			// A false result here means no remote call was made. The source record has already
			// been removed, and uploadResource is still true, so the finally block locks the
			// directories.
			return resourceDescription != null;
		} catch (ServiceException2 x) {
			String sError = "Failed in renaming file, sFromParent: " + sFromParent + ", sFromName: " + sFromName + ", sToParent: " + sToParent + ", sToName: " + sToName;
			logHttpError(sMethod, sError, x);
			if (CloudConstants.debugEnabled) {
				x.printStackTrace();
			}
			sError = sMsg + sError + ", Http code: " + x.getStatusCode() + ", " + x.getMessage();
			throw new CloudException(sError, x);
		} catch (Exception e) {
			String sError = "Failed in renaming file, sFromParent: " + sFromParent + ", sFromName: " + sFromName + ", sToParent: " + sToParent + ", sToName: " + sToName + ", (" + e.getClass().getCanonicalName()
					+ ": " + e.getMessage() + ")";
			logDebug(sMethod, sError);
			if (CloudConstants.debugEnabled) {
				e.printStackTrace();
			}
			sError = sMsg + sError;
			throw new CloudException(sError, e);
		} finally {
			// Locks the source directory, and the destination as well if it differs, in the cache
			// after a failure that followed the source record's removal.
			if (uploadResource) {
				attributeCache.lock(sFromDir);
				if (!sToDir.equals(sFromDir)) {
					attributeCache.lock(sToDir);
				}
			}

			if (CloudConstants.performEnabled) {
				long lTotalTime = System.nanoTime() - lStartTime;
				System.out.println("[OneDriveManager.renameTo] takes " + (lTotalTime / 1000000) + "ms to complete.");
			}
		}
	}

	@SneakyThrows
	public final synchronized boolean deleteFile(String sParent, String sName) {
		long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;
		String sMethod = "OneDriveManager.delete";
		String sMsg = "[" + sMethod + "] ";
		String sParentPath = sParent;
		// The path is validated from the raw parent. The parent is normalized to "" afterwards
		// only for the cache lookups.
		String sPath = pathBuilder.validatePath(sParentPath, sName);
		if (sParentPath == null) {
			sParentPath = "";
		}

		if (CloudConstants.infoEnabled) {
			System.out.println(sMsg + sPath);
		}

		if (sPath == null) {
			String msg = " null file name.";
			logDebug(sMethod, msg);
			throw new CloudException(sMsg + msg);
		} else if ("".equals(sPath) || "/".equals(sPath)) {
			String msg = " empty source file name, " + sName;
			logDebug(sMethod, msg);
			throw new CloudException(sMsg + msg);
		}

		try {
			if (!exists(sParent, sName)) {
				logDebug(sMethod, "Target path does not exists [" + sPath + "]");
				return false;
			}

			eventManager.startDelete(sPath);

			OneDriveFileAttribute attribute = null;
			// exists() above already found a live record, so a missing one here means the cache
			// changed in between. The delete is cancelled and an exception is thrown.
			if ((attribute = (OneDriveFileAttribute) attributeCache.get(sPath)) == null || !attribute.exists()) {
				eventManager.cancelDelete(sPath);
				String sError = "Abnormal failure in getting record from cache, path: " + sPath;
				logDebug(sMethod, sError);
				sError = sMsg + sError;
				throw new CloudException(sError);
			}

			// Can be null. In that case the parent's child count is left alone and a debug message
			// is logged.
			OneDriveFileAttribute parentAttribute = (OneDriveFileAttribute) attributeCache.get(sParentPath);
			boolean isDeleted = false;

			// Proceed deleting
			boolean isDirectory = (attribute.getFileSystemObjectType() == FileType.DIRECTORY) ? true : false;
			if (!isDirectory) {
				String sFileId = attribute.getFileId();
				OneDriveFileAttribute parentFA = null;
				// In debug mode only, the cached parent ID of the target is compared with the
				// parent's own cached ID, and any mismatch is printed.
				if (CloudConstants.debugEnabled) {
					String sParentFileId = null;
					if (!sParentPath.equals("")) {
						parentFA = (OneDriveFileAttribute) attributeCache.get(sParentPath);
						sParentFileId = parentFA.getFileId();
					} else {
						sParentFileId = this.topDirFolderId;
					}
					if (!attribute.getParentFileId().equals(sParentFileId)) {
						String sError = "Mismatch parent ID, File ID of cache of parent " + sParentPath + ": " + sParentFileId + ", parent file ID record in cache of path " + sPath + ": " + attribute.getParentFileId();
						System.out.println(sMsg + sError);
					}
				}

				try {
					apiClient.deleteObject(sFileId);
					isDeleted = true;
					if (parentAttribute != null) {
						parentAttribute.decrementCount();
					} else {
						logDebug(sMethod, "Failed to get parent's FileAttribute from cache for path: " + sParentPath + ". Skipped decrementCount()");
					}
				} catch (ServiceException2 x) {
					// A 404 means the file is already gone, so the method returns false. The
					// finally block then locks the parent in the cache because isDeleted is still
					// false.
					if (x.getStatusCode() == 404) {
						logDebug(sMethod, "target path does not exist [" + sPath + "]");
						return false;
					} else {
						eventManager.cancelDelete(sPath);
						String error = "failed in delete file, path: " + sPath + ", " + x.getMessage();
						logHttpError(sMethod, error, x);
						sMsg = sMsg + error;
						throw new CloudException(sMsg + x.getMessage(), x);
					}
				} catch (Exception e) {
					eventManager.cancelDelete(sPath);
					String error = "failed in delete file, path: " + sPath + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
					logDebug(sMethod, error);
					sMsg = sMsg + error;
					throw new CloudException(sMsg, e);
				} finally {
					// Remove the deleted record, otherwise lock the parent for reloading
					if (!isDeleted) {
						attributeCache.lock(sParentPath);
					} else {
						attributeCache.remove(sPath);
					}
				}
				// Can be true, only if no exception.
				return true;
			} else {
				String sFileId = attribute.getFileId();
				OneDriveFileAttribute parentFA = null;
				if (CloudConstants.debugEnabled) {
					String sParentFileId = null;
					if (!sParentPath.equals("")) {
						parentFA = (OneDriveFileAttribute) attributeCache.get(sParentPath);
						sParentFileId = parentFA.getFileId();
					} else {
						sParentFileId = this.topDirFolderId;
					}

					if (!attribute.getParentFileId().equals(sParentFileId)) {
						String sError = "Mismatch parent ID, File ID of cache of parent " + sParentPath + ": " + sParentFileId + ", parent file ID record in cache of path " + sPath + ": " + attribute.getParentFileId();
						System.out.println(sMsg + sError);
					}
				}

				boolean skipCacheUpdate = false;
				try {
					// Double check the cache that the directory is possibly non-empty
					if (attribute.getCount() > 0) {
						logDebug(sMethod, "cache record shows the folder [" + sPath + "] is non-empty: " + attribute.getCount());
						StorageObject verify = apiClient.getObjectDetails(sFileId);
						if (verify.getCount() > 0) {
							eventManager.cancelDelete(sPath);
							logDebug(sMethod, "Target directory is non-empty, path: " + sPath);
							skipCacheUpdate = true;
							// A confirmed non-empty folder is left untouched, and skipCacheUpdate
							// keeps the finally block from changing the cache.
							return false;
						} else {
							logDebug(sMethod, "folder " + sPath + " has been re-confirmed to be empty. Proceed deleting...");
						}
					}
					apiClient.deleteObject(sFileId);
					isDeleted = true;

					if (parentAttribute != null) {
						parentAttribute.decrementCount();
					} else {
						logDebug(sMethod, "Failed to get parent's FileAttribute from cache for path: " + sParentPath + ". Skipped decrementCount()");
					}
				} catch (ServiceException2 x) {
					if (x.getStatusCode() == 404) {
						logDebug(sMethod, "target path does not exist [" + sPath + "]");
						return false;
					}
					eventManager.cancelDelete(sPath);
					String sError = "Failed to delete directory, sPath: " + sPath + ", sFileId: " + attribute.getFileId() + ", " + x.getMessage();
					logHttpError(sMethod, sError, x);
					sMsg = sMsg + sError;
					throw new CloudException(sMsg, x);
				} catch (Exception e) {
					eventManager.cancelDelete(sPath);
					String sError = "Failed to delete directory, sPath: " + sPath + ", sFileId: " + attribute.getFileId();
					logDebug(sMethod, sError);
					sMsg = sMsg + sError + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
					throw new CloudException(sMsg, e);
				} finally {
					if (!skipCacheUpdate) {
						if (!isDeleted) {
							attributeCache.lock(sParentPath);
						} else {
							attributeCache.remove(sPath);
						}
					}
				}
				return true;
			}
		} finally {
			if (CloudConstants.performEnabled) {
				long lTotalTime = System.nanoTime() - lStartTime;
				System.out.println("[OneDriveManager.delete] takes " + (lTotalTime / 1000000) + "ms to complete.");
			}
		}
    }
	
	@Override
	@SneakyThrows
    public final long deleteTree(String path, boolean includeRoot) {
        if (CloudConstants.debugEnabled) {
			String msg = "[OneDriveManager.deleteTree] " + path;
			eventManager.fireDebugEvent(msg);
        }
		// check this interrupted state on every iteration
		OneDriveCloudBase listener = new OneDriveCloudBase();
		eventManager.addListener(listener);
        try {
			long totalSize = 0;

			FolderIterator itRemoteFiles = this.listFiles(path);
			while (itRemoteFiles.hasNext()) {
				if (listener.isFired()) {
					throw new CloudInterruptedException("[OneDriveCloudManager.deleteTree] has been interrupted");
				}
                boolean isDirectory = false;

				FileAttribute oFA = (FileAttribute) itRemoteFiles.next();
                String filename = oFA.getName();
                String sPath = null;

				// Child paths are joined with exactly one slash, whether or not the given path
				// already ends with one.
				if (path.endsWith("/")) {
					sPath = path + filename;
                } else {
                    sPath = new StringBuilder(path).append("/").append(filename)
                            .toString();
                }
				isDirectory = oFA.getFileSystemObjectType() == FileType.DIRECTORY;
				if (isDirectory) {
                    totalSize += deleteTree(sPath, false);
                } else {
                    if (CloudConstants.debugEnabled) {
						String msg = "[OneDriveManager.deleteTree] Deleting file: " + sPath;
						eventManager.fireDebugEvent(msg);
                    }

					// A file's size is counted only when deleteFile reports true.
					if (deleteFile(sPath)) {
                        totalSize += oFA.getSize();
					} else if (CloudConstants.debugEnabled) {
						String msg = "Failed in deleting file: " + sPath;
						logDebug("OneDriveManager.deleteTree", msg);
                    }
                }
            }
			// The directory itself is deleted after its children. A false result is only logged.
			if (!deleteFile(path) && CloudConstants.debugEnabled) {
				String msg = "Failed in deleting file: " + path;
				logDebug("OneDriveManager.deleteTree", msg);
            }
			return totalSize;
		} finally {
			eventManager.removeListener(listener);
		}
    }
	
	/**
	 * Reads the modification time through the inherited getFileAttribute3. Returns 0 when no
	 * attribute is found.
	 */
	public final synchronized long lastModified(String sParent, String sName) throws CloudException {
		long lStartTime = CloudConstants.performEnabled ? System.nanoTime() : 0;
		if (CloudConstants.infoEnabled) {
			System.out.println("[OneDriveManager.lastModified] " + resolvePath(sParent, sName));
		}
		try {
			FileAttribute fa = getFileAttribute3(sParent, sName);
			if (fa == null) {
                return 0L;
            }
            return fa.getLastModified();
        } finally {
            if (CloudConstants.performEnabled) {
                long lTotalTime = System.nanoTime() - lStartTime;
                System.out.println("[OneDriveManager.lastModified] takes " + (lTotalTime / 1000000) + "ms to complete.");
            }
        }
    }
	
	/**
	 * Setting a modification time is not offered, and every call throws CloudException.
	 */
	public final void setModifiedTime(String sParent, String sName, long lTime) throws CloudException {
        throw new CloudException("OneDriveManager.setLastModified(): function not support!");
    }
    
	@Override
	public final synchronized void shutdown2() {
		if (attributeCache == null) {
            return;
        }
		super.shutdown2();

		if (uploadTasks.size() > 0) {
			logDebug("OneDriveManager.clearService", " Running tasks still exists, upload: " + uploadTasks.size());
        }
        attributeCache.purge();
        attributeCache = null;
    }

	/**
	 * Writes nothing unless debug logging is on. The line holds a timestamp, the method tag and
	 * the message. The HTTP status and error code are added only when the status is nonzero.
	 */
	protected static void logHttpError(String sMethod, String sMessage, ServiceException2 x) {
		if (CloudConstants.debugEnabled) {
            StringBuilder sb = new StringBuilder().append(LogUtil.getTimestamp()).append(" [").append(sMethod)
                    .append("] ");
			if (sMessage != null) {
				sb.append(sMessage).append(" ");
            }
			if (x.getStatusCode() != 0) {
				sb.append("(HTTP code ").append(x.getStatusCode()).append(" ");
				sb.append(x.getErrorCode()).append(": ");
            }
			sb.append(x.getMessage());
            System.out.println(sb.toString());
        }
    }
}
