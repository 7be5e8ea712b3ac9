import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.settings.JChangePasswordSettingPanel;
import com.ixdaria.AlreRo.ui.settings.JPasswordLockSettingPanel;
import com.ixdaria.AlreRo.ui.settings.JProxySettingPanel;
import com.ixdaria.AlreRo.ui.settings.JSettingsSectionPanel;
import com.ixdaria.AlreRo.ui.settings.JSoftwareUpdateSettingPanel;
import com.ixdaria.AlreRo.uicomponent.JMenuSectionBasePanel;
import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.HostKeyNotTrustedException;
import com.ixdaria.afc.uicomponent.JIxdariaBasicComponent;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.SftpDestination;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Settings section as a Pro user changes it on Linux (the proxy page pointed at an HTTP proxy
 * on 127.0.0.1, software update notification off, a password lock set, Save), read back from
 * settings.sys by a new ProjectInfo, and the next backup to an SFTP destination that uses the
 * proxy (RunBackupSet, Lite home) connecting through that proxy.
 */
public class SettingsSectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Every panel the screens hand to the main window, newest last. */
	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();

	/** The CONNECT requests the proxy was asked for. */
	private final List<String> tunnels = new java.util.concurrent.CopyOnWriteArrayList<String>();

	private SshServer sftp;
	private ServerSocket proxy;

	@Before
	public void startServers() throws Exception {
		sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		sftp.setPort(0);
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey.ser").toPath()));
		sftp.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
		sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(tmp.newFolder("sftphome").toPath()));
		sftp.start();
		proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				Socket client = proxy.accept();
				daemon(() -> serve(client));
			}
		});
	}

	@After
	public void stopServers() throws Exception {
		proxy.close();
		sftp.stop(true);
	}

	/**
	 * A small HTTP proxy: CONNECT host:port is tunnelled (to this machine only), any other request
	 * is answered 400 Bad Request, as a proxy answers the program's test request.
	 */
	private void serve(Socket client) throws Exception {
		InputStream in = client.getInputStream();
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
		OutputStream out = client.getOutputStream();
		if (!"CONNECT".equals(request[0])) {
			out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
			client.close();
			return;
		}
		tunnels.add(request[1]);
		Socket server = new Socket("127.0.0.1", Integer.parseInt(request[1].substring(request[1].lastIndexOf(':') + 1)));
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
		out.flush();
		daemon(() -> server.getInputStream().transferTo(out));
		in.transferTo(server.getOutputStream());
	}

	private interface Job {
		void run() throws Exception;
	}

	private static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// the connection or the server socket closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** The SFTP destination's settings with the host key the program learns when it first refuses it. */
	private CloudAccessInfo sftpAccess() throws Exception {
		CloudAccessInfo unknown = new CloudAccessInfo("127.0.0.1", sftp.getPort(), "alice", "secret", "", "backup", null);
		try {
			CloudManager.create(new SftpDestination("2", "SFTP", unknown, false).createAccessInfo(null, null), tmp.newFolder(), new CloudEventSource(), null).shutdown2();
			fail("unknown host key trusted");
		} catch (HostKeyNotTrustedException e) {
			return new CloudAccessInfo("127.0.0.1", sftp.getPort(), "alice", "secret", e.getKey(), "backup", null);
		}
		return null;
	}

	@Test(timeout = 120000)
	public void savedSettingsAreReloadedAndTheBackupGoesThroughTheProxy() throws Exception {
		File pro = tmp.newFolder("pro");
		Files.writeString(new File(pro, "config.ini").toPath(), "app.system.product.name=cbp\n");
		File lite = tmp.newFolder("lite");
		Files.writeString(new File(lite, "config.ini").toPath(), "app.system.product.name=cbl\n");
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "through the proxy\n");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new SftpDestination("2", "SFTP", sftpAccess(), true));
		ExampleSet.save(settings, set);

		ProjectHolder.setProjectInfo(new ProjectInfo(pro.getPath(), settings.getPath(), true, true));
		ComponentController window = (ComponentController) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ComponentController.class }, (p, method, args) -> {
					if (args != null && args[0] instanceof Component) {
						shown.add((Component) args[0]);
					}
					return null;
				});
		JSettingsSectionPanel section = new JSettingsSectionPanel(window, null);
		section.loadSettings();

		// Proxy: the switch, then the IP address and port fields (the first field is the login ID)
		JProxySettingPanel proxyPage = find(section, JProxySettingPanel.class, c -> true);
		click(find(proxyPage, JIxdariaSwitch.class, c -> true));
		List<JIxdariaTextField> fields = findAll(proxyPage, JIxdariaTextField.class);
		fields.get(1).setText("127.0.0.1");
		fields.get(2).setText(String.valueOf(proxy.getLocalPort()));

		// Software update: notification off
		click(menuItem(section, "SETTINGS_TAB_SOFTWARE_UPDATE"));
		click(find(find(section, JSoftwareUpdateSettingPanel.class, c -> true), JIxdariaSwitch.class, c -> true));

		// Password lock: the switch opens the dialog for the new password
		click(menuItem(section, "SETTINGS_TAB_PASSWORD_LOCK"));
		click(find(find(section, JPasswordLockSettingPanel.class, c -> true), JIxdariaSwitch.class, c -> true));
		Component dialog = last(JChangePasswordSettingPanel.class);
		List<JIxdariaPasswordField> passwords = findAll(dialog, JIxdariaPasswordField.class);
		passwords.get(1).setText("lock-pw");
		passwords.get(2).setText("lock-pw");
		click(find(dialog, JIxdariaBorderButton.class, c -> text("OK").equals(c.getButtonText())));

		click(find(section, JIxdariaBorderButton.class, c -> text("SAVE").equals(c.getButtonText())));

		UserProfile saved = new ProjectInfo(lite.getPath(), settings.getPath(), true, true).getProfile();
		assertTrue(saved.getProxySettings().isEnabled());
		assertEquals("127.0.0.1", saved.getProxySettings().getHost());
		assertEquals(String.valueOf(proxy.getLocalPort()), saved.getProxySettings().getPort());
		assertFalse(saved.getSoftwareUpdateSettings().getEnabled());
		assertEquals("lock-pw", saved.getLockPassword());

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			new RunBackupSet().runBackup(lite.getPath(), settings.getPath(), "Example", "FILE");
		} finally {
			System.setOut(old);
		}
		String log = out.toString();
		assertTrue(log, log.contains("Backup completed successfully"));
		assertTrue(tunnels.toString(), tunnels.contains("127.0.0.1:" + sftp.getPort()));
	}

	private static String text(String key) {
		return UIResources.resources.getMessage(key);
	}

	private static JMenuSectionBasePanel.MenuItem menuItem(Container section, String key) {
		return find(section, JMenuSectionBasePanel.MenuItem.class, c -> text(key).equals(c.getText()));
	}

	/**
	 * A click as the mouse makes it (a button's press, or the screen's own mouse listeners: press,
	 * release, click), then the wait for the threads that the screen starts on it.
	 */
	private static void click(Component c) throws InterruptedException {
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
			if (!before.contains(t) && t.getName().startsWith("Thread-") && !t.isDaemon()) {
				t.join();
			}
		}
	}

	/** The newest panel handed to the window that holds a component of the type. */
	private Component last(Class<?> type) {
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (!findAll(shown.get(i), type).isEmpty()) {
				return shown.get(i);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
		for (T c : findAll(root, type)) {
			if (test.test(c)) {
				return c;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + root.getClass().getName());
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> findAll(Component root, Class<T> type) {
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
}
