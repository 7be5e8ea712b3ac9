import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.BackupIpcThread;
import com.alrero.backup.LicenseState2;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.settings.JSettingsSectionPanel;
import com.ixdaria.AlreRo.ui.settings.JSoftwareUpdateSettingPanel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.awt.Component;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Software update as a Lite user meets it, the update server stood in for by a file server on
 * 127.0.0.1 that the profile's proxy setting points at (it answers the program's proxy requests
 * from the files of its folder): the update held while a backup of the settings home runs, the
 * start's notice opening Settings > Software update, and a found update after "up to date".
 */
public class SoftwareUpdateTest {
	private static final String SUMMARY = "The 2.0.0.0 update is recommended for all users. It includes:";
	private static final String FEATURE = "Faster in-file delta";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();
	private ServerSocket server;
	private File served;
	private byte[] patch = new byte[50000];
	private ProjectInfo info;

	@Before
	public void startServerAndUser() throws Exception {
		served = tmp.newFolder("served");
		new File(served, "update").mkdir();
		new java.util.Random(1).nextBytes(patch);
		Files.write(new File(served, "update/acme-2.0.0.0.zip").toPath(), patch);
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread proxy = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					serve(client);
				} catch (Exception e) {
					// the server socket closed
				}
			}
		});
		proxy.setDaemon(true);
		proxy.start();

		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		UserProfile profile = ExampleSet.save(settings, ExampleSet.newSet(tmp.newFolder("temp").getPath(), tmp.newFolder("source").getPath()));
		profile.setProxySettings(new ProxySettings(true, ProxySettings.httpTypeName, "127.0.0.1", String.valueOf(server.getLocalPort()), "", ""));
		profile.save();
		info = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(info);
	}

	/**
	 * The proxy's answer: a file of the served folder for a GET of an absolute URL, 404 when it
	 * has none, and 400 Bad Request for a URL that names no server, as a proxy answers the
	 * program's test of it.
	 */
	private void serve(Socket client) throws Exception {
		String head = "";
		while (!head.endsWith("\r\n\r\n")) {
			head += (char) client.getInputStream().read();
		}
		URI url = new URI(head.split(" ")[1]);
		File file = new File(served, String.valueOf(url.getPath()));
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		String status = url.getHost() == null ? "400 Bad Request" : file.isFile() ? "200 OK" : "404 Not Found";
		client.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
		client.getOutputStream().write(body);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
		ProjectHolder.setProjectInfo(null);
	}

	/** The update index the update server serves: the given version of the Lite edition for Linux, with its patch. */
	private void serveIndex(String version) throws Exception {
		Files.writeString(new File(served, "update/index.xml").toPath(), "<LiveUpdate><AutoUpdate product=\"Acme Backup Lite\" version=\""
				+ version + "\" size=\"" + patch.length + "\" summary=\"" + SUMMARY + "\"><patch os=\"NIX\" compatible=\""
				+ System.getProperty("os.name") + "\"><url path=\"/update/acme-2.0.0.0.zip\"/></patch><feature text=\"" + FEATURE
				+ "\"/></AutoUpdate></LiveUpdate>");
	}

	@Test(timeout = 60000)
	public void updateWaitsForTheRunningBackupOfTheSettingsHome() throws Exception {
		serveIndex("2.0.0.0");
		JSoftwareUpdateSettingPanel page = softwareUpdatePage(ExampleSet.windowRecordingShownPanels(shown));
		ExampleSet.click(button(page, "CHECK_UPDATE"));

		// the running mark a backup job keeps (BackupSetCmd) for the set
		BackupIpcThread backup = new BackupIpcThread(info.getProfile().getBackupSetById("1").getIpcDir(), "", null);
		backup.start();
		while (!info.getProfile().getBackupSetById("1").getRunningIpcFile().exists()) {
			Thread.sleep(50);
		}
		ExampleSet.click(button(page, "UPDATE"));
		File downloaded = new File(info.getAppHome(), "aua/acme-2.0.0.0.zip");
		assertTrue(shownTexts().toString(), shownTexts().contains(ExampleSet.uiText("ANOTHER_BACKUP_JOB_RUNNING_MSG")));
		assertFalse(downloaded.exists());

		backup.stopRunning2();
		backup.join();
		ExampleSet.click(button(page, "UPDATE"));
		assertArrayEquals(patch, Files.readAllBytes(downloaded.toPath()));
		String restart = ExampleSet.uiText("CONFIRM_RESTART_APPLICATION_FOR_UPDATING_QUESTION").replace("{0}", ProjectHolder.getProjectName());
		assertTrue(shownTexts().toString(), shownTexts().contains(restart));
	}

	@Test(timeout = 60000)
	public void theStartsNoticeOpensTheFoundUpdate() throws Exception {
		serveIndex("2.0.0.0");
		// the main window over a layered pane, where the panels it is handed land
		JLayeredPane layers = new JLayeredPane();
		JMainFrame frame = ExampleSet.mainWindowOver(layers);
		JMainPanel main = new JMainPanel(frame);

		// as JMainFrame.launch() checks at the start
		LicenseState2 update = info.getUpdateManager().checkUpdate(info.getProfile().getLanguage());
		main.showUpdateNotification(frame, update);
		JIxdariaTextLabel notice = ExampleSet.findComponent(main, JIxdariaTextLabel.class, c -> ExampleSet.uiText("NEW_VERSION_AVAILABLE_MSG").replace("{0}", "2.0.0.0").equals(c.getText()));
		ExampleSet.click(notice);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertUpdateShown(ExampleSet.findComponent(layers, JSoftwareUpdateSettingPanel.class, c -> true));
	}

	@Test(timeout = 60000)
	public void anUpdateFoundAfterUpToDateShowsItsSummaryAndFeatures() throws Exception {
		serveIndex("1.9.2.22");
		JSoftwareUpdateSettingPanel page = softwareUpdatePage(ExampleSet.windowRecordingShownPanels(shown));
		ExampleSet.click(button(page, "CHECK_UPDATE"));
		String upToDate = ExampleSet.uiText("APPLICATION_IS_UP_TO_DATE_MSG").replace("{0}", ProjectHolder.getProjectName());
		assertTrue(ExampleSet.findAllComponents(page, JLabel.class).stream().anyMatch(l -> upToDate.equals(l.getText())));

		serveIndex("2.0.0.0");
		ExampleSet.click(ExampleSet.menuItem((java.awt.Container) SwingUtilities.getAncestorOfClass(JSettingsSectionPanel.class, page), "SETTINGS_TAB_SOFTWARE_UPDATE"));
		ExampleSet.click(button(page, "CHECK_UPDATE"));
		assertUpdateShown(page);
	}

	/** Settings > Software update, opened from the Settings section's menu. */
	private static JSoftwareUpdateSettingPanel softwareUpdatePage(ComponentController window) throws Exception {
		JSettingsSectionPanel section = new JSettingsSectionPanel(window, null);
		section.loadSettings();
		ExampleSet.click(ExampleSet.menuItem(section, "SETTINGS_TAB_SOFTWARE_UPDATE"));
		return ExampleSet.findComponent(section, JSoftwareUpdateSettingPanel.class, c -> true);
	}

	private static JIxdariaButton button(Component page, String key) {
		return ExampleSet.findComponent(page, JIxdariaButton.class, c -> c.isVisible() && ExampleSet.uiText(key).equals(c.getButtonText()));
	}

	/** The update's summary and feature are shown on the page, each with every parent up to it. */
	private static void assertUpdateShown(JSoftwareUpdateSettingPanel page) {
		for (String text : new String[] { SUMMARY, FEATURE }) {
			Component c = ExampleSet.findComponent(page, JIxdariaTextParagraph.class, p -> text.equals(p.getText()));
			for (; c != page; c = c.getParent()) {
				assertTrue(text + ": " + c.getClass().getName() + " hidden", c.isVisible());
			}
		}
	}

	/** The texts of every panel handed to the main window. */
	private List<String> shownTexts() {
		List<String> texts = new ArrayList<String>();
		for (Component panel : shown) {
			ExampleSet.findAllComponents(panel, JTextComponent.class).forEach(c -> texts.add(c.getText()));
			ExampleSet.findAllComponents(panel, JLabel.class).forEach(c -> texts.add(c.getText()));
		}
		return texts;
	}
}
