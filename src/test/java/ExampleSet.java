import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupState;
import com.alrero.backup.EventAdapter;
import com.alrero.backup.EventDispatcher;
import com.alrero.backup.PlatformFlags;
import com.alrero.backup.ReportSupport;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backupsets.JBackupSetDetailsPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBackupSetsSectionPanel;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.uicomponent.JAddNewBSetList;
import com.ixdaria.AlreRo.uicomponent.JMenuSectionBasePanel;
import com.ixdaria.AlreRo.uicomponent.explorer.RestoreFileNode2;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.HostKeyNotTrustedException;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.uicomponent.JIxdariaBasicComponent;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.SftpDestination;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.JList;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Assert;
import org.junit.rules.TemporaryFolder;

/**
 * The file backup set of the job tests, as example/settings-home holds it: ID 1, "Example", one source folder,
 * AES-256 CBC with the key example-key; each test adds its destinations. With it, the steps the job tests share:
 * the application home, a backup by RunBackupSet, a restore as the Restore screen starts it, the index at the
 * destination, the in-JVM SFTP server, and the walk through the Swing screens.
 */
final class ExampleSet {
	/** The product name of config.ini for the Lite edition, which on Linux has no licence check (LiteEdition). */
	static final String LITE_EDITION = "cbl";

	/** The product name of config.ini for the Pro edition, which asks the licence server (its stand-in refuses). */
	static final String PRO_EDITION = "cbp";

	private ExampleSet() {
	}

	static BackupSet newSet(String workingDir, String source) {
		BackupSet set = new BackupSet();
		set.setID("1");
		set.setName("Example");
		set.setWorkingDir(workingDir);
		set.addSelectedSource(source);
		set.getEncryptionSettings().setAlgorithm("AES");
		set.getEncryptionSettings().setMode("CBC");
		set.getEncryptionSettings().setKey("example-key");
		set.getEncryptionSettings().setKeyLength(256);
		return set;
	}

	/**
	 * Saves a profile of that one set to SETTING_HOME/config/settings.sys.
	 */
	static UserProfile save(File settings, BackupSet set) throws Exception {
		UserProfile profile = new UserProfile(null, new File(settings, "config/settings.sys"));
		profile.setLanguage("en");
		profile.getBackupSets().add(com.ixdaria.obc.core.profile.BackupSet.getInstance(null, set));
		profile.save();
		return profile;
	}

	/**
	 * Makes the folder an application home whose config.ini names the product (LITE_EDITION or PRO_EDITION).
	 */
	static File newAppHome(File folder, String productName) throws Exception {
		Files.writeString(new File(folder, "config.ini").toPath(), "app.system.product.name=" + productName + "\n");
		return folder;
	}

	/** A step of a test that may throw, such as a program run. */
	interface TestStep {
		void run() throws Exception;
	}

	/**
	 * Runs the step with System.out caught, and gives what it printed.
	 */
	static String captureSystemOut(TestStep step) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			step.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/**
	 * Backs up the set Example (backup type FILE) through RunBackupSet, and gives what it printed.
	 */
	static String runBackup(File appHome, File settingHome) throws Exception {
		return runBackup(appHome, settingHome, "Example", "FILE");
	}

	/**
	 * Backs up the named set through RunBackupSet, as its command line does, and gives what it printed.
	 */
	static String runBackup(File appHome, File settingHome, String backupSetName, String backupType) throws Exception {
		return captureSystemOut(() -> new RunBackupSet().runBackup(appHome.getPath(), settingHome.getPath(), backupSetName, backupType));
	}

	/**
	 * Writes the file anew with a later modification time, then waits a second, as job names have one-second steps.
	 */
	static void changeFileForTheNextJob(File file, String text, long laterMillis) throws Exception {
		Files.writeString(file.toPath(), text);
		file.setLastModified(file.lastModified() + laterMillis);
		Thread.sleep(1000);
	}

	/**
	 * Ticks every top-level entry that the restore explorer lists.
	 */
	static void selectEveryTopLevelEntry(RestoreSet rset) throws Exception {
		for (RestoreFile file : RestoreFileNode2.listRestoreFiles(rset, "", "")) {
			rset.doUserSelect(file);
		}
	}

	/**
	 * Restores every top-level entry of the set from the destination to target, as of the backup job (null: the
	 * latest files).
	 */
	static BackupState restoreEveryTopLevelEntry(com.ixdaria.obc.core.profile.BackupSet bset, String destinationId, String backupJob, File target) throws Exception {
		RestoreOption option = new RestoreOption(bset);
		option.setDestination(destinationId);
		try {
			if (backupJob != null) {
				option.getRestoreSet().setBackupJob(backupJob);
			}
			return restoreEveryTopLevelEntry(option, target);
		} finally {
			option.release();
		}
	}

	/**
	 * Restores every top-level entry of the option's restore set to target (the alternate location), with the
	 * location step's defaults off Windows; the caller releases the option.
	 */
	static BackupState restoreEveryTopLevelEntry(RestoreOption option, File target) throws Exception {
		RestoreSet rset = option.getRestoreSet();
		selectEveryTopLevelEntry(rset);
		option.setType(FileSourceType.ALTERNATE);
		option.getRestoreType().setName(target.getPath());
		// the location step's "restore file permissions", always on off Windows
		rset.setRestorePermission(PlatformFlags.ALWAYS_RESTORE_PERMISSIONS);
		ControllerOptions options = new ControllerOptions(false, false, false, false);
		option.setProfile(options);
		AppResources.beforeRestore(option.getBackupSet());
		return startRestoreAndWaitForItsEnd(option, options);
	}

	/**
	 * Starts the restore job of the option as the Restore screen does (BackupSetActions.startRestore2), and gives the
	 * state of its status event once the job ends.
	 */
	static BackupState startRestoreAndWaitForItsEnd(RestoreOption option, ControllerOptions options) throws Exception {
		final BackupState[] end = new BackupState[1];
		final CountDownLatch done = new CountDownLatch(1);
		EventDispatcher events = new EventDispatcher();
		events.addListener(new EventAdapter() {
			public void onStatus(FiredEvent event) {
				end[0] = (BackupState) event.getData();
				done.countDown();
			}
		});
		BackupSetActions.startRestore2(option.getRestoreSet(), option.getRestoreType(), events, option.getRestoreProfile(), options, null);
		done.await();
		return end[0];
	}

	/**
	 * "inJob:name@backupJob" of every file entry of the index at destination 1 (inJob is Current for the current
	 * versions); the local copy of the index is dropped first.
	 */
	static TreeSet<String> indexedFilesAtDestination(ProjectInfo pi, com.ixdaria.obc.core.profile.BackupSet bs) {
		AbstractDestination d = bs.getDestinationSettings().findDestinationById("1");
		FileUtil.delete(new File(pi.getWorkingDir(bs, d)));
		CloudFileIndex index = ReportSupport.getRemoteBDB(pi, bs, d, new CloudEventSource());
		TreeSet<String> files = new TreeSet<String>();
		try {
			BackupFileIterator it = index.getCloudDb().getAllFiles();
			while (it.hasNext()) {
				BackupFile f = it.nextFile();
				if (!f.isDir()) {
					files.add(f.getInBackupJob() + ":" + f.getName() + "@" + f.getBackupJob());
				}
			}
		} finally {
			index.shutdown(false);
		}
		return files;
	}

	/**
	 * An SFTP server (Apache MINA SSHD) on 127.0.0.1 at a free port, for the user alice with the password secret,
	 * serving a folder of tmp.
	 */
	static SshServer startSftpServer(TemporaryFolder tmp) throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey.ser").toPath()));
		server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(tmp.newFolder("sftphome").toPath()));
		server.start();
		return server;
	}

	/**
	 * The settings of an SFTP destination on the server (folder backup) with the host key the program learns from
	 * the refusal of a server it does not trust yet.
	 */
	static CloudAccessInfo sftpAccessWithLearnedHostKey(SshServer server, File workingFolder) throws Exception {
		CloudAccessInfo unknown = new CloudAccessInfo("127.0.0.1", server.getPort(), "alice", "secret", "", "backup", null);
		try {
			CloudManager.create(new SftpDestination("2", "SFTP", unknown, false).createAccessInfo(null, null), workingFolder, new CloudEventSource(), null).shutdown2();
			Assert.fail("unknown host key trusted");
		} catch (HostKeyNotTrustedException e) {
			return new CloudAccessInfo("127.0.0.1", server.getPort(), "alice", "secret", e.getKey(), "backup", null);
		}
		return null;
	}

	/**
	 * The main window as the screens see it, adding to shown every panel they hand it, newest last.
	 */
	static ComponentController windowRecordingShownPanels(List<Component> shown) {
		return (ComponentController) java.lang.reflect.Proxy.newProxyInstance(ExampleSet.class.getClassLoader(),
				new Class[] { ComponentController.class }, (proxy, method, args) -> {
					if (args != null && args[0] instanceof Component) {
						shown.add((Component) args[0]);
					}
					return null;
				});
	}

	/** The newest of the shown panels that holds a component of the type. */
	static Component newestShownPanelHolding(List<Component> shown, Class<?> type) {
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (!findAllComponents(shown.get(i), type).isEmpty()) {
				return shown.get(i);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** The screens' text of the message key. */
	static String uiText(String key) {
		return UIResources.resources.getMessage(key);
	}

	/** The item of a section's menu whose text is that of the message key. */
	static JMenuSectionBasePanel.MenuItem menuItem(Container section, String key) {
		return findComponent(section, JMenuSectionBasePanel.MenuItem.class, c -> uiText(key).equals(c.getText()));
	}

	/**
	 * A click as the mouse makes it (a button's press, or the screen's own mouse listeners: press,
	 * release, click), then the wait for the threads that the screen starts on it.
	 */
	static void click(Component c) throws InterruptedException {
		click(c, true);
	}

	/**
	 * The click, whose wait leaves out daemon threads unless waitForDaemonThreadsToo (a test's own servers
	 * run on daemon threads that never end).
	 */
	static void click(Component c, boolean waitForDaemonThreadsToo) throws InterruptedException {
		Component target = c instanceof JIxdariaBasicComponent ? ((JIxdariaBasicComponent) c).getComponent() : c;
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		MouseEvent e = new MouseEvent(target, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.BUTTON1);
		if (target instanceof AbstractButton) {
			((AbstractButton) target).doClick();
		}
		for (java.awt.event.MouseListener l : target.getMouseListeners()) {
			if (!(target instanceof AbstractButton) && !l.getClass().getName().startsWith("javax.swing.")) {
				l.mousePressed(e);
				l.mouseReleased(e);
				l.mouseClicked(e);
			}
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-") && (waitForDaemonThreadsToo || !t.isDaemon())) {
				t.join();
			}
		}
	}

	/** The first component of the type under root (root included) that passes the test. */
	static <T extends Component> T findComponent(Component root, Class<T> type, Predicate<T> test) {
		for (T c : findAllComponents(root, type)) {
			if (test.test(c)) {
				return c;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + root.getClass().getName());
	}

	/** Every component of the type under root (root included), parents before children. */
	@SuppressWarnings("unchecked")
	static <T> List<T> findAllComponents(Component root, Class<T> type) {
		List<Component> all = new ArrayList<Component>(List.of(root));
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < all.size(); i++) {
			if (type.isInstance(all.get(i))) {
				found.add((T) all.get(i));
			}
			if (all.get(i) instanceof Container) {
				all.addAll(List.of(((Container) all.get(i)).getComponents()));
			}
		}
		return found;
	}

	/**
	 * Opens the Backup Sets section of the profile (the main window recording shown panels) and the page of its
	 * first set as a click on the list opens it, and gives that page.
	 */
	static JBackupSetDetailsPanel openFirstSetPage(File appHome, File settingHome, List<Component> shown) throws Exception {
		ProjectHolder.setProjectInfo(new ProjectInfo(appHome.getPath(), settingHome.getPath(), true, true));
		JBackupSetsSectionPanel section = new JBackupSetsSectionPanel(windowRecordingShownPanels(shown));
		section.reload();
		JList list = findComponent(findComponent(section, JAddNewBSetList.class, c -> true), JList.class, c -> true);
		list.setSelectedIndex(0);
		click(list);
		return (JBackupSetDetailsPanel) newestShownPanelHolding(shown, JBackupSetDetailsPanel.class);
	}

	/**
	 * An HTTP proxy on 127.0.0.1 at a free port, which adds the target of each request to requests (host:port of a
	 * CONNECT, else the URL): CONNECT is tunnelled to that port of this machine only (502 Bad Gateway where nothing
	 * listens there), any other request is answered 400 Bad Request, as a proxy answers the program's test request.
	 * Closing the socket stops it.
	 */
	static java.net.ServerSocket startConnectProxy(List<String> requests) throws Exception {
		java.net.ServerSocket proxy = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				java.net.Socket client = proxy.accept();
				daemon(() -> tunnel(client, requests));
			}
		});
		return proxy;
	}

	private static void tunnel(java.net.Socket client, List<String> requests) throws Exception {
		java.io.InputStream in = client.getInputStream();
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0) {
				client.close();
				return;
			}
			head.append((char) c);
		}
		String[] request = head.toString().split(" ");
		java.io.OutputStream out = client.getOutputStream();
		java.net.Socket server = null;
		requests.add(request[1]);
		if ("CONNECT".equals(request[0])) {
			try {
				server = new java.net.Socket("127.0.0.1", Integer.parseInt(request[1].substring(request[1].lastIndexOf(':') + 1)));
			} catch (java.io.IOException e) {
				// nothing listens there
			}
		}
		if (server == null) {
			out.write(("HTTP/1.1 " + ("CONNECT".equals(request[0]) ? "502 Bad Gateway" : "400 Bad Request") + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
			client.close();
			return;
		}
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
		out.flush();
		java.net.Socket target = server;
		daemon(() -> target.getInputStream().transferTo(out));
		in.transferTo(server.getOutputStream());
	}

	/** Runs the step in a daemon thread; its end by a closed connection or server socket is no failure. */
	private static void daemon(TestStep step) {
		Thread t = new Thread(() -> {
			try {
				step.run();
			} catch (Exception e) {
				// the connection or the server socket closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The main window's layer methods over the pane. Headless AWT makes no frame, so the window is
	 * made without its constructor (which builds the frame and its main panel).
	 */
	static JMainFrame mainWindowOver(JLayeredPane pane) throws Exception {
		JMainFrame window = (JMainFrame) sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(JMainFrame.class, Object.class.getDeclaredConstructor()).newInstance();
		java.lang.reflect.Field layeredPane = JMainFrame.class.getDeclaredField("layeredPane");
		layeredPane.setAccessible(true);
		layeredPane.set(window, pane);
		SwingUtilities.invokeAndWait(() -> { });
		return window;
	}

	/** The shown button whose text is that of the message key. */
	static JIxdariaBorderButton button(Component root, String key) {
		return findComponent(root, JIxdariaBorderButton.class, c -> c.isVisible() && uiText(key).equals(c.getButtonText()));
	}
}
