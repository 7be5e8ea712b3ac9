package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudFatalException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.FilePathValidator;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LoginFailedException;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.ProgressOutputStream;
import com.ixdaria.afc.cloud.S3AccessInfo;
import com.ixdaria.afc.cloud.S3Location;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.BlockBuffer;
import com.ixdaria.afc.io.ThrottledInputStream;
import com.ixdaria.afc.io.ThrottledOutputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.Cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.model.StorageOwner;
import lombok.SneakyThrows;

public class S3Manager extends CloudManager {
	private S3Service service = null;

	private final String topDir;

	private boolean loggedIn = false;

	private S3Bucket bucket = null;

	private String location;

	private List<UploadThread> uploadThreads = new LinkedList<UploadThread>();

	private List<DownloadThread> downloadThreads = new LinkedList<DownloadThread>();

	private Cache attributeCache = null;

	private S3AccessInfo config = null;

	private Jets3tProperties jets3tProperties;

	private FilePathValidator pathMapper;

	public S3Manager(S3AccessInfo config, File localRoot, ConcurrencyManager concurrencyManager, CloudEventSource eventManager, BandwidthThrottle ioConfig) {
		super(localRoot, concurrencyManager, eventManager, ioConfig);

		this.config = config;
		topDir = config.getTopDir();
		location = config.getLocation();

		// At most 16384 path attributes are held.
		attributeCache = new BoundedCache(16384);

		pathMapper = new FilePathValidator(this, S3Manager.class.getSimpleName()) {
			@Override
			public final boolean isRooted() {
				return false;
			}
			
			@Override
			public final String getTopDir() {
				return null;
			}
		};
		
		// Starts from an empty property set, then either sets the proxy fields or clears all of
		// them so no proxy settings from elsewhere are used.
		try {
			jets3tProperties = Jets3tProperties.getInstance(
					new ByteArrayInputStream(new byte[] {}), "jets3t.properties.s3");

			if (config.getProxyInfo() != null) {
				Properties p = new Properties();
				
				p.put("httpclient.proxy-autodetect", "false");
				p.put("httpclient.proxy-host", config.getProxyInfo().getHost());
				p.put("httpclient.proxy-port", config.getProxyInfo().getPort());

				// only if username is defined
				if (config.getProxyInfo().getUser() != null) {
					p.put("httpclient.proxy-user", config.getProxyInfo().getUser());
					p.put("httpclient.proxy-password", config.getProxyInfo().getPassword());
				}

				// only if domain is defined
				if (config.getProxyInfo().getDomain() != null) {
					p.put("httpclient.proxy-domain", config.getProxyInfo().getDomain());
				}

				jets3tProperties.loadAndReplaceProperties(p, "jets3t.properties.s3");
			} else {
				jets3tProperties.clearProperty("httpclient.proxy-host");
				jets3tProperties.clearProperty("httpclient.proxy-port");
				jets3tProperties.clearProperty("httpclient.proxy-user");
				jets3tProperties.clearProperty("httpclient.proxy-password");
				jets3tProperties.clearProperty("httpclient.proxy-domain");
				jets3tProperties.clearProperty("httpclient.proxy-autodetect");
			}
		} catch (IOException e) {
			// Without properties the service is built with library defaults.
			jets3tProperties = null;
		}

		String accessKey = config.getAccessKey();
		String secretKey = config.getSecretKey();
		S3Credentials credentials = new S3Credentials(accessKey, secretKey);
		// Logs in at construction, so a bad key pair fails here with LoginFailedException.
		String accountOwnerIdStr = login(credentials);
		if (infoEnabled) {
			System.out.println(accountOwnerIdStr);
		}
	}
	
	@Override
	public final IAccessInfo getAccessInfo() {
		return config;
	}

	/**
	 * Initialize cloud service, login to server if necessary
	 * 
	 * @throws CloudException
	 */
	private String login(S3Credentials credentials) {
		try {
			if (infoEnabled) {
				// allow for info message logging
				System.out.println("[S3Manager.login]");
			}

			try {

				// Logging in again shuts down the previous service first, which waits for its
				// transfers.
				if (loggedIn) {
					// Shutdown first before login
					if (service != null) {
						clearService();
					}
					service = null;
				}

				if (jets3tProperties == null) {
					service = new RestS3Service(credentials);
				} else {
					service = new RestS3Service(credentials, null, null,
							jets3tProperties);
				}

				if (debugEnabled) {
					// debugging code
					Jets3tProperties outputProperties = service.getJetS3tProperties();

					System.out.println("Listing Jets3tProperties:");

					// list all properties, hiding password values
					for (Map.Entry<Object, Object> entry : outputProperties.getProperties()
							.entrySet()) {
						// Any key containing "password" is masked before printing.
						Object value = String.valueOf(entry.getKey()).contains("password")
								? "********" : entry.getValue();
						System.out.println(entry.getKey() + ":" + value);
					}
					
					HttpClient httpClient = service.getHttpClient();
					HttpParams params = httpClient.getParams();
					params.getParameter("http.route.default-proxy");

					// list httpclient related Params
					System.out.println("Listing of HttpParams:");

					if (params instanceof SyncBasicHttpParams) {
						for (String paramName : ((SyncBasicHttpParams) params)
								.getNames()) {
							System.out.println(paramName + ":"
									+ params.getParameter(paramName).toString());
						}
					}

				}

				// Login success
				loggedIn = true;
				StorageOwner owner = service.getAccountOwner();

				String accountOwnerIdStr = "Login successfully, Account ID: \n" + owner.getId();
				return accountOwnerIdStr;

			} catch (ServiceException e) {
				// check error code
				String errCode = e.getErrorCode();
				String msg = "[S3Manager.login] Failed to access S3";
				// Only signature and access-key errors count as bad credentials; any other service
				// error is reported as a connection failure.
				if ("SignatureDoesNotMatch".equals(errCode) ||
						"InvalidAccessKeyId".equals(errCode)) {
					throw new LoginFailedException(config, e);
				} else {
					throw new ConnectFailedException(msg, e);
				}
			} catch (Exception e) {
				// handle all other exceptions
				String msg = "[S3Manager.login] Failed to access S3";
				throw new CloudFatalException(msg, e);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Clear cloud connection and service.
	 */
	private void clearService() {
		if (infoEnabled) {
			// allow for info message logging
			System.out.println("[S3Manager.clearService]");
		}

		// Wait for upload threads to complete
		synchronized (uploadThreads) {
			while (uploadThreads.size() > 0) {
				Iterator i = uploadThreads.iterator();
				while (i.hasNext()) {
					UploadThread ut = (UploadThread) i.next();
					if (ut.isFinished()) {
						i.remove();
					}
				}

				if (uploadThreads.size() > 0) {
					try {
						logDebug("S3Manager.clearService", "Waiting for upload thread to complete...");
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// Wait for download threads to complete
		synchronized (downloadThreads) {
			while (downloadThreads.size() > 0) {
				Iterator i = downloadThreads.iterator();
				while (i.hasNext()) {
					DownloadThread dt = (DownloadThread) i.next();
					if (dt.isFinished()) {
						i.remove();
					}
				}

				if (downloadThreads.size() > 0) {
					try {
						logDebug("S3Manager.clearService", "Waiting for download thread to complete...");
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		try { // Call S3 service shutdown
			if (service != null) {
				logDebug("S3Manager.clearService", "Calling S3Service.shutdown()... ");
				service.shutdown();
			}
		} catch (ServiceException e) {
			logServiceError("S3Manager.clearService", "shutdown", e);
			e.printStackTrace();
		} finally {
			// Always marks the manager logged out, even when shutdown throws.
			loggedIn = false;
			service = null;
		}
	}

	/**
	 * Ensure bucket with topDir exists. Create or get default bucket if argument
	 * is null.
	 * 
	 * @throws CloudException
	 */
	private boolean assureBucketExists() {
		try {
			// The bucket is looked up once and then reused for the life of the manager.
			if (bucket != null) {
				return true;
			}

			if (infoEnabled) {
				// allow for info message logging
				System.out.println("[S3Manager.assureBucketExists]");
			}

			String bucketName = topDir;

			try {
				// The bucket name is the configured top directory; a null result means the bucket
				// is missing and it is created below.
				bucket = service.getBucket(bucketName);
			} catch (ServiceException e) {
				logServiceErrorWithCause(
						"S3Manager.assureBucketExists",
						"getBucket",
						e,
						"Bucket name:" + bucketName);

				// With no server message, one is built from the cause so the thrown exception is
				// not empty.
				if (e.getErrorMessage() == null) {
					Throwable t = e.getCause();
					if (t == null) {
						// unknown exception
						throw new CloudException(
								"S3Manager.assureBucketExists: Unknown exception from ServiceException without cause",
								e);
					} else if (t.getMessage() == null) {
						throw new CloudException("S3Manager.assureBucketExists: "
								+ (t.getCause() != null ? t.getCause().getMessage() : "Unknown exception from ServiceException with cause of null message"), t);
					}
					e.setErrorMessage(t.getClass().getName() + ":" + t.getMessage());
				}
				throw new CloudException("S3Manager.assureBucketExists: "
						+ e.getErrorMessage(), e);
			}

			if (bucket == null) {
				try {
					// A configured location is used as given; otherwise the bucket is made in US
					// standard.
					if (location != null) {
						bucket = service.createBucket(bucketName, location);
					} else {
						S3Bucket bucketTemplate = new S3Bucket(bucketName,
								S3Bucket.LOCATION_US_STANDARD);
						bucket = service.createBucket(bucketTemplate);
					}
				} catch (ServiceException e) {
					logServiceErrorWithCause(
							"S3Manager.assureBucketExists",
							"createBucket",
							e,
							"Bucket name:" + bucketName);

					throw new CloudException("S3Manager.assureBucketExists: "
							+ e.getErrorMessage(), e);
				}
			} else {
				logDebug("S3Manager.assureBucketExists", "Bucket exists already.");
			}

			// A failed location lookup is only logged; the bucket is still used and
			// getBucketLocation falls back to US standard.
			if (bucket != null && !bucket.isLocationKnown()) {
				try {
					String bucketLocation = service.getBucketLocation(bucket
							.getName());
					if (bucketLocation != null) {
						// bucket has location
						bucket.setLocation(bucketLocation);
					} else {
						// bucket has no location,
						// then use US standard / object.
						bucket.setLocation(S3Bucket.LOCATION_US_STANDARD);
					}
					logDebug("S3Manager.assureBucketExists",
							"Default bucket name: " + bucket.getName()
									+ ", location: " + getBucketLocation());
				} catch (ServiceException e) {
					logServiceErrorWithCause(
							"S3Manager.assureBucketExists",
							"getBucketLocation",
							e,
							"Bucket name:" + bucketName);
				}
			} else if (bucket != null) {
				logDebug("S3Manager.assureBucketExists",
						"Default bucket name: " + bucket.getName() + ", location: "
								+ getBucketLocation());
			}

			if (bucket != null) {
				return true;
			}
			return false;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Get the bucket name
	 *
	 */
	private String getBucketName() {
		if (assureBucketExists()) {
			return bucket.getName();
		}
		return null;
	}

	/**
	 * Get bucket location
	 *
	 */
	private S3Location getBucketLocation() {
		if (bucket != null) {
			S3Location pBucketLoc = parseLocation(bucket.getLocation());
			return pBucketLoc;
		}
		return null;
	}

	/**
	 * Try parsing bucket location, defaults to US-Standard if fail to parse
	 * 
	 * @param pLocStr
	 * @return S3Location object
	 */
	private static S3Location parseLocation(String pLocStr) {
		// Any unparsable code, including null, yields US standard.
		S3Location loc = S3Location.LOCATION_US_STANDARD;
		try {
			loc = S3Location.fromCode(pLocStr);
		} catch (Exception ex) {
			// most likely invalid location string
		}

		return loc;
	}

	protected final Cache getDelegate() {
		return attributeCache;
	}

	/**
	 * Shuts down connection to cloud server, clean up resources
	 * 
	 */
	@Override
	public synchronized final void shutdown2() {
		// attributeCache doubles as the shut-down flag, so a second call returns at once.
		if (attributeCache == null) {
			// already shutdown
			// extra checking to ensure calling shutdown() twice doesn't cause problems
			return;
		}

		super.shutdown2();

		// close connect to cloud service
		clearService();

		// clear cache
		attributeCache.clear();
		attributeCache = null;
	}

	/**
	 * Open a file input stream to the input file
	 * 
	 * @param sParent
	 *            Full path of parent, using forward slash as separator and having no
	 *            trailing forward slash
	 * 
	 * @param sName
	 *            File name
	 * 
	 * @return InputStream
	 * 
	 * @throws CloudException
	 */
	public final InputStream openInputStream2(String sParent, String sName) throws CloudException {
		long tStart = performEnabled ? System.nanoTime() : 0;
		long tDelta = 0;
		String sMsg = null;

		// First check if path is file
		if (!isFile(sParent, sName)) {
			// error not file
			sMsg = " Target is not a file, sParent=" + sParent + ", sName="
					+ sName;
			logDebug("S3Manager.getInputStream", sMsg);
			throw new CloudException("S3Manager.getInputStream" + sMsg);
		}

		String sBucket = getBucketName();
		String targetName = pathMapper.validatePath(sParent, sName);
		if (infoEnabled) {
			System.out.println("[S3Manager.getInputStream] " + targetName);
		}
		if (targetName == null) {
			sMsg = " null target file name";
			logDebug("S3Manager.getInputStream", sMsg);
			throw new CloudException("S3Manager.getInputStream" + sMsg);
		}
		if ("".equals(targetName)) {
			sMsg = " empty target file name";
			logDebug("S3Manager.getInputStream", sMsg);
			throw new CloudException("S3Manager.getInputStream" + sMsg);
		}

		BlockBuffer blockBuffer;

		// check if we can free up threads before we start them
		synchronized (downloadThreads) {
			// Hardcoded limit to max 10 download threads
			// Wait for threads to complete
			while (downloadThreads.size() >= 10) {
				Iterator i = downloadThreads.iterator();
				while (i.hasNext()) {
					DownloadThread dt = (DownloadThread) i.next();
					if (dt.isFinished()) {
						i.remove();
					}
				}

				if (downloadThreads.size() >= 10) {
					try {
						logDebug("S3Manager.getInputStream", "Waiting for available thread for Inputstream...");
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}

			// The download thread writes into the block buffer while the caller reads from it, so
			// the stream may be returned before any data arrives.
			blockBuffer = new BlockBuffer(true);
			OutputStream progressBuff = new ProgressOutputStream(blockBuffer, eventManager);

			DownloadThread downloadThread = new DownloadThread(this, sBucket, targetName, progressBuff);

			Thread t = new Thread(threadGroup, downloadThread, targetName);
			t.start();

			// The thread is started before being listed; this is done while holding the lock so
			// clearService cannot miss it.
			downloadThreads.add(downloadThread);
		}

		if (performEnabled) {
			tDelta = System.nanoTime() - tStart;
			System.out.println("[S3Manager.getInputStream] takes " + tDelta / 1000000 + "ms to complete.");
		}

		// Add throttled input stream if throttled
		if (isEncryptionEnabled()) {
			// Throttled reads are wrapped in a 256 KiB buffer (262144 bytes) to cut per-call
			// overhead.
			return new BufferedInputStream(new ThrottledInputStream(blockBuffer.getInputStream(), ioConfig), 262144);
		} else {
			return blockBuffer.getInputStream();
		}
	}

	/**
	 * Open a file output stream to the input file
	 * 
	 * @param sParent
	 *            Full path of parent, using forward slash as separator and having no
	 *            trailing forward slash
	 * 
	 * @param sName
	 *            File name
	 * 
	 * @return OutputStream
	 * 
	 * @throws CloudException
	 */
	public final OutputStream openOutputStream(String sParent, String sName) {
		try {
			long tStart = performEnabled ? System.nanoTime() : 0;
			long tDelta = 0;
			String sMsg = null;

			String sBucket = getBucketName();
			String targetName = pathMapper.validatePath(sParent, sName);
			if (infoEnabled) {
				System.out.println("[S3Manager.getOutputStream] " + targetName);
			}
			if (targetName == null) {
				sMsg = " null target file name";
				logDebug("S3Manager.getOutputStream", sMsg);
				throw new CloudException("S3Manager.getOutputStream" + sMsg);
			}
			if ("".equals(targetName)) {
				sMsg = " empty target file name";
				logDebug("S3Manager.getOutputStream", sMsg);
				throw new CloudException("S3Manager.getOutputStream" + sMsg);
			}

			BlockBuffer blockBuffer;

			// check if we can free up threads before we start them
			synchronized (uploadThreads) {
				// Hardcoded limit to max 10 upload threads
				// Wait for threads to complete
				while (uploadThreads.size() >= 10) {
					Iterator i = uploadThreads.iterator();
					while (i.hasNext()) {
						UploadThread ut = (UploadThread) i.next();
						if (ut.isFinished()) {
							i.remove();
						}
					}

					if (uploadThreads.size() >= 10) {
						try {
							logDebug("S3Manager.getOutputStream", "Waiting for available thread for Outputstream...");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}

				blockBuffer = new BlockBuffer(true);

				// The upload thread reads from the block buffer's input side while the caller
				// writes into the buffer returned below; the upload ends when the caller closes
				// it.
				S3ObjectInfo file = new S3ObjectInfo(targetName);
				file.setContentType("application/octet-stream");
				InputStream is = blockBuffer.getInputStream();
				InputStream progressStream = new ProgressInputStream(is, eventManager);
				file.setDataInputStream(progressStream);

				UploadThread uThread = new UploadThread(this, sBucket, file, blockBuffer);

				Thread t = new Thread(threadGroup, uThread, targetName);
				t.start();

				uploadThreads.add(uThread);
			}

			if (performEnabled) {
				tDelta = System.nanoTime() - tStart;
				System.out.println("[S3Manager.getOutputStream] takes " + tDelta / 1000000 + "ms to complete.");
			}

			// Add throttled output stream if throttled
			if (isEncryptionEnabled()) {
				// Throttled writes go through a 256 KiB buffer, which must be flushed or closed
				// for the last bytes to reach the upload.
				return new BufferedOutputStream(new ThrottledOutputStream(
						blockBuffer, ioConfig), 262144);
			} else {
				return blockBuffer;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Make a directory 
	 * 
	 * @param sDirName Full path of file or directory
	 * @return True when successful, false otherwise
	 * @throws CloudException
	 * Retries on HTTP 429 or missing HTTP response with a pause
	 */
	public synchronized final boolean mkdirs(String sDirName) {
		try {
			if (infoEnabled) {
				System.out.println("[S3Manager.mkdirs] " + sDirName);
			}

			long tStart = performEnabled ? System.nanoTime() : 0;
			long tDelta = 0;
			boolean bProceed = false;

			String sBucket = getBucketName();
			if (sDirName == null) {
				throw new CloudException("S3Manager.mkdirs: directory name cannot be null");
			}
			// An empty name is the bucket root, which always exists, so nothing is created.
			if ("".equals(sDirName)) {
				return true;
			}

			String re = sDirName;
			// Folders are stored as zero-byte objects whose key ends with a slash, e.g. "a/b"
			// becomes "a/b/".
			if (!re.endsWith("/")) {
				re = re + "/";
			}

			// Folder object names end with a slash
			S3ObjectInfo dir = new S3ObjectInfo(re);

			// Up to 3 attempts, one second apart, on HTTP 429 or a dropped response; any other
			// error fails at once.
			bProceed = true;
			// Retry up to 3 times on HTTP 429 or no HTTP response
			int nRetry = 3;

			while (bProceed && nRetry > 0) {
				bProceed = false;
				try {
					StorageObject folder = service.putObject(sBucket, dir);

					// Setting nRetry to 0 both ends the loop and lets the finally block below
					// print the timing once.
					nRetry = 0; // Exit loop
					// The returned key ends in "/"; it is trimmed so the cache key matches the
					// slash-free names used everywhere else.
					String retFolderName = folder.getName().endsWith("/") ? 
							folder.getName().substring(0, folder.getName().length()-1) :
								folder.getName();
					FileAttribute retFS = new FileAttribute(
							FileUtil.getFileName(retFolderName), FileType.fromIndex(0), // directory
							0L, 0L, 0);

					S3FileAttribute s3FS = new S3FileAttribute(retFolderName, retFS);

					attributeCache.put(retFolderName, s3FS);

				} catch (ServiceException e) {
					logServiceErrorWithCause(
							"S3Manager.mkdirs",
							"putObject",
							e,
							"Directory name:"+ dir.getName());

					Throwable t = e.getCause();
					if (e.getResponseCode() == 429 ||
							(t != null && t instanceof NoHttpResponseException)) {
						logDebug("S3Manager.mkdirs", "Retry on response code: " + e.getResponseCode());
						if (t != null && t instanceof NoHttpResponseException) {
							logDebug("S3Manager.mkdirs", "NoHttpResponseException is caught: " + t.getMessage());
						} else if (t != null) {
							logDebug("S3Manager.mkdirs", "Other Exception is caught: " + t.getMessage());
						}

						bProceed = true;

						nRetry--;
						if (nRetry > 0) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ie) {
							}
						} else {
							// Out of retries, throw exception
							throw new CloudException(
									"S3Manager.mkdirs: failed to create folder "
											+ sDirName
											+ " ("
											+ e.getErrorMessage() + ")", e);
						}

					} else {
						// throw exception
						nRetry = 0;
						throw new CloudException("S3Manager.mkdirs: failed to create folder "
								+ sDirName + " (" + e.getErrorMessage() + ")", e);
					}
				} finally {
					// Put timing here to cover exception
					if (nRetry == 0 && performEnabled) {
						tDelta = System.nanoTime() - tStart;
						System.out.println("[S3Manager.mkdirs] takes " + tDelta / 1000000 + "ms to complete.");
					}
				}
			} // end while
			// No exception, return true
			return true;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final boolean exists(String sParent, String sName) {
		return checkType(sParent, sName, 0);
	}

	/**
	 * Check existence of a path by type: 0 = any, 1 = file, 2 = directory
	 */
	private boolean checkType(String sParent, String sName, int nType) {
		try {
			// Only type 0 is timed here, since isFile and isDirectory time themselves.
			long tStart = performEnabled && (nType == 0) ? System.nanoTime() : 0;
			long tDelta = 0;
			String sMsg = null;
			String sBucket = null;

			if (nType != 0
					&& nType != 2
					&& nType != 1) {
				sMsg = " Unknown file type checking of " + nType;
				logDebug("S3Manager.exists", sMsg);
				throw new CloudException("S3Manager.exists" + sMsg);
			}

			sBucket = getBucketName();

			String sTargetName = pathMapper.validatePath(sParent, sName);

			if (infoEnabled) {
				switch (nType) {
				case 0:
					System.out.println("[S3Manager.exists] " + sTargetName);
					break;
				case 1:
					System.out.println("[S3Manager.isFile] " + sTargetName);
					break;
				case 2:
					System.out.println("[S3Manager.isDir] " + sTargetName);
					break;
				default:
					// do nothing
				}
			}

			if (sTargetName == null) {
				sMsg = " null file name.";

				logDebug("S3Manager.exists", sMsg);
				throw new CloudException("S3Manager.exists" + sMsg);
			}

			// An empty key is the bucket root: it exists and is a directory, never a file.
			if ("".equals(sTargetName)) {
				if (nType == 0) {
					return true;
				} else if (nType == 2) {
					return true;
				} else {
					return false;
				}
			}

			boolean bResult = false;
			boolean bIsDir = false;

			try {
				// A cache hit answers without a request, so the cache must be kept in step by
				// every create, rename and delete below.
				FileAttribute s3FS = (FileAttribute) attributeCache.get(sTargetName);
				if (s3FS != null) {
					bResult = true;
					bIsDir = s3FS.getFileSystemObjectType().equals(FileType.DIRECTORY);
				} else {
					try {
						// try get object details
						StorageObject objDetails = service.getObjectDetails(sBucket, sTargetName);
						if (objDetails != null) {
							bResult = true;
							String metaTime = (String) objDetails
									.getMetadata("Last-Modified-Ixdaria");

							FileAttribute fs = new FileAttribute(sName, FileType.fromIndex(1), // file
									metaTime != null ? Long.parseLong(metaTime) : objDetails.getLastModifiedDate().getTime(), 
											objDetails.getContentLength(), 0);

							s3FS = new S3FileAttribute(sTargetName, fs);
							attributeCache.put(sTargetName, s3FS);
						}

					} catch (ServiceException se) {
						// Handle not found object here
						if (404 == se.getResponseCode()
								|| "NoSuchKey".equals(se.getErrorCode())
								|| "NoSuchBucket".equals(se.getErrorCode())) {
							bResult = false;
						} else if ("AccessDenied".equals(se.getErrorCode())) {
							// Current service has no permission to access
							// file object
							// This could happen when current account does
							// not have READ
							// permission on the S3 resource
							bResult = true;

						} else {
							throw se;
						}
					}

					if (!bResult) {
						// if not found object, try folder
						String prefix = "";
						int idx = sTargetName.lastIndexOf("/");
						// idx > 0 keeps the prefix empty for top-level names and for a name whose
						// only slash is at index 0, so the listing starts at the bucket root; e.g.
						// "a/b/c" lists with prefix "a/b/" and looks for "a/b/c/".
						if (idx > 0) {
							prefix = sTargetName.substring(0, idx + 1).toString();
						}
						String re = sTargetName.endsWith("/") ? sTargetName : sTargetName
								+ "/";
						StorageObjectsChunk chunk = service.listObjectsChunked(
								sBucket, prefix, "/", 1024, null);
						// Pages of 1024 keys are walked with the prior last key until the folder
						// is found or the listing is complete.
						while (true) {
							String[] folders = chunk.getCommonPrefixes();
							// Folders are detected through common prefixes of the parent listing,
							// so a folder with contents but no marker object still counts as
							// existing.
							if (folders.length > 0
									&& Arrays.asList(folders).contains(re)) {
								bResult = true;
								bIsDir = true;

								FileAttribute fs = new FileAttribute(sName, FileType.fromIndex(0), // directory
										0, 0, 0);

								s3FS = new S3FileAttribute(sTargetName, fs);
								attributeCache.put(sTargetName, s3FS);
								break;
							} else if (chunk.isListingComplete()) {
								// Already checked all objects under the prefix
								break;
							}
							chunk = service.listObjectsChunked(sBucket, prefix,
									"/", 1024, chunk.getPriorLastKey());
						}
					}
				}

				switch (nType) {
				case 0:
					return bResult;
				case 1:
					// A file must exist and not be a directory; an AccessDenied result counts as a
					// file here.
					return bResult & !bIsDir;
				case 2:
					return bIsDir;
				default:

				}

			} catch (ServiceException e) {
				logServiceErrorWithCause(
						"S3Manager.exists",
						"isObjectInBucket",
						e,
						"Target:" + sTargetName);

				throw new CloudException("S3Manager.exists: ", e);
			} finally {
				if (performEnabled && (nType == 0)) {
					tDelta = System.nanoTime() - tStart;
					System.out.println("[S3Manager.exists] takes " + tDelta / 1000000 + "ms to complete.");
				}
			}

			return bResult;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final boolean isFile(String sParent, String sName) {
		long tStart = performEnabled ? System.nanoTime() : 0;
		long tDelta = 0;

		try {
			return checkType(sParent, sName, 1);
		} finally {
			if (performEnabled) {
				tDelta = System.nanoTime() - tStart;
				System.out.println("[S3Manager.isFile] takes " + tDelta / 1000000 + "ms to complete.");
			}
		}
	}

	public final boolean isDirectory(String sParent, String sName) {
		long tStart = performEnabled ? System.nanoTime() : 0;
		long tDelta = 0;

		try {
			return checkType(sParent, sName, 2);
		} finally {
			if (performEnabled) {
				tDelta = System.nanoTime() - tStart;
				System.out.println("[S3Manager.isDir] takes " + tDelta / 1000000 + "ms to complete.");
			}
		}
	}

	/**
	 * Rename / move from file
	 * 
	 * @param sFromParent
	 *            Complete path of source file start with non separator, end without
	 *            separator
	 * @param sFromName
	 *            Source file name
	 * 
	 * @param sToParent
	 *            Complete path of destination file, start with non-separator, end
	 *            without separator
	 * @param sToName
	 *            Destination file name, pass in null for no renaming
	 * @return True if successful
	 * @throws CloudException
	 */
	public final boolean renameTo(String sFromParent, String sFromName,
			String sToParent, String sToName) {
		try {
			if (infoEnabled) {
				System.out.println("[S3Manager.renameTo] from " + resolvePath(sFromParent, sFromName)
						+ " to " + resolvePath(sToParent, sToName));
			}

			long tStart = performEnabled ? System.nanoTime() : 0;
			long tDelta = 0;
			String sFromPath = null;

			String sBucket = getBucketName();

			// Step 1: check if source exists
			if (!exists(sFromParent, sFromName)) {
				throw new CloudException("S3Manager.renameTo: source file or directory not exists ["
						+ sFromParent + "/" + sFromName + "]");
			}

			// Default destination name to source name
			if (sToName == null || "".equals(sToName)) {
				sToName = sFromName;
			}

			// An existing destination is never overwritten.
			if (exists(sToParent, sToName)) {
				throw new CloudException("S3Manager.renameTo(): destination file or directory already exists ["
						+ sToParent + "/" + sToName + "]");
			}

			boolean isDir = false;
			// Step 2. check if source is directory or file
			if (isDirectory(sFromParent, sFromName)) {
				isDir = true;
				// Folder keys carry a trailing slash, so both names get one before the move and
				// the listing.
				sFromName += "/";
				sToName += "/";
			}

			// Step 3. move directory or file
			sFromPath = resolvePath(sFromParent, sFromName);

			// remove leading separator
			if (sFromPath.substring(0, 1).equals("/")) {
				sFromPath = sFromPath.substring(1, sFromPath.length());
			}

			// verify said file is not a directory that is not empty
			if (isDir) {
				// Directory, check directory structure, if not empty,exception
				try {
					StorageObjectsChunk objChunk = service
							.listObjectsChunked(sBucket, sFromPath, "/",
									1024, null);
					StorageObject[] objs = objChunk.getObjects();
					String[] folders = objChunk.getCommonPrefixes();
					// The folder's own marker key is listed among its objects, so up to one object
					// still counts as empty; more objects or any sub-prefix blocks the move.
					if (objs.length > 1 || folders.length > 0) {
						throw new CloudException("S3Manager.renameTo: source path is a non-empty directory ["+ sFromPath + "]");
					}
				} catch (ServiceException ie) {
					logServiceErrorWithCause(
							"S3Manager.renameTo",
							"listObjectsChunked",
							ie,
							"Source path: "+ sFromPath);
					ie.printStackTrace();
					throw new CloudException("S3Manager.renameTo", ie);
				}
			}

			S3ObjectInfo pObject = null;
			try {
				// An empty destination parent means the bucket root and gets no slash, so the key
				// never starts with "/".
				if (sToParent.length() != 0 && !sToParent.endsWith("/")) {
					sToParent += "/";
				}
				pObject = new S3ObjectInfo(sToParent + sToName);

				// moveObject is a copy followed by a delete of the source on the server.
				service.moveObject(sBucket, sFromPath, sBucket, pObject, false);

				if (isDir) {
					// Cache keys for folders never carry the trailing slash, matching the keys
					// used by mkdirs and checkType.
					String key = sFromPath.endsWith("/") ? 
							sFromPath.substring(0, sFromPath.length()-1) :
								sFromPath;

							attributeCache.remove(key);

							key = pObject.getName().endsWith("/") ?
									pObject.getName().substring(0, pObject.getName().length()-1) :
										pObject.getName();

									FileAttribute fs = new FileAttribute(
											FileUtil.getFileName(key), FileType.fromIndex(0), // directory
											0, 0, 0);

									S3FileAttribute s3FS = new S3FileAttribute(key, fs);
									
									attributeCache.put(key, s3FS);

				} else {
					String key = resolvePath(sToParent, sToName);

					// Relies on the exists() check above having cached the source attribute under
					// the same slash-free key; the entry is moved so the new name keeps the old
					// size and time.
					FileAttribute oldPS = (FileAttribute) attributeCache.remove(sFromPath);

					FileAttribute newPS = new FileAttribute(FileUtil.getFileName(key), oldPS);

					S3FileAttribute s3FS = new S3FileAttribute(key, newPS);

					attributeCache.put(key, s3FS);
				}
				return true;
			} catch (ServiceException e) {
				logServiceErrorWithCause(
						"S3Manager.renameTo",
						"moveObject",
						e,
						"From:" + sFromPath + ", To:" + pObject.getName());
				throw new CloudException("S3Manager.renameTo: ", e);
			} finally {
				if (performEnabled) {
					tDelta = System.nanoTime() - tStart;
					System.out.println("[S3Manager.renameTo] takes " + tDelta / 1000000 + "ms to complete.");
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Delete a file or directory
	 * 
	 * @param sParent
	 *            Full path of parent, using forward slash as separator and having no
	 *            trailing forward slash
	 * 
	 * @param sName
	 *            File name
	 * 
	 * @return True if delete success
	 * 
	 * @throws CloudException
	 *             File is not existing
	 */
	public final boolean deleteFile(String sParent, String sName) {
		try {
			long tStart = performEnabled ? System.nanoTime() : 0;
			long tDelta = 0;
			String sMsg = null;

			String sBucket = getBucketName();

			String sTargetFile = pathMapper.validatePath(sParent, sName);

			if (infoEnabled) {
				System.out.println("[S3Manager.delete] " + sTargetFile);
			}

			if (sTargetFile == null) {
				sMsg = " null file name";
				logDebug("S3Manager.delete", sMsg);
				throw new CloudException("S3Manager.delete" + sMsg);
			}

			// Refuses to delete the bucket root.
			if ("".equals(sTargetFile) || "/".equals(sTargetFile)) {
				sMsg = " empty source file name, " + sName;
				logDebug("S3Manager.delete", sMsg);
				throw new CloudException("S3Manager.delete" + sMsg);
			}

			try {
				// throw event to cloud event handler
				eventManager.startDelete(sTargetFile);

				// Check files
				if (isFile(sParent, sName)) {
					// Delete file
					logDebug("S3Manager.delete", "Delete object: " + sTargetFile);

					service.deleteObject(sBucket, sTargetFile);
					attributeCache.remove(sTargetFile);

					return true;
				}

				// Check Directory
				StorageObjectsChunk objChunk = service.listObjectsChunked(sBucket,
						sTargetFile + "/", "/", 1024, null);
				StorageObject[] objs = objChunk.getObjects();
				String[] folders = objChunk.getCommonPrefixes();

				// As in renameTo, one object is the folder's own marker; more objects or any
				// sub-prefix mean the folder is not empty and it is kept.
				if (objs.length > 1 || folders.length > 0) {
					// Directory not empty
					logDebug("S3Manager.delete", "target path is a non-empty directory [" + sTargetFile + "]");
					return false;
				} else if (objs.length == 0 && folders.length == 0) {
					// target path does not exist
					logDebug("S3Manager.delete", "target path does not exists [" + sTargetFile + "]");
					return false;
				}

				logDebug("S3Manager.delete", "Delete object: " + sTargetFile);

				// The folder is removed by deleting its marker key, which carries a trailing
				// slash.
				service.deleteObject(sBucket, sTargetFile + "/");

				// Delete folder key from file attribute cache
				attributeCache.remove(sTargetFile);

			} catch (ServiceException e) {
				// notify cloud event handler of the failure
				eventManager.cancelDelete(sTargetFile);

				logServiceErrorWithCause(
						"S3Manager.delete",
						"deleteObject",
						e,
						"Target:" + sTargetFile);

				throw new CloudException("S3Manager.delete: " + e.getErrorMessage(), e);
			} finally {
				if (performEnabled) {
					tDelta = System.nanoTime() - tStart;
					System.out.println("[S3Manager.delete] takes " + tDelta / 1000000 + "ms to complete.");
				}
			}

			// Reached only after a directory marker was deleted; files return earlier.
			return true;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Return last modified time of destination file
	 * 
     * @param sParent
     *            Full path of parent, using forward slash as separator and having no
     *            trailing forward slash
     * 
     * @param sName
     *            File name
	 *
	 * @return 0 if file not exists
	 *
	 * @throws CloudException
	 */
	public final long lastModified(String sParent, String sName) throws CloudException {
		if (infoEnabled) {
			System.out.println("[S3Manager.lastModified] " + resolvePath(sParent, sName));
		}

		long tStart = performEnabled ? System.nanoTime() : 0;
		long tDelta = 0;

		try {
			FileAttribute s3FS = getFileAttribute3(sParent, sName);
			if (s3FS == null) {
				return 0;
			}
			return s3FS.getLastModified();
		} finally {
			if (performEnabled) {
				tDelta = System.nanoTime() - tStart;
				System.out.println("[S3Manager.lastModified] takes " + tDelta / 1000000 + "ms to complete.");
			}
		}
	}

	/**
	 * Set last modified time of destination file to the input time
	 *
     * @param sParent
     *            Full path of parent, using forward slash as separator and having no
     *            trailing forward slash
     * 
     * @param sName
     *            File name
	 * 
	 * @param modifiedTime
	 *            timestamp
	 */
	public final void setModifiedTime(String sParent, String sName, long modifiedTime) {
		try {
			if (infoEnabled) {
				System.out.println("[S3Manager.setLastModified] " + resolvePath(sParent, sName));
			}

			long tStart = performEnabled ? System.nanoTime() : 0;
			long tDelta = 0;

			String sBucket = getBucketName();
			String sTargetFile = pathMapper.validatePath(sParent, sName);
			if (sTargetFile == null) {
				throw new CloudException("S3Manager.setLastsModified: null file name");
			}
			StorageObject objDetails = null;

			try {
				// try get object details
				objDetails = service.getObjectDetails(sBucket, sTargetFile);

				// A null result skips the update, but the next log line still reads objDetails.
				if (objDetails != null) {
					// Set last modified time to metadata
					S3ObjectInfo objIxdaria = S3ObjectInfo.fromStorageObject(objDetails);

					objIxdaria.setLastModifiedIxdaria(modifiedTime);

					// The new time is stored in object metadata, which checkType reads back in
					// place of the server timestamp.
					service.updateObjectMetadata(sBucket, objIxdaria);
				}
				logDebug("S3Manager.setLastModified", "object name [" + objDetails.getName() + "] updateObjectMetadata() success.");
			} catch (ServiceException se) {
				logServiceErrorWithCause(
						"S3Manager.setLastModified",
						"getObjectDetails",
						se,
						"Target:" + sTargetFile);
				// throw exception
				throw new CloudException("S3Manager.setLastModified: ", se);
			} finally {
				if (performEnabled) {
					tDelta = System.nanoTime() - tStart;
					System.out.println("[S3Manager.setLastModified] takes " + tDelta / 1000000 + "ms to complete.");
				}
			}

			return;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Get file attributes of input file
	 * 
     * @param sParent
     *            Full path of parent, using forward slash as separator and having no
     *            trailing forward slash
     * 
     * @param sName
     *            File name
	 * @return FileAttribute reference
	 * 
	 * @throws CloudException
	 */
	@Override
	protected final FileAttribute getAttribute(String sParent, String sName, FileType nType, boolean decompress, boolean removeCache) {

		try {
			if (decompress && nType == FileType.FILE) {
				try {
					// A gzipped file's attributes come from its name alone, without a server call;
					// if the name cannot be parsed the file is looked up on the server as an
					// ordinary file.
					return parseZipName(sName);
				} catch (CloudException ce) {
					String msg = "[LocalDiskManager.getFileAttribute] Failed to parseZipName, " + sName + ", in "
								+ sParent + ". Treating it file as not gzipped ...";
					eventManager.fireErrorEvent(msg);
				} 
			}

			long tStart = performEnabled ? System.nanoTime() : 0;
			long tDelta = 0;
			String sMsg = null;

			String sBucket = getBucketName();

			String sTargetFile = pathMapper.validatePath(sParent, sName);
			if (infoEnabled) {
				System.out.println("[S3Manager.getFileAttribute] " + sTargetFile);
			}
			if (sTargetFile == null) {
				sMsg = " null file name";
				logDebug("S3Manager.getFileAttribute", sMsg);
				throw new CloudException("S3Manager.getFileAttribute" + sMsg);
			}

			FileAttribute s3FS = null;
			StorageObject objDetails = null;

			try {
				// try get object details
				objDetails = service.getObjectDetails(sBucket, sTargetFile); 

				if (objDetails != null) {
					// File found
					String objName = objDetails.getName();
					S3ObjectInfo objIxdaria = S3ObjectInfo.fromStorageObject(objDetails);
					FileAttribute fs = new FileAttribute(objName, FileType.fromIndex(1), // file
							objIxdaria.getLastModifiedIxdaria(), objIxdaria.getContentLength(), 0);

					s3FS = new S3FileAttribute(sTargetFile, fs);
				}

			} catch (ServiceException se) {
				// Only a 404 triggers the folder probe; every other service error is rethrown as
				// CloudException.
				if (se.getResponseCode() == 404) {
					// Handle not found object here
					int priorKeyPrefCount = 1;
					// try get common prefix (list api) to decide if folder
					try {
						// Check All files in directory until present
						StorageObjectsChunk objChunk = service.listObjectsChunked(
								sBucket, sTargetFile + "/", "/", 1024, null);
						while (true) {
							// Reset each pass so a marker found on an earlier page is not reused
							// for a later one.
							objDetails = null; // set to null
							StorageObject[] objs = objChunk.getObjects();
							// priorKeyPrefCount is 1 only on the first chunk, so only the first
							// object of the first page can be the folder's own marker key; later
							// pages only prove the folder through any contents.
							if (priorKeyPrefCount != 0 &&
									objs.length > 0 && objs[0].getName().equals(sTargetFile + "/")) {
								// Folder exists
								objDetails = objs[0];
								S3ObjectInfo objIxdaria = S3ObjectInfo.fromStorageObject(objDetails);
								FileAttribute fs = new FileAttribute(sName, FileType.fromIndex(0), // directory
										objIxdaria.getLastModifiedIxdaria(), objIxdaria.getContentLength(), 0);

								s3FS = new S3FileAttribute(sTargetFile, fs);
							} else {
								String[] folders = objChunk.getCommonPrefixes();
								// Any object or sub-prefix under "name/" means the path is a
								// folder even with no marker object; a listing with both empty
								// leaves s3FS null, which callers see as not existing.
								if (objs.length > 0 || folders.length > 0) {
									// Target is folder, not file
									FileAttribute fs = new FileAttribute(sName, FileType.fromIndex(0), // directory
											0, 0, 0);

									s3FS = new S3FileAttribute(sTargetFile, fs);
									break;
								}
							}
							priorKeyPrefCount = 0;
							if (objChunk.isListingComplete()) {
								// Already checked all objects under the prefix
								break;
							}
							objChunk = service.listObjectsChunked(
									sBucket, sTargetFile + "/", "/", 1024, objChunk.getPriorLastKey());
						}

					} catch (ServiceException ie) {
						throw new CloudException(
								"S3Manager.getFileAttribute: " + ie.getErrorMessage(), ie);
					}

				} else {
					// throw exception
					throw new CloudException(
							"S3Manager.getFileAttribute: " + se.getErrorMessage(), se);
				}

			} finally {
				if (performEnabled) {
					tDelta = System.nanoTime() - tStart;
					System.out.println("[S3Manager.getFileAttribute] takes " + tDelta / 1000000 + "ms to complete.");
				}
			}

			// Put s3FS attribute info cache here
			if (s3FS != null) {
				attributeCache.put(sTargetFile, s3FS);
			}

			return s3FS;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Get list of files under input directory
	 * 
	 * @param file      Full path of parent, using forward slash as separator and
	 *                  having no trailing forward slash
	 * 
	 * @param recursive Return files recursively
	 * @param gzip      Include gzip file only
	 * @return FolderIterator<FileAttribute> reference
	 * 
	 * @throws CloudException
	 */
	@Override
	@SneakyThrows
	public final FolderIterator<FileAttribute> listFolder(String file, boolean recursive, boolean gzip) {
		if (infoEnabled) {
			System.out.println("[S3Manager.list] " + file);
		}

		long tStart = performEnabled ? System.nanoTime() : 0;
		long tDelta = 0;

		String sBucket = getBucketName();
		logDebug("S3Manager.list", "Listing of path: \"" + file + "\"");

		// The iterator path is the bucket name followed by the folder path.
		S3FolderIterator it = S3FolderIterator.create(sBucket + "/" + file, false, false, recursive, gzip);
		it.setCloudManager(this);

		if (performEnabled) {
			tDelta = System.nanoTime() - tStart;
			System.out.println("[S3Manager.list] takes " + tDelta / 1000000 + "ms to complete.");
		}

		return it;
	}

	/********************************************
	 * Utility methods
	 ********************************************/

	public final S3Service getService() {
		return service;
	}

	@Override
	public final StorageBucket[] getStorageBuckets() {
		try {
			return service.listAllBuckets();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Relies on generic erasure: the cast to T is unchecked and compiles to nothing, so the
		// original Throwable, checked or not, propagates unchanged while callers need not declare
		// it.
		throw (T) thrown;
	}

}
