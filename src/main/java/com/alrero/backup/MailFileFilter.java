/*
 * Holds a queue of upload paths to visit and the filter paths that decide which locations belong
 * to the backup, delegating path conversion and file lookup to an UploadProvider. The constructor
 * fills the queue from sorted, deduplicated converted paths. Callers then loop over hasMore and
 * nextFile, and each nextFile may append a newly found location to both the queue and the filter
 * list through addUploadPath, so the walk can grow while it runs. The status methods return the
 * chars 'T' or 'F' rather than booleans.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public final class MailFileFilter {
   private UploadProvider provider;
   private boolean initialized = false;
   private IdList pending;
   private ArrayList<String> filterPaths;
   private ArrayList relatedPaths = new ArrayList();

   /**
    * Maps true to 'T' (84) and false to 'F' (70), the char flags used throughout.
    */
   private static char toFlag(boolean value) {
      return (char)(value?84:70);
   }

   public MailFileFilter(ArrayList<String> paths, ArrayList<String> filterPathList, UploadProvider provider, boolean initialized) {
      HashSet seen = new HashSet();
      this.pending = new IdList(0);
      ArrayList sorted = new ArrayList(paths);
      // Sorting the copy fixes the queue order, and hence the ids, alphabetically by original
      // path; the caller's list is left untouched.
      Collections.sort(sorted);

      for(int i = 0; i < sorted.size(); ++i) {
         String path = (String)sorted.get(i);

         try {
            path = provider.toUploadPath(path);
         } finally {
            // Two inputs that convert to the same upload path are queued only once.
            if(!seen.contains(path)) {
               seen.add(path);
               this.pending.add(path);
            }
         }
      }

      this.initialized = initialized;
      this.provider = provider;
      this.filterPaths = new ArrayList<String>();
      Iterator<String> iterator = filterPathList.iterator();

      while(iterator.hasNext()) {
         String path = iterator.next();

         try {
            path = provider.toUploadPath(path);
         } finally {
            this.filterPaths.add(path);
         }
      }

      // Filter paths are kept sorted here, though later additions in addUploadPath are appended at
      // the end.
      Collections.sort(this.filterPaths);
   }

   public final boolean hasMore() {
      return this.pending.hasNext();
   }

   /**
    * Takes the next queued path and fails if the provider cannot look it up. It then registers any
    * new upload location and returns null when the native entry is unsupported. The changed flag
    * is true when the path is a directory or a root path.
    */
   public final FileSelection nextFile() throws FileNotFoundException {
      NativeFileWrapper wrapper;
      FileEntry entry;
      try {
         int id = this.pending.next();
         String path = this.pending.nameAt(id);
         EventSource source;
         if((source = this.provider.lookupFile(path, true)) == null) {
            throw new IOException((new StringBuffer("File \"")).append(path).append("\" does not exist").toString());
         } else {
            // For example, a root path that is not a directory gives combineFlags('F','T'), which
            // is 'T'.
            char flag = combineFlags(toFlag(this.provider.isDirectory(path)), toFlag(this.provider.isRootPath(path)));
            // Runs before the support check, so a location may be queued even when this call
            // returns null.
            String uploadPath = this.addUploadPath(path, source);
            wrapper = (NativeFileWrapper)source;
            if(!(entry = wrapper.nativeFile).isSupported()) {
               return null;
            } else {
               BackupFileLocal local = this.provider.toLocalFile(entry, path);
               FileSelection selection = new FileSelection(local, flag == 84, uploadPath);
               return selection;
            }
         }
      } catch (Throwable t) {
         // Every throwable, including the IOException above, is rethrown as it is rather than
         // wrapped.
         throw sneakyThrow(t);
      }
   }

   /**
    * Tries recursive matching, then shallow matching, and only then asks the provider. A provider
    * status of 2 maps to 'T' and anything else to 'F'.
    */
   public final char filterStatus(String path) {
      boolean windows = SystemInfo.isWindows;
      char status;
      if((status = this.statusOf(path, windows)) == 84) {
         return status;
      } else if((status = this.statusNonRecursive(path, windows)) == 84) {
         return status;
      } else {
         int filterStatus = this.provider.getFilterStatus(path, windows);
         if(DebugLog.debugEnabled) {
            DebugLog.debugFiltered("HotUploader", "isRelated(String, boolean)", (new StringBuffer("'")).append(path).append("' filter status is ").append(filterStatus).toString());
         }

         return toFlag(filterStatus == 2);
      }
   }

   /**
    * Unlike the status methods, this needs the trimmed path to exactly equal a filter entry; null
    * or blank input gives false.
    */
   public final boolean matchesFilter(String path) {
      String trimmed = path != null?path.trim():null;
      if(this.filterPaths != null && trimmed != null && !"".equals(trimmed)) {
         Iterator<String> iterator = this.filterPaths.iterator();

         String filterPath;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            filterPath = iterator.next();
         } while(!trimmed.equals(filterPath));

         return true;
      } else {
         return false;
      }
   }

   public final char checkStatus(String path) {
      return this.statusOf(path, SystemInfo.isWindows);
   }

   /**
    * Checks filterPaths first and relatedPaths only if that fails.
    */
   private char statusOf(String path, boolean windows) {
      boolean matched;
      if(matched = this.provider.matchesFilter(this.filterPaths, path, true, true, windows)) {
         return toFlag(matched);
      } else {
         matched = this.provider.matchesFilter(this.relatedPaths, path, true, true, windows);
         return toFlag(matched);
      }
   }

   public final char checkStatusNonRecursive(String path) {
      return this.statusNonRecursive(path, SystemInfo.isWindows);
   }

   private char statusNonRecursive(String path, boolean windows) {
      boolean matched;
      if(matched = this.provider.matchesFilterShallow(this.filterPaths, path, windows)) {
         return toFlag(matched);
      } else {
         matched = this.provider.matchesFilterShallow(this.relatedPaths, path, windows);
         return toFlag(matched);
      }
   }

   /**
    * Gathers the queued names whose id is below depth and asks the provider whether path is among
    * them. The loop stops at the first larger id because ids rise with position.
    */
   private boolean isWithinDepth(String path, int depth) {
      ArrayList names = new ArrayList(this.pending.size());

      for(int i = 0; i < this.pending.size(); ++i) {
         int id = this.pending.idAt(i);
         if(depth - 1 < id) {
            break;
         }

         String name = this.pending.nameAt(id);
         names.add(name);
      }

      return this.provider.containsPath(path, names);
   }

   /**
    * With all set, every queued name is considered; otherwise only those before the current one,
    * so a current id of 3 limits the check to ids 0 to 2.
    */
   public final boolean shouldInclude(String path, boolean all) {
      if(all) {
         return this.isWithinDepth(path, Integer.MAX_VALUE);
      } else {
         int current = this.pending.current();
         return this.isWithinDepth(path, current);
      }
   }

   /**
    * A first flag of 'T' or 'D' wins outright; otherwise the result follows second, so ('F','T')
    * gives 'T' and ('F','F') gives 'F'.
    */
   public static char combineFlags(char first, char second) {
      return first != 84 && first != 68?(char)(second == 84?84:70):84;
   }

   /**
    * Returns null unless the filter is initialized, the source is accessible and the path passes
    * checkStatus. Paths starting with \\ but not with \\?\ are also refused.
    */
   public final String addUploadPath(String path, EventSource source) {
      if(!this.initialized) {
         return null;
      } else if(!this.provider.isAccessible(source)) {
         return null;
      } else if(this.checkStatus(path) != 84) {
         return null;
      } else if(path.startsWith("\\\\") && !path.startsWith("\\\\?\\")) {
         return null;
      } else {
         String uploadPath = this.provider.resolveUploadPath(source, path);

         try {
            String resolved = FileUtil.resolveWindowsPath(uploadPath);
            String trimmed;
            // 'D' when the path does not exist, 'F' when already covered or empty, 'T' to add it
            int status = resolved != null && !"".equals(trimmed = resolved.trim())?(!FileUtil.exists(new File(trimmed))?68:(this.provider.containsPath(trimmed, this.filterPaths)?70:84)):70;
            // Only a resolved path that exists and is not already covered by filterPaths goes on;
            // a missing path, for example, gives 'D' and returns null.
            if(status != 84) {
               return null;
            } else {
               // UNC paths are queued in converted form, but the filter list stores the resolved
               // form.
               if(resolved.startsWith("\\\\") && !resolved.startsWith("\\\\?\\")) {
                  String converted = FileUtil.convertUncPath(resolved);
                  this.pending.add(converted);
               } else {
                  this.pending.add(resolved);
               }

               // Adding to filterPaths makes later calls see this location as covered, so it is
               // not queued twice.
               this.filterPaths.add(resolved);
               return resolved;
            }
         } catch (FileNotFoundException e) {
            return null;
         }
      }
   }

   /**
    * The unchecked cast to T is erased, so any throwable leaves without wrapping. The
    * RuntimeException return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
