package com.alrero.backup;

import com.ixdaria.afc.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

/**
 * The system logger of a project. It appends one line per message to a daily log file in
 * "system/log" under its folder, and keeps the report tasks (report, reminder, integrity check...)
 * that are flushed when a job of any kind ends.
 */
public class ReportScheduler
{
	private final File dir;
	private NotificationSettings settings;
	private final ArrayList<ReportSupport> tasks = new ArrayList<ReportSupport>();

	public ReportScheduler(File dir, NotificationSettings settings)
	{
		this.dir = dir;
		this.settings = settings;
	}

	public final File getDir()
	{
		return dir;
	}

	public final synchronized void applySettings(NotificationSettings settings)
	{
		this.settings = settings;
	}

	public final synchronized void addTask(ReportSupport task)
	{
		if (task != null && !tasks.contains(task))
			tasks.add(task);
	}

	/**
	 * Flushes every registered task once the job of the given name has ended.
	 */
	public final void runTasks(String jobName)
	{
		ArrayList<ReportSupport> list;
		synchronized (this)
		{
			list = new ArrayList<ReportSupport>(tasks);
		}
		for (ReportSupport task : list)
		{
			try
			{
				task.flush();
			}
			catch (RuntimeException e)
			{
				log("ReportScheduler.runTasks", jobName + ": " + e, "ERROR", jobName);
			}
		}
	}

	/**
	 * Records the end of a job of the given name, once its tasks are flushed.
	 */
	public final void log(String jobName)
	{
		runTasks(jobName);
		log("ReportScheduler", jobName + " ended", "INFO", jobName);
	}

	public final void logInfo(String source, String category, String message)
	{
		log(source, message, "INFO", category);
	}

	public final void logError(String source, String category, String message)
	{
		log(source, message, "ERROR", category);
	}

	public final void info(String source, String category, String message)
	{
		log(source, message, "INFO", category);
	}

	public final void warn(String source, String category, String message)
	{
		log(source, message, "WARN", category);
	}

	public final void warning(String source, String category, String message)
	{
		log(source, message, "WARN", category);
	}

	public final void error(String source, String category, String message)
	{
		log(source, message, "ERROR", category);
	}

	/**
	 * Appends "time level [category] source: message" to today's system log file.
	 */
	public final synchronized void log(String source, String message, String level, String category)
	{
		if (dir == null)
			return;
		Date now = new Date();
		File logDir = new File(new File(dir, "system"), "log");
		if (!logDir.isDirectory() && !logDir.mkdirs())
			return;
		File logFile = new File(logDir, LogUtil.formatDate(now, "yyyy-MM-dd") + ".log");
		String line = LogUtil.formatDate(now, "yyyy/MM/dd HH:mm:ss") + "\t" + level + "\t[" + category + "]\t"
				+ source + ": " + message + System.getProperty("line.separator");
		Writer w = null;
		try
		{
			w = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
			w.write(line);
		}
		catch (IOException e)
		{
			// a log line that cannot be written is dropped
		}
		finally
		{
			if (w != null)
			{
				try { w.close(); } catch (IOException e) { }
			}
		}
	}
}
