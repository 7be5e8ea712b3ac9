/*
 * Models one backup set as a settings Key: scalar fields plus nested settings objects whose
 * classes depend on the type string, which must be set before the application and CDP settings
 * because their setters check it. preWrite flattens everything into named values and sub keys, and
 * postRead rebuilds the fields, putting fresh defaults in place of absent sub keys. clone copies
 * into another instance and reuses its nested objects where the classes match. Other methods
 * answer schedule questions (due or active start, ranked by backup type), match computer names,
 * detect UNC paths and Windows authentication needs, name temp files, and offer per-type accessors
 * that throw on a type mismatch.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cpf.DefaultBackupSetPolicy;
import com.ixdaria.afc.cpf.GlobalFilterPolicy;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSHyperVMgr;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.NamePair;
import com.alrero.backup.Environment;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Closeable;
import com.alrero.backup.VmException;
import com.alrero.backup.VmConstants;
import com.alrero.backup.VMHostType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Stored under the fixed key name that validate checks. The constructor calls
 * setAllowMultiple(true) so several backup sets can sit side by side as sub keys of one parent,
 * each told apart by its own id value.
 */
public class BackupSet extends Key implements Closeable
{
	/**
	 * The no-arg constructor fills this with the current time in milliseconds as a decimal string.
	 * isEnforcementBackupSet passes it to DefaultBackupSetPolicy, and equals and clone treat it
	 * like any other string field.
	 */
	private String id;
	private String name;
	/**
	 * The no-arg constructor sets 256 * 1024 = 262144. It is written and read under the value name
	 * "transfer-size".
	 */
	private long transferSize;
	private boolean followLink;
	/**
	 * Selects which AbstractApplicationSettings subclass and which CDP settings class this set
	 * accepts. postRead reads it before it looks up any sub key, because the class names it
	 * searches for come from this string. The no-arg default is "FILE".
	 */
	private String type;

	private String workingDir;
	/**
	 * The no-arg constructor sets 60. It is stored as the integer value "log-retention-days".
	 */
	private int logRetentionDays;
	private String lanDomain;
	private String lanUsername;
	private String lanPassword;
	private boolean shadowCopyEnabled;
	private String logoutType;

	private boolean deleteTempFile;
	private boolean uploadPermission;
	private String compressType;
	/**
	 * The no-arg constructor sets -1. It takes part in equals, clone and toString like the other
	 * scalar fields.
	 */
	private long lastDeltaMerge;
	private boolean delete;
	/**
	 * Only signalResolvingFromDefaultBset turns this on, and no shown method turns it off again.
	 * clone carries it over to the target and toString prints it. It is not one of the values that
	 * preWrite writes.
	 */
	private boolean resolvedFromDefaultBset = false; //Indicate applied settings from Default BackupSet

    /**
     * Starts as true for every new instance. clone copies it and toString prints it.
     */
    private boolean enableBackupEFSFile = true; //default to backup take EFS files.

	/**
	 * Shared by all instances. It supplies the random middle part of temp file names, so two calls
	 * for the same backup path give different names.
	 */
	private static final Random random = new Random();
	/**
	 * Its concrete class must match the type string. setApplicationSettings enforces this each
	 * time the field is assigned through the setter.
	 */
	private AbstractApplicationSettings applicationSettings;

	/**
	 * Plain path strings. preWrite wraps each one in a SelectedSource sub key, and loadSourceLists
	 * unwraps them again on read.
	 */
	private ArrayList<String> selectedSourceList;
	/**
	 * Paths excluded from the backup. They are stored as DeselectedSource sub keys, and the list
	 * is otherwise handled the same way as the selected list.
	 */
	private ArrayList<String> deselectedSourceList;
	private InFileDeltaSettings inFileDeltaSettings;
	private ScheduleSettings scheduleSettings;
	private FilterSettings filterSettings;
	private RetentionPolicySettings retentionPolicySettings;
	/**
	 * Every element has type "pre". setPreCommandList and addPreCommand reject anything else, and
	 * ids are kept unique by addCommand.
	 */
	private ArrayList<Command> preCommandList;
	/**
	 * Every element has type "post". It is checked the same way as the pre-command list.
	 */
	private ArrayList<Command> postCommandList;
	private ReminderSettings reminderSettings;
	/**
	 * Holds a FileCDPSettings for "FILE" sets and a DatabaseCDPSettings for other types, as
	 * setCdpSettings enforces. createDbCdpSchedule builds a schedule only from the database
	 * variant.
	 */
	private AbstractCDPSettings cdpSettings;
	private EncryptionSettings encryptionSettings;
	private DestinationSettings destinationSettings;
	private BandwidthControlSettings bandwidthControlSettings;

	public BackupSet()
	{
		// The defaults pair type "FILE" with FileSettings and FileCDPSettings, so the type checks
		// in the full constructor pass. The other defaults are 60 log-retention days, both upload
		// permission and temp-file deletion on, and lastDeltaMerge -1.
		this(Long.toString(System.currentTimeMillis()), "", 256 * 1024, true, "FILE", "", 60, "", "", "", false, "", true, true, "", -1, false, new FileSettings(), new ArrayList<String>(), new ArrayList<String>(), new InFileDeltaSettings(), new ScheduleSettings(), new FilterSettings(), new RetentionPolicySettings(), new ArrayList<Command>(), new ArrayList<Command>(), new ReminderSettings(), new FileCDPSettings(), new EncryptionSettings(), new DestinationSettings(), new BandwidthControlSettings());
	}

	public BackupSet(String id, String name, long transferSize, boolean followLink, String type, String workingDir, int logRetentionDays, String lanDomain, String lanUsername, String lanPassword, boolean shadowCopyEnabled, String logoutType, boolean deleteTempFile, boolean uploadPermission, String compressType, long lastDeltaMerge, boolean delete, AbstractApplicationSettings applicationSettings, ArrayList<String> selectedSourceList, ArrayList<String> deselectedSourceList, InFileDeltaSettings inFileDeltaSettings, ScheduleSettings scheduleSettings, FilterSettings filterSettings, RetentionPolicySettings retentionPolicySettings, ArrayList<Command> preCommandList, ArrayList<Command> postCommandList, ReminderSettings reminderSettings, AbstractCDPSettings cdpSettings, EncryptionSettings encryptionSettings, DestinationSettings destinationSettings, BandwidthControlSettings bandwidthControlSettings)
	{
		// This key name must stay equal to the string compared in validate, or validate throws.
		super("com.ixdaria.obx.cxp.cloud.BackupSet");

		setAllowMultiple(true);
		setID(id);
		setName(name);
		setTransferSize(transferSize);
		setFollowLink(followLink);
		// setType must run before setApplicationSettings and setCdpSettings, which both read the
		// type. If it ran later, type would still be null: the application check would accept any
		// object, while the CDP check would throw for a FileCDPSettings because a null type is not
		// "FILE".
		setType(type);
		setWorkingDir(workingDir);
		setLogRetentionDays(logRetentionDays);
		setLanDomain(lanDomain);
		setLanUsername(lanUsername);
		setLanPassword(lanPassword);
		setShadowCopyEnabled(shadowCopyEnabled);
		setLogoutType(logoutType);
		setDeleteTempFile(deleteTempFile);
		setUploadPermission(uploadPermission);
		setCompressType(compressType);
		setLastDeltaMerge(lastDeltaMerge);
		setDelete(delete);
		setApplicationSettings(applicationSettings);
		// The setters store the caller's list objects as they are. Later add and remove calls, and
		// the clear in postRead, change the caller's lists too.
		setSelectedSourceList(selectedSourceList);
		setDeselectedSourceList(deselectedSourceList);
		setInFileDeltaSettings(inFileDeltaSettings);
		setScheduleSettings(scheduleSettings);
		setFilterSettings(filterSettings);
		setRetentionPolicySettings(retentionPolicySettings);
		// setPreCommandList iterates its argument, so passing null here throws a
		// NullPointerException. A list holding any command whose type is not "pre" throws a
		// RuntimeException.
		setPreCommandList(preCommandList);
		setPostCommandList(postCommandList);
		setReminderSettings(reminderSettings);
		setCdpSettings(cdpSettings);
		setEncryptionSettings(encryptionSettings);
		setDestinationSettings(destinationSettings);
		setBandwidthControlSettings(bandwidthControlSettings);
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getTransferSize()
	{
		return transferSize;
	}

	public void setTransferSize(long transferSize)
	{
		this.transferSize = transferSize;
	}

	public boolean isFollowLink()
	{
		return followLink;
	}

	public void setFollowLink(boolean followLink)
	{
		this.followLink = followLink;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getWorkingDir()
	{
		return workingDir;
	}

	public void setWorkingDir(String workingDir)
	{
		this.workingDir = workingDir;
	}

	public int getLogRetentionDays()
	{
		return logRetentionDays;
	}

	public void setLogRetentionDays(int logRetentionDays)
	{
		this.logRetentionDays = logRetentionDays;
	}

	public String getLanDomain()
	{
		return lanDomain;
	}

	public void setLanDomain(String lanDomain)
	{
		this.lanDomain = lanDomain;
	}

	public String getLanUsername()
	{
		return lanUsername;
	}

	public void setLanUsername(String lanUsername)
	{
		this.lanUsername = lanUsername;
	}

	public String getLanPassword()
	{
		return lanPassword;
	}

	public void setLanPassword(String lanPassword)
	{
		this.lanPassword = lanPassword;
	}

	public boolean isShadowCopyEnabled()
	{
		return shadowCopyEnabled;
	}

	public void setShadowCopyEnabled(boolean shadowCopyEnabled)
	{
		this.shadowCopyEnabled = shadowCopyEnabled;
	}

	public String getLogoutType()
	{
		return logoutType;
	}

	public void setLogoutType(String logoutType)
	{
		this.logoutType = logoutType;
	}

	public boolean isDeleteTempFile()
	{
		return deleteTempFile;
	}

	public void setDeleteTempFile(boolean deleteTempFile)
	{
		this.deleteTempFile = deleteTempFile;
	}

	public boolean isUploadPermission()
	{
		return uploadPermission;
	}

	public void setUploadPermission(boolean uploadPermission)
	{
		this.uploadPermission = uploadPermission;
	}

	public String getCompressType()
	{
		return compressType;
	}

	public void setCompressType(String compressType)
	{
		this.compressType = compressType;
	}

	public long getLastDeltaMerge()
	{
		return lastDeltaMerge;
	}

	public void setLastDeltaMerge(long lastDeltaMerge)
	{
		this.lastDeltaMerge = lastDeltaMerge;
	}

	public boolean isDelete()
	{
		return delete;
	}

	public void setDelete(boolean delete)
	{
		this.delete = delete;
	}

	public AbstractApplicationSettings getApplicationSettings()
	{
		return applicationSettings;
	}

	/**
	 * Set the application settings. They must match the backup set type.
	 * 
	 * @param applicationSettings
	 */
	public void setApplicationSettings(AbstractApplicationSettings applicationSettings)
	{
		// Each known type string accepts only its own settings class. A null argument fails
		// instanceof, so it is rejected for any known type. An unknown or null type skips every
		// branch and accepts anything, null included. Example: type "FILE" with a MySQLSettings
		// object throws.
		if ("FILE".equals(type))
		{
			if (!(applicationSettings instanceof FileSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("Lotus Domino".equals(type))
		{
			if (!(applicationSettings instanceof LotusDominoSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("Lotus Notes".equals(type))
		{
			if (!(applicationSettings instanceof LotusNotesSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("Microsoft Exchange Server".equals(type))
		{
			if (!(applicationSettings instanceof MSExchangeSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(type))
		{
			if (!(applicationSettings instanceof MSExMailboxSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("Microsoft SQL Server".equals(type))
		{
			if (!(applicationSettings instanceof MSSQLSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("Microsoft Windows Virtualization".equals(type))
		{
			if (!(applicationSettings instanceof MSHypervSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("Microsoft Windows System Backup".equals(type))
		{
			if (!(applicationSettings instanceof MSWindowsSystemSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("MySQL".equals(type))
		{
			if (!(applicationSettings instanceof MySQLSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("Oracle Database Server".equals(type))
		{
			if (!(applicationSettings instanceof OracleSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("ShadowProtect Bare Metal".equals(type))
		{
			if (!(applicationSettings instanceof ShadowProtectSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("System State".equals(type))
		{
			if (!(applicationSettings instanceof MSWindowsSystemStateSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}
		else if ("VMware Virtualization".equals(type))
		{
			if (!(applicationSettings instanceof VMwareSettings))
			{
				throw new RuntimeException("Wrong type of application settings for " + type + " type backup set.");
			}
		}

		// The field is assigned only after the check passes, so a rejected call leaves the
		// previous settings in place.
		this.applicationSettings = applicationSettings;
	}

	public ArrayList<String> getSelectedSourceList()
	{
		return selectedSourceList;
	}

	public void setSelectedSourceList(ArrayList<String> selectedSourceList)
	{
		// No copy is made, so the caller and this set share one list from here on.
		this.selectedSourceList = selectedSourceList;
	}

	public void addSelectedSource(String source)
	{
		// There is no null guard, so the list must already exist, either from the constructor or
		// from a setter given a non-null list.
		this.selectedSourceList.add(source);
	}

	public void removeSelectedSource(String source)
	{
		// ArrayList.remove(Object) drops only the first equal string. A path that is not in the
		// list leaves it unchanged.
		this.selectedSourceList.remove(source);
	}

	public void removeSelectedSources()
	{
		// A null list is left as null rather than replaced with an empty one.
		if (this.selectedSourceList == null)
		{
			return;
		}
		this.selectedSourceList.clear();
	}

	public ArrayList<String> getDeselectedSourceList()
	{
		return this.deselectedSourceList;
	}

	public void setDeselectedSourceList(ArrayList<String> deselectedSourceList)
	{
		this.deselectedSourceList = deselectedSourceList;
	}

	public void addDeselectedSource(String source)
	{
		// Like addSelectedSource, this assumes the list is not null.
		this.deselectedSourceList.add(source);
	}

	public void removeDeselectedSource(String source)
	{
		// Removes only the first occurrence of an equal path.
		this.deselectedSourceList.remove(source);
	}

	public void removeDeselectedSources()
	{
		// Returns quietly when no list has been set.
		if (this.deselectedSourceList == null)
		{
			return;
		}
		this.deselectedSourceList.clear();
	}

	public InFileDeltaSettings getInFileDeltaSettings()
	{
		return this.inFileDeltaSettings;
	}

	public void setInFileDeltaSettings(InFileDeltaSettings inFileDeltaSettings)
	{
		this.inFileDeltaSettings = inFileDeltaSettings;
	}

	public ScheduleSettings getScheduleSettings()
	{
		return this.scheduleSettings;
	}

	public void setScheduleSettings(ScheduleSettings scheduleSettings)
	{
		this.scheduleSettings = scheduleSettings;
	}

	public FilterSettings getFilterSettings()
	{
		return this.filterSettings;
	}

	public void setFilterSettings(FilterSettings filterSettings)
	{
		this.filterSettings = filterSettings;
	}

	public RetentionPolicySettings getRetentionPolicySettings()
	{
		return this.retentionPolicySettings;
	}

	public void setRetentionPolicySettings(RetentionPolicySettings retentionPolicySettings)
	{
		this.retentionPolicySettings = retentionPolicySettings;
	}

	public static int indexOfCommand(ArrayList<Command> commandList, String commandID)
	{
		// Returns -1 for a null or empty list or a null id. A command whose own id is null never
		// matches, because commandID.equals(null) is false.
		if (commandList == null || commandList.isEmpty() || commandID == null)
		{
			return -1;
		}
		// A linear scan that returns the first index whose id is equal, so any later duplicates
		// are never reached.
		for (int i = 0; i < commandList.size(); i++)
		{
			Command item = commandList.get(i);
			if (commandID.equals(item.getId()))
			{
				return i;
			}
		}
		return -1;
	}

	public static void addCommand(ArrayList<Command> commandList, Command command)
	{
		if (commandList == null || command == null)
		{
			return;
		}
		// Replace-or-append keeps list order stable. Example: given [A(id 1), B(id 2), C(id 3)],
		// adding B' with id 2 finds index 1, removes B and inserts B' at 1, giving [A, B', C].
		int index = indexOfCommand(commandList, command.getId());
		// A new id goes to the end of the list.
		if (index == -1)
		{
			commandList.add(command);
		}
		else
		{
			commandList.remove(index);
			// Inserting at the old index keeps the replaced command's position in the run order.
			commandList.add(index, command);
		}
	}

	public ArrayList<Command> getPreCommandList()
	{
		return this.preCommandList;
	}

	public void setPreCommandList(ArrayList<Command> preCommandList)
	{
		// Checks the whole list before assigning it, so a rejected list leaves the old one in
		// place.
		for (Command command : preCommandList)
		{
			if (!"pre".equals(command.getType()))
			{
				throw new RuntimeException("The input parameter must be pre-command only for method setPreCommandList");
			}
		}
		this.preCommandList = preCommandList;
	}

	public Command getPreCommand(String id)
	{
		// Looks up by id and returns null when the id is absent or the list is null.
		int pos = indexOfCommand(this.preCommandList, id);
		if (pos == -1)
		{
			return null;
		}
		else
		{
			return this.preCommandList.get(pos);
		}
	}

	public void addPreCommand(Command preCommand)
	{
		// Null and non-"pre" commands are both rejected with the same message.
		if (preCommand == null || !"pre".equals(preCommand.getType()))
		{
			throw new RuntimeException("The input parameter must be pre-command only for method addPreCommand");
		}
		// Builds the list lazily, so adding works even after a setter was given null. The same
		// applies after postRead.
		if (this.preCommandList == null)
		{
			this.preCommandList = new ArrayList<Command>();
		}
		// A command whose id is already present replaces the old entry in place instead of adding
		// a second one.
		addCommand(this.preCommandList, preCommand);
	}

	public void removePreCommand(Command preCommand)
	{
		// Calling getType on a null argument throws a NullPointerException before the type check.
		if (!"pre".equals(preCommand.getType()))
		{
			throw new RuntimeException("The input parameter must be pre-command only for method removePreCommand");
		}
		// Removes by Command.equals, unlike addPreCommand, which matches by id.
		this.preCommandList.remove(preCommand);
	}

	public ArrayList<Command> getPostCommandList()
	{
		return this.postCommandList;
	}

	public void setPostCommandList(ArrayList<Command> postCommandList)
	{
		// Same all-or-nothing check as setPreCommandList, with "post" as the required type.
		for (Command command : postCommandList)
		{
			if (!"post".equals(command.getType()))
			{
				throw new RuntimeException("The input parameter must be post-command only for method setPostCommandList");
			}
		}
		this.postCommandList = postCommandList;
	}

	public Command getPostCommand(String id)
	{
		// Returns null for an unknown id.
		int pos = indexOfCommand(this.postCommandList, id);
		if (pos == -1)
		{
			return null;
		}
		else
		{
			return this.postCommandList.get(pos);
		}
	}

	public void addPostCommand(Command postCommand)
	{
		// Rejects null and any command whose type is not "post".
		if (postCommand == null || !"post".equals(postCommand.getType()))
		{
			throw new RuntimeException("The input parameter must be post-command only for method addPostCommand");
		}
		// Builds the list lazily before merging by id.
		if (this.postCommandList == null)
		{
			this.postCommandList = new ArrayList<Command>();
		}
		addCommand(this.postCommandList, postCommand);
	}

	public void removePostCommand(Command postCommand)
	{
		if (!"post".equals(postCommand.getType()))
		{
			// A null command throws before the list is touched.
			throw new RuntimeException("The input parameter must be post-command only for method removePostCommand");
		}
		this.postCommandList.remove(postCommand);
	}

	public ReminderSettings getReminderSettings()
	{
		return this.reminderSettings;
	}

	public void setReminderSettings(ReminderSettings reminderSettings)
	{
		this.reminderSettings = reminderSettings;
	}

	public AbstractCDPSettings getCdpSettings()
	{
		return this.cdpSettings;
	}

	public void setCdpSettings(AbstractCDPSettings cdpSettings)
	{
		// Rejects only the two crossed pairs: a DatabaseCDPSettings on a "FILE" set, and a
		// FileCDPSettings on any other type. A null argument, or another subclass of
		// AbstractCDPSettings, passes for every type.
		if (("FILE".equals(type) && cdpSettings instanceof DatabaseCDPSettings) || (!"FILE".equals(type) && cdpSettings instanceof FileCDPSettings))
		{
			throw new RuntimeException("Wrong type of CDP settings for " + type + " type backup set.");
		}
		// Assigned only after the check passes.
		this.cdpSettings = cdpSettings;
	}

	public EncryptionSettings getEncryptionSettings()
	{
		return this.encryptionSettings;
	}

	public void setEncryptionSettings(EncryptionSettings encryptionSettings)
	{
		this.encryptionSettings = encryptionSettings;
	}

	public DestinationSettings getDestinationSettings()
	{
		return this.destinationSettings;
	}

	public void setDestinationSettings(DestinationSettings destinationSettings)
	{
		this.destinationSettings = destinationSettings;
	}

	public BandwidthControlSettings getBandwidthControlSettings()
	{
		return this.bandwidthControlSettings;
	}

	public void setBandwidthControlSettings(BandwidthControlSettings bandwidthControlSettings)
	{
		this.bandwidthControlSettings = bandwidthControlSettings;
	}

	protected void preWrite()
	{
		// clear() empties the key first, so values and sub keys from an earlier write cannot
		// linger next to the fresh ones. Every call then rewrites all fields from scratch.
		clear();

		// The value names written here are the exact names that postRead reads back. Renaming one
		// side alone breaks round trips.
		updateValue("id", getID());
		updateValue("name", getName());
		updateValue("transfer-size", getTransferSize());
		updateValue("win-follow-link", isFollowLink());
		updateValue("type", getType());

		updateValue("working-dir", getWorkingDir());
		updateValue("log-retention-days", getLogRetentionDays());
		updateValue("lan-domain", getLanDomain());
		updateValue("lan-username", getLanUsername());
		updateValue("lan-password", getLanPassword());
		updateValue("shadow-copy-enabled", isShadowCopyEnabled());
		updateValue("log-out-type", getLogoutType());

		updateValue("delete-temp-file", isDeleteTempFile());
		updateValue("bset-upload-permission", isUploadPermission());
		updateValue("compress-type", getCompressType());
		updateValue("last-delta-merge", getLastDeltaMerge());

		// Scalar values stop here. From this point, nested objects are added as sub keys.
		updateValue("is-delete", isDelete());

		// Write out application settings
		addSubKey(this.applicationSettings);

		// Each path becomes its own sub key. On read, loadSourceLists tells selected and
		// deselected paths apart by their sub key class.
		if (this.selectedSourceList != null)
		{
			for (Iterator<String> itr = this.selectedSourceList.iterator(); itr.hasNext();)
			{
				addSubKey(new SelectedSource(itr.next()));
			}
		}
		if (this.deselectedSourceList != null)
		{
			for (Iterator<String> itr = this.deselectedSourceList.iterator(); itr.hasNext();)
			{
				addSubKey(new DeselectedSource(itr.next()));
			}
		}
		// These single settings objects are added directly. postRead finds each again by its class
		// name.
		addSubKey(this.inFileDeltaSettings);
		addSubKey(this.scheduleSettings);
		addSubKey(this.filterSettings);
		addSubKey(this.retentionPolicySettings);
		// Pre and post commands are written as sub keys of the same Command class. Only their type
		// field separates them when loadCommandLists reads them back.
		if (this.preCommandList != null)
		{
			for (Iterator<Command> itr = this.preCommandList.iterator(); itr.hasNext();)
			{
				addSubKey(itr.next());
			}
		}
		if (this.postCommandList != null)
		{
			for (Iterator<Command> itr = this.postCommandList.iterator(); itr.hasNext();)
			{
				addSubKey(itr.next());
			}
		}
		// The CDP object is written in whichever concrete class it has. postRead then searches for
		// the class name that matches the type.
		addSubKey(this.reminderSettings);
		addSubKey(this.cdpSettings);
		addSubKey(this.encryptionSettings);
		addSubKey(this.destinationSettings);
		addSubKey(this.bandwidthControlSettings);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// Reads the scalar values back under the names preWrite used. The setters store them
		// without checks.
		setID(getStringValue("id"));
		setName(getStringValue("name"));
		setTransferSize(getLongValue("transfer-size"));
		setFollowLink(getBooleanValue("win-follow-link"));
		// type is set before the class-name selection below, which depends on it.
		setType(getStringValue("type"));

		setWorkingDir(getStringValue("working-dir"));
		setLogRetentionDays(getIntegerValue("log-retention-days"));
		setLanDomain(getStringValue("lan-domain"));
		setLanUsername(getStringValue("lan-username"));
		setLanPassword(getStringValue("lan-password"));
		setShadowCopyEnabled(getBooleanValue("shadow-copy-enabled"));
		setLogoutType(getStringValue("log-out-type"));

		setDeleteTempFile(getBooleanValue("delete-temp-file"));
		setUploadPermission(getBooleanValue("bset-upload-permission"));
		setCompressType(getStringValue("compress-type"));
		// The scalar reads end here. The nested objects follow.
		setDelete(getBooleanValue("is-delete"));

		// Application settings
		String className = "com.ixdaria.obx.cxp.cloud.FileSettings";
		// Maps the type string to the fully qualified settings class name used as the sub key
		// name. "FILE" keeps the FileSettings default.
		if (!"FILE".equals(type))
		{
			if ("Lotus Domino".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.LotusDominoSettings";
			}
			else if ("Lotus Notes".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.LotusNotesSettings";
			}
			else if ("Oracle Database Server".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.OracleSettings";
			}
			else if ("Microsoft Exchange Server".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.MSExchangeSettings";
			}
			else if ("Microsoft Exchange Mail (MAPI)".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.MSExMailboxSettings";
			}
			else if ("Microsoft SQL Server".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.MSSQLSettings";
			}
			else if ("Microsoft Windows Virtualization".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.MSHypervSettings";
			}
			else if ("Microsoft Windows System Backup".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.MSWindowsSystemSettings";
			}
			else if ("MySQL".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.MySQLSettings";
			}
			else if ("ShadowProtect Bare Metal".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.ShadowProtectSettings";
			}
			else if ("System State".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings";
			}
			else if ("VMware Virtualization".equals(type))
			{
				className = "com.ixdaria.obx.cxp.cloud.VMwareSettings";
			}
			else
			{
				// An unrecognised type aborts the whole read here, before any sub key is loaded.
				throw new RuntimeException("[postReadApplicationSettings] Unclassified backup set type: " + type);
			}
		}

		// Every Throwable from the lookup is swallowed, so a missing or unreadable sub key is
		// treated as absent.
		Key key = null;
		try
		{
			key = getSubKey(className);
		}
		catch (Throwable e)
		{
		}
		// When there is no stored settings sub key, a fresh default object of the type's class is
		// created. The chain here covers the same types as the class-name chain above.
		if (key == null)
		{
			// sub key does not exist
			if ("FILE".equals(type))
			{
				applicationSettings = new FileSettings();
			}
			else if ("Lotus Domino".equals(type))
			{
				applicationSettings = new LotusDominoSettings();
			}
			else if ("Lotus Notes".equals(type))
			{
				applicationSettings = new LotusNotesSettings();
			}
			else if ("Oracle Database Server".equals(type))
			{
				applicationSettings = new OracleSettings();
			}
			else if ("Microsoft Exchange Server".equals(type))
			{
				applicationSettings = new MSExchangeSettings();
			}
			else if ("Microsoft Exchange Mail (MAPI)".equals(type))
			{
				applicationSettings = new MSExMailboxSettings();
			}
			else if ("Microsoft SQL Server".equals(type))
			{
				applicationSettings = new MSSQLSettings();
			}
			else if ("Microsoft Windows Virtualization".equals(type))
			{
				applicationSettings = new MSHypervSettings();
			}
			else if ("Microsoft Windows System Backup".equals(type))
			{
				applicationSettings = new MSWindowsSystemSettings();
			}
			else if ("MySQL".equals(type))
			{
				applicationSettings = new MySQLSettings();
			}
			else if ("ShadowProtect Bare Metal".equals(type))
			{
				applicationSettings = new ShadowProtectSettings();
			}
			else if ("System State".equals(type))
			{
				applicationSettings = new MSWindowsSystemStateSettings();
			}
			else if ("VMware Virtualization".equals(type))
			{
				applicationSettings = new VMwareSettings();
			}
		}
		else
		{
			// The set keeps the object that createDefault returns from the stored key, not the sub
			// key instance itself.
			applicationSettings = ((AbstractApplicationSettings) key).createDefault();
		}

		// The source and command lists are rebuilt from all sub keys, clearing any lists this
		// instance already held.
		loadSourceLists();
		key = null;
		try
		{
			// Only ElementNotFoundExpt is caught here. Any other failure from getSubKey propagates
			// out of postRead.
			key = getSubKey("com.ixdaria.obx.cxp.cloud.InFileDeltaSettings");
		}
		catch (SettingRuntimeException.ElementNotFoundExpt e1)
		{
		}
		// The instanceof test also covers a null key, so a missing sub key leads to a fresh
		// default.
		if (key instanceof InFileDeltaSettings)
		{
			this.inFileDeltaSettings = ((InFileDeltaSettings) key).copyNew();
		}
		else
		{
			this.inFileDeltaSettings = new InFileDeltaSettings();
		}

		key = null;
		try
		{
			key = getSubKey("com.ixdaria.obx.cxp.cloud.ScheduleSettings");
		}
		catch (SettingRuntimeException.ElementNotFoundExpt e)
		{
		}
		// ScheduleSettings is copied with duplicate(). Each nested class supplies its own copy
		// method name.
		if (key instanceof ScheduleSettings)
		{
			this.scheduleSettings = ((ScheduleSettings) key).duplicate();
		}
		else
		{
			this.scheduleSettings = new ScheduleSettings();
		}

		key = null;
		try
		{
			key = getSubKey("com.ixdaria.obx.cxp.cloud.FilterSettings");
		}
		catch (SettingRuntimeException.ElementNotFoundExpt e)
		{
		}
		if (key instanceof FilterSettings)
		{
			this.filterSettings = ((FilterSettings) key).copy();
		}
		else
		{
			this.filterSettings = new FilterSettings();
		}

		key = null;
		try
		{
			key = getSubKey("com.ixdaria.obx.cxp.cloud.RetentionPolicySettings");
		}
		catch (SettingRuntimeException.ElementNotFoundExpt e)
		{
		}
		if (key instanceof RetentionPolicySettings)
		{
			this.retentionPolicySettings = ((RetentionPolicySettings) key).copy();
		}
		else
		{
			this.retentionPolicySettings = new RetentionPolicySettings();
		}

		loadCommandLists();
		key = null;
		try
		{
			key = getSubKey("com.ixdaria.obx.cxp.cloud.ReminderSettings");
		}
		catch (SettingRuntimeException.ElementNotFoundExpt e)
		{
		}
		if (key instanceof ReminderSettings)
		{
			this.reminderSettings = ((ReminderSettings) key).copy();
		}
		else
		{
			this.reminderSettings = new ReminderSettings();
		}

		key = null;
		try
		{
			// The CDP sub key name follows the type, so a "FILE" set looks only for
			// FileCDPSettings and any other type looks only for DatabaseCDPSettings.
			key = getSubKey("FILE".equals(this.type) ? "com.ixdaria.obx.cxp.cloud.FileCDPSettings" : "com.ixdaria.obx.cxp.cloud.DatabaseCDPSettings");
		}
		catch (Throwable e)
		{
		}
		// Worked case: a "FILE" set with no stored CDP sub key gets a new FileCDPSettings. A set
		// of another type with a stored DatabaseCDPSettings gets that key's createDefault result.
		this.cdpSettings = key != null ? ((AbstractCDPSettings) key).createDefault() : "FILE".equals(this.type) ? new FileCDPSettings() : new DatabaseCDPSettings();

		key = null;
		try
		{
			key = getSubKey("com.ixdaria.obx.cxp.cloud.EncryptionSettings");
		}
		catch (SettingRuntimeException.ElementNotFoundExpt e)
		{
		}
		// The object kept is the one that createDefault returns from the stored key.
		if (key instanceof EncryptionSettings)
		{
			this.encryptionSettings = ((EncryptionSettings) key).createDefault();
		}
		else
		{
			this.encryptionSettings = new EncryptionSettings();
		}

		key = null;
		try
		{
			key = getSubKey("com.ixdaria.obx.cxp.cloud.DestinationSettings");
		}
		catch (SettingRuntimeException.ElementNotFoundExpt e)
		{
		}
		if (key instanceof DestinationSettings)
		{
			// DestinationSettings is copied through newCopy(). A missing sub key gives an empty
			// DestinationSettings.
			this.destinationSettings = ((DestinationSettings) key).newCopy();
		}
		else
		{
			this.destinationSettings = new DestinationSettings();
		}

		key = null;
		try
		{
			key = getSubKey("com.ixdaria.obx.cxp.cloud.BandwidthControlSettings");
		}
		catch (SettingRuntimeException.ElementNotFoundExpt e)
		{
		}
		if (key instanceof BandwidthControlSettings)
		{
			// This is the last nested object read. A missing key gives a default
			// BandwidthControlSettings.
			this.bandwidthControlSettings = ((BandwidthControlSettings) key).copy();
		}
		else
		{
			this.bandwidthControlSettings = new BandwidthControlSettings();
		}
	}

	private void loadSourceLists()
	{
		// The lists are emptied in place. A list passed earlier to setSelectedSourceList by a
		// caller is cleared too.
		if (this.selectedSourceList != null)
		{
			this.selectedSourceList.clear();
		}
		else
		{
			this.selectedSourceList = new ArrayList<String>();
		}
		if (this.deselectedSourceList != null)
		{
			this.deselectedSourceList.clear();
		}
		else
		{
			this.deselectedSourceList = new ArrayList<String>();
		}

		// Scans every sub key of this key. Keys that are neither SelectedSource nor
		// DeselectedSource are ignored.
		Collection subKey = getSubKeys();
		if (subKey != null && subKey.size() > 0)
		{
			for (Iterator itr = subKey.iterator(); itr.hasNext();)
			{
				Key key = (Key) itr.next();
				// Paths are appended in sub key order, which keeps the order preWrite wrote them
				// in.
				if (key instanceof SelectedSource)
				{
					addSelectedSource(((SelectedSource) key).getPath());
				}
				else if (key instanceof DeselectedSource)
				{
					addDeselectedSource(((DeselectedSource) key).getPath());
				}
			}
		}
	}

	private void loadCommandLists()
	{
		// Existing command lists are reused and cleared rather than replaced.
		if (this.preCommandList != null)
		{
			this.preCommandList.clear();
		}
		else
		{
			this.preCommandList = new ArrayList<Command>();
		}
		if (this.postCommandList != null)
		{
			this.postCommandList.clear();
		}
		else
		{
			this.postCommandList = new ArrayList<Command>();
		}

		// Copies each stored command, so the lists do not share objects with the sub keys.
		Collection subKey = getSubKeys();
		if (subKey != null && subKey.size() > 0)
		{
			for (Iterator itr = subKey.iterator(); itr.hasNext();)
			{
				Key key = (Key) itr.next();
				if (key instanceof Command)
				{
					Command command = (Command) key;
					// Commands whose type is neither "pre" nor "post" are skipped.
					if ("pre".equals(command.getType()))
					{
						// Goes through addPreCommand, so two stored pre-commands with the same id
						// collapse into one. Example: stored A(id 1) then B(id 1) gives a single
						// entry at index 0 holding B's copy.
						addPreCommand(command.copy());
					}
					else if ("post".equals(command.getType()))
					{
						addPostCommand(command.copy());
					}
				}
			}
		}
	}

	public void validate() throws SettingException
	{
		// Only the key name is checked. The field values are not validated here.
		if (!getKeyName().equals("com.ixdaria.obx.cxp.cloud.BackupSet"))
		{
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.BackupSet");
		}
	}

	public boolean equals(Object object)
	{
		// Two sets are equal only if every persisted field matches. resolvedFromDefaultBset and
		// enableBackupEFSFile are not compared.
		if (object == null || !(object instanceof BackupSet))
		{
			return false;
		}
		BackupSet objectObj = (BackupSet) object;
		// StringUtil.isEqual is used for strings so that null fields can be compared.
		if (!StringUtil.isEqual(this.id, objectObj.id))
		{
			return false;
		}
		if (!StringUtil.isEqual(this.name, objectObj.name))
		{
			return false;
		}
		if (this.transferSize != objectObj.transferSize)
		{
			return false;
		}
		if (this.followLink != objectObj.followLink)
		{
			return false;
		}
		if (!StringUtil.isEqual(this.type, objectObj.type))
		{
			return false;
		}
		if (!StringUtil.isEqual(this.workingDir, objectObj.workingDir))
		{
			return false;
		}
		if (this.logRetentionDays != objectObj.logRetentionDays)
		{
			return false;
		}
		if (!StringUtil.isEqual(this.lanDomain, objectObj.lanDomain))
		{
			return false;
		}
		if (!StringUtil.isEqual(this.lanUsername, objectObj.lanUsername))
		{
			return false;
		}
		if (!StringUtil.isEqual(this.lanPassword, objectObj.lanPassword))
		{
			return false;
		}
		if (this.shadowCopyEnabled != objectObj.shadowCopyEnabled)
		{
			return false;
		}
		if (!StringUtil.isEqual(this.logoutType, objectObj.logoutType))
		{
			return false;
		}
		if (this.deleteTempFile != objectObj.deleteTempFile)
		{
			return false;
		}
		if (this.uploadPermission != objectObj.uploadPermission)
		{
			return false;
		}
		if (!StringUtil.isEqual(this.compressType, objectObj.compressType))
		{
			return false;
		}
		if (this.lastDeltaMerge != objectObj.lastDeltaMerge)
		{
			return false;
		}
		if (this.delete != objectObj.delete)
		{
			return false;
		}
		// Nested settings are compared by their own equals on this side. Every nested object here
		// must therefore be non-null, or the call throws.
		if (!this.applicationSettings.equals(objectObj.applicationSettings))
		{
			return false;
		}
		// List comparison goes through BackupSetActions.areListsEqual for the source and command
		// lists.
		if (!BackupSetActions.areListsEqual(this.selectedSourceList, objectObj.selectedSourceList))
		{
			return false;
		}
		if (!BackupSetActions.areListsEqual(this.deselectedSourceList, objectObj.deselectedSourceList))
		{
			return false;
		}
		if (!this.inFileDeltaSettings.equals(objectObj.inFileDeltaSettings))
		{
			return false;
		}
		if (!this.scheduleSettings.equals(objectObj.scheduleSettings))
		{
			return false;
		}
		if (!this.filterSettings.equals(objectObj.filterSettings))
		{
			return false;
		}
		if (!this.retentionPolicySettings.equals(objectObj.retentionPolicySettings))
		{
			return false;
		}
		if (!BackupSetActions.areListsEqual(this.preCommandList, objectObj.preCommandList))
		{
			return false;
		}
		if (!BackupSetActions.areListsEqual(this.postCommandList, objectObj.postCommandList))
		{
			return false;
		}
		if (!this.reminderSettings.equals(objectObj.reminderSettings))
		{
			return false;
		}
		if (!this.cdpSettings.equals(objectObj.cdpSettings))
		{
			return false;
		}
		if (!this.encryptionSettings.equals(objectObj.encryptionSettings))
		{
			return false;
		}
		if (!this.destinationSettings.equals(objectObj.destinationSettings))
		{
			return false;
		}
		if (!this.bandwidthControlSettings.equals(objectObj.bandwidthControlSettings))
		{
			return false;
		}

		// Reached only when every check above found a match.
		return true;
	}

	public String toString()
	{
		// Nested settings and lists are rendered through toString and
		// BackupSetActions.listToString. Flags that equals skips are printed as well.
		return "Backup Set: ID = " + this.id + ", Name = " + this.name + ", Transfer Size = " + this.transferSize + ", Follow Link = " + this.followLink + ", Type = " + this.type + ", Working Dir = " + this.workingDir + ", Log Retention Days = " + this.logRetentionDays + ", Lan Domain = " + this.lanDomain + ", Lan Username = " + this.lanUsername + ", Lan Password = " + this.lanPassword + ", Shadow Copy Enabled = " + this.shadowCopyEnabled + ", Logout Type = " + this.logoutType + ", Delete Temp File = " + this.deleteTempFile + ", Upload Permission = " + this.uploadPermission + ", Compression Type = " + this.compressType + ", Last Delta Merge = " + this.lastDeltaMerge
				+ ", Delete = " + this.delete + ", Resolved From Default Bset = " + this.resolvedFromDefaultBset + ", Backup EFS = " + this.enableBackupEFSFile + ", Application Settings = [" + toString(this.applicationSettings) + "], Selected Source List = [" + BackupSetActions.listToString(this.selectedSourceList) + "], Deselected Source List = [" + BackupSetActions.listToString(this.deselectedSourceList) + "], In File Delta Settings = [" + toString(this.inFileDeltaSettings) + "], Schedule Settings = [" + toString(this.scheduleSettings) + "], Filter Settings = [" + toString(this.filterSettings) + "], Retention Policy Settings = [" + toString(this.retentionPolicySettings) + "], Pre Command List = [" + BackupSetActions.listToString(this.preCommandList) + "], Post Command List = [" + BackupSetActions.listToString(this.postCommandList) + "], Reminder Settings = [" + toString(this.reminderSettings) + "], Cdp Settings = [" + toString(this.cdpSettings) + "], Encryption Settings = [" + toString(this.encryptionSettings) + "], Destination Settings = [" + toString(this.destinationSettings) + "], Bandwidth Control Settings = [" + toString(this.bandwidthControlSettings) + "]";
	}

	public BackupSet newClone()
	{
		// Copies into a freshly default-constructed set, which then receives every field from this
		// one.
		return clone(new BackupSet());
	}

	public BackupSet clone(BackupSet anObject)
	{
		// With a null target this falls back to newClone, so the result is never null.
		if (anObject == null)
		{
			return newClone();
		}

		// Scalars, including the two flags that equals ignores, are assigned straight to the
		// target's fields. The setters and their type checks are bypassed.
		anObject.setAllowMultiple(isAllowMultiple());
		anObject.id = this.id;
		anObject.name = this.name;
		anObject.transferSize = this.transferSize;
		anObject.followLink = this.followLink;
		anObject.type = this.type;
		anObject.workingDir = this.workingDir;
		anObject.logRetentionDays = this.logRetentionDays;
		anObject.lanDomain = this.lanDomain;
		anObject.lanUsername = this.lanUsername;
		anObject.lanPassword = this.lanPassword;
		anObject.shadowCopyEnabled = this.shadowCopyEnabled;
		anObject.logoutType = this.logoutType;
		anObject.deleteTempFile = this.deleteTempFile;
		anObject.uploadPermission = this.uploadPermission;
		anObject.compressType = this.compressType;
		anObject.lastDeltaMerge = this.lastDeltaMerge;
		anObject.delete = this.delete;
		anObject.resolvedFromDefaultBset = this.resolvedFromDefaultBset;
		anObject.enableBackupEFSFile = this.enableBackupEFSFile;
		/*
		 * Copy and keep if same classes.
		 */
		AbstractApplicationSettings obj = anObject.applicationSettings;
		// The target keeps its own application settings object when it is an instance of this
		// object's class, and copyTo fills it. Otherwise it gets
		// this.applicationSettings.createDefault(). Example: a source holding MySQLSettings and a
		// target holding FileSettings leads to createDefault.
		if (this.applicationSettings == null)
		{
			anObject.applicationSettings = null;
		}
		else if (obj == null || !this.applicationSettings.getClass().isInstance(obj))
		{
			// createDefault is called on the source object, so the target receives a new object
			// built from this set's settings.
			anObject.applicationSettings = this.applicationSettings.createDefault();
		}
		else
		{
			// Copying into the existing object keeps the identity of the target's settings for
			// anyone holding a reference to it.
			this.applicationSettings.copyTo(obj);
			anObject.applicationSettings = obj;
		}

		// The target's list objects are reused when present, then emptied and refilled.
		anObject.selectedSourceList = copyStringList(this.selectedSourceList, anObject.selectedSourceList);
		anObject.deselectedSourceList = copyStringList(this.deselectedSourceList, anObject.deselectedSourceList);

		// Each copy method receives the target's current object, and its return value becomes the
		// target field. A null source field sets the target field to null.
		anObject.inFileDeltaSettings = this.inFileDeltaSettings == null ? null : this.inFileDeltaSettings.copyTo(anObject.inFileDeltaSettings);
		anObject.scheduleSettings = this.scheduleSettings == null ? null : this.scheduleSettings.copyTo(anObject.scheduleSettings);
		anObject.filterSettings = this.filterSettings == null ? null : this.filterSettings.copyInto(anObject.filterSettings);
		anObject.retentionPolicySettings = this.retentionPolicySettings == null ? null : this.retentionPolicySettings.copyInto(anObject.retentionPolicySettings);

		// Commands are matched by id so that target Command objects with the same id are reused.
		anObject.preCommandList = copyCommandList(this.preCommandList, anObject.preCommandList);
		anObject.postCommandList = copyCommandList(this.postCommandList, anObject.postCommandList);

		anObject.reminderSettings = this.reminderSettings == null ? null : this.reminderSettings.copyInto(anObject.reminderSettings);

		/*
		 * Copy and keep if same classes.
		 */
		AbstractCDPSettings settings = anObject.cdpSettings;
		// Same reuse rule as for application settings, applied to the CDP settings class.
		if (this.cdpSettings == null)
		{
			anObject.cdpSettings = null;
		}
		else if (settings == null || !this.cdpSettings.getClass().isInstance(settings))
		{
			// Worked case: a source holding DatabaseCDPSettings and a target holding
			// FileCDPSettings gives the target the createDefault result of the source object.
			anObject.cdpSettings = this.cdpSettings.createDefault();
		}
		else
		{
			this.cdpSettings.copyTo(settings);
			anObject.cdpSettings = settings;
		}

		// DestinationSettings uses copyFrom with the target's object as argument, while the other
		// two use copyTo.
		anObject.encryptionSettings = this.encryptionSettings == null ? null : this.encryptionSettings.copyTo(anObject.encryptionSettings);
		anObject.destinationSettings = this.destinationSettings == null ? null : this.destinationSettings.copyFrom(anObject.destinationSettings);
		anObject.bandwidthControlSettings = this.bandwidthControlSettings == null ? null : this.bandwidthControlSettings.copyTo(anObject.bandwidthControlSettings);

		// Returns the same instance that was passed in, now filled with this set's values.
		return anObject;
	}

	public Object clone()
	{
		// Does not call Object.clone. The result comes entirely from newClone.
		return newClone();
	}

	private static ArrayList<String> copyStringList(ArrayList<String> original, ArrayList<String> stringList)
	{
		// A null original returns null, which discards the target's list.
		if (original == null)
		{
			return null;
		}
		// A missing target list is created with room for every element of the original.
		if (stringList == null)
		{
			stringList = new ArrayList<String>(original.size());
		}
		else
		{
			// An existing target list is cleared so that none of its old paths survive.
			stringList.clear();
		}

		// Strings are immutable, so sharing the elements is enough here.
		stringList.addAll(original);

		return stringList;
	}

	private static ArrayList<Command> copyCommandList(ArrayList<Command> original, ArrayList<Command> commandList)
	{
		// A null original returns null, the same rule as copyStringList.
		if (original == null)
		{
			return null;
		}
		// Gives a target list to search and to fill, even when none existed.
		if (commandList == null)
		{
			commandList = new ArrayList<Command>(original.size());
		}
		// The new order is built separately so that removing matched commands from the target does
		// not disturb the iteration.
		ArrayList<Command> newList = new ArrayList<Command>(original.size());
		for (Command command : original)
		{
			Command obj;
			// Example: target [X(id 2), Y(id 3)] and original [A(id 3), B(id 5)]. A is copied into
			// Y, which is taken out of the target. B becomes a fresh copy. X is dropped, and the
			// result is [A-in-Y, B'].
			int index = indexOfCommand(commandList, command.getId());
			if (index == -1)
			{
				obj = command.copy();
			}
			else
			{
				// Removing the matched command means a second original with the same id cannot
				// reuse the same object.
				obj = command.copyTo(commandList.remove(index));
			}
			newList.add(obj);
		}
		// The target list object itself is kept and refilled in the original's order.
		commandList.clear();
		commandList.addAll(newList);

		return commandList;
	}

	public boolean isCDPSkipSystemFiles()
	{
		// Only a FileCDPSettings holds this flag.
		if (this.cdpSettings instanceof FileCDPSettings)
		{
			return ((FileCDPSettings) this.cdpSettings).isExcludeSystemFiles();
		}
		else
		{
			// Any other CDP object, including null, reports true.
			return true;
		}
	}

	public void setCDPSkipSystemFiles(boolean isCDPSkipSystemFiles)
	{
		// When the CDP object is not a FileCDPSettings, the call changes nothing.
		if (this.cdpSettings instanceof FileCDPSettings)
		{
			((FileCDPSettings) this.cdpSettings).setExcludeSystemFiles(isCDPSkipSystemFiles);
		}
	}

	public boolean IsResolvedFromDefaultBset()
	{
		return resolvedFromDefaultBset;
	}

	public void signalResolvingFromDefaultBset()
	{
		// One-way switch. No shown method resets it.
		this.resolvedFromDefaultBset = true;
	}

	public boolean isScheduleRunOnOther()
	{
		// Passing "*" as the node makes this true whenever the schedule's computer-name list is
		// "*" or any non-blank text. It is false for a null or blank list. scheduleSettings must
		// be non-null.
		return isEnable(this.scheduleSettings.getComputerName(), "*");
	}

	public boolean isEnable(String nodeList, String thisNode)
	{
		// A node list of '*' matches every node.
		if ("*".equals(nodeList))
		{
			// Checked before the null test, so a list of "*" matches even a null node.
			return true;
		}

		// A null or whitespace-only list, or a null node, matches nothing.
		if (nodeList == null || "".equals(nodeList.trim()) || thisNode == null)
		{
			return false;
		}

		// A node of '*' matches any non-empty node list.
		if ("*".equals(thisNode))
		{
			// A node of "*" accepts any list that has content.
			return true;
		}

		// Entries are compared as split from the comma-separated list.
		String[] store = StringUtil.split(nodeList, ",");
		for (String node : store)
		{
			// Check the Comma delimited list.
			if (Environment.isWindows)
			{
				// On Windows the comparison ignores case. Example: list "PC1,pc2" with node "PC2"
				// matches on Windows but not elsewhere.
				if (node.equalsIgnoreCase(thisNode))
				{
					return true;
				}
			}
			else if (node.equals(thisNode) || nodeList.equals("localhost") || nodeList.equals("localhost.localdomain"))
			{
				// Off Windows, an exact entry match counts. So does a whole list that is exactly
				// "localhost" or "localhost.localdomain", which then matches any node.
				return true;
			}
		}

		// No entry matched.
		return false;
	}

	public boolean isEnable(String computerNames)
	{
		// Checks a list against this machine's host name as reported by Environment.
		return isEnable(computerNames, Environment.getLocalHostName());
	}

	public String getVMwareType()
	{
		// Only a set holding VMwareSettings has a VMware type. Any other set returns null.
		if (!(this.applicationSettings instanceof VMwareSettings))
		{
			return null;
		}
		VMwareSettings settings = (VMwareSettings) this.applicationSettings;
		String appVersion = settings.getVersion();
		// Finds the stored version by name in VmConstants.APP_VERSIONS and returns that entry's
		// name, or null when the version is not in the table.
		int index = NamePair.findByName(VmConstants.APP_VERSIONS, appVersion);
		return index != -1 ? VmConstants.APP_VERSIONS[index].getName() : null;
	}

	public int getVMwareTypeOrdinal()
	{
		// -1 means no known type, either because getVMwareType gave null or because VMHostType
		// rejects the name.
		String vmwareType = getVMwareType();
		if (vmwareType != null)
		{
			VMHostType appType;
			try
			{
				// The enum ordinal is used as an index into VmConstants.usesHttps by
				// isRunWinAuthenBackupSet.
				appType = VMHostType.fromAppVersion(vmwareType);
				return appType.ordinal();
			}
			catch (VmException e)
			{
				// Failure is reported as -1 instead of being thrown.
				return -1;
			}
		}
		return -1;
	}

	public void checkValidBackupType(String type) throws Exception
	{
		boolean isVaild = false;
		// Permitted backup types by set type: the MSExchangeSettings type allows DATABASE, COPY,
		// DIFFERENTIAL and LOG. The MSSQLSettings and ShadowProtectSettings types allow DATABASE,
		// DIFFERENTIAL and LOG. The OracleSettings and LotusDominoSettings types allow DATABASE
		// and LOG. The LotusNotesSettings and MySQLSettings types allow DATABASE only.
		if ("Microsoft Exchange Server".equals(getType()))
		{
			isVaild = "DATABASE".equals(type) || "COPY".equals(type) || "DIFFERENTIAL".equals(type) || "LOG".equals(type);
		}
		else if ("Microsoft SQL Server".equals(getType()))
		{
			isVaild = "DATABASE".equals(type) || "DIFFERENTIAL".equals(type) || "LOG".equals(type);
		}
		else if ("Oracle Database Server".equals(getType()))
		{
			isVaild = "DATABASE".equals(type) || "LOG".equals(type);
		}
		else if ("Lotus Domino".equals(getType()))
		{
			isVaild = "DATABASE".equals(type) || "LOG".equals(type);
		}
		else if ("Lotus Notes".equals(getType()))
		{
			isVaild = "DATABASE".equals(type);
		}
		else if ("MySQL".equals(getType()))
		{
			isVaild = "DATABASE".equals(type);
		}
		else if ("ShadowProtect Bare Metal".equals(getType()))
		{
			isVaild = "DATABASE".equals(type) || "DIFFERENTIAL".equals(type) || "LOG".equals(type);
		}
		else
		{
			// Every other set type, "FILE" included, accepts any backup type string, even null.
			isVaild = true;
		}

		// A rejected type ends in a checked Exception, so callers must handle it.
		if (!isVaild)
		{
			throw new Exception("Invalid backup type");
		}

	}

	public boolean useEncryptedRAF()
	{
		// Fixed to false for every backup set.
		return false;
	}

	public boolean is_Move_Copy_Type()
	{
		// True only for "FILE" sets and the type tied to MSHypervSettings.
		if ("FILE".equals(this.type) || "Microsoft Windows Virtualization".equals(this.type))
		{
			return true;
		}

		return false;
	}

	public boolean isNoSrcSelected()
	{
		// The default counts any enabled filter as a selected source.
		return isNoSrcSelected(true);
	}

	public boolean isNoSrcSelected(boolean globalFilterOnly)
	{
		// The type tied to MSWindowsSystemStateSettings never counts as empty.
		if ("System State".equals(getType()))
		{
			return false;
		}

		// Any explicitly selected path means something is selected.
		if (this.selectedSourceList != null && this.selectedSourceList.size() > 0)
		{
			return false;
		}
		else if ("FILE".equals(getType()))
		{
			// For "FILE" sets without selected paths, only enabled filters can supply sources.
			if (this.filterSettings != null && this.filterSettings.getEnabled())
			{
				ArrayList<Filter> fs = this.filterSettings.getFilters();
				if (fs != null && fs.size() > 0)
				{
					// With globalFilterOnly, any non-empty filter list counts as a source. Without
					// it, only a filter that GlobalFilterPolicy does not mark as global counts.
					if (globalFilterOnly)
					{
						return false;
					}
					else
					{
						for (int i = 0; i < fs.size(); i++)
						{
							Filter filter = fs.get(i);
							// Example: filters [global G, user U] with globalFilterOnly false
							// returns false when U is reached. With only [G], the loop ends and
							// the result is true.
							if (!GlobalFilterPolicy.isGlobal(filter.getId()))
							{
								return false;
							}
						}
					}

				}
				// Enabled filters exist but none count, so nothing is selected.
				return true;
			}
			else
			{
				// Filters are disabled or missing, so nothing is selected.
				return true;
			}
		}
		else if (!"System State".equals(getType()))
		{
			// Other non-"FILE" types with no selected paths count as empty.
			return true;
		}

		return false;
	}

	public boolean isEnableBackupEFSFile()
	{
		return enableBackupEFSFile;
	}

	public void setEnableBackupEFSFile(boolean enableBackupEFSFile)
	{
		this.enableBackupEFSFile = enableBackupEFSFile;
	}

	public static boolean isUNCPath(String path)
	{
		// A path is UNC exactly when FileUtil.getUncShare returns a share for it.
		String retUNCPath = FileUtil.getUncShare(path);
		if (retUNCPath != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean containUNCPath()
	{
		// Checks in order: the working dir, the selected sources, the filter top dirs, local
		// destination top dirs, then pre- and post-command working dirs, and stops at the first
		// UNC hit. The empty-bodied for loops do their work in the update clause and end once a
		// hit is found. The source and command lists must be non-null.
		boolean isUNCPath = false;

		// Working Directory
		isUNCPath = isUNCPath(this.getWorkingDir());
		if (isUNCPath)
		{
			return true;
		}

		// Backup Source
		for (Iterator iterator = selectedSourceList.iterator(); !isUNCPath && iterator.hasNext(); isUNCPath = isUNCPath(iterator.next().toString()))
		{
		}
		// Reached only after the source loop, which exits early on the first UNC source.
		if (isUNCPath)
		{
			return true;
		}

		// Filter Settings
		if (this.filterSettings != null)
		{
			// The filter list from getFilters must be non-null when filterSettings exists.
			for (Iterator iterator = this.filterSettings.getFilters().iterator(); !isUNCPath && iterator.hasNext(); isUNCPath = isUNCPath(((Filter) iterator.next()).getTopDir()))
			{
			}
			if (isUNCPath)
			{
				return true;
			}
		}

		// Destination Settings
		if (this.destinationSettings != null)
		{
			// Only LocalDestination entries have their top dir tested. Other destination kinds are
			// skipped.
			Iterator iterator = this.destinationSettings.getDestinations().iterator();
			while (!isUNCPath && iterator.hasNext())
			{
				AbstractDestination dest = (AbstractDestination) iterator.next();
				if (dest instanceof LocalDestination)
				{
					isUNCPath = isUNCPath(dest.getTopDir());
				}
			}
			if (isUNCPath)
			{
				return true;
			}
		}

		// Pre Commands
		for (Iterator iterator = this.preCommandList.iterator(); !isUNCPath && iterator.hasNext(); isUNCPath = isUNCPath(((Command) iterator.next()).getWorkingDir()))
		{
		}
		// Pre-command working dirs have been checked. Post commands come next.
		if (isUNCPath)
		{
			return true;
		}

		// Post Commands
		for (Iterator iterator = this.postCommandList.iterator(); !isUNCPath && iterator.hasNext(); isUNCPath = isUNCPath(((Command) iterator.next()).getWorkingDir()))
		{
		}

		// Carries the result of the post-command loop, or false when nothing matched.
		return isUNCPath;
	}

	public boolean isWinAuthenCompulsory()
	{
		// Always false off Windows.
		if (Environment.isWindows)
		{
			// Needed when the set type requires it, or when any configured path is a UNC path.
			if (this.isRunWinAuthenBackupSet() || this.containUNCPath())
			{
				return true;
			}
		}

		return false;
	}

	public boolean isDirExist(File dir)
	{
		// Side effect: a missing directory is created, not only tested.
		if (!FileUtil.exists(dir))
		{
			try
			{
				// Success is judged by checking existence again after makeDirectory.
				FileUtil.makeDirectory(dir);
				if (FileUtil.exists(dir))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				// Any exception while creating the directory reads as "does not exist".
				return false;
			}
		}

		// An existing directory returns true without being touched.
		return true;
	}

	public boolean isMultipleHostBackupSet()
	{
		// The version is read only from the three settings classes that can be multi-host. Other
		// types pass an empty version.
		String appVer = "";

		if (this.applicationSettings instanceof MSExchangeSettings || this.applicationSettings instanceof MSExMailboxSettings || this.applicationSettings instanceof MSHypervSettings)
		{
			appVer = this.applicationSettings.getVersion();
		}

		// Delegates to the static check together with this set's type.
		return isMultipleHostBackupSet(this.getType(), appVer);
	}

	public static boolean isMultipleHostBackupSet(String bsetType, String appVersion)
	{
		// Exchange DAG or Hyper-V cluster backup sets
		if (("Microsoft Exchange Server".equals(bsetType) && MSExchangeBackupManager.isDAGVersion(appVersion)) || ("Microsoft Exchange Mail (MAPI)".equals(bsetType) && MAPIExMessageBackupManager.isDAGVersion(appVersion)) || ("Microsoft Windows Virtualization".equals(bsetType) && MSHyperVMgr.isClusterBackupSet(appVersion)))
		{
			// True for the type tied to MSExchangeSettings or MSExMailboxSettings when its manager
			// reports a DAG version, and for the type tied to MSHypervSettings when MSHyperVMgr
			// reports a cluster set.
			return true;
		}

		return false;
	}

	public String getBackupJobName(TimeZone tz)
	{
		// Uses only the current time formatted in the given zone. No field of this set affects the
		// name.
		return LogUtil.formatTime(System.currentTimeMillis(), tz);
	}

	public boolean isScheduleRun(String thisNode)
	{
		// Tests the schedule's computer-name list against the given node using isEnable's rules.
		return isEnable(this.scheduleSettings.getComputerName(), thisNode);
	}

	public boolean isRunWinAuthenBackupSet()
	{
		// Every type returns false off Windows.
		if (!Environment.isWindows)
		{
			return false;
		}
		String type = this.getType();
		// "FILE" sets need it when any of the seven FileSettings folder flags checked below is on.
		if ("FILE".equals(type))
		{
			// it is a file backup set
			FileSettings fs = null;
			if (this.applicationSettings instanceof FileSettings)
			{
				fs = (FileSettings) this.applicationSettings;
			}
			// A "FILE" set whose settings object is not a FileSettings leaves fs null and returns
			// false.
			if (fs != null && ((fs.getWindowsMyDocuments()) || (fs.getWindowsDesktop()) || (fs.getWindowsFavourites()) || (fs.getWindowsOutlook()) || (fs.getWindowsOutlookExpress()) || (fs.getWindowsMail()) || (fs.getWindowsLiveMail())))
			{
				return true;
			}

			return false;
		}
		else
		{
			// The MSExchangeSettings type needs it only for a version that isExchangeVSSType
			// accepts. Any other version falls through to the multi-host check at the end.
			if ("Microsoft Exchange Server".equals(type))
			{
				if (this.applicationSettings instanceof MSExchangeSettings)
				{
					MSExchangeSettings exchSet = (MSExchangeSettings) this.applicationSettings;
					if (exchSet != null && MSExchangeBackupManager.isExchangeVSSType(exchSet.getVersion()))
					{
						return true;
					}
				}
			}
			else if ("Microsoft Exchange Mail (MAPI)".equals(type))
			{
				// The MSExMailboxSettings type always needs it.
				return true;
			}
			else if ("Microsoft Windows Virtualization".equals(type))
			{
				// The MSHypervSettings type always needs it.
				return true;
			}
			else if ("VMware Virtualization".equals(type))
			{
				// Only some VMware host types need windows authentication
				int ordinal = this.getVMwareTypeOrdinal();
				// The -1 guard keeps an unknown host type from indexing the usesHttps array.
				if (ordinal != -1 && VmConstants.usesHttps[ordinal])
				{
					return true;
				}
				// VMware sets return here and never reach the multi-host check.
				return false;
			}

			// Multiple host backup sets
			return this.isMultipleHostBackupSet();
		}
	}

	public String[] getScheduleComputerNames()
	{
		// A null or blank list returns null rather than an empty array.
		if (this.scheduleSettings.getComputerName() == null || "".equals(this.scheduleSettings.getComputerName().trim()))
		{
			return null;
		}
		// Splits on commas without further processing of the entries.
		return StringUtil.split(this.scheduleSettings.getComputerName(), ",");
	}

	public Collection getNextStartStops(TimeZone tz)
	{
		// Collects the next start/stop of every custom, daily, weekly and monthly schedule, then
		// the database CDP one. The list is grouped in that order, not sorted by time.
		ArrayList rv = new ArrayList(10);
		rv.addAll(this.getNextStartStops(this.scheduleSettings.getCustomSchedules(), tz));
		rv.addAll(this.getNextStartStops(this.scheduleSettings.getDailySchedules(), tz));
		rv.addAll(this.getNextStartStops(this.scheduleSettings.getWeeklySchedules(), tz));
		rv.addAll(this.getNextStartStops(this.scheduleSettings.getMonthlySchedules(), tz));
		DbCdpSchedule dbCdpSchedule;
		AbstractSchedule.StartStop startStop;
		// The database CDP entry is added only when such a schedule can be built and it reports a
		// next run.
		if ((dbCdpSchedule = this.createDbCdpSchedule()) != null && (startStop = dbCdpSchedule.getNextStartStop(tz)) != null)
		{
			rv.add(startStop);
		}
		return rv;
	}

	public Collection getNextStartStops(ArrayList<? extends AbstractSchedule> scheduleList, TimeZone tz)
	{
		// The schedule list must be non-null, since it is iterated without a check.
		ArrayList rv = new ArrayList(5);
		for (Iterator itr = scheduleList.iterator(); itr.hasNext();)
		{
			AbstractSchedule schedule = (AbstractSchedule) itr.next();
			AbstractSchedule.StartStop startStop;
			// Schedules with no upcoming start/stop are left out.
			if ((startStop = schedule.getNextStartStop(tz)) != null)
			{
				rv.add(startStop);
			}
		}
		return rv;
	}

	private DbCdpSchedule createDbCdpSchedule()
	{
		// Only DatabaseCDPSettings can yield a schedule. A null or file CDP object gives none.
		if (this.cdpSettings == null || !(this.cdpSettings instanceof DatabaseCDPSettings))
		{
			return null;
		}
		DatabaseCDPSettings settings;
		String computerName;
		// A null or empty computer name on the CDP settings also means no schedule.
		if ((computerName = (settings = (DatabaseCDPSettings) this.cdpSettings).getComputerName()) == null || "".equals(computerName))
		{
			return null;
		}
		String type = settings.getBackupType();
		int interval = settings.getBackupInterval();
		// A new schedule object is built on every call from the current backup type and interval.
		return new DbCdpSchedule(type, interval);
	}

	public AbstractSchedule.StartStop atScheduledTime(TimeZone tz)
	{
		AbstractSchedule.StartStop startStop;
		// The first group with a due schedule wins, in the order custom, daily, weekly, monthly,
		// then database CDP. Groups further down are never consulted once one returns.
		if ((startStop = findStartStop(this.scheduleSettings.getCustomSchedules(), tz)) != null)
		{
			return startStop;
		}
		if ((startStop = findStartStop(this.scheduleSettings.getDailySchedules(), tz)) != null)
		{
			return startStop;
		}
		if ((startStop = findStartStop(this.scheduleSettings.getWeeklySchedules(), tz)) != null)
		{
			return startStop;
		}
		if ((startStop = findStartStop(this.scheduleSettings.getMonthlySchedules(), tz)) != null)
		{
			return startStop;
		}
		// The database CDP schedule is consulted only when no regular schedule is due.
		if ((startStop = this.atDbCdpScheduledTime(tz)) != null)
		{
			return startStop;
		}
		return null;
	}

	private AbstractSchedule.StartStop findStartStop(ArrayList<? extends AbstractSchedule> scheduleList, TimeZone tz)
	{
		// Picks one due start among the group's schedules. A null list gives null.
		AbstractSchedule.StartStop best = null;
		if (scheduleList != null)
		{
			for (Iterator itr = scheduleList.iterator(); itr.hasNext();)
			{
				AbstractSchedule schedule = (AbstractSchedule) itr.next();
				AbstractSchedule.StartStop curr;
				// Schedules not due now are skipped.
				if ((curr = schedule.getStartIfDue(tz)) != null)
				{
					// The first due schedule becomes the initial candidate.
					if (best == null)
					{
						best = curr;
					}
					// With the same start, a database backup outranks a differential one, which outranks the rest.
					else if (best.start == curr.start && !"DATABASE".equals(best.backupType) && (!"DIFFERENTIAL".equals(best.backupType) || "DATABASE".equals(curr.backupType)))
					{
						// Only equal starts compete. A DATABASE best is never replaced, a
						// DIFFERENTIAL best yields only to DATABASE, and any other best yields to
						// whatever comes later. Example: LOG at T, then DIFFERENTIAL at T, then
						// DATABASE at T ends with DATABASE.
						best = curr;
					}
				}
			}
		}
		return best;
	}

	public AbstractSchedule.StartStop atDbCdpScheduledTime(TimeZone tz)
	{
		AbstractSchedule.StartStop startStop = null;
		DbCdpSchedule dbCdpSchedule;
		// Returns null when there is no database CDP schedule or it is not due.
		if ((dbCdpSchedule = this.createDbCdpSchedule()) != null)
		{
			startStop = dbCdpSchedule.getStartIfDue(tz);
		}
		return startStop;
	}

	public AbstractSchedule.StartStop isScheduledTime(TimeZone tz)
	{
		AbstractSchedule.StartStop startStop;
		// Same group order as atScheduledTime, but it asks each schedule for its active start/stop
		// instead of a due one.
		if ((startStop = this.findActiveStartStop(this.scheduleSettings.getCustomSchedules(), tz)) != null)
		{
			return startStop;
		}
		if ((startStop = this.findActiveStartStop(this.scheduleSettings.getDailySchedules(), tz)) != null)
		{
			return startStop;
		}
		if ((startStop = this.findActiveStartStop(this.scheduleSettings.getWeeklySchedules(), tz)) != null)
		{
			return startStop;
		}
		if ((startStop = this.findActiveStartStop(this.scheduleSettings.getMonthlySchedules(), tz)) != null)
		{
			return startStop;
		}
		if ((startStop = this.isDbCdpScheduledTime(tz)) != null)
		{
			return startStop;
		}
		return null;
	}

	private AbstractSchedule.StartStop findActiveStartStop(ArrayList<? extends AbstractSchedule> scheduleList, TimeZone tz)
	{
		// Same ranking as findStartStop, applied to active start/stops.
		AbstractSchedule.StartStop best = null;
		if (scheduleList != null)
		{
			for (Iterator itr = scheduleList.iterator(); itr.hasNext();)
			{
				AbstractSchedule schedule = (AbstractSchedule) itr.next();
				AbstractSchedule.StartStop curr;
				// Only schedules active now take part.
				if ((curr = schedule.getActiveStartStop(tz)) != null)
				{
					if (best == null)
					{
						best = curr;
					}
					// With the same start, a database backup outranks a differential one, which outranks the rest.
					else if (best.start == curr.start && !"DATABASE".equals(best.backupType) && (!"DIFFERENTIAL".equals(best.backupType) || "DATABASE".equals(curr.backupType)))
					{
						// With equal starts, DATABASE outranks DIFFERENTIAL, which outranks the
						// rest.
						best = curr;
					}
				}
			}
		}
		return best;
	}

	public AbstractSchedule.StartStop isDbCdpScheduledTime(TimeZone tz)
	{
		AbstractSchedule.StartStop startStop = null;
		DbCdpSchedule dbCdpSchedule;
		// Null when no database CDP schedule exists or it is not active.
		if ((dbCdpSchedule = this.createDbCdpSchedule()) != null)
		{
			startStop = dbCdpSchedule.getActiveStartStop(tz);
		}
		return startStop;
	}

	public final File getChecksumFile(String backupPath, boolean isLocal, String backupDir)
	{
		// Only a path is built here. No file is created.
		String fn = "chk.tmp";
		if (isLocal)
		{
			fn = "local_" + fn;
		}
		File tempDir = new File(backupDir);
		CRC32 crc32 = new CRC32();
		// getBytes uses the platform default charset, so the CRC of a non-ASCII path can differ
		// between platforms.
		crc32.update(backupPath.getBytes());
		// Long.toString with radix 16 gives lowercase hex without leading zeros.
		String cs = Long.toString(crc32.getValue(), 16);
		// Example: with a CRC of 0x1f, a random int of -42 and isLocal true, the name is
		// "1f_-42_local_chk.tmp". The random int can be negative.
		fn = cs + "_" + random.nextInt() + "_" + fn;
		// The name is placed inside the given backup directory.
		return new File(tempDir, fn);
	}

	public final File getDeltaFile(String backupPath, boolean isLocal, String backupDir)
	{
		// Same naming scheme as getChecksumFile, with "delta.tmp" as the base name.
		String fn = "delta.tmp";
		if (isLocal)
		{
			fn = "local_" + fn;
		}
		File tempDir = new File(backupDir);
		CRC32 crc32 = new CRC32();
		crc32.update(backupPath.getBytes());
		String cs = Long.toString(crc32.getValue(), 16);
		// The random part keeps repeated calls for the same path from colliding, except by chance.
		fn = cs + "_" + random.nextInt() + "_" + fn;
		return new File(tempDir, fn);
	}

	public String getDeltaType(TimeZone tz)
	{
		try
		{
			// Calendar field 7 is DAY_OF_WEEK, from 1 for Sunday to 7. Subtracting 1 gives 0 to 6,
			// so a Tuesday gives 2.
			Calendar cal = Calendar.getInstance(tz);
			int day = cal.get(7) - 1;
			String weekly = this.inFileDeltaSettings.getWeeklySchedule().getDay(day);

			cal = Calendar.getInstance(tz);
			// Calendar field 5 is DAY_OF_MONTH, from 1 to 31.
			int date = cal.get(5);
			String monthly = this.inFileDeltaSettings.getMonthlySchedule().getDeltaTypeOfDate(date, tz);

			// Both branches come down to one rule: a non-empty monthly type wins, then a non-empty
			// weekly type, then the default.
			if (!"".equals(weekly))
			{
				if (!"".equals(monthly))
				{
					return monthly;
				}
				return weekly;
			}
			else
			{
				if (!"".equals(monthly))
				{
					return monthly;
				}
				return this.inFileDeltaSettings.getDefaultDeltaType();
			}
		}
		catch (Exception e) {}
		// Any exception from the schedule lookups falls back to the default delta type.
		return this.inFileDeltaSettings.getDefaultDeltaType();
	}

	public String getLDLibraryPath() throws IOException
	{
		String path;
		// Only the two notes.ini settings classes have a path to read. Every other set returns "".
		if (this.applicationSettings instanceof LotusNotesSettings)
		{
			path = ((LotusNotesSettings) this.applicationSettings).getNotesIniPath();
		}
		else if (this.applicationSettings instanceof LotusDominoSettings)
		{
			path = ((LotusDominoSettings) this.applicationSettings).getNotesIniPath();
		}
		else
		{
			return "";
		}
		// The reader is opened before the try, so a missing file throws an IOException with
		// nothing left open.
		BufferedReader br = new BufferedReader(new FileReader(path));
		String line;
		try
		{
			while ((line = br.readLine()) != null)
			{
				// Lines are matched by the "NotesProgram" prefix at their start.
				if (line.startsWith("NotesProgram"))
				{
					// Takes everything after the first "=". Example: "NotesProgram=/opt/notes"
					// gives "/opt/notes". With no "=", indexOf is -1 and the whole line is taken.
					String notesProgram = line.substring(line.indexOf("=") + 1, line.length());

					File dir = new File(notesProgram);
					// A value naming a missing path is skipped, and the scan continues with later
					// lines.
					if (dir.exists())
					{
						return notesProgram;
					}
				}
			}
		}
		finally
		{
			// The reader is closed on every path out of the loop, including the early return.
			br.close();
		}

		return "";
	}

	public boolean checkWritable(File dir)
	{
		try
		{
			// The suffix "tmp" has no dot. A null dir uses the default temp directory, as
			// File.createTempFile does.
			File tempFile = File.createTempFile("CheckWritable", "tmp", dir);
			tempFile.delete();
			return true;
		}
		catch (IOException e)
		{
			// Only an IOException means not writable. Other exceptions propagate.
			return false;
		}
	}

	public boolean isDriveExist(String path)
	{
		// Paths starting with "/" are always reported as existing.
		if (!path.startsWith("/"))
		{
			String[] temp = StringUtil.split(path, File.separator);
			// For UNC paths, the root is rebuilt from the third and fourth split pieces and
			// checked with File.exists.
			if (path.startsWith("\\\\"))
			{
				// Splitting relies on File.separator, which is a backslash on Windows.
				String uncPath = "\\\\" + temp[2] + File.separator + temp[3];
				File drive = new File(uncPath);
				return drive.exists();
			}
			else
			{
				// Otherwise the first split piece is checked. Example: "C:\data" on Windows checks
				// "C:".
				File drive = new File(temp[0]);
				return drive.exists();
			}
		}
		else
		{
			// No check is made for these paths.
			return true;
		}
	}

	public boolean isEnforcementBackupSet()
	{
		// The decision rests entirely on DefaultBackupSetPolicy and this set's id.
		return DefaultBackupSetPolicy.isEnforcement(this.getID());
	}

	public boolean isParentPath(String path, String parentPath, boolean ignoreCase)
	{
		boolean isParent = false;

		// ignoreCase affects only this direct string comparison.
		isParent = ignoreCase ? path.equalsIgnoreCase(parentPath) : path.equals(parentPath);
		if (isParent)
		{
			return true;
		}

		// If parent path not found in the source path
		// start searching upward for source parent path
		File srcFolderPath = new File(path);

		// Walks up from path's parent, comparing each ancestor with File.equals, whose case rules
		// follow the platform.
		File parentSrcFolder = srcFolderPath.getParentFile();
		File absoluteParentFolderPath = new File(parentPath);

		// Example: path "/a/b/c" with parent "/a" checks "/a/b", then "/a", and returns true. The
		// walk stops after the root.
		while (parentSrcFolder != null && !isParent)
		{
			if (parentSrcFolder.equals(absoluteParentFolderPath))
			{
				isParent = true;
			}

			parentSrcFolder = parentSrcFolder.getParentFile();
		}

		return isParent;
	}

	/**
	 * @return the application version if it is applicable
	 */
	public String getApplicationVersion()
	{
		AbstractApplicationSettings abstractApplicationSettings;
		// Null only when no settings object is set.
		if ((abstractApplicationSettings = getApplicationSettings()) != null)
		{
			return abstractApplicationSettings.getVersion();
		}
		return null;
	}

	/**
	 * Set application version. The actual version value and whether application version is applicable depend on backup set type.
	 * 
	 * @param applicationVersion
	 */
	public void setApplicationVersion(String applicationVersion)
	{
		AbstractApplicationSettings applicationSettings;
		// A missing settings object is first created for the current type.
		if ((applicationSettings = getApplicationSettings()) == null)
		{
			String type = getType();

			if ("FILE".equals(type))
			{
				applicationSettings = new FileSettings();
			}
			else if ("Lotus Domino".equals(type))
			{
				applicationSettings = new LotusDominoSettings();
			}
			else if ("Lotus Notes".equals(type))
			{
				applicationSettings = new LotusNotesSettings();
			}
			else if ("Oracle Database Server".equals(type))
			{
				applicationSettings = new OracleSettings();
			}
			else if ("Microsoft Exchange Server".equals(type))
			{
				applicationSettings = new MSExchangeSettings();
			}
			else if ("Microsoft Exchange Mail (MAPI)".equals(type))
			{
				applicationSettings = new MSExMailboxSettings();
			}
			else if ("Microsoft SQL Server".equals(type))
			{
				applicationSettings = new MSSQLSettings();
			}
			else if ("Microsoft Windows Virtualization".equals(type))
			{
				applicationSettings = new MSHypervSettings();
			}
			else if ("Microsoft Windows System Backup".equals(type))
			{
				applicationSettings = new MSWindowsSystemSettings();
			}
			else if ("MySQL".equals(type))
			{
				applicationSettings = new MySQLSettings();
			}
			else if ("ShadowProtect Bare Metal".equals(type))
			{
				applicationSettings = new ShadowProtectSettings();
			}
			else if ("System State".equals(type))
			{
				applicationSettings = new MSWindowsSystemStateSettings();
			}
			else if ("VMware Virtualization".equals(type))
			{
				applicationSettings = new VMwareSettings();
			}
			// Goes through the setter, so the type check runs on the new object.
			setApplicationSettings(applicationSettings);
		}
		// The version is stored on the existing or newly created settings object.
		applicationSettings.setVersion(applicationVersion);
	}

	/**
	 * Get Lotus Domino notes.ini path.
	 * 
	 * @return Lotus Domino notes.ini path if available.
	 */
	public String getLotusDominoNotesIniPath()
	{
		// Each type-specific accessor below first checks the type string and throws a
		// RuntimeException naming the actual type when it differs.
		if (!"Lotus Domino".equals(getType()))
		{
			throw new RuntimeException("Method getLotusDominoNotesIniPath is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		// With the right type but a settings object of another class or null, the getter returns
		// null instead of throwing.
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof LotusDominoSettings)
		{
			return ((LotusDominoSettings) abstractApplicationSettings).getNotesIniPath();
		}
		// Also returned when the settings object is null.
		return null;
	}

	/**
	 * Set Lotus Domino notes.ini path.
	 * 
	 * @param notesIniPath
	 *            - Lotus Domino notes.ini path.
	 */
	public void setLotusDominoNotesIniPath(String notesIniPath)
	{
		// A mismatched settings object is replaced with a fresh LotusDominoSettings. Any values
		// the old object held are lost.
		if (!"Lotus Domino".equals(getType()))
		{
			throw new RuntimeException("Method setLotusDominoNotesIniPath is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		// The replacement passes setApplicationSettings because the type has already been
		// confirmed.
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof LotusDominoSettings))
		{
			abstractApplicationSettings = new LotusDominoSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((LotusDominoSettings) abstractApplicationSettings).setNotesIniPath(notesIniPath);
	}

	/**
	 * Get Lotus Notes notes.ini path.
	 * 
	 * @return Lotus Notes notes.ini path if available.
	 */
	public String getLotusNotesNotesIniPath()
	{
		// Guarded the same way as the domino accessor, but against its own type string.
		if (!"Lotus Notes".equals(getType()))
		{
			throw new RuntimeException("Method getLotusNotesNotesIniPath is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof LotusNotesSettings)
		{
			return ((LotusNotesSettings) abstractApplicationSettings).getNotesIniPath();
		}
		return null;
	}

	/**
	 * Set Lotus Notes notes.ini path.
	 * 
	 * @param notesIniPath
	 *            - Lotus Notes notes.ini path.
	 */
	public void setLotusNotesNotesIniPath(String notesIniPath)
	{
		// Replaces the settings object when needed before setting the path, so the new object
		// starts from its class defaults.
		if (!"Lotus Notes".equals(getType()))
		{
			throw new RuntimeException("Method setLotusNotesNotesIniPath is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof LotusNotesSettings))
		{
			abstractApplicationSettings = new LotusNotesSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((LotusNotesSettings) abstractApplicationSettings).setNotesIniPath(notesIniPath);
	}

	/**
	 * Microsoft Exchange will include system state or not.
	 * 
	 * @return true will include system state into backup; false is otherwise.
	 */
	public boolean isMSExchangeBackupIncludeSystemState()
	{
		// Throws for any set type other than the one tied to MSExchangeSettings.
		if (!"Microsoft Exchange Server".equals(getType()))
		{
			throw new RuntimeException("Method isMSExchangeBackupIncludeSystemState is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof MSExchangeSettings)
		{
			return ((MSExchangeSettings) abstractApplicationSettings).getBackupSystemState();
		}
		// false when the settings object is null or of another class.
		return false;
	}

	/**
	 * Microsoft Exchange will include system state or not.
	 * 
	 * @param backupSystemState
	 *            - true will include system state into backup; false is otherwise.
	 */
	public void setMSExchangeBackupIncludeSystemState(boolean backupSystemState)
	{
		// Creates MSExchangeSettings when it is absent, so the flag is always stored on a
		// correctly typed object.
		if (!"Microsoft Exchange Server".equals(getType()))
		{
			throw new RuntimeException("Method setMSExchangeBackupIncludeSystemState is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof MSExchangeSettings))
		{
			abstractApplicationSettings = new MSExchangeSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((MSExchangeSettings) abstractApplicationSettings).setBackupSystemState(backupSystemState);
	}

	/**
	 * Get Microsoft SQL Login ID.
	 * 
	 * @return Microsoft SQL Login ID if available.
	 */
	public String getMSSQLLoginID()
	{
		// Throws unless this is the type tied to MSSQLSettings.
		if (!"Microsoft SQL Server".equals(getType()))
		{
			throw new RuntimeException("Method getMSSQLLoginID is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof MSSQLSettings)
		{
			return ((MSSQLSettings) abstractApplicationSettings).getLoginId();
		}
		return null;
	}

	/**
	 * Set Microsoft SQL Login ID.
	 * 
	 * @param loginID
	 *            - Microsoft SQL Server Login ID.
	 */
	public void setMSSQLLoginID(String loginID)
	{
		// Example: on a set of that type whose settings are null, a new MSSQLSettings is installed
		// and then receives the login id.
		if (!"Microsoft SQL Server".equals(getType()))
		{
			throw new RuntimeException("Method setMSSQLLoginID is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof MSSQLSettings))
		{
			abstractApplicationSettings = new MSSQLSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((MSSQLSettings) abstractApplicationSettings).setLoginId(loginID);
	}

	/**
	 * Get Microsoft SQL Server password.
	 * 
	 * @return Microsoft SQL Server password if available.
	 */
	public String getMSSQLPassword()
	{
		// Returns the stored password as it is, or null without MSSQLSettings.
		if (!"Microsoft SQL Server".equals(getType()))
		{
			throw new RuntimeException("Method getMSSQLPassword is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof MSSQLSettings)
		{
			return ((MSSQLSettings) abstractApplicationSettings).getPassword();
		}
		return null;
	}

	/**
	 * Set Microsoft SQL Password.
	 * 
	 * @param password
	 *            - Microsoft SQL Server password.
	 */
	public void setMSSQLPassword(String password)
	{
		// Installs MSSQLSettings when needed, then stores the password.
		if (!"Microsoft SQL Server".equals(getType()))
		{
			throw new RuntimeException("Method setMSSQLPassword is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof MSSQLSettings))
		{
			abstractApplicationSettings = new MSSQLSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((MSSQLSettings) abstractApplicationSettings).setPassword(password);
	}

	/**
	 * Get MySQL user name.
	 * 
	 * @return MySQL user name if available.
	 */
	public String getMySQLUsername()
	{
		// Throws unless this is the type tied to MySQLSettings.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method getMySQLUsername is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings)
		{
			return ((MySQLSettings) abstractApplicationSettings).getUserName();
		}
		return null;
	}

	/**
	 * Set MySQL user name.
	 * 
	 * @param username
	 *            - MySQL user name.
	 */
	public void setMySQLUsername(String username)
	{
		// A fresh MySQLSettings replaces a mismatched object before the name is stored, dropping
		// any previous host or port.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method setMySQLUsername is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings))
		{
			abstractApplicationSettings = new MySQLSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((MySQLSettings) abstractApplicationSettings).setUserName(username);
	}

	/**
	 * Get MySQL password.
	 * 
	 * @return MySQL password if available.
	 */
	public String getMySQLPassword()
	{
		// Null without a MySQLSettings object.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method getMySQLPassword is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings)
		{
			return ((MySQLSettings) abstractApplicationSettings).getPassword();
		}
		return null;
	}

	/**
	 * Set MySQL password.
	 * 
	 * @param password
	 *            - MySQL password.
	 */
	public void setMySQLPassword(String password)
	{
		// Creates the settings object when needed, then stores the password.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method setMySQLPassword is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings))
		{
			abstractApplicationSettings = new MySQLSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((MySQLSettings) abstractApplicationSettings).setPassword(password);
	}

	/**
	 * Get MySQL host.
	 * 
	 * @return MySQL host if available.
	 */
	public String getMySQLHost()
	{
		// Host and port are kept as strings, with no parsing here.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method getMySQLHost is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings)
		{
			return ((MySQLSettings) abstractApplicationSettings).getHost();
		}
		return null;
	}

	/**
	 * Set MySQL host.
	 * 
	 * @param host
	 *            - MySQL host.
	 */
	public void setMySQLHost(String host)
	{
		// The host string is stored without validation.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method setMySQLHost is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings))
		{
			abstractApplicationSettings = new MySQLSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((MySQLSettings) abstractApplicationSettings).setHost(host);
	}

	/**
	 * Get MySQL port.
	 * 
	 * @return MySQL port if available.
	 */
	public String getMySQLPort()
	{
		// The port is returned as the string stored.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method getMySQLPort is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings)
		{
			return ((MySQLSettings) abstractApplicationSettings).getPort();
		}
		return null;
	}

	/**
	 * Set MySQL port.
	 * 
	 * @param port
	 *            - MySQL port.
	 */
	public void setMySQLPort(String port)
	{
		// The port is stored as given and is not checked as a number.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method setMySQLPort is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings))
		{
			abstractApplicationSettings = new MySQLSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((MySQLSettings) abstractApplicationSettings).setPort(port);
	}

	/**
	 * Get MySQL mysqldump path.
	 * 
	 * @return MySQL mysqldump path if available.
	 */
	public String getMysqldumpPath()
	{
		// Null without a MySQLSettings object.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method getMysqldumpPath is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings)
		{
			return ((MySQLSettings) abstractApplicationSettings).getMysqldumpPath();
		}
		return null;
	}

	/**
	 * Set MySQL mysqldump path.
	 * 
	 * @param mysqldumpPath
	 *            - MySQL mysqldump path.
	 */
	public void setMysqldumpPath(String mysqldumpPath)
	{
		// Stores the path without checking that it exists.
		if (!"MySQL".equals(getType()))
		{
			throw new RuntimeException("Method setMysqldumpPath is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof MySQLSettings))
		{
			abstractApplicationSettings = new MySQLSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((MySQLSettings) abstractApplicationSettings).setMysqldumpPath(mysqldumpPath);
	}

	/**
	 * Get Oracle last archived log name.
	 * 
	 * @return Oracle last archived log name if available.
	 */
	public String getOracleLastArchivedLogName()
	{
		// Throws unless this is the type tied to OracleSettings.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method getOracleLastArchivedLogName is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings)
		{
			return ((OracleSettings) abstractApplicationSettings).getLastArchivedLogName();
		}
		return null;
	}

	/**
	 * Set Oracle last archived log name.
	 * 
	 * @param lastArchivedLogName
	 *            - Oracle last archived log name.
	 */
	public void setOracleLastArchivedLogName(String lastArchivedLogName)
	{
		// Installs OracleSettings when needed, then stores the name.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method setOracleLastArchivedLogName is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings))
		{
			abstractApplicationSettings = new OracleSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((OracleSettings) abstractApplicationSettings).setLastArchivedLogName(lastArchivedLogName);
	}

	/**
	 * Get Oracle Server login ID.
	 * 
	 * @return Oracle Server login ID if available.
	 */
	public String getOracleLoginID()
	{
		// Null without an OracleSettings object.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method getOracleLoginID is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings)
		{
			return ((OracleSettings) abstractApplicationSettings).getLoginId();
		}
		return null;
	}

	/**
	 * Set Oracle Server login ID.
	 * 
	 * @param loginID
	 *            - Oracle Server Login ID.
	 */
	public void setOracleLoginID(String loginID)
	{
		// A replacement OracleSettings starts empty apart from this login id.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method setOracleLoginID is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings))
		{
			abstractApplicationSettings = new OracleSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((OracleSettings) abstractApplicationSettings).setLoginId(loginID);
	}

	/**
	 * Get Oracle Server password.
	 * 
	 * @return Oracle Server password if available.
	 */
	public String getOraclePassword()
	{
		// Returns the stored password or null.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method getOraclePassword is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings)
		{
			return ((OracleSettings) abstractApplicationSettings).getPassword();
		}
		return null;
	}

	/**
	 * Set Oracle Server Password.
	 * 
	 * @param password
	 *            - Oracle Server password.
	 */
	public void setOraclePassword(String password)
	{
		// Installs OracleSettings when needed, then stores the password.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method setOraclePassword is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings))
		{
			abstractApplicationSettings = new OracleSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((OracleSettings) abstractApplicationSettings).setPassword(password);
	}

	/**
	 * Get Oracle host.
	 * 
	 * @return Oracle host if available.
	 */
	public String getOracleHost()
	{
		// Host is a plain string on OracleSettings.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method getOracleHost is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings)
		{
			return ((OracleSettings) abstractApplicationSettings).getHost();
		}
		return null;
	}

	/**
	 * Set Oracle host.
	 * 
	 * @param host
	 *            - Oracle host.
	 */
	public void setOracleHost(String host)
	{
		// Stored without validation.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method setOracleHost is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings))
		{
			abstractApplicationSettings = new OracleSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((OracleSettings) abstractApplicationSettings).setHost(host);
	}

	/**
	 * Get Oracle port.
	 * 
	 * @return Oracle port if available.
	 */
	public String getOraclePort()
	{
		// The port stays a string here.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method getOraclePort is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings)
		{
			return ((OracleSettings) abstractApplicationSettings).getPort();
		}
		return null;
	}

	/**
	 * Set Oracle port.
	 * 
	 * @param port
	 *            - Oracle port.
	 */
	public void setOraclePort(String port)
	{
		// Installs OracleSettings when needed, then stores the port.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method setOraclePort is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings))
		{
			abstractApplicationSettings = new OracleSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((OracleSettings) abstractApplicationSettings).setPort(port);
	}

	/**
	 * Get Oracle SID.
	 * 
	 * @return Oracle SID if available.
	 */
	public String getOracleSID()
	{
		// Null without an OracleSettings object.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method getOracleSID is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings)
		{
			return ((OracleSettings) abstractApplicationSettings).getSid();
		}
		return null;
	}

	/**
	 * Set Oracle SID.
	 * 
	 * @param sid
	 *            - Oracle SID.
	 */
	public void setOracleSID(String sid)
	{
		// Stores the SID on the existing or newly created settings object.
		if (!"Oracle Database Server".equals(getType()))
		{
			throw new RuntimeException("Method setOracleSID is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof OracleSettings))
		{
			abstractApplicationSettings = new OracleSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((OracleSettings) abstractApplicationSettings).setSid(sid);
	}

	/**
	 * Get ShadowProtect install location.
	 * 
	 * @return ShadowProtect install location if available.
	 */
	public String getShadowProtectInstallLocation()
	{
		// Throws unless this is the type tied to ShadowProtectSettings.
		if (!"ShadowProtect Bare Metal".equals(getType()))
		{
			throw new RuntimeException("Method getShadowProtectInstallLocation is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof ShadowProtectSettings)
		{
			return ((ShadowProtectSettings) abstractApplicationSettings).getInstallLocation();
		}
		return null;
	}

	/**
	 * Set ShadowProtect install location.
	 * 
	 * @param installLocation
	 *            - ShadowProtect install location.
	 */
	public void setShadowProtectInstallLocation(String installLocation)
	{
		// Installs ShadowProtectSettings when needed, then stores the location without checking
		// it.
		if (!"ShadowProtect Bare Metal".equals(getType()))
		{
			throw new RuntimeException("Method setShadowProtectInstallLocation is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof ShadowProtectSettings))
		{
			abstractApplicationSettings = new ShadowProtectSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((ShadowProtectSettings) abstractApplicationSettings).setInstallLocation(installLocation);
	}

	/**
	 * Get VMware username.
	 * 
	 * @return VMware username if available.
	 */
	public String getVMwareUsername()
	{
		// Throws unless this is the type tied to VMwareSettings.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method getVMwareUsername is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings)
		{
			return ((VMwareSettings) abstractApplicationSettings).getUsername();
		}
		return null;
	}

	/**
	 * Set VMware username.
	 * 
	 * @param username
	 *            - VMware username.
	 */
	public void setVMwareUsername(String username)
	{
		// A replacement VMwareSettings also loses any stored version, which changes what
		// getVMwareType and getVMwareTypeOrdinal report afterwards.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method setVMwareUsername is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings))
		{
			abstractApplicationSettings = new VMwareSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((VMwareSettings) abstractApplicationSettings).setUsername(username);
	}

	/**
	 * Get VMware password.
	 * 
	 * @return VMware password if available.
	 */
	public String getVMwarePassword()
	{
		// Null without a VMwareSettings object.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method getVMwarePassword is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings)
		{
			return ((VMwareSettings) abstractApplicationSettings).getPassword();
		}
		return null;
	}

	/**
	 * Set VMware password.
	 * 
	 * @param password
	 *            - VMware password.
	 */
	public void setVMwarePassword(String password)
	{
		// Installs VMwareSettings when needed, then stores the password.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method setVMwarePassword is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings))
		{
			abstractApplicationSettings = new VMwareSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((VMwareSettings) abstractApplicationSettings).setPassword(password);
	}

	/**
	 * Get VMware host.
	 * 
	 * @return VMware host if available.
	 */
	public String getVMwareHost()
	{
		// Returns the stored host string or null.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method getVMwareHost is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings)
		{
			return ((VMwareSettings) abstractApplicationSettings).getHost();
		}
		return null;
	}

	/**
	 * Set VMware host.
	 * 
	 * @param host
	 *            - VMware host.
	 */
	public void setVMwareHost(String host)
	{
		// Stores the host as given.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method setVMwareHost is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings))
		{
			abstractApplicationSettings = new VMwareSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((VMwareSettings) abstractApplicationSettings).setHost(host);
	}

	/**
	 * Get VMware port.
	 * 
	 * @return VMware port if available.
	 */
	public String getVMwarePort()
	{
		// The port is a string here as well.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method getVMwarePort is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings)
		{
			return ((VMwareSettings) abstractApplicationSettings).getPort();
		}
		return null;
	}

	/**
	 * Set VMware port.
	 * 
	 * @param port
	 *            - VMware port.
	 */
	public void setVMwarePort(String port)
	{
		// Installs VMwareSettings when needed, then stores the port.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method setVMwarePort is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings))
		{
			abstractApplicationSettings = new VMwareSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((VMwareSettings) abstractApplicationSettings).setPort(port);
	}

	/**
	 * Get VMware SSH port.
	 * 
	 * @return VMware SSH port if available.
	 */
	public String getVMwareSSHPort()
	{
		// Kept separately from the main port on VMwareSettings.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method getVMwareSSHPort is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if ((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings)
		{
			return ((VMwareSettings) abstractApplicationSettings).getSshPort();
		}
		return null;
	}

	/**
	 * Set VMware SSH port.
	 * 
	 * @param sshPort
	 *            - VMware SSH port.
	 */
	public void setVMwareSSHPort(String sshPort)
	{
		// The last accessor in the class. It installs VMwareSettings when needed and then stores
		// the SSH port string.
		if (!"VMware Virtualization".equals(getType()))
		{
			throw new RuntimeException("Method setVMwareSSHPort is not available for \"" + getType() + "\" type backup set.");
		}
		AbstractApplicationSettings abstractApplicationSettings;
		if (!((abstractApplicationSettings = getApplicationSettings()) instanceof VMwareSettings))
		{
			abstractApplicationSettings = new VMwareSettings();
			setApplicationSettings(abstractApplicationSettings);
		}
		((VMwareSettings) abstractApplicationSettings).setSshPort(sshPort);
	}
}
