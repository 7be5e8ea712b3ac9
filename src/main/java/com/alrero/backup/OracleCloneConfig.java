/*
 * Turns a source Oracle database's init parameters, CREATE CONTROLFILE script, key/value parameter
 * list and dbf-list lines into the configuration of a clone. The constructor first runs load,
 * which parses the raw lines into maps of control, redo-log and data file names. It then runs
 * init, which builds PathMapping entries for the destination parameters and fills each file map's
 * values with absolute clone-side paths. After that, writeInitFile emits the rewritten init
 * parameters, buildCreateStatements emits a RESETLOGS controlfile script, and resolveFile,
 * findFile and remapName translate single paths. The path maps, the destinations table and the
 * unresolved flag are instance state shared by all of these, so load must run before init, and
 * both before any other instance call.
 */
package com.alrero.backup;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;

/**
 * Configuration of a cloned Oracle database, built from the source database's
 * init parameters, its {@code CREATE CONTROLFILE} script and its file lists.
 */
public final class OracleCloneConfig {

    /** Every line of {@code path}, in order. */
    public static ArrayList<String> readLines(String path) {
        return LineReader.readLines(path);
    }

    /**
     * A controlfile script: the {@code CREATE CONTROLFILE} line plus every
     * following non-empty, non-{@code --}-comment line, up to and including the
     * first one that contains {@code ;}.
     */
    public static ArrayList<String> readCreateStatements(String path) {
        // Collects the result; start becomes true at the first CREATE CONTROLFILE line, and every
        // line before it is skipped without being checked for ";".
        ArrayList<String> lines = new ArrayList<String>();
        ArrayList<String> src = LineReader.readLines(path);
        boolean start = false;
        for (String line : src) {
            if (line.startsWith("CREATE CONTROLFILE")) {
                start = true;
                lines.add(line);
            } else if (!start || "".equals(line) || line.startsWith("--")) {
                // Only lines that are exactly empty or that begin with -- at column zero are
                // dropped; whitespace-only lines and indented comments are kept.
                continue;
            } else {
                lines.add(line);
            }
            // The CREATE line itself is checked too, so a one-line statement holding ";" returns
            // just that line; dropped blank or comment lines never end the scan.
            if (line.contains(";")) {
                break;
            }
        }
        return lines;
    }

    /** The lines of {@code path} accepted by {@link OracleManager#isAddTempfile}. */
    public static ArrayList<String> readValidNames(String path) {
        // Source order is kept and duplicate lines are not removed.
        ArrayList<String> names = new ArrayList<String>();
        for (String line : LineReader.readLines(path)) {
            if (OracleManager.isAddTempfile(line)) {
                names.add(line);
            }
        }
        return names;
    }

    /** Every line of {@code path}, in order. */
    public static ArrayList<String> readRawLines(String path) {
        return LineReader.readLines(path);
    }

    /** Characters that force an init-file value to be quoted on write-out. */
    private static final String[] quoteChars = {" ", "#", "(", ")", "\"", "'", "=", ",", "-", "\\"};

    /**
     * Filled by load from lines split at their first "="; keys are case-sensitive, so lookups such
     * as "control_files" need the exact spelling.
     */
    private Map<String, String> initParams = null;         // init.ora parameters
    /**
     * Built by parseKeyValues; its trimmed values become the keys of fileNames.
     */
    private Map<String, String> parameters = null;     // key/value parameter list
    /**
     * Held as given; load scans it for the LOGFILE section and buildCreateStatements rewrites it
     * line by line.
     */
    private ArrayList<String> lines = null;                 // the CREATE CONTROLFILE text
    private ArrayList<String> dataFileLines = null;         // dbf-list rows
    /**
     * Keyed by init parameter name. After init it always holds db_create_file_dest and
     * db_recovery_file_dest, but holds an online-log or archive destination only when that
     * parameter's value contains a path separator.
     */
    private Map<String, PathMapping> destinations = new TreeMap<String, PathMapping>();
    /**
     * Keys are the control_files entries as listed, with any quotes they carry; values start empty
     * and become absolute clone paths. Stays null when the init lines have no control_files.
     */
    private Map<String, String> controlFiles = null;
    /**
     * Keys are the quoted names in the LOGFILE section; null when the script has no LOGFILE line.
     */
    private Map<String, String> logFiles = null;
    /**
     * Keys are the parameter-list values; values become paths under the db_create_file_dest target
     * and the unique-name target.
     */
    private Map<String, String> fileNames = null;
    /**
     * Keys are the quoted names in the dbf-list lines; resolved like fileNames and returned by
     * getTempFiles.
     */
    private Map<String, String> dataFileNames = null;
    /**
     * Canonical upper-case paths of the DATAFILE entries kept by buildCreateStatements.
     */
    private ArrayList<String> addedNames = new ArrayList<String>();
    /**
     * Canonical upper-case paths of the DATAFILE entries dropped by buildCreateStatements.
     */
    private ArrayList<String> unusedNames = new ArrayList<String>();

    private PathMapping sourceMapping = null;    // source db_name -> target db_name
    /**
     * Set in init to either the uniqueMapping or the nameMapping argument, depending on whether
     * db_unique_name is present; its target names the per-database folder under the destination
     * roots.
     */
    private PathMapping uniqueMapping = null;    // effective unique name
    private PathMapping nameMapping = null;      // chosen db_name rewrite
    private PathMapping rootMapping = null;      // filesystem-root remap
    /**
     * Set by resolveParam when a control file value is OMF-style, and reset at the start of each
     * writeInitFile, so it reflects only the latest write.
     */
    private boolean unresolved = false;

    public OracleCloneConfig(ArrayList<String> initLines, ArrayList<String> createSql,
            ArrayList<String> spfileLines, ArrayList<String> dbfLines, DbConfig source, DbConfig target) {
        // load has to come first because init reads initParams and the file maps. The input needs
        // a control_files parameter and a LOGFILE line in createSql, since init iterates
        // controlFiles and logFiles.
        load(initLines, createSql, spfileLines, dbfLines);
        // Base names feed sourceMapping, file suffixes uniqueMapping, root paths nameMapping and
        // volume file names rootMapping. The last two arguments sit under the target volume file
        // name, so /vol1 gives /vol1/oradata and /vol1/flash_recovery_area on Unix.
        init(new PathMapping(source.getBaseName(), target.getBaseName()),
                new PathMapping(source.getFileSuffix(), target.getFileSuffix()),
                new PathMapping(source.getRootPath(), target.getRootPath()),
                new PathMapping(source.getVolumeFileName(), target.getVolumeFileName()),
                oradataDir(target.getVolumeFileName()), flashRecoveryDir(target.getVolumeFileName()));
    }

    public static boolean isShortName(String name) {
        // One to eight letters or digits; null, empty and nine-character names fail.
        return name != null && name.matches("^[a-zA-Z0-9]{1,8}$");
    }

    public static boolean isIdentifier(String name) {
        // A letter followed by 1 to 29 word characters, so lengths 2 to 30 pass and a single
        // letter fails.
        return name != null && name.matches("^[a-zA-Z]\\w{1,29}$");
    }

    public static boolean isTokenName(String name) {
        // 1 to 30 letters, digits, _, # or $; unlike isIdentifier, a leading digit passes.
        return name != null && name.matches("^[a-zA-Z0-9_#$]{1,30}$");
    }

    public static String truncate8(String name) {
        // Null and names of eight characters or fewer come back as they are; "ABCDEFGHIJ" becomes
        // "ABCDEFGH".
        return name != null && name.length() > 8 ? name.substring(0, 8) : name;
    }

    public final boolean isUnresolved() {
        return unresolved;
    }

    private static String formatList(ArrayList<String> files) {
        // Each entry goes through quoteIfNeeded and is joined with ", ", so ["/a/c1.ctl",
        // "/b/c2.ctl"] gives "(/a/c1.ctl, /b/c2.ctl)"; null or empty input gives "()".
        String param = "";
        if (files != null) {
            for (String file : files) {
                file = quoteIfNeeded(file);
                if ("".equals(param)) {
                    param = param + file;
                } else {
                    param = param + ", " + file;
                }
            }
        }
        return "(" + param + ")";
    }

    public final Map<String, String> getParameters() {
        return parameters;
    }

    private static Map<String, String> parseKeyValues(ArrayList<String> lines) {
        // Lines that ParamUtil.splitHomeSpec splits into fewer than two pieces are dropped; for a
        // repeated key, the last line's value wins.
        Map<String, String> keyValues = new TreeMap<String, String>();
        for (String line : lines) {
            String[] array = ParamUtil.splitHomeSpec(line);
            if (array.length > 1) {
                keyValues.put(array[0], array[1]);
            }
        }
        return keyValues;
    }

    /** The second {@code '}-delimited field of {@code value}, or null. */
    public static String extractQuoted(String value) {
        // For "GROUP 1 '/u01/redo01.log' SIZE 50M" the pieces are "GROUP 1 ", "/u01/redo01.log"
        // and " SIZE 50M", so the middle one is returned; text with no quoted part gives null.
        String[] array = StringUtil.split(value, "'");
        return array != null && array.length >= 3 ? array[1] : null;
    }

    /** Populates all the file/creation/parameter tables from the raw inputs. */
    private void load(ArrayList<String> initLines, ArrayList<String> createSql,
            ArrayList<String> spfileLines, ArrayList<String> dbfLines) {
        Map<String, String> oMap = new TreeMap<String, String>();
        for (String line : initLines) {
            // A line with no "=", or with "=" as its first character, is ignored. Later "=" signs
            // stay in the value, so "log_archive_dest_1 = LOCATION=/arch" stores value
            // LOCATION=/arch. A repeated key keeps its last value.
            int offset = line.indexOf("=");
            if (offset > 0) {
                String key = line.substring(0, offset).trim();
                String param = "";
                if (line.length() > offset) {
                    param = line.substring(offset + 1).trim();
                }
                oMap.put(key, param);
            }
        }
        initParams = oMap;
        lines = createSql;
        dataFileLines = dbfLines;
        parameters = parseKeyValues(spfileLines);
        String param = initParams.get("control_files");
        String newLine;
        String[] array = null;
        // A value such as "(a, b)" loses one leading "(" and one trailing ")" and is split on
        // commas; each trimmed entry becomes a key with an empty value.
        if (param != null) {
            newLine = param.trim();
            newLine = StringUtil.trimLeading(newLine, "(");
            newLine = StringUtil.trimTrailing(newLine, ")");
            array = newLine.split(",");
        }
        if (array != null) {
            controlFiles = new TreeMap<String, String>();
            for (String file : array) {
                controlFiles.put(file.trim(), "");
            }
        }
        // The redo log files are listed in the CREATE CONTROLFILE statement
        // after LOGFILE and before DATAFILE.
        boolean start = false;
        // logFiles is created at the LOGFILE line, so it stays null when the script has none.
        // Lines before LOGFILE are ignored, and the first line starting with DATAFILE ends the
        // scan.
        for (String line : lines) {
            if (line.trim().toUpperCase().startsWith("LOGFILE")) {
                logFiles = new TreeMap<String, String>();
                start = true;
            } else if (start) {
                if (line.trim().toUpperCase().startsWith("DATAFILE")) {
                    break;
                }
                param = extractQuoted(line);
                if (param != null) {
                    logFiles.put(param.trim(), "");
                }
            }
        }
        // The data file names are the values of the key/value parameter list.
        fileNames = new TreeMap<String, String>();
        // Only values are used, so two keys with the same file name give one entry.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            fileNames.put(entry.getValue().trim(), "");
        }
        // Quoted file names in the dbf-list lines.
        this.dataFileNames = new TreeMap<String, String>();
        // Lines without a quoted part are skipped, and repeated names collapse into one key.
        for (String line : dataFileLines) {
            param = extractQuoted(line);
            if (param != null) {
                dataFileNames.put(param.trim(), "");
            }
        }
    }

    /** Derives {@code db_create_online_log_dest_N} from {@code db_create_file_dest}. */
    public final void applyCreateDestinations() {
        // init always adds db_create_file_dest. Only online log destinations that init added are
        // retargeted, to create target/unique target/N, using the current uniqueMapping field.
        PathMapping destMap = destinations.get("db_create_file_dest");
        if (destMap != null) {
            for (int index = 1; index <= 5; index++) {
                PathMapping logDest = destinations.get("db_create_online_log_dest_" + index);
                if (logDest != null) {
                    logDest.setTarget(onlineLogDir(destMap.getTarget(), index, uniqueMapping.getTarget()));
                }
            }
        }
    }

    /** Derives {@code log_archive_dest_N} from {@code db_recovery_file_dest}. */
    public final void applyRecoveryDestinations() {
        // Archive destinations 1 to 9 that init added are retargeted the same way, under the
        // db_recovery_file_dest target.
        PathMapping destMap = destinations.get("db_recovery_file_dest");
        if (destMap != null) {
            for (int index = 1; index <= 9; index++) {
                PathMapping archMap = destinations.get("log_archive_dest_" + index);
                if (archMap != null) {
                    archMap.setTarget(archiveLogDir(destMap.getTarget(), index, uniqueMapping.getTarget()));
                }
            }
        }
    }

    public final void absolutizeControlFiles() {
        // Each value becomes the absolute form of its key after resolveControlPath; a relative
        // result is made absolute against the working directory.
        for (Map.Entry<String, String> entry : controlFiles.entrySet()) {
            entry.setValue(resolveControlPath(entry.getKey()).getAbsolutePath());
        }
    }

    public final void absolutizeLogFiles() {
        // Redo logs go through the same resolveControlPath chain as control files.
        for (Map.Entry<String, String> entry : logFiles.entrySet()) {
            entry.setValue(resolveControlPath(entry.getKey()).getAbsolutePath());
        }
    }

    public final void absolutizeDataFiles() {
        // Only the file name survives: "/u01/oradata/PROD/users01.dbf" becomes the
        // db_create_file_dest target, then the unique target, then users01.dbf.
        for (Map.Entry<String, String> entry : fileNames.entrySet()) {
            entry.setValue(resolveDataPath(entry.getKey()).getAbsolutePath());
        }
    }

    public final void absolutizeTempFiles() {
        // dbf-list names are placed the same way as data files.
        for (Map.Entry<String, String> entry : dataFileNames.entrySet()) {
            entry.setValue(resolveDataPath(entry.getKey()).getAbsolutePath());
        }
    }

    /** Maps {@code path} through {@code db_create_online_log_dest_N} -> {@code db_create_file_dest}. */
    private File resolveControlPath(String path) {
        // Each online log destination is tried in turn, and one that is absent or does not match
        // leaves path unchanged; db_create_file_dest comes next, then the root and unique mappings
        // through restorePath.
        for (int index = 1; index <= 5; index++) {
            path = PathMapping.remapDecoded(
                    destinations.get("db_create_online_log_dest_" + index), path);
        }
        path = PathMapping.remapDecoded(
                destinations.get("db_create_file_dest"), path);
        String dest = restorePath(path);
        return new File(dest);
    }

    /** Places a data file's bare name under {@code db_create_file_dest}/&lt;unique-name&gt;. */
    private File resolveDataPath(String path) {
        // init always adds db_create_file_dest, so this lookup finds an entry once construction
        // has finished.
        String dest = destinations.get("db_create_file_dest").getTarget() + File.separator
                + uniqueMapping.getTarget();
        return new File(dest, FileUtil.getFileName(path));
    }

    /**
     * Creates the missing folders that the written {@code value} of
     * {@code parameter} points at.
     */
    private static void ensureExists(String parameter, String value) {
        // For control_files, each entry of the "(a, b)" list loses its quotes. Any file already
        // present at that path is deleted, and the file's parent folder is collected.
        ArrayList<File> folders = new ArrayList<File>();
        // The PathMapping constructor drops a leading "name=" part, so getValue holds only the
        // text after the first "=".
        PathMapping mapping = new PathMapping(value, "");
        String param = mapping.getValue();
        if ("control_files".equals(parameter)) {
            String str = StringUtil.trimLeading(param, "(");
            str = StringUtil.trimTrailing(str, ")");
            String[] array = StringUtil.split(str, ",");
            if (array != null) {
                for (String file : array) {
                    file = StringUtil.trimLeading(file.trim(), "'");
                    file = StringUtil.trimTrailing(file, "'");
                    file = file.trim();
                    File fie = new File(file);
                    if (FileUtil.exists(fie)) {
                        FileUtil.delete(fie);
                    }
                    folders.add(new File(FileUtil.getParentPath(fie.getAbsolutePath())));
                }
            }
        } else {
            // A further name= part left after that split is removed as well, keeping the text
            // after it.
            String[] array = PathMapping.splitAt(param);
            if (array != null) {
                param = array[1];
            }
            String file = param.trim();
            file = StringUtil.trimLeading(file, "'");
            file = StringUtil.trimTrailing(file, "'");
            file = file.trim();
            // Only absolute paths create folders: on Windows the value must start with a drive
            // such as C:\ and be longer than three characters; elsewhere it must start with the
            // separator and be longer than one.
            if (PlatformFlags.isWindows) {
                if (file.length() > 3 && file.substring(1, 3).equals(":\\")) {
                    folders.add(new File(file));
                }
            } else {
                if (file.length() > 1 && file.startsWith(File.separator)) {
                    folders.add(new File(file));
                }
            }
        }
        // Folders that already exist are left alone; for other parameters the folder is the value
        // itself, for control files each file's parent.
        for (File folder : folders) {
            if (!folder.exists()) {
                FileUtil.makeDirectory(folder);
            }
        }
    }

    public final PathMapping getCreateFileDest() {
        return destinations.get("db_create_file_dest");
    }

    public final PathMapping getRecoveryFileDest() {
        return destinations.get("db_recovery_file_dest");
    }

    public final ArrayList<PathMapping> getOnlineLogDests() {
        ArrayList<PathMapping> logs = new ArrayList<PathMapping>();
        // Always five entries, with null for each destination init did not add, so entry N-1
        // belongs to destination N.
        for (int index = 1; index <= 5; index++) {
            logs.add(destinations.get("db_create_online_log_dest_" + index));
        }
        return logs;
    }

    public final ArrayList<PathMapping> getArchiveDests() {
        ArrayList<PathMapping> logs = new ArrayList<PathMapping>();
        // Always nine entries, with null where a destination is absent.
        for (int index = 1; index <= 9; index++) {
            logs.add(destinations.get("log_archive_dest_" + index));
        }
        return logs;
    }

    public final Map<String, String> getControlFiles() {
        return controlFiles;
    }

    public final Map<String, String> getLogFiles() {
        return logFiles;
    }

    public final Map<String, String> getDataFiles() {
        return fileNames;
    }

    public final Map<String, String> getTempFiles() {
        return dataFileNames;
    }

    public final ArrayList<String> getAddedNames() {
        return addedNames;
    }

    public final ArrayList<String> getUnusedNames() {
        return unusedNames;
    }

    public final void addName(String file) {
        // Stored in canonical upper-case form so it compares equal to other
        // ParamUtil.toCanonicalUpperPath results.
        addedNames.add(ParamUtil.toCanonicalUpperPath(file));
    }

    /** Maps the parameter's current value to {@code deviceFile} when that value
        contains a path separator, else maps {@code subDirectory} when it is given. */
    private void putDestination(String parameter, String subDirectory,
            String deviceFile) {
        // db_create_file_dest=/u01/oradata contains a separator, so the mapping runs from
        // /u01/oradata to deviceFile. A missing or separator-free value falls back to subDirectory
        // as source, and the online log and archive parameters, which pass null, get no entry.
        String param = initParams.get(parameter);
        if (param != null && param.contains(File.separator)) {
            destinations.put(parameter,
                    new PathMapping(param, deviceFile));
        } else if (subDirectory != null) {
            destinations.put(parameter,
                    new PathMapping(subDirectory, deviceFile));
        }
    }

    private static String oradataDir(String rootPath) {
        // "/vol1" gives "/vol1/oradata" on Unix.
        return rootPath + File.separator + "oradata";
    }

    private static String flashRecoveryDir(String rootPath) {
        return rootPath + File.separator + "flash_recovery_area";
    }

    private static String onlineLogDir(String deviceFile,
            int index, String uniqueName) {
        // ("/vol1/oradata", 2, "TESTDB") gives "/vol1/oradata/TESTDB/2" on Unix.
        return deviceFile + File.separator + uniqueName
                + File.separator + index;
    }

    private static String archiveLogDir(String deviceFile,
            int index, String uniqueName) {
        // Builds the same root/unique/N shape as onlineLogDir, here under the recovery area.
        return deviceFile + File.separator + uniqueName
                + File.separator + index;
    }

    /** Builds every path-valued parameter mapping and resolves the file tables. */
    private void init(PathMapping sourceMapping, PathMapping uniqueMapping,
            PathMapping nameMapping, PathMapping rootMapping,
            String createFileDest, String recoveryFileDest) {
        this.sourceMapping = sourceMapping;
        this.uniqueMapping = uniqueMapping;
        // Only the presence of db_unique_name matters, not its value.
        String unique = initParams.get("db_unique_name");
        if (unique != null) {
            this.uniqueMapping = uniqueMapping;
        } else {
            this.uniqueMapping = nameMapping;
        }
        this.nameMapping = nameMapping;
        this.rootMapping = rootMapping;
        // The default source is the oradata folder under the root mapping's source value, so
        // db_create_file_dest always gets an entry; db_recovery_file_dest gets one the same way
        // with flash_recovery_area.
        putDestination("db_create_file_dest",
                oradataDir(rootMapping.getValue()), createFileDest);
        // The targets of online log destination N are built as createFileDest/unique/N from the
        // uniqueMapping argument's target.
        for (int index = 1; index <= 5; index++) {
            String name = "db_create_online_log_dest_" + index;
            putDestination(name, null, onlineLogDir(createFileDest, index, uniqueMapping.getTarget()));
        }
        putDestination("db_recovery_file_dest",
                flashRecoveryDir(rootMapping.getValue()),
                recoveryFileDest);
        for (int index = 1; index <= 9; index++) {
            String name = "log_archive_dest_" + index;
            putDestination(name, null, archiveLogDir(recoveryFileDest, index, uniqueMapping.getTarget()));
        }
        // Runs last because path resolution reads the destinations built above.
        absolutizeControlFiles();
        absolutizeLogFiles();
        absolutizeDataFiles();
        absolutizeTempFiles();
    }

    /** Remaps {@code path} with the root mapping then the unique-name mapping. */
    private String remapPath(String path) {
        // Root is applied first, then the unique name, each only on an exact match or where its
        // value is followed by a separator; a match also prepends the mapping's captured name=
        // prefix.
        path = PathMapping.remapPlain(rootMapping, path);
        path = PathMapping.remapPlain(uniqueMapping, path);
        return path;
    }

    /** Like {@link #remapPath}, but with decoded mapping values. */
    private String restorePath(String path) {
        path = PathMapping.remapDecoded(rootMapping, path);
        path = PathMapping.remapDecoded(uniqueMapping, path);
        return path;
    }

    /**
     * Effective value of one init.ora parameter for the cloned config, or null
     * when it must be omitted.
     */
    private String resolveParam(String key, String value) {
        // Destination parameters take their mapping's target plus any captured name= prefix, so
        // LOCATION=/arch becomes LOCATION= followed by the archive target; the original value is
        // not used.
        PathMapping mapping = destinations.get(key);
        if (mapping != null) {
            return PathMapping.applyPrefix(mapping, mapping.getTarget());
        } else if ("dispatchers".equals(key)) {
            // Each "=" followed by the lower-cased source base name becomes "=" followed by the
            // lower-cased target base name.
            if (sourceMapping != null) {
                String source = sourceMapping.getValue().toLowerCase();
                String target = sourceMapping.getTarget().toLowerCase();
                value = StringUtil.replace(value, "=" + source, "=" + target);
            }
        } else if ("db_name".equals(key)) {
            value = nameMapping.getTarget().toLowerCase();
        } else if ("db_unique_name".equals(key)) {
            value = uniqueMapping.getTarget().toLowerCase();
        } else if ("control_files".equals(key)) {
            ArrayList<String> values = new ArrayList<String>();
            // A single OMF-style value sets unresolved and drops the whole control_files
            // parameter; otherwise the absolute paths are written as a formatted list.
            for (Map.Entry<String, String> entry : controlFiles.entrySet()) {
                if (OracleManager.isOmfFile(entry.getValue())) {
                    unresolved = true;
                }
                values.add(entry.getValue());
            }
            if (unresolved) {
                value = null;
            } else {
                value = formatList(values);
            }
        } else if ("spfile".equals(key)) {
            // spfile is always left out of the clone's init file.
            value = null;
        } else {
            // Any other parameter gets only the root and unique-name remapping.
            value = remapPath(value);
        }
        return value;
    }

    /** Maps a clone-side file path back to the restored on-disk {@link File}. */
    public final File resolveFile(String value) {
        // Applies the mappings in order: online log, archive, recovery and create-file
        // destinations, then root and unique names, all with decoded values; a path that matches
        // none comes back unchanged.
        for (int index = 1; index <= 5; index++) {
            value = PathMapping.remapDecoded(destinations.get("db_create_online_log_dest_" + index), value);
        }
        for (int index = 1; index <= 9; index++) {
            value = PathMapping.remapDecoded(destinations.get("log_archive_dest_" + index), value);
        }
        value = PathMapping.remapDecoded(destinations.get("db_recovery_file_dest"), value);
        value = PathMapping.remapDecoded(destinations.get("db_create_file_dest"), value);
        value = restorePath(value);
        return new File(value);
    }

    /** First value whose key matches {@code value} after canonicalization, else null. */
    private static String findByName(Map<String, String> files, String value) {
        // Compares canonical upper-case forms of both sides; the first match in key order wins.
        for (Map.Entry<String, String> entry : files.entrySet()) {
            if (ParamUtil.toCanonicalUpperPath(entry.getKey()).equals(ParamUtil.toCanonicalUpperPath(value))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Resolves a DBFLIST file name to its restored on-disk {@link File}, or null. */
    public final File findFile(String value) {
        // Data files are searched before dbf-list names; a match whose value is still empty counts
        // as not found.
        String restored = findByName(fileNames, value);
        if (restored == null) {
            restored = findByName(dataFileNames, value);
        }
        if (restored != null && !"".equals(restored)) {
            return new File(restored);
        }
        return null;
    }

    /**
     * Renames {@code path}'s base name, replacing every case-insensitive occurrence
     * of the source db_name with the target db_name (preserving the matched case).
     */
    public final File remapName(String path) {
        // With source "prod" and target "test", "PROD_system01.dbf" becomes "TEST_system01.dbf"
        // and "users_prod.dbf" becomes "users_test.dbf". A mixed-case match such as "Prod" gets
        // the target exactly as configured, and the parent path is kept.
        PathMapping dbNameMap = sourceMapping;
        String filePath = path;
        if (path == null || "".equals(filePath)) {
            return null;
        }
        String oldName = FileUtil.getFileName(filePath);
        int index = 0;
        while ((index = oldName.toLowerCase().indexOf(dbNameMap.getValue().toLowerCase(), index)) >= 0) {
            String name = oldName.substring(index, index + dbNameMap.getValue().length());
            String dbName = dbNameMap.getTarget();
            if (name.equals(dbNameMap.getValue().toUpperCase())) {
                dbName = dbNameMap.getTarget().toUpperCase();
            } else if (name.equals(dbNameMap.getValue().toLowerCase())) {
                dbName = dbNameMap.getTarget().toLowerCase();
            }
            oldName = StringUtil.replace(oldName, name, dbName);
            // Moves past the inserted name so the next search starts after it.
            index += dbName.length();
        }
        return new File(FileUtil.getParentPath(filePath), oldName);
    }

    /** Wraps {@code value} in single quotes when it holds any of {@link #quoteChars}. */
    private static String quoteIfNeeded(String value) {
        // The first matching character is enough and quotes are added once, so "LOCATION=/arch"
        // becomes "'LOCATION=/arch'" while "/u01/oradata" stays bare.
        for (String ch : quoteChars) {
            if (value.contains(ch)) {
                value = "'" + value + "'";
                break;
            }
        }
        return value;
    }

    /**
     * Writes the cloned init.ora: every init parameter is run through
     * {@link #resolveParam} (which also sets {@link #isUnresolved}) and those
     * resolving to null are skipped; non-control-file values are single-quoted
     * when needed and each written value triggers {@link #ensureExists}. A null
     * or empty {@code path} only performs the resolution side-effects.
     */
    public final void writeInitFile(String path) {
        BufferedWriter out = null;
        try {
            try {
                // Without a path, out stays null: parameters are still resolved, folders created
                // and lines logged, but nothing is written.
                if (path != null && !"".equals(path)) {
                    out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path)));
                }
                // Reset here so isUnresolved reports only this pass.
                unresolved = false;
                // initParams is a TreeMap, so lines come out in key order.
                for (Map.Entry<String, String> entry : initParams.entrySet()) {
                    String name = entry.getKey();
                    String param = resolveParam(name, entry.getValue());
                    if (param != null) {
                        ensureExists(name, param);
                        // control_files is already a formatted list whose entries were quoted as
                        // needed, so it is not wrapped again.
                        if (!"control_files".equals(name)) {
                            param = quoteIfNeeded(param);
                        }
                        if (out != null) {
                            out.write(name + "=" + param + "\n");
                        }
                        LogUtil.log("[OracleDBUtils.Restore.CloneUtil.writeInitParamOra] " + name + "=" + param);
                    }
                }
            } catch (Exception e) {
                // An I/O failure aborts writing, leaving a partial file.
                throw new IllegalStateException("Init file could not be written: " + path, e);
            } finally {
                // A failing close raises IOException, which the outer catch wraps; any exception
                // in the loop is wrapped in IllegalStateException.
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Init file could not be written: " + path, e);
        }
    }

    /**
     * Rewrites the {@code CREATE CONTROLFILE} text as a RESETLOGS statement that
     * points every control/redo/data file at the clone, collecting accepted
     * DATAFILE names into {@link #addedNames} and the others into {@link #unusedNames}.
     */
    public final String[] buildCreateStatements(ArrayList<String> validNames) {
        // The first line is always replaced by the SET DATABASE header with the upper-cased target
        // name. state -1 marks header and trailer lines, 0 the LOGFILE section and 1 the DATAFILE
        // section.
        String str = null;
        int state = -1;
        boolean newLine = false;
        for (String line : lines) {
            String newString = null;
            if (str == null) {
                str = "CREATE CONTROLFILE SET DATABASE \"" + nameMapping.getTarget().toUpperCase()
                        + "\" RESETLOGS ARCHIVELOG\n";
            } else if (state == 0) {
                // A quoted redo log name is replaced by its absolute clone path from logFiles,
                // keeping the text around the quotes. A line without one is copied, and ends the
                // section when it starts with DATAFILE.
                String[] array = StringUtil.split(line, "'");
                if (array != null && array.length >= 3) {
                    String name = array[1];
                    newString = findByName(logFiles, name);
                    if (newString != null) {
                        line = array[0] + "'" + newString + "'" + array[2];
                    }
                } else {
                    if (line.trim().toUpperCase().startsWith("DATAFILE")) {
                        state = 1;
                    }
                }
                newString = line + "\n";
            } else if (state == 1) {
                // Looks up the exact quoted text, not a canonical match. A file is kept only when
                // its path exists on disk and its canonical name is not in validNames; kept
                // entries drop the text after the closing quote.
                String[] array = StringUtil.split(line, "'");
                if (array != null && array.length >= 3) {
                    String name = array[1];
                    String fileName = fileNames.get(array[1]);
                    if (fileName != null && FileUtil.exists(new File(fileName))
                            && !validNames.contains(ParamUtil.toCanonicalUpperPath(name))) {
                        addName(fileName);
                        newString = array[0] + "'" + fileName + "'";
                    } else {
                        unusedNames.add(ParamUtil.toCanonicalUpperPath(fileName != null ? fileName : name));
                        newString = "";
                    }
                }
                // The first line without a quoted name ends the DATAFILE section; it is appended
                // after a line break without remapping, and later lines take the state -1 path.
                if (newString == null) {
                    state = -1;
                    newString = "\n" + line;
                } else if (!"".equals(newString)) {
                    // Kept entries are joined with ",\n", so the last kept file has no comma even
                    // when dropped files came after it.
                    if (newLine) {
                        newString = ",\n" + newString;
                    } else {
                        newString = "\n" + newString;
                    }
                    newLine = true;
                }
            } else {
                if (line.trim().toUpperCase().startsWith("LOGFILE")) {
                    state = 0;
                } else {
                    // Header and trailer lines go through the online log destinations,
                    // db_create_file_dest, then the root and unique mappings, so paths there point
                    // at the clone.
                    for (int index = 1; index <= 5; index++) {
                        line = PathMapping.remapPlain(destinations.get("db_create_online_log_dest_" + index),
                                line);
                    }
                    String dest = PathMapping.remapPlain(destinations.get("db_create_file_dest"), line);
                    line = remapPath(dest);
                }
                newString = line + "\n";
            }
            // The first appended piece containing ";" stops the scan; the empty pieces left by
            // dropped data files are never appended.
            if (newString != null && !"".equals(newString)) {
                str += newString;
                if (newString.contains(";")) {
                    break;
                }
            }
        }
        try {
            // Cuts text after the last ";", so "CHARACTER SET AL32UTF8;\n" ends at ";"; text
            // without any ";" is kept whole.
            if (str.contains(";") && !str.endsWith(";")) {
                str = str.substring(0, str.lastIndexOf(";") + 1);
            }
        } catch (Exception e) {
        }
        // The built text is split back into lines at "\n".
        return FileUtil.split(str, "\n");
    }

    /** Returns the stored dbf-list lines as a String array. */
    public final String[] getDataFileArray() {
        // Same order as the dbf-list lines given to the constructor.
        return dataFileLines.toArray(new String[dataFileLines.size()]);
    }
}
