/*
 * Writes one-line log entries for a backup set to <logHome>/<backupSetID>/Backup/<logName>.log and
 * reads them back with filtering and paging. Every log method funnels into writeEntry, which
 * flattens line breaks and prefixes a timestamp, a bracketed level and an optional bracketed
 * operation before passing the line to the inherited log call. startThread runs this object on a
 * low-priority named thread. On the read side, countEntries, query and collectTokens all reach
 * parseLogFile, which walks the file line by line, peels up to four bracketed fields off each line
 * with findBracket, and either pages matching entries into a collection or gathers numeric IDs.
 * Static helpers list log names and move existing .log files into the Backup subfolder.
 */
package com.alrero.backup;

import com.ixdaria.afc.io.CharArrayHolder;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BackupLogLoader extends FileLogger {
    /**
     * Set only by the public constructor and used only in the thread name built by startThread;
     * the protected constructor leaves both this and logName null.
     */
    protected String backupSetName;
    protected String logName;
    private Thread thread = null;
	/**
	 * Taken from the configuration's timestamp setting and passed with locale to
	 * LogUtil.getTimestamp for every entry written.
	 */
	private boolean logEnabled = true;
	private Locale locale;

	static {
		System.getProperty("line.separator");
	}

	/**
	 * Single-byte LF (10) and CR (13) strings; writeEntry replaces each with a space so an entry
	 * never spans lines.
	 */
	private static byte[] lineFeedBytes = new byte[]{10};
    private static String lineFeed = new String(lineFeedBytes);
    
    private static byte[] crBytes = new byte[]{13};
    private static String carriageReturn = new String(crBytes);

    protected BackupLogLoader(File logFile, ProjectInfo projectInfo)
    {
        super(logFile, -1L, -1, 5000L);
		logEnabled = projectInfo.getConfigurationIniFile().isTimestampEnabled();
		locale = Locale.getDefault();
    }

    public BackupLogLoader(String backupSetID, String logName, ProjectInfo projectInfo)
    {
        // createLogFile runs before the superclass constructor, so the log folder exists (and,
        // outside Windows, the file and its permissions are set) before FileLogger receives the
        // path.
        this(createLogFile(backupSetID, logName, projectInfo), projectInfo);
        backupSetName = backupSetID;
        this.logName = logName;
    }

    /**
     * Returns <logHome>/<backupSetID>/Backup without creating it; createLogFile and
     * moveLogsToBackup use the same layout.
     */
    public static File getLogDir(String backupSetID, ProjectInfo projectInfo)
    {
        File logHome = projectInfo.getLogHome();
        File logDir = new File(logHome, backupSetID);
        logDir = new File(logDir, "Backup");
        return logDir;
    }

    public static List listLogNames(File logDir)
    {
        // listFiles yields null when the folder is missing, is not a folder or cannot be read,
        // which gives an empty list here.
        File logFiles[] = logDir.listFiles();
        if(logFiles == null)
            return new ArrayList(1);
        ArrayList logNames = new ArrayList(logFiles.length);
        for(int i = 0; i < logFiles.length; i++)
        {
            // Every entry is kept, including subfolders and non-.log files; removing ".log" turns
            // a log file name back into the logName createLogFile was given.
            String fileName = logFiles[i].getName();
            fileName = StringUtil.remove(fileName, ".log");
            logNames.add(fileName);
        }

        return logNames;
    }

    public static List listLogNames(String backupSetID, ProjectInfo projectInfo)
    {
        File logDir = getLogDir(backupSetID, projectInfo);
        return listLogNames(logDir);
    }
    
	/**
	 * Produces, for example, "<timestamp> [warn] [del] disk full", or "<timestamp> [warn] disk
	 * full" when the operation is null or empty; parseLogFile reads the level and operation back
	 * from these brackets, one line per entry.
	 */
	private void writeEntry(String msg, String level, String operation) {
		// each entry is kept on a single line
		String msg2 = StringUtil.replace(msg, lineFeed, " ");
		msg2 = StringUtil.replace(msg2, carriageReturn, " ");
		msg2 = LogUtil.getTimestamp(locale, logEnabled) + " [" + level + "] " + ((operation == null || "".equals(operation)) ? "" : ("[" + operation + "] ")) + msg2;
		log(msg2);
	}

    /**
     * "erro", "info", "warn" and "hide" are the only level codes parseLogFile accepts when reading
     * back.
     */
    public final void logError(String msg)
    {
        writeEntry(msg, "erro", null);
    }

    public final void logError(String msg, String op)
    {
        writeEntry(msg, "erro", op);
    }

    /**
     * Entries written here come back only when queried with level "hide"; an empty level filter
     * leaves them out.
     */
    public final void logHidden(String msg, String op)
    {
        writeEntry(msg, "hide", op);
    }

    public final void logInfo(String msg)
    {
        writeEntry(msg, "info", null);
    }

    public final void logInfo(String msg, String op)
    {
        writeEntry(msg, "info", op);
    }

    public final void logWarn(String msg)
    {
        writeEntry(msg, "warn", null);
    }

    public final void logWarn(String msg, String op)
    {
        writeEntry(msg, "warn", op);
    }

    // safePointer and safeCounter are not applied here: every matching entry is collected
    public final int countEntries(Collection logEntries, int safePointer, int safeCounter, String level)
    {
        // Empty idFilter and op leave only the level filter; the return is the number of matching
        // entries.
        return collectEntries(logEntries, 0, Integer.MAX_VALUE, "", level, "");
    }

    public final int countEntries(Collection logEntries, int safePointer, int safeCounter, String idFilter, String level)
    {
        // op is empty, so no operation filter is applied.
        return collectEntries(logEntries, safePointer, safeCounter, idFilter, level, "");
    }

    private int collectEntries(Collection logEntries, int safePointer, int safeCounter, String idFilter, String level, String op)
    {
        File logFile = getFile();
        return parseLogFile(logFile, logEntries, safePointer, safeCounter, idFilter, level, op, null, null);
    }

    private static int parseLogFile(File logFile, Collection logEntries, int safePointer, int safeCounter, String idFilter, String level, String op,
            CharArrayHolder tsholder, ArrayList<String> item_ids)
    {
        try {
	        // Negative page bounds return 0 before the file is opened.
	        if(safePointer < 0 || safeCounter < 0)
	            return 0;
	        int counter = 0;
	        int safeMax = 0;

	        // Decoded as UTF-8; a missing or unreadable file throws, and that exception leaves
	        // through rethrow unchanged.
	        BufferedReader logR = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF8"));
	        try {
	        	String line;
	            SpoolEntry logEntry = null;
	            while ((line = logR.readLine()) != null) {
	                String thisLine = line.trim();
	                if ("".equals(thisLine)) {
	                    continue;
	                }

	                // Following code is used for reading timeStamp
	                LogBracketRange range = findBracket(thisLine, 0);
	                String dateTime = range != null
	                    ? thisLine.substring(LogBracketRange.getStart(range) + 1, LogBracketRange.getEnd(range)) : null;
	                if (dateTime == null) {
	                    // a line without brackets continues the message of the last collected entry
	                    if (logEntry != null)
	                        logEntry.message = logEntry.message + thisLine;
	                    continue;
	                }

	                //just check yyyy/MM/dd HH:mm:ss or yyyy/MM/dd hh:mm:ss a to pass the regular expression verification
	                if (!Pattern.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}(| AM| PM)", dateTime)) {
	                    // Bracketed lines that fail this or a later filter leave logEntry
	                    // unchanged, so unbracketed lines after them still extend the last stored
	                    // entry.
	                    continue;
	                }

	                // Following code is used to check log has a record type as prefix
	                range = findBracket(thisLine, LogBracketRange.getEnd(range) + 1);
	                String currentLevel = range != null
	                    ? thisLine.substring(LogBracketRange.getStart(range) + 1, LogBracketRange.getEnd(range)) : null;
	                if (currentLevel == null) {
	                    continue;
	                }
	                // "hide" entries pass only when level is "hide"; "info", "erro" and "warn"
	                // pass, and any other code is skipped. A non-empty level then also requires an
	                // exact match: level "" yields info, erro and warn entries, while level "warn"
	                // yields only warn entries.
	                boolean parsed = "hide".equals(currentLevel)
	                    ? "hide".equals(level)
	                    : "info".equals(currentLevel) || "erro".equals(currentLevel) || "warn".equals(currentLevel);
	                if ("".equals(level) == false && currentLevel.equals(level) == false) {
	                    parsed = false;
	                }
	                if (!parsed) {
	                    continue;
	                }

	                // Following code is used to get operation (e.g. new, del, mov, cpy, upd)
	                int idStartPos = LogBracketRange.getEnd(range) + 1;
	                range = findBracket(thisLine, idStartPos);
	                String currentOp = range != null
	                    ? thisLine.substring(LogBracketRange.getStart(range) + 1, LogBracketRange.getEnd(range)) : null;
	                // Only these six codes count as an operation; any other bracket here is left
	                // unconsumed and is examined next as a possible ID.
	                if (currentOp != null && ("cpy".equals(currentOp) || "del".equals(currentOp) || "gdt".equals(currentOp)
	                        || "mov".equals(currentOp) || "new".equals(currentOp) || "upd".equals(currentOp))) {
	                    idStartPos = LogBracketRange.getEnd(range) + 1;
	                } else {
	                    currentOp = null;
	                }
	                // The filter only rejects a different recognised operation; an entry with no
	                // operation passes whatever op is.
	                if (!"".equals(op) && currentOp != null && currentOp.equals(op) == false) {
	                    continue;
	                }

	                // Following code is used to get id
	                range = findBracket(thisLine, idStartPos);
	                String currentId = range != null
	                    ? thisLine.substring(LogBracketRange.getStart(range) + 1, LogBracketRange.getEnd(range)) : null;
	                // A "-" ID is always consumed. A numeric ID is recorded once in item_ids
	                // before any filtering, and is then consumed only when it equals idFilter.
	                // With a non-empty filter, any other numeric ID skips the entry; with an empty
	                // filter it stays in the message, and so does non-numeric text. Example: "[ts]
	                // [info] [new] [42] done" gives the message "done" for idFilter "42" and "[42]
	                // done" for idFilter "".
	                if (currentId != null) {
	                    if ("-".equals(currentId)) {
	                        idStartPos = LogBracketRange.getEnd(range) + 1;
	                    } else if (currentId.matches("\\d+")) {
	                        if (item_ids != null && item_ids.contains(currentId) == false)
	                            item_ids.add(currentId);
	                        if (currentId.equals(idFilter)) {
	                            idStartPos = LogBracketRange.getEnd(range) + 1;
	                        } else if ("".equals(idFilter) == false) {
	                            continue;
	                        }
	                    }
	                }

	                // Following code is used to get log description
	                String lastPart = thisLine.substring(idStartPos).trim();
	                // counter counts every entry that passed the filters, stored or not, so the
	                // return is the total. Entries are numbered from 1, and those numbered above
	                // safePointer are stored until safeCounter have been added: safePointer 10
	                // with safeCounter 5 stores entries 11 to 15.
	                counter++;
	                if (logEntries != null && counter > safePointer && safeMax < safeCounter) {
	                    safeMax++;
	                    // Only stored entries become logEntry, so continuation text is appended to
	                    // the last stored entry; with logEntries null, as from collectTokens,
	                    // logEntry stays null and continuation lines are dropped.
	                    logEntry = new SpoolEntry(dateTime, currentLevel, currentOp, lastPart);
	                    logEntries.add(logEntry);
	                }
	            }
	        } finally {
	        	// The reader is closed both on normal end and on failure.
	        	logR.close();
	        }
	        return counter;
		}
		catch (Throwable e) {
			// Any Throwable, checked ones included, is rethrown as the same object without a
			// throws clause.
			throw rethrow(e);
		}
    }

    /** Destination IDs that entries of this log carry. */
    public final ArrayList<String> getDestinationIds()
    {
        return collectTokens();
    }

    /** Reads a page of entries of one destination (all with "") and level into logEntries. */
    public final int query(Collection logEntries, int safePointer, int safeCounter, String idFilter, String level)
    {
        return countEntries(logEntries, safePointer, safeCounter, idFilter, level);
    }

    /** The timestamps that name the logs of a backup set. */
    public static List listTimestamps(String backupSetID, ProjectInfo projectInfo)
    {
        return listLogNames(backupSetID, projectInfo);
    }

    /**
     * Scans the whole file with empty filters and stores no entries, returning distinct numeric
     * IDs in first-seen order; because level is "", IDs on "hide" entries are not collected.
     */
    public final ArrayList<String> collectTokens()
    {
        ArrayList<String> item_ids = new ArrayList<String>();
        File logFile = getFile();
        parseLogFile(logFile, null, 0, 0, "", "", "", null, item_ids);
        return item_ids;
    }

    /**
     * Returns the first '[' at or after fromIndex and the first ']' after it, or null for a null
     * or empty line, an out-of-range start or a missing bracket. In "[a] [b]", a search from 0
     * gives (0, 2) and a search from 3 gives (4, 6).
     */
    private static LogBracketRange findBracket(String line, int fromIndex)
    {
        if(line == null || "".equals(line))
            return null;
        if(fromIndex < 0 || fromIndex >= line.length())
            return null;
        int startIdx = line.indexOf('[', fromIndex);
        if(startIdx == -1)
            return null;
        int endIdx = line.indexOf(']', startIdx + 1);
        if(endIdx == -1)
            return null;
        else
            return new LogBracketRange(startIdx, endIdx);
    }

    /**
     * A failing listFiles returns silently, and an empty or missing old root does nothing, not
     * even create the new root. Only regular files ending in ".log" are renamed, a failed rename
     * is ignored, and the old root is deleted only if it is empty afterwards.
     */
    public static void moveLogs(File oldLogRoot, File newLogRoot) {
		File oldLogs[] = null;
		try {
			oldLogs = oldLogRoot.listFiles();
		} catch (Throwable e) {
			return;
		}
        if(oldLogs != null && oldLogs.length > 0)
        {
            File newLogRootF = newLogRoot;
            if(newLogRootF.exists() == false)
                FileUtil.makeDirectories(newLogRootF, true);
            int l = oldLogs.length;
            for(int i = 0; i < l; i++)
            {
                File oldLog = oldLogs[i];
                if(oldLog.isFile())
                {
                    String oldLogFileName = oldLog.getName();
                    if(oldLogFileName.endsWith(".log"))
                        oldLog.renameTo(new File(newLogRootF, oldLogFileName));
                }
            }

            File bgFolder = oldLogRoot;
            if(bgFolder.listFiles().length <= 0)
                FileUtil.delete(bgFolder);
        }
    }

    /**
     * Moves .log files from <logHome>/<backupSetID> into its Backup subfolder, the folder
     * getLogDir returns; the old root then still holds that subfolder, so moveLogs does not delete
     * it.
     */
    public static void moveLogsToBackup(String backupSetID, ProjectInfo projectInfo)
    {
        File logHome = projectInfo.getLogHome();
        File backupSetLog = new File(logHome, backupSetID);
        File oldLogRoot = backupSetLog;
        File environment = new File(backupSetLog, "Backup");
        File newLogRoot = environment;
        moveLogs(oldLogRoot, newLogRoot);
    }

    /**
     * Overridable prefix placed first in the thread name.
     */
    protected String getThreadNamePrefix()
    {
        return "[Thread-BackupJobLogger] ";
    }

    /**
     * Produces a name such as "[Thread-BackupJobLogger] [set1][log1]" and runs this object at
     * Thread.MIN_PRIORITY (1); each call starts a new thread and overwrites the thread field.
     */
    public final void startThread()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getThreadNamePrefix());
        buf.append("[").append(backupSetName).append("][").append(logName).append("]");
        String threadName = buf.toString();
        thread = new Thread(this, threadName);
        thread.setPriority(1);
        thread.start();
    }

    /**
     * Builds <logDir>/<logName>.log and creates the folder if it is missing. Outside Windows it
     * sets the folder tree to mode 777, creates the file if absent and sets it to 666, waiting for
     * each chmod, then sleeps three seconds; any exception there is swallowed, so the returned
     * file may not exist.
     */
    private static File createLogFile(String backupSetID, String logName, ProjectInfo projectInfo)
    {
        File logDir = getLogDir(backupSetID, projectInfo);
        String fileName = new StringBuffer().append(logName).append(".log").toString();
        File logFile = new File(logDir, fileName);
        if(FileUtil.exists(logDir) == false)
            FileUtil.makeDirectories(logDir, true);

        if (!PlatformFlags.isWindows) {
	        try {
	            java.lang.Process p;
	            String command[] = {"/bin/chmod","-R","777",logDir.getAbsolutePath()};
	            p = Runtime.getRuntime().exec(command);
	            p.waitFor();
	
	            if(logFile.exists() == false)
	                logFile.createNewFile();
	            command = (new String[] {
	                "/bin/chmod", "-R", "666", logFile.getAbsolutePath()
	            });
	            p = Runtime.getRuntime().exec(command);
	            p.waitFor();
	            Thread.sleep(3000L);
	        }
	        catch(Exception ex) { }
        }
        return logFile;
    }

    // rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is unchecked, so checked
        // exceptions pass through untouched.
        throw (T) thrown;
    }
}
