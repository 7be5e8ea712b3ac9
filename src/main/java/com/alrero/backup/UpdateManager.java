package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class UpdateManager {

	private static final String backupSetPath =
		new StringBuffer("ipc").append(File.separator).append("BackupSet").toString();

	/**
	 * Proxy server connection detail, used for retrieving updates.
	 */
	private ProxySettings proxySettings;

	/**
	 * Receives the update log for the UI.
	 */
	private ReportScheduler taskMonitor;

	/**
	 * Dispatches update events to the registered listeners.
	 */
	private EventLogger eventManager;

	/**
	 * @see EventLogger
	 */
	private LogEventWriter updateListener;

	/**
	 * Running version, sent with the update index request.
	 */
	private String version;

	/**
	 * Holds the first IP address of the local host.
	 */
	private String localAddress;

	/**
	 * Information of installation agent and current installation.
	 */
	private AutoUpdateConfig config;

	/**
	 * The latest applicable update found in the update index.
	 */
	private AutoUpdate latestUpdate;

	/**
	 * The update index containing the latest update, saved before installation.
	 */
	private LiveUpdateIndex updateIndex;

	/**
	 * File listing the base folders to check for running backups.
	 */
	private File runningBackupFile;

	/**
	 * The home folder of Auto Update.
	 */
	private File auaFolder;

	private File commonAppFolder;

	/**
	 * Canonical path of the common application folder.
	 */
	private String commonAppPath;

	private static ObcRes resource = ProjectInfo.getResource();

	/**
	 * Initialize the UpdateManager instance.
	 *
	 * @param proxySettings
	 * 			Proxy used for connection to the update server
	 * @param taskMonitor
	 * 			The handler that receive the update log for UI
	 * @param version
	 *			Running version
	 * @param appFolder
	 * 			The installation folder
	 * @param runningBackupFile
	 *			Used to verify the running backup exists before proceed updating
	 * @throws LicenseException
	 * 			If the update manager cannot be created
	 */
	public UpdateManager(ProxySettings proxySettings, ReportScheduler taskMonitor , String version, File appFolder, File runningBackupFile) throws LicenseException {
		this.proxySettings = proxySettings;
		this.taskMonitor = taskMonitor;

		eventManager = new EventLogger ();
		updateListener = new LogEventWriter(this.taskMonitor, "Software Update");
		eventManager.addListener(updateListener);

		this.version = version;
		localAddress = getLocalIpAddress();
		config = new AutoUpdateConfig();

		// If runningBackupFile not exists
		// 	=> still can continue the update because no backup is running
		this.runningBackupFile = runningBackupFile;
		this.auaFolder = new File(appFolder, "aua");

		commonAppFolder = ProjectInfo.getCommonAppFolder(appFolder);

		try {
			File configFile = new File(auaFolder, "config.xml");
			String configFilePath = configFile.getCanonicalPath();

			// Load the existing config if present.
			if (configFile.exists()) {
				config.loadConfig(configFilePath);
			}

			config.setProductDetail(new ProductInfo(ProjectInfo.getConstant().getProductName()));

			config.setServerUrl("1.9.2.22");

			LiveUpdateSettings settings = config.getAgentDetail();

			if(settings == null) {

				settings = new LiveUpdateSettings();
				config.setAgentDetail(settings);
			}

			FileUtil.checkFile(configFile);

			settings.setHomeDir(appFolder.getPath());
			settings.setWorkDir("aua");

			config.setNetworkDetail(new ServerConfig(PlatformFlags.getLocalAddress()));

			commonAppPath = commonAppFolder.getCanonicalPath();

		} catch(Exception e) {
			// Error occur when initialize UpdateManager instance,
			// take the whole upgrade instance as failure.
			commonAppPath = "";
			eventManager.fireInfoEvent("UpdateManager " + resource.getMessage("AUA_CREATE_UPT_MGR_FAILED", e.getMessage()));
			throw new LicenseException(resource.getMessage("AUA_CREATE_UPT_MGR_FAILED", e.getMessage()));
		}
	}

	public final void addListener(EventListener listener) {
		eventManager.addListener(listener);
	}

	public final void removeListener(EventListener listener) {
		eventManager.removeListener(listener);
	}

	public final String getVersion() {
		return version;
	}

	private void finishUpdate() {

		taskMonitor.runTasks("Software Update");
	}

	/**
	 * Check Auto Update folder is writable.
	 * @param isCPLogin: boolean
	 * @return boolean
	 */
	public final boolean checkPermission(boolean isCPLogin){
		if(PlatformFlags.isWindows){
			try {
				File file = new File(auaFolder, "temp.txt");
				OutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					fos.write("temp.txt".getBytes());
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
				return file.delete();
			} catch (Exception e) {
				String errMsg = resource.getMessage("AUA_FAIL_TO_ACCESS_AUA_HOME_FOLDER_MSG", auaFolder.getAbsolutePath());
				eventManager.dispatchError("UpdateManager.hasPermissionToUpgrade", errMsg);
				return false;
			}
		}
		return true;
	}

	/**
	 * Check for update and return the latest update
	 * or null if there is no new update available.
	 *
	 * @param language
	 * 			Used in naming index file.
	 *
	 * @return Latest update or null if there is no new update available.
	 *
	 * @throws IOException
	 * 			If the update index cannot be downloaded or read.
	 */
	public final LicenseState2 checkUpdate(String language) throws IOException {

		try {
			eventManager.dispatchInfo("UpdateManager.checkUpdate", resource.getMessage("AUA_DOWNLOAD_XML", config.getAgentDetail().getFileName()));

			// download latest xml index from server to byte[]
			byte[] bb = downloadIndex(language);
			// get latest update info according to xml index byte[]
			LicenseState2 lu = parseLatestUpdate(bb);

			return lu;

		} finally {
			finishUpdate();
		}
	}

	/**
	 * Download xml index file from update server to byte[].
	 * @param language
	 * @return byte[]
	 * @throws IOException
	 */
	private byte[] downloadIndex(String language) throws IOException {
		InputStream indexStream = null;
		try {
			indexStream = openIndexStream(language, version, localAddress);

			// copy stream into byte array
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			int b= indexStream.read();
			while(b!=-1){
				bos.write(b);
				b=indexStream.read();
			}
			return bos.toByteArray();

		} catch(Exception e) {
			// Failed to download the index file.
			eventManager.dispatchError("UpdateManager.checkUpdate", resource.getMessage("AUA_UNABLE_CHECK_UPDATE", e.getMessage()));

			throw e;
		} finally {
			if(indexStream != null) {
				indexStream.close();
			}
		}
	}

	/**
	 * Get the latest update information as LicenseState2 object according to
	 * xml index byte[].
	 * @param bb
	 * @return LicenseState2 object or null if no update 
	 * @throws IOException
	 */
	private LicenseState2 parseLatestUpdate ( byte[] bb) throws IOException {
		LicenseState2 lu = null;
		InputStream is = null;

		try {
			is = new ByteArrayInputStream(bb);

			boolean hasUpdate = loadUpdateIndex(is);
			// check if there is new update available for this agent.
			if(hasUpdate) {
				eventManager.dispatchInfo("UpdateManager.checkUpdate", resource.getMessage("AUA_LATEST_VERSION_AVAILABLE", latestUpdate.getResolved(true)));
				// build the latest update information for the caller
				lu = new LicenseState2(latestUpdate.getResolved(true), latestUpdate.getSize(), latestUpdate.getSummary(),
						latestUpdate.getFeatures());
			}

		} finally {
			if(is != null) {
				is.close();
			}
		}

		return lu;
	}

	/**
	 * Open input stream for xml index file from update server.
	 * @param language
	 * @param version
	 * @param local
	 * @return InputStream
	 * @throws IOException
	 */
	private InputStream openIndexStream(String language, String version, String local) throws IOException {
		int prefixIndex = 17;
		int surfixIndex = 4;

		InputStream indexStream;
		String remoteFile = new StringBuffer()
			.append("/update/index.xml")
			.append("?n=")
			.append(BackupSetActions.urlEncode(version))
			.append("&id").append("=")
			.append(BackupSetActions.urlEncode(StringUtil.encode(local)))
			.toString();

		if(language != null && language.length() > 0 && !"en".equals(language)) {
			String ext = remoteFile.substring(prefixIndex - surfixIndex);
			remoteFile = new StringBuffer().append(remoteFile.substring(0, prefixIndex - surfixIndex))
				.append("_").append(language).append(ext).toString();
		}

		try {
			indexStream  = PinnedHttpClient.openStream(this.proxySettings, ProjectInfo.getWebConstant().getCdnDomain(), "80", remoteFile);
		} catch(RedirectException re) {
			ServerAddress addr = parseServerAddress(re.getLocation());

			try {
				indexStream = PinnedHttpClient.openStream(this.proxySettings, addr.getHost(), addr.getPort(), remoteFile);

			} catch (IOException e) {

				if (DebugFlags.updateDebug) {
					e.printStackTrace();
				}

				String errMsg = resource.getMessage("AUA_DOWNLOAD_XML_FAILED");
				throw new IOException(errMsg, e);
			}

		} catch (IOException e) {
			if (DebugFlags.updateDebug) {
				e.printStackTrace();
			}

			String errMsg = resource.getMessage("AUA_DOWNLOAD_XML_FAILED");
			throw new IOException(errMsg, e);
		}

		return indexStream;
	}

	private static String getLocalIpAddress() {
		String address = "";

		try {
			Inet4Address.getLocalHost();
			//to get local machine ip
			String hostname = Inet4Address.getLocalHost().getHostName();
			InetAddress addrs[] = InetAddress.getAllByName(hostname);
			// find out the first available ip address
			if(addrs.length > 0) {
				address = addrs[0].getHostAddress();
			}

		} catch(Exception e) {
			address = "";
			e.printStackTrace();
		}

		return address;
	}

	/**
	 * Download patch update file from update server.
	 * @throws IOException
	 */
	public final void downloadPatch() throws IOException {
		InputStream src = null;
		OutputStream dest = null;

		final String methodName = "UpdateManager.downloadFile";

		// total file size
		long totalSize;
		try {
			totalSize = Long.parseLong(latestUpdate.getSize());
		} catch(NumberFormatException e) {
			throw new RuntimeException("[UpdateManager.downloadFile] Invalid file size");
		}

		// destination file path
		String urlPath = latestUpdate.getPatch().getUrls()[0];
		int index;
		String filename = urlPath;
		if((index = urlPath.lastIndexOf("/")) >= 0) {
			filename = urlPath.substring(index + 1);
		}

		// init other params
		byte[] buf = new byte[8 * 1024];
		int bytesRead = 0;
		long bytesReadTotal = 0;

		// download from url
		File workDir = config.getAgentDetail().getWorkDir();
		File destFile = new File(workDir, filename);
		String destPath = destFile.getPath();

		eventManager.dispatchInfo(methodName, resource.getMessage("AUA_DOWNLOAD_PATCH", filename));

		try {
			try {
				src = new BufferedInputStream(PinnedHttpClient.openStream(this.proxySettings, ProjectInfo.getWebConstant().getCdnDomain(), "80", urlPath), 8192);
			} catch(RedirectException re) {
				ServerAddress addr = parseServerAddress(re.getLocation());

				src = new BufferedInputStream(PinnedHttpClient.openStream(this.proxySettings, addr.getHost(), addr.getPort(), urlPath), 8192);
			}

			dest = new FileOutputStream(new File(destPath));

			while((bytesRead = src.read(buf)) > 0) {
				dest.write(buf, 0, bytesRead);
				bytesReadTotal += bytesRead;
				// Percentage report
				String msg = new StringBuffer()
					.append(resource.getMessage("AUA_DOWNLOAD_PATCH", filename)).append(" (")
					.append(Long.toString((bytesReadTotal * 100) / totalSize)).append("%)")
					.toString();
				eventManager.dispatchProgress(msg);
			}
		} catch(IOException e) {
			String errorMsg = resource.getMessage("AUA_DOWNLOAD_PATCH_FAILED", filename, e.getMessage());
			eventManager.dispatchInfo(methodName, errorMsg);
			throw new IOException(errorMsg, e);
		} finally {
			finishUpdate();

			if(src != null) {
				src.close();
			}

			if(dest != null) {
				dest.close();
			}
		}
	}

	/**
	 * Pass the latest update information to AU Agent and start it.
	 * @param restartCmd
	 */
	public final void startInstall(String restartCmd) {
		Runnable inst = new UpdateStarter(this, restartCmd);
		Thread t = new Thread(inst);
		t.start();

		// sleep 100 ms after starting the installer thread.
		try {

			Thread.sleep(100);

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialize update index object using input stream.
	 * @param is = InputStream
	 * @return boolean
	 */
	private boolean loadUpdateIndex(InputStream is) {
		latestUpdate = null;
		updateIndex = null;

		LiveUpdateIndex index = new LiveUpdateIndex();
		index.load(is);

		ArrayList<AutoUpdate> updates = index.getAutoUpdates();
		if (updates != null && updates.size() > 0) {
			String productName = config.getProductDetail().getName();
			String curVersionStr = config.getServerUrl();
			String serverHost = config.getNetworkDetail().getServerHost();
			VersionId curVersion = new VersionId(curVersionStr);

			for (AutoUpdate update : updates) {
				//检查这个更新是否是为当前产品线准备的。
				if (!update.isApplicable(productName, curVersionStr, serverHost, null, null)) {
					continue;
				}

				//检查是否有补丁
				VersionId av = new VersionId(update.getResolved(true));
				if (av.differsFrom(curVersion)) {
					latestUpdate = update;
					updateIndex = index;
					break;
				}
			}

		}

		return latestUpdate != null;
	}

	/**
	 * Check if a backup is running by looking for recently touched "running"
	 * files in the backup set folders.
	 */
	public final boolean isBackupRunning() {
		// error detail
		String detail;

		// Read the backup set folder list from the log
		HashMap<String, String> baseFolders;
		try {
			baseFolders = readFileLines(runningBackupFile);

		} catch(IOException e) {

			// debug info
			detail = resource.getMessage("AUA_READ_FILE_FAILED", runningBackupFile.getPath(), e.getMessage());
			eventManager.dispatchError("UpdateManager.isBackupRunning", detail);

			// cannot determine update is allowed or not, just return false
			return false;
		}

		try {
			// list the running file's last modified timestamp,
			long currentTime = System.currentTimeMillis();
			long tenMins = 10 * 60 * 1000;
			File backupSetFolder;
			File[] backupSetFolders;
			Iterator<Map.Entry<String, String>> iter = baseFolders.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String baseFolder = entry.getValue();
				backupSetFolder = new File(new StringBuffer().append(baseFolder).
						append(File.separator).append(backupSetPath).toString());

				if(!backupSetFolder.exists()) {
					continue;
				}

				backupSetFolders = backupSetFolder.listFiles();
				for(int i = 0; i < backupSetFolders.length; i++) {
					File setFolder = backupSetFolders[i];
					File ream = new File(setFolder, "running");
					if(!ream.exists()) {
						continue;
					}

					// running is exists, check if timestamp within 10 minutes.
					long lastModifiedTimestamp = ream.lastModified();
					if(currentTime <= (lastModifiedTimestamp + tenMins)) {
						return true;

					} else {
						// running file is outdated, delete it
						try {
							ream.delete();

						} catch(SecurityException e) {
							// ignore to delete the outdated running file
						}
					}
				}
			}

		} catch(Exception e) {
			// debug info
			detail = resource.getMessage("AUA_READ_BACKUP_STATUS_FAILED", e.getMessage());
			eventManager.dispatchError("UpdateManager.isBackupRunning", detail);

			// cannot determine update is allowed or not, just return false
			return false;
		}

		return false;
	}

	private static HashMap<String, String> readFileLines(File f) throws IOException {
		String line;
		HashMap<String, String> entries = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new FileReader(f));

		try {
			while((line = reader.readLine()) != null) {
				entries.put(line, line);
			}

		} finally {
			reader.close();
		}

		return entries;
	}

	/**
	 * Return the server address for re-connection.
	 * @param location
	 * @return ServerAddress
	 */
	private static ServerAddress parseServerAddress(String location){
		// parse the host name
		int protocolSep = location.indexOf("://");
		int hostStart = protocolSep + 3;
		int hostEnd = location.indexOf("/", hostStart);
		String serverAddr = (hostStart >= 0) ? location.substring(hostStart, hostEnd) : location.substring(hostEnd);

		String prot = location.substring(0, protocolSep);
		String defaultPort = "https";

		if(prot.equalsIgnoreCase("http")) {
			defaultPort = "80";
		} else {
			defaultPort = "443";
		}

		String server = serverAddr;
		String port = defaultPort;

		int portIdx = serverAddr.indexOf(":");
		if(portIdx > 0) {
			port = serverAddr.substring(portIdx + 1);
			server = serverAddr.substring(0, portIdx);
		}

		return new ServerAddress(server, port);
	}

	AutoUpdateConfig getConfig() {
		return config;
	}

	LiveUpdateIndex getUpdateIndex() {
		return updateIndex;
	}

	/**
	 * Create logger.properties in the common application folder if missing,
	 * replacing relative log file paths with the common application path.
	 */
	void fixLoggerProperties() {
		File loggerProperties = new File(commonAppPath, "logger.properties");
		if (!loggerProperties.exists()) {
			File srcLoggerProperties = new File(auaFolder, "logger.properties");
			File tempLoggerProperties = new File(auaFolder, "logger.properties.tmp");
			String appPath;
			try {
				appPath = commonAppFolder
						.getCanonicalPath()
						.replace(new StringBuffer().append(File.separatorChar).toString(), "${file.separator}");
			} catch (IOException e) {
				eventManager.fireErrorEvent(e.getMessage());
				return;
			}

			BufferedReader br = null;
			ArrayList<String> buffer = new ArrayList<String>();
			FileWriter fw = null;
			BufferedWriter bw = null;
			try {
				br = new BufferedReader(new FileReader(srcLoggerProperties));
				String line = "";
				while (line != null && (line = br.readLine()) != null) {
					int index = 0;
					if ((index = line.indexOf(".File=")) > 0) {
						String filepath = line.substring(index + ".File=".length());
						if (filepath.startsWith(".")) {
							line = line.substring(0, index + ".File=".length())
									+ appPath
									+ line.substring(index + ".File=".length() + 1);

							if (bw == null) {
								// replace with new file, copy existing data from buffer
								fw = new FileWriter(tempLoggerProperties);
								bw = new BufferedWriter(fw);

								for (int i = 0; i < buffer.size(); i++) {
									bw.write(buffer.get(i));
									bw.newLine();
								}
								buffer.clear();
							}
							bw.write(line);
							bw.newLine();
						}
						else {
							return;
						}
					}
					else {
						if (bw != null) {
							bw.write(line);
							bw.newLine();
						}
						else {
							buffer.add(line);
						}
					}
				}
			}
			catch (IOException e) {
				eventManager.fireErrorEvent(e.getMessage());
				tempLoggerProperties.delete();
				return;
			}
			finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						eventManager.fireErrorEvent(e.getMessage());
					}
				}
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
						eventManager.fireErrorEvent(e.getMessage());
					}
				}
			}
			if (!tempLoggerProperties.renameTo(loggerProperties)) {
				tempLoggerProperties.delete();
			}
		}
	}

	AutoUpdate getLatestUpdate() {
		return latestUpdate;
	}

	static ObcRes getResource() {
		return resource;
	}

	EventLogger getEventManager() {
		return eventManager;
	}

	String getCommonAppPath() {
		return commonAppPath;
	}
}
