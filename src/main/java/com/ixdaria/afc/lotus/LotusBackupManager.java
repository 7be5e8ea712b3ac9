package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Backs up and recovers Lotus Domino / Notes databases and transaction logs through the Lotus C
 * API. The API is reached through the native library "LotusBackup", which exists only on hosts
 * with Lotus Notes or Domino installed; this class is its Java side. Every operation of the
 * native side answers a result code, "AFC_LOTUS_SUCCESS" when it succeeded. The notes.ini file is
 * read and written here.
 */
public class LotusBackupManager
{
	public static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.lotus.debug"));

	private static final String[] DATABASE_EXTENSIONS = { "nsf", "ntf", "box" };

	/** The manager of the running job; the Notes runtime allows one per process. */
	private static LotusBackupManager instance = null;

	private static boolean libraryLoaded = false;

	private final boolean domino;
	private final String notesIniPath;
	private final RuntimeLibControl runtimeLibControl;

	/**
	 * Lets a caller run the Notes runtime of the worker threads itself; null makes the manager
	 * initialise and terminate it.
	 */
	public interface RuntimeLibControl
	{
	}

	/**
	 * The identity and logging state of one database, filled by the native side.
	 */
	public static class LotusDBInfo
	{
		public String dbId;
		public String repId;
		public String dbInstanceId;
		public boolean logged;
		public int logExtentInUse;
	}

	private LotusBackupManager(RuntimeLibControl rtc, String notesIniPath, boolean domino, boolean interactive) throws LotusExpt
	{
		this.runtimeLibControl = rtc;
		this.notesIniPath = notesIniPath;
		this.domino = domino;
		loadLibrary();
		String result = init(getNotesAppDir(notesIniPath, domino), notesIniPath, domino, interactive);
		if (!"AFC_LOTUS_SUCCESS".equals(result))
		{
			throw new LotusExpt(result);
		}
	}

	private static synchronized void loadLibrary() throws LotusExpt
	{
		if (libraryLoaded)
			return;
		try
		{
			System.loadLibrary("LotusBackup");
			libraryLoaded = true;
		}
		catch (Throwable t)
		{
			throw new LotusExpt("[LotusBackupManager.loadLibrary] Unable to load library LotusBackup: " + t.getMessage());
		}
	}

	@SneakyThrows
	public static synchronized LotusBackupManager getDominoManager(RuntimeLibControl rtc, String appDir, String notesIniPath, boolean interactive)
	{
		return getManager(rtc, appDir, notesIniPath, true, interactive);
	}

	@SneakyThrows
	public static synchronized LotusBackupManager getNotesManager(RuntimeLibControl rtc, String appDir, String notesIniPath, boolean interactive)
	{
		return getManager(rtc, appDir, notesIniPath, false, interactive);
	}

	private static LotusBackupManager getManager(RuntimeLibControl rtc, String appDir, String notesIniPath, boolean domino, boolean interactive) throws LotusExpt
	{
		if (instance != null && (instance.domino != domino || !instance.notesIniPath.equals(notesIniPath)))
		{
			releaseManager();
		}
		if (instance == null)
		{
			instance = new LotusBackupManager(rtc, notesIniPath, domino, interactive);
		}
		return instance;
	}

	/**
	 * Ends the Notes runtime of the current manager, if any.
	 */
	public static synchronized void releaseManager()
	{
		if (instance != null)
		{
			instance.term();
			instance = null;
		}
	}

	private native String init(String notesAppDir, String notesIniPath, boolean domino, boolean interactive);

	private native void term();

	private native String nativeInitThread();

	private native void nativeTermThread();

	public native String backupDB(String dbPath, String targetPath, long timeStamp);

	public native String copyDataFile(String relativePath, String targetPath, long lastModified);

	public native String copyFileAbsolute(String sourcePath, String targetPath);

	public native String spoolArchiveLogs(String logDir, String logSuffix);

	public native String recoverBackupFile(String dbPath, long recoverTime, boolean newDbIid, boolean pointInTime, boolean keepLogs);

	public native LotusDBInfo getDBInfo(String dbPath);

	public native String getLogTime();

	public native boolean isRunning();

	public native void mkdirs(String dir);

	public native void chownNotes(String dir);

	/** The entries of a folder of the data directory, as "relative path", "type", "title" and modification time. */
	private native String[] listDir(String physicalPath);

	private native String verify(String dbPath, boolean fixup);

	private static native String verifyAs(String dbPath, String userName, String notesIniPath, String notesAppDir, boolean newDbIid);

	private static native boolean isServerRunning(boolean autoClose, String notesIniPath);

	public final void initRuntimeLibThread()
	{
		if (runtimeLibControl == null)
			nativeInitThread();
	}

	public final void termRuntimeLibThread()
	{
		if (runtimeLibControl == null)
			nativeTermThread();
	}

	/**
	 * Checks a database, and with fixup repairs it; throws the result code when it fails.
	 */
	public final void verifyDatabase(String dbPath, boolean fixup) throws LotusExpt
	{
		String result = verify(dbPath, fixup);
		if (!"AFC_LOTUS_SUCCESS".equals(result))
			throw new LotusExpt(result);
	}

	/**
	 * Checks a restored database as the given user, giving it a new instance ID when asked.
	 */
	public static void verifyDatabase(String dbPath, String userName, String notesIniPath, String notesAppDir, boolean newDbIid) throws LotusExpt
	{
		loadLibrary();
		String result = verifyAs(dbPath, userName, notesIniPath, notesAppDir, newDbIid);
		if (!"AFC_LOTUS_SUCCESS".equals(result))
			throw new LotusExpt(result);
	}

	@SneakyThrows
	public static boolean isRunning(boolean autoClose, String notesIniPath)
	{
		loadLibrary();
		return isServerRunning(autoClose, notesIniPath);
	}

	/**
	 * The children of a folder of the data directory.
	 */
	public final LotusFile[] listFiles(LotusFile parent)
	{
		String dataDir = getDataDir();
		String physicalPath = parent == null || "".equals(parent.getPhysicalPath()) ? dataDir : parent.getPhysicalPath();
		String[] entries = listDir(physicalPath);
		if (entries == null)
			return null;
		ArrayList<LotusFile> files = new ArrayList<LotusFile>();
		for (int i = 0; i + 3 < entries.length; i += 4)
		{
			files.add(new LotusFile(entries[i], entries[i + 1], entries[i + 2], Long.parseLong(entries[i + 3]), null, dataDir, parent == null ? getLotusFileDataDir() : parent, domino));
		}
		return files.toArray(new LotusFile[files.size()]);
	}

	public final LotusFile getLotusFileDataDir()
	{
		return new LotusFile("", "$DIR", "", 0L, getDataDir(), getDataDir(), null, domino);
	}

	public final String getNotesIniPath()
	{
		return notesIniPath;
	}

	public final String getDataDir()
	{
		return getNotesDataDir(notesIniPath);
	}

	/**
	 * The folder of the Domino transaction logs (TRANSLOG_Path of notes.ini), made absolute under
	 * the data directory; "" when none is set.
	 */
	public final String getTransactionLogDir()
	{
		String dir = readIniValue(notesIniPath, "TRANSLOG_Path");
		if (dir == null || "".equals(dir))
			return "";
		File f = new File(dir);
		return f.isAbsolute() ? f.getPath() : new File(getDataDir(), dir).getPath();
	}

	public static boolean isDatabase(LotusFile file)
	{
		return file != null && isDatabase(file.getFileName());
	}

	/**
	 * Whether a file name, path or bare extension is that of a Notes database or template.
	 */
	public static boolean isDatabase(String name)
	{
		if (name == null)
			return false;
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		for (String dbExt : DATABASE_EXTENSIONS)
		{
			if (dbExt.equals(ext))
				return true;
		}
		return false;
	}

	/** Domino transaction log extents are *.TXN files. */
	public static boolean isTransLogFile(String path)
	{
		return path != null && path.toLowerCase().endsWith(".txn");
	}

	/**
	 * Where notes.ini usually stands: in the program folder on Windows, in the data folder
	 * elsewhere.
	 */
	public static String getDefaultNotesIniPath(boolean domino)
	{
		if (Environment.isWindowsOs)
		{
			return domino ? "C:\\Program Files\\IBM\\Domino\\notes.ini" : "C:\\Program Files\\IBM\\Notes\\notes.ini";
		}
		return domino ? "/local/notesdata/notes.ini" : System.getProperty("user.home") + "/notes/data/notes.ini";
	}

	/** The data directory (Directory of notes.ini), or the folder of notes.ini when none is set. */
	public static String getNotesDataDir(String notesIniPath)
	{
		String dir = readIniValue(notesIniPath, "Directory");
		if (dir == null || "".equals(dir))
			return new File(notesIniPath).getParent();
		return dir;
	}

	/** The program directory (NotesProgram of notes.ini), or the folder of notes.ini when none is set. */
	public static String getNotesAppDir(String notesIniPath, boolean domino)
	{
		String dir = readIniValue(notesIniPath, "NotesProgram");
		if (dir == null || "".equals(dir))
			return new File(notesIniPath).getParent();
		return dir;
	}

	/**
	 * Points the transaction log of notes.ini to the folder of the restored logs, so that a
	 * recovery replays them.
	 */
	public static void updateIniFileForRestoration(String notesIniPath, String logDir) throws IOException
	{
		ArrayList<String> lines = readIni(notesIniPath);
		boolean found = false;
		for (int i = 0; i < lines.size(); i++)
		{
			if (lines.get(i).toUpperCase().startsWith("TRANSLOG_PATH="))
			{
				lines.set(i, "TRANSLOG_Path=" + logDir);
				found = true;
			}
		}
		if (!found)
			lines.add("TRANSLOG_Path=" + logDir);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(notesIniPath), "ISO-8859-1"));
		try
		{
			for (String line : lines)
				out.println(line);
		}
		finally
		{
			out.close();
		}
	}

	private static String readIniValue(String notesIniPath, String key)
	{
		try
		{
			for (String line : readIni(notesIniPath))
			{
				int i = line.indexOf('=');
				if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(key))
					return line.substring(i + 1).trim();
			}
		}
		catch (IOException e)
		{
			if (debug)
				System.out.println(LogUtil.getLogPrefix() + "[LotusBackupManager.readIniValue] Cannot read " + notesIniPath + ": " + e.getMessage());
		}
		return null;
	}

	private static ArrayList<String> readIni(String notesIniPath) throws IOException
	{
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(notesIniPath), "ISO-8859-1"));
		try
		{
			for (String line; (line = in.readLine()) != null;)
				lines.add(line);
		}
		finally
		{
			in.close();
		}
		return lines;
	}
}
