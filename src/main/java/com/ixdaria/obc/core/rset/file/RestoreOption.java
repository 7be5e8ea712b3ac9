/*
 * Holds the shared state of one restore run: location, dialogs, listeners, task queue and
 * byte/item counters. Restore tasks update the counters through the synchronized adjustPending and
 * addProcessed methods. As a PeriodicAction with a 500 ms period, doAction reports percentage,
 * remaining bytes, estimate, rate and counts through statusListener on each tick. postStop sends
 * final values. The class also answers VSS component callbacks by mapping paths through a
 * ComponentFileMap location.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.cloud.CloudEventAdapter;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.EventBroadcaster;
import com.ixdaria.afc.util.PeriodicAction;
import com.ixdaria.afc.util.UtilEventAdapter;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.profile.UserProfile;
import com.alrero.backup.BackupState;
import com.alrero.backup.ConfirmHandler;
import com.alrero.backup.ConfirmOption;
import com.alrero.backup.ConsoleInput;
import com.alrero.backup.DeltaEventSource;
import com.alrero.backup.Environment;
import com.alrero.backup.EventDispatcher;
import com.alrero.backup.FileOption;
import com.alrero.backup.FileOptionPrompt;
import com.alrero.backup.JobStatus;
import com.alrero.backup.LongPair;
import com.alrero.backup.LongPairCopy;
import com.alrero.backup.ProjectInitMarker;

public final class RestoreOption extends PeriodicAction implements RestoreFileConstants, IVSSBasic.RestoreOption
{
	/**
	 * Twice the processor count plus one, capped at 9. For example, 2 processors give 5 and 8
	 * processors give 9 instead of 17.
	 */
	private static final int defaultThreadCount = Math.min(9, (Environment.getProcessorCount() << 1) + 1);
	/**
	 * Eight rotating sample slots. A value of -1 marks a slot never written, so it is left out of
	 * the average in doAction.
	 */
	protected int[] speedSamples = new int[8];
	protected int slotIndex = 0;
	private long startTime = System.currentTimeMillis();

	public final ObcRes resource = ProjectInfo.getResource();
	public final ConcurrencyManager taskQueue;
	public final FileOptionPrompt ENCRYPT_DIALOG;
	public final ConfirmHandler CONFIRM_DIALOG;
	public final ConsoleInput VMWARE_LOGIN_DIALOG;
	public final ProjectInitMarker VMWARE_MANUAL_SHUTDOWN_DIALOG;
	public final String optionName;
	public final RestoreSet restoreSet;
	public final PathList progressInfo = new PathList();
	public boolean skipExisting;
	public final SetDescriptor backupSetInfo;
	/**
	 * Several of these flags are public and written by callers without a lock.
	 */
	public boolean canRestore, dryRun, cancelled, finished;
	private RestoreLocation restoreLocation;
	public SimpleUserProfile profile;
	public String statusText = "";
	public final EventDispatcher statusListener;
	public final EventBroadcaster listenerList = new EventBroadcaster();
	public final DeltaEventSource counter = new DeltaEventSource();
	private int activeCount = 0, completedCount = 0;
	/**
	 * totalSize and pendingSize change through adjustPending, while processedSize and
	 * transferredSize change through addProcessed.
	 */
	private long pendingSize = 0, totalSize = 0, transferredSize = 0, processedSize = 0;
	private String encryptingKey = null;
	private FileOption encryptingKeyRequestOption = FileOption.UNKNOWN;
	/**
	 * Every prompt answer starts undefined until the user is asked.
	 */
	public ConfirmOption vmPoweroffAndReplaceOption = NOT_DEFINED_OPTIONTYPE;
	public ConfirmOption vmReplaceOption = NOT_DEFINED_OPTIONTYPE;
	public ConfirmOption overwriteType = NOT_DEFINED_OPTIONTYPE;
	public ConfirmOption syncDeleteSelectedType = NOT_DEFINED_OPTIONTYPE;
	public ConfirmOption syncDeleteNotSelectedType = NOT_DEFINED_OPTIONTYPE;
	private boolean showAllFlag = false;

	private String skipMessageKey = "ONLINE_RESTORE_CMD_SKIP_MSG";

	public String incorrectKeyMessage = resource.getMessage("RESTORER_INCORRECT_KEY");
	public String stopSuccessKey = "RESTORE_STOP_SUCCESS";
	public String stopSuccessWarningKey = "RESTORE_STOP_SUCCESS_WITH_WARNING";
	public String stopSuccessErrorKey = "RESTORE_STOP_SUCCESS_WITH_ERROR";
	public String stopErrorKey = "RESTORE_STOP_BY_ERROR";
	public String stopRestoreKey = "STOP_RESTORE";
	public String stopUserKey = "RESTORE_STOP_BY_USER";
	public String restoreFileKey = "BS_RESTORE_FILE";
	public String downloadingKey = "RESTORE_MGR_DOWNLOADING";
	public String errorKey = "RESTORE_MGR_ERROR";
	public String generalMessage = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage(skipMessageKey));

	private BackupState statusHolder;

	/** Listener used to get and log status of permission restore **/
	private UtilEventAdapter permissionListener = new UtilEventAdapter()
	{
		public final void onInfo(FiredEvent paramFiredEvent)
		{
			statusListener.fireFileStarted(paramFiredEvent);
		}

		public final void onWarn(FiredEvent paramFiredEvent)
		{
			statusListener.fireFileDone(paramFiredEvent);
		}

		public final void onError(FiredEvent paramFiredEvent)
		{
			statusListener.fireFileFailed(paramFiredEvent);
		}

		// The file name and reason are formatted into a localized message and sent as a
		// finished-file status.
		public final void onFileError(String paramString1, String paramString2)
		{
			String str = resource.getMessage("BS_FILE_PERMISSION_ERROR", paramString1, paramString2);
			statusListener.fireFileDone(str);
		}
	};

	public RestoreOption(RestoreSet paramRestoreSet, String paramString, RestoreLocation paramRestoreLocation, boolean paramBoolean, FileOptionPrompt parama, ConfirmHandler paramConfirmHandler, ConsoleInput paramc, ProjectInitMarker paramf, EventDispatcher paramEventDispatcher, BackupState paramBackupState, boolean paramBoolean1)
	{
		super(500L);
		// A null location is rejected here because getRestoreLocation and the VSS path mapping
		// depend on it.
		if (paramRestoreLocation == null)
		{
			throw new RuntimeException("[RestoreOption] RestoreLocation cannot be null.");
		}
		this.restoreSet = paramRestoreSet;
		this.backupSetInfo = paramRestoreSet.getBackupSetInfo();
		this.restoreLocation = paramRestoreLocation;
		this.skipExisting = paramBoolean;
		this.optionName = paramString;

		String str = "[RestoreOption][" + this.optionName + "]";
		int i = defaultThreadCount;
		try
		{
			// A setting that is not a number, or is null, throws NumberFormatException and leaves
			// the default thread count.
			i = Integer.parseInt(RequestGenerator.concurrentRequestSetting);
		}
		catch (NumberFormatException localNumberFormatException)
		{
		}
		this.taskQueue = new ConcurrencyManager(str, i);
		// Permission-restore events broadcast on listenerList are forwarded to statusListener by
		// permissionListener.
		this.listenerList.addListener(this.permissionListener);

		// initialize the popup dialogs
		this.ENCRYPT_DIALOG = parama;
		this.CONFIRM_DIALOG = paramConfirmHandler;
		this.VMWARE_LOGIN_DIALOG = paramc;
		this.VMWARE_MANUAL_SHUTDOWN_DIALOG = paramf;

		this.statusListener = paramEventDispatcher;

		// Slots start at -1 so the first averages count only slots that have received samples.
		for (int j = 0; j < this.speedSamples.length; j++)
		{
			this.speedSamples[j] = -1;
		}

		this.statusHolder = paramBackupState;
		showAllFlag = paramBoolean1;

		CryptoConfig localCryptoConfig = paramRestoreSet.getCrypto();
		if (localCryptoConfig != null)
		{
			String str1 = localCryptoConfig.getKey();
			// The restore set's encryption key, when one exists, is recorded in progressInfo.
			this.progressInfo.addEntry(str1);
		}

		CloudEventSource localCloudEventSource = this.restoreSet.getCloudRemoteBDB().getAccessInfo();
		localCloudEventSource.addListener(new CloudEventAdapter()
		{
			public final void onRetry(FiredEvent paramAnonymousFiredEvent)
			{
				// The event data must be an Integer, or this cast fails.
				int i = ((Integer)paramAnonymousFiredEvent.getData()).intValue();
				// Retry amounts are added to the current sample slot. This runs outside the lock
				// that doAction holds.
				RestoreOption.this.speedSamples[RestoreOption.this.slotIndex] += i;
			}
		});
	}

	public final RestoreLocation getRestoreLocation()
	{
		return this.restoreLocation;
	}

	public final ComponentFileMap getLocalLocation()
	{
		if ((this.restoreLocation instanceof ComponentFileMap))
		{
			return (ComponentFileMap)this.restoreLocation;
		}
		return null;
	}

	public final boolean isStopRequested()
	{
		// The status object is locked because the job state it holds is shared with other threads.
		synchronized (this.statusHolder)
		{
			return this.statusHolder.status == JobStatus.INTERRUPTED;
		}
	}

	public final synchronized void recordProgress(long paramLong1, long paramLong2)
	{
		// Counts the bytes as processed and transferred without raising the completed-file count.
		addProcessed(true, false, paramLong1, paramLong2);
	}

	protected final synchronized void doAction()
	{
		// The slot index moves forward and wraps after the eighth slot. A positive value in the
		// new slot is cleared so the slot collects a fresh sample.
		this.slotIndex += 1;
		if (this.slotIndex == this.speedSamples.length)
		{
			this.slotIndex = 0;
		}

		if (this.speedSamples[this.slotIndex] > 0)
		{
			this.speedSamples[this.slotIndex] = 0;
		}
		// The percentage is 0 while the total is unknown. For example, 250 processed of 1000 gives
		// 25.
		int i = this.totalSize == 0L ? 0 : (int)(this.processedSize * 100L / this.totalSize);

		long l = this.totalSize - this.processedSize;
		int j = 0;
		int k = 0;
		for (int m = 0; m < this.speedSamples.length; m++)
		{
			if (this.speedSamples[m] >= 0)
			{
				j++;
				k += this.speedSamples[m];
			}
		}

		// The average of the written slots is doubled to n, and l1 is n times 8. The estimate is
		// half the remaining bytes divided by l1/8, which equals remaining / 2 / n. For example,
		// samples 100 and 300 give n = 400 and l1 = 3200, so 8000 remaining bytes give an estimate
		// of 10.
		int n = j == 0 ? 0 : k / j << 1;
		long l1 = (long)n << 3;
		long l2 = l1 == 0L ? 0L : (l >> 1) / (l1 >> 3);
		LongPairCopy localLongPair1 = new LongPairCopy();
		// LongPair fields carry unrelated values here: the estimate and remaining bytes, then
		// processed bytes and completed count.
		localLongPair1.startTime = l2;
		localLongPair1.endTime = l;
		LongPair localLongPair2 = new LongPair();
		localLongPair2.endTime = this.completedCount;
		localLongPair2.startTime = this.processedSize;

		this.statusListener.fireDataStarted(new Integer(i));
		this.statusListener.fireDataDone(localLongPair1);
		this.statusListener.fireProgress(new Long(l1));
		this.statusListener.fireDataFailed(localLongPair2);
	}

	public final BackupSet getBackupSet()
	{
		// Returns null when there is no backup set info, no project or no profile. Otherwise the
		// set is looked up by its id.
		if (this.backupSetInfo == null)
		{
			return null;
		}

		ProjectInfo localProjectInfo = getProjectInfo();
		UserProfile localUserProfile = localProjectInfo != null ? localProjectInfo.getProfile() : null;

		if (localUserProfile == null)
		{
			return null;
		}

		return localUserProfile.getBackupSetById(this.backupSetInfo.getId());
	}

	public final synchronized String getEncryptingKey()
	{
		return this.encryptingKey;
	}

	public final int getCompletedCount()
	{
		return this.completedCount;
	}

	public final ProjectInfo getProjectInfo()
	{
		if (this.restoreSet != null)
		{
			return this.restoreSet.getProjectInfo();
		}
		return null;
	}

	public final long getProcessedSize()
	{
		return this.processedSize;
	}

	public final synchronized FileOption getEncryptingKeyRequestOption()
	{
		return this.encryptingKeyRequestOption;
	}

	public final synchronized ConfirmOption askConfirm(int paramInt, String[] paramArrayOfString)
	{
		// Without a dialog the answer is UNKNOWN. The method is synchronized so only one prompt is
		// shown at a time.
		if (this.CONFIRM_DIALOG == null)
		{
			return ConfirmOption.UNKNOWN;
		}

		this.CONFIRM_DIALOG.setUserOption(paramInt, paramArrayOfString);

		return this.CONFIRM_DIALOG.getUserOption();
	}

	protected final void finalize() throws Throwable
	{
		super.finalize();
		// Detaches the permission listener added in the constructor.
		this.listenerList.removeListener(this.permissionListener);
	}

	public final synchronized boolean isShowAll()
	{
		boolean bool = this.showAllFlag;

		if (debugEnabled)
		{
			String str = System.getProperty("RESTORE_SHOWALL");

			if (str != null)
			{
				str = str.trim();

				if ((!str.equals("")))
				{
					// The | is applied before ?:, so the result is true when the flag is set or
					// the debug property is exactly "true".
					bool = bool | str.equals("true") ? true : false;
				}
			}
		}

		return bool;
	}

	protected final void postStop()
	{
		LongPairCopy localLongPair = new LongPairCopy();
		localLongPair.startTime = 0L;
		localLongPair.endTime = 0L;

		this.statusListener.fireDataDone(localLongPair);

		this.statusListener.fireDataStarted(new Integer(100));

		long l1 = System.currentTimeMillis() - this.startTime;
		// The average rate is processed bytes per elapsed second, multiplied by 8. For example,
		// 5,000,000 bytes in 2000 ms gives 2,500,000, which is sent as 20,000,000.
		long l2 = l1 == 0L ? 0L : 1000L * this.processedSize / l1;
		long l3 = l2 << 3;
		this.statusListener.fireProgress(new Long(l3));
	}

	public final synchronized void handleEncryptKey(String defaultKeyPrompt, String encryptedKey, String newKey)
	{
		// Once the user picks CANCEL or SKIP_ALL, no further key prompts are shown for this run.
		if ((FileOption.CANCEL != this.encryptingKeyRequestOption) && (FileOption.SKIP_ALL != this.encryptingKeyRequestOption))
		{
			// A prompt appears only when no key is stored yet or newKey equals the stored key.
			// newKey must be non-null once a key is stored.
			if ((this.encryptingKey == null) || (newKey.equals(this.encryptingKey)))
			{
				this.ENCRYPT_DIALOG.showPrompt(defaultKeyPrompt, encryptedKey);
				this.encryptingKeyRequestOption = this.ENCRYPT_DIALOG.getSelectedOption();
				this.encryptingKey = this.ENCRYPT_DIALOG.getEnteredKey(); // actual storage of new key

			}
		}
	}

	public final synchronized void adjustPending(boolean paramBoolean1, boolean paramBoolean2, long paramLong1, long paramLong2)
	{
		// true adds the sizes and false subtracts them. The second flag also moves the active
		// count by one. paramLong1 goes to totalSize and paramLong2 goes to pendingSize.
		if (paramBoolean1)
		{
			if (paramBoolean2)
			{
				this.activeCount += 1;
			}
			this.pendingSize += paramLong2;
			this.totalSize += paramLong1;
		}
		else
		{
			if (paramBoolean2)
			{
				this.activeCount -= 1;
			}
			this.pendingSize -= paramLong2;
			this.totalSize -= paramLong1;
		}
	}

	public final synchronized void addProcessed(boolean paramBoolean1, boolean paramBoolean2, long paramLong1, long paramLong2)
	{
		// The second flag counts one completed item. paramLong2 adds to transferred bytes and
		// paramLong1 adds to processed bytes.
		if (paramBoolean2)
		{
			this.completedCount += 1;
		}
		this.transferredSize += paramLong2;
		this.processedSize += paramLong1;
	}

	// --- callbacks of a VSS restore (Hyper-V): paths are mapped by the component location ---

	public final boolean isInterrupted()
	{
		return isStopRequested();
	}

	public final boolean isComponentSelected(String componentPath)
	{
		return restoreSet.isPathSelected(componentPath);
	}

	public final String getWorkingDir(String path)
	{
		// The working directory comes from the restore set, whatever path is given.
		return restoreSet.getWorkingDir();
	}

	public final void addRestorePath(String logicalPath, String dbName, String path)
	{
	}

	/** The component description saved in the working directory before the restore starts. */
	public final String getRestoreXML(String path)
	{
		return new java.io.File(restoreSet.getWorkingDir(), "components.xml").getAbsolutePath();
	}

	public final String getRestoreDir(String path)
	{
		// The restore location must be a ComponentFileMap, because getLocalLocation returns null
		// for any other kind. The "*" spec resolves the whole directory.
		return getLocalLocation().resolvePath(path, "*");
	}

	public final String getRestoreFilePath(String originalPath, String fileSpec)
	{
		// The original path and file spec are mapped through the same component location as
		// getRestoreDir.
		return getLocalLocation().resolvePath(originalPath, fileSpec);
	}
}
