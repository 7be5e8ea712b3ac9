package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupFileStore;
import com.ixdaria.afc.bfs.BackupSetFileSystem;
import com.ixdaria.afc.bfs.BfsException;
import com.ixdaria.afc.bfs.FileSystemAccess;
import com.ixdaria.afc.bfs.Link;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.TimestampedCounter;
import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BdbWriteException;
import com.ixdaria.afc.event.CorruptedIndexEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.io.RangeInputStream;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.CacheEntry2;
import com.alrero.backup.Closeable;
import com.alrero.backup.HashDigest;
import com.alrero.backup.KeyPath;
import com.alrero.backup.LocalDiskManager;
import com.alrero.backup.LruCache;
import com.alrero.backup.PathTree;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

public abstract class CloudFileSystem implements FileSystemAccess, BackupFileStore, CloudBackupFileKeyType, CloudConstants, Closeable {
   /**
    * Cache of file name hashes. The key is the file name, and the value is a Long instance of the
    * computed hash.
    */
   private LruCache fileHashes = new BoundedCache(16);

   /**
    * Cache of directory name hashes. The key is the directory name, and the value is a Long
    * instance of the computed hash.
    */
   private LruCache dirHashes = new BoundedCache(1024);

   /**
    * Cache of hashed physical parent paths, keyed by the logical parent path.
    */
   private LruCache pathCache = new BoundedCache(32);

   /**
    * A reference to the BackupSetIndex instance of this backup set.
    */
   protected BackupSetIndex index;

   /**
    * A reference to the Dest2Cloud instance used to obtain CloudManager instances in this backup
    * set.
    */
   private Dest2Cloud destinations;

   /**
    * Passed to the output streams created by this file system.
    */
   protected volatile int bufferSize2 = 0;

   /**
    * The general event handler of this file system.
    */
   protected GeneralEvent generalEvent;

   /**
    * The directory where the physical files are stored in the cloud devices.
    */
   private String filesRoot;

   /**
    * The UTF-16 encoded byte array of the common encryption key; null if a destination has no key or
    * the keys differ.
    */
   private final byte[] encryptKeyBytes;

   /**
    * The number of times the raw name of the file or directory is processed during the hash
    * calculation: 32 with a common encryption key, 1 otherwise.
    */
   private final int hashRounds;

   /**
    * A flag to indicate if this FileSystem was marked closed.
    */
   protected volatile boolean closed = false;

   /**
    * Keeps track of the next available backup block sequence number.
    */
   private volatile int blockSeq = 0;

   /**
    * Shared block output streams available for reuse.
    */
   protected final LinkedList<SharedBlockOutputStream> pooledStreams = new LinkedList<>();

   private static volatile int nextId = 0;

   /**
    * The number of shared block writers created while no pooled stream was available.
    */
   protected volatile int pendingWriters = 0;

   /**
    * Used to store the list of files currently being downloaded so that other threads may wait for
    * them to complete.
    */
   private LruCache downloads = new BoundedCache(32);

   /**
    * Stores the list of jobs in this BFS instance, cached after the first listing.
    */
   private ArrayList<String> jobCache = null;

   protected CloudFileSystem(String sBackupsetBackupRoot, String sBackupsetName, File fIndexDir, String sAccessMode, GeneralEvent ev,
         Dest2Cloud destinations, CorruptedIndexEvent cie)
         throws CbfsException {
      this.index = new BackupSetIndex(sBackupsetBackupRoot, sBackupsetName, fIndexDir, sAccessMode, ev, cie);
      this.destinations = destinations;
      this.generalEvent = ev;

      this.filesRoot = sBackupsetBackupRoot + "/files";

      // The constructor walks the destinations by index until getCldMgr throws
      // IndexOutOfBoundsException; that exception is the only end marker.
      boolean invalid = false;
      int destID = 0;
      String combinedKey = null;

      CloudManager cld;
      while (true) { // get all cloud managers of this cloud file system
         try {
            cld = destinations.getCldMgr(destID);
         } catch (IndexOutOfBoundsException e) {
            break;
         }

         IAccessInfo accInfo = cld.getAccessInfo();
         // A destination with no access info, or one with an empty key, disables the shared key
         // for every destination, not just that one.
         if (accInfo == null) {
            invalid = true;
            break;
         }
         String s = accInfo.getEncryptKey();
         boolean empty = s == null || s.length() == 0;
         if (empty) {
            invalid = true;
            break;
         }

         if (combinedKey == null) { // initialize combined key with the first valid, non-null key
            combinedKey = s;
         } else if (!s.equals(combinedKey)) { // all destinations must share the same key
            invalid = true;
            break;
         }

         destID++;
      }

      try {
         // With no destinations at all, combinedKey stays null while invalid stays false, so the
         // getBytes call below needs at least one destination.
         if (invalid) {
            this.encryptKeyBytes = null;
            this.hashRounds = 1;
         } else {
            // The key is turned into UTF-16 bytes once here and reused in every name hash by
            // getHashedName.
            this.encryptKeyBytes = combinedKey.getBytes("UTF-16");
            this.hashRounds = 32;
         }
      } catch (UnsupportedEncodingException e) {
         throw new CbfsException("[CloudFileSystem.init] Unexpected exception", e);
      }
   }

   public final void markClosed() {
      closed = true;
   }

   public final boolean isClosed() {
      return closed;
   }

   public final boolean isReady() {
      return index.isReady();
   }

   public final String resolvePath(String path) {
      return path;
   }

   public final String getRootPath() {
      return index.getRootPath();
   }

   public final String getBackupRoot() {
      return index.getBlocksDir();
   }

   public static String getLogPath(String ds) {
      ds = BackupSetIndex.normalizePath(ds);
      return ds + "/logs";
   }

   public static String getSettingsName() {
      return "settings";
   }

   public final LoggedFileSystem getFileSystem() {
      return this.index.getFileSystem();
   }

   public final BackupFileIterator getFileIndex() {
      return this.index.listAll();
   }

   public final ArrayList<String> listNames() {
      // this method queries each cloud manager to fetch the job names.
      ArrayList<String> jobs = new ArrayList<>(128);

      // A copy is returned, so callers such as listBackupJobs can remove entries without touching
      // the cache.
      if (jobCache != null) {
         jobs.addAll(jobCache);
         return jobs;
      }

      CloudManager cloud;
      for (int destID = 0;; destID++) {
         try {
            cloud = destinations.getCldMgr(destID);
         } catch (IndexOutOfBoundsException e) {
            break;
         }

         collectJobs(cloud, jobs);
      }

      // The current folder is always listed.
      jobs.add("Current");

      // The cache is filled once and never refreshed, so jobs created later by this instance do
      // not appear in the list.
      jobCache = new ArrayList<>(128);
      jobCache.addAll(jobs);
      return jobs;
   }

   /**
    * The CloudException is wrapped as an IOException and rethrown through SneakyThrows, even
    * though the signature declares nothing.
    */
   @SneakyThrows
   public final void collectJobs(CloudManager cloud, ArrayList<String> jobs) {
      try {
         // lets the handler below compile
         if (false) throw (CloudException) null;
         FolderIterator i = cloud.listFiles(index.getFilesDir());
         FileAttribute attr;
         String name;

         // A name is added only once, whether it comes from the files folder, the blocks folder or
         // another destination.
         while (i.hasNext()) {
            attr = (FileAttribute)(i.next());
            if (attr.getFileSystemObjectType() == FileType.DIRECTORY) {
               name = attr.getName();
               if (!jobs.contains(name)) {
                  jobs.add(name);
               }
            }
         }

         i = cloud.listFiles(index.getBlocksDir());
         while (i.hasNext()) {
            attr = (FileAttribute)(i.next());
            if (attr.getFileSystemObjectType() == FileType.DIRECTORY) {
               name = attr.getName();
               if (!jobs.contains(name)) {
                  jobs.add(name);
               }
            }
         }
      } catch (CloudException e) {
         String msg = "[CloudFileSystem.listJobs] Failed to list backup jobs from " + cloud.toString();
         IOException ioe = new IOException(msg);
         ioe.initCause(e);
         throw ioe;
      }
   }

   public final ArrayList<String> listBackupJobs() {
      ArrayList<String> jobs = listNames();
      jobs.remove("Current");
      return jobs;
   }

   public final BackupFileIterator<BackupFile> listFiles(final String sFullBackupJob, NameFilter filter) {
      // the filter is not applied at job level
      return index.listAllFiles(sFullBackupJob, null);
   }

   public final BackupFileIterator<BackupFile> listAllFiles(String inBackupJob, String fullPath) {
      return listFilesIn(inBackupJob, fullPath, null, true, true, true);
   }

   /**
    * List all backup files in certain set and certain directory with filter, including sub-folders.
    *
    * @param inBackupJob
    *           the set to be searched the directory from
    * @param path
    *           the path of the directory within <code>inBackupJob</code> to be searched
    * @param filter
    *           a namefilter used to filter the files obtained
    */
   public final BackupFileIterator<BackupFile> listAllFilesFiltered(String inBackupJob, String path, NameFilter filter) {
      return listFilesIn(inBackupJob, path, filter, true, true, true);
   }

   /**
    * Obtain the data block backup file that this BackupFile references.
    *
    * @param file
    *           the file that contains file block information
    * @return the data block backup file created in the index
    */
   protected final BackupFile getBlockFile(BackupFile file) throws CbfsException {
      String job = file.getBackupJob();
      // Block files live in the job of the file that uses them, under the name "$" plus the padded
      // block sequence, for example "$00001a".
      BackupFile bf = createFile(job, "$" + getPaddedNumber(file.getBlockSeq()), BackupFileType.FILE, job, null);
      return bf;
   }

   /**
    * Obtain a backup file in <code>inBackupJob</code> with the full path <code>path</code>, type
    * <code>type</code> and backup job <code>byBackupJob</code>.
    *
    * @param inBackupJob
    *           the backup job where the file must belong
    * @param path
    *           the full path of the file
    * @param type
    *           the type of the file
    * @param byBackupJob
    *           the backup job where the file originates
    * @return the queried file; null if the file is not found
    */
   public final BackupFile getBackupFile(String inBackupJob, String path, BackupFileType type, String byBackupJob) {
      return getBackupFile(inBackupJob, path, type, byBackupJob, false, false);
   }

   /**
    * Obtain a backup file in <code>inBackupJob</code> with the full path <code>path</code> and
    * type <code>type</code>. Directories match regardless of the backup job; other files must match
    * <code>byBackupJob</code>. If <code>checkLinks</code> is set, a matching link resolves to its
    * target.
    *
    * @param inBackupJob
    *           the backup job where the file must belong
    * @param path
    *           the full path of the file
    * @param type
    *           the type of the file
    * @param byBackupJob
    *           the backup job where the file originates
    * @param includePastJobs
    *           <code>true</code> if links are accepted regardless of their backup job
    * @param checkLinks
    *           <code>true</code> if links should be resolved as well
    * @return the queried file; null if the file is not found
    */
   public final BackupFile getBackupFile(String inBackupJob, String path, BackupFileType type, String byBackupJob,
         boolean includePastJobs, boolean checkLinks) {
      if (inBackupJob == null) {
         return null;
      }

      if (path == null) {
         return null;
      }

      if (type == null) {
         return null;
      }

      BackupFileIterator it = listDirectFilesFiltered(inBackupJob, path, null);
      while (it.hasNext()) {
         BackupFile file = it.nextFile();

         String sFileType = file.getType();
         String sBackupJob = file.getBackupJob();
         boolean isSameType = type.matchesCode(sFileType);

         // directories are accepted regardless of backup job; other types must match it
         boolean matchJob = type == (BackupFileType.DIR) || sBackupJob.equals(byBackupJob);

         if (matchJob && isSameType) {
            return file;
         }

         if (checkLinks) {
            boolean isSimpleLink = BackupFileType.LINK.matchesCode(sFileType);
            // includePastJobs lets a link from another backup job be followed even when the job
            // does not match.
            boolean jobMatches = includePastJobs | matchJob;
            boolean acceptedType =
               type == (BackupFileType.FILE) || type == (BackupFileType.DIR) || type == (BackupFileType.DELTA_DIFF) || type == (BackupFileType.DELTA_INC);
            boolean acceptLink = isSimpleLink && jobMatches && acceptedType;
            if (acceptLink) {
               // The first accepted link is returned at once, resolved to its target, even if a
               // direct match appears later in the listing.
               BackupFile target = getTargetBackupFile(file.getTarget());
               return target;
            }

            boolean isChecksumLink = BackupFileType.LINK_CHECKSUM.matchesCode(sFileType);
            // Checksum links are followed only for checksum lookups, and plain links only for
            // file, directory and delta lookups.
            acceptedType =
               type == (BackupFileType.CHECKSUM) || type == (BackupFileType.CHECKSUM_DELTA);
            boolean acceptChecksumLink = isChecksumLink && jobMatches && acceptedType;
            if (acceptChecksumLink) {
               BackupFile bf = getTargetBackupFile(file.getTarget());
               return bf;
            }
         }
      }

      return null;
   }

   /**
    * List the backup files directly in certain set and certain directory (folder included).
    *
    * @param inBackupJob
    *           the set to be searched the directory from
    * @param path
    *           the path of the directory within <code>inBackupJob</code> to be searched
    */
   public final BackupFileIterator<BackupFile> listDirectFiles(String inBackupJob, String path) {
      return listDirectFilesFiltered(inBackupJob, path, null);
   }

   /**
    * List the backup files directly in certain set and certain directory (folder included).
    *
    * @param inBackupJob
    *           the set to be searched the directory from
    * @param path
    *           the path of the directory within <code>inBackupJob</code> to be searched
    * @param filter
    *           a namefilter used to filter the files obtained
    */
   public final BackupFileIterator<BackupFile> listDirectFilesFiltered(String inBackupJob, String path, NameFilter filter) {
      return listFilesIn(inBackupJob, path, filter, false, true, true);
   }

   /**
    * List backup files in certain set and certain directory with filter (folder included).
    *
    * @param inJob
    *           the set to be searched the directory from
    * @param fullPath
    *           the path of the directory within <code>inJob</code> to be searched
    * @param filter
    *           a namefilter used to filter files obtained
    * @param includeSubPath
    *           whether files in sub-folders are included as well
    * @param checkHistory
    *           passed on to the index listing
    * @param includeLinks
    *           passed on to the index listing
    */
   protected final BackupFileIterator<BackupFile> listFilesIn(String inJob, String fullPath, NameFilter filter, boolean includeSubPath,
         boolean checkHistory, boolean includeLinks) {
      BackupFileIterator it = index.listFiles(inJob, fullPath, includeSubPath, filter, checkHistory, includeLinks, true,
         includeSubPath);
      // The last argument is true only for direct listings, so the PathFilter leaves out deeper
      // entries when sub-folders are not wanted.
      return new PathFilter(it, fullPath, index.getFilesDir(), !includeSubPath);
   }

   /**
    * Create a directory in the specified path.
    *
    * @param inBackupJob
    *           the backup job the directory will belong to
    * @param path
    *           the full path of the directory to be created
    * @param byBackupJob
    *           the backup job of the directory if there is no template
    * @param targetTemplate
    *           the backup file used as template; may be null
    */
   private BackupFile ensureDirectory(String inBackupJob, String path, String byBackupJob, BackupFile targetTemplate)
         throws DirectoryExistsException, IndexException, CbfsAccessDeniedException, CbfsInvalidNameException {
      if (path == null) {
         return null;
      }

      // With a template, its backup job overrides byBackupJob.
      String byJob = targetTemplate != null ? targetTemplate.getBackupJob() : byBackupJob;
      return createFile(inBackupJob, path, BackupFileType.DIR, byJob, targetTemplate);
   }

   /**
    * Creates a directory, creating missing parent directories first.
    *
    * @param inBackupJob
    *           the backup job of the new directory
    * @param path
    *           the full path of the directory
    * @param byBackupJob
    *           the backup job where the directory originates from
    * @param targetTemplate
    *           the backup file used as template; may be null
    * @return false if the directory exists already; true otherwise
    */
   public final boolean makeDirectory(String inBackupJob, String path, String byBackupJob, BackupFile targetTemplate)
         throws IndexException, CbfsAccessDeniedException {
      try {
         ensureDirectory(inBackupJob, path, byBackupJob, targetTemplate);
      } catch (DirectoryExistsException e) {
         return false;
      } catch (CbfsInvalidNameException e) { // parent folder does not exist
         // The recursion ends when getParent returns null, because ensureDirectory then returns
         // null without throwing.
         makeDirectory(inBackupJob, BackupFile.getParent(path), byBackupJob, targetTemplate);
         makeDirectory(inBackupJob, path, byBackupJob, targetTemplate);
      }
      return true;
   }

   /**
    * Creates all directories including non-existent parent directories.
    *
    * @param inBackupJob
    *           the backup set this new directory belongs to
    * @param path
    *           the full path of the directory in the backup set
    * @param byBackupJob
    *           the backup job where the directory is created
    * @param originalBackupJob
    *           the backup job of an existing directory used as template; may be null
    * @return false if the directory exists already; true otherwise
    * @throws IndexException
    */
   public final boolean mkdirs(String inBackupJob, String path, String byBackupJob, String originalBackupJob)
         throws IndexException {
      try {
         BackupFile bf = null;
         if (originalBackupJob != null) {
            // A template is looked up only when an original job is given; a null result is allowed
            // and builds a plain directory.
            bf = getBackupFile(originalBackupJob, path, BackupFileType.DIR, "");
         }
         ensureDirectory(inBackupJob, path, byBackupJob, bf);
      } catch (DirectoryExistsException e) {
         return false;
      } catch (CbfsInvalidNameException e) { // parent folder does not exist
         mkdirs(inBackupJob, BackupFile.getParent(path), byBackupJob, originalBackupJob);
         mkdirs(inBackupJob, path, byBackupJob, originalBackupJob);
      } catch (IOException e) {
         throw new IndexException(
               "[CloudFileSystem.mkdirs] Failed to update directory permission for '" + "null" + "' to index", e);
      }
      return true;
   }

   public final BackupFile createFile(String inJob, String sPath, BackupFileType type, String sByJob,
         BackupFile bfTemplate)
         throws DirectoryExistsException, IndexException, CbfsAccessDeniedException, CbfsInvalidNameException {
      if (inJob == null) {
         throw new CbfsAccessDeniedException("[CloudFileSystem.createFile] sInJob is null");
      }

      if (sPath == null) {
         throw new CbfsAccessDeniedException("[CloudFileSystem.createFile] sPath is null");
      }

      if (type == null) {
         throw new CbfsAccessDeniedException("[CloudFileSystem.createFile] bftype is null");
      }

      if (sByJob == null) {
         throw new CbfsAccessDeniedException("[CloudFileSystem.createFile] sBackupByJob is null");
      }

      // check if parent directory exists
      String sParent = BackupFile.getParent(sPath);
      // A top-level path has no parent and skips this check.
      if (sParent != null) {
         BackupFile bfParent = getBackupFile(inJob, sParent, BackupFileType.DIR, "");
         if (bfParent == null) {
            throw new CbfsInvalidNameException(
                  "[CloudFileSystem.createFile] Parent directory '" + sParent + "' does not exist");
         }
      }

      // check if same file/directory exists
      BackupFile bf;
      BackupFileIterator it = listDirectFilesFiltered(inJob, sPath, null);
      boolean hasConflict = false;
      while (it.hasNext()) {
         bf = it.nextFile();
         // Incomplete and temporary entries never cause a conflict, so they can be replaced by a
         // new entry.
         if (!bf.isCompleted() || bf.isTmpFile()) {
            continue;
         }

         // a directory creation request clashes with any objects with the same name
         if (BackupFileType.DIR == type) {
            hasConflict = true;
            // any creation request clashes with an existing directory
         } else if (BackupFileType.DIR.matchesCode(bf.getType())) {
            hasConflict = true;
            // a file creation request clashes with all files with the same name
         } else if (BackupFileType.FILE == type) {
            boolean isFileWithSameName = BackupFileType.FILE.matchesCode(bf.getType());
            if (isFileWithSameName) {
               hasConflict = true;
            }
         }

         if (hasConflict) {
            if (BackupFileType.DIR.matchesCode(bf.getType())) {
               throw new DirectoryExistsException("[CloudFileSystem.createFile] Directory '" + sPath + "' exists already.");
            } else {
               throw new DirectoryExistsException(
                  "[CloudFileSystem.createFile] File '" + sPath + "' exists already as (" + bf.toString(this) + ")", bf);
            }
         }
      }

      if (bfTemplate != null) {
         // The template's other attributes are copied; only the job, path, type and backup job are
         // replaced.
         bf = new BackupFile<>(bfTemplate);
         bf.setInBackupJob(inJob);
         bf.setFullPath(sPath);
         bf.setCanonicalPath(sPath);
         bf.setType(type.getCode());
         bf.setBackupJob(sByJob);
      } else {
         String sSetCfsConstructor = "";
         long lSCStamp = 0;
         int iStorageStamp = -1;
         int iCreationDate = -1;
         bf = new BackupFile<>(null, type.getCode(), sByJob, sPath, "0", 0L, sSetCfsConstructor, true, "400", lSCStamp, 0L,
            inJob, iStorageStamp, iCreationDate, "", "", "", "", "", "", "", "", "", "0", "", System.currentTimeMillis(), 0L,
            -1L, false, -1L, "");
         bf.setCanonicalPath(sPath);
      }

      try {
         index.insertBackupFile(inJob, bf);
      } catch (IOException e) {
         throw new IndexException(
               "[CloudFileSystem.createFile] Failed to insert file '" + bf.toString(this) + "' into index file.", e);
      }
      return bf;
   }

   public final BackupFile createLink(String inJob, String path, BackupFile srcBF, String backupJob,
         FileSizeCounter counter, BackupFile transTemplate)
               throws DirectoryExistsException, IndexException, CbfsAccessDeniedException, CbfsWriteException,
               CbfsInvalidNameException {

      // Chains of links are followed until a real file is reached, so a new link never points to
      // another link.
      while (srcBF.isLink()) { // follow chained links to the real target
         srcBF = getTargetBackupFile(srcBF.getTarget());
      }

      BackupFile bf = new BackupFile<>(transTemplate);
      String backupByJob = srcBF.getBackupJob(); // possibly a different backupJob than the original source

      bf.setInBackupJob(inJob);
      bf.setFullPath(path);
      bf.setCanonicalPath(path);

      // creates a checksum link if original file is a checksum pair file
      BackupFileType keepType =
         srcBF.isChecksumPairFile() ? BackupFileType.LINK_CHECKSUM : BackupFileType.LINK;
      bf.setType(keepType.getCode());

      Link compactLink = new Link(srcBF.getInBackupJob(), backupByJob, srcBF.getFullPath(), srcBF.getType(), false);
      String target = compactLink.toCompactLink();
      try {
         bf.setTarget(target);
      } catch (BfsException e) {
         throw new CbfsWriteException("[CloudFileSystem.createLink] Failed to set link target to '" + target + "'", e);
      }

      try {
         // The template may carry a reverse link list; a link must never keep one.
         bf.setReverseLink("");
      } catch (BfsException e) {
         throw new CbfsWriteException("[CloudFileSystem.createLink] Failed to set reset reverse link target to empty space", e);
      }

      bf.setHashedPath(inJob + "/" + BackupSetFileSystem.toHexPath(path));

      // create the missing parent directories of the link
      String sParent = FileUtil.getParentPath(path);
      // Missing parents are made with the source's job as template, so they copy its directory
      // attributes.
      mkdirs(inJob, sParent, backupJob, srcBF.getInBackupJob());
      BackupFile pbf = createFile(inJob, path, keepType, backupByJob, bf);

      counter.add(pbf);

      try {
         // The target records every link to itself; deleteLinkTarget and moveLinkTarget rely on
         // this list.
         Link reverseLink = new Link(inJob, backupByJob, path, pbf.getType(), false);
         srcBF.addReverseLink(reverseLink);
         index.updateBackupFile(srcBF.getInBackupJob(), srcBF);
      } catch (IOException e) {
         throw new IndexException("[CloudFileSystem.createLink] Failed to update link target backup file '"
               + srcBF.toString(this) + "' to index", e);
      }

      return pbf;
   }

   public final BackupFile renameTo(final BackupFile bfFrom, final String sInJob, final String sFullPath,
         String sExistAfter, FileSizeCounter counter)
         throws CbfsException {

      String fromBackupJob = bfFrom.getInBackupJob();
      String fromPath = bfFrom.getFullPath();
      BackupFileType type = BackupFileType.fromCode(bfFrom.getType());
      String fromBackupByJob = bfFrom.getBackupJob();

      // check existence (src file)
      if (bfFrom == null) {
         String errMsg = MessageFormat.format(
            "[CloudFileSystem.renameTo] Source file Job=''{0}'' Path=''{1}'' Type=''{2}'' BackupByJob=''{3}'' does not exist.",
                  fromBackupJob, fromPath, type.getCode(), fromBackupByJob);
         throw new CbfsException(errMsg);
      }

      // Only empty directories may be moved; hasNoChildren is called without incomplete entries,
      // so incomplete children do not block the move.
      if (bfFrom.isDir() && !hasNoChildren(fromBackupJob, fromPath, false)) {
         String errMsg = MessageFormat.format(
            "[CloudFileSystem.renameTo] Moving non-empty directory Job=''{0}'' Path=''{1}'' not allowed.",
                  fromBackupJob, fromPath);
         throw new MoveNonEmptyFolderException(errMsg);
      }

      // check existence (dest file)
      BackupFile exist = getBackupFile(sInJob, sFullPath, type, fromBackupByJob);
      if (exist != null) {
         // An existing destination blocks only file moves; moving a directory onto an existing one
         // goes ahead.
         if (bfFrom.isFile()) {
            String errMsg = MessageFormat.format(
               "[CloudFileSystem.renameTo] File Job=''{0}'' Path=''{1}'' Type=''{2}'' BackupByJob=''{3}'' exists already.",
                     sInJob, sFullPath, exist.getType(), exist.getBackupJob());
            throw new DirectoryExistsException(errMsg);
         }
      }

      String sParent = BackupFile.getParent(sFullPath);
      BackupFile bfParent = getBackupFile(sInJob, sParent, BackupFileType.DIR, "");
      if (sParent != null && bfParent == null) {
         String errMsg = MessageFormat.format(
            "[CloudFileSystem.renameTo] Destination's parent Job=''{0}'' Path=''{1}'' does not exist",
                  sInJob, sParent);
         throw new CbfsException(errMsg);
      }

      // create the destination from the source and modify its properties
      BackupFile bfToTemp = new BackupFile<>(bfFrom);
      bfToTemp.setFullPath(sFullPath);
      bfToTemp.setCanonicalPath(sFullPath);
      bfToTemp.setInBackupJob(sInJob);
      bfToTemp.setExistAfter(sExistAfter);
      // Key and row ID are cleared so the index inserts the moved entry as a new record.
      bfToTemp.setKey(null);
      bfToTemp.setRowID(null);

      if (bfFrom.isLink()) {
         moveLink(bfFrom, bfToTemp.getInBackupJob(), bfToTemp.getFullPath(), bfFrom.getBackupJob(), counter);
      } else if (bfFrom.isLinkTarget()) {
         String exportInBackupJob = bfToTemp.getInBackupJob();
         String exportFullPath = bfToTemp.getFullPath();
         String exportByJob = bfFrom.getBackupJob();
         // The rename passes sExistAfter where moveLinkTarget expects a job, and it is stored as
         // the exist-after value of the moved file.
         moveLinkTarget(bfFrom, exportInBackupJob, exportFullPath, sExistAfter, counter);
      } else {
         moveNonLinkFile(bfFrom, bfToTemp, counter);
      }

      return bfToTemp;
   }

   public final boolean delete(BackupFile bf, FileSizeCounter fileArray) {
      return deleteFile(bf, fileArray, false);
   }

   /**
    * Deletes backup file with full path in specified backup job.
    *
    * @param bfSource
    *           the file, directory or link to be deleted
    * @param counter
    *           a file size counter to update index counter
    * @param ignoreNonExistent
    *           whether link targets are removed together with all their links and broken links
    *           are ignored
    * @return <code>true</code> if file is successfully deleted, <code>false</code> if it is not in
    *         the index
    */
   @SneakyThrows
   public final boolean deleteFile(BackupFile bfSource, FileSizeCounter counter, boolean ignoreNonExistent) {
      if (bfSource == null) {
         throw new CbfsException("[CloudFileSystem.delete] bf cannot be null");
      }

      String inJob = bfSource.getInBackupJob();
      String fullPath = bfSource.getFullPath();
      BackupFileType type = BackupFileType.fromCode(bfSource.getType());
      String backupJob = bfSource.getBackupJob();
      BackupFile bfIndex = getBackupFile(inJob, fullPath, type, backupJob); // get file from index
      // A file that is not in the index gives false rather than an error.
      boolean toRemove = bfIndex != null;
      if (!toRemove) {
         return false; // the file is not in the index
      }

      if (bfSource.isDir()) { // check if directory is non-empty
         // getFirstBackupFile deletes incomplete or temporary children while it searches, so only
         // completed children keep a directory from being deleted.
         BackupFile existingChild = getFirstBackupFile(inJob, fullPath, counter);
         if (existingChild != null) {
            String errMsg = "[CloudFileSystem.delete] Failed to delete '" + bfIndex.toString(this)
               + "' because it is not empty. One of the existing files is '" + existingChild.toString(this) + "'";
            throw new CbfsException(errMsg);
         }
         try {
            // lets the handler below compile
            if (false) throw (BdbException) null;
            index.deleteBackupFile(inJob, bfIndex);
         } catch (BdbException e) {
            throw new CbfsException("[CloudFileSystem.delete] Failed to delete directory '" + bfIndex + "' from index", e);
         }

         counter.remove(bfSource);
         return true;
      }

      bfSource.setInIndex(false);
      // A link target keeps its physical data unless ignoreNonExistent is set, because the data
      // passes to its last remaining link.
      if (bfSource.hasPhysicalFileCfs() && (ignoreNonExistent || !bfSource.isLinkTarget())) {
         try {
            deletePhysicalFiles(bfSource);
         } catch (NullPointerException e) {
            // A NullPointerException while deleting the data is swallowed only for incomplete
            // files, which may not have chunk details yet.
            if (bfSource.isCompleted()) {
               throw e;
            }
         }
      }

      try {
         // lets the handler below compile
         if (false) throw (BdbException) null;
         if (bfSource.isLink()) {
            deleteLink(bfIndex, counter, ignoreNonExistent);
         } else if (bfSource.isLinkTarget()) {
            deleteLinkTarget(bfIndex, counter, ignoreNonExistent);
         } else { // file deletion
            index.deleteBackupFile(inJob, bfIndex);
            counter.remove(bfIndex);
         }
      } catch (BdbException e) {
         throw new CbfsException("[CloudFileSystem.delete] Failed to delete backup file '" + bfIndex + "' from index", e);
      }

      return true;
   }

   public final boolean delete(String inJob, String path, String backupJob, BackupFileType type,
         FileSizeCounter counter)
               throws CbfsException {
      if (inJob == null) {
         throw new CbfsException("[CloudFileSystem.delete] sInJob cannot be null");
      }

      if (path == null) {
         throw new CbfsException("[CloudFileSystem.delete] sPath cannot be null");
      }

      if (backupJob == null) {
         throw new CbfsException("[CloudFileSystem.delete] sByJob cannot be null");
      }

      BackupFile bf = getBackupFile(inJob, path, type, backupJob);
      return deleteFile(bf, counter, false);
   }

   public static void initialize() {
   }

   public final void flushIndex() {
      index.commit();
   }

   /**
    * Retrieves the first completed, non-temporary file under a directory. Incomplete or temporary
    * files met on the way are deleted.
    *
    * @param inBackupJob
    *           the backup job to be searched for the child file
    * @param fullPath
    *           the full path of the parent directory
    * @param counter
    *           the counter that stores the size and count of the backup set
    * @return the first completed file that is not temporary, or null if there is none
    */
   protected final BackupFile getFirstBackupFile(String inBackupJob, String fullPath, FileSizeCounter counter) {
      BackupFile bf;
      BackupFileIterator it = listFilesIn(inBackupJob, fullPath, null, true, true, true);
      while (it.hasNext()) {
         bf = it.nextFile();
         if (bf.isCompleted() && !bf.isTmpFile()) {
            return bf;
         }
         deleteFile(bf, counter, false);
      }

      return null;
   }

   /**
    * Deletes a link target backup file.
    *
    * <p>With <code>ignoreNonExistent</code> the target and all links listed in its reverse link are
    * removed. Otherwise the last link is deleted and the target is moved to its place.</p>
    *
    * @param file
    *           the link target backup file
    * @param counter
    *           the file size counter for this backup set
    * @param ignoreNonExistent
    *           whether to remove the target together with all its links
    */
   private void deleteLinkTarget(BackupFile file, FileSizeCounter counter, boolean ignoreNonExistent) throws CbfsException {
      // make sure the bf is a link target
      if (!file.isLinkTarget()) {
         throw new CbfsWriteException(
               "[CloudFileSystem.deleteLinkTarget] Backup file '" + file.toString(this) + "' is not a link target");
      }

      // parse reverse link
      String reverseLink = file.getReverseLink();

      ArrayList reverseLinkList = null;
      try {
         reverseLinkList = BackupSetActions.parseBackupFileEntries(reverseLink);
      } catch (BfsException e) {
         if (ignoreNonExistent) {
            try {
               // lets the handler below compile
               if (false) throw (BdbWriteException) null;
               String inBackupJob = file.getInBackupJob();
               index.deleteBackupFile(inBackupJob, file);
               counter.remove(file);
            } catch (BdbWriteException e2) {
               throw new CbfsWriteException("[CloudFileSystem.deleteLinkTarget] Failed to delete backup file '" + file.toString(this) + "'", e);
            }
         }
         throw new CbfsWriteException("[CloudFileSystem.deleteLinkTarget] Failed to parse reverse link '" + reverseLink + "'", e);
      }

      if (reverseLinkList.isEmpty()) {
         throw new CbfsWriteException("[CloudFileSystem.deleteLinkTarget] Reverse link ArrayList is empty");
      }

      if (ignoreNonExistent) {
         Link sReverseLink;
         Iterator it = reverseLinkList.iterator();
         BackupFile rbf;

         final String sDByJob = file.getInBackupJob();
         while (it.hasNext()) { // delete all links pointing to the target
            sReverseLink = (Link)(it.next());
            String sIJob = sReverseLink.getSetName();
            String sIPath = sReverseLink.getKey();
            String sQPath = sReverseLink.getTargetPath();
            BackupFileType iIType = BackupFileType.fromCode(sQPath);
            String backupJob = sReverseLink.getSourcePath();

            // delete link
            rbf = getBackupFile(sIJob, sIPath, iIType, backupJob);
            if (rbf != null) {
               try {
                  // lets the handler below compile
                  if (false) throw (BdbWriteException) null;
                  index.deleteBackupFile(sIJob, rbf);
               } catch (BdbWriteException e) {
                  throw new CbfsWriteException("[CloudFileSystem.deleteLinkTarget] Failed to remove link '" + rbf.toString(this) + "'");
               }
               counter.remove(rbf);
            }
         }

         try {
            // lets the handler below compile
            if (false) throw (BdbWriteException) null;
            index.deleteBackupFile(sDByJob, file);
         } catch (BdbWriteException e) {
            throw new CbfsWriteException("[CloudFileSystem.deleteLinkTarget] Failed to remove link target '" + file.toString(this) + "'");
         }
         counter.remove(file);

      } else {
         // Only the newest link, the last in the reverse list, takes over as the target; the other
         // links are pointed at it by moveLinkTarget.
         Link link = (Link)reverseLinkList.get(reverseLinkList.size() - 1);
         final String sIJob = link.getSetName();
         final String sIPath = link.getKey();
         final String sIQPath = link.getTargetPath();
         final BackupFileType iIType = BackupFileType.fromCode(sIQPath);
         final String sByJob = link.getSourcePath();

         BackupFile ibf = getBackupFile(sIJob, sIPath, iIType, sByJob);
         if (ibf == null) {
            throw new CbfsWriteException("[CloudFileSystem.deleteLinkTarget] Failed to obtain link '" + link.toString()
                  + "' for target '" + file.toString(this) + "'");
         }

         // the last link is replaced by the target
         String sKeepAfter = ibf.getExistAfter();
         // The link goes first so its path is free when the target is moved there.
         deleteLink(ibf, counter, false);
         moveLinkTarget(file, sIJob, sIPath, sKeepAfter, counter);
      }
   }

   private BackupFile moveLinkTarget(BackupFile from, String sInJob, String sFullPath, String sByJob, FileSizeCounter counter)
         throws CbfsException {
      if (!from.isLinkTarget()) {
         throw new CbfsWriteException(
               "[CloudFileSystem.moveLinkTarget] Backup file '" + from.toString(this) + "' is not a link target");
      }

      BackupFile to = new BackupFile<>(from);

      to.setInBackupJob(sInJob);
      to.setFullPath(sFullPath);
      to.setCanonicalPath(sFullPath);
      to.setExistAfter(sByJob);

      // move the file and insert it into the index
      moveNonLinkFile(from, to, counter);

      String reverseLink = from.getReverseLink();
      ArrayList reverseLinkList;

      try {
         reverseLinkList = BackupSetActions.parseBackupFileEntries(reverseLink);
      } catch (BfsException e) {

         throw new CbfsWriteException("[CloudFileSystem.moveLinkTarget] Failed to parse reverse link '" + reverseLink + "'", e);
      }

      String sNewTO = to.getBackupJob();
      String sNewTPath = to.getFullPath();
      String sNewTType = to.getType();

      Link sReverseLink;
      Iterator it = reverseLinkList.iterator();

      BackupFile dstBF;
      Link tempLink;

      // One new link value, pointing to the moved target, is written into every link in the
      // reverse list.
      tempLink = new Link(sInJob, sNewTO, sNewTPath, sNewTType, false);

      // point all links to the new location
      while (it.hasNext()) {
         sReverseLink = (Link)(it.next());
         dstBF = getTargetBackupFile(sReverseLink);
         dstBF.setTarget(tempLink);

         try {
            index.updateBackupFile(dstBF.getInBackupJob(), dstBF);
         } catch (IOException e) {
            throw new CbfsWriteException("[CloudFileSystem.moveLinkTarget] Failed to update backup file link '" + dstBF + "' to index",
                  e);
         }
      }

      return to;
   }

   private void deleteLink(BackupFile bf, FileSizeCounter counter, boolean ignoreNonExistent) throws IndexException,
         IndexOpenException, CbfsWriteException {
      if (!bf.isLink()) {
         throw new CbfsWriteException("[CloudFileSystem.deleteLink] Backup file '" + bf.toString(this) + "' is not a link");
      }

      try {
         // lets the handler below compile
         if (false) throw (BdbWriteException) null;
         index.deleteBackupFile(bf.getInBackupJob(), bf);
      } catch (BdbWriteException e) {
         throw new IndexException("[CloudFileSystem.deleteLink] Failed to delete backup file '" + bf.toString(this) + "'",
            e);
      }

      // Deleted links are counted with remove, as the other delete paths here also do.
      counter.remove(bf);

      Link link;

      try {
         try {
            link = Link.parseLink(bf.getTarget());
         } catch (BfsException e) {
            throw new CbfsWriteException("[CloudFileSystem.deleteLink] Failed to parse link target for backup file '"
                  + bf.toString(this) + "'", e);
         }

         BackupFile tbf = getTargetBackupFile(link);
         if (tbf == null) {
            throw new CbfsWriteException("[CloudFileSystem.deleteLink] Failed to obtain link target for backup file '"
                  + bf.toString(this) + "'");
         }

         String reverseLinks = tbf.getReverseLink();
         // An empty reverse link list needs no update.
         if ("".equals(reverseLinks)) {
            return;
         }

         String newReverse;

         try {
            newReverse = BackupSetActions.removeBackupFileEntry(reverseLinks, bf);
         } catch (BfsException e) {
            throw new CbfsWriteException("[CloudFileSystem.deleteLink] Failed to remove link from reverse link '" + reverseLinks + "'",
                  e);
         }

         try {
            tbf.setReverseLink(newReverse);
            index.updateBackupFile(tbf.getInBackupJob(), tbf);
         } catch (IOException e) {
            throw new IndexException(
                  "[CloudFileSystem.deleteLink] Failed to update target backup file '" + tbf.toString(this) + "'", e);
         }
      } catch (CbfsException e) {
         if (!ignoreNonExistent) {
            throw e;
         }
      }
   }

   private BackupFile moveLink(BackupFile from, final String sInJob, String sFullPath, String sByJob, FileSizeCounter counter)
         throws CbfsWriteException {
      Link link;

      try {
         link = Link.parseLink(from.getTarget());
      } catch (BfsException e) {
         throw new CbfsWriteException("[CloudFileSystem.moveLink] Failed to parse link target for backup file '" + from.toString(this)
               + "'", e);
      }

      try {
         BackupFile targetFile = getTargetBackupFile(link);

         from.setExistAfter(sByJob);
         // The new link copies the old one, with its new exist-after value, before the old link is
         // deleted, so the target's reverse list keeps a link to it.
         BackupFile bf = createLink(sInJob, sFullPath, targetFile, sByJob, counter, from);

         deleteLink(from, counter, false);
         return bf;
      } catch (CbfsException e) {
         throw new CbfsWriteException("[CloudFileSystem.moveLink] Failed to move link from '" + from + "' to ' sInBackupJob=" + sInJob
               + " sFullPath=" + sFullPath + " sBackupByJob=" + sByJob, e);
      }
   }

   private BackupFile moveNonLinkFile(BackupFile from, BackupFile to, FileSizeCounter counter) throws CbfsException {
      String fromJob = from.getInBackupJob();
      String toJob = to.getInBackupJob();

      // Only plain files with physical data are moved on the storage; directories and file system
      // objects change only in the index.
      if (from.isFile() && !from.isFileSystemObject()) {
         try {
            movePhysicalFiles(from, to);
         } catch (CbfsException e) {
            String errMsg = MessageFormat.format(
               "[CloudFileSystem.moveNonLinkFile] Cannot move backup file: Error=''{0}''.", e.getMessage());
            try {
               // When the physical move fails, the source entry is still removed from the index;
               // the finally block then always throws.
               index.deleteBackupFile(fromJob, from);
            } catch (Exception ex) {
               String path = from.getFullPath();
               errMsg += " Also failed to delete '" + path + "' from index.";
            } finally {
               throw new CbfsException(errMsg, e);
            }
         }
      }

      try {
         // The destination is inserted before the source is removed, so a failure between the two
         // steps leaves a duplicate rather than losing the entry.
         index.insertBackupFile(toJob, to);
         counter.add(to);
      } catch (IOException e) {
         String errMsg = MessageFormat.format(
            "[CloudFileSystem.moveNonLinkFile] Failed to update backup file ''{0}'' to index",
                  to.toString(this));
         throw new CbfsException(errMsg);
      }

      try {
         index.deleteBackupFile(fromJob, from);
         counter.remove(from);
      } catch (IOException e) {
         String errMsg = MessageFormat.format(
            "[CloudFileSystem.moveNonLinkFile] Failed to remove backup file ''{0}'' from index",
                  from.toString(this));
         throw new CbfsException(errMsg);
      }

      return to;
   }

   /**
    * Obtain the last listed file with path <code>fullPath</code> in <code>inBackupJob</code>. For
    * directories only directories match; otherwise files, deltas and links match.
    *
    * @param inBackupJob
    *           the backup job of the file
    * @param fullPath
    *           the full path of the file
    * @param type
    *           the type of backup files to search in
    * @return the last matching file; null if none
    */
   public final BackupFile getLatestFile(String inBackupJob, String fullPath, BackupFileType type) {
      BackupFile bf = null;
      BackupFile candidate;
      BackupFileIterator it = listDirectFilesFiltered(inBackupJob, fullPath, null);
      String sBFType = type.getCode();
      while (it.hasNext()) { // scan for the later backup files
         candidate = it.nextFile();
         String sCandidateType = candidate.getType();

         // The last matching entry in listing order wins; for a directory query only directories
         // count, otherwise files, deltas and links count.
         if (BackupFileType.DIR.matchesCode(sBFType)
               ? !BackupFileType.DIR.matchesCode(sCandidateType)
               : !BackupFileType.FILE.matchesCode(sCandidateType) //
                     && !BackupFileType.DELTA_INC.matchesCode(sCandidateType) //
                     && !BackupFileType.DELTA_DIFF.matchesCode(sCandidateType) //
                     && !BackupFileType.LINK.matchesCode(sCandidateType)) {
            continue;
         }

         bf = candidate;
      }

      return bf;
   }

   @SneakyThrows
   public final InputStream getInputStream(final BackupFile file) {
      if (file.isLink()) {
         String target = file.getTarget();
         try {
            return getInputStream(getTargetBackupFile(Link.parseLink(target)));
         } catch (BfsException e) {
            String errMsg = MessageFormat.format(
               "[CloudFileSystem.getInputStream] Failed to parse link target ''{0}'' from ''{1}''", target,
                     file.toString(this));
            throw new CbfsWriteException(errMsg, e);
         }
      }

      // A file with its own chunks is streamed straight from the destinations.
      if (!file.isSharedBlock()) {
         return new ChunkedInputStream(this, destinations, file);
      }

      try {
         int start = file.getBlockStart();
         int length = file.getBlockLength();
         ArrayList dstList = file.getChunks();
         boolean hasDest = dstList != null && !dstList.isEmpty();
         CloudManager cld;
         // The first chunk's timestamp is the destination ID; a file with no chunk list uses
         // destination 0.
         if (hasDest) {
            TimestampedCounter chunk = (TimestampedCounter)(file.getChunks().get(0));
            long cldID = chunk.getTimestamp();
            cld = destinations.getCldMgrByDestID(cldID);
         } else {
            long cldID = 0;
            cld = destinations.getCldMgrByDestID(cldID);
         }

         // A local disk can read the byte range in place, so nothing is cached.
         if (cld instanceof LocalDiskManager) {
            String path = getChunkPath(file, 0);
            String key = FileUtil.getParentPath(path);
            String name = FileUtil.getFileName(path);
            return ((LocalDiskManager)cld).getRangeInputStream(key, name, start, length);
         }

         // other destinations: download the whole block into a local cache file first
         File dstDir = this.index.getIndexDir().getParentFile();
         File cache = new File(dstDir, "cache");
         // Cache files are named by backup job and block sequence, so every file in the same
         // shared block uses one download.
         File cacheFile = new File(cache, file.getBackupJob() + "_" + file.getBlockSeq() + ".bin");

         FileKey ck = new FileKey(cacheFile);
         FileKey lk = null;

         synchronized (downloads) {
            // The entry is removed to look it up; the path that finds it puts it back.
            lk = (FileKey)(downloads.remove(ck));
            if (lk == null) {
               // register this download; evicted entries whose cache file cannot be deleted are put back
               FileKey evicted;
               // Putting an entry may evict another; if the evicted file still exists and cannot
               // be deleted, it is put back, which may evict the next one in turn.
               for (CacheEntry2 entry = downloads.putEntry(ck, ck);
                     entry != null && FileUtil.exists((evicted = (FileKey)(entry.getValue()))._file)
                           && !FileUtil.delete(evicted._file);
                     entry = downloads.putEntry(evicted, evicted)) {
               }
            } else {
               // another thread is downloading the same block
               downloads.putEntry(lk, lk);
               while (!lk._done) {
                  // Waiters leave only when the download succeeded or failed; a failed download
                  // ends every waiter with an exception.
                  if (lk._failed) {
                     String errMsg = MessageFormat.format(
                        "[CloudFileSystem.getInputStream] Failed to download ''{0}'' to ''{1}''",
                              file.toString(this), lk._file);
                     throw new CbfsException(errMsg);
                  }

                  // wait releases the downloads lock until the downloading thread calls notifyAll.
                  downloads.wait();
               }
            }
         }

         if (lk == null) {
            try {
               try {
                  File fileDir = cacheFile.getParentFile();
                  if (!FileUtil.exists(fileDir)) {
                     FileUtil.makeDirectory(fileDir);
                  }

                  InputStream in = new ChunkedInputStream(this, destinations, file);
                  try {
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(cacheFile), 65536);
                     try {
                        byte[] buf = new byte[65536];
                        int read;
                        while ((read = in.read(buf)) != -1) {
                           out.write(buf, 0, read);
                        }
                     } finally {
                        out.close();
                     }
                  } finally {
                     in.close();
                  }
                  // _done is set only after the whole block is written and both streams are
                  // closed.
                  ck._done = true;
               } catch (Throwable e) {
                  // Any failure is recorded instead of thrown, so the waiters are always woken and
                  // told.
                  ck._failed = true;
               }
            } finally {
               synchronized (downloads) {
                  if (ck._failed) {
                     downloads.remove(ck);
                  }
                  downloads.notifyAll();
               }
            }
            if (ck._failed) {
               String errMsg = MessageFormat.format(
                  "[CloudFileSystem.getInputStream] Failed to download ''{0}'' to ''{1}''",
                        file.toString(this), ck._file);
               throw new CbfsException(errMsg);
            }
         }

         // Each reader opens its own range on the shared cache file, from the block start for the
         // block length.
         return new RangeInputStream(cacheFile, start, length);
      } catch (InterruptedException e) {
         String errMsg = MessageFormat.format(
            "[CloudFileSystem.getInputStream] Failed to obtain inputstream for ''{0}''", file.toString(this));
         throw new CbfsWriteException(errMsg, e);
      } catch (IOException e) {
         String errMsg = MessageFormat.format(
            "[CloudFileSystem.getInputStream] Failed to obtain inputstream for ''{0}''", file.toString(this));
         throw new CbfsWriteException(errMsg, e);
      }
   }

   public final InputStream getInputStreamByKey(String sCfsInstanceBackupJob, String sFullBackupJob, String iKey,
         String sQPath)
               throws CbfsException {
      BackupFileIterator it = listDirectFilesFiltered(sCfsInstanceBackupJob, sFullBackupJob, null);
      while (it.hasNext()) {
         BackupFile bf = it.nextFile();
         String file_type = bf.getType();
         String file_key = bf.getBackupJob();
         // The type is compared with iKey and the backup job with sQPath; the first match is
         // returned.
         if (file_type.equals(iKey) && file_key.equals(sQPath)) {
            return getInputStream(bf);
         }
      }

      String errMsg = MessageFormat.format(
         "[CloudFileSystem.getInputStream] Failed to find backup file: InJob=''{0}'' Path=''{1}'' Type=''{2}'' ByJob=''{3}''",
               sCfsInstanceBackupJob, sFullBackupJob, iKey, sQPath);
      throw new CbfsException(errMsg);
   }

   /**
    * @throws CbfsException
    *            if the backup file type is not writable or no shared stream can be obtained
    */
   public final OutputStream getOutputStream(BackupFile bf, long lFileSize) throws CbfsException {

      // check output stream request file type
      String bftype = bf.getType();
      BackupFileType type = BackupFileType.fromCode(bftype);
      if (type != BackupFileType.FILE && type != BackupFileType.DELTA_DIFF && type != BackupFileType.DELTA_DIFF_TMP
            && type != BackupFileType.DELTA_INC && type != BackupFileType.DELTA_INC_TMP
            && type != BackupFileType.CHECKSUM && type != BackupFileType.CHECKSUM_DELTA
            && type != BackupFileType.CHECKSUM_DELTA_TMP && type != BackupFileType.CHECKSUM_TMP) {
         String sInBackupJob = bf.getInBackupJob();
         String sFullBackupJob = bf.getFullPath();
         String sByJob = bf.getBackupJob();
         String errMsg = MessageFormat.format(
            "[CloudFileSystem.getOutputStream] Invalid backup file type InJob=''{0}'' Path=''{1}'' Type=''{2}'' ByJob=''{3}''",
                  sInBackupJob, sFullBackupJob, bftype, sByJob);
         throw new CbfsException(errMsg);
      }

      // Data that is not block data is always written as separate chunks and gets no block
      // sequence.
      if (!bf.isBlockData()) {
         return new ChunkedOutputStream(this, destinations, bf, bufferSize2, CHUNK_SIZE);
      }

      // small files are written into shared blocks
      boolean shouldUseShared =
         lFileSize < SHARED_BLOCK_THRESHOLD && type == BackupFileType.FILE;
      if (!shouldUseShared) {
         synchronized (this) {
            // Large files and non-FILE types get a block of their own; the start and length are
            // set to -1 to mark them.
            bf.setBlockSeq(blockSeq++);
         }
         bf.setBlockStart(-1);
         bf.setBlockLength(-1);

         return new ChunkedOutputStream(this, destinations, bf, bufferSize2, CHUNK_SIZE);
      }

      synchronized (this) {
         while (true) {
            try {
               // A pooled shared stream is reused, and the new file starts at the stream's current
               // length.
               SharedBlockOutputStream out = pooledStreams.removeFirst();
               int id = out.getBlockSeq();

               bf.setBlockSeq(id);
               bf.setBlockStart(out.getTotalLength());
               out.setBackupFile(bf);

               return out;
            } catch (NoSuchElementException e) {
               try {
                  // Only one new shared writer is made at a time; other threads wait for a stream
                  // to come back to the pool.
                  if (pendingWriters > 0) {
                     this.wait();
                  } else {
                     pendingWriters++;
                     // The sequence counter is raised under the instance lock, so two blocks never
                     // get the same number.
                     bf.setBlockSeq(blockSeq++);
                     bf.setBlockStart(0);
                     return new SharedBlockOutputStream(this, destinations, bf, bufferSize2, CHUNK_SIZE);
                  }
               } catch (InterruptedException e1) {
                  String errMsg = MessageFormat.format(
                     "[CloudFileSystem.getOutputStream] Failed to obtain OutputStream for path=''{0}''",
                           bf.getFullPath());
                  throw new CbfsException(errMsg, e1);
               }
            }
         }
      }
   }

   public final String getChunkPath(BackupFile bf, final int iChunkNo) {
      String inBackupJob = bf.getInBackupJob();
      String fullPath = bf.getFullPath();
      String sType = bf.getType();
      String backupJob = bf.getBackupJob();
      int sBlockSeq = bf.getBlockSeq();
      String sChunkPath = getPhysicalFilePath(inBackupJob, fullPath, sType, backupJob, iChunkNo, sBlockSeq);
      return sChunkPath;
   }

   @SneakyThrows
   public final String getPhysicalFilePath(String sInBackupJob, String sFullBackupJob, String sType,
         String sQPath, final int iChunkNo, int sBlockSeq) {
      StringBuffer path = new StringBuffer(256);

      if (sBlockSeq >= 0) {
         // block data: <blocks dir>/<backup job>/<block seq >> 13>/<padded block seq>[_<padded chunk no>].bak
         String blockRoot = index.getBlocksDir();
         char sep = FileUtil.getSeparator(blockRoot);
         path.append(blockRoot);
         if (blockRoot.charAt(blockRoot.length() - 1) != sep) {
            path.append(sep);
         }
         path.append(sQPath);
         path.append("/");
         // Blocks are grouped 8192 per directory: the shift by 13 divides by 2^13, so block 10000
         // lands in directory 1 and block 8191 in directory 0.
         int dir1 = sBlockSeq >> 13;
         path.append(dir1);
         path.append("/");
         // The block name is the six-digit padded hex sequence, so block 26 becomes "00001a";
         // sequences above 0xFFFFFF make getPaddedNumber throw.
         String blockName = getPaddedNumber(sBlockSeq);
         path.append(blockName);

         // Chunk 0 has no suffix, so the first chunk keeps the bare block name and later chunks
         // add "_" and their padded number, for example "00001a_000002.bak".
         if (iChunkNo > 0) {
            String number = getPaddedNumber(iChunkNo);
            path.append("_");
            path.append(number);
         }
         path.append(".bak");
         return path.toString();
      }

      String filesDir = index.getFilesDir();
      char sep = FileUtil.getSeparator(filesDir);

      StringBuffer sPath = new StringBuffer(filesDir.length() + 32);
      sPath.append(filesDir);

      if (filesDir.charAt(filesDir.length() - 1) != sep) {
         sPath.append(sep);
      }
      sPath.append(sInBackupJob);
      path.append(sPath.toString());

      // With no full path, the result is only the files directory joined with the backup job, with
      // no hashed elements after it.
      if (sFullBackupJob == null || "".equals(sFullBackupJob)) {
         return path.toString();
      }

      try {
         // hash each path element, walking up to the root or to a cached parent
         KeyPath tree = new PathTree();
         String sQPathToUse = sType;

         String cachePath = sFullBackupJob;
         do {
            // Only directory lookups consult the path cache; the first pass carries the caller's
            // type, and every later pass is a parent, so a file leaf is always hashed itself.
            if (BackupFileType.fromCode(sQPathToUse) == BackupFileType.DIR) {
               // The cached value is removed while it is read; the parent path of the result is
               // stored again after the tree is built, which keeps recently used parents in the
               // bounded cache.
               String cacheResult = (String)(pathCache.remove(cachePath));
               if (cacheResult != null) {
                  tree.push(cacheResult);
                  // A cache hit already holds the whole hashed prefix of this directory, so the
                  // walk stops here instead of hashing every ancestor again.
                  break;
               }
            }

            String eHFolder = getHashedName(cachePath, sQPathToUse, sQPath, iChunkNo);
            tree.push(eHFolder);
            // Every element above the leaf is a parent folder and is hashed with type "T", not
            // with the leaf's own type.
            sQPathToUse = "T";

            cachePath = FileUtil.getParentPath(cachePath);
         } while (cachePath != null);

         // build the destination path from the tree
         StringBuffer result = new StringBuffer(256);
         String sFolder;
         while ((sFolder = (String)(tree.pop())) != null) {
            if (result.length() != 0) {
               result.append("/");
            }
            result.append(sFolder);
         }
         String sPathProcess = result.toString();

         // The entry is keyed by the logical parent and holds the hashed parent, so a sibling
         // under the same folder reuses it; a top-level entry has no parent and is not cached.
         String cacheKey = FileUtil.getParentPath(sFullBackupJob);
         if (cacheKey != null) {
            String valueKey = FileUtil.getParentPath(sPathProcess);
            pathCache.putEntry(cacheKey, valueKey);
         }

         path.append("/");
         path.append(sPathProcess);

         return path.toString();
      } catch (UnsupportedEncodingException e) {
         throw new CbfsException("[CloudFileSystem.getPhysicalFilePath] Unexpected exception", e);
      }
   }

   private String getHashedName(final String fullBackupJob, final String sQPath, final String backupJob,
         final int iChunkNo)
               throws CbfsException, UnsupportedEncodingException {
      String nameUsed = FileUtil.getFileName(fullBackupJob);
      // The name falls back to the whole path when there is no last element, which keeps the hash
      // input from being empty.
      if ("".equals(nameUsed) || nameUsed == null) {
         nameUsed = fullBackupJob;
      }
      long key;
      boolean isDir = BackupFileType.fromCode(sQPath) == BackupFileType.DIR;

      Object cacheHit;
      // The lookup removes the entry; a hit is not put back, so only misses refill the cache.
      if (isDir) {
         cacheHit = dirHashes.remove(nameUsed);
      } else {
         cacheHit = fileHashes.remove(nameUsed);
      }

      if (cacheHit != null) {
         key = ((Long)cacheHit).longValue();
      } else {
         byte[] nameBytes = nameUsed.getBytes("UTF-16");
         HashDigest alg = new HashDigest();

         // Each round feeds the UTF-16 name and, if present, the shared key again: 32 rounds with
         // a common key and 1 round without one.
         for (int i = 0; i < hashRounds; i++) {
            alg.update(nameBytes, 0, nameBytes.length);
            if (encryptKeyBytes != null) {
               alg.update(encryptKeyBytes, 0, encryptKeyBytes.length);
            }
         }

         byte[] digest = new byte[alg.getDigestSize()];
         alg.doFinal(digest, 0);

         // The first eight digest bytes become the key as a long.
         key = NumberUtil.readLong(digest, 0);
         if (BackupFileType.fromCode(sQPath) == BackupFileType.DIR) {
            // Directory keys are cut to their low 32 bits, so a directory hash always lies between
            // 0 and 0xFFFFFFFF, while file keys keep all 64 bits.
            key &= 0xFFFFFFFFL;
            dirHashes.putEntry(nameUsed, Long.valueOf(key));
         } else {
            fileHashes.putEntry(nameUsed, Long.valueOf(key));
         }
      }

      String name = BackupSetFileSystem.buildFileName(key, sQPath, backupJob, true);

      // Only files get a chunk suffix; directories along the path never do, so every chunk of a
      // file shares one parent folder.
      if (!isDir) {
         if (iChunkNo > 0) {
            String chunk = name + "_";
            name = chunk + getPaddedNumber(iChunkNo);
         }
      }

      return name;
   }

   private static String getPaddedNumber(int number) throws CbfsException {
      // The largest value that still fits six hex digits is 0xFFFFFF (16777215); anything larger
      // would widen the name and break the fixed width.
      if (number > 0xFFFFFF) {
         throw new CbfsException("[CloudFileSystem.getPaddedNumber] iChunkNo (" + number + ") too large");
      }

      final String result;
      // pad the hex value to six digits
      if (number > 0xFFFFF) {
         result = Integer.toHexString(number);
      } else if (number > 0xFFFF) {
         result = "0" + Integer.toHexString(number);
      } else if (number > 0xFFF) {
         result = "00" + Integer.toHexString(number);
      } else if (number > 0xFF) {
         result = "000" + Integer.toHexString(number);
      } else if (number > 0xF) {
         result = "0000" + Integer.toHexString(number);
      } else {
         result = "00000" + Integer.toHexString(number);
      }

      return result;
   }

   public final boolean isDirEmpty(String sInJob, String fullBackupJob) {
      return hasNoChildren(sInJob, fullBackupJob, true);
   }

   private boolean hasNoChildren(String sInJob, String fullBackupJob, boolean includeIncomplete) {
      BackupFile bf;
      BackupFileIterator it =
         listAllFilesFiltered(sInJob, fullBackupJob, null);
      while (it.hasNext()) {
         bf = it.nextFile();
         // Entries not in the index are skipped; incomplete entries count only when
         // includeIncomplete is set.
         if (!bf.isInIndex() || !(includeIncomplete || bf.isCompleted())) {
            continue;
         }

         final String sFullPath = bf.getFullPath();
         final String sPath = BackupFile.getParent(sFullPath);
         // For the root, given as "", any entry whose parent is null is a direct child.
         if ("".equals(fullBackupJob) && sPath == null) {
            // a file directly under the root
            return false;
         } else if (sPath != null && sPath.equals(fullBackupJob)) {
            return false;
         }
      }
      return true;
   }

   public final BackupFile getTargetBackupFile(Link link) throws IndexException, IndexOpenException {
      String sInJob = link.getSetName();
      String sFullBackupJob = link.getSourcePath();
      String sQPath = link.getKey();
      String sIType = link.getTargetPath();

      BackupFile bf = getBackupFile(sInJob, sQPath, BackupFileType.fromCode(sIType), sFullBackupJob);
      if (bf == null) {
         throw new IndexOpenException("[CloudFileSystem.getTargetBackupFile] File '" + sQPath + "' in Job ='" + sInJob
               + "' FullBackupJob='" + sFullBackupJob + "' Type='" + sIType + "' does not exists!");
      }

      // Links may only point to completed files; a missing target and an incomplete one throw
      // different exceptions.
      if (!bf.isCompleted()) {
         throw new IndexException("[CloudFileSystem.getTargetBackupFile] File '" + sQPath + "' in Job ='" + sInJob
               + "' FullBackupJob='" + sFullBackupJob + "' Type='" + sIType + "' is not complete!");
      }
      return bf;
   }

   @SneakyThrows
   public final BackupFile getTargetBackupFile(String linkPath) {
      Link l;

      try {
         l = Link.parseLink(linkPath);
      } catch (BfsException e) {
         throw new CbfsWriteException("[CloudFileSystem.getTargetBackupFile] Failed to parse target '" + linkPath + "'", e);
      }
      BackupFile tbf = getTargetBackupFile(l);
      return tbf;
   }

   public static String getDefaultPrefix() {
      return "";
   }

   /**
    * Obtain the folder location of index.
    */
   public final String getIndexPath() {
      return index.getIndexDir().getPath();
   }

   public final void reopenIndex() {
      // The old index is closed only when it is not dirty; closeIndex has the same check.
      if (!index.isDirty()) {
         closeIndex(true);
      }

      index = new BackupSetIndex(index.sourcePath, index.backupSetName, index.indexDir, index.accessMode, index.event,
            index.eventListener);
   }

   public final void shutdown() {
      closeIndex(true);
   }

   public final void closeIndex(boolean commit) {
      // A dirty index is left open, with its caches and downloads untouched.
      if (index.isDirty()) {
         return;
      }

      ChunkedOutputStream.closeAll();
      index.closeIndex(commit);

      fileHashes.clear();
      dirHashes.clear();
      pathCache.clear();
      synchronized (downloads) {
         // remove the downloaded cache files
         for (Iterator i = downloads.iterator(); i.hasNext();) {
            CacheEntry2 entry = (CacheEntry2)(i.next());
            FileKey fc = (FileKey)(entry.getValue());
            // The downloaded block files are deleted along with their entries, so a reopened index
            // never reads an old cache file.
            FileUtil.delete(fc._file);
         }
         downloads.clear();
      }
   }

   protected void updateFile(BackupFile bf) throws IndexException {
      index.updateBackupFile(bf.getInBackupJob(), bf);
   }

   @Override
   public String toString() {
      return "CloudFileSystem{" + "bsidx=" + index + ", dest2cld=" + destinations.toString() + ", genevt=" + generalEvent + '}';
   }

   public final String getFilePath(String sInstanceKey) {
      StringBuilder sReqFilePath = new StringBuilder();
      sReqFilePath.append(filesRoot).append("/").append(sInstanceKey);
      return sReqFilePath.toString();
   }

   protected final String getFilesRoot() {
      return filesRoot;
   }

   public final BackupFileIterator listJobFiles(String sBackupJob) {
      return listAllFiles(sBackupJob, null);
   }

   private void deletePhysicalFiles(BackupFile from) throws CbfsException {
      long id;
      int count;
      ArrayList dstList = from.getChunks();

      count = dstList.size();

      TimestampedCounter chunk;

      if (from.isSharedBlock()) {
         BackupFile sKey = new BackupFile<>();
         String blockJob = from.getBackupJob();
         sKey.setInBackupJob(blockJob);
         sKey.setType("F");
         sKey.setFullPath("$" + getPaddedNumber(from.getBlockSeq()));
         sKey.setBackupJob(blockJob);

         // The shared block entry is found by its "$" name in the job of the file, with type "F".
         BackupFile block = index.getFirstBackupFile(blockJob, sKey);
         // The file's range is marked as deleted inside the block; the block data stays until
         // every range is deleted.
         block.setBackupBlockDelete(from.getBlockStart(), true);
         updateFile(block);

         boolean isEmpty = block.isSharedBlocksEmpty();

         // the shared block is only removed once all files in it are deleted
         if (!isEmpty) {
            return;
         }

         chunk = (TimestampedCounter)(dstList.get(0));
         id = chunk.getTimestamp();
         String name = getChunkPath(from, 0);
         try {
            CloudManager dest = destinations.getCldMgrByDestID(id);
            dest.deleteFile(name);
            index.deleteBackupFile(block.getInBackupJob(), block);
         } catch (Exception e) {
            String errMsg = MessageFormat.format(
               "[CloudFileSystem.deletePhysicalFiles] Failed to delete path ''{0}''", name);
            throw new CbfsException(errMsg, e);
         }
      } else if (count == 0) { // no chunk list: the file is on the first destination
         if (from.isBlockData()) {
            return;
         }
         CloudManager destination = destinations.getCldMgrByDestID(0L);
         String path = getChunkPath(from, 0);
         try {
            // lets the handler below compile
            if (false) throw (CloudException) null;
            destination.deleteFile(path);
         } catch (CloudException e) {
            String errMsg = MessageFormat.format(
               "[CloudFileSystem.deletePhysicalFiles] Failed to delete path ''{0}''", path);
            throw new CbfsException(errMsg, e);
         }
      } else {
         // Each chunk is deleted on the destination named by its timestamp; one failed chunk does
         // not stop the others.
         for (int i = 0; i < count; i++) {
            chunk = (TimestampedCounter)(dstList.get(i));
            id = chunk.getTimestamp();
            String path = getChunkPath(from, i);

            try {
               // lets the handler below compile
               if (false) throw (CloudException) null;
               CloudManager dest = destinations.getCldMgrByDestID(id);
               dest.deleteFile(path);
            } catch (CloudException e) {
               // failures on single chunks are ignored
               continue;
            }
         }
      }
   }

   private boolean movePhysicalFiles(BackupFile from, BackupFile to) throws CbfsException {
      boolean rs;
      int count;
      long id;
      CloudManager dest;
      ArrayList dstList = from.getChunks();
      count = dstList.size();

      CloudException thrown = null;
      ArrayList moved = new ArrayList(8);

      rs = false;
      // Block data stays where it is; the destination entry only takes over the block sequence,
      // range and chunk list.
      if (from.isBlockData()) {
         to.setBlockSeq(from.getBlockSeq());
         to.setBlockStart(from.getBlockStart());
         to.setBlockLength(from.getBlockLength());
         to.setChunks(from.getChunks());
         rs = true;
      } else if (count == 0) {
         CloudManager from_dest = destinations.getCldMgrByDestID(0L);
         String from_path = getChunkPath(from, 0);
         dest = from_dest;
         String dest_path = getChunkPath(to, 0);
         String parent_path = FileUtil.getParentPath(dest_path);

         try {
            // Whatever is already at the destination is deleted first; if nothing is there, its
            // parent folders are made.
            if (dest.exists2(dest_path)) {
               dest.deleteFile(dest_path);
            } else if (parent_path != null) {
               dest.mkdirs(parent_path);
            }
         } catch (CloudException e) {
            String errMsg = MessageFormat.format(
               "[CloudFileSystem.movePhysicalFiles] Failed to prepare parent folders for ''{0}''", dest_path);
            throw new CbfsException(errMsg, e);
         }

         try {
            rs = from_dest.renameTo2(from_path, dest_path);
         } catch (CloudException ce) {
            rs = false;
            thrown = ce;
         }
      } else {
         // rs ends true only if every chunk moved; a failure stops the loop so the chunks
         // already moved can be put back.
         for (int i = 0; i < count; i++) {
            TimestampedCounter chunk = (TimestampedCounter)(dstList.get(i));
            id = chunk.getTimestamp();
            dest = destinations.getCldMgrByDestID(id);

            String from_path = getChunkPath(from, i);
            String dest_path = getChunkPath(to, i);
            String parent_path = FileUtil.getParentPath(dest_path);

            try {
               if (dest.exists2(dest_path)) {
                  dest.deleteFile(dest_path);
               } else if (parent_path != null) {
                  dest.mkdirs(parent_path);
               }
            } catch (CloudException e) {
               String errMsg = MessageFormat.format(
                  "[CloudFileSystem.movePhysicalFiles] Failed to prepare parent folders for ''{0}''", dest_path);
               throw new CbfsException(errMsg, e);
            }

            try {
               rs = dest.renameTo2(from_path, dest_path);
               if (rs) {
                  // Only chunks that really moved are recorded, so the rollback renames exactly
                  // these back.
                  moved.add(new PendingMove(dest, from_path, dest_path));
               } else {
                  break;
               }
            } catch (CloudException ce) {
               rs = false;
               thrown = ce;
               break;
            }
         }
      }

      if (rs) {
         return true;
      }

      // roll back the chunks already moved
      Iterator iter = moved.iterator();
      PendingMove move;
      CloudManager cloud;
      String fromPath;
      String toPath;

      // The rollback is best effort; a failed rename back is ignored and the original error is
      // still thrown.
      while (iter.hasNext()) {
         move = (PendingMove)(iter.next());
         cloud = move.getCloudManager();
         fromPath = move.getFromPath();
         toPath = move.getToPath();
         try {
            cloud.renameTo2(toPath, fromPath);
         } catch (CloudException e) {
            // ignored
         }
      }

      String errMsg = MessageFormat.format(
         "[CloudFileSystem.movePhysicalFiles] Failed to move physical backup file, bfFrom=''{0}'' and bfTo=''{1}''",
               from, to);
      if (thrown == null) {
         throw new CbfsException(errMsg);
      } else {
         throw new CbfsException(errMsg, thrown);
      }
   }
}
