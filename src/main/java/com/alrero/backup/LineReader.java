/*
 * Gathers a backup set's identity and file lists from an OracleDbBackupSet and turns them into
 * encoded tag strings stored on backup files. It also carries static helpers for running a
 * command, reading a text file and locating an Oracle product directory. The expected order is
 * loadFrom for the identity fields, then initialize for the file lists, then checkValues for the
 * validity flag, then writeRootTag or writeChildTag, and markDone at the end. Tag strings are
 * built positionally by VersionInfo.buildVersionString and attached through LogUtil, which picks
 * the file field from the path; state is plain fields with no locking.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.util.VersionInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class LineReader
{
    /**
     * Despite its name, this holds the outcome of checkValues and is what isValid returns.
     */
    private boolean dirty = false;
    private boolean done = false;
    private String backupSetId = null;
    private String backupPath = null;
    private String backupOwner = null;
    private String backupName = null;
    private int backupVersion = -1;
    /**
     * initialize replaces existingFiles and allFiles with the caller's lists, while childValues,
     * excludedFiles and addedFiles stay the instance's own.
     */
    private ArrayList<String> existingFiles = new ArrayList<String>();
    private ArrayList<String> childValues = new ArrayList<String>();
    private ArrayList<String> excludedFiles = new ArrayList<String>();
    private ArrayList<String> addedFiles = new ArrayList<String>();

    private ArrayList<String> allFiles = new ArrayList<String>();

    private LineReader()
    {
    }

    /**
     * backupSetId becomes the reset-logs change in text form. A failure reading the database name
     * or unique name is ignored, leaving backupPath or backupOwner at its earlier value. The
     * validity flag is cleared, so checkValues must run again before isValid can be true.
     */
    public final void loadFrom(OracleDbBackupSet jsonCmds)
    {
        backupName = jsonCmds.getOracleHome();
        backupVersion = jsonCmds.getOracleVersion();
        backupSetId = String.valueOf(jsonCmds.getResetlogsChange());
        try
        {
            backupPath = jsonCmds.getDbName();
        }
        catch (Exception e)
        {

        }
        try
        {
            backupOwner = jsonCmds.getDbUniqueName();
        }
        catch (Exception e)
        {

        }
        dirty = false;
    }

    /**
     * True only when both lists are non-null, equal in size and non-empty, and every name equals
     * backupSetId with isValidArchivelog accepting its paired value; the first mismatch breaks out
     * with false. For example, with backupSetId "42", names ["42","43"] stop at index 1 and give
     * false. backupSetId is dereferenced, so loadFrom must run first when the lists are non-empty.
     */
    public final void checkValues(OracleDbBackupSet jsonCmds, ArrayList<String> theTableNames, ArrayList<String> theValues)
    {
        boolean found = false;
        boolean dirty2 = false;

        if (theTableNames != null && theValues != null)
        {
            if (theTableNames.size() == theValues.size())
            {
                for (int i = 0; i < theTableNames.size(); i++)
                {
                    String tableName = theTableNames.get(i);
                    String tableValue = theValues.get(i);

                    if (backupSetId.equals(tableName) && jsonCmds.isValidArchivelog(backupSetId, tableValue))
                    {
                        found = true;
                    }
                    else
                    {
                        found = false;
                        dirty2 = true;
                        break;
                    }
                }
            }
        }

        dirty = found && !dirty2;
    }

    public final boolean isValid()
    {
        return dirty;
    }

    public final boolean isDone()
    {
        return done;
    }

    /**
     * Returns the live internal list, or a fresh empty list when the field is null, which for
     * existingFiles and allFiles happens if initialize was handed null.
     */
    public final ArrayList<String> getAddedFiles()
    {
        if (addedFiles != null)
        {
            return addedFiles;
        }
        return new ArrayList<String>();
    }

    public final ArrayList<String> getExistingFiles()
    {
        if (existingFiles != null)
        {
            return existingFiles;
        }
        return new ArrayList<String>();
    }

    public final ArrayList<String> getAllFiles()
    {
        if (allFiles != null)
        {
            return allFiles;
        }
        return new ArrayList<String>();
    }

    public final void addExcludedFile(String theExcludedFile)
    {
        if (excludedFiles.contains(theExcludedFile) == false)
        {
            excludedFiles.add(theExcludedFile);
        }
    }

    public final boolean writeRootTag(BackupFileLocal rootFileLocal)
    {
        // Only a file whose full path matches the archive-log file names gets a root tag; any
        // other file is left untouched and false is returned.
        if (LogUtil.isRootPath(rootFileLocal.getFullPath()))
        {
            // a root tag

            boolean folderEmpty = !((existingFiles != null && existingFiles.size() > 0)
                    || (excludedFiles != null && excludedFiles.size() > 0));

            // folderEmpty is true only when existingFiles and excludedFiles are both null or
            // empty, so one excluded file with no existing files gives false. The arguments are
            // positional, and the child-only slots are passed as null here.
            String logDetails = VersionInfo.buildVersionString(
                    "1.0",
                    // backup set ID
                    backupSetId,
                    // backup path
                    backupPath,
                    // backup owner
                    backupOwner,
                    // backup name
                    backupName,
                    // backup version
                    new Integer(backupVersion),
                    // backup items
                    joinValues(childValues),
                    // folder empty ?
                    new Boolean(folderEmpty),
                    new Boolean(true),
                    null,
                    null,
                    "cfg",
                    null,
                    null,
                    null);

            LogUtil.setFilePermissionOrMailId(rootFileLocal, logDetails);

            LogUtil.log("[OracleDBUtils.Backup.setRootTag] " + LogUtil.getFilePermissionOrMailId(rootFileLocal));

            return true;
        }

        return false;
    }

    public final void writeChildTag(BackupFileLocal childFileLocal, String tableName, String backupSetName, String homeLocation, String queryContent, String tableOwner)
    {
        // The flag written is the inverse of done: true from initialize until markDone is called.
        boolean isDone = !done;
        // Only the child slots are filled and the backup-set slots are null; homeLocation is
        // uppercased, with null kept as null.
        String logDetails = VersionInfo.buildVersionString(
                "1.0",
                // backup set ID
                null,
                // backup path
                null,
                // backup owner
                null,
                // backup name
                null,
                // backup version
                null,
                // backup items
                null,
                // folder empty ?
                null,
                null,
                new Boolean(isDone),
                tableName,
                backupSetName,
                toUpperCase(homeLocation),
                queryContent,
                tableOwner);

        LogUtil.setFilePermissionOrMailId(childFileLocal, logDetails);

        LogUtil.log("[OracleDBUtils.Backup.setChildTag] " + LogUtil.getFilePermissionOrMailId(childFileLocal));
    }

    private static String toUpperCase(String theValue)
    {
        String newValue = null;

        if (theValue != null)
        {
            newValue = theValue.toUpperCase();
        }

        return newValue;
    }

    /**
     * Uppercases each value and joins them with commas, so ["system01","undotbs1"] gives
     * "SYSTEM01,UNDOTBS1". A null or empty list gives null, and a leading null or empty value is
     * replaced by the next one rather than followed by a comma.
     */
    private static String joinValues(ArrayList<String> theValues)
    {
        String newValue = null;

        if (theValues != null)
        {
            for (Iterator iterator = theValues.iterator(); iterator.hasNext(); )
            {
                String value = (String) iterator.next();

                value = toUpperCase(value);

                if (newValue != null && !"".equals(newValue))
                {
                    newValue += "," + value;
                }
                else
                {
                    newValue = value;
                }
            }
        }

        return newValue;
    }

    /**
     * A null or empty input gives null rather than an empty list, so callers must check. Case is
     * not restored, so this does not undo the uppercasing done by joinValues.
     */
    public static ArrayList<String> splitValues(String theStrings)
    {
        if (theStrings != null && !"".equals(theStrings))
        {
            String[] names = StringUtil.split(theStrings, ",");

            if (names != null)
            {
                ArrayList<String> list = new ArrayList<String>();

                for (int i = 0; i < names.length; i++)
                {
                    list.add(names[i]);
                }

                return list;
            }
        }

        return null;
    }

    /**
     * Records in addedFiles each server file absent from allFiles, so server files [a, b] with
     * allFiles [a] adds b. addedFiles and childValues are appended to and never cleared here, so
     * repeated calls keep earlier entries. The datafile and undo lookups are guarded separately,
     * so one failing does not stop the other.
     */
    public final void initialize(OracleDbBackupSet jsonCmds, ArrayList<String> serverFiles, ArrayList<String> existingFiles, ArrayList<String> allFiles)
    {
        done = false;

        excludedFiles.clear();

        ArrayList localFiles = null;
        ArrayList check = null;

        this.allFiles = allFiles;

        Iterator iter = serverFiles.iterator();

        while (iter.hasNext())
        {
            String fileName = (String) iter.next();

            if (allFiles.contains(fileName) == false)
            {
                addedFiles.add(fileName);
            }
        }

        this.existingFiles = existingFiles;

        localFiles = null;
        try
        {
            localFiles = jsonCmds.getSystemDatafileNames();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        if (localFiles != null)
        {
            childValues.addAll(localFiles);
        }

        check = null;
        try
        {
            check = jsonCmds.getUndoTablespaceNames();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        if (check != null)
        {
            childValues.addAll(check);
        }
    }

    public final void markDone()
    {
        done = true;
    }

    LineReader(byte b)
    {
        this();
    }

    /**
     * Logs the command joined with spaces and hands the scripts over as an array, or null when
     * there are none. Any Throwable from LineCommand.run is wrapped with the command and reminder
     * text and rethrown unchecked.
     */
    private static LineCommandResult runCommand(String cmds[], String sReminder, boolean bIsRemote, ArrayList<String> scripts, File logFile)
    {
        String sArguments = "";

        for (String cmd : cmds)
        {
            sArguments += cmd + " ";
        }

        LogUtil.log("[OracleDBUtils.Console.executeCmd] sCommandName='" + sReminder + "' sCmdLine='" + sArguments + "' ");

        String[] scriptLines = null;

        if (scripts != null && scripts.size() != 0)
        {
            scriptLines = scripts.toArray(new String[scripts.size()]);
        }

        try
        {
            return LineCommand.run(cmds, scriptLines, logFile, true);
        }
        catch (Throwable t)
        {
        	String exceptionMsg ="[OracleDBUtils.Batch.executeCmd \"" + cmds[0] + "\"] Unexpected LineCommand exception while executing '" + sReminder + "'. Error=" + t.getMessage();

            throw throwUnchecked(new Exception(exceptionMsg, t));
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable t) throws T
    {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) t;
    }

    /**
     * A null or empty command counts as success without running anything. Otherwise, when an
     * output list is given it is cleared and refilled with each line's string form, and the result
     * is true exactly when the exit code is 0.
     */
    static boolean runCommandSucceeded(String theCommand, String theReminder, ArrayList scripts, File logFile, ArrayList output)
    {
        boolean success = false;

        if (theCommand == null || "".equals(theCommand))
        {
            return true;
        }

        String[] cmds = new String[]
            {
                theCommand
            };

        LineCommandResult commandResult = runCommand(cmds, theReminder, true, scripts, null);
        if (output != null)
        {
            output.clear();
            for (Object str : commandResult.getAllLines())
            {
                output.add(str.toString());
            }
        }
        int rc = commandResult.getExitCode();

        if (LogUtil.isDebug() && output != null)
        {
            LogUtil.log("[OracleDBUtils.Console.finishCmd] Return Code : " + rc);
            LogUtil.log("[OracleDBUtils.Console.finishCmd] >----->");

            for (String line : (ArrayList<String>) output)
            {
                LogUtil.log("[OracleDBUtils.Console.finishCmd] " + line);
            }

            LogUtil.log("[OracleDBUtils.Console.finishCmd] <-----<");
        }

        if (rc == 0)
        {
            success = true;
        }

        return success;
    }

    /**
     * Returns the file's non-empty lines in order, read in the platform default charset. If
     * opening or reading fails, the lines read so far are returned, possibly none, and the reader
     * is still closed.
     */
    public static ArrayList<String> readLines(String a0File)
    {
        BufferedReader reader = null;
        ArrayList<String> logEntries;
        logEntries = new ArrayList<String>();

        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(a0File)));

            String logEntry = null;

            while (null != (logEntry = reader.readLine()))
            {
                if (!"".equals(logEntry))
                {
                    logEntries.add(logEntry);
                }
            }
        }
        catch (Exception ex)
        {
            return logEntries;
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (Exception ex)
            {
                // ignore this
            }
        }

        return logEntries;
    }

    /**
     * Walks up from the path and returns the name of the first component whose parent is named
     * product, ignoring case; for example, /u01/app/oracle/product/19.0.0/dbhome_1 gives 19.0.0.
     * When FileUtil.getParentPath returns null the walk ends with null.
     */
    static String findProductName(String a0csPath)
    {
        String csParentPath;
        String csPath = a0csPath;
        if (csPath != null)
        {
            do
            {
                csParentPath = FileUtil.getParentPath(csPath);
                if (csParentPath != null)
                {
                    String csParentName = FileUtil.getFileName(csParentPath);
                    if ("product".compareToIgnoreCase(csParentName) == 0)
                    {
                        return FileUtil.getFileName(csPath);
                    }
                }

                // navigate up one
                csPath = csParentPath;
            } while (csParentPath != null);
        }
        return null;
    }

    /**
     * Finds the same component as findProductName but returns a path. For a known version below 11
     * it returns that component's full path, e.g. /u01/app/oracle/product/10.2.0. Otherwise,
     * including a null or -1 version, it returns the directory above product, e.g.
     * /u01/app/oracle.
     */
    static String findProductPath(String a0csPath, Integer a0i4Version)
    {
        String csParentPath;
        String csPath = a0csPath;
        if (csPath != null)
        {
            do
            {
                csParentPath = FileUtil.getParentPath(csPath);
                if (csParentPath != null)
                {
                    String csParentName = FileUtil.getFileName(csParentPath);
                    if ("product".compareToIgnoreCase(csParentName) == 0)
                    {
                        if (a0i4Version != null && a0i4Version.intValue() != -1 && a0i4Version.intValue() < 11)
                        {
                            return csPath;
                        }
                        return FileUtil.getParentPath(csParentPath);
                    }
                }

                // navigate up one
                csPath = csParentPath;
            } while (csParentPath != null);
        }
        return null;
    }
}
