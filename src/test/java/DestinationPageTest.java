import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.DestinationListItem;
import com.alrero.backup.JobStatus;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.backupsets.JBSetDestinationItemPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBackupSetDetailsPanel;
import com.ixdaria.AlreRo.ui.backupsets.JRequestDropboxAuthorizationCodePanel;
import com.ixdaria.AlreRo.uicomponent.JAddNewDestGroupList;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.afc.cloud.RackspaceLocation;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.OffsiteDestination;
import com.ixdaria.obx.cxp.cloud.OpenStackDestination;
import com.ixdaria.obx.cxp.cloud.RackspaceDestination;

import java.awt.Component;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The destination page (JBSetDestinationItemPanel) as a Pro user fills it in on a set's Destination
 * page in the Backup Sets section: FTP and SFTP destinations on servers on 127.0.0.1, tested before
 * they are saved, backed up to by RunBackupSet (Lite home) and restored; the cloud types, whose
 * services cannot be reached here, tested through the proxy saved in the profile.
 */
public class DestinationPageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Every panel the screens hand to the main window, newest last. */
	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();

	/** The requests the proxy was asked for. */
	private final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();

	private FtpServer ftp;
	private int ftpPort;
	private SshServer sftp;
	private ServerSocket proxy;

	@Before
	public void startServers() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			ftpPort = s.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		BaseUser user = new BaseUser();
		user.setName("alice");
		user.setPassword("secret");
		user.setHomeDirectory(tmp.newFolder("ftphome").getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		sftp = ExampleSet.startSftpServer(tmp);
		proxy = ExampleSet.startConnectProxy(requests);
	}

	@After
	public void stopServers() throws Exception {
		proxy.close();
		sftp.stop(true);
		ftp.stop();
	}

	@Test(timeout = 180000)
	public void ftpAndSftpMadeOnThePageBackUpAndRestoreByteForByte() throws Exception {
		File lite = ExampleSet.newAppHome(tmp.newFolder("lite"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "first\n");
		Files.writeString(new File(source, "b.txt").toPath(), "second\n");
		byte[] c = new byte[300000];
		new java.util.Random(3).nextBytes(c);
		Files.write(new File(source, "c.bin").toPath(), c);
		ExampleSet.save(settings, ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath()));
		JBackupSetDetailsPanel details = openDestinationPage(settings);

		// FTP: a wrong password ends the test before saving in the program's login message
		Component page = addDestination(details, DestinationListItem.typeFTP, "FTP server");
		fill(page, "HOST", "127.0.0.1", "PORT", String.valueOf(ftpPort), "USERNAME", "alice", "PASSWORD", "wrong", "TOP_DIRECTORY", "backup");
		click(ExampleSet.findComponent(page, JIxdariaCheckBox.class, b -> ExampleSet.uiText("TEST_BEFORE_SAVE").equals(b.getText())));
		int since = shown.size();
		Thread ok = clickInItsOwnThread(ExampleSet.button(page, "OK"));
		assertEquals("[CloudException.LoginFailedExpt] Failed to login to cloud service with the credentials provided", answer(waitForShown(since, JMessagePanel.class), "OK"));
		ok.join();
		fill(page, "PASSWORD", "secret");
		click(ExampleSet.button(page, "OK"));

		// SFTP: the fingerprint of the server's unknown host key is asked about; No leaves the
		// destination unsaved, Yes keeps the key, and the test goes on and passes
		page = addDestination(details, DestinationListItem.typeSFTP, "SFTP server");
		fill(page, "HOST", "127.0.0.1", "PORT", String.valueOf(sftp.getPort()), "USERNAME", "alice", "PASSWORD", "secret", "TOP_DIRECTORY", "backup");
		click(ExampleSet.findComponent(page, JIxdariaCheckBox.class, b -> ExampleSet.uiText("TEST_BEFORE_SAVE").equals(b.getText())));
		for (String answer : new String[] { "NO", "YES" }) {
			since = shown.size();
			ok = clickInItsOwnThread(ExampleSet.button(page, "OK"));
			String question = answer(waitForShown(since, JBasicConfirmPanel.class), answer);
			assertTrue(question, question.matches("(?s).*([0-9a-f]{2}:){15}[0-9a-f]{2}.*"));
			ok.join();
		}
		click(ExampleSet.button(details, "SAVE"));

		ProjectInfo info = new ProjectInfo(lite.getPath(), settings.getPath(), true, true);
		List<AbstractDestination> made = info.getProfile().getBackupSetById("1").getDestinationSettings().getDestinations();
		assertEquals(2, made.size());
		String log = ExampleSet.runBackup(lite, settings);
		assertEquals(log, 2, log.split("Backup completed successfully").length - 1);
		ProjectHolder.setProjectInfo(info);
		for (AbstractDestination d : made) {
			File target = tmp.newFolder();
			assertEquals(d.getName(), JobStatus.COMPLETED, ExampleSet.restoreEveryTopLevelEntry(info.getProfile().getBackupSetById("1"), d.getId(), null, target).status);
			File restored = new File(target, source.getPath());
			assertEquals("first\n", Files.readString(new File(restored, "a.txt").toPath()));
			assertEquals("second\n", Files.readString(new File(restored, "b.txt").toPath()));
			assertArrayEquals(c, Files.readAllBytes(new File(restored, "c.bin").toPath()));
		}
	}

	/**
	 * The types whose services cannot be reached from here, each chosen, filled in and set to use the
	 * proxy of the profile (the test's proxy, which reaches this machine only); the page's test goes
	 * through that proxy (Dropbox, Google Drive and OneDrive first sign in with a code) and ends in the
	 * service's own error, and each is saved with its fields.
	 */
	@Test(timeout = 180000)
	public void theCloudTypesAreTestedThroughTheSavedProxyAndSaved() throws Exception {
		File settings = tmp.newFolder("settings");
		UserProfile profile = ExampleSet.save(settings, ExampleSet.newSet(tmp.newFolder("temp").getPath(), tmp.newFolder("source").getPath()));
		profile.getProxySettings().setEnabled(true);
		profile.getProxySettings().setHost("127.0.0.1");
		profile.getProxySettings().setPort(String.valueOf(proxy.getLocalPort()));
		profile.save();
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		JBackupSetDetailsPanel details = openDestinationPage(settings);
		String[][] types = {
			// type, the service's error, where the proxy was asked to go, then the fields
			{ DestinationListItem.typeAWSCompatible, "[RestCloudManager.", "127.0.0.1:" + closed, "HOST", "127.0.0.1", "PORT", String.valueOf(closed), "ACCESS_KEY_ID", "AK", "SECRET_ACCESS_KEY", "SK" },
			{ DestinationListItem.typeGDrive, "[GDriveManager$GDriveAuthorization.", "googleapis.com" },
			{ DestinationListItem.typeOneDrive, "[OneDriveManager$OneDriveAuthorization.", "login.live.com" },
			{ DestinationListItem.typeRackspace, "[RackspaceCredential.", "rackspacecloud.com", "USERNAME", "bob", "API_KEY", "key" },
			{ DestinationListItem.typeOpenStack, "[OpenStackManager.login]", "127.0.0.1:" + closed, "HOST", "127.0.0.1", "PORT", String.valueOf(closed), "USERNAME", "bob", "PASSWORD", "pw", "PROJECT_ID", "tenant", "REGION", "RegionOne" },
			{ DestinationListItem.typeDropbox, "[DropboxManger.getAuthCode]", "dropbox.com" },
			{ DestinationListItem.typeCTYun, "[RestCloudManager.", "ctyunapi.cn", "ACCESS_KEY_ID", "AK", "SECRET_ACCESS_KEY", "SK" },
		};
		// OneDrive exchanges the code for its token on the JVM's own connection settings
		ProxySelector jvmProxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
			}

			public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
			}
		});
		try {
			for (String[] type : types) {
				Component page = addDestination(details, type[0], type[0] + " on the page");
				if (DestinationListItem.typeRackspace.equals(type[0])) {
					ExampleSet.findComponent(page, JComboBox.class, b -> b.getItemCount() == RackspaceLocation.getValues().length)
						.setSelectedItem(JBSetDestinationItemPanel.getRackspaceRegionDisplayName(RackspaceLocation.LOCATION_LONDON));
				}
				List<String> fields = new ArrayList<String>(List.of("TOP_DIRECTORY", "backup"));
				fields.addAll(List.of(type).subList(3, type.length));
				fill(page, fields.toArray(new String[0]));
				int since = shown.size();
				click(ExampleSet.findComponent(page, JIxdariaCheckBox.class, b -> ExampleSet.uiText("USE_PROXY").equals(b.getText())));
				answer(waitForShown(since, JBasicConfirmPanel.class), "YES");

				int asked = requests.size();
				since = shown.size();
				Thread test = clickInItsOwnThread(ExampleSet.findComponent(page, JIxdariaButton.class, b -> ExampleSet.uiText("TEST").equals(b.getButtonText())));
				if (List.of(DestinationListItem.typeGDrive, DestinationListItem.typeOneDrive, DestinationListItem.typeDropbox).contains(type[0])) {
					Component signIn = waitForShown(since, JRequestDropboxAuthorizationCodePanel.class);
					ExampleSet.findComponent(signIn, JIxdariaTextField.class, f -> true).setText("code-from-the-browser");
					since = shown.size();
					click(ExampleSet.button(signIn, "OK"));
				}
				String error = answer(waitForShown(since, JMessagePanel.class), "OK");
				test.join();
				assertTrue(type[0] + ": " + error, error.contains(type[1]));
				assertTrue(type[0] + ": " + requests, requests.subList(asked, requests.size()).toString().contains(type[2]));
				click(ExampleSet.button(page, "OK"));
			}
		} finally {
			ProxySelector.setDefault(jvmProxies);
		}
		click(ExampleSet.button(details, "SAVE"));

		File lite = ExampleSet.newAppHome(tmp.newFolder("lite"), ExampleSet.LITE_EDITION);
		List<AbstractDestination> saved = new ProjectInfo(lite.getPath(), settings.getPath(), true, true).getProfile().getBackupSetById("1").getDestinationSettings().getDestinations();
		assertEquals(types.length, saved.size());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i][0], saved.get(i).getTypeName());
			assertEquals("backup", saved.get(i).getTopDir());
			assertTrue(types[i][0], ((OffsiteDestination) saved.get(i)).isUsingProxy());
		}
		assertEquals("LON", ((RackspaceDestination) saved.get(3)).getRegion());
		OpenStackDestination openStack = (OpenStackDestination) saved.get(4);
		assertEquals(List.of("127.0.0.1", closed, "bob", "tenant", "RegionOne"), List.of(openStack.getHostName(), openStack.getPort(), openStack.getUserName(), openStack.getTenantId(), openStack.getRegion()));
	}

	/**
	 * The set's Destination page in the Backup Sets section of a Pro home, behind its licence check.
	 */
	private JBackupSetDetailsPanel openDestinationPage(File settings) throws Exception {
		File pro = ExampleSet.newAppHome(tmp.newFolder("pro"), ExampleSet.PRO_EDITION);
		JBackupSetDetailsPanel details = ExampleSet.openFirstSetPage(pro, settings, shown);
		click(ExampleSet.menuItem(details, "BSET_TAB_DESTINATION"));
		return details;
	}

	/** The page of a new destination (its Add), of the type chosen, with the name typed in. */
	private Component addDestination(JBackupSetDetailsPanel details, String type, String name) throws Exception {
		click(ExampleSet.findComponent(ExampleSet.findComponent(details, JAddNewDestGroupList.class, c -> true), JIxdariaButton.class, b -> ExampleSet.uiText("ADD").equals(b.getButtonText())));
		Component page = ExampleSet.newestShownPanelHolding(shown, JBSetDestinationItemPanel.class);
		ExampleSet.findComponent(page, JComboBox.class, b -> b.getItemCount() > 10).setSelectedItem(type);
		fill(page, "NAME", name);
		return page;
	}

	/** Types each value into the field under the label of the key before it. */
	private static void fill(Component page, String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			String label = ExampleSet.uiText(keysAndValues[i]);
			JPanel row = ExampleSet.findComponent(page, JPanel.class, p -> p.getComponentCount() == 2 && p.getComponent(0) instanceof JIxdariaTextLabel
				&& label.equals(((JIxdariaTextLabel) p.getComponent(0)).getText()) && p.getComponent(1) instanceof JIxdariaTextField);
			((JIxdariaTextField) row.getComponent(1)).setText(keysAndValues[i + 1]);
		}
	}

	/** Presses the button of the key on the message or question, and gives its text. */
	private static String answer(Component message, String key) throws Exception {
		String text = ExampleSet.findComponent(message, JIxdariaTextParagraph.class, p -> true).getText();
		click(ExampleSet.button(message, key));
		return text;
	}

	/** The first panel shown since that index (and not before) that holds a component of the type. */
	private Component waitForShown(int since, Class<?> type) throws Exception {
		while (true) {
			for (int i = since; i < shown.size(); i++) {
				if (!ExampleSet.findAllComponents(shown.get(i), type).isEmpty() && shown.indexOf(shown.get(i)) >= since) {
					return shown.get(i);
				}
			}
			Thread.sleep(50);
		}
	}

	/** A click whose work waits for an answer: the click runs in a thread of its own, to be joined after answering. */
	private static Thread clickInItsOwnThread(Component c) {
		Thread t = new Thread(() -> {
			try {
				click(c);
			} catch (InterruptedException e) {
				// the test ended
			}
		});
		t.start();
		return t;
	}

	private static void click(Component c) throws InterruptedException {
		ExampleSet.click(c);
	}
}
