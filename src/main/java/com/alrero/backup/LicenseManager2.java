package com.alrero.backup;

import com.ixdaria.afc.lic.LicModuleConstant.Module;
import com.ixdaria.afc.lic.bean.RequestModule;
import com.ixdaria.afc.lic.bean.ResponseLicenseInfo;
import com.ixdaria.afc.lic.bean.ResponseModuleUsage;
import com.ixdaria.afc.util.ComputerInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

/**
 * Keeps the licence of this client in the licence file and checks it. A licence key counts only
 * once the licence server confirms it; until then the client runs as a trial, which ends
 * TRIAL_DAYS after the licence file was first written.
 */
public class LicenseManager2
{
	public static final int TRIAL_DAYS = 30;
	private static final long DAY_MILLIS = 86400000L;

	private static final String KEY_SERIAL = "machine-serial";
	private static final String KEY_LICENSE = "license-key";
	private static final String KEY_VENDOR = "vendor";
	private static final String KEY_TRIAL_START = "trial-start";
	private static final String KEY_PENDING = "pending-request";

	private final File licenseFile;
	private final ReportScheduler logger;
	private final LicenseServerClient server;
	private final RetryLimiter retryLimiter;
	private final ArrayList<ResponseModuleUsage> cachedModuleUsage = new ArrayList<ResponseModuleUsage>();
	private static final HashMap<String, Module> MODULE_OF_TYPE = new HashMap<String, Module>();

	static
	{
		MODULE_OF_TYPE.put("Microsoft SQL Server", Module.MSSQL);
		MODULE_OF_TYPE.put("Oracle Database Server", Module.ORACLE);
		MODULE_OF_TYPE.put("Lotus Domino", Module.DOMINO);
		MODULE_OF_TYPE.put("Lotus Notes", Module.NOTES);
		MODULE_OF_TYPE.put("Microsoft Windows Virtualization", Module.MSVM);
		MODULE_OF_TYPE.put("VMware Virtualization", Module.VMWARE);
		MODULE_OF_TYPE.put("Microsoft Windows System Backup", Module.WIN_SYS);
		MODULE_OF_TYPE.put("MySQL", Module.MYSQL);
		MODULE_OF_TYPE.put("Microsoft Exchange Server", Module.MSEX);
	}

	public LicenseManager2(File appHome, File licenseFile, UserProfile profile, ReportScheduler logger,
			CloudBackupRunner surveyManager, boolean forceLicenseCheck) throws LicenseServerException
	{
		this.licenseFile = licenseFile;
		this.logger = logger;
		this.server = new LicenseServerClient(getWebUrl(true));
		this.retryLimiter = new RetryLimiter(this, 300000L, 3);
		if (forceLicenseCheck)
		{
			License license;
			try
			{
				license = load();
			}
			catch (LicenseException e)
			{
				license = e.getLicense();
			}
			server.verify(license);
		}
	}

	public final String getProductName()
	{
		return ProjectInfo.getConstant().getProductName();
	}

	/**
	 * The licence as kept in the licence file, not confirmed by the server.
	 */
	public final License getLicense() throws LicenseException
	{
		return getLicense(false);
	}

	public final License getLicense(boolean verify) throws LicenseException
	{
		return getLicenseVerified(verify, false);
	}

	/**
	 * With online set, the licence server must confirm the licence; a refusal is thrown.
	 */
	public final License getLicenseVerified(boolean online, boolean checkUsage) throws LicenseException
	{
		License license = load();
		if (online)
		{
			try
			{
				server.verify(license);
			}
			catch (LicenseServerException e)
			{
				log("LicenseManager2.getLicenseVerified", e.getMessage(), "ERROR");
				throw e;
			}
		}
		return license;
	}

	/**
	 * Days left of the trial, 0 once it has ended.
	 */
	public final int getRemainingDays()
	{
		Properties props = readFile();
		long start = parseLong(props.getProperty(KEY_TRIAL_START), System.currentTimeMillis());
		long left = TRIAL_DAYS - Math.max(0L, System.currentTimeMillis() - start) / DAY_MILLIS;
		return (int) Math.max(0L, left);
	}

	/**
	 * Sends the activation file to the licence server, also when the trial has ended. Refused
	 * attempts are counted, and after too many in a short time further attempts are refused at once.
	 */
	public final License activateFromFile(String path) throws LicenseException
	{
		retryLimiter.checkRetryLimit();
		License license;
		try
		{
			license = load();
		}
		catch (LicenseException e)
		{
			license = e.getLicense();
		}
		String data;
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new LicenseFormatException(e.getMessage(), license);
		}
		try
		{
			server.activate(license.getMachineSerial(), data, license);
		}
		catch (LicenseServerException e)
		{
			log("LicenseManager2.activateFromFile", e.getMessage(), "ERROR");
			retryLimiter.recordFailure();
		}
		return license;
	}

	/**
	 * The licence as it stands now, also when its check failed.
	 */
	public final LicenseInfoSnapshot getLicenseInfo()
	{
		License license;
		try
		{
			license = load();
		}
		catch (LicenseException e)
		{
			license = e.getLicense();
		}
		return new LicenseInfoSnapshot(license);
	}

	/**
	 * The module usage the licence server last reported; empty while the server gave none.
	 */
	public final ArrayList<ResponseModuleUsage> getCachedModuleUsage()
	{
		synchronized (cachedModuleUsage)
		{
			return new ArrayList<ResponseModuleUsage>(cachedModuleUsage);
		}
	}

	/**
	 * Asks the licence server for the module usage of this licence; when it gives no answer the
	 * usage last reported is kept.
	 */
	public final ArrayList<ResponseModuleUsage> getModuleUsage()
	{
		try
		{
			License license = load();
			server.verify(license);
		}
		catch (LicenseException e)
		{
			log("LicenseManager2.getModuleUsage", e.getMessage(), "ERROR");
		}
		return getCachedModuleUsage();
	}

	/**
	 * The name the licence of this client is held under; empty while none is set.
	 */
	public final String getCustomerName()
	{
		License license;
		try
		{
			license = load();
		}
		catch (LicenseException e)
		{
			license = e.getLicense();
		}
		String name = license != null ? license.getVendorName() : null;
		return name != null ? name : "";
	}

	/**
	 * The licence modules the given backup sets need, each with the number of sets that use it;
	 * every client needs the basic module.
	 */
	public final ArrayList<RequestModule> getRequestModules(ArrayList<BackupSet> backupSets)
	{
		HashMap<Module, Integer> counts = new HashMap<Module, Integer>();
		counts.put(Module.BASIC, 1);
		for (BackupSet bs : filterBackupSets(backupSets))
		{
			Module module = MODULE_OF_TYPE.get(bs.getType());
			if (module != null)
				counts.put(module, counts.containsKey(module) ? counts.get(module) + 1 : 1);
		}
		ArrayList<RequestModule> modules = new ArrayList<RequestModule>();
		for (Module module : Module.getAll())
		{
			if (counts.containsKey(module))
				modules.add(new RequestModule(module.getId(), counts.get(module)));
		}
		return modules;
	}

	/**
	 * True after a licence request file was exported and no licence was activated since.
	 */
	public final boolean hasPendingRequest()
	{
		return "true".equals(readFile().getProperty(KEY_PENDING));
	}

	/**
	 * Writes the licence request of this computer to a file, to be sent to the vendor when the
	 * licence server cannot be reached.
	 */
	public final void exportLicenseFile(File requestFile) throws IOException
	{
		License license;
		try
		{
			license = load();
		}
		catch (LicenseException e)
		{
			license = e.getLicense();
		}
		LicenseUsage usage = new LicenseUsage(new HashMap<String, Integer>(), new HashMap<String, Integer>());
		LicenseRecord record = new LicenseRecord(ComputerInfo.getInstance(), usage, BackupDateUtil.formatYearMonth(System.currentTimeMillis()));
		LicenseSource source = new LicenseSource("request", "activation", "offline",
				license != null ? license.getMachineSerial() : getMachineUID(getProductName().toUpperCase(), null), "client", record);
		Writer w = new OutputStreamWriter(new FileOutputStream(requestFile), StandardCharsets.UTF_8);
		try
		{
			new LicenseXmlWriter(source).writeXml(w);
		}
		finally
		{
			w.close();
		}
		synchronized (this)
		{
			Properties props = readFile();
			props.setProperty(KEY_PENDING, "true");
			writeFile(props);
		}
	}

	/**
	 * Activates the licence key of a completed purchase with the licence server, also when the
	 * trial has ended. Refused attempts are counted like those of activateFromFile.
	 */
	public final License activateLicense(ResponseLicenseInfo licenseInfo, boolean verify, boolean save, boolean offline)
		throws LicenseException
	{
		retryLimiter.checkRetryLimit();
		License license;
		try
		{
			license = load();
		}
		catch (LicenseException e)
		{
			license = e.getLicense();
		}
		try
		{
			server.activate(license.getMachineSerial(), licenseInfo.getLicKey(), license);
		}
		catch (LicenseServerException e)
		{
			log("LicenseManager2.activateLicense", e.getMessage(), "ERROR");
			retryLimiter.recordFailure();
		}
		return license;
	}

	/**
	 * Reads the licence file, writing it first when there is none, and builds the licence. The
	 * trial is refused when it has ended or when the clock stands before its start.
	 */
	private synchronized License load() throws LicenseException
	{
		Properties props = readFile();
		boolean changed = false;
		if (props.getProperty(KEY_SERIAL) == null)
		{
			props.setProperty(KEY_SERIAL, getMachineUID(getProductName().toUpperCase(), null));
			changed = true;
		}
		if (props.getProperty(KEY_TRIAL_START) == null)
		{
			props.setProperty(KEY_TRIAL_START, Long.toString(System.currentTimeMillis()));
			changed = true;
		}
		if (changed)
		{
			writeFile(props);
		}

		ArrayList<ModuleQuota> entries = new ArrayList<ModuleQuota>();
		entries.add(new ModuleQuota(Module.BASIC.getId(), 1L));
		LicenseContext context = new LicenseContext(props.getProperty(KEY_SERIAL), props.getProperty(KEY_LICENSE, ""),
				props.getProperty(KEY_VENDOR, ""), true, true);
		License license = new LicenseModuleGroup(context, entries);

		long start = parseLong(props.getProperty(KEY_TRIAL_START), -1L);
		long now = System.currentTimeMillis();
		if (start < 0)
		{
			throw new LicenseFormatException("The licence file " + licenseFile + " cannot be read.", license);
		}
		if (start > now + DAY_MILLIS)
		{
			throw new LicenseStateException("The system time is earlier than the start of the licence.", license);
		}
		if (now - start > TRIAL_DAYS * DAY_MILLIS)
		{
			throw new LicenseActivationException("The trial period has ended.", license);
		}
		return license;
	}

	private Properties readFile()
	{
		Properties props = new Properties();
		if (licenseFile != null && licenseFile.isFile())
		{
			try
			{
				InputStream in = new FileInputStream(licenseFile);
				try
				{
					props.load(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				log("LicenseManager2.readFile", e.getMessage(), "ERROR");
			}
		}
		return props;
	}

	private void writeFile(Properties props)
	{
		if (licenseFile == null)
			return;
		try
		{
			File dir = licenseFile.getParentFile();
			if (dir != null && !dir.isDirectory())
				dir.mkdirs();
			OutputStream out = new FileOutputStream(licenseFile);
			try
			{
				props.store(out, null);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			log("LicenseManager2.writeFile", e.getMessage(), "ERROR");
		}
	}

	private void log(String source, String message, String level)
	{
		if (logger != null)
			logger.log(source, message, level, "License");
	}

	private static long parseLong(String s, long defaultValue)
	{
		try
		{
			return s != null ? Long.parseLong(s.trim()) : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * The machine id of this computer for a product: a name based UUID of the product code, the
	 * network card address and the computer name, with the extra text when one is given.
	 */
	public static String getMachineUID(String productCode, String extra)
	{
		String seed = productCode + "|" + ComputerInfo.genUniqueID() + "|" + PlatformFlags.getComputerName()
				+ (extra != null ? "|" + extra : "");
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
	}

	/**
	 * True for a machine id in the form XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX (hex digits).
	 */
	public static boolean isValidKeyFormat(String key)
	{
		return key != null && key.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
	}

	/**
	 * The id with every letter and digit but the last four replaced by '*'.
	 */
	public static String getMaskedUUID(String uuid)
	{
		if (uuid == null)
			return null;
		StringBuilder sb = new StringBuilder(uuid.length());
		int keep = uuid.length() - 4;
		for (int i = 0; i < uuid.length(); i++)
		{
			char c = uuid.charAt(i);
			sb.append(i < keep && Character.isLetterOrDigit(c) ? '*' : c);
		}
		return sb.toString();
	}

	/**
	 * The licence server's address, from the system property "com.alrero.backup.license.host".
	 */
	public static String getWebUrl(boolean secure)
	{
		String host = System.getProperty("com.alrero.backup.license.host", "localhost");
		return (secure ? "https://" : "http://") + host;
	}

	/**
	 * The backup sets counted against the licence: all that have an id.
	 */
	public static Collection<BackupSet> filterBackupSets(Collection<BackupSet> backupSets)
	{
		ArrayList<BackupSet> list = new ArrayList<BackupSet>();
		if (backupSets == null)
			return list;
		for (BackupSet bs : backupSets)
		{
			if (bs != null && bs.getID() != null)
				list.add(bs);
		}
		return list;
	}
}
