/*
 * Runs a VSS database backup through a handler bound in the constructor, which also registers an
 * anonymous listener that turns VSS events into log lines. uploadBackupFiles builds a map from
 * parent path to BackupFileLocal entries. On the first run the map comes from the handler's
 * component list and per-component file lists and is saved in jobControl; on later runs it is
 * rebuilt from clones of the saved map. Component and writer XML files are then written and
 * attached under database-type entries, and the collector from createBackupFileSource receives the
 * map. Post commands report selected databases that were not uploaded or are not active, and the
 * listener is detached at the end.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSExchangePSManager$MailboxDatabaseNode;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent$Adapter;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>This class provides implementation for Microsoft Exchange database backup.</p>
 */
final class ExchangeDatabaseBackup extends AbstractVssDatabaseBackup implements JobDescriptor
{
	// Forwards VSS database events to the backup logs.
	private VSSDatabaseEvent.Listener listener4 = new VSSDatabaseEvent$Adapter()
	{
		// Indents by nesting depth in the local log: server 0 spaces, service 2, storage group 4,
		// database, log and truncate 6, file and removed log file 8.
		private String indent2 = "  ", indent4 = "    ", indent6 = "      ", indent8 = "        ";

		// Logs the event text unchanged; every handler sends a BackupLogEvent with count -1, and
		// an empty detail unless the event carries an argument.
		public final void doInfo(FiredEvent event)
		{
			logInfo(event.toString());
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = event.toString();
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(event.toString());
		}

		public final void doWarn(FiredEvent event)
		{
			logWarn(event.toString());
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = event.toString();
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalWarnEvent(event.toString());
		}

		// Unlike doInfo and doWarn, the event text is passed through resource.getMessage first,
		// and the result is what reaches every log.
		public final void doError(FiredEvent event)
		{
			String message = resource.getMessage(event.toString());
			logError(message);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalErrorEvent(message);
		}

		// Only the snapshot start and finish handlers also send the message to the server log.
		public final void doStartSnapShot(FiredEvent event)
		{
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("SC_SNAPSHOT_START"));
			logInfo(message);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
			ExchangeDatabaseBackup.this.event.fireLogServerInfoEvent(message);
		}

		public final void doFinishSnapShot(FiredEvent event)
		{
			String message = resource.getMessage("SC_SNAPSHOT_CREATED");
			logInfo(message);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
			ExchangeDatabaseBackup.this.event.fireLogServerInfoEvent(message);
		}

		// The event text fills the retry message, which is logged at warn level rather than info.
		public final void doRetrySnapShot(FiredEvent event)
		{
			String arg = event.toString();
			String message = resource.getMessage("SC_RETRY_MSG", arg);
			logWarn(message);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalWarnEvent(message);
		}

		public final void doStartBackup(FiredEvent event)
		{
			String message = resource.getMessage("BS_MSEXCHANGE_START_BACKUP");
			logInfo(message);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
		}

		public final void doEndBackup(FiredEvent event)
		{
			String message = resource.getMessage("BS_MSEXCHANGE_END_BACKUP");
			logInfo(message);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
		}

		// The backup log gets the message and the event argument as separate message and detail,
		// while logInfo and the local log get both merged into one line.
		public final void doStartBackupServer(FiredEvent event)
		{
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_MSEXCHANGE_START_BACKUP_SERVER"));
			String arg = event.toString();
			String newMessage = resource.getMessage("BS_GENERAL_MSG", message, arg);
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = arg;
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(newMessage);
		}

		// End events with an argument use the centred-symbol format instead of the plain combined
		// format used by start events.
		public final void doEndBackupServer(FiredEvent event)
		{
			String message = resource.getMessage("BS_MSEXCHANGE_END_BACKUP_SERVER");
			String arg = event.toString();
			String newMessage = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message, arg);
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = arg;
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(newMessage);
		}

		// Same as the server start handler, with the combined line indented 2 spaces.
		public final void doStartBackupService(FiredEvent event)
		{
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_MSEXCHANGE_START_BACKUP_SERVICE"));
			String arg = event.toString();
			String newMessage = indent2 + resource.getMessage("BS_GENERAL_MSG", message, arg);
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = arg;
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(newMessage);
		}

		public final void doEndBackupService(FiredEvent event)
		{
			String message = resource.getMessage("BS_MSEXCHANGE_END_BACKUP_SERVICE");
			String arg = event.toString();
			String newMessage = indent2 + resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message, arg);
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = arg;
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(newMessage);
		}

		// Same pattern, indented 4 spaces for storage groups.
		public final void doStartBackupStorageGroup(FiredEvent event)
		{
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_MSEXCHANGE_START_BACKUP_STORAGE_GROUP"));
			String arg = event.toString();
			String newMessage = indent4 + resource.getMessage("BS_GENERAL_MSG", message, arg);
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = arg;
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(newMessage);
		}

		public final void doEndBackupStorageGroup(FiredEvent event)
		{
			String message = resource.getMessage("BS_MSEXCHANGE_END_BACKUP_STORAGE_GROUP");
			String arg = event.toString();
			String newMessage = indent4 + resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message, arg);
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = arg;
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(newMessage);
		}

		// Fired per component by uploadBackupFiles with the quoted writer name as its argument,
		// and indented 6 spaces.
		public final void doStartBackupDatabase(FiredEvent event)
		{
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_MSEXCHANGE_START_BACKUP_DATABASE"));
			String arg = event.toString();
			String newMessage = indent6 + resource.getMessage("BS_GENERAL_MSG", message, arg);
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = arg;
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(newMessage);
		}

		// Only the logInfo line gets the 6-space indent; the backup log and local log receive the
		// bare message.
		public final void doEndBackupDatabase(FiredEvent event)
		{
			String message = resource.getMessage("BS_MSEXCHANGE_END_BACKUP_DATABASE");
			String newMessage = indent6 + message;
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
		}

		// File-level start lines sit at 8 spaces, one level below their database.
		public final void doStartBackupFile(FiredEvent event)
		{
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_MSEXCHANGE_START_BACKUP_FILE"));
			String arg = event.toString();
			String newMessage = indent8 + resource.getMessage("BS_GENERAL_MSG", message, arg);
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = arg;
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(newMessage);
		}

		// File, log and truncate end events share the BS_END message and differ only in the indent
		// applied to logInfo.
		public final void doEndBackupFile(FiredEvent event)
		{
			String message = resource.getMessage("BS_END");
			String newMessage = indent8 + message;
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
		}

		// Log backup start carries no argument, so detail stays empty and the local log gets the
		// unindented message.
		public final void doStartBackupLog(FiredEvent event)
		{
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_MSEXCHANGE_START_BACKUP_LOG"));
			String newMessage = indent6 + message;
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
		}

		public final void doEndBackupLog(FiredEvent event)
		{
			String message = resource.getMessage("BS_END");
			String newMessage = indent6 + message;
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
		}

		// Opens a truncate section at 6 spaces; each removed file is then logged by
		// doRemoveLogFile at 8.
		public final void doStartTruncateLog(FiredEvent event)
		{
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_MSEXCHANGE_START_TRUNCATE_LOG"));
			String newMessage = indent6 + message;
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
		}

		// One call per removed log file, with the file given by the event text.
		public final void doRemoveLogFile(FiredEvent event)
		{
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_MSEXCHANGE_REMOVE_LOG_FILE"));
			String arg = event.toString();
			String newMessage = indent8 + resource.getMessage("BS_GENERAL_MSG", message, arg);
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = arg;
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(newMessage);

		}

		public final void doEndTruncateLog(FiredEvent event)
		{
			String message = resource.getMessage("BS_END");
			String newMessage = indent6 + message;
			logInfo(newMessage);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.count = -1;
			ExchangeDatabaseBackup.this.event.fireLogBackupEvent(logEvent);
			ExchangeDatabaseBackup.this.event.fireLogLocalInfoEvent(message);
		}

	};

	/**
	 * Set by the constructor from the backup file index; construction throws if it stays null, so
	 * later methods dereference it directly.
	 */
	private ExchangeBackupHandler databaseHelper = null;

	/**
	 * Maps a parent path to the entries listed under it, with "" as the key for top-level entries;
	 * null until uploadBackupFiles builds it.
	 */
	private HashMap<String, ArrayList<BackupFileLocal>> backupFiles = null;

	// Constructor
	public ExchangeDatabaseBackup(BackupFileIndex backupFileIndex, BackupSet backupSet, String backupSetName, String deltaType, BackupSetEvent backupSetEvent, String jobOption,
			CloudBackupSetCmd cloudBackupSetCmd, AbstractDestination dest) throws MSExchangeExpt, IOException
	{
		// A null or empty delta type becomes "DATABASE"; prepare later rejects any backupTypeCode
		// other than DATABASE or LOG.
		super(backupSet, backupSetName, (deltaType == null || "".equals(deltaType)) ? "DATABASE" : deltaType, backupSetEvent, jobOption, cloudBackupSetCmd, dest);

		// Registered before the handler is configured with vssEvent, so events it fires from then
		// on reach the logs.
		vssEvent.addListener(listener4);

		// The first non-null selected source binds the handler and ends the loop; the source value
		// itself is used only for the null check.
		Iterator itr = backupSet.getSelectedSourceList().iterator();
		while (itr.hasNext())
		{
			String source = (String)itr.next();
			if (source != null)
			{
				// The index object itself serves as the handler, so the cast throws
				// ClassCastException if it is of another type.
				databaseHelper = (ExchangeBackupHandler)backupFileIndex;
				databaseHelper.configure(workingDirPath, startTime, vssEvent);
				break;
			}
		}

		// An empty source list, or one holding only nulls, leaves the handler unset and ends
		// construction here.
		if (databaseHelper == null)
			throw new MSExchangeExpt(resource.getMessage("NO_DATABASE_IN_BSET"));
	}

	protected final void prepare()
	{
		// The empty branch accepts the two supported codes; anything else throws.
		if ("DATABASE".equals(backupTypeCode) || "LOG".equals(backupTypeCode))
			;
		else
			throw new RuntimeException("[BackupExchangeCmd.checkBackupType] Invalid backup type: " + backupTypeCode);
	}

	protected final IVSSBasic.BackupOption getBackupOption()
	{
		return databaseHelper.getBackupOption();
	}

	/**
	 * Passes pathStart to the handler's setBackupType; no permissions are changed here.
	 */
	protected final void chmodRecursive(String pathStart)
	{
		databaseHelper.setBackupType(pathStart);
	}

	/**
	 * Always returns a new empty list and does not read the backup set.
	 */
	protected final ArrayList getSourcePaths(BackupSet backupSet)
	{
		ArrayList backupPaths = new ArrayList(1);
		return backupPaths;
	}

	protected final void checkDeltaMergeReply()
	{
	}

	/**
	 * Clears the handler's working directory before the run.
	 */
	protected final void onSetup()
	{
		if (databaseHelper != null)
			databaseHelper.cleanWorkingDir();
	}

	/**
	 * Adds a status monitor after the superclass monitors; any failure only prints a stack trace
	 * and leaves statusMonitor unassigned by this method.
	 */
	protected final void createMonitors()
	{
		super.createMonitors();

		try
		{
			String statusPortNo = VSSIpcThread.formatBackupSetStatus(backupSet.getType(), backupSet.getName(), "BACKUP_EXCHANGE_RUNNING_STATUS");
			statusMonitor = new VSSIpcThread(info, statusPortNo, event);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * createFileList is not used; the filter is always built with the current backup type and
	 * working directory.
	 */
	protected final void createFileBackup(boolean createFileList)
	{
		fileBackup = new ExchangeDagFileFilter(info, backupSet, remoteBackup, event, backupTypeCode, requestGenerator, workingDirPath);
	}

	@SuppressWarnings("unchecked")
	protected final UploadProvider createBackupFileSource()
	{
		// The collector is handed the backupFiles map as its preloaded files.
		DefaultFileCollector collector = new DefaultFileCollector(resource, backupSet, event, startTime, true, workingDirPath);
		collector.setPreloadedFiles(backupFiles);
		return collector;
	}

	/**
	 * The map is built under the jobControl lock and skipped once the job is stopping, but the
	 * superclass upload after the lock runs in either case.
	 */
	protected final void uploadBackupFiles()
	{
		synchronized (jobControl)
		{
			if (!isStopState())
			{
				HashMap components = null;
				try
				{
					// Reuse the stored file list and components, or collect them from the VSS components
					if (!jobControl.consumeFirstRun())
					{
						// Each entry is cloned so later changes to this run's map do not reach the
						// lists saved in jobControl.
						backupFiles = new HashMap<String, ArrayList<BackupFileLocal>>();
						Iterator itr = jobControl.getFileMap().entrySet().iterator();
						while (itr.hasNext())
						{
							Map.Entry entry = (Map.Entry)itr.next();
							String key = (String)entry.getKey();
							ArrayList holders = (ArrayList)entry.getValue();
							ArrayList<BackupFileLocal> backupFilesHolder = new ArrayList<BackupFileLocal>(holders.size());
							Iterator itr1 = holders.iterator();
							while (itr1.hasNext())
							{
								BackupFileLocal node = (BackupFileLocal)itr1.next();
								backupFilesHolder.add((BackupFileLocal)node.clone());
							}
							backupFiles.put(key, backupFilesHolder);
						}
						components = jobControl.getVssNodeMap();
					}
					else
					{
						// A null component list leaves backupFiles as it was, saves nothing to
						// jobControl and skips the XML step in the finally block.
						components = databaseHelper.getBackupComponentList();
						if (components != null)
						{
							backupFiles = new HashMap<String, ArrayList<BackupFileLocal>>();
							Iterator itr = components.values().iterator();
							while (itr.hasNext())
							{
								IVSSBasic$Node vssNode = (IVSSBasic$Node)itr.next();
								String writerPath = vssNode.getSelectionPath();
								String writerName = vssNode.getName();

								// Each component is wrapped in start and end database events, and
								// the listener turns them into indented log lines. When
								// getFileList fails, the end event is never fired and the error is
								// logged and then thrown, so the backup stops with that error.
								vssEvent.fireStartBackupDatabaseEvent(FileUtil.getQuotedFileName(writerName));
								// The component's ancestors are added first, then the component
								// itself under its parent path.
								String writerParent = FileUtil.getParentPath(writerPath);
								addParentNode(writerParent, writerPath, "");
								addBackupFile(writerParent, vssNode);
								try
								{
									// The handler is asked for the files of one component using
									// its selection path with a leading backslash.
									Collection writerFiles = databaseHelper.getFileList("\\" + writerPath);
									Iterator itr1 = writerFiles.iterator();
									while (itr1.hasNext())
									{
										BackupFileLocal node = (BackupFileLocal)itr1.next();
										BackupFileLocal clonedNode = (BackupFileLocal)node.clone();
										String nodePath = clonedNode.getFullPath();
										String nodeParentPath = FileUtil.getParentPath(nodePath);
										// Adds directories between the component and the file. If
										// getParentPath drops the last segment, a file
										// "A\B\C\d.edb" under writer path "A\B" gives parent
										// "A\B\C", which is added under key "A\B" before the file
										// goes under "A\B\C".
										addParentNode(nodeParentPath, writerPath, "");
										putFileEntry(backupFiles, nodeParentPath, clonedNode);
									}
									vssEvent.fireEndBackupDatabaseEvent("");
								}
								catch (Exception e)
								{
									vssEvent.fireInfoEvent(e.getMessage());
									throw new RuntimeException(e.getMessage(), e);
								}
							}

							// Backup files
							HashMap backupFilesClone = (HashMap)backupFiles.clone();
							jobControl.setFileMap(backupFilesClone);

							// Components XML
							HashMap componentsClone = (HashMap)components.clone();
							jobControl.setVssNodeMap(componentsClone);
						}
					}
				}
				finally
				{
					// Runs even when listing failed, and on reused runs too, whenever there is at
					// least one component.
					if (components != null && !components.isEmpty())
					{
						String componentName = "components.xml";
						String writerName = "writers.xml";
						File componentXML = new File(workingDirPath, componentName);
						File writerXML = new File(workingDirPath, writerName);
						databaseHelper.saveComponentXML(componentXML.getAbsolutePath());
						databaseHelper.saveWriterXML(writerXML.getAbsolutePath());

						// Starts from the top-level key "" and walks down to each database entry.
						addDatabaseFiles("", componentXML, writerXML);
					}
				}
			}

		}
		super.uploadBackupFiles();
	}

	protected final void runPostCommands(ArrayList postCommands)
	{
		// The uploaded-path check is made only for versions isDAGVersion accepts; the passive and
		// unknown-status reports below run for every version.
		if (MSExchangeBackupManager.isDAGVersion(backupSet.getApplicationVersion()))
		{
			ArrayList uploadedPaths = databaseHelper.getSelectedPaths();
			Iterator itr = databaseHelper.getActiveDatabases().iterator();
			while (itr.hasNext())
			{
				MSExchangePSManager$MailboxDatabaseNode databaseNode = (MSExchangePSManager$MailboxDatabaseNode)itr.next();
				String path = databaseNode.getUploadPath();
				if (backupSet.isSelected(path))
				{
					// A selected active database missing from the uploaded paths gets a warning:
					// mounted ones are reported as not existing, unmounted ones as not mounted.
					if (!uploadedPaths.contains(path))
					{
						String errPrefix = databaseNode.isMounted() ? resource.getMessage("DATABASE_NOT_EXIST") : resource.getMessage("DATABASE_NOT_MOUNTED");
						event.fireLogWarnEvent(errPrefix + " " + resource.getMessage("DATABASE") + " = \"" + databaseNode.getName() + "\"");
					}
				}
			}
			itr = databaseHelper.getActivePublicFolderDatabases().iterator();
			while (itr.hasNext())
			{
				MSExchangePSManager$MailboxDatabaseNode databaseNode = (MSExchangePSManager$MailboxDatabaseNode)itr.next();
				String path = databaseNode.getUploadPath();
				if (backupSet.isSelected(path))
				{
					if (!uploadedPaths.contains(path))
					{
						String errPrefix = databaseNode.isMounted() ? resource.getMessage("DATABASE_NOT_EXIST") : resource.getMessage("DATABASE_NOT_MOUNTED");
						event.fireLogWarnEvent(errPrefix + " " + resource.getMessage("DATABASE") + " = \"" + databaseNode.getName() + "\"");
					}
				}
			}
		}

		// These go through vssEvent, so the listener's doInfo writes them to the logs; only
		// unknown-status names are quoted.
		ArrayList passiveDatabases = selectUploadPaths(databaseHelper.getNonActiveDatabases());
		for (Iterator itr = passiveDatabases.iterator(); itr.hasNext();)
		{
			String name = (String)itr.next();
			String msg = resource.getMessage("DATABASE_NOT_ACTIVE", name, Environment.getLocalHostName());
			vssEvent.fireInfoEvent(msg);
		}

		ArrayList unknownStatusDatabases = selectUploadPaths(databaseHelper.getUnknownStatusDatabases());
		for (Iterator itr = unknownStatusDatabases.iterator(); itr.hasNext();)
		{
			String name = (String)itr.next();
			String msg = resource.getMessage("DATABASE_NOT_ACTIVE", FileUtil.getQuotedFileName(name), Environment.getLocalHostName());
			vssEvent.fireInfoEvent(msg);
		}

		ArrayList passivePublicDatabases = selectUploadPaths(databaseHelper.getNonActivePublicFolderDatabases());
		for (Iterator itr = passivePublicDatabases.iterator(); itr.hasNext();)
		{
			String name = (String)itr.next();
			String msg = resource.getMessage("DATABASE_NOT_ACTIVE", name, Environment.getLocalHostName());
			vssEvent.fireInfoEvent(msg);
		}

		super.runPostCommands(postCommands);
	}

	/**
	 * The listener is removed in finally, so it is detached even when post commands throw; VSS
	 * events after that are no longer logged.
	 */
	protected final void runPostCommands()
	{
		try
		{
			super.runPostCommands();
		}
		finally
		{
			vssEvent.removeListener(listener4);
		}

	}

	// *** Add parent entry path to backupFiles.
	// @param parentPath path of the entry to add
	// @param myPath path at which adding stops
	// @param myType type of the added entry
	private void addParentNode(String parentPath, String myPath, String myType)
	{
		String parentType = "";

		// Recursion stops at myPath, or at the root when getParentPath returns null, so only paths
		// strictly above myPath are added.
		if (parentPath == null || myPath.equals(parentPath))
			return;

		String grandParentPath;
		if ((grandParentPath = FileUtil.getParentPath(parentPath)) != null)
		{
			parentType = "";
			// Recursing before the add below puts ancestors into the map top-down.
			addParentNode(grandParentPath, myPath, parentType); // precedes addBackupFile()
		}

		// A null grandparent means a top-level path, and addBackupFile files it under the "" key.
		addBackupFile(grandParentPath, new IVSSBasic$Node(myType, parentPath, FileUtil.getQuotedFileName(parentPath)));
	}

	// Add backup files to backupFiles.
	private void addBackupFile(String parentPath, IVSSBasic$Node vssNode)
	{
		// myPath - path in selected set for this object
		// myType - type of this object
		// myName - display name

		// Generate BackupFile for current path
		String myPath = vssNode.getSelectionPath();
		String myType = vssNode.getType();
		String myName = vssNode.getName();

		if (MSExchangeBackupManager.debug)
			System.out.println("[addBackupFile] Parent=" + parentPath + ", Path=" + myPath + ", Type=" + myType);
		// Top-level entries share the "" key that addDatabaseFiles starts from.
		if (parentPath == null)
			parentPath = "";
		// An empty type, as addParentNode always passes for directories, is resolved by the
		// handler from the path.
		if ("".equals(myType))
			myType = databaseHelper.getUploadType(myPath, true);

		String myIndexName = FileUtil.getQuotedFileName(myName);
		String xmlStr = vssNode.generateXML();

		// Component nodes get their owner servers set and their XML regenerated; on versions
		// isDAGVersion accepts, public folder databases also get their server appended to the
		// index name.
		if (vssNode instanceof IVSSBasic$ComponentNode)
		{
			String ownerServers = "";
			if (MSExchangeBackupManager.isDAGVersion(backupSet.getApplicationVersion()))
			{
				if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(myType))
					myIndexName = myIndexName + " (" + databaseHelper.getDatabaseServer(myName) + ")";
				ownerServers = Environment.getLocalHostName();
			}

			IVSSBasic$ComponentNode vssWriter = (IVSSBasic$ComponentNode)vssNode;
			vssWriter.setOwnerServers(ownerServers);
			xmlStr = vssWriter.generateXML();
		}

		// The node's XML and resolved type are stored on the entry, and the selection path fills
		// both path arguments.
		BackupFileLocal node = new BackupFileLocal("T", "", myPath, "0", (long)-1, "", false, "", 0L, 0L, "", -1, -1, "", "", "", "", "", "", "", xmlStr, myType, Long.toString(0),
				"", myIndexName, myPath, "");
		node.setFileSystemObjectType((byte)0);
		node.setFileSystemObjectTargetPath("");
		node.setFileSystemObjectTargetCanonicalPath("");
		node.setFileSystemObjectTargetType((byte)1);

		// Ancestors shared by several components reach this line repeatedly; putFileEntry drops
		// any entry equal to one already listed.
		putFileEntry(backupFiles, parentPath, node);
	}

	// *** Add the metadata to this path.
	// @param path - node's path to be uploaded (key value for backupFiles)
	// @param node - uploading node
	@SuppressWarnings("unchecked")
	private static void putFileEntry(HashMap backupFiles, String path, BackupFileLocal node)
	{
		// The clone is what gets stored, so the caller's node can still be changed without
		// affecting the map.
		node = (BackupFileLocal)node.clone();
		if (backupFiles.containsKey(path))
		{
			// A new list replaces the old one rather than changing it, so lists shared with the
			// map saved in jobControl stay as they were.
			ArrayList nodes = new ArrayList((ArrayList)backupFiles.get(path));
			// Equality follows BackupFileLocal.equals; a duplicate leaves the map unchanged.
			if (nodes.contains(node))
				return;
			nodes.add(node);
			backupFiles.put(path, nodes);
		}
		else
		{
			ArrayList nodes = new ArrayList();
			nodes.add(node);
			backupFiles.put(path, nodes);
		}
	}

	// Logs the Exchange product name and version.
	protected final void beforeExecute()
	{
		try
		{
			// The product name and version go to the backup, local, general and server logs; any
			// Throwable is ignored, so the backup continues without this line.
			String log = ExchangeBackupHandler.getProductName() + " (" + ExchangeBackupHandler.getFullVersion() + ")";
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = log;
			logEvent.detail = "";
			logEvent.count = -1;
			event.fireLogBackupEvent(logEvent);
			event.fireLogLocalInfoEvent(log);
			event.fireLogInfoEvent(log);
			event.fireLogServerInfoEvent(log);
		}
		catch (Throwable t)
		{
		}
	}

	// Adds the component and writer XML files under each database entry below parentPath.
	private void addDatabaseFiles(String parentPath, File componentXML, File writerXML)
	{
		// Each entry's full path is also the key of its children's list, so the walk goes down one
		// level per call.
		ArrayList nodes = (ArrayList)backupFiles.get(parentPath);
		if (nodes != null)
		{
			Iterator itr1 = nodes.iterator();
			while (itr1.hasNext())
			{
				BackupFileLocal node = (BackupFileLocal)itr1.next();
				String nodePath = node.getFullPath();
				String nodeType = node.getExtType();

				// Descent stops at database-type entries. Starting from "", a path "A" leads to
				// key "A", where "A\DB1" receives "A\DB1\components.xml" and "A\DB1\writers.xml".
				if (MSExchangeBackupManager.isDatabaseType(nodeType))
				{
					BackupFileLocal compNode = createBackupFile(componentXML, nodePath + "\\" + componentXML.getName());
					putFileEntry(backupFiles, nodePath, compNode);
					BackupFileLocal writerNode = createBackupFile(writerXML, nodePath + "\\" + writerXML.getName());
					putFileEntry(backupFiles, nodePath, writerNode);
				}
				else
				{
					addDatabaseFiles(nodePath, componentXML, writerXML);
				}

			}

		}
	}

	/**
	 * Returns the upload paths, in input order, of those databases whose path the backup set has
	 * selected.
	 */
	private ArrayList<String> selectUploadPaths(ArrayList<MSExchangePSManager$MailboxDatabaseNode> databases)
	{
		ArrayList<String> selected = new ArrayList<String>();

		for (MSExchangePSManager$MailboxDatabaseNode database : databases)
		{
			String uploadPath = database.getUploadPath();
			if (backupSet.isSelected(uploadPath))
				selected.add(uploadPath);
		}

		return selected;
	}

	protected final void setVssBasic(IVSSBasic manager)
	{
		// The manager is cast to MSExchangeBackupManager before it is passed to the handler.
		databaseHelper.setManager((MSExchangeBackupManager)manager);
	}

	protected final IVSSBasic getBackupTypeName()
	{
		// Returns the manager held by the handler, the one setVssBasic stores.
		return databaseHelper.getManager();
	}
}
