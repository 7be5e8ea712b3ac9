/*
 * Maps a file and folder interface onto one Azure blob container. The constructor parses the
 * account name and key into a storage account, opens the container named by the access info's top
 * directory and creates it if missing, so every other call relies on blobClient and container
 * being set. Folders exist as "/"-delimited name prefixes and as zero-length "_$folder$" marker
 * blobs: mkdirs writes the markers, and deleteFile and renameTo remove or replace them.
 * getAttribute finds one entry by listing its parent with a name prefix and stores what it finds
 * in a bounded cache keyed by resolved path. checkFileType, behind exists, isFile and isDirectory,
 * reads that cache before falling back to getFileAttribute3, and the rename and delete paths keep
 * the cache in step with each change.
 */
package com.ixdaria.afc.cloud.azure;

import lombok.SneakyThrows;
import com.ixdaria.afc.cloud.AzureAccessInfo;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.CreateBucketFailedException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FilePathValidator;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.ProgressOutputStream;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.ThrottledInputStream;
import com.ixdaria.afc.io.ThrottledOutputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.Cache;
import com.alrero.backup.SystemInfo;
import com.microsoft.windowsazure.services.blob.client.BlobInputStream;
import com.microsoft.windowsazure.services.blob.client.BlobOutputStream;
import com.microsoft.windowsazure.services.blob.client.BlobProperties;
import com.microsoft.windowsazure.services.blob.client.BlobRequestOptions;
import com.microsoft.windowsazure.services.blob.client.CloudBlob;
import com.microsoft.windowsazure.services.blob.client.CloudBlobClient;
import com.microsoft.windowsazure.services.blob.client.CloudBlobContainer;
import com.microsoft.windowsazure.services.blob.client.CloudBlobDirectory;
import com.microsoft.windowsazure.services.blob.client.CloudBlockBlob;
import com.microsoft.windowsazure.services.blob.client.ListBlobItem;
import com.microsoft.windowsazure.services.core.storage.AccessCondition;
import com.microsoft.windowsazure.services.core.storage.CloudStorageAccount;
import com.microsoft.windowsazure.services.core.storage.OperationContext;
import com.microsoft.windowsazure.services.core.storage.StorageException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Iterator;

public class AzureManager
    extends CloudManager
{
  /**
   * Comes from the access info's getTopDir and is the only container this manager ever touches.
   */
  private String containerName;
  private CloudBlobClient blobClient;
  /**
   * Set once by assureBucketExists during construction and cleared by shutdown2; every access
   * method dereferences it without a check.
   */
  private CloudBlobContainer container;
  private String accountName;
  private String accountKey;
  private AzureAccessInfo config;
  private String accountId;
  /**
   * Maps a resolved path string to its FileAttribute. shutdown2 sets it to null, and that null
   * marks the manager as already shut down.
   */
  private Cache fileAttributeCache;
  /**
   * The empty condition, the options and the context are shared by every stream open and copy. The
   * empty condition puts no ETag or lease precondition on a request.
   */
  private AccessCondition accessCondition = AccessCondition.generateEmptyCondition();
  private BlobRequestOptions requestOptions = new BlobRequestOptions();
  private OperationContext operationContext = new OperationContext();
  /**
   * The anonymous validator answers isRooted false and getTopDir null on every call. Its
   * validatePath results are used unchanged as blob names and cache keys throughout this class.
   */
  private FilePathValidator pathResolver;

  /*
   * Constructors
   */
  public AzureManager(AzureAccessInfo accessInfo,
                      File tmpDir,
                      ConcurrencyManager concurrencyManager,
                      CloudEventSource eventSource,
                      BandwidthThrottle ioConfig)
    throws CloudException
  {
    // The superclass gets the temp dir, concurrency manager, event source and throttle first, so
    // fields such as infoEnabled and eventManager exist before the connection step uses them.
    super(tmpDir, concurrencyManager, eventSource, ioConfig);

    this.blobClient = null;

    this.config = accessInfo;
    this.containerName = accessInfo.getTopDir();
    this.accountName = accessInfo.getAccountName();
    this.accountKey = accessInfo.getAccountKey();
    this.accountId = null;
    // Created with a bound of 16384 entries, so heavy listing cannot grow it without limit.
    this.fileAttributeCache = new BoundedCache(16384);
    this.pathResolver = new FilePathValidator(this, AzureManager.class.getSimpleName())
    {
      @Override
      public final boolean isRooted(){
        return false;
      }

      @Override
      public final String getTopDir() {
        return null;
      }
    };

    // The connection is made inside the constructor, so a bad key or container name throws
    // CloudException and no manager is returned half-built.
    String createCMMsg = createConcurrencyManager();

    if (infoEnabled) System.out.println(createCMMsg);

    // Uses half the processor count, with a floor of one. For example, 8 processors give 4
    // parallel requests, and 1 processor gives 1 >> 1 = 0, which is raised to 1.
    this.requestOptions.setConcurrentRequestCount(Math.max(1, SystemInfo.getProcessorCount() >> 1));
    // Each storage request may run for 180000 ms, which is three minutes.
    this.requestOptions.setTimeoutIntervalInMs(180000);
    // The upload stores an MD5 of the content, and because validation stays enabled, downloads
    // check against it.
    this.requestOptions.setStoreBlobContentMD5(true);
    this.requestOptions.setDisableContentMD5Validation(false);

    this.operationContext.initialize();
  }
  /*
   * CloudManager Related methods
   */

  private String createConcurrencyManager()

    throws CloudException

  {

    // Holds the login message that the constructor prints when info output is on.
    String createCMMsg;

    try

    {

      final String proc = "[AzureManager.login]";

      final String name = this.accountName;

      final String key = this.accountKey;



      try

      {

        // Builds an HTTPS connection string from the account name and key, in the form
        // CloudStorageAccount.parse accepts.
        final String connectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + name + ";AccountKey=" + key + ";";

        final CloudStorageAccount storageAccount = CloudStorageAccount.parse(connectionString);

        // blobClient has to be set before assureBucketExists runs, because that method reads it to
        // get the container reference.
        blobClient = storageAccount.createCloudBlobClient();

        this.assureBucketExists();

        String account = storageAccount.getCredentials().getAccountName();

        if (debugEnabled) System.out.println("Account name: " + account);



        // The account id is read back from the parsed credentials, so it reflects what the SDK
        // accepted.
        this.accountId = account;

      }

      catch (CloudException e)

      {

        // A CloudException such as CreateBucketFailedException is rethrown unchanged so its
        // specific type reaches the caller. Every other failure, for example a malformed key that
        // parse rejects, becomes a ConnectFailedException.
        throw e;

      }

      catch (Exception e)

      {

        throw new ConnectFailedException(proc + " Failed to access Azure (create storage account)", e);

      }



      createCMMsg = "Login successfully, Account ID: " + "\n" + this.accountId;



    }

    finally

    {

    }

    return createCMMsg;

  }



  @Override
  public final synchronized void shutdown2()

  {

    // A second call finds the cache already null and returns at once, so shutdown work runs only
    // once.
    if (fileAttributeCache == null) return;



    // The superclass shuts down first. Then the container and client references are dropped, so
    // later access calls fail instead of reaching the service.
    super.shutdown2();



    this.container = null;

    this.blobClient = null;



    this.fileAttributeCache.clear();

    this.fileAttributeCache = null;

  }

  private boolean assureBucketExists()

    throws CloudException

  {

    // Once the container is held, later calls skip the network round trip.
    if (this.container != null) return true; // if it already exists, don't create again



    if (infoEnabled) System.out.println("[AzureManager.assureBucketExists]");





    final String proc = "[AzureManager.assureBucketExists]";



    try

    {

      // A container name that does not form a valid URI raises URISyntaxException here.
      // createIfNotExist then makes the container only when the service does not have it yet.
      this.container = this.blobClient.getContainerReference(this.containerName);

      container.createIfNotExist();

      return true;

    }

    catch (URISyntaxException e)

    {

      throw new CreateBucketFailedException(proc + " Failed to ready a bucket (possible problem with container name: " + this.containerName + ")", e);

    }

    catch (StorageException e)

    {

      throw new CreateBucketFailedException(proc + " Failed to ready a bucket (problem with getting container reference)", e);

    }

  }

  /*
   * Cache Related methods
   */
  protected final Cache getDelegate()
  {
    // Gives the superclass's cache logic the same cache this class fills. It returns null after
    // shutdown2.
    return this.fileAttributeCache;
  }
  /*
   * Access methods
   */

  @Override
  @SneakyThrows
  protected final FolderIterator<FileAttribute> listFolder(String dir, boolean hasZip, boolean encrypted)
  {
    final String methodName = "AzureManager.list";

    final String proc = "[" + methodName + "]";
    if (AzureManager.this.infoEnabled)
    {
      System.out.println(proc + " " + dir);
    }

    // Timing starts only when performance output is on, and the finally block prints the elapsed
    // milliseconds even when listing fails.
    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;
    Object folderIterator = null;
    String DELIMITER = "/";
    FilePathValidator pathValidator = pathResolver;

    String sPrefix = dir;

    // Normalises the prefix to end in "/". For example, "docs" becomes "docs/", while "" becomes
    // "/", which selects the whole-container listing below.
    if (!dir.endsWith(DELIMITER)) sPrefix = sPrefix + DELIMITER;



    try

    {

      Iterable<ListBlobItem> blobItems;

      if (sPrefix.equals(DELIMITER))

      {

        // The container root has no directory reference, so the container's own listing is used
        // for it.
        blobItems = container.listBlobs();

      }

      else

      {

        // A directory reference over the prefix lists only that level's blobs and sub-directories,
        // because the SDK's default listing is hierarchical.
        CloudBlobDirectory directory = container.getDirectoryReference(sPrefix);

        blobItems = directory.listBlobs();

      }



      // The iterator gets the caller's dir rather than the normalised prefix, along with the zip
      // and encryption flags that decide how entries are described.
      folderIterator = AzureFolderIterator.newInstance(dir, false, hasZip, encrypted, blobItems);



      ((AzureFolderIterator) folderIterator).setCloudManager(this);

    }

    catch (Exception e)

    {

      String msg = "failed to list path: " + dir;

      logDebug(methodName, msg);

      // Every listing failure is wrapped in CloudException. @SneakyThrows lets that checked
      // exception leave a method whose signature declares none.
      throw new CloudException(proc + " " + msg, e);

    }

    finally

    {

      if (AzureManager.this.performEnabled)

      {

        long duration = System.nanoTime() - startTime;

        System.out.println(proc + " takes " + duration / 1000000L + "ms to complete.");

      }

    }

    return (FolderIterator<FileAttribute>)folderIterator;

  }



  @Override
  protected final FileAttribute getAttribute(String dir, String name, FileType fileType, boolean hasZip, boolean isEncrypted)

    throws CloudException

  {

    // A zipped file's attribute is parsed from its name alone, with no storage call. If parsing
    // fails, an error event is fired and the lookup goes on below as a plain, unencrypted file.
    if (hasZip && fileType == FileType.FILE){

      try{

        return parseZipName(name);

      }catch(CloudException ce){

        String msg = "[AzureManager.getFileAttribute] Failed to parseZipName, " + name + ", in " + dir + ".Treating it file as not gzipped ...";

        this.eventManager.fireErrorEvent(msg);

        hasZip = false;

        isEncrypted = false;

      }

    }



    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;

    final String DELIMITER = "/";



    final String sPath = this.pathResolver.validatePath(dir, name);



    if (AzureManager.this.infoEnabled)

    {

      System.out.println("[AzureManager.getFileAttribute] " + sPath);

    }



    String sParent = FileUtil.getParentPath(sPath);

    String sName = FileUtil.getFileName(sPath);

    // A top-level path has no parent, and the empty string routes the lookup to the container
    // listing below.
    if(sParent==null) sParent = "";



    final String methodName = "AzureManager.getFileAttribute";

    final String proc = "[" + methodName + "] ";



    AzureFileAttribute ret = null;



    try

    {

      Iterable<ListBlobItem> blobItems;



      // Lists with sName as a name prefix. For example, parent "docs" and name "a" list under
      // "docs/" every blob and folder whose name starts with "a", such as "a", "ab" and "a/".
      if (sParent.equals("")) // check if its top directory (container)

      {

        blobItems = container.listBlobs(sName);

      }

      else

      {



        CloudBlobDirectory directory = container.getDirectoryReference(sParent + DELIMITER);

        blobItems = directory.listBlobs(sName);

      }



      ListBlobItem listBlobFileItem = null;

      boolean fIsFolder = false;

      Iterator<ListBlobItem> it = blobItems.iterator();



      while (it.hasNext())

      {

        ListBlobItem blobItem = (ListBlobItem) it.next();



        if (blobItem instanceof CloudBlob)

        {

          CloudBlob cloudBlob = (CloudBlob) blobItem;

          String blobFullName = cloudBlob.getName();



          // Only blobs whose full name ends in sName are kept, so a sibling like "a.txt.bak" is
          // dropped when looking for "a.txt". A second blob that also matches throws instead of
          // picking one.
          if (blobFullName.endsWith(sName))

          {

            if (listBlobFileItem != null)

            {

              String msg = "More than 1 item is located, last item: " + listBlobFileItem.getUri().getPath()

                + ", this item: " + blobItem.getUri().getPath();

              logDebug(methodName, msg);

              throw new CloudException(msg);

            }



            listBlobFileItem = blobItem;

          }

        }

        else if (blobItem instanceof CloudBlobDirectory)

        {

          // A folder counts only if its URI path ends in "/" + sName + "/", so "/docs/a/" matches
          // "a" while "/docs/ab/" does not. The first match ends the scan and replaces any blob
          // matched before it.
          if (!blobItem.getUri().getPath().endsWith(DELIMITER + sName + DELIMITER)) continue;

          listBlobFileItem = blobItem;

          fIsFolder = true;

          break;

        }

      }



      if (listBlobFileItem == null)

      {

        // A miss returns null without caching, so the next lookup for that path goes to the
        // service again.
        return null;

      }

      else if (!fIsFolder && listBlobFileItem instanceof CloudBlob)

      {

        CloudBlob cloudBlob = (CloudBlob) listBlobFileItem;



        ret = new AzureFileAttribute(cloudBlob, sPath, sName, hasZip, isEncrypted);

      }

      else if (listBlobFileItem instanceof CloudBlobDirectory)

      {

        CloudBlobDirectory cloudBlobDirectory = (CloudBlobDirectory) listBlobFileItem;



        ret = new AzureFileAttribute(cloudBlobDirectory, sPath, sName, hasZip, isEncrypted);

      }

      if (ret != null)

      {

        // Only found entries are cached, keyed by the resolved path that checkFileType later looks
        // up.
        this.fileAttributeCache.put(sPath, ret);

      }

    }

    catch (Exception e)

    {

      // Any failure, including the duplicate-match CloudException above, is wrapped once more with
      // this method's prefix.
      throw new CloudException(proc + e.getMessage(), e);

    }

    finally

    {

      long endTime = System.nanoTime();

      long duration = endTime - startTime;



      if (AzureManager.this.performEnabled)

      {

        System.out.println(proc + "takes " + duration / 1000000L + "ms to complete.");

      }

    }



    return ret;

  }

  /**
   * The delimiter of blob names, which stands for the folder separator.
   */
  public static String getSeparator()
  {
    // Matches the "/" delimiter that the listing and folder-marker code in this class build names
    // with.
    return "/";
  }

  @Override
  public final IAccessInfo getAccessInfo()

  {

    // Returns the same AzureAccessInfo object the constructor received.
    return this.config;

  }



  /**
   * Synchronized, so the existence check and the stream open are not interleaved with other calls
   * on this manager. Reading the returned stream happens later, after the lock has been released.
   */
  public final synchronized InputStream openInputStream2(String dir, String name)

    throws CloudException

  {

    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;

    final String methodName = "AzureManager.getInputStream";

    final String proc = "[" + methodName + "] ";



    // isFile is the type 1 file test, so opening a directory or missing path throws
    // before any stream is opened.
    if(!this.isFile(dir, name)){

      String msg =" Target is not a file, sParent=" + dir + ", sName=" + name;

      this.logDebug(methodName, msg);

      throw new CloudException(proc + msg);

    }



    final String sPath = this.pathResolver.validatePath(dir, name);



    if (AzureManager.this.infoEnabled)

    {

      System.out.println(proc + sPath);

    }



    BlobInputStream blobInputStream = null;



    try

    {

      // The resolved path is used directly as the block blob's name in the container.
      CloudBlockBlob blob = container.getBlockBlobReference(sPath);



      // Opened with the shared options, so the MD5 check and the parallel request count set in the
      // constructor apply to this download.
      blobInputStream = blob.openInputStream(

        this.accessCondition,

        this.requestOptions,

        this.operationContext);

    }

    catch (Exception e)

    {

      String msg ="failed to open an InputStream, sPath=" + sPath;

      this.logDebug(methodName, msg);

      throw new CloudException(proc + msg, e);

    }

    finally

    {

      if (AzureManager.this.performEnabled)

      {

        long duration = System.nanoTime() - startTime;

        System.out.println(proc + "takes " + duration / 1000000L + "ms to complete.");

      }

    }

    InputStream is;

    // With encryption on, the blob stream is throttled through ioConfig and buffered in
    // 262144-byte (256 KiB) chunks before progress reporting. Without encryption, the progress
    // wrapper sits directly on the blob stream.
    if (isEncryptionEnabled())

    {

      BufferedInputStream bufferedIs = new BufferedInputStream(

        new ThrottledInputStream(blobInputStream, ioConfig),

        262144);



      is = new ProgressInputStream(bufferedIs, this.eventManager);

    }

    else

    {

      is = new ProgressInputStream(blobInputStream, this.eventManager);

    }

    return is;

  }



  /**
   * Synchronized like openInputStream2. Bytes go up as the caller writes, and the SDK's block blob
   * stream commits the blob when it is closed.
   */
  public final synchronized OutputStream openOutputStream(String dir, String name)

    throws CloudException

  {

    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;

    final String methodName = "AzureManager.getOutputStream";

    final String proc = "[" + methodName + "] ";



    final String sPath = this.pathResolver.validatePath(dir, name);

    // A blob cannot have a null or empty name, so both are rejected before any storage call.
    if (sPath == null)

    {

      String msg =" null target file name";

      this.logDebug(methodName, msg);

      throw new CloudException(proc + msg);

    }



    if ("".equals(sPath))

    {

      String msg =" empty target file name";

      this.logDebug(methodName, msg);

      throw new CloudException(proc + msg);

    }





    if (AzureManager.this.infoEnabled)

    {

      System.out.println(proc + sPath);

    }



    BlobOutputStream blobOutputStream = null;



    try

    {

      CloudBlockBlob blob = container.getBlockBlobReference(sPath);



      BlobProperties blobProperty = blob.getProperties();

      // The content type is set on the reference's properties before the stream opens, so the
      // committed blob carries it.
      blobProperty.setContentType("application/octet-stream");



      blobOutputStream = blob.openOutputStream(

        this.accessCondition,

        this.requestOptions,

        this.operationContext);

    }

    catch (Exception e)

    {

      String msg ="failed to open an OutputStream, sPath=" + sPath;

      this.logDebug(methodName, msg);

      throw new CloudException(proc + msg, e);

    }

    finally

    {

      if (AzureManager.this.performEnabled)

      {

        long duration = System.nanoTime() - startTime;

        System.out.println(proc + "takes " + duration / 1000000L + "ms to complete.");

      }

    }

    OutputStream os;

    // Uses the same layering as the input side: throttled and buffered at 256 KiB only when
    // encryption is enabled, with progress reporting always outermost.
    if (isEncryptionEnabled())

    {

      BufferedOutputStream bufferedOs = new BufferedOutputStream(

        new ThrottledOutputStream(blobOutputStream, ioConfig),

        262144);



      os = new ProgressOutputStream(bufferedOs, this.eventManager);

    }

    else

    {

      os = new ProgressOutputStream(blobOutputStream, this.eventManager);

    }

    return os;

  }



  /**
   * Creates a directory: it writes a zero-length "_$folder$" marker blob
   * under the path and caches a directory attribute for it.
   */
  public final synchronized boolean mkdirs(String sPath)

    throws CloudException

  {

    final String methodName = "AzureManager.mkdirs";

    final String proc = "[" + methodName + "] ";

    if (AzureManager.this.infoEnabled)

    {

      System.out.println("[" + methodName + "] " + sPath);

    }



    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;



    if (sPath == null)

    {

      String msg = "directory cannot be null";

      this.logDebug(methodName, msg);

      throw new CloudException(proc + msg);

    }



    // The empty path is also where the recursion below stops.
    if("".equals(sPath)) return true; // directory is top access directory, so return



    final String DELIMITER = "/";



    String dirPath = sPath;



    // Drops a single trailing slash, so "a/b/" and "a/b" name the same marker and cache key.
    if (dirPath.endsWith(DELIMITER)){

      dirPath = dirPath.substring(0, dirPath.length() - 1);

    }



    String sParent = FileUtil.getParentPath(dirPath);

    String sName = FileUtil.getFileName(dirPath);



    // A top-level directory has no parent, and the empty string makes the recursive call below
    // return true at once.
    if(sParent == null)

    {

      sParent = "";

    }



    try

    {

      // exists is the existence check (type 0), so any existing entry, file or directory,
      // stops the call; returning false here means the path is already taken.
      final boolean isFile = this.exists(sParent, sName);

      if (isFile)

      {

        return false;

      }



      // make sure the parent directory exists first
      this.mkdirs(sParent);

      // The recursive result is ignored, because false there only means the parent already exists.
      // The upload source is empty, and the declared length is 0.
      ByteArrayInputStream bais = new ByteArrayInputStream(new byte[0]);



      CloudBlockBlob blob;

      try

      {

        // For example, dirPath "a/b" gives the marker blob "a/b/_$folder$".
        final String folderUri = dirPath + DELIMITER + "_$folder$";

        blob = container.getBlockBlobReference(folderUri);

        blob.upload(bais, 0L);



        // The cached attribute is built from the marker's parent, which is the "a/b/" directory
        // itself, and keyed by the path without a trailing slash.
        final AzureFileAttribute ret = new AzureFileAttribute(blob.getParent(), dirPath, sName);



        this.fileAttributeCache.put(dirPath, ret);

      }

      catch (IOException e)

      {

        String eMsg = "Failed in CloudBlockBlob.upload(), " + e.getMessage();

        this.logDebug(methodName, eMsg);

        throw new CloudException(proc + eMsg, e);

      }

      catch (StorageException e)

      {

        throw new CloudException(proc + "Failed in CloudBlockBlob.upload(), " + e.getMessage(), e);

      }



    }

    catch (URISyntaxException e)

    {

      // URISyntaxException reaches here from a block blob reference built from a malformed path.
      String eMsg = "Failed in CloudBlockBlob.exists(), " + e.getMessage();

      this.logDebug(methodName, eMsg);

      throw new CloudException(proc + eMsg, e);

    }

    finally

    {

      if (AzureManager.this.performEnabled)

      {

        long duration = System.nanoTime() - startTime;

        System.out.println(proc + "takes " + duration / 1000000L + "ms to complete.");

      }

    }

    return true;

  }

  /**
   * Shared check behind exists (iCheckType 0, exists), isFile (1, file) and
   * isDirectory (2, directory); any other code throws before the path is resolved.
   */
  private boolean checkFileType(String sParent, String sName, final int iCheckType)

    throws CloudException

  {

    // Only the exists path is timed here, because isFile and isDirectory time themselves around
    // this call.
    long startTime = (iCheckType == 0 ) && AzureManager.this.performEnabled ? System.nanoTime() : 0L;

    String method;

    switch (iCheckType)

    {

      case 0:

        method = "AzureManager.exists";

        break;

      case 1:

        method = "AzureManager.isFile";

        break;

      case 2:

        method = "AzureManager.isDir";

        break;

      default:

        String msg = " Unknown file type checking of " + iCheckType;

        this.logDebug("AzureManager.exists", msg);

        throw new CloudException("[AzureManager.exists] " + msg);

    }



    final String proc = "[" + method + "] ";



    final String sRealPath = this.pathResolver.validatePath(sParent, sName);



    if (AzureManager.this.infoEnabled)

    {

      System.out.println(proc + sRealPath);

    }



    if (sRealPath == null)

    {

      logDebug(method, " null file name.");

    }



    // The empty path is the container root: it exists and is a directory, but it is never a file.
    if("".equals(sRealPath)){

      if(iCheckType==0) return true;

      if(iCheckType==2) return true;

      return false;

    }

    boolean existFlag = false;

    boolean isDirFlag = false;



    try

    {

      // A cache hit answers without a service call. Misses are never cached, so a missing path is
      // looked up through getFileAttribute3 each time.
      FileAttribute fileAttrib = (FileAttribute)this.fileAttributeCache.get(sRealPath);



      if (fileAttrib != null)

      {

        existFlag = true;

        isDirFlag = fileAttrib.getFileSystemObjectType().equals(FileType.DIRECTORY);

      }

      else{



        fileAttrib = getFileAttribute3(sParent, sName);



        if(fileAttrib!=null){

          existFlag = true;

          isDirFlag = fileAttrib.getFileSystemObjectType().equals(FileType.DIRECTORY);

        }



      }



      switch (iCheckType)

      {

        case 0:

          return existFlag;

        case 1:

          // A file must exist and not be a directory. Both operands are booleans, so the
          // non-short-circuit & gives the same result as &&.
          return existFlag & !isDirFlag;

        case 2:

          return isDirFlag;

      }

    }

    finally

    {

      if (AzureManager.this.performEnabled && (iCheckType == 0) )

      {

        long duration = System.nanoTime() - startTime;

        System.out.println(proc + "takes " + duration / 1000000L + "ms to complete.");

      }

    }

    return existFlag;

  }



  public final boolean exists(String parentDir, String name)

    throws CloudException

  {

    // Type 0 is true for any existing file or directory.
    return checkFileType(parentDir, name, 0);

  }



  public final boolean isFile(String dir, String name)

    throws CloudException

  {

    // Times the whole type 1 check, including any service lookup.
    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;

    try

    {

      return checkFileType(dir, name, 1);

    }

    finally

    {

      if (AzureManager.this.performEnabled)

      {

        long duration = System.nanoTime() - startTime;

        System.out.println("[AzureManager.isFile] takes " + duration / 1000000L + "ms to complete.");

      }

    }

  }



  public final boolean isDirectory(String dir, String name)

    throws CloudException

  {

    // Times the whole type 2 check, the same way as isFile.
    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;

    try

    {

      return checkFileType(dir, name, 2);

    }

    finally

    {

      if (AzureManager.this.performEnabled)

      {

        long duration = System.nanoTime() - startTime;

        System.out.println("[AzureManager.isDir] takes " + duration / 1000000L + "ms to complete.");

      }

    }

  }



  /**
   * A file moves by a server-side copy to the target and then a delete of the source. A directory
   * moves only when empty, by deleting its marker and writing a new one. It returns false, without
   * throwing, for an existing target, a missing source or a non-empty folder.
   */
  public final boolean renameTo(String fromParent, String fromName, String toParent, String toName)

    throws CloudException

  {

    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;

    boolean success = false;

    final String methodName = "AzureManager.renameTo";

    final String proc = "[" + methodName + "] ";



    if (infoEnabled)

    {

      System.out.println(proc + "from " + resolvePath(fromParent, fromName) + " to " + resolvePath(toParent, toName));

    }



    try

    {

      final String DELIMITER = "/";



      final String fromPath = this.pathResolver.validatePath(fromParent, fromName);

      final String toPath = this.pathResolver.validatePath(toParent, toName);

      final String toDirPath = FileUtil.getParentPath(toPath);

      final String toBaseName = FileUtil.getFileName(toPath);



      // check if target path exists

      boolean exists = this.exists(toDirPath, toBaseName);



      if (exists)

      {

        this.logDebug(methodName, "Target already exists, path: " + toPath);

        return false;

      }



      final FileAttribute sourceAttribute = getFileAttribute3(fromParent, fromName);



      if (sourceAttribute == null)

      {

        this.logDebug(methodName, "Source path return null in getFileAttribute(): " + fromPath);

        return success;

      }



      if (sourceAttribute.getFileSystemObjectType() == FileType.FILE)

      {

        String lastStage = null;



        try

        {

          if (!(sourceAttribute instanceof AzureFileAttribute))

          {

            String msg = "FileAttribute object of FromPath is not instanceof AzureFileAttribute, sPath: " + fromPath;

            this.logDebug(methodName, msg);

            throw new CloudException(proc + msg);

          }



          final AzureFileAttribute az = (AzureFileAttribute) sourceAttribute;



          // lastStage names the step in progress, so a wrapped failure says where it stopped.
          lastStage = "getBlockBlobReference(), sPath: " + toPath;



          final CloudBlockBlob blob = container.getBlockBlobReference(toPath);



          final ListBlobItem listBlobFileItem = az.getListBlobItem();



          if (!(listBlobFileItem instanceof CloudBlob))

          {

            String msg = "ListBlobItem object of FromPath is not instance of CloudBlob, Uri: " + listBlobFileItem.getUri().getPath();

            this.logDebug(methodName, msg);

            throw new CloudException(proc + msg);

          }



          final CloudBlob srcBlob = (CloudBlob) listBlobFileItem;



          // Creates the target's parent folders first. A top-level target has a null parent, which
          // is mapped to "" and returns at once.
          this.mkdirs(toDirPath == null ? "" : toDirPath);



          lastStage = "copyFromBlob()";



          // Copies on the service side, using the same empty condition for both source and target,
          // so neither has a precondition.
          blob.copyFromBlob(

            srcBlob,

            this.accessCondition,

            this.accessCondition,

            this.requestOptions,

            this.operationContext

          );



          final AzureFileAttribute af = new AzureFileAttribute(blob, toPath, toBaseName);



          // The target is cached before the source is deleted. The source's cache entry is removed
          // only after its delete succeeds, so the cache never drops a blob that still exists.
          this.fileAttributeCache.put(toPath, af);



          lastStage = "delete(), deleting: " + srcBlob.getName();



          // delete the source blob after the copy succeeded

          srcBlob.delete();



          this.fileAttributeCache.remove(fromPath);



          success = true;



          return success;

        }

        catch (CloudException ce)

        {

          // A CloudException from the checks above passes through unchanged. Other failures are
          // wrapped with the recorded stage.
          throw ce;

        }

        catch (Exception e)

        {

          this.logDebug(methodName, lastStage + " " + e.getMessage());

          e.printStackTrace();

          throw new CloudException(proc + ((lastStage == null) ? "" : lastStage), e);

        }



      }

      else// sourcePath is a directory

      {

        // check if the directory is an empty directory

        final FolderIterator folderIterator = this.listFiles(fromPath);

        boolean hasNext = false;



        // A single hasNext is enough to decide whether the folder is empty.
        if (folderIterator.hasNext()) hasNext = true;



        if (hasNext)

        {

          this.logDebug(methodName, "Source path is a non-empty directory: " + fromPath);

          return success;

        }



        // delete source directory

        try

        {

          // An empty folder exists only through its marker blob, so deleting "fromPath/_$folder$"
          // removes it.
          CloudBlockBlob folder = container.getBlockBlobReference(fromPath + DELIMITER + "_$folder$");

          folder.delete();

          this.fileAttributeCache.remove(fromPath);

        }

        catch (Exception e)

        {

          this.logDebug(methodName, "Failed in deleting original directory, sPath: " + fromPath + DELIMITER + "_$folder$");

          e.printStackTrace();

          // If the old marker cannot be deleted, no new marker is written and false is returned.
          return success;

        }



        // create new empty target directory

        try

        {

          // Writes a zero-length marker for the new folder and caches its directory attribute
          // under the target path. A failure here returns false after the old marker is already
          // gone.
          final String folderUri = toPath + DELIMITER + "_$folder$";

          final CloudBlockBlob blob = container.getBlockBlobReference(folderUri);

          blob.upload(new ByteArrayInputStream(new byte[0]), 0L);



          final AzureFileAttribute ret = new AzureFileAttribute(blob.getParent(), toPath, toBaseName);



          this.fileAttributeCache.put(toPath, ret);



          success = true;

        }

        catch (Exception e)

        {

          this.logDebug(methodName, "Failed in creating new directory, sPath: " + toPath + DELIMITER + "_$folder$");

          e.printStackTrace();

        }



        return success;

      }



    }

    finally

    {

      if (AzureManager.this.performEnabled)

      {

        long duration = System.nanoTime() - startTime;

        System.out.println(proc + "takes " + duration / 1000000L + "ms to complete.");

      }

    }

  }





  @SneakyThrows
  public final boolean deleteFile(String parentDir, String name)

  {

    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;

    final String methodName = "AzureManager.delete";

    final String proc = "[" + methodName + "] ";

    final String DELIMITER = "/";



    final String sPath = this.pathResolver.validatePath(parentDir, name);



    if (AzureManager.this.infoEnabled)

    {

      System.out.println(proc + sPath);

    }



    if(sPath==null){

      String msg =" null file name.";

      logDebug(methodName, msg);

      throw new CloudException(proc + msg);

    }



    // Refuses the container root, whether given as "" or "/".
    if ("".equals(sPath) || DELIMITER.equals(sPath))

    {

      String msg =" empty source file name, " + name;

      this.logDebug(methodName, msg);

      throw new CloudException(proc + msg);

    }



    try

    {

      if(!this.exists(parentDir, name)){

        this.logDebug(methodName, "Target path does not exists [" + sPath + "]");

        return false;

      }



      // The delete event starts before any removal. The failed-file and non-empty-folder returns
      // below call cancelDelete to close it.
      this.eventManager.startDelete(sPath);



      // isFile here is the type 1 file test, so files take this branch and directories
      // the marker branch below.
      if(this.isFile(parentDir, name)){

        try{

          CloudBlockBlob blob = container.getBlockBlobReference(sPath);

          blob.delete();

          this.fileAttributeCache.remove(sPath);

        }catch(Exception e){

          this.eventManager.cancelDelete(sPath);

          String msg="delete() error, path: ";

          this.logDebug(methodName, msg + sPath);

          if (this.debugEnabled) e.printStackTrace();

          return false;

        }

        return true;

      }else

      {

        // The folder is removed through its marker blob, "sPath/_$folder$".
        final String folderPath = sPath + DELIMITER + "_$folder$";

        boolean hasChildren = false;

        CloudBlockBlob blob;



        try

        {

          blob = container.getBlockBlobReference(folderPath);

          // The marker's parent is the folder itself, so this lists the folder's own contents.
          CloudBlobDirectory directory = blob.getParent();

          Iterable<ListBlobItem> blobItems = directory.listBlobs();



          for(ListBlobItem item : blobItems)

          {

            if(item instanceof CloudBlob)

            {

              CloudBlob b = (CloudBlob)item;

              // The folder's own marker does not count as a child. Any other blob, or any
              // sub-directory, makes the folder non-empty.
              if(b.getName().endsWith("_$folder$")) continue;

              hasChildren = true;

              break;

            }else if(item instanceof CloudBlobDirectory)

            {

              hasChildren = true;

              break;

            }

          }

        }catch(Exception e){

          String msg="failed in checking non-empty directory, sPath: " + sPath;

          this.logDebug(methodName, msg);

          throw new CloudException(proc + msg, e);

        }



        try{

          if(hasChildren){

            this.eventManager.cancelDelete(sPath);



            String msg="Target path is a non-empty directory: [" + sPath +"]";

            this.logDebug(methodName, msg);

            return false;

          }



          // Deletes the marker, which removes the empty folder, and then drops its cache entry.
          blob.delete();

          this.fileAttributeCache.remove(sPath);

        }catch(StorageException se){

          String msg="failed in deleting empty directory, sPath: " + sPath;

          this.logDebug(methodName, msg);

          throw new CloudException(proc + msg, se);

        }

      }

    }

    finally

    {

      if (AzureManager.this.performEnabled)

      {

        long duration = System.nanoTime() - startTime;

        System.out.println(proc + "takes " + duration / 1000000L + "ms to complete.");

      }

    }



    // Reached only after an empty folder has been deleted.
    return true;

  }




  /**
   * Returns 0 when the path has no attribute, so 0 stands for "missing" as well as the epoch.
   */
  public final long lastModified(String name, String suffix)

    throws CloudException

  {

    long startTime = AzureManager.this.performEnabled ? System.nanoTime() : 0L;

    if (AzureManager.this.infoEnabled)

    {

      System.out.println("[AzureManager.lastModified] " + resolvePath(name, suffix));

    }

    try

    {

      final FileAttribute fileAttr = this.getFileAttribute3(name, suffix);



      if (fileAttr == null) return 0L;



      return fileAttr.getLastModified();

    }

    finally

    {

      if (AzureManager.this.performEnabled)

      {

        long duration = System.nanoTime() - startTime;

        System.out.println("[AzureManager.lastModified] takes " + duration / 1000000L + "ms to complete.");

      }

    }

  }




  /**
   * Modification times cannot be set through this manager, so every call throws CloudException.
   */
  public final void setModifiedTime(String name, String suffix, long newTime)

    throws CloudException

  {

    throw new CloudException("AzureManager.setLastModified(): function not support!");



  }

}
