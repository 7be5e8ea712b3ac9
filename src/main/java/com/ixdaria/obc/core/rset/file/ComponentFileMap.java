package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode$Database;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode$FileDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps the backup file paths of a VSS component to the locations they are restored to, and keeps
 * the component's databases keyed by EDB path.
 */
public class ComponentFileMap
    extends RestoreLocation {
  /** The path of the component. */
  private String componentPath = "";

  /** File locations keyed by upper-case "path,fileSpec". */
  private HashMap<String, FileLocation> locations =
      new HashMap<String, FileLocation>();

  /** Databases of the component keyed by EDB path. */
  private HashMap<String, IVSSBasic$ComponentNode$Database> databases =
      new HashMap<String, IVSSBasic$ComponentNode$Database>();

  /**
   * Called to initialize object.
   */
  public ComponentFileMap() {
    // Fields are already initialised at declaration; reset keeps one place that defines the empty
    // state.
    reset();
  }

  /**
   * Called to reset object.
   */
  private void reset() {
    componentPath = "";
    locations.clear();
    databases.clear();
  }

  /**
   * Resets this object and loads the file descriptors and databases of a component.
   *
   * @param path The path of the component.
   * @param descriptorSet File descriptors of the component.
   * @param databaseSet Databases of the component.
   */
  public final void load(String path,
      ArrayList<IVSSBasic$ComponentNode$FileDescriptor> descriptorSet,
      ArrayList<IVSSBasic$ComponentNode$Database> databaseSet) {
    // Reset any previously collected values.
    reset();

    // Each descriptor is given an empty alternate path, so resolved paths default to the original
    // location.
    componentPath = path;

    if (descriptorSet != null) {
      for (IVSSBasic$ComponentNode$FileDescriptor entry : descriptorSet) {
        // Map each descriptor to its original location.
        addLocation(entry.getPath(), entry.getFileSpec(), "");
      }
    }

    // Add one or more database definitions.
    addDatabases(databaseSet);
  }

  /**
   * Adds a set of databases to be managed by this class.
   *
   * @param databaseSet Databases to add; ignored if null.
   */
  public final void addDatabases(ArrayList<IVSSBasic$ComponentNode$Database> databaseSet) {
    // Index databases by their EDB path.
    if (databaseSet != null) {
      for (IVSSBasic$ComponentNode$Database database : databaseSet) {
        // When two databases share an EDB path, the later one replaces the earlier one.
        databases.put(database.getEdbPath(), database);
      }
    }

  }

  /**
   * @return The component path.
   */
  public final String getComponentPath() {
    return componentPath;
  }

  /**
   * Searches for the location of a file using just the file name.
   *
   * @param fileName The name of the file.
   * @return The corresponding location.
   */
  public final FileLocation findLocation(String fileName) {
    // Search entries for file based on name.
    for (Map.Entry<String, FileLocation> ent : locations.entrySet()) {
      Map.Entry<String, FileLocation> e = ent;

      // Return the location when the key ends with the file name.
      if (e.getKey().endsWith(fileName.toUpperCase())) {
        return e.getValue();
      }
    }

    // File not found.
    return null;
  }

  /**
   * Associates an alternate location with a backup path and file specification.
   *
   * @param fullFilePath The backup location of the matched file(s).
   * @param fileSpec The file name or file name matching character string.
   * @param newLocation The alternate location where matched file(s) is/are found.
   */
  public final void addLocation(String fullFilePath, String fileSpec, String newLocation) {
    // Ensure path of new location is terminated.
    if (!"".equals(newLocation) && !newLocation.endsWith("\\")) {
      // An empty location stays empty so that FileLocation falls back to the original path. Any
      // other location gains a trailing backslash, for example "D:\data" becomes "D:\data\".
      newLocation += "\\";
    }

    // Add location to mapping list.
    putLocation(fullFilePath, fileSpec, new FileLocation(fullFilePath, newLocation, fileSpec));
  }

  /**
   * Records a mapping to be used during substitution of loaded backup set path/file names.
   *
   * @param fullFilePath The backup location of the matched file(s).
   * @param fileSpec The file name or file name matching character string.
   * @param location The location of the matched file(s).
   */
  public final void putLocation(String fullFilePath, String fileSpec, FileLocation location) {
    // Ensure source path name is terminated.
    if (!fullFilePath.endsWith("\\")) {
      // Terminating the path makes "C:\db" and "C:\db\" produce the same key.
      fullFilePath += "\\";
    }

    // Save source location and planned mapping name.
    locations.put(new StringBuffer().append(fullFilePath).append(',').append(fileSpec).toString().toUpperCase(), location);
  }

  /**
   * Searches the mapped locations to compute the resolved name of the file requested.
   *
   * @param filePath The full path of the file transferred.
   * @param fileSpec The name of the file transferred
   * @return The mapped name of the received file path.
   */
  public final String resolvePath(String filePath, String fileSpec) {
    // Insert end-of-path delimiter.
    if (!filePath.endsWith("\\")) {
      // Terminates the path the same way putLocation does, so that lookups build the same key.
      filePath += "\\";
    }

    // Key of the specific file location.
    String onLocation = new StringBuffer().append(filePath).append(',').append(fileSpec).toString().toUpperCase();

    // Return a matching location.
    if (locations.containsKey(onLocation)) {
      // An exact path and file match takes priority over a wildcard entry.
      return locations.get(onLocation).getResolvedPath();
    }

    // Key matching all files under the path.
    String onAnyLocation = new StringBuffer().append(filePath).append(",*").toString().toUpperCase();

    // Fall back to the terminated path if no mapping matches.
    return locations.containsKey(onAnyLocation) ? locations.get(onAnyLocation).getResolvedPath() : filePath;
  }

  /**
   * @return The keys of {@code locations}.
   */
  public final Set<String> getLocationKeys() {
    // This is the live key view, so removing keys through it changes the mapping.
    return locations.keySet();
  }

  /**
   * Accesses the collected set of databases.
   *
   * @return Databases keyed by EDB path.
   */
  public final HashMap<String, IVSSBasic$ComponentNode$Database> getDatabases() {
    // Returns the internal map itself, so changes made by callers affect this object.
    return databases;
  }

  public final HashMap<String, FileLocation> getLocations() {
    return locations;
  }

  /** True while no file location is held, so the component's descriptors are still to be loaded. */
  public final boolean needsLoad() {
    return locations.isEmpty();
  }

}
