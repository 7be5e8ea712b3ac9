/*
 * Exposes an S3-compatible object store, reached through the JetS3t REST service, as a
 * directory-style file store: object keys come from the path validator, and a directory is either
 * an object whose key ends in "/" or a common prefix in a delimited listing. The constructor
 * builds the JetS3t properties (endpoint, scheme, port, proxy) and then logs in, while the bucket
 * is looked up, or created, only when an operation first needs its name. Reads and writes stream
 * through a BlockBuffer that a background job fills or drains on its own thread, and each queue
 * admits at most ten jobs at once. Existence checks, mkdirs, rename, delete and attribute lookups
 * all read or update one shared attribute cache keyed by object key. clearService waits for queued
 * jobs and closes the service, and shutdown2 uses a null attribute cache to mark the manager as
 * closed.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.cloud.gcs.GCSService;
import com.ixdaria.afc.cloud.s3.S3Credentials;
import com.ixdaria.afc.cloud.s3.S3ObjectInfo;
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

import lombok.SneakyThrows;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.impl.rest.httpclient.RestStorageService;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.model.StorageOwner;
import org.jets3t.service.security.ProviderCredentials;

public class RestCloudManager extends CloudManager
{
	/**
	 * Taken from the access info's top directory in the constructor; assureBucketExists looks up
	 * or creates a bucket with this name.
	 */
	private String bucketName;
	/**
	 * Set to true in login as soon as a service exists, before the account owner call, and reset
	 * in clearService; login checks it to close a previous service first.
	 */
	protected boolean loggedIn = false;
	protected RestStorageService storageService;
	/**
	 * Result of the first successful assureBucketExists; once non-null, later calls return at once
	 * without contacting the service.
	 */
	private StorageBucket bucket = null;
	protected S3CompatibleCloud accessInfo = null;
	/**
	 * Null when building the properties threw IOException, in which case login builds the service
	 * with its default configuration.
	 */
	protected Jets3tProperties jets3tProperties = null;

	/**
	 * Upload jobs started by openOutputStream, guarded by synchronizing on the list itself;
	 * finished jobs are removed only when the list reaches ten entries or during clearService.
	 */
	private List<AbstractFileJob> uploadQueue = new LinkedList<AbstractFileJob>();
	private List<AbstractFileJob> downloadQueue = new LinkedList<AbstractFileJob>();
	/**
	 * Maps object keys (directory keys without their trailing "/") to RestCloudFileAttribute
	 * entries; shutdown2 sets it to null, which marks the manager as shut down.
	 */
	private Cache attributeCache = null;
	/**
	 * 32 * 1024 * 1024 = 33,554,432 bytes; the constructor raises it to 256 MiB for some custom
	 * endpoints, and openOutputStream reads it only to choose the upload stream wrapper.
	 */
	int blockSize = 32 * 1024 * 1024; // default to 32MB
	/**
	 * Reports no root and no top directory; its validatePath(parent, name) turns every caller path
	 * into the object key used against the bucket.
	 */
	private FilePathValidator pathResolver = new FilePathValidator(this, RestCloudManager.class.getSimpleName())
	{
		@Override
		public final boolean isRooted()
		{
			return false;
		}

		@Override
		public final String getTopDir()
		{
			return null;
		}
	};

	/**
	 * The same name is passed to getInstance and to every loadAndReplaceProperties call, so all
	 * settings go into one property set; a cloud named "Demo" gives "jet3t.properties.demo".
	 */
	protected String getDelegate()
	{
		return "jet3t.properties." + accessInfo.getCloudName().toLowerCase();
	}

	/**
	 * Matches the 1000L page size passed literally to each listObjectsChunked call in this class.
	 */
	public static long getListChunkSize()
	{
		return 1000L;
	}

	/**
	 * Properties are built before login, so the service is created with the endpoint and proxy
	 * settings. Login failures raised through SneakyThrows escape the constructor, and a
	 * non-S3CompatibleCloud access info is rejected before any setup.
	 */
	protected RestCloudManager(IAccessInfo accessInfo, File workDir, ConcurrencyManager cMgr, CloudEventSource eventSource, BandwidthThrottle throttle)
	{
		super(workDir, cMgr, eventSource, throttle);
		if (!(accessInfo instanceof S3CompatibleCloud))
		{
			throw new IllegalArgumentException("[RestCloudManager.<init>] IAccessInfo is not S3CompatibleCloud instance");
		}
		this.accessInfo = (S3CompatibleCloud) accessInfo;
		bucketName = accessInfo.getTopDir();
		accessInfo.getLocation();

		// The cache is bounded to 16384 entries.
		attributeCache = new BoundedCache(16384);

		// A custom endpoint other than the one endpoint name excluded here gets 256 * 1024 * 1024
		// = 268,435,456 byte blocks; the same test below also switches off DNS-style bucket
		// addressing.
		if (this.accessInfo.isCustomEndpoint() &&
				!this.accessInfo.getEndpoint().equals("str.cloudn-service.com"))
		{
			blockSize = 256 * 1024 * 1024;
		}

		try
		{
			// No properties are read from the empty stream; every value comes from the
			// loadAndReplaceProperties calls below.
			jets3tProperties = Jets3tProperties.getInstance(new ByteArrayInputStream(new byte[0]), getDelegate());
			Properties props = new Properties();
			props.put("s3service.s3-endpoint", this.accessInfo.getEndpoint());
			props.put("s3service.https-only", this.accessInfo.isHttps() ? "true" : "false");
			// Only the port key for the chosen scheme is set, so HTTPS on port 8443 writes just
			// the https-port key.
			if (this.accessInfo.isHttps())
			{
				props.put("s3service.s3-endpoint-https-port", String.valueOf(this.accessInfo.getPort()));
			}
			else
			{
				props.put("s3service.s3-endpoint-http-port", String.valueOf(this.accessInfo.getPort()));
			}

			if (this.accessInfo.isCustomEndpoint() &&
					!this.accessInfo.getEndpoint().equals("str.cloudn-service.com"))
			{
				// Makes JetS3t put the bucket name in the request path instead of the host name,
				// which suits endpoints without per-bucket DNS names.
				props.put("s3service.disable-dns-buckets", "true");
			}

			jets3tProperties.loadAndReplaceProperties(props, getDelegate());

			if (accessInfo.getProxyInfo() != null)
			{
				// The same Properties object is reused for the proxy settings, so it is cleared
				// first and the endpoint keys are not loaded a second time.
				props.clear();
				// Autodetection is turned off so that the explicit host and port below take
				// effect.
				props.put("httpclient.proxy-autodetect", "false");
				props.put("httpclient.proxy-host", accessInfo.getProxyInfo().getHost());
				props.put("httpclient.proxy-port", accessInfo.getProxyInfo().getPort());

				// Credentials are added only when a proxy user is set, and the domain only when a
				// domain is given.
				if (accessInfo.getProxyInfo().getUser() != null)
				{
					props.put("httpclient.proxy-user", accessInfo.getProxyInfo().getUser());
					props.put("httpclient.proxy-password", accessInfo.getProxyInfo().getPassword());
				}

				if (accessInfo.getProxyInfo().getDomain() != null)
				{
					props.put("httpclient.proxy-domain", accessInfo.getProxyInfo().getDomain());
				}

				jets3tProperties.loadAndReplaceProperties(props, getDelegate());
			}
			else
			{
				// With no proxy configured, every proxy key is removed so that no proxy setting
				// remains in the property set.
				jets3tProperties.clearProperty("httpclient.proxy-host");
				jets3tProperties.clearProperty("httpclient.proxy-port");
				jets3tProperties.clearProperty("httpclient.proxy-user");
				jets3tProperties.clearProperty("httpclient.proxy-password");
				jets3tProperties.clearProperty("httpclient.proxy-domain");
				jets3tProperties.clearProperty("httpclient.proxy-autodetect");
			}

			// The message from login is printed only when info logging is on; login errors are not
			// caught here because they are not IOException.
			String msg = loginWithKeys(this.accessInfo.getAccessKeyId(), this.accessInfo.getAccessKeySecret());
			if (infoEnabled) System.out.println(msg);
		}
		catch (IOException ex)
		{
			// Reached only from the property steps above, so the login call is skipped and
			// storageService stays null until login is called again.
			jets3tProperties = null;
		}
	}

	public String loginWithKeys(String accessKeyID, String secretAccessKey)
	{
		return login(new S3Credentials(accessKeyID, secretAccessKey));
	}

	/**
	 * A repeat login first calls clearService, which waits for every queued job before closing the
	 * old service. getAccountOwner makes the first network call and so checks the credentials.
	 * SignatureDoesNotMatch and InvalidAccessKeyId map to LoginFailedException, other service
	 * errors to ConnectFailedException, and anything else to CloudFatalException. If the owner
	 * call fails, loggedIn is still true and the new service stays in place.
	 */
	@SneakyThrows
	public String login(ProviderCredentials cred)
	{
		String errorMsg = "[RestCloudManager.login] Failed to access " + accessInfo.getCloudName();
		try
		{
			if (loggedIn)
			{
				if (storageService != null)
				{
					clearService();
				}
				storageService = null;
			}

			if (jets3tProperties == null)
			{
				storageService = new RestS3Service(cred);
			}
			else
			{
				storageService = new RestS3Service(cred, null, null, jets3tProperties);
			}

			loggedIn = true;

			StorageOwner accountOwner = storageService.getAccountOwner();
			if (accountOwner != null)
			{
				return "Login successfully, Account ID: \n" + accountOwner.getId();
			}

			return "Login successfully\n";
		}
		catch (ServiceException se)
		{
			String code = se.getErrorCode();
			if ("SignatureDoesNotMatch".equals(code) || "InvalidAccessKeyId".equals(code))
			{
				// An exception thrown inside a catch clause is not caught by the later catch
				// (Exception), so this reaches the caller unwrapped.
				throw new LoginFailedException(accessInfo, se);
			}

			throw new ConnectFailedException(errorMsg, se);
		}
		catch (Exception e)
		{
			throw new CloudFatalException(errorMsg, e);
		}
	}

	/**
	 * Shared with subclasses; returns null once shutdown2 has run.
	 */
	protected final Cache getAttributeCache()
	{
		return attributeCache;
	}

	// Directory names are used as given, without validation.
	private String existsFile(String name)
	{
		return name;
	}

	/**
	 * Returns null only when assureBucketExists returns false; errors from looking up or creating
	 * the bucket propagate as exceptions.
	 */
	private String getBucketName()
	{
		if (assureBucketExists())
		{
			return bucket.getName();
		}

		return null;
	}

	/**
	 * ServiceException from listing is rethrown unchecked by SneakyThrows.
	 */
	@Override
	@SuppressWarnings("deprecation")
	@SneakyThrows
	public final StorageBucket[] getStorageBuckets()
	{
		return storageService.listAllBuckets();
	}

	/**
	 * Looks the bucket up by the configured name and creates it when the lookup returns null. It
	 * then tries to learn the bucket's location, and a failure there is only logged. The resolved
	 * bucket is cached in the field so that every later call returns immediately.
	 */
	@SneakyThrows
	protected boolean assureBucketExists()
	{
		if (bucket != null)
		{
			return true;
		}

		if (infoEnabled)
		{
			System.out.println("[RestCloudManager.assureBucketExists]");
		}

		StorageBucket tempBucket = null;
		String name = bucketName;
		try
		{
			// A null result means the bucket was not found and leads to creation below; a
			// ServiceException here aborts with CloudException.
			tempBucket = storageService.getBucket(name);
		}
		catch (ServiceException e)
		{
			logServiceErrorWithCause("assureBucketExists", "getBucket", e, "Bucket name:" + name);
			throw new CloudException("[RestCloudManager.assureBucketExists] " + e.getErrorCode() + ": "
					+ e.getErrorMessage(), e);
		}

		if (tempBucket == null)
		{
			try
			{
				tempBucket = storageService.createBucket(new StorageBucket(name, null));
			}
			catch (ServiceException e)
			{
				logServiceErrorWithCause("assureBucketExists", "createBucket", e, "Bucket name:" + name);
				String code = e.getErrorCode();
				String msg = e.getErrorMessage();
				String message = code;
				// Builds the message from code and text: code "BucketAlreadyExists" with text
				// "taken" gives "BucketAlreadyExists: taken", a null code with text "x" gives "x",
				// and when both are empty the exception's own message is used.
				if (msg != null && !"".equals(msg))
				{
					message = message != null && !"".equals(message) ? message + ": " + msg : msg;
				}

				message = "[RestCloudManager.assureBucketExists] " + (message != null && !"".equals(message) ? message : e.getMessage());
				throw new CreateBucketFailedException(message, e);
			}
		}
		else
		{
			if (debugEnabled) logDebug("assureBucketExists", "Bucket exists already.");
		}
		bucket = tempBucket;

		if (bucket != null)
		{
			// Only S3Service and GCSService can report a location; for any other service type the
			// location stays "" and nothing is set. An empty result leaves the location unknown,
			// while null sets it to null.
			if (!bucket.isLocationKnown())
			{
				try
				{
					String location = "";
					if (storageService instanceof S3Service)
					{
						location = ((S3Service) storageService).getBucketLocation(bucket.getName());
					}
					else if (storageService instanceof GCSService)
					{
						location = ((GCSService) storageService).getBucketLocation(bucket.getName());
					}

					if (location != null && !location.equals(""))
					{
						bucket.setLocation(location);
					}
					else if (location == null)
					{
						bucket.setLocation(null);
					}
					if (debugEnabled) logDebug("assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " + bucket.getLocation());
				}
				catch (ServiceException e)
				{
					logServiceErrorWithCause("assureBucketExists", "getBucketLocation", e, "Bucket name:" + name);
				}
			}
			else
			{
				if (debugEnabled) logDebug("assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " + bucket.getLocation());
			}
		}

		// False only when createBucket itself returned null.
		if (bucket != null)
		{
			return true;
		}

		return false;
	}

	public final RestStorageService getStorageService()
	{
		return storageService;
	}

	/**
	 * Waits for every upload job to finish, polling once a second while holding the queue lock, so
	 * openOutputStream calls block until the wait ends. Download jobs are then rescanned until all
	 * report finished, and only after that is the service shut down.
	 */
	protected final void clearService()
	{
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".clearService]");

		synchronized (uploadQueue)
		{
			while (uploadQueue.size() > 0)
			{
				Iterator<AbstractFileJob> iterator = uploadQueue.iterator();
				while (iterator.hasNext())
				{
					AbstractFileJob job = iterator.next();
					if (job.isFinished())
					{
						iterator.remove();
					}
				}

				if (uploadQueue.size() > 0)
				{
					try
					{
						logDebug("clearService", "Waiting for upload thread to complete...");
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}

		synchronized (downloadQueue)
		{
			while (downloadQueue.size() > 0)
			{
				Iterator<AbstractFileJob> iterator = downloadQueue.iterator();
				while (iterator.hasNext())
				{
					AbstractFileJob job = iterator.next();
					if (job.isFinished())
					{
						iterator.remove();
					}
				}
			}
		}

		// The finally block resets loggedIn and storageService even when shutdown fails, so a
		// later login always starts from scratch.
		try
		{
			if (storageService != null)
			{
				logDebug("clearService", "Calling " + this.getClass().getSimpleName() + ".shutdown()...");
				storageService.shutdown();
			}
		}
		catch (ServiceException e)
		{
			logServiceError("clearService", "shutdown", e);
			e.printStackTrace();
		}
		finally
		{
			loggedIn = false;
			storageService = null;
		}
	}

	@Override
	public final IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	/**
	 * The null cache serves as the closed marker, so a second call returns at once. The superclass
	 * shutdown runs first, then the jobs are drained and the service closed, and the cache is
	 * cleared last.
	 */
	@Override
	public final synchronized void shutdown2()
	{
		if (attributeCache == null)
		{
			return;
		}
		super.shutdown2();

		clearService();

		attributeCache.clear();
		attributeCache = null;
	}

	/**
	 * The isFile check runs first, so a directory or a missing key fails before any thread starts;
	 * it may be answered from the attribute cache. A DownloadFileJob then fills a BlockBuffer on
	 * its own thread, and the caller reads from that buffer's input stream.
	 */
	public final InputStream openInputStream2(String sParent, String sName) throws CloudException
	{
		long count = performEnabled ? System.nanoTime() : 0L;

		if (!isFile(sParent, sName))
		{
			String msg = " Target is not a file, sParent=" + sParent + ", sName=" + sName;
			logDebug("getInputStream", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".getInputStream" + msg);
		}

		String targetObject = getBucketName();
		String target = pathResolver.validatePath(sParent, sName);
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".getInputStream] " + target);
		if (target == null)
		{
			String msg = " null target file name";
			logDebug("getInputStream", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".getInputStream" + msg);
		}
		if ("".equals(target))
		{
			String msg = " empty target file name";
			logDebug("getInputStream", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".getInputStream" + msg);
		}

		final BlockBuffer buffer;
		synchronized (downloadQueue)
		{
			// At most ten download jobs are kept. When ten are listed, finished ones are pruned,
			// and if none have finished the caller sleeps a second and tries again; other openers
			// wait on the lock meanwhile, and interruption is ignored.
			while (downloadQueue.size() >= 10)
			{
				Iterator<AbstractFileJob> iterator = downloadQueue.iterator();
				while (iterator.hasNext())
				{
					AbstractFileJob job = iterator.next();
					if (job.isFinished())
					{
						iterator.remove();
					}
				}

				if (downloadQueue.size() >= 10)
				{
					try
					{
						logDebug("getInputStream", "Waiting for available thread for Inputstream...");
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			buffer = new BlockBuffer(true);
			DownloadFileJob job = new DownloadFileJob(this, targetObject, target, buffer);
			// The thread is started and queued while the lock is held, so clearService, which
			// takes the same lock, always sees the job.
			Thread thread = new Thread(threadGroup, job, target);
			thread.start();

			downloadQueue.add(job);
		}

		if (performEnabled)
		{
			long duration = System.nanoTime() - count;
			System.out.println("[" + this.getClass().getSimpleName() + ".getInputStream] takes " + duration / 1000000L + "ms to complete.");
		}

		// With encryption enabled, reads go through the throttled stream with a 256 * 1024 =
		// 262,144 byte buffer; otherwise the buffer's stream is returned unwrapped.
		if (isEncryptionEnabled())
		{
			return new BufferedInputStream(new ThrottledInputStream(buffer.getInputStream(), ioConfig), 256 * 1024);
		}

		return buffer.getInputStream();
	}

	/**
	 * Mirrors openInputStream for uploads: an S3UploadFileJob reads the BlockBuffer's input side
	 * on its own thread while the caller writes into the buffer. The object is stored as
	 * application/octet-stream. Unlike reads, no existence check is made, so an existing key is
	 * written over.
	 */
	@SneakyThrows
	public final OutputStream openOutputStream(String sParent, String sName)
	{
		long count = performEnabled ? System.nanoTime() : 0L;

		String targetObject = getBucketName();
		String target = pathResolver.validatePath(sParent, sName);
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".getOutputStream] " + target);
		if (target == null)
		{
			String msg = " null target file name";
			logDebug("getOutputStream", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".getOutputStream" + msg);
		}
		if ("".equals(target))
		{
			String msg = " empty target file name";
			logDebug("getOutputStream", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".getOutputStream" + msg);
		}

		final BlockBuffer buffer;
		synchronized (uploadQueue)
		{
			// Same ten-job limit as downloads, pruning finished uploads and sleeping one second
			// while the queue is full.
			while (uploadQueue.size() >= 10)
			{
				Iterator<AbstractFileJob> iterator = uploadQueue.iterator();
				while (iterator.hasNext())
				{
					AbstractFileJob job = iterator.next();
					if (job.isFinished())
					{
						iterator.remove();
					}
				}

				if (uploadQueue.size() >= 10)
				{
					try
					{
						logDebug("getOutputStream", "Waiting for available thread for Outputstream...");
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			buffer = new BlockBuffer(true);
			S3ObjectInfo object = new S3ObjectInfo(target);
			object.setContentType("application/octet-stream");
			// blockSize exceeds 32 MiB only when the constructor set it to 256 MiB, so only those
			// endpoints get the CloseCountingInputStream wrapper.
			if (blockSize > 32 * 1024 * 1024)
			{
				object.setDataInputStream(new CloseCountingInputStream(this, buffer.getInputStream()));
			}
			else
			{
				object.setDataInputStream(buffer.getInputStream());
			}
			S3UploadFileJob job = new S3UploadFileJob(this, targetObject, object, buffer);
			Thread thread = new Thread(threadGroup, job, target);
			thread.start();

			uploadQueue.add(job);
		}

		if (performEnabled)
		{
			long duration = System.nanoTime() - count;
			System.out.println("[" + this.getClass().getSimpleName() + ".getOutputStream] takes " + duration / 1000000L + "ms to complete.");
		}

		if (isEncryptionEnabled())
		{
			return new BufferedOutputStream(new ThrottledOutputStream(buffer, ioConfig), 256 * 1024);
		}

		return buffer;
	}

	/**
	 * Creates a directory as an empty object whose key ends in "/": "a/b" is stored as "a/b/" and
	 * cached under "a/b". An empty path is the top directory and returns true without a request.
	 * The bucket is resolved before the null check, so even a null argument can trigger bucket
	 * lookup or creation.
	 */
	@SneakyThrows
	public final synchronized boolean mkdirs(String sParent)
	{
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".mkdirs] " + sParent);

		long count = performEnabled ? System.nanoTime() : 0L;

		String targetObject = getBucketName();

		if (sParent == null)
		{
			throw new CloudException(this.getClass().getSimpleName() + ".mkdirs: directory name cannot be null");
		}

		if ("".equals(sParent))
		{
			// top directory
			return true;
		}

		String dirName = existsFile(sParent);
		if (!dirName.endsWith("/"))
		{
			dirName += "/";
		}
		StorageObject object = new StorageObject(dirName);

		// Allows three attempts: a 429 response or a NoHttpResponseException cause lowers the
		// count to 2 and then 1, each time sleeping a second and continuing, and the third failure
		// reaches 0 and throws. Any other error throws at once.
		int retryCount = 3;
		do
		{
			try
			{
				StorageObject rv = storageService.putObject(targetObject, object);
				// Zeroed before the cache update so that the finally block prints the timing
				// exactly once, on success.
				retryCount = 0;
				String name = rv.getName();
				if (name.endsWith("/"))
				{
					name = name.substring(0, name.length() - 1);
				}
				FileAttribute attribute = new FileAttribute(FileUtil.getFileName(name), FileType.fromIndex(0), 0, 0, 0);
				RestCloudFileAttribute rfa = new RestCloudFileAttribute(name, attribute);
				attributeCache.put(name, rfa);
			}
			catch (ServiceException e)
			{
				logServiceErrorWithCause("mkdirs", "putObject", e, "Directory name:" + object.getName());
				Throwable cause = e.getCause();
				if (e.getResponseCode() == 429 ||
						(cause != null && cause instanceof org.apache.http.NoHttpResponseException))
				{
					// Retry
					logDebug("mkdirs", "Retry on response code: " + e.getResponseCode());
					if (cause != null && cause instanceof org.apache.http.NoHttpResponseException)
					{
						logDebug("mkdirs", "NoHttpResponseException is caught: " + cause.getMessage());
					}
					else if (cause != null)
					{
						logDebug("mkdirs", "Other Exception is caught: " + cause.getMessage());
					}
					if (--retryCount > 0)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e1)
						{
						}
						continue;
					}
				}
				// Zeroed before throwing so that the finally block also prints the timing for the
				// final failure.
				retryCount = 0;
				throw new CloudException(this.getClass().getSimpleName() + ".mkdirs: failed to create folder " + sParent, e);
			}
			finally
			{
				if (retryCount == 0 && performEnabled)
				{
					count = System.nanoTime() - count;
					System.out.println("[" + this.getClass().getSimpleName() + ".mkdirs] takes " + count / 1000000L + "ms to complete.");
				}
			}

			return true;
		}
		while (retryCount > 0);

		return false;
	}

	public final boolean exists(String sParent, String sName)
	{
		return existsOfType(sParent, sName, 0);
	}

	/**
	 * fileType 0 asks whether anything exists, 1 whether it is a file, and 2 whether it is a
	 * directory; any other value throws. The cache is checked first, then object details, and last
	 * a delimited listing of the parent prefix. The empty key is the top directory, so it counts
	 * as existing and as a directory but not as a file.
	 */
	@SneakyThrows
	private boolean existsOfType(String sParent, String sName, int fileType)
	{
		long count = performEnabled && fileType == 0 ? System.nanoTime() : 0L;

		if (fileType != 0 && fileType != 2 && fileType != 1)
		{
			String msg = " Unknown file type checking of " + fileType;
			logDebug("exists", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".exists" + msg);

		}

		String targetObject = getBucketName();
		String target = pathResolver.validatePath(sParent, sName);
		if (infoEnabled)
		{
			switch (fileType)
			{
				case 0:
					System.out.println("[" + this.getClass().getSimpleName() + ".exists] " + target);
					break;
				case 1:
					System.out.println("[" + this.getClass().getSimpleName() + ".isFile] " + target);
					break;
				case 2:
					System.out.println("[" + this.getClass().getSimpleName() + ".isDir] " + target);
			}
		}
		if (target == null)
		{
			String msg = " null file name.";
			logDebug("exists", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".exists" + msg);
		}
		else if ("".equals(target))
		{
			// top directory always exist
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

		boolean found = false;
		boolean isDir = false;
		try
		{
			// The cache entry is read and kept, so later checks for the same target are answered
			// from the cache without going back to the service.
			FileAttribute attr3 = (FileAttribute) attributeCache.get(target);
			if (attr3 != null)
			{
				found = true;
				isDir = attr3.getFileSystemObjectType().equals(FileType.DIRECTORY);
			}
			else
			{
				try
				{
					StorageObject objDetails = storageService.getObjectDetails(targetObject, target);
					if (objDetails != null)
					{
						found = true;

						String lastModifiedIxdaria = (String) objDetails.getMetadata("Last-Modified-Ixdaria");
						// Last-Modified-Ixdaria user metadata takes precedence over the service's
						// Last-Modified date. It is parsed as a long, so a value that is not
						// numeric throws NumberFormatException.
						attr3 = new FileAttribute(sName, FileType.fromIndex(1), lastModifiedIxdaria != null ? Long.parseLong(lastModifiedIxdaria) : objDetails.getLastModifiedDate().getTime(),
								objDetails.getContentLength(), 0);
						RestCloudFileAttribute rfa = new RestCloudFileAttribute(target, attr3);

						attributeCache.put(target, rfa);
					}
				}
				catch (ServiceException e)
				{
					// A 404, NoSuchKey or NoSuchBucket leaves found false, so the directory
					// listing below is tried. AccessDenied counts as found and not a directory, so
					// the key reads as an existing file but nothing is cached.
					if (404 == e.getResponseCode() ||
							"NoSuchKey".equals(e.getErrorCode()) ||
							"NoSuchBucket".equals(e.getErrorCode()))
					{
						// Considered as "NoSuchKey"
					}
					else if ("AccessDenied".equals(e.getErrorCode()))
					{
						found = true;
					}
					else
					{
						throw e;
					}
				}

				if (!found)
				{
					// no such objects
					// try to see whether it is a directory.
					String prefix = "";
					// For "a/b/c" the prefix is "a/b/" and the listing is searched for the common
					// prefix "a/b/c/"; for "c" or "/c" the index is -1 or 0, so the prefix stays
					// "" and the bucket root is listed.
					int index = target.lastIndexOf("/");
					if (index > 0)
					{
						prefix = target.substring(0, index + 1).toString();
					}

					String dirName = target.endsWith("/") ? target : target + "/";

					StorageObjectsChunk chunk = storageService.listObjectsChunked(targetObject, prefix, "/", 1000L, null);

					String[] commonPrefixes = null;
					while (true)
					{
						commonPrefixes = chunk.getCommonPrefixes();
						// Pages are fetched with the prior last key until the prefix appears or
						// the listing is complete, so a directory can be found on any page.
						if (commonPrefixes.length > 0 &&
								Arrays.asList(commonPrefixes).contains(dirName))
						{
							// found directory
							found = true;
							isDir = true;

							attr3 = new FileAttribute(sName, FileType.fromIndex(0), 0, 0, 0);
							RestCloudFileAttribute rfa = new RestCloudFileAttribute(target, attr3);

							attributeCache.put(target, rfa);

							break;
						}

						if (chunk.isListingComplete())
						{
							break;
						}

						chunk = storageService.listObjectsChunked(targetObject, prefix, "/", 1000L, chunk.getPriorLastKey());
					}
				}
			}

			// The switch returns in every case, because fileType was checked against 0, 1 and 2 at
			// the start; the non-short-circuit & gives the same result here as &&.
			switch (fileType)
			{
				case 0:
					return found;
				case 1:
					return found & !isDir;
				case 2:
					return found & isDir;
			}
		}
		catch (ServiceException e)
		{
			logServiceErrorWithCause("exists", "isObjectInBucket", e, "Target:" + target);
			throw new CloudException(this.getClass().getSimpleName() + ".exists: ", e);
		}
		finally
		{
			// Only plain exists calls are timed here, since isFile and isDirectory time
			// themselves.
			if (performEnabled && fileType == 0)
			{
				count = System.nanoTime() - count;
				System.out.println("[" + this.getClass().getSimpleName() + ".exists] takes " + count / 1000000L + "ms to complete.");
			}
		}

		return false;
	}

	/**
	 * Prints the timing in finally, so a lookup that throws is timed as well.
	 */
	public final boolean isFile(String sDir, String sName)
	{
		long count = performEnabled ? System.nanoTime() : 0L;

		try
		{
			return existsOfType(sDir, sName, 1);
		}
		finally
		{
			if (performEnabled)
			{
				count = System.nanoTime() - count;
				System.out.println("[" + this.getClass().getSimpleName() + ".isFile] takes " + count / 1000000L + "ms to complete.");
			}
		}
	}

	public final boolean isDirectory(String sFromDir, String sFromName)
	{
		long count = performEnabled ? System.nanoTime() : 0L;

		try
		{
			return existsOfType(sFromDir, sFromName, 2);
		}
		finally
		{
			if (performEnabled)
			{
				count = System.nanoTime() - count;
				System.out.println("[" + this.getClass().getSimpleName() + ".isDir] takes " + count / 1000000L + "ms to complete.");
			}
		}
	}

	/**
	 * The source must exist and the destination must not; an empty destination name keeps the
	 * source name. A directory gets "/" appended to both names and may be moved only when it is
	 * empty. moveObject runs within the same bucket, and the cache entry then moves to the new
	 * key.
	 */
	@SneakyThrows
	public final boolean renameTo(String sFromDir, String sFromName, String sToDir, String sToName)
	{
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".renameTo] from " + pathResolver.validatePath(sFromDir, sFromName) + " to "
				+ pathResolver.validatePath(sToDir, sToName));

		long count = performEnabled ? System.nanoTime() : 0L;

		String targetObject = getBucketName();

		if (!exists(sFromDir, sFromName))
		{
			throw new CloudException(this.getClass().getSimpleName() + ".renameTo: source file or directory not exists [" + sFromDir + "/" + sFromName + "]");
		}
		if (sToName == null || "".equals(sToName))
		{
			sToName = sFromName;
		}
		if (exists(sToDir, sToName))
		{
			throw new CloudException(this.getClass().getSimpleName() + ".renameTo: destination file or directory already exists [" + sToDir + "/" + sToName + "]");
		}

		boolean isDir = false;
		// After the exists checks this lookup is usually answered from the attribute cache.
		if (isDirectory(sFromDir, sFromName))
		{
			isDir = true;

			sFromName += "/";
			sToName += "/";
		}

		String sourcePath = pathResolver.validatePath(sFromDir, sFromName);
		// Drops one leading slash, so "/a/b" becomes the key "a/b".
		if (sourcePath.substring(0, 1).equals("/"))
		{
			sourcePath = sourcePath.substring(1, sourcePath.length());
		}

		if (isDir)
		{
			try
			{
				StorageObjectsChunk pageOfObjects = storageService.listObjectsChunked(targetObject, sourcePath + "/", "/", 1000L, null);
				StorageObject[] objects = pageOfObjects.getObjects();
				String[] commonPrefixes = pageOfObjects.getCommonPrefixes();
				int allPrefixesFetched = 0;
				// The test passes only with at most one listed object and no common prefixes; a
				// directory that holds just its own marker object is therefore allowed.
				if (objects.length > 1 || commonPrefixes.length > allPrefixesFetched)
				{
					// CloudException is not a ServiceException, so it passes the catch below
					// unchanged.
					throw new CloudException(this.getClass().getSimpleName() + ".renameTo: source path is a non-empty directory [" + sourcePath + "]");
				}
			}
			catch (ServiceException e)
			{
				logServiceErrorWithCause("renameTo", "listObjectsChunked", e, "Source path: " + sourcePath);
				e.printStackTrace();
				throw new CloudException(this.getClass().getSimpleName() + ".renameTo", e);
			}
		}

		StorageObject object = null;
		try
		{
			String toDir = sToDir;
			// Joins the destination directory with a "/" unless it is empty: "docs" and "x" give
			// "docs/x", and "" with "x" gives "x".
			if (toDir.length() != 0 && !toDir.endsWith("/"))
			{
				toDir += "/";
			}
			object = new StorageObject(toDir + sToName);
			// The false argument keeps the source object's metadata on the moved copy.
			storageService.moveObject(targetObject, sourcePath, targetObject, object, false);

			// Directory keys are cached without their trailing "/", so both the removed source key
			// and the new key are trimmed.
			if (isDir)
			{
				String dirName = sourcePath.endsWith("/") ? sourcePath.substring(0, sourcePath.length() - 1) : sourcePath;
				attributeCache.remove(dirName);
				String name = object.getName();
				if (name.endsWith("/"))
				{
					name = name.substring(0, name.length() - 1);
				}
				FileAttribute attribute = new FileAttribute(FileUtil.getFileName(name), FileType.fromIndex(0), 0, 0, 0);
				RestCloudFileAttribute rfa = new RestCloudFileAttribute(name, attribute);
				attributeCache.put(name, rfa);
			}
			else
			{
				String cacheFn = pathResolver.validatePath(toDir, sToName);

				// Moves the source's cached attributes to the new name. This relies on the
				// source entry still being in the cache.
				FileAttribute pattr = (FileAttribute) attributeCache.remove(sourcePath);
				FileAttribute attribute = new FileAttribute(FileUtil.getFileName(cacheFn), pattr);
				RestCloudFileAttribute rfa = new RestCloudFileAttribute(cacheFn, attribute);
				attributeCache.put(cacheFn, rfa);
			}
		}
		catch (ServiceException e)
		{
			logServiceErrorWithCause("renameTo", "moveObject", e, "From:" + sourcePath + ", To:" + object.getName());
			throw new CloudException(this.getClass().getSimpleName() + ".renameTo: ", e);
		}
		finally
		{
			if (performEnabled)
			{
				count = System.nanoTime() - count;
				System.out.println("[" + this.getClass().getSimpleName() + ".renameTo] takes " + count / 1000000L + "ms to complete.");
			}
		}

		return true;
	}

	/**
	 * Files are deleted by key. Otherwise the key is treated as a directory: a listing with more
	 * than one object or any common prefix means it is not empty, an empty listing means nothing
	 * exists, and in both cases false is returned; only a lone marker is deleted as "key/". The
	 * start of the delete is reported to the event manager, and the delete is cancelled only when
	 * the service throws.
	 */
	@SneakyThrows
	public final boolean deleteFile(String sDir, String sName)
	{
		long count = performEnabled ? System.nanoTime() : 0L;

		String targetObject = getBucketName();

		String sFn = pathResolver.validatePath(sDir, sName);
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".delete] " + sFn);
		if (sFn == null)
		{
			String msg = " null file name";
			logDebug("delete", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".delete" + msg);
		}
		else if ("".equals(sFn) || "/".equals(sFn))
		{
			String msg = " empty source file name, " + sName;
			logDebug("delete", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".delete" + msg);
		}

		try
		{
			eventManager.startDelete(sFn);
			boolean result = isFile(sDir, sName);
			if (result)
			{
				logDebug("delete", "Delete object: " + sFn);
				storageService.deleteObject(targetObject, sFn);
				attributeCache.remove(sFn);
			}
			else
			{
				StorageObjectsChunk pageOfObjects = storageService.listObjectsChunked(targetObject, sFn + "/", "/", 1000L, null);
				StorageObject[] objects = pageOfObjects.getObjects();
				String[] commonPrefixes = pageOfObjects.getCommonPrefixes();
				int allPrefixesFetched = 0;
				if (objects.length > 1 || commonPrefixes.length > allPrefixesFetched)
				{
					logDebug("delete", "target path is a non-empty directory [" + sFn + "]");
					return false;
				}
				else if (objects.length == 0 && commonPrefixes.length == 0)
				{
					logDebug("delete", "target path does not exists [" + sFn + "]");
					return false;
				}
				else
				{
					logDebug("delete", "Delete object: " + sFn);
					storageService.deleteObject(targetObject, sFn + "/");
					attributeCache.remove(sFn);
				}
			}
		}
		catch (ServiceException e)
		{
			eventManager.cancelDelete(sFn);
			logServiceErrorWithCause("delete", "deleteObject", e, "Target:" + sFn);
			throw new CloudException(this.getClass().getSimpleName() + ".delete: " + e.getErrorMessage(), e);
		}
		finally
		{
			if (performEnabled)
			{
				count = System.nanoTime() - count;
				System.out.println("[" + this.getClass().getSimpleName() + ".delete] takes " + count / 1000000L + "ms to complete.");
			}
		}

		return true;
	}

	/**
	 * A missing attribute yields 0 rather than an exception.
	 */
	public final long lastModified(String sParent, String sName) throws CloudException
	{
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".lastModified] " + pathResolver.validatePath(sParent, sName));

		long count = performEnabled ? System.nanoTime() : 0L;

		try
		{
			FileAttribute rfa = getFileAttribute3(sParent, sName);
			if (rfa == null)
			{
				return 0L;
			}

			long lastModified = rfa.getLastModified();
			return lastModified;
		}
		finally
		{
			if (performEnabled)
			{
				count = System.nanoTime() - count;
				System.out.println("[" + this.getClass().getSimpleName() + ".lastModified] takes " + count / 1000000L + "ms to complete.");
			}
		}
	}

	/**
	 * Reads the object's details, copies them into an S3ObjectInfo, stores the time in the custom
	 * last-modified user metadata and writes the metadata back. A null target is rejected, and a
	 * missing object surfaces as a wrapped ServiceException.
	 */
	@SneakyThrows
	public final void setModifiedTime(String sParent, String sName, long lastModified)
	{
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".setLastModified] " + pathResolver.validatePath(sParent, sName));

		long count = performEnabled ? System.nanoTime() : 0L;

		String targetObject = getBucketName();

		String target = pathResolver.validatePath(sParent, sName);
		if (target == null)
		{
			throw new CloudException(this.getClass().getSimpleName() + ".setLastsModified: null file name");
		}

		try
		{
			StorageObject objDetails = storageService.getObjectDetails(targetObject, target);
			if (objDetails != null)
			{
				S3ObjectInfo obj = S3ObjectInfo.fromStorageObject(objDetails);
				obj.setLastModifiedIxdaria(lastModified);
				storageService.updateObjectMetadata(targetObject, obj);
			}

			logDebug("setLastModified", "object name [" + objDetails.getName() + "] updateObjectMetadata() success.");
		}
		catch (ServiceException e)
		{
			logServiceErrorWithCause("setLastModified", "getObjectDetails", e, "Target:" + target);
			throw new CloudException(this.getClass().getSimpleName() + ".setLastModified: ", e);
		}
		finally
		{
			if (performEnabled)
			{
				count = System.nanoTime() - count;
				System.out.println("[" + this.getClass().getSimpleName() + ".setLastModified] takes " + count / 1000000L + "ms to complete.");
			}
		}
	}

	/**
	 * For a file with zip handling on, the attribute comes from parseZipName; if that fails, an
	 * error event is fired and the normal lookup runs. Object details give a file attribute using
	 * the custom last-modified time. On a 404 the key is listed as a directory: a marker object
	 * first in the first page keeps its metadata, and any other content gives zero-valued
	 * directory attributes. Any result found is cached under its key, and null is returned when
	 * nothing matches.
	 */
	@Override
	@SneakyThrows
	protected final FileAttribute getAttribute(String _topDir, String sName, FileType _fsoType, boolean bZipEnabled, boolean returnNullIfNotFound)
	{
		try
		{
			if (bZipEnabled && _fsoType == FileType.FILE)
			{
				return parseZipName(sName);
			}
		}
		catch (CloudException climb)
		{
			String errorMsg = "[" + this.getClass().getSimpleName() + ".getFileAttribute] " + "Failed to parseZipName, " + sName
					+ ", in " + _topDir + ". Treating it file as not gzipped ...";
			eventManager.fireErrorEvent(errorMsg);
		}

		long count = performEnabled ? System.nanoTime() : 0L;

		String targetObject = getBucketName();

		String targetObjName = pathResolver.validatePath(_topDir, sName);
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".getFileAttribute] " + targetObjName);
		if (targetObjName == null)
		{
			String msg = " null file name";
			logDebug("getFileAttribute", msg);
			throw new CloudException(this.getClass().getSimpleName() + ".getFileAttribute" + msg);
		}

		FileAttribute attr = null;
		try
		{
			StorageObject objects = storageService.getObjectDetails(targetObject, targetObjName);
			if (objects != null)
			{
				// Only the S3ObjectInfo copy below is used to build the attribute.
				objects.getName();
				S3ObjectInfo objInfo = S3ObjectInfo.fromStorageObject(objects);
				attr = new FileAttribute(sName, FileType.fromIndex(1), objInfo.getLastModifiedIxdaria(), objInfo.getContentLength(), 0);
				attr = new RestCloudFileAttribute(targetObjName, attr);
			}
		}
		catch (ServiceException e)
		{
			// Try to see whether it is a directory
			if (e.getResponseCode() == 404)
			{
				try
				{
					boolean first = true;
					StorageObjectsChunk chunk = storageService.listObjectsChunked(targetObject, targetObjName + "/", "/", 1000L, null);
					StorageObject[] objects = null;
					String[] commonPrefixes = null;
					int allPrefixesFetched = 0;
					while (true)
					{
						objects = chunk.getObjects();
						if (first && objects.length > 0 && objects[0].getName().equals(targetObjName + "/"))
						{
							// only match to the first element
							S3ObjectInfo objInfo = S3ObjectInfo.fromStorageObject(objects[0]);
							attr = new FileAttribute(sName, FileType.fromIndex(0), objInfo.getLastModifiedIxdaria(), objInfo.getContentLength(), 0);
							attr = new RestCloudFileAttribute(targetObjName, attr);
						}
						else
						{
							commonPrefixes = chunk.getCommonPrefixes();
							if (objects.length > allPrefixesFetched || commonPrefixes.length > allPrefixesFetched)
							{
								// found directory
								attr = new FileAttribute(sName, FileType.fromIndex(0), 0, 0, 0);
								attr = new RestCloudFileAttribute(targetObjName, attr);
								break;
							}
						}

						first = false;

						if (chunk.isListingComplete())
						{
							break;
						}

						chunk = storageService.listObjectsChunked(targetObject, targetObjName + "/", "/", 1000L, chunk.getPriorLastKey());
					}
				}
				catch (ServiceException e2)
				{
					throw new CloudException(this.getClass().getSimpleName() + ".getFileAttribute", e2);
				}
			}
			else
			{
				// Errors other than 404 are not retried as a directory lookup.
				throw new CloudException(this.getClass().getSimpleName() + ".getFileAttribute", e);
			}
		}
		finally
		{
			if (performEnabled)
			{
				count = System.nanoTime() - count;
				System.out.println("[" + this.getClass().getSimpleName() + ".getFileAttribute] takes " + count / 1000000L + "ms to complete.");
			}
		}

		if (attr != null)
		{
			attributeCache.put(targetObjName, attr);
		}

		return attr;
	}

	/**
	 * Creates the iterator without listing here: bucket "b" and folder "docs" give the root
	 * "b/docs", and an empty folder gives "b/". The iterator gets this manager for its later
	 * listing calls, so the timing covers only its creation.
	 */
	@Override
	public final FolderIterator<FileAttribute> listFolder(String sParent, boolean leavesOnly, boolean recursive)
	{
		String sDir = sParent;
		if (infoEnabled) System.out.println("[" + this.getClass().getSimpleName() + ".list] " + sDir);

		long count = performEnabled ? System.nanoTime() : 0L;

		String bucket = getBucketName();
		logDebug("list", "Listing of path: \"" + sDir + "\"");

		String folder = existsFile(sDir);
		RestCloudFolderIterator iter = RestCloudFolderIterator.create(bucket + "/" + folder, false, false, leavesOnly, recursive);
		iter.setCloudManager(this);

		if (performEnabled)
		{
			count = System.nanoTime() - count;
			System.out.println("[" + this.getClass().getSimpleName() + ".list] takes " + count / 1000000L + "ms to complete.");
		}
		return iter;
	}

}
