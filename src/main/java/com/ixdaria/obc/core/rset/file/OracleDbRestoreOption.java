package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeFailLoadNativeDll;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeVersionMismatch;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeVersionNotSupportExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.ModuleNotInstalled;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.UnableToLoadLibrary;
import com.ixdaria.ani.util.VersionInfo;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.CloudRestoreOracleCmd;
import com.alrero.backup.DbConfig;
import com.alrero.backup.LineReader;
import com.alrero.backup.LogUtil;
import com.alrero.backup.OracleManager;
import com.alrero.backup.OracleCloneConfig;
import com.alrero.backup.OracleException;
import com.alrero.backup.ParamUtil;
import com.alrero.backup.PathMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;

/**
 * Holds the options used to restore an Oracle database backup set: the original database
 * configuration, the databases and files selected for restore, the point in time or sequence
 * number to restore to, and the alternate configuration used when cloning the database.
 */
public final class OracleDbRestoreOption
    extends RestoreLocation {

  /** The name of the database backup set configuration requiring restore. */
  private String databaseConfig = null;

  /** Used to preserve the information about the original database configuration. */
  private DbConfig connectionInfo = null;

  /** The Oracle home directory. */
  private String oracleHome = null;

  /** Version of the Oracle installation found at the Oracle home. */
  private int oracleVersion = -1;

  /** True if configuration is valid. */
  private boolean configValid = false;

  /** True if all databases listed for the configuration are in the backup. */
  private boolean dbsAvailable = false;

  /** Selected point in time, or null if a sequence number is used. */
  private String pointInTime = null;

  /** Selected sequence number. */
  private Integer sequenceNo = null;

  /** Collect the input sequence numbers for result filtering. */
  private ArrayList<Integer> sequences =
      new ArrayList<Integer>();

  /** Collects the input timestamp values for result filtering. */
  private ArrayList<String> pointsInTime =
      new ArrayList<String>();

  /** Collects database names excluded from this restore. */
  private ArrayList<String> excludedDatabases =
      new ArrayList<String>();

  /** Collects database names available in MinNeedTbls string */
  private ArrayList<String> availableDatabases =
      new ArrayList<String>();

  /** Collects database names found in the backup. */
  private ArrayList<String> databaseNames =
      new ArrayList<String>();

  /** Collects all file names for each database SID. */
  private Map<String, ArrayList<String>> databaseFiles =
      new HashMap<String, ArrayList<String>>();

  /** All files in selected (included) databases. */
  private ArrayList<String> selectedFiles =
      new ArrayList<String>();

  /** Alternate database configuration used when cloning. */
  private DbConfig alternateConnection = null;

  /** Collects a list of data files. */
  private ArrayList<String> dataFiles =
      new ArrayList<String>();

  /** Collects a list of control files. */
  private ArrayList<String> controlFiles =
      new ArrayList<String>();

  /** Collects a list of archive logs. */
  private ArrayList<String> archiveLogs =
      new ArrayList<String>();

  /** Collects a list of parameter files. */
  private ArrayList<String> parameterFiles =
      new ArrayList<String>();

  /** Describes configuration for cloning operation. */
  private OracleCloneConfig restoreConfig = null;

  /** Loader handle, also used to look up messages. */
  private Object handle = null;

  /**
   * Resets the state of this object.
   */
  private void clearState() {
    // Database backup set configuration name.
    databaseConfig = null;

    // Database configuration information.
    connectionInfo = null;

    // Oracle home and version.
    oracleHome = null;
    oracleVersion = -1;
    configValid = false;
    dbsAvailable = false;

    // Timestamp used to filter result.
    pointInTime = null;
    sequenceNo = null;
    sequences.clear();
    pointsInTime.clear();

    // List of excluded database instances.
    excludedDatabases.clear();
    availableDatabases.clear();

    // Collected list of database names and files.
    databaseNames.clear();
    databaseFiles.clear();
    selectedFiles.clear();

    // Describes configuration for cloning operation.
    alternateConnection = null;
    dataFiles.clear();
    controlFiles.clear();
    archiveLogs.clear();
    parameterFiles.clear();
    restoreConfig = null;
  }

  /**
   * Creates or reuses the loader for the given restore set.
   *
   * @param set - Encapsulation of an Oracle DB restore set.
   * @param opt - Controller options.
   * @param dest - Restore destination.
   */
  public void open(RestoreSet set, ControllerOptions opt, AbstractDestination dest)
      throws MSExMessageExpt,
      MSExchangeExpt.ExchangeFailLoadNativeDll,
      MSExchangeExpt.ExchangeVersionMismatch,
      MSExchangeExpt.ExchangeVersionNotSupportExpt,
      VSSDatabaseExpt.ModuleNotInstalled,
      VSSDatabaseExpt.UnableToLoadLibrary,
      OracleException {
    // The current handle is passed back so an existing loader can be reused; whatever the call
    // returns replaces it, so the handle must not be cached elsewhere.
    handle = CloudRestoreOracleCmd.getOrCreateLoader(handle, set, this, opt, dest);
  }

  /**
   * Passes the alternate settings to the loader.
   */
  public void close()
      throws Exception {
    // Uses the handle stored by open; until open has run the handle is still null.
    CloudRestoreOracleCmd.setAlternateInfo(handle);
  }

  /**
   * @param text - Diagnostic message used or to be used to notify operator.
   * @return The text received in parameter or its localized text is found.
   */
  private String localize(final String text) {
    // Before open the handle is null, so messages are returned untranslated rather than looked up.
    return handle != null ? CloudRestoreOracleCmd.getLoaderMessage(handle, text) : text;
  }

  /**
   * @param userConfig - Encapsulation of an Oracle DB backup set.
   * @param configName - Name of the configuration container.
   * @param fileNames - Collect all file names for each database SID.
   * @param pitValues - Input timestamp values for result filtering.
   * @param sequences - Input sequence numbers for result filtering.
   * @throws OracleException - If configuration element conflicts with current Oracle environment.
   */
  public void load(final OracleConfig userConfig, final String configName, final Map<String, ArrayList<String>> fileNames,
      final ArrayList<String> pitValues, final ArrayList<Integer> sequences)
      throws OracleException {
    // Make sure user configuration component is available.
    if (userConfig == null) {
      // Both argument checks run before clearState, so a rejected call leaves the previously
      // loaded state untouched.
      throw new OracleException(localize(OracleException.dbConfigNotFound));
    }

    // Test whether database configuration is available.
    if (configName == null || "".equals(configName)) {
      throw new OracleException(localize(OracleException.userConfigNotFound));
    }

    // Everything from here on is rebuilt from the arguments; nothing from an earlier load
    // survives.
    clearState();

    // Reset object state, but propagate exception afterwards.
    try {
      // Define named backup set name.
      databaseConfig = configName;
      LogUtil.log("[RestoreOracleDBOption.DatabaseConfig] " + databaseConfig);

      // Redefine names of files associated with databases.
      databaseFiles.clear();
      if (fileNames != null) {
        // putAll copies the map entries but shares the per-database file lists with the caller's
        // map.
        databaseFiles.putAll(fileNames);
      }

      // Redefine timestamps and sequences for filtering results.
      pointsInTime.clear();
      if (pitValues != null) {
        pointsInTime.addAll(pitValues);
      }
      this.sequences.clear();
      if (sequences != null) {
        this.sequences.addAll(sequences);
      }

      // Clear values only calculated only when backup set is reloaded.
      selectedFiles.clear();

      // Obtain database instance names from active files
      databaseNames.clear();
      for (Map.Entry<String, ArrayList<String>> entry : databaseFiles.entrySet()) {
        databaseNames.add(entry.getKey());
      }
      // Sorting gives the names a fixed order for display and for collectSelected.
      LogUtil.sortStrings(databaseNames);

      // Check that point in time is defined and within the range bracketed by the actual restore
      // points.
      pointInTime = null;
      sequenceNo = null;
      if (pointsInTime.size() > 0) {
        // List of collected database point in time markers for this backup configuration.
        LogUtil.log("[RestoreOracleDBOption.PointInTime] " + pointsInTime.toString());

        // Find latest entry in user selection.
        LogUtil.sortStrings(pointsInTime);
        // Timestamps are compared as plain strings, so they must use a format whose text order
        // matches time order. For example, "2020-01-02" sorts after "2020-01-01".
        String newPoint = pointsInTime.get(pointsInTime.size() - 1);

        if (newPoint != null && !"".equals(newPoint)) {
          // If the chosen point is at or before the earliest marker, the restore uses the first
          // sequence. If it is at or after the latest, it uses the last sequence. Only a point
          // strictly inside the range is kept as a point in time.
          String beginPoint = pointsInTime.size() > 0 ? pointsInTime.get(0) : null;
          String latestPoint = pointsInTime.size() > 0 ? pointsInTime.get(pointsInTime.size() - 1) : null;

          // Compare against bracketing value.
          if (beginPoint != null && beginPoint.compareTo(newPoint) >= 0) {
              pointInTime = null;
              sequenceNo = getFirstSequence();
          } else if (latestPoint != null && latestPoint.compareTo(newPoint) <= 0) {
            pointInTime = null;
            sequenceNo = getLastSequence();
          } else {
            pointInTime = newPoint;
            sequenceNo = null;
          }
        }
      }

      // If sequence number is defined and within the bracketed range, select it as default
      // set to restore to.
      if (this.sequences.size() > 0) {
        // List of database sequence numbers for this backup configuration.
        LogUtil.log("[RestoreOracleDBOption.Sequence] " + this.sequences.toString());

        // Sequences must be sorted before getFirstSequence and getLastSequence are called, because
        // those read the list ends as minimum and maximum. This block runs after the point-in-time
        // block, so a non-null sequence overrides any point in time chosen above.
        LogUtil.sortIntegers(this.sequences);
        Integer newSequence = this.sequences.get(this.sequences.size() - 1);
        sequenceNo = null;

        if (newSequence != null) {
          pointInTime = null;
          Integer firstSequence = getFirstSequence();
          Integer lastSequence = getLastSequence();

          // Clamps the selection to the recorded range. For example, with [3, 5, 9], a selection
          // of 9 yields the last sequence, 9.
          if (firstSequence != null && firstSequence.compareTo(newSequence) >= 0) {
              sequenceNo = firstSequence;
          } else if (lastSequence != null && lastSequence.compareTo(newSequence) <= 0) {
            sequenceNo = lastSequence;
          } else {
            sequenceNo = newSequence;
          }
        }
      }

      // Store copy of database configuration information.
      connectionInfo = new DbConfig();
      // Copies the configuration so later changes to userConfig do not affect this restore.
      connectionInfo.copyFrom(userConfig, databaseConfig);

      // List of available databases used during backup.
      availableDatabases.clear();
      ArrayList<String> dbs = null;
      // A null result from splitValues leaves the available list empty, and its sort is skipped.
      if ((dbs = LineReader.splitValues(VersionInfo.getMinNeedTbls(databaseConfig))) != null) {
        availableDatabases.addAll(dbs);
        LogUtil.sortStrings(availableDatabases);
      }

      // Check whether the configuration can be restored locally and whether all listed
      // databases are in the backup.
      configValid = isValidConfig(connectionInfo, databaseConfig);
      dbsAvailable = hasAllDatabases();

      // Reset which databases are included based on available selected databases.
      excludedDatabases.clear();
      // Every database starts out excluded, so selectedFiles stays empty until toggleExcluded
      // includes one.
      excludedDatabases.addAll(databaseNames);
      updateSelectedFiles();

      // Determine and validate the Oracle home.
      setOracleHome(OracleManager.getInstance().findOracleHome());
    } catch (Exception ex) {
      // Reset state and propagate the exception along to the caller.
      clearState();
      throw ex;
    }
  }

  /**
   * @param dataFiles - Names of all data files collected in the restore set.
   * @param controlFiles - Names of all control files collected in the restore set.
   * @param archiveLogs - Names of all archive log files collected in the restore set.
   * @param parameterFiles - Names of all parameter files collected in the restore set.
   * @return True if restore set contains more than zero data files, control files and parameter
   * files.
   */
  public boolean setFileLists(ArrayList<String> dataFiles, ArrayList<String> controlFiles,
      ArrayList<String> archiveLogs, ArrayList<String> parameterFiles) {
    // Clear the lists.
    this.dataFiles.clear();
    this.controlFiles.clear();
    this.archiveLogs.clear();
    this.parameterFiles.clear();

    // Copy redefined list of files.
    if (dataFiles != null) {
      this.dataFiles.addAll(dataFiles);
    }
    if (controlFiles != null) {
      this.controlFiles.addAll(controlFiles);
    }
    if (archiveLogs != null) {
      this.archiveLogs.addAll(archiveLogs);
    }
    if (parameterFiles != null) {
      this.parameterFiles.addAll(parameterFiles);
    }

    // Archive logs are copied but are not needed for the result.
    return hasFileLists();
  }

  /**
   * @param dbConfig - Contains database credentials used to connect to database.
   * @param dbName - Name of database configuration used during backup.
   * @return True if database service can be accessed locally.
   */
  private static boolean isValidConfig(final DbConfig dbConfig, final String dbName) {
    // Returns true only for a configuration that isRetOrg accepts, whose type names the local host
    // and whose base name has an installed service. Any exception from the service check counts as
    // invalid.
    if (VersionInfo.isRetOrg(dbName)) {
      // Prevent restore if the database is not on the local host.
      if (!ParamUtil.isLocalHost(dbConfig.getType())) {
        return false;
      } else {
        // Prevent restore if a database has not been configured for service.
        try {
          if (!OracleManager.isServiceInstalled(dbConfig.getBaseName())) {
            return false;
          }
        } catch (Exception ex) {
          return false;
        }
      }
    } else {
      // Configuration is not for an original location.
      return false;
    }

    // Valid configuration.
    return true;
  }

  /**
   * @return True if the configuration allows an alternate restore and every database listed for it
   * is in the backup.
   */
  private boolean hasAllDatabases() {
    // For a configuration that is not isRetAlt, this is always false, whatever databases are
    // present.
    if (VersionInfo.isRetAlt(databaseConfig)) {
      boolean allDatabases = true;

      // Verify each listed database is among the backed up database names.
      for (String obj : availableDatabases) {
        // An empty available list leaves allDatabases true.
        if (!databaseNames.contains(obj)) {
          allDatabases = false;
          break;
        }
      }

      // Valid configuration.
      return allDatabases;
    } else {
      // Configuration does not represent alternate database files.
      return false;
    }
  }

  /**
   * @return True if restore set contains data files, control file and parameter files.
   */
  private boolean hasFileLists() {
    // All three lists must be non-empty; archive logs are not required.
    if (dataFiles.size() > 0 && controlFiles.size() > 0 && parameterFiles.size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @param selected - Collects list of instance names which are selected for this restore.
   * @param unavailable - Collects selected instance names that are also in the available database
   * list.
   */
  public void collectSelected(ArrayList<String> selected, ArrayList<String> unavailable) {
    // Examine each database instance.
    for (String name : databaseNames) {
      // Excluded names are skipped entirely, so they never reach either output list.
      if (!excludedDatabases.contains(name)) {
        // Collect selected names found in the available database list.
        if (unavailable != null && availableDatabases.contains(name)) {
          unavailable.add(name);
        }
        // Collect database names selected for restore.
        if (selected != null) {
          selected.add(name);
        }
      }
    }
  }

  /**
   * @return True if object corresponds to a valid configuration.
   */
  public boolean isConfigValid() {
    return configValid;
  }

  /**
   * @return True if all databases listed for the configuration are in the backup.
   */
  public boolean hasAvailableDatabases() {
    return dbsAvailable;
  }

  /**
   * @return True if the configuration is valid and no database instance is selected.
   */
  public boolean isAllDatabasesExcluded() {
    if (isConfigValid()) {
      ArrayList<String> restoredDatabases = new ArrayList<String>();
      // The second list is a throwaway; only the selected count matters here.
      collectSelected(restoredDatabases, new ArrayList<String>());
      return restoredDatabases.size() == 0;
    } else {
      return false;
    }
  }

  /**
   * @return True if databases are available and no selected database instance is in the available
   * database list.
   */
  public boolean hasNoUnavailableDatabases() {
    // Returns false whenever hasAvailableDatabases is false, even if nothing is selected.
    if (hasAvailableDatabases()) {
      ArrayList<String> restoredDatabases = new ArrayList<String>();
      ArrayList<String> unavailableDatabases = new ArrayList<String>();
      collectSelected(restoredDatabases, unavailableDatabases);
      return unavailableDatabases.size() == 0;
    } else {
      return false;
    }
  }

  /**
   * @return Encapsulates the original configuration restored.
   */
  public DbConfig getConnectionInfo() {
    return connectionInfo;
  }

  /**
   * @return List of all names of files restored for this configuration.
   */
  public ArrayList<String> getSelectedFiles() {
    // Returns a copy, so callers cannot alter the internal selection.
    return new ArrayList<String>(selectedFiles);
  }

  /**
   * @return List of all names database instances found in the catalog of this configuration.
   */
  public ArrayList<String> getDatabaseNames() {
    return new ArrayList<String>(databaseNames);
  }

  /**
   * @param dbSID - Database SID whose associated file names are requested.
   * @return List of names of all files for given database instance.
   */
  public ArrayList<String> getDatabaseFiles(String dbSID) {
    // For an unknown SID, get returns null and the ArrayList copy constructor throws
    // NullPointerException.
    return new ArrayList<String>(databaseFiles.get(dbSID));
  }

  /**
   * @return Database instance excluded from restore.
   */
  public ArrayList<String> getExcludedDatabases() {
    return new ArrayList<String>(excludedDatabases);
  }

  /**
   * Updates which files are not restored based on changes to selection.
   */

  private void updateSelectedFiles() {
    selectedFiles.clear();
    for (Map.Entry<String, ArrayList<String>> entry : databaseFiles.entrySet()) {
      if (!excludedDatabases.contains(entry.getKey())) {
        selectedFiles.addAll(entry.getValue());
      }
    }
  }

  /**
   * @param dbName - Name of database to toggle inclusion/exclusion.
   */
  public void toggleExcluded(String dbName) {
    // The list never holds duplicates because names are only added when absent, so a single remove
    // is enough.
    if (excludedDatabases.contains(dbName)) {
      excludedDatabases.remove(dbName);
    } else {
      excludedDatabases.add(dbName);
    }
    // Keeps selectedFiles consistent with the exclusion list after every toggle.
    updateSelectedFiles();
  }

  /**
   * @param dbName - Name of the database.
   * @return True if the database is excluded from restore.
   */
  public boolean isExcluded(String dbName) {
    return excludedDatabases.contains(dbName);
  }

  /**
   * @param dbName - Name of the database.
   * @return True if the database is not in the available database list.
   */
  public boolean isUnavailable(String dbName) {
    return !availableDatabases.contains(dbName);
  }

  /**
   * @return First sequence number, or null if there is none.
   */
  private Integer getFirstSequence() {
    // Return earliest sequence encountered.
    if (sequences.size() > 0) {
      return sequences.get(0);
    } else {
      return null;
    }
  }

  /**
   * @return Last sequence number, or null if there is none.
   */
  private Integer getLastSequence() {
    // Return latest sequence encountered.
    if (sequences.size() > 0) {
      return sequences.get(sequences.size() - 1);
    } else {
      return null;
    }
  }

  /**
   * @return Selected point in time, or null if none.
   */
  public String getPointInTime() {
    return pointInTime;
  }

  /**
   * @return Selected sequence number, or the last sequence number if none is selected.
   */
  public Integer getSequence() {
    // Default to the latest sequence encountered.
    if (sequenceNo == null) {
      // Without an explicit selection, this falls back to the latest sequence, or null if there
      // are no sequences.
      return getLastSequence();
    } else {
      return sequenceNo;
    }
  }

  /**
   * @return The Oracle home directory.
   */
  public String getOracleHome() {
    return oracleHome;
  }

  /**
   * @param newOracleHome - The Oracle home directory.
   * @throws OracleException - If the value is empty or its version is not supported or does not
   * match the backed up database.
   */
  public void setOracleHome(String newOracleHome)
      throws OracleException {
    // Reject versions below 10.
    if (connectionInfo.getSequence() < 10) {
      throw new OracleException(localize(OracleException.dbVersionNotSupport));
    }

    if (newOracleHome == null || "".equals(newOracleHome)) {
      throw new OracleException(localize(OracleException.homeNotDefined));
    } else {
      // The detected version is stored before validation, so it stays set even when the home is
      // rejected.
      oracleVersion = OracleManager.getInstance().getVersion(null, newOracleHome);

      // Test compatibility with version 10 and later.
      if (!OracleManager.isVersion10OrLater(oracleVersion)
          || !OracleManager.isVersion10OrLater(connectionInfo.getSequence())) {
        throw new OracleException(localize(OracleException.dbVersionNotSupport));
      }

      // Installed version must match the backed up database.
      if (oracleVersion != connectionInfo.getSequence()) {
        throw new OracleException(localize(OracleException.dbVersionNotMatch));
      }

      // Accept the Oracle home.
      oracleHome = newOracleHome;
    }
  }

  /**
   * Creates and returns a set of initial values for an alternate connection which can be used to
   * run an alternate instance of the backup database. Such as when cloning.
   * @return Encapsulates an alternate connection
   */
  public DbConfig getAlternateConnection() {
    // The configuration is built once and cached. Without dbsAvailable this returns the current
    // field, which is null unless it was set earlier.
    if (dbsAvailable) {
      if (alternateConnection == null) {
        // Build the alternate configuration with a generated SID.
        alternateConnection = new DbConfig();
        alternateConnection.setName(connectionInfo.getName());
        alternateConnection.setPath("");
        // Generates a fresh SID derived from "orcl"; the root path and file suffix reuse it until
        // setAlternateSettings replaces them.
        alternateConnection.setBaseName(OracleManager.generateUniqueSid("orcl"));
        alternateConnection.setRootPath(alternateConnection.getBaseName());
        alternateConnection.setFileSuffix(alternateConnection.getBaseName());
        alternateConnection.setType("127.0.0.1");
        alternateConnection.setDir(connectionInfo.getDir());
        // Passes the Oracle home and version found by setOracleHome; these are null and -1 if no
        // home was accepted.
        alternateConnection.setVolume(oracleHome, new Integer(oracleVersion));
      }
    }
    return alternateConnection;
  }

  /**
   * @return Describes configuration for cloning operation.
   */
  public OracleCloneConfig getRestoreConfig() {
    // The clone configuration is built lazily and cached; setAlternateSettings clears it so the
    // next call rebuilds it with the new settings.
    if (dbsAvailable && hasFileLists() && restoreConfig == null) {
      restoreConfig =
          new OracleCloneConfig(controlFiles, dataFiles, parameterFiles, archiveLogs, connectionInfo,
              getAlternateConnection());
    }

    return restoreConfig;
  }

  /**
   * @param dbSID - Unique identifier used for new database.
   * @param dbPFile - Short name assigned to the new database.
   * @param dbPath - Location new files will be copied to during restore.
   * @param dbHost - Host name where database is to be re-created.
   * @param dbDir - Host directory where database is to be re-created.
   * @throws OracleException - If settings do no meet cloning requirements.
   */
  public void setAlternateSettings(String dbSID, String dbPFile, String dbPath, String dbHost,
      String dbDir)
      throws OracleException {
    // Refuse to perform this operation if appropriate files have not been restored.
    if (!dbsAvailable || !hasFileLists()) {
      // The checks run in order, and the first failing one decides the message.
      throw new OracleException(localize(OracleException.commandNotSupported));
    }

    // Verify SID has been defined, and is a valid, unique value.
    if (!OracleCloneConfig.isShortName(dbSID)) {
      throw new OracleException(localize(OracleException.cloneInfoSid));
    } else if (OracleManager.isServiceInstalled(dbSID)) {
      throw new OracleException(localize(OracleException.cloneInfoSidExist));
    }

    // Validate the file name.
    if (!OracleCloneConfig.isTokenName(dbPFile)) {
      throw new OracleException(localize(OracleException.cloneInfoUniName));
    }

    // Verify that the target file location path name is valid.
    if (!OracleCloneConfig.isIdentifier(dbPath)) {
      throw new OracleException(localize(OracleException.cloneInfoPwd));
    }

    // Only the local host is accepted.
    if (!ParamUtil.isLocalHost(dbHost)) {
      throw new OracleException(localize(OracleException.cloneInfoLocalhost));
    }

    // Save new settings.
    DbConfig newConfig = getAlternateConnection();
    newConfig.setBaseName(dbSID);
    newConfig.setFileSuffix(dbPFile);
    // The root path is the file name cut down by truncate8, while the suffix keeps the full name.
    newConfig.setRootPath(OracleCloneConfig.truncate8(dbPFile));
    newConfig.setPath(dbPath);
    newConfig.setType(dbHost);
    newConfig.setDir(dbDir);

    // Forces regeneration if model database configuration changes.
    restoreConfig = null;
  }

  /**
   * @return Primary target path mapping of the clone configuration, or null if none.
   */
  public PathMapping getPrimaryTarget() {
    OracleCloneConfig cloneConfig = getRestoreConfig();

    // Returns null whenever getRestoreConfig cannot build a configuration.
    return cloneConfig != null ? cloneConfig.getCreateFileDest() : null;
  }

  /**
   * @param createSourcePaths - True, if data file paths collected in restore set must be
   * dissociated from its component elements.
   * @return List of data files.
   */
  public Map<String, String> getDataFiles(boolean createSourcePaths) {
    // Returns null unless dbsAvailable is set and the data, control and parameter file lists are
    // all non-empty.
    OracleCloneConfig cloneConfig = getRestoreConfig();

    // Normalize path names if requested.
    if (cloneConfig != null) {
      if (createSourcePaths) {
        cloneConfig.absolutizeControlFiles();
      }
      return cloneConfig.getControlFiles();
    }

    return null;
  }

  /**
   * @param createSourcePaths - True, if control file paths collected in restore set must be
   * dissociated from its component elements.
   * @return List of control files.
   */
  public Map<String, String> getControlFiles(boolean createSourcePaths) {
    // Returns null under the same conditions as the other clone accessors.
    OracleCloneConfig cloneConfig = getRestoreConfig();

    // Normalize path names if requested.
    if (cloneConfig != null) {
      if (createSourcePaths) {
        cloneConfig.absolutizeLogFiles();
      }
      return cloneConfig.getLogFiles();
    }

    return null;
  }

  /**
   * @param createSourcePaths - True, if archive log file paths collected in restore set must be
   * dissociated from its component elements.
   * @return List of archive log files.
   */
  public Map<String, String> getArchiveLogs(boolean createSourcePaths) {
    // Returns null under the same conditions as the other clone accessors.
    OracleCloneConfig cloneConfig = getRestoreConfig();

    // Normalize path names if requested.
    if (cloneConfig != null) {
      if (createSourcePaths) {
        cloneConfig.absolutizeDataFiles();
      }
      return cloneConfig.getDataFiles();
    }

    return null;
  }

  /**
   * @return Secondary target path mapping of the clone configuration, or null if none.
   */
  public PathMapping getSecondaryTarget() {
    // Returns null whenever no clone configuration can be built.
    OracleCloneConfig cloneConfig = getRestoreConfig();

    return cloneConfig != null ? cloneConfig.getRecoveryFileDest() : null;
  }

}
