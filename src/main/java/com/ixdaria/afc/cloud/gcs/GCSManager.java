/*
 * Presents one Google Cloud Storage bucket, named by the access info's top dir, as a file system
 * through the CloudManager API, with every path stored as an object key. The constructor builds
 * Jets3t proxy properties and logs in. Most operations then call getBucketName, which finds or
 * creates the bucket on first use, and validatePath, which turns a parent and name into a key. A
 * folder is an empty key ending "_$folder$", or is inferred from keys under "path/", and a bounded
 * cache of FileAttribute entries keyed by path is filled by mkdirs, checkFileType, renameTo and
 * getAttribute. Reads and writes each run on their own thread, joined to the caller by a
 * BlockBuffer, with at most 10 of each kind tracked; clearService waits for these lists to empty
 * before shutting the service down.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudFatalException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FilePathValidator;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.GcsAccessInfo;
import com.ixdaria.afc.cloud.GcsLocation;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LoginFailedException;
import com.ixdaria.afc.cloud.ProgressInputStream;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.GSBucket;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;
import lombok.SneakyThrows;

/**
 * Holds a single service connection and a single bucket per instance; the task lists double as
 * locks, so a caller opening a stream and clearService cannot touch the same list at the same
 * time.
 */
public class GCSManager extends CloudManager
{
	/**
	 * Taken from the access info's top dir, so the top level of every path is the bucket rather
	 * than a key prefix.
	 */
	private String bucketName;
    /**
     * Null until login succeeds and again after clearService; methods that call it assume a live
     * login.
     */
    private GCSService service;
	private boolean loggedIn;
	/**
	 * Stays null until assureBucketExists first succeeds; after that it short-circuits every later
	 * bucket check.
	 */
	private GCSBucket bucket;
	/**
	 * Region used only when the bucket has to be created; null falls back to "US" there.
	 */
	private String location;
	private GcsAccessInfo accessInfo;
	/**
	 * Null when building the properties failed, in which case login uses the constructor without
	 * properties.
	 */
	private Jets3tProperties jets3tProperties;
    /**
     * Upload jobs still tracked; openOutputStream caps the list at 10 and clearService waits for
     * it to drain.
     */
    private List<UploadFileJob> uploadTasks;
    /**
     * Download jobs still tracked; openInputStream2 caps the list at 10 and clearService waits for
     * it to drain.
     */
    private List<DownloadFileJob> downloadTasks;
    /**
     * Waited on by clearService in the same way as the other two lists.
     */
    private List<DeleteFileJob> deleteTasks;
    /**
     * Set to null by shutdown2, which uses that null to tell a second shutdown call to return at
     * once.
     */
    private Cache cache;
    private FilePathValidator pathResolver;
    
    public GCSManager(
    	GcsAccessInfo accessInfo, File logDir, ConcurrencyManager cm,
        CloudEventSource eventSource, BandwidthThrottle bt)
    {
        super(logDir, cm, eventSource, bt);
        this.accessInfo = accessInfo;
        this.bucketName = accessInfo.getTopDir();
        this.location = accessInfo.getLocation();
        this.cache = new BoundedCache(16384);
        this.service = null;
        this.bucket = null;
        this.loggedIn = false;
        this.uploadTasks = new LinkedList<UploadFileJob>();
        this.downloadTasks = new LinkedList<DownloadFileJob>();
        this.deleteTasks = new LinkedList<DeleteFileJob>();

        // Path validator whose isRooted answers false and getTopDir answers null; the top dir
        // already serves as the bucket name at construction.
        this.pathResolver = new FilePathValidator(this, GCSManager.class.getSimpleName())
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
        
    	try
    	{
    		// Loads from an empty byte stream under the name "jets3t.properties.gcs", so the
    		// stream contributes no settings; the proxy keys are then set or cleared below.
    		jets3tProperties = Jets3tProperties.getInstance(new ByteArrayInputStream(new byte[0]), "jets3t.properties.gcs");
    		
        	// With a proxy configured, autodetection is turned off and host and port are always
        	// set, while user and password are added only when a user is given and the domain only
        	// when one is given.
        	if (((GcsAccessInfo)getAccessInfo()).getProxyInfo() != null)
        	{
        		Properties p = new Properties();
        		
        		p.put("httpclient.proxy-autodetect", "false");
        		p.put("httpclient.proxy-host", ((GcsAccessInfo)getAccessInfo()).getProxyInfo().getHost());
        		p.put("httpclient.proxy-port", ((GcsAccessInfo)getAccessInfo()).getProxyInfo().getPort());

        		if (((GcsAccessInfo)getAccessInfo()).getProxyInfo().getUser() != null)
        		{
        			p.put("httpclient.proxy-user", ((GcsAccessInfo)getAccessInfo()).getProxyInfo().getUser());
        			p.put("httpclient.proxy-password", ((GcsAccessInfo)getAccessInfo()).getProxyInfo().getPassword());
        		}

        		if (((GcsAccessInfo)getAccessInfo()).getProxyInfo().getDomain() != null)
        		{
        			p.put("httpclient.proxy-domain", ((GcsAccessInfo)getAccessInfo()).getProxyInfo().getDomain());
        		}
        		
        		// Merges the proxy keys into the properties held under the same name that the
        		// instance was fetched with.
        		jets3tProperties.loadAndReplaceProperties(p, "jets3t.properties.gcs");
        	}
        	else
        	{
        		// Without a proxy, all six proxy keys are cleared so that no earlier proxy values
        		// held under this name reach the HTTP client.
        		jets3tProperties.clearProperty("httpclient.proxy-host");
        		jets3tProperties.clearProperty("httpclient.proxy-port");
        		jets3tProperties.clearProperty("httpclient.proxy-user");
        		jets3tProperties.clearProperty("httpclient.proxy-password");
        		jets3tProperties.clearProperty("httpclient.proxy-domain");
        		jets3tProperties.clearProperty("httpclient.proxy-autodetect");
        	}
        		
    	}
    	catch (IOException e)
    	{
    		// On a load failure the properties are dropped rather than left half set, and login
    		// then falls back to the plain constructor.
    		jets3tProperties = null;
    	}
        
        String sProjectId = ((GcsAccessInfo)getAccessInfo()).getProjectId();
        String sKeyFile = ((GcsAccessInfo)getAccessInfo()).getKeyFile();
        // Logs in during construction, so a login or connection failure escapes from the
        // constructor as LoginFailedException, ConnectFailedException or CloudFatalException.
        String sMsg = login(new GCSCredentials(sProjectId, sKeyFile));
        if (infoEnabled)
        {
            System.out.println(sMsg);
        }
    }

    /**
     * Creates a fresh service from the credentials. When a login is already in place, the old
     * service is first cleared, which waits for every tracked transfer to finish. SneakyThrows
     * lets the checked CloudException subclasses escape without a throws clause.
     */
    @SneakyThrows
    private String login(GCSCredentials creds)
    {
        if (infoEnabled)
        {
            System.out.println("[GCSManager.login]");
        }
        String sMsg = "";
        String sPrompt = "[GCSManager.login] Failed to access Google Cloud Storage";
        try
        {
            // Re-login path: clearService also resets loggedIn and the service field, so the
            // assignment after it only matters when the service was already null.
            if (loggedIn)
            {
            	if (this.service != null)
                	clearService();
            	this.service = null;
            }       
        	if (this.jets3tProperties == null)
        		this.service = new GCSService(creds);
        	else
        		this.service = new GCSService(creds, null, null, jets3tProperties);
            loggedIn = true;
            // getAccountOwner is a call to the server, so a credential problem shows up here as a
            // ServiceException rather than when the service object is built.
            sMsg = "Login successfully, Account ID: " + 
            	"\n" + service.getAccountOwner().getId();
        }
        catch (ServiceException se)
        {
            String sErrCode = se.getErrorCode();
            // Only these two error codes are treated as bad credentials; any other service error
            // counts as a connection failure, and any non-service exception counts as fatal.
            if ("SignatureDoesNotMatch".equals(sErrCode) || 
            	"InvalidAccessKeyId".equals(sErrCode))
            {
	            throw new LoginFailedException(accessInfo, se);
            }
            throw new ConnectFailedException(sPrompt, se);
        }
        catch (Exception nspe)
        {
            throw new CloudFatalException(sPrompt, nspe);
        }
        return sMsg;
    }

    /**
     * Drains the upload, download and delete lists in that order. For each one, under its lock, it
     * removes finished jobs and sleeps one second while any remain, and interrupts are swallowed,
     * so it returns only once every tracked job reports finished. New streams cannot be opened on
     * a list while its lock is held. Example: two running uploads that finish in about 2.5 seconds
     * make the first loop run three times.
     */
    private void clearService()
    {
        if (infoEnabled)
        {
            System.out.println("[GCSManager.clearService]");
        }
        synchronized(uploadTasks)
        {
            while (uploadTasks.size() > 0)
            {
                Iterator<UploadFileJob> itr = uploadTasks.iterator();
                UploadFileJob task;
                while (itr.hasNext())
                {
                    task = itr.next();
                    if (task.isFinished())
                    {
                        itr.remove();
                    }
                }
                if (uploadTasks.size() > 0)
                {
                    try
                    {
                        logDebug("GCSManager.clearService", "Waiting for upload thread to complete...");
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }                   
                }                
            }
        }
        synchronized(downloadTasks)
        {
            while (downloadTasks.size() > 0)
            {
                Iterator<DownloadFileJob> itr = downloadTasks.iterator();
                DownloadFileJob task;
                while (itr.hasNext())
                {
                    task = itr.next();
                    if (task.isFinished())
                    {
                        itr.remove();
                    }
                }
                if (downloadTasks.size() > 0)
                {
                    try
                    {
                        logDebug("GCSManager.clearService", "Waiting for download thread to complete...");
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }                   
                }                
            }        	
        }
        synchronized(deleteTasks)
        {
            while (deleteTasks.size() > 0)
            {
                Iterator<DeleteFileJob> itr = deleteTasks.iterator();
                DeleteFileJob task;
                while (itr.hasNext())
                {
                    task = itr.next();
                    if (task.isFinished())
                    {
                        itr.remove();
                    }
                }
                if (deleteTasks.size() > 0)
                {
                    try
                    {
                        logDebug("GCSManager.clearService", "Waiting for delete thread to complete...");
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }                   
                }                
            }        	
        }
        // The finally block resets loggedIn and service even when shutdown throws, so the manager
        // always ends logged out after this method.
        try
        {
            if (service != null)
            {
                logDebug("GCSManager.clearService", "Calling GCSService.shutdown()... ");
            	service.shutdown();
            }
        }
        catch (ServiceException se)
        {
            logServiceError("GCSManager.clearService", "shutdown", se);
            se.printStackTrace();
        }
        finally
        {
        	loggedIn = false;
        	service = null;
        }
    }

    @Override
    public final IAccessInfo getAccessInfo()
    {
        return accessInfo;
    }

    // Waits for all running transfer threads before shutting down the service
    @Override
    public final synchronized void shutdown2()
    {
        // A null cache means shutdown already ran. The order of steps is: the superclass shutdown,
        // then waiting for the transfers and closing the service, then emptying the cache.
        if (cache == null)
        {
            return;
        }
        super.shutdown2();
        clearService();
        cache.clear();
        cache = null;
    }
    
    /**
     * Finds the bucket by name, or creates it when getBucket returns null. A lookup error is
     * rethrown as a CloudException whose message is filled in from the cause when the service
     * exception has none. The bucket's location is then looked up for log text only, and a failed
     * location lookup is only logged. The result is cached in the bucket field, so only the first
     * call goes to the server.
     */
    @SneakyThrows
    private boolean assureBucketExists()
    {
        if (bucket != null)
        {
            return true;
        }
        if (infoEnabled)
        {
            System.out.println("[GCSManager.assureBucketExists]");
        }
        String bn = this.bucketName;
        try
        {
            bucket = (GCSBucket) service.getBucket(bn);
        }
        catch (ServiceException e)
        {
            logServiceErrorWithCause("GCSManager.assureBucketExists", "getBucket", e, "Bucket name:" + bn);
            // Builds a readable message when the service gave none. Example: a cause of class
            // java.net.SocketException with message "reset" produces the message
            // "java.net.SocketException:reset". A cause with a null message instead uses its own
            // cause's message, or fixed text.
            if(e.getErrorMessage() == null)
            {
            	Throwable t = e.getCause();
                if(t == null)
                {
                	throw new CloudException("GCSManager.assureBucketExists: Unknown exception from ServiceException without cause", e);
                }
                if(t.getMessage() == null)
                {
                	throw new CloudException("GCSManager.assureBucketExists: " + (t.getCause() != null?t.getCause().getMessage():"Unknown exception from ServiceException with cause of null message"), t);
                }
                else
                {
                	e.setErrorMessage(t.getClass().getName() + ":" + t.getMessage());
                }
            }
            throw new CloudException("GCSManager.assureBucketExists: " + e.getErrorMessage(), e);
        }
        if (bucket == null)
        {
            try
            {
                // The region falls back to "US" when the access info gave no location.
                bucket = (GCSBucket) service.createBucket(new GCSBucket(bn, this.location != null ? this.location : "US"));
            }
            catch (ServiceException e)
            {
                logServiceErrorWithCause("GCSManager.assureBucketExists", "createBucket", e, "Bucket name:" + bn);
                throw new CloudException("GCSManager.assureBucketExists: " + e.getErrorMessage(), e);
            }
        }
        else
        {
            logDebug("GCSManager.assureBucketExists", "Bucket exists already.");
        }
        if (bucket != null)
        {
            if (!bucket.isLocationKnown())
            {
                try
                {
                    String loc = service.getBucketLocation(bucket.getName());
                    // A null location from the server is recorded as GSBucket.LOCATION_DEFAULT, so
                    // isLocationKnown-based lookups are not repeated for this bucket object.
                    if (loc != null)
                    {
                        bucket.setLocation(loc);
                    }
                    else
                    {
                        bucket.setLocation(GSBucket.LOCATION_DEFAULT);
                    }
                    logDebug("GCSManager.assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " + getBucketLocation());
                }
                catch (ServiceException e)
                {
                    logServiceErrorWithCause("GCSManager.assureBucketExists", "getBucketLocation", e, "Bucket name:" + bn);
                }
            }
            else
            {
                logDebug("GCSManager.assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " + getBucketLocation());
            }
        }
        return bucket != null;
    }

    /**
     * Returns null only when no bucket could be obtained; lookup and creation errors surface as
     * CloudException instead. Callers pass the result straight to the service.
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
     * Used only in debug log text; gives null before the bucket is known.
     */
    private GcsLocation getBucketLocation()
    {
        if (bucket != null)
        {
        	return existsFile(bucket.getLocation());
        }
        return null;
    }

    /**
     * Converts a bucket location code through GcsLocation.fromCode; any exception, including one
     * from a null code, yields LOCATION_US.
     */
    private static GcsLocation existsFile(String sLocation)
    {
        try
        {
            return GcsLocation.fromCode(sLocation);
        }
        catch (Exception e)
        {
            // unknown location code, fall back to US
            return GcsLocation.LOCATION_US;
        }
    }

    /**
     * Exposes the shared attribute cache; the result is null after shutdown2.
     */
    protected final Cache getDelegate()
    {
        return this.cache;
    }

    /**
     * Opens an object for reading. It first requires isFile, which may call the server, so folders
     * and missing paths throw. Once fewer than 10 downloads are tracked, it starts a
     * DownloadFileJob thread in threadGroup, named by the key, that fills a BlockBuffer; the
     * caller reads from that buffer's input stream. Example: with 10 tracked and 3 finished,
     * pruning leaves 7, the wait loop exits, and the new job makes 8.
     */
    public final InputStream openInputStream2(String sParent, String sName) throws CloudException
    {
        long st = this.debugEnabled ? System.nanoTime() : 0L;
    	// Only files can be opened for reading
    	if(!isFile(sParent, sName))
    	{
    		String sMsg = " Target is not a file, sParent=" + sParent + ", sName=" + sName;
    		logDebug("GCSManager.getInputStream", sMsg);
    		throw new CloudException("GCSManager.getInputStream" + sMsg);
    	}
        String bn = getBucketName();
        String sTaskName = pathResolver.validatePath(sParent, sName);
        if (infoEnabled)
        {
            System.out.println("[GCSManager.getInputStream] " + sTaskName);
        }
        // validatePath may return null or an empty key; both are refused, because the empty key
        // stands for the bucket root.
        if(sTaskName == null)
        {
        	String sMsg = " null target file name";
        	logDebug("GCSManager.getInputStream", sMsg);
        	throw new CloudException("GCSManager.getInputStream" + sMsg);        	
        }
        else if("".equals(sTaskName))
        {
        	String sMsg = " empty target file name";
        	logDebug("GCSManager.getInputStream", sMsg);
        	throw new CloudException("GCSManager.getInputStream" + sMsg);    
        }
        BlockBuffer bb;
        DownloadFileJob task;
        synchronized(downloadTasks)
        {
            // wait until fewer than 10 downloads are running
            while (downloadTasks.size() >= 10)
            {
            	Iterator<DownloadFileJob> itr = downloadTasks.iterator();
            	while(itr.hasNext())
            	{
            		task = itr.next();
            		if (task.isFinished())
            		{
            			itr.remove();
            		}
            	}
            	if (downloadTasks.size() >= 10)
            	{
            		try
            		{
            			logDebug("GCSManager.getInputStream", "Waiting for available thread for Inputstream...");
            			Thread.sleep(1000);
            		} 
            		catch (InterruptedException e) 
            		{
            		}
            	}
            }
            
            bb = new BlockBuffer(true);       
            task = new DownloadFileJob(this, bn, sTaskName, bb);
            new Thread(threadGroup, task, sTaskName).start();
            // The job is added after its thread has started, while the lock is still held, so
            // clearService cannot miss it.
            downloadTasks.add(task);
            
        }
        
        // The timing covers only the setup and the thread start, not the download itself.
        if (this.debugEnabled)
        {
            long nd = System.nanoTime() - st;
            System.out.println("[GCSManager.getInputStream] takes " + nd / 1000000L + "ms to complete.");
        }
        
        // With encryption enabled, reads are throttled by ioConfig and buffered in 262144-byte
        // (256 KiB) chunks; otherwise the buffer stream is only wrapped for progress events.
        if (isEncryptionEnabled())
        {
            InputStream is = bb.getInputStream();
            ThrottledInputStream tis = new ThrottledInputStream(is, ioConfig);
            BufferedInputStream bis = new BufferedInputStream(tis, 262144); 
            return new ProgressInputStream(bis, eventManager);
        }
        else
        {
            InputStream is = bb.getInputStream();
            return new ProgressInputStream(is, eventManager);            
        }

    }

    /**
     * Opens an object for writing. There is no existence check, so writing to an existing key
     * replaces it once the upload runs. Bytes written to the returned stream go into a BlockBuffer
     * whose input side feeds an UploadFileJob thread as the object data, with progress reported
     * through eventManager.
     */
    @SneakyThrows
    public final OutputStream openOutputStream(String sParent, String sName)
    {
        long st = this.debugEnabled ? System.nanoTime() : 0L;
        String bn = getBucketName();
        String sTaskName = pathResolver.validatePath(sParent, sName);
        if (infoEnabled)
        {
            System.out.println("[GCSManager.getOutputStream] " + sTaskName);
        }
        if(sTaskName == null)
        {
        	String sMsg = " null target file name";
        	logDebug("GCSManager.getOutputStream", sMsg);
        	throw new CloudException("GCSManager.getOutputStream" + sMsg);        	
        }
        else if("".equals(sTaskName))
        {
        	String sMsg = " empty target file name";
        	logDebug("GCSManager.getOutputStream", sMsg);
        	throw new CloudException("GCSManager.getOutputStream" + sMsg);    
        }
        
        BlockBuffer bb;
        UploadFileJob task;
        synchronized(uploadTasks)
        {
            // wait until fewer than 10 uploads are running
            while (uploadTasks.size() >= 10)
            {
            	Iterator<UploadFileJob> itr = uploadTasks.iterator();
            	while(itr.hasNext())
            	{
            		task = itr.next();
            		if (task.isFinished())
            		{
            			itr.remove();
            		}
            	}
            	if (uploadTasks.size() >= 10)
            	{
            		try
            		{
            			logDebug("GCSManager.getOutputStream", "Waiting for available thread for Outputstream...");
            			Thread.sleep(1000);
            		} 
            		catch (InterruptedException e) 
            		{
            		}
            	}
            }
            bb = new BlockBuffer(true);
            GCSObject oi = new GCSObject(sTaskName);
            // Every upload is stored with the generic binary content type, whatever the file is.
            oi.setContentType("application/octet-stream");
            oi.setDataInputStream(new ProgressInputStream(bb.getInputStream(), eventManager));

            task = new UploadFileJob(this, bn, oi, bb);
            new Thread(threadGroup, task, sTaskName).start();
            uploadTasks.add(task);
            
        }
        
        if (this.debugEnabled)
        {
            long nd = System.nanoTime() - st;
            System.out.println("[GCSManager.getOutputStream] takes " + nd / 1000000L + "ms to complete.");
        }
        // Throttling through ioConfig and 256 KiB buffering apply only when encryption is enabled;
        // otherwise the caller writes straight into the BlockBuffer.
        if (isEncryptionEnabled())
        {
            return new BufferedOutputStream(new ThrottledOutputStream(bb, ioConfig), 262144);
        }
        else
        {
            return bb;
        }
    }

    /**
     * Creates a folder by writing an empty "<path>_$folder$" marker object
     * and caching the path as a directory. An empty path counts as the root and returns true
     * without a server call; a null path throws.
     */
    @SneakyThrows
    public final synchronized boolean mkdirs(String sPath)
    {
        if (this.infoEnabled)
        {
            System.out.println("[GCSManager.mkdirs] " + sPath);
        }
        long st = this.debugEnabled ? System.nanoTime() : 0L;
        // The bucket is ensured before the null check, so a null path still triggers the bucket
        // lookup before it throws.
        String bn = getBucketName();
        if (sPath == null)
        {
            throw new CloudException("mkdirs(): directory name cannot be null");
        }
        if ("".equals(sPath))
        {
            return true;
        }
        String sTargetPath = sPath;
        // The marker key is built from sPath as given, without validatePath. Example: "docs/a"
        // becomes the key "docs/a_$folder$".
        GCSObject oi = new GCSObject(sTargetPath + "_$folder$");
        try
        {
            service.putObject(bn, oi);  
            // The entry uses type index 0, the index this file uses for folders, with zero time
            // and size, so a later exists or isDirectory call on the path is served from the
            // cache.
            FileAttribute fa = new FileAttribute(FileUtil.getFileName(sTargetPath), FileType.fromIndex(0), 0L, 0L, 0);
			GCSFileAttribute oiFa = new GCSFileAttribute(sTargetPath, fa);
			cache.put(sTargetPath, oiFa);
        }
        catch (ServiceException e)
        {
            logServiceErrorWithCause("GCSManager.mkdirs", "putObject", e, "Directory name:" + oi.getName());
            throw new CloudException("GCSManager.mkdirs: failed to create folder " + sPath + " (" + e.getErrorMessage() + ")", e);
        }
        finally
        {
            if (this.debugEnabled)
            {
                long nd = System.nanoTime() - st;
                System.out.println("[GCSManager.mkdirs] takes " + nd / 1000000L + "ms to complete.");
            }
        }
        return true;
    }

    /**
     * Type 0 asks only whether the path exists, as a file or a folder.
     */
    public final boolean exists(String sParent, String sName)
    {
        return checkFileType(sParent, sName, 0);
    }

    /**
     * Resolves the path and answers for nType 0 (exists), 1 (isFile) or 2 (isDirectory); any other
     * value throws. A cache hit decides at once. Otherwise the method checks three things in turn:
     * the object at the key, the "_$folder$" marker and, when both are missing, a listing of the
     * "path/" prefix. A 404, NoSuchKey or NoSuchBucket means not found, AccessDenied counts as
     * found, and any other service error becomes a CloudException.
     */
    @SneakyThrows
    private boolean checkFileType(String sParent, String sName, int nType)
    {
        long st = (this.debugEnabled) && (nType == 0) ? System.nanoTime() : 0L;
        if ((nType != 0) && (nType != 2) && (nType != 1))
        {
            String sMsg = " Unknown file type checking of " + nType;
            logDebug("GCSManager.exists", sMsg);
            throw new CloudException("GCSManager.exists" + sMsg);
        }
        String bn = getBucketName();
        String sTargetPath = this.pathResolver.validatePath(sParent, sName);
        if (this.infoEnabled)
        {
            switch (nType)
            {
            case 0:
                System.out.println("[GCSManager.exists] " + sTargetPath);
                break;
            case 1:
                System.out.println("[GCSManager.isFile] " + sTargetPath);
                break;
            case 2:
                System.out.println("[GCSManager.isDir] " + sTargetPath);
            }
        }
        if(sTargetPath == null)
        {
        	String sMsg = " null file name.";
        	logDebug("GCSManager.exists", sMsg);
        	throw new CloudException("GCSManager.exists" + sMsg);
        }
        else if("".equals(sTargetPath))
        {
        	// The empty key is the bucket root: it exists and is a folder, never a file.
        	if(nType == 0)
        	{ 
        		return true; // remote root always exists...
        	}
        	else if(nType == 2)
        	{
        		return true; // remote root always a folder...        		
        	}
        	else
    		{ 
        		return false; // remote root cannot be file...
    		}
        }
        boolean result = false;
        boolean folderExistBug = false;
        try
        {
            // A cached entry proves the path exists; its type decides whether the path counts as a
            // folder.
            FileAttribute oiFa = (FileAttribute) this.cache.get(sTargetPath);
			if (oiFa != null)
            {
                result = true;
                if (oiFa.getFileSystemObjectType().equals(FileType.DIRECTORY))
                {
                    folderExistBug = true;
                }
            }
            else
            {
                try
                {
                    GCSObject oi = this.service.fetchObjectDetails(bn, sTargetPath);
                    if (oi != null)
                    {
                        result = true;
                        // The modified time prefers the "Last-Modified-Ixdaria" metadata, read as
                        // epoch milliseconds, over the server's last-modified date. The attribute
                        // is cached as a file, with type index 1.
                        String sModifiedTime = (String)oi.getMetadata("Last-Modified-Ixdaria");
                        FileAttribute fa = new FileAttribute(sName, FileType.fromIndex(1), sModifiedTime != null? Long.parseLong(sModifiedTime): oi.getLastModifiedDate().getTime(), oi.getContentLength(), 0);
                        
                        GCSFileAttribute oiFa2 = new GCSFileAttribute(sTargetPath, fa);
                        this.cache.put(sTargetPath, oiFa2);
                    }
                }
                catch (ServiceException e1)
                {
					if (404 != e1.getResponseCode() && 
						!"NoSuchKey".equals(e1.getErrorCode()) && 
						!"NoSuchBucket".equals(e1.getErrorCode()))
					{
						if (!"AccessDenied".equals(e1.getErrorCode()))
						{
							throw e1;
						}
						else
						{
							// access denied is treated as existing
							result = true;
						}
					}                	
                }
				try
                {
                    // Check if it is a folder
					GCSObject oi = this.service.fetchObjectDetails(bn, sTargetPath + "_$folder$");
                    if (oi != null)
                    {
                        result = true;
                        folderExistBug = true;
                        String sModifiedTime = (String)oi.getMetadata("Last-Modified-Ixdaria");
                        FileAttribute fa = new FileAttribute(sName, FileType.fromIndex(0), 0, 0, 0);
        				GCSFileAttribute fa2 = new GCSFileAttribute(sTargetPath, fa);
        				this.cache.put(sTargetPath, fa2);
                    }
                }
                catch (ServiceException e1)
                {
					if (404 != e1.getResponseCode() && 
						!"NoSuchKey".equals(e1.getErrorCode()) && 
						!"NoSuchBucket".equals(e1.getErrorCode()))
					{
						if (!"AccessDenied".equals(e1.getErrorCode()))
						{
							throw e1;
						}
						else
						{
							// access denied is treated as existing
							result = true;
						}
					}                	
                }
                
                // Example: no "docs" object and no "docs_$folder$" marker, but a key "docs/a.txt".
                // The listing finds it, so exists and isDirectory answer true and isFile answers
                // false. No cache entry is written for this case.
                if (!result)
                {
                    // A folder may exist only as a prefix of other objects
                    try
                    {
                        StorageObject[] resultObjs = null; 
                        if(!result){
	                        if ((resultObjs = service.listObjectsChunked(bn, sTargetPath + "/", null, 1024L, null)
	                                .getObjects()).length > 0)
	                        {
	                            result = true;
	                            folderExistBug = true;
	                            FileAttribute fa = new FileAttribute(sName, FileType.fromIndex(0), 0, 0, 0);
	            				GCSFileAttribute fa2 = new GCSFileAttribute(sTargetPath, fa);
	                        }
                        }
                    }
                    catch (ServiceException e1)
                    {
                        // Listing errors are only logged, so the result stays false rather than
                        // throwing.
                        logServiceErrorWithCause("GCSManager.exists", "listObjectsChunked", e1, "Target:" + sTargetPath);
                        e1.printStackTrace();
                    }
                }
            }

            // Type 1 is true only for something found that is not a folder, and type 2 follows the
            // folder flag alone. Example: an AccessDenied answer on both lookups gives true for
            // exists and isFile, and false for isDirectory.
            switch (nType)
            {
            case 1:
                result &= !folderExistBug;
                break;
            case 2:
                result = folderExistBug;
                break;
            }

            boolean bool1 = result;return bool1;
        }
        catch (ServiceException e)
        {
            logServiceErrorWithCause("GCSManager.exists", "isObjectInBucket", e, "Target:" + sTargetPath);
            throw new CloudException("GCSManager.exists: " + e.getErrorMessage(), e);
        }
        finally
        {
            // Only the exists path times itself here; isFile and isDirectory time the whole call
            // in their own wrappers.
            if ((this.debugEnabled) && (nType == 0))
            {
                long nd = System.nanoTime() - st;
                System.out.println("[GCSManager.exists] takes " + nd / 1000000L + "ms to complete.");
            }
        }
    }
    
    /**
     * Answers true only for an existing non-folder key; see checkFileType for how markers and
     * prefixes decide.
     */
    public final boolean isFile(String sParent, String sName)
    {
        long st = this.debugEnabled ? System.nanoTime() : 0L;
        try
        {
            return checkFileType(sParent, sName, 1);
        }
        finally
        {
            if (this.debugEnabled)
            {
                long nd = System.nanoTime() - st;
                System.out.println("[GCSManager.isFile] takes " + nd / 1000000L + "ms to complete.");
            }
        }
    }

    /**
     * True for a cached folder entry, a "_$folder$" marker, or any key under "path/".
     */
    public final boolean isDirectory(String sParent, String sName)
    {
        long st = this.debugEnabled ? System.nanoTime() : 0L;
        try
        {
            return checkFileType(sParent, sName, 2);
        }
        finally
        {
            if (this.debugEnabled)
            {
                long nd = System.nanoTime() - st;
                System.out.println("[GCSManager.isDir] takes " + nd / 1000000L + "ms to complete.");
            }
        }
    }
    
    /**
     * Moves an object within the bucket. Folders are moved only when empty, by moving their
     * "_$folder$" marker, and a non-empty folder returns false. An empty new name keeps the old
     * name. An existing destination throws.
     */
    @SneakyThrows
    public final boolean renameTo(String sOldParent, String sOldName, String sNewParent, String sNewName)
    {
        if (this.infoEnabled)
        {
            System.out.println("[GCSManager.renameTo] from "+resolvePath(sOldParent, sOldName)+" to "+resolvePath(sNewParent, sNewName));
        }
        // Renaming is done by moving the object within the bucket
        long st = this.debugEnabled ? System.nanoTime() : 0L;
        String bn = getBucketName();
        // The source attribute may come from the cache; a null result means the source is missing
        // and the rename throws.
        FileAttribute oiFa = getFileAttribute3(sOldParent, sOldName);
        if (oiFa == null)
        {
            throw new CloudException("renameTo(): source file or directory not exists [" + sOldParent + "/" + sOldName + "]");
        }
        // Example: renaming "a/x" into "b" with an empty new name moves it to "b/x".
        if (sNewName == null || "".equals(sNewName))
        {
            sNewName = sOldName;
        }
        // The destination check goes through exists, so a cached entry or a key under "dest/" also
        // counts as taken.
        if (exists(sNewParent, sNewName))
        {
            throw new CloudException("renameTo(): destination file or directory already exists ["
                    + sNewParent + "/" + sNewName + "]");
        }
        if (oiFa.getFileSystemObjectType().isDirectory())
        {
            // Only empty folders move. Any key under "old/" returns false before anything changes;
            // otherwise both names get the marker suffix, so only the marker object is moved.
            // Example: "a/d" becomes the source key "a/d_$folder$".
            String sdtTargetPath = resolvePath(sOldParent, sOldName);
            try
            {
                StorageObject[] resultObjs;
                if ((resultObjs = service.listObjectsChunked(bn, sdtTargetPath + "/", null, 1024L, null)
                        .getObjects()).length > 0)
                {
                    logDebug("GCSManager.renameTo", "Source path is a non-empty directory: " + sdtTargetPath);
                    return false;
                }
                else
                {
                    sOldName = sOldName + "_$folder$";
                    sNewName = sNewName + "_$folder$";
                }
            }
            catch (ServiceException e)
            {
                logServiceErrorWithCause("GCSManager.renameTo", "listObjectsChunked", e, "Source path: " + sdtTargetPath);
                throw new CloudException("GCSManager.renameTo: " + e.getErrorMessage(), e);
            }
        }
        String srcObjectName = resolvePath(sOldParent, sOldName);
        // Remove first slash in the path
        if (srcObjectName.substring(0, 1).equals("/"))
        {
        	srcObjectName = srcObjectName.substring(1, srcObjectName.length());
        }
        GCSObject destObject = null;
        try
        {
            // Joins the new parent and name with exactly one slash: "docs" and "y" give "docs/y",
            // "docs/" and "y" give "docs/y", and "" and "y" gives "y".
            if (sNewParent.length() != 0)
            {
                if (!sNewParent.endsWith("/"))
                {
                    sNewParent = sNewParent + "/";
                }
            }
            String newObjectName = sNewParent + sNewName;
            destObject = new GCSObject(newObjectName);
            this.service.moveObject(this.bucketName, srcObjectName, this.bucketName, destObject, false);
            if (oiFa.getFileSystemObjectType().isDirectory())
            {
            	// For folders the cache is keyed by the path without the marker suffix, so the
            	// suffix is stripped from both the old and the new key before the old entry is
            	// removed and a folder entry is added.
            	String fakeFolderName = null;
            	if (srcObjectName.endsWith("_$folder$"))
            	{
            		fakeFolderName = srcObjectName.substring(0, srcObjectName.length() - "_$folder$".length());
            	}
            	else
            	{
            		fakeFolderName = srcObjectName;
            	}
            	
            	this.cache.remove(fakeFolderName);
                
            	if (newObjectName.endsWith("_$folder$"))
            	{
            		fakeFolderName = newObjectName.substring(0, newObjectName.length() - "_$folder$".length());
            	}
            	else
            	{
            		fakeFolderName = newObjectName;
            	}
                FileAttribute fileAttrFake = new FileAttribute(FileUtil.getFileName(fakeFolderName), FileType.fromIndex(0), 0, 0, 0);
				GCSFileAttribute oiFaFake = new GCSFileAttribute(fakeFolderName, fileAttrFake);
                this.cache.put(fakeFolderName, oiFaFake);
            }
            else
            {
				String sTgtRelativePath = resolvePath(sNewParent, sNewName);
				// Reuses the source attribute fetched above for the new name and drops the old
				// cache entry.
				this.cache.remove(srcObjectName);
				FileAttribute fileAttrFake = new FileAttribute(FileUtil.getFileName(sTgtRelativePath), oiFa);

				GCSFileAttribute oiFaFake = new GCSFileAttribute(sTgtRelativePath, fileAttrFake);
                this.cache.put(sTgtRelativePath, oiFaFake);
            }
        }
		catch (ServiceException e)
		{
			logServiceErrorWithCause("GCSManager.renameTo", "moveObject", e, "From:" + srcObjectName + ", To:" + destObject.getName());
			throw new CloudException("GCSManager.renameTo: " + e.getErrorMessage(), e);
		}
        finally
        {
            if (this.debugEnabled)
            {
                long nd = System.nanoTime() - st;
                System.out.println("[GCSManager.renameTo] takes " + nd / 1000000L + "ms to complete.");
            }
        }
        return true;
    }

    /**
     * Deletes the path. A file is deleted directly; a folder is deleted
     * through its "_$folder$" marker only, since isFile answers for files only. The root
     * and "/" are refused. A 404 during the delete is logged and returns false.
     */
    @SneakyThrows
    public final boolean deleteFile(String sParent, String sName)
    {
        long st = this.debugEnabled ? System.nanoTime() : 0L;
        String bn = getBucketName();
        String sTargetPath = this.pathResolver.validatePath(sParent, sName);
        if (this.infoEnabled)
        {
            System.out.println("[GCSManager.delete] " + sTargetPath);
        }
        if(sTargetPath == null)
        {
        	String sMsg = " null file name";
        	logDebug("GCSManager.delete", sMsg);
        	throw new CloudException("GCSManager.delete" + sMsg);        	
        }
        else if("".equals(sTargetPath) || "/".equals(sTargetPath))
        {
        	String sMsg = " empty source file name, " + sName;
        	logDebug("GCSManager.delete", sMsg);
        	throw new CloudException("GCSManager.delete" + sMsg);    
        }
        String srcRelativePath = sTargetPath;
        try
        {
            // exists and isFile may each answer from the cache or make their own server calls
            // before the delete itself.
            if (exists(sParent, sName))
            {
            	this.eventManager.fireFileError(sTargetPath);
            	// files are deleted directly, folders through their marker object
            	if(isFile(sParent, sName))
            	{
            		service.deleteObject(bn, sTargetPath);
            	}
	            else
	            {
	            	service.deleteObject(bn, new StringBuffer(sTargetPath).append("_$folder$").toString());
	            }
            	// The cache entry is removed under the validated path, which for a folder is the
            	// path without the marker suffix.
            	this.cache.remove(srcRelativePath);
            	return true;
            }
            else
            {
                logDebug("GCSManager.delete", new StringBuilder().append("target path does not exists [").append(sTargetPath).append("]").toString());
            }
        }
        catch (ServiceException e)
        {
            // A 404 from any call in the try block is logged and the method returns false; any
            // other error fires a skip event and throws.
            if(e.getResponseCode() == 404)
            {
                logDebug("GCSManager.delete", new StringBuilder().append("target path does not exists [").append(sTargetPath).append("]").toString());
            }
            else
            {
            	this.eventManager.fireFileSkip(sTargetPath);
                logServiceErrorWithCause("GCSManager.delete", "deleteObject", e, "Target:" + sTargetPath);
                throw new CloudException("GCSManager.delete: " + e.getErrorMessage(), e);
            }
        }
        finally
        {
            if (this.debugEnabled)
            {
                long nd = System.nanoTime() - st;
                System.out.println("[GCSManager.delete] takes " + nd / 1000000L + "ms to complete.");
            }
        }
        // Reached when the target was missing or came back 404; a successful delete returns true
        // inside the try block.
        return false;
    }

    public final long lastModified(String sParent, String sName) throws CloudException
    {
        if (this.infoEnabled)
        {
            System.out.println("[GCSManager.lastModified] " + resolvePath(sParent,sName));
        }
        long st = this.debugEnabled ? System.nanoTime() : 0L;
		try
		{
			// A missing path yields 0 rather than an exception.
			FileAttribute oiFa = getFileAttribute3(sParent, sName);
		
			if (oiFa == null)
			{
				return 0;
			}

			return oiFa.getLastModified();
		}
		finally
		{
			if (this.debugEnabled)
			{
				long nd = System.nanoTime() - st;
				System.out.println("[GCSManager.lastModified] takes " + nd / 1000000L + "ms to complete.");
			}
		}
    }

    @SneakyThrows
    public final void setModifiedTime(String sParent, String sName, long lastModified)
    {
        if (this.infoEnabled)
        {
            System.out.println("[GCSManager.setLastModified] " + resolvePath(sParent,sName));
        }
        long st = this.debugEnabled ? System.nanoTime() : 0L;
        String bn = getBucketName();
        // Only a null key is refused here; an empty key goes on to the server lookup.
        String sTargetEncPath = this.pathResolver.validatePath(sParent, sName);
        if(sTargetEncPath == null)
        {
        	throw new CloudException("setLastModified(): null file name");
        }
        try
        {
        	// Reads the object's current details, sets the new modified time in milliseconds and
        	// writes the metadata back. A null lookup result changes nothing, and the cached
        	// attribute for the path is left as it was.
        	GCSObject oi = this.service.fetchObjectDetails(bn, sTargetEncPath);
            if (oi != null)
            {
        		oi.setLastModifiedMillis(lastModified);
        		service.updateObjectMetadata(bn, oi);
        		logDebug("GCSManager.setLastModified", "object name [" + oi.getName() + "] updateObjectMetadata() success.");
            }
        }
        catch (ServiceException e)
        {
            logServiceErrorWithCause("GCSManager.setLastModified", "getObjectDetails", e, "Target:" + sTargetEncPath);
            throw new CloudException("GCSManager.setLastModified: " + e.getErrorMessage(), e);
        }        
        finally
        {
            if (this.debugEnabled)
            {
                long nd = System.nanoTime() - st;
                System.out.println("[GCSManager.setLastModified] takes " + nd / 1000000L + "ms to complete.");
            }
        }
    }

    @Override
    @SneakyThrows
    protected final FileAttribute getAttribute(
    	String sParent, String sName, FileType fsot, 
        boolean checkGzip, boolean checkEncrypt)
    {
        // Gzip name check is done before contacting the server
        try
        {
        	// For a file with checkGzip, parseZipName supplies the attribute without any server
        	// call. If it throws a CloudException, an error event is fired and the server lookup
        	// below runs instead.
        	if (checkGzip && fsot == FileType.FILE)
        	{
        		return parseZipName(sName);
        	}
        }
        catch (CloudException e)
        {
            String sTmp = new StringBuilder("[GCSManager.getFileAttribute] Failed to parseZipName, ").append(sName)
                   .append(", in ").append(sParent).append(". Treating it file as not gzipped ...").toString();
            eventManager.fireErrorEvent(sTmp);
        }

        String sTargetEncPath;        
        long st = debugEnabled ? System.nanoTime() : 0;
        String bn = getBucketName();
        sTargetEncPath = pathResolver.validatePath(sParent, sName);
        if (infoEnabled)
        {
            System.out.println("[GCSManager.getFileAttribute] " + sTargetEncPath);
        }
        if (sTargetEncPath == null)
        {
        	String sMsg = " null file name";
        	logDebug("GCSManager.getFileAttribute", sMsg);
        	throw new CloudException("GCSManager.getFileAttribute" + sMsg);
        }
        
        FileAttribute fa = null;
        try
        {
        	GCSObject oi;
            // A key ending "_$folder$" is typed as a folder (index 0); any other key is typed as a
            // file (index 1), using the server's modified time and length.
            if ((oi = service.fetchObjectDetails(bn, sTargetEncPath)) != null)
            {
                String oiName = oi.getName();
                if (oiName.endsWith("_$folder$"))
                {
                	oiName = oiName.substring(0, oiName.length() - 9);
                }

                fa = new FileAttribute(sName, oi.getName().endsWith("_$folder$") ? 
            		FileType.fromIndex(0) : FileType.fromIndex(1), 
            		oi.getLastModifiedMillis(), oi.getContentLength(), 0);
                fa = new GCSFileAttribute(sTargetEncPath, fa);
            }
        }
        catch (ServiceException e)
        {
        	ServiceException e1 = e;
			// A 404 on the first lookup falls back to the marker and prefix checks; any other
			// error is thrown.
			if (404 == e.getResponseCode())
			{
				try
				{
					GCSObject oi2;
					// Second lookup, at the marker key; a hit gives a folder attribute carrying
					// the marker's time and length.
					if ((oi2 = service.fetchObjectDetails(bn, sTargetEncPath + "_$folder$")) != null)
					{
						String oiName2 = oi2.getName();
						if (oiName2.endsWith("_$folder$"))
						{
							oiName2 = oiName2.substring(0, oiName2.length() - 9);
						}

						fa = new FileAttribute(sName, FileType.fromIndex(0), oi2.getLastModifiedMillis(), oi2.getContentLength(), 0);
						fa = new GCSFileAttribute(sTargetEncPath, fa);
					}
				}
				catch (ServiceException e2)
				{
					logServiceErrorWithCause("GCSManager.getFileAttribute", "getObjectDetails", e2, "Target:" + sTargetEncPath);
					// A second 404 falls back to listing the "path/" prefix, where any key found
					// means a folder with zero time and size. A non-404 error here reports the
					// first lookup's exception instead.
					if (404 == e2.getResponseCode())
					{
						try
						{
							StorageObject[] resultObjs;
							if ((resultObjs = service.listObjectsChunked(bn, sTargetEncPath + "/", null, 1024L, null).getObjects()).length > 0)
							{
								fa = new FileAttribute(sName, FileType.fromIndex(0), 0, 0, 0);
								fa = new GCSFileAttribute(sTargetEncPath, fa);
							}
						}
						catch (ServiceException e3)
						{
							logServiceErrorWithCause("GCSManager.getFileAttribute", "listObjectsChunked", e3, sTargetEncPath + "/");
							throw new CloudException("GCSManager.getFileAttribute: " + e3.getErrorMessage(), e3);
						}
					}
					else
					{
						throw new CloudException("GCSManager.getFileAttribute: " + e1.getErrorMessage(), e1);
					}
				}
			}
			else
			{
				logServiceErrorWithCause("GCSManager.getFileAttribute", "getObjectDetails", e, "Target:" + sTargetEncPath);
				throw new CloudException("GCSManager.getFileAttribute: " + e.getErrorMessage(), e);
			}
        }
		finally
        {
            if (debugEnabled)
            {
                long nd = System.nanoTime() - st;
                System.out.println("[GCSManager.getFileAttribute] takes " + nd / 1000000L + "ms to complete.");
            }
        }
        // Only attributes actually found are cached; a path missing in all three checks returns
        // null.
        if (fa != null)
        {
            cache.put(sTargetEncPath, fa);
        }
        return fa;
    }

    @Override
    public final FolderIterator<FileAttribute> listFolder(
    		String sDirPath, boolean bGetFiles, boolean bCheckGzip)
    {
        if (infoEnabled)
        {
            System.out.println("[GCSManager.list] " + sDirPath);
        }
        long st = debugEnabled ? System.nanoTime() : 0;
        String bn = getBucketName();
        // The iterator is built from the bucket name and the folder path joined by a slash.
        // Example: bucket "b" and folder "x/y" give "b/x/y".
        GCSFolderIterator cursor = GCSFolderIterator.create(bn + '/' + sDirPath, false, false,  bGetFiles, bCheckGzip);
        // Bind the iterator to this manager
        cursor.setCloudManager(this);
        // The timing covers only creating the iterator; the listing itself happens later as the
        // iterator is used.
        if (debugEnabled)
        {
            long nd = System.nanoTime() - st;
            System.out.println("[GCSManager.list] takes " + nd / 1000000L + "ms to complete.");
        }
        return cursor;
    }
    
    /**
     * Returns the current service object, which is null before login and after clearService.
     */
    public final GCSService createConcurrencyManager()
    {        
    	return this.service;
    }

    /**
     * Lists the buckets visible to the logged-in account through the current service.
     */
    @Override
	public final StorageBucket[] getStorageBuckets()
    {
    	return this.service.listBuckets();
    }

}
