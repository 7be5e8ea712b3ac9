/*
 * Supplies a backup upload walker with entries from the local disk, optionally read through a
 * shadow copy. openIterator lists the disk roots and createIterator lists one folder's children.
 * Each of them filters paths, resolves them with lookupFile, converts supported entries with
 * toLocalFile and inserts them under the "Current" key into a BlockDB, which the returned
 * PathIterator then walks. UNC levels are not listed from disk: the "\\\\" level gets one
 * placeholder per server and a server level gets its shares, taken from the selected sources and
 * include/only filters. Selection questions are passed to the BackupSet, and processedCount,
 * shared by every listing call, triggers a db commit every 8192 entries.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.afc.io.EfsInputStream;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LocalFileLister
    extends UploadProvider
{
  /**
   * Set when global debug logging is on or the named system property equals "true" in any case; it
   * gates the listing trace output.
   */
  private static final boolean debug = DebugLog.debugEnabled || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.hotUpload.MiniUtil_Backup.debug"));

  protected ObcRes messages;

  protected BackupSet backupSet;

  protected BackupSetEvent backupSetEvent;

  /**
   * Names from DiskUtil.listLogicalDrives; lookupFile reads a path without the shadow copy when
   * its file name equals one of them.
   */
  private String[] excludedNames = DiskUtil.listLogicalDrives();

  /**
   * Starting value of the per-lookup shadow-copy choice; lookupFile may turn it off for a single
   * path without changing this field.
   */
  private boolean shadowCopyEnabled;

  /**
   * Folder returned by getRootDir, which openBlockDb uses as the place for its databases.
   */
  protected String baseDir;

  /**
   * Counts entries seen across all listing calls on this instance; whenever it reaches a multiple
   * of 8192 the current BlockDB is committed.
   */
  protected int processedCount = 0;

  /**
   * Maps each root path to an integer type: drive roots from File.listRoots get 3 and, on Windows
   * with UNC selections, "\\\\" gets 4. loadRoot2 lists these keys and toLocalFile derives the
   * volume type from them.
   */
  private HashMap<String, Integer> rootTypes = new HashMap<String, Integer>();

  /**
   * Checked by the folder listing loop before each entry.
   */
  private boolean cancelled = false;

  /**
   * Copy of the selected sources, extended in the constructor with the existing top folders of
   * include and only filters.
   */
  private ArrayList<String> sourceList;

  /**
   * May be null; when set, lookupFile and toLocalFile translate between volume paths and shadow
   * paths through it.
   */
  private ShadowCopy shadowCopy;

  public LocalFileLister(ShadowCopy sc, ObcRes messages, BackupSet bset, BackupSetEvent backupSetEvent, boolean shadowCopyEnabled, String baseDir)
  {
    this.shadowCopy = sc;
    this.messages = messages;
    this.backupSet = bset;
    this.backupSetEvent = backupSetEvent;
    this.shadowCopyEnabled = shadowCopyEnabled;
    // A new list, so the filter folders appended below leave the backup set's own list unchanged.
    this.sourceList = new ArrayList<String>(bset.getSelectedSourceList());
    this.baseDir = baseDir;

    // Built here so loadRoot2 and toLocalFile find the root types ready.
    initRootTypes();

    // Additional source list from "Only" or "Include" filters
    ArrayList<Filter> filterList = backupSet.getEffectiveFilterList();
    for (Iterator<Filter> fit = filterList.iterator(); fit.hasNext();)
    {
      Filter filter = fit.next();
      // Only filters flagged as include or only contribute folders.
      if (!filter.getInclude() && !filter.getOnly())
      {
        continue;
      }

      String filterTopDir = filter.getTopDir();
      // Exclude source list that are just the root dir. Omit backslash first in case of having "C:\"
      if (new File(filterTopDir).getParentFile() != null && filterTopDir.endsWith(File.separator))
      {
        // For example "C:\\Data\\" becomes "C:\\Data", while "C:\\" keeps its backslash because it
        // has no parent.
        filterTopDir = filterTopDir.substring(0, filterTopDir.length() - 1);
      }
      // Skips the UNC or Unix root itself and its direct children; with Unix paths, for example,
      // "/" and "/home" are skipped while "/home/user" is kept.
      if ( (filterTopDir.startsWith("\\\\") || filterTopDir.startsWith("/"))
          && ("\\\\".equals(filterTopDir) || "/".equals(filterTopDir) || new File(filterTopDir).getParent().equals("\\\\") || new File(filterTopDir).getParent().equals("/")))
      {
        continue;
      }

      File src = new File(filterTopDir);
      // On Windows the canonical form is used, falling back to the absolute path on any exception.
      if (PlatformFlags.isWindows)
      {
        try
        {
          filterTopDir = src.getCanonicalPath();
        }
        catch (Exception ex)
        {
          filterTopDir = src.getAbsolutePath();
        }
      }

      // Folders missing on disk are dropped, so only existing filter folders join sourceList.
      if (FileUtil.exists(new File(filterTopDir)))
      {
        sourceList.add(filterTopDir);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @lombok.SneakyThrows
  public EventSource lookupFile(String uploadPath, boolean shallow) throws FileNotFoundException
  {
    FileEntry src = null;
    String filePath = uploadPath;

    // Local copy, so turning shadow copy off for one path leaves later lookups unaffected.
    boolean useShadowCopy = shadowCopyEnabled;

    // No shadow copy for excluded names and system files
    if (PlatformFlags.isWindows && useShadowCopy)
    {
      // The name is taken from the volume form of the path, so a shadow path and its volume path
      // give the same name.
      String volumePath = shadowCopy.ShadowPathToVolume(filePath);
      String fileName = new File(volumePath).getName();
      boolean bContain = false;
      for (int i = 0; excludedNames != null && i < excludedNames.length; i++)
      {
        if (fileName.equals(excludedNames[i]))
        {
          bContain = true;
          break;
        }
      }
      // A drive-name match or a system file is read directly rather than through the shadow copy.
      if ( bContain || FileUtil.isSystemFile(uploadPath))
      {
        useShadowCopy = false;
      }
    }

    // With a shadow copy, existence is checked on the shadow side and filePath is replaced by the
    // shadow path before the native entry is created.
    if (shadowCopy != null)
    {
      String shadowPath = null;
      File src2 = new File(filePath);
      shadowPath = shadowCopy.VolumeToShadowPath(filePath);
      File dst = null;
      if (filePath.endsWith(":\\"))
      {
        dst = new File(shadowPath, "\\");
      }
      else
      {
        dst = new File(shadowPath);
      }

      // exist is false only when the shadow path is neither "\\\\" nor a bare UNC host and dst is
      // missing on disk; those two forms are accepted without a disk check.
      boolean exist = !shadowPath.equals("\\\\") && !FileUtil.isUncHostOnly(shadowPath) && !FileUtil.exists(dst) ? false : true;

      if (!exist)
      {
        String filePathMsg = filePath;
        // When the original path exists but its shadow counterpart does not, the message shows
        // both as "path -> shadowPath".
        if (FileUtil.exists(src2) && !filePath.equals(dst.getPath()))
        {
          filePathMsg = new StringBuffer().append(filePath).append(" -> ").append(dst.getPath()).toString();
        }
        String msg = messages.getMessage("BS_FILE_DOES_NOT_EXIST", filePathMsg);
        if (FileUtil.isUncHostOnly(shadowPath))
        {
          backupSetEvent.fireLogWarnEvent(msg); // warning only
        }
        else
        {
          // loadLocalFiles2 catches this and logs the child as removed after the backup started.
          throw new FileNotFoundException(filePathMsg);
        }
      }
      filePath = shadowPath;
    }
    else
    {
      // Without a shadow copy, a missing path only logs a warning and the lookup goes on with the
      // given path.
      boolean exist = true;
      File src2 = new File(filePath);

      // the root and UNC server paths are taken as existing without checking the disk
      if (!filePath.equals("\\\\") && !FileUtil.isUncHostOnly(filePath))
      {
        exist = FileUtil.exists(src2);
      }
      if (!exist)
      {
        String msg = messages.getMessage("BS_FILE_DOES_NOT_EXIST", src2.getPath());
        backupSetEvent.fireLogWarnEvent(msg);
      }
    }

    src = FileUtil.createNativeFile(filePath, useShadowCopy);

    // A null entry becomes a RuntimeException naming the original upload path, not the shadow
    // path.
    if (src == null)
    {
      throw new RuntimeException(new StringBuffer("Cannot create NativeFile instance for the path: ").append(uploadPath).toString());
    }
    // EFS support
    if (!shallow && src.isDir() && FileUtil.isEfsPermission(src.getFilePermission()) && backupSet.isEnableBackupEFSFile())
    {
      // Shallow lookups skip this step. The raw EFS stream is read in 8192-byte chunks, each
      // converted with LineCommandUtil.bytesToString, and the text is stored on the entry as its
      // encrypted content.
      StringBuffer sb = new StringBuffer();
      InputStream in = EfsInputStream.open(src.getAbsolutePath());
      try
      {
        int readLen = 0;
        byte[] buf = new byte[8192];
        while ( (readLen = in.read(buf, 0, buf.length)) != -1)
        {
          sb.append(LineCommandUtil.bytesToString(buf, 0, readLen));
        }
      }
      catch (Exception e)
      {
        sb = new StringBuffer();// reset sb on read failure
      }
      finally
      {
        try
        {
          // A close failure is rethrown unchecked through sneakyThrow and, being thrown from
          // finally, replaces the normal return.
          in.close();
        }
        catch (IOException ex)
        {
          throw sneakyThrow(ex);
        }
      }
      src.setEncryptedContent(sb.toString());
    }

    // loadLocalFiles2 and loadRoot2 cast this back to NativeFileWrapper to reach the entry.
    return new NativeFileWrapper(src);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isFileEntry(BackupFileLocal file)
  {
    // file system objects such as links are not treated as folders
    if (file.isFileSystemObject())
    {
      return false;
    }
    return file.isDir();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getState(PathIterator it)
  {
    // Advances the PathIterator's string iterator, so each call consumes one element; null once
    // none remain.
    Iterator<String> i = it.getIterator();
    if (i.hasNext())
    {
      return i.next();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isRetryable(PathIterator it)
  {
    // True while an element remains, the same test getState makes before consuming one.
    Iterator<String> i = it.getIterator();
    return i.hasNext();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final PathIterator createIterator(MailFileFilter filter, BackupFileLocal file, BlockDB db)
  {
    // The file path is the folder to list, while this full path is the base for building each
    // child's absolute path.
    String parent = file.getFullPath();

    ArrayList<String> list = loadLocalFiles2(filter, file.getFilePath(), parent, db);

    // The db iterator is opened after the children were inserted; a null iterator is reported,
    // unchecked, as a path that is not a folder.
    Iterator fit = db.iterator();
    if (fit == null)
    {
      throw sneakyThrow(new IOException(new StringBuffer("Runtime error, this path is not a folder! -->").append(file.getFullPath()).toString()));
    }

    return new PathIterator(parent, fit, list);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isAccessible(EventSource file)
  {
    FileEntry eventSrc = null;

    if (file instanceof NativeFileWrapper)
    {
      eventSrc = ((NativeFileWrapper)file).nativeFile;
    }

    // Only wrapped entries that are links count; any other EventSource or a non-link entry gives
    // false.
    if (eventSrc != null && eventSrc.isLink())
    {
      return true;
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String resolveUploadPath(EventSource file, String currentParent)
  {
    FileEntry eventSrc = null;

    if (file instanceof NativeFileWrapper)
    {
      eventSrc = ((NativeFileWrapper)file).nativeFile;
    }

    // Stays empty unless the entry is a link, whose canonical path is then used.
    String target = "";
    if (eventSrc != null)
    {
      if (eventSrc.isLink())
      {
        target = eventSrc.getCanonicalPath();
      }
    }

    if (target != null)
    {
      target = target.trim();
      if (!"".equals(target))
      {
        // An absolute target is normalised, a relative one is resolved against currentParent;
        // non-links and blank targets give an empty string.
        if (isAbsolutePath(target))
        {
          return FileUtil.normalizePath(target);
        }
        return resolveSibling(currentParent, target);
      }
    }

    return "";
  }

  @Override
  public final boolean matchesFilter(ArrayList array, String path, boolean mailFileFilterEnable, boolean minUtil, boolean pathIsSymbolicLink)
  {
    // The backup set decides, with array as the selected list plus its deselected sources and
    // effective filters.
    return backupSet.isSelected(path, array, backupSet.getDeselectedSourceList(), backupSet.getEffectiveFilterList(), pathIsSymbolicLink);
  }

  @Override
  public final boolean matchesFilterShallow(ArrayList array, String path, boolean pathIsSymbolicLink)
  {
    // Same inputs as matchesFilter, but asks the backup set whether the path is partly selected.
    return backupSet.isPartial(path, array, backupSet.getDeselectedSourceList(), backupSet.getEffectiveFilterList(), pathIsSymbolicLink);
  }

  @Override
  public final boolean isDirectory(String parent)
  {
    return backupSet.doesPassDeselFilter(parent, PlatformFlags.isWindows);
  }

  @Override
  public final boolean isRootPath(String parent)
  {
    return backupSet.isFiltered(new File(parent));
  }

  @Override
  public final boolean containsPath(String parent, ArrayList<String> filters)
  {
    String[] depth = new String[1];
    // depth receives an extra result from the backup set that is not returned; only the boolean
    // comes back.
    boolean contains = backupSet.is_foundInSelectSrc_(parent, filters, depth, PlatformFlags.isWindows);
    return contains;
  }

  @Override
  public final File getRootDir()
  {
    return new File(baseDir);
  }

  /**
   * Inserts a folder-flagged ("T") entry whose path is the given name, with object type 0, under
   * the "Current" key; used for UNC servers and shares that are not listed from disk.
   */
  private static void insertPlaceholder(BlockDB db, String hostname)
  {
    BackupFileLocal f = new BackupFileLocal("T", "", hostname, "0", -1, "", true, "", 0, 0, "", -1, -1, "", "", "", "", "", "", "", "", "", "0", "",
        "", hostname, "");
    f.setFileSystemObjectType((byte)0);
    db.insert(new BackupFileKey<>("Current", f), f);
  }

  /**
   * Lists the entries under a folder into the block db and returns the upload paths
   * collected by the filter.
   * 
   * @param filter
   *          the filter deciding which entries are added.
   * @param currentParent
   *          the parent to be listed.
   * @param diskfileParent
   *          the absolute path of the folder whose files are to be added.
   * @param backupfiles
   *          the block db to be used to hold the entries.
   */
  protected ArrayList<String> loadLocalFiles2(MailFileFilter filter, String currentParent, String diskfileParent, BlockDB backupfiles)
  {
    // Collects upload paths returned by filter.addUploadPath; it stays empty in both UNC cases
    // below.
    ArrayList<String> list = new ArrayList<String>(16);

    // Names already given a placeholder, so a server or share reached through several sources and
    // filters is inserted once.
    HashSet dirSet = new HashSet();

    if (currentParent.equals("\\\\"))
    { // Return server names in case of "\\"

      Iterator it = backupSet.getSelectedSourceList().iterator();
      while (it.hasNext())
      {
        String src = (String)it.next();
        if (!src.startsWith("\\\\"))
        {
          continue;
        }

        // Sources whose host cannot be extracted (null) are skipped.
        String server = FileUtil.getUncHost(src);
        if (server == null)
        {
          continue;
        }

        if (dirSet.contains(server))
        {
          continue;
        }

        insertPlaceholder(backupfiles, server);
        dirSet.add(server);
      }

      // Additional source list from "Only" or "Include" filters
      Iterator<Filter> fit = backupSet.getEffectiveFilterList().iterator();
      while (fit.hasNext())
      {
        Filter filter2 = fit.next();
        if (!filter2.getInclude() && !filter2.getOnly())
        {
          continue;
        }

        String filterTopDir = filter2.getTopDir();
        if (!filterTopDir.startsWith("\\\\"))
        {
          continue;
        }
        String server = FileUtil.getUncHost(filterTopDir);
        if (server == null)
        {
          continue;
        }

        if (dirSet.contains(server))
        {
          continue;
        }

        insertPlaceholder(backupfiles, server);
        dirSet.add(server);
      } // while (fit.hasNext())

      // Only placeholders are inserted at this level; no upload paths are returned.
      return list;
    } // if (currentParent.equals("\\\\"))

    // At a server level, each selected source or include/only filter starting with this server
    // contributes its share, provided the share exists on disk.
    if (FileUtil.isUncHostOnly(currentParent))
    {
      Iterator it = backupSet.getSelectedSourceList().iterator();
      while (it.hasNext())
      {
        String src = (String)it.next();
        // A plain string prefix test.
        if (!src.startsWith(currentParent))
        {
          continue;
        }

        String childPath = FileUtil.getUncShare(src);
        if (childPath == null)
        {
          continue;
        }
        if (dirSet.contains(childPath))
        {
          continue;
        }

        File child = new File(childPath);
        // Shares that cannot be reached get no placeholder.
        if (!child.exists())
        {
          continue;
        }

        insertPlaceholder(backupfiles, childPath);
        dirSet.add(childPath);
      }

      // Additional source list from "Only" or "Include" filters
      Iterator<Filter> fit = backupSet.getEffectiveFilterList().iterator();
      while (fit.hasNext())
      {
        Filter filter2 = fit.next();
        if (!filter2.getInclude() && !filter2.getOnly())
        {
          continue;
        }

        String filterTopDir = filter2.getTopDir();
        if (!filterTopDir.startsWith(currentParent))
        {
          continue;
        }
        String childPath = FileUtil.getUncShare(filterTopDir);
        if (childPath == null)
        {
          continue;
        }

        if (dirSet.contains(childPath))
        {
          continue;
        }

        File child = new File(childPath);
        if (!child.exists())
        {
          continue;
        }

        insertPlaceholder(backupfiles, childPath);
        dirSet.add(childPath);
      } // while (fit.hasNext())

      return list;
    } // if (FileUtil.isUncHostOnly(currentParent))

    // Ordinary folders are read from disk; each child name is joined to diskfileParent, not
    // currentParent.
    FolderIterator dir = FolderIterator.list(currentParent);

    if (debug)
    {
      System.out.println(new StringBuffer("[MiniUtilBackup] [loadLocalFiles] List path = '").append(currentParent).append("'").toString());
    }

    try
    {
      while (dir.hasNext())
      {
        // stop listing once cancelled
        if (cancelled)
        {
          break;
        }

        ++processedCount;

        // Mask test that is true when processedCount is 8192, 16384 and so on, so large listings
        // commit in batches.
        if ( (processedCount & 8191) == 0)
        { // commit every 8192 files
          backupfiles.commit();
        }

        String name = (String)dir.next();
        File nextFile = new File(diskfileParent, name);

        String childPath = nextFile.getAbsolutePath();

        try
        {

          char filterFlag = filter.filterStatus(childPath);
          // Only an entry whose combined flag is 'T' is looked up and added; any other flag skips
          // it.
          filterFlag = MailFileFilter.combineFlags(filterFlag, '~');

          if (debug)
          {
            DebugLog.printDebug("MiniUtilBackup", "loadLocalFiles(HotUploader, String, String, BlockDB)", new StringBuffer().append(
                (filterFlag == 'T') ? "Add" : "Do NOT add").append(" child path = '").append(childPath).append("'").toString());
          }

          if (filterFlag != 'T')
          {
            continue;
          }

          // Throws FileNotFoundException when the child vanished after listing; that case is
          // logged below and the loop goes on.
          EventSource nextNatFile = lookupFile(childPath, false);

          if (nextNatFile != null)
          {

            // A null upload path adds nothing to the list, yet a supported entry is still inserted
            // into the db.
            String uploadPath = filter.addUploadPath(childPath, nextNatFile);
            if (uploadPath != null)
            {
              list.add(uploadPath);
            }

            FileEntry nextFileEntry = ((NativeFileWrapper)nextNatFile).nativeFile;

            // Unsupported entries stay out of the db.
            if (nextFileEntry.isSupported())
            {
              BackupFileLocal f = toLocalFile(nextFileEntry, childPath);
              backupfiles.insert(new BackupFileKey<>("Current", f), f);
            }
          }
        }
        catch (FileNotFoundException e)
        {
          String msg = messages.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", childPath);
          backupSetEvent.fireLogInfoEvent(msg);
        }
      } // while (dir.hasNext())

    }
    finally
    {
      // The folder handle is closed even after cancellation or an unchecked error from lookupFile.
      if (dir != null)
      {
        dir.close();
      }
    }

    return list;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final PathIterator openIterator(MailFileFilter folderFilter, BlockDB MainDB) throws FileNotFoundException
  {
    // list the root entries first
    ArrayList<String> list = loadRoot2(folderFilter, MainDB);

    // opens an iterator over all files/folders under root
    Iterator fit = MainDB.iterator();
    if (fit == null)
    {
      throw sneakyThrow(new IOException("Runtime error, fail to list root"));
    }

    // The root-level iterator uses an empty parent path.
    return new PathIterator("", fit, list);
  }

  /**
   * Lists each rootTypes key as a root entry the same way loadLocalFiles2 lists folder children,
   * sharing processedCount and its commit rhythm. Unlike that listing, a FileNotFoundException
   * from lookupFile is not caught here and ends the whole root listing.
   */
  protected ArrayList<String> loadRoot2(MailFileFilter filter, BlockDB backupfiles) throws FileNotFoundException
  {
    ArrayList<String> list = new ArrayList<String>(16);

    Set<Map.Entry<String, Integer>> pairs = rootTypes.entrySet();
    for (Iterator<Map.Entry<String, Integer>> itor = pairs.iterator(); itor.hasNext();)
    {
      Map.Entry<String, Integer> p = itor.next();
      String rootPath = p.getKey();

      ++processedCount;

      if ( (processedCount & 8191) == 0)
      { // commit every 8192 files
        backupfiles.commit();
      }

      char filterFlag = filter.filterStatus(rootPath);
      filterFlag = MailFileFilter.combineFlags(filterFlag, '~');

      if (debug)
      {
        DebugLog.printDebug("MiniUtilBackup", "loadRoot(HotUploader, BlockDB)", new StringBuffer().append(
            (filterFlag == 'T') ? "Add" : "Do NOT add").append(" root path = '").append(rootPath).append("'").toString());
      }

      if (filterFlag != 'T')
      {
        continue;
      }
      EventSource nextNatFile = lookupFile(rootPath, false);
      if (nextNatFile != null)
      {

        String uploadPath = filter.addUploadPath(rootPath, nextNatFile);
        if (uploadPath != null)
        {
          list.add(uploadPath);
        }

        FileEntry nextFileEntry = ((NativeFileWrapper)nextNatFile).nativeFile;

        if (nextFileEntry.isSupported())
        {
          BackupFileLocal f = toLocalFile(nextFileEntry, rootPath);
          backupfiles.insert(new BackupFileKey<>("Current", f), f);
        }
      }
    }

    return list;
  }

  /**
   * Builds the BackupFileLocal record stored in the db for a native entry: full path, folder flag,
   * time, sizes, permission, volume type and link or EFS details.
   */
  public BackupFileLocal toLocalFile(FileEntry file, String fullPath)
  {
    boolean isDir = false;
    if (file.isLink())
    {
      // A link's folder flag follows its target type, where type 0 counts as a folder.
      isDir = FileUtil.getLinkTargetType(file) == 0;
    }
    else
    {
      isDir = file.isDir();
    }
    String isDirFlag = isDir ? "T" : "F";

    // strip off the trailing backslash
    if (PlatformFlags.isWindows && fullPath.endsWith("\\") && !fullPath.endsWith(":\\") && !fullPath.endsWith("\\\\"))
    {
      // For example "C:\\Data\\" becomes "C:\\Data"; "C:\\" and "\\\\" keep their ending.
      fullPath = fullPath.substring(0, fullPath.length() - 1);
    }

    long lastModified = file.getLastModified();
    long fileSize = file.getSize();
    String filePerm = file.getFilePermission();
    long custDefinOrgFileSize = file.getActualFileSize();
    String volumeType = "";
    if (MacDiskUtil.isMac)
    {
      volumeType = "MAC_FORK_FILE";
    }
    else
    {
      // The volume form of the path is matched against the root keys in either prefix direction,
      // and the first match in map iteration order supplies the type.
      String shadowPath = shadowCopy != null ? shadowCopy.ShadowPathToVolume(file.getPath()) : file.getPath();
      int type = 0; // no matching root
      @SuppressWarnings("rawtypes")
      Set<Map.Entry<String, Integer>> rt = rootTypes.entrySet();
      for (Iterator itor = rt.iterator(); itor.hasNext();)
      {
        @SuppressWarnings("rawtypes")
        Map.Entry<String, Integer> p = (Map.Entry) itor.next();
        String root = p.getKey();
        if (! (shadowPath.startsWith(root) || root.startsWith(shadowPath)))
        {
          continue;
        }

        type = p.getValue();
        break;
      }
      // For example "C:\\Data\\a.txt" matches the root "C:\\" with type 3 and gives "3"; no match
      // gives an empty string.
      volumeType = (type == 0 ? "" : Integer.toString(type));
    }

    // fileSize fills both size fields, and the native path is stored alongside fullPath.
    BackupFileLocal localForBFileInfo = new BackupFileLocal(isDirFlag, "", fullPath, Long.toString(lastModified), (long)-1, "", true, "", fileSize, fileSize, "", (short) -1,
        (short) -1, "", "", "", "", "", "", "", filePerm, volumeType, Long.toString(custDefinOrgFileSize), "", "", file.getPath(), "");

    // drive roots carry no file permission
    if (fullPath.endsWith(":\\"))
    {
      localForBFileInfo.setFilePermission("");
    }
    // The UNC root "\\\\" always gets object type 0; any other path takes the entry's link type.
    localForBFileInfo.setFileSystemObjectType("\\\\".equals(fullPath) ? (byte)0
        : file.getLinkType());

    if (file.isLink())
    {
      byte targetType = FileUtil.getLinkTargetType(file);

      // A link's actual original size is recorded as "0".
      localForBFileInfo.setActualOrgFileSize("0");

      localForBFileInfo.setFileSystemObjectTargetType(targetType);
      String path = file.FileSystemObjectTargetPath();
      localForBFileInfo.setFileSystemObjectTargetPath(path);

      String currentPath = shadowCopy != null ? shadowCopy.ShadowPathToVolume(file.getAbsolutePath()) : file.getAbsolutePath();
      // An absolute target is normalised; a relative one is resolved against the link's own path,
      // in volume form when a shadow copy is in use.
      String canonicalPath = UploadProvider.isAbsolutePath(path) ? FileUtil.normalizePath(path) : UploadProvider.resolveSibling(currentPath, path);
      try
      {
        // When canonicalising fails, the joined target path is stored as it is.
        canonicalPath = FileUtil.canonicalPath(canonicalPath);
      }
      catch (RuntimeException e)
      { // keep the unresolved path
      }
      localForBFileInfo.setFileSystemObjectTargetCanonicalPath(canonicalPath);
    }
    else
    {
      boolean isEFS = backupSet.isEnableBackupEFSFile();
      // Applies only when the registry helper is available, the permission marks EFS and the
      // backup set enables EFS backup.
      if (WindowsRegistryUtil.isAvailable && FileUtil.isEfsPermission(filePerm) && isEFS)
      {
        // mark EFS files with their own file system object type
        localForBFileInfo.setFileSystemObjectType((byte)19);
      }
    }

    return localForBFileInfo;
  }

  /**
   * On Windows, "\\\\" is added with type 4 if any selected source, or failing that any filter top
   * folder, is a UNC path; then every root from File.listRoots is added with type 3.
   */
  protected void initRootTypes()
  {
    if (PlatformFlags.isWindows)
    {
      boolean added = false;
      Iterator it = backupSet.getSelectedSourceList().iterator();
      while (it.hasNext())
      {
        String src = (String)it.next();
        if (src.startsWith("\\\\"))
        {
          rootTypes.put(new StringBuffer("\\\\").toString(), new Integer(4));
          added = true;
          break;
        }
      }

      if (!added)
      {
        Iterator<Filter> it0 = backupSet.getEffectiveFilterList().iterator();
        while (it0.hasNext())
        {
          Filter filter = (Filter)it0.next();
          if (filter.getTopDir().startsWith("\\\\"))
          {
            rootTypes.put(new StringBuffer("\\\\").toString(), new Integer(4));
          }
        }
      }
    } // if (PlatformFlags.isWindows)

    File[] roots = File.listRoots();
    for (int i = 0, len = roots.length; i < len; i++)
    {
      File root = roots[i];
      rootTypes.put(root.getAbsolutePath(), new Integer(3));
    }
  }

  @Override
  public String getRemotePath(BackupFileLocal i)
  {
    // Both remote and local paths are the full path stored by toLocalFile.
    return i.getFullPath();
  }

  @Override
  public String getLocalPath(BackupFileLocal i)
  {
    return i.getFullPath();
  }

  @Override
  public void reset()
  {
    // Stops the folder listing loop at its next entry; nothing here sets the flag back.
    cancelled = true;
  }

  @Override
  public final int getFilterStatus(String parent, boolean isPathSymbolicLink)
  {
    // Delegates to the backup set with its effective filter list.
    return backupSet.calculateFilStatus(parent, backupSet.getEffectiveFilterList(), isPathSymbolicLink);

  }

  @Override
  @lombok.SneakyThrows
  public BlockDB openBlockDb(String name)
  {
    // The key and value classes are loaded by name once and cached in static fields; a missing
    // class surfaces as NoClassDefFoundError, and checked exceptions from the BlockDB constructor
    // escape unchecked through SneakyThrows.
    return new BlockDB(null, getRootDir(), name, backupFileKeyClass == null ? (backupFileKeyClass = loadClass("com.ixdaria.afc.bfs.cloud.BackupFileKey")) : backupFileKeyClass,
        backupFileLocalClass == null ? (backupFileLocalClass = loadClass("com.ixdaria.obc.core.profile.BackupFileLocal")) : backupFileLocalClass, true, true, "rw",
        268435584, 512, (short)128, 320, (byte)9, 12, 2, 8192, 4096);
  }

  /**
   * Returns the canonical path, or the input unchanged when canonicalisation throws.
   */
  public String toUploadPath(String absPath)
  {
    try
    {
      return FileUtil.canonicalPath(absPath);
    }
    catch (Exception e)
    {
      return absPath;
    }
  }

  @Override
  public final String getRootPath()
  {
    // The backup set's working folder, separate from the baseDir behind getRootDir.
    return backupSet.getWorkingDir();
  }

  /**
   * Filled lazily by openBlockDb and shared by all instances.
   */
  private static Class backupFileKeyClass;

  private static Class backupFileLocalClass;

  private static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // The ClassNotFoundException is kept as the cause of the error.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased, so the checked exception leaves unchanged; the RuntimeException
    // return type lets callers write throw sneakyThrow(e) to satisfy flow analysis.
    throw (T) thrown;
  }
}
