import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.settings.JChangePasswordSettingPanel;
import com.ixdaria.AlreRo.ui.settings.JPasswordLockSettingPanel;
import com.ixdaria.AlreRo.ui.settings.JProxySettingPanel;
import com.ixdaria.AlreRo.ui.settings.JSettingsSectionPanel;
import com.ixdaria.AlreRo.ui.settings.JSoftwareUpdateSettingPanel;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.SftpDestination;

import java.awt.Component;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;


import org.apache.sshd.server.SshServer;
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

	/** The requests the proxy was asked for. */
	private final List<String> tunnels = new java.util.concurrent.CopyOnWriteArrayList<String>();

	private SshServer sftp;
	private ServerSocket proxy;

	@Before
	public void startServers() throws Exception {
		sftp = ExampleSet.startSftpServer(tmp);
		proxy = ExampleSet.startConnectProxy(tunnels);
	}

	@After
	public void stopServers() throws Exception {
		proxy.close();
		sftp.stop(true);
	}

	@Test(timeout = 120000)
	public void savedSettingsAreReloadedAndTheBackupGoesThroughTheProxy() throws Exception {
		File pro = ExampleSet.newAppHome(tmp.newFolder("pro"), ExampleSet.PRO_EDITION);
		File lite = ExampleSet.newAppHome(tmp.newFolder("lite"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "through the proxy\n");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new SftpDestination("2", "SFTP", ExampleSet.sftpAccessWithLearnedHostKey(sftp, tmp.newFolder()), true));
		ExampleSet.save(settings, set);

		ProjectHolder.setProjectInfo(new ProjectInfo(pro.getPath(), settings.getPath(), true, true));
		ComponentController window = ExampleSet.windowRecordingShownPanels(shown);
		JSettingsSectionPanel section = new JSettingsSectionPanel(window, null);
		section.loadSettings();

		// Proxy: the switch, then the IP address and port fields (the first field is the login ID)
		JProxySettingPanel proxyPage = ExampleSet.findComponent(section, JProxySettingPanel.class, c -> true);
		click(ExampleSet.findComponent(proxyPage, JIxdariaSwitch.class, c -> true));
		List<JIxdariaTextField> fields = ExampleSet.findAllComponents(proxyPage, JIxdariaTextField.class);
		fields.get(1).setText("127.0.0.1");
		fields.get(2).setText(String.valueOf(proxy.getLocalPort()));

		// Software update: notification off
		click(ExampleSet.menuItem(section, "SETTINGS_TAB_SOFTWARE_UPDATE"));
		click(ExampleSet.findComponent(ExampleSet.findComponent(section, JSoftwareUpdateSettingPanel.class, c -> true), JIxdariaSwitch.class, c -> true));

		// Password lock: the switch opens the dialog for the new password
		click(ExampleSet.menuItem(section, "SETTINGS_TAB_PASSWORD_LOCK"));
		click(ExampleSet.findComponent(ExampleSet.findComponent(section, JPasswordLockSettingPanel.class, c -> true), JIxdariaSwitch.class, c -> true));
		Component dialog = ExampleSet.newestShownPanelHolding(shown, JChangePasswordSettingPanel.class);
		List<JIxdariaPasswordField> passwords = ExampleSet.findAllComponents(dialog, JIxdariaPasswordField.class);
		passwords.get(1).setText("lock-pw");
		passwords.get(2).setText("lock-pw");
		click(ExampleSet.findComponent(dialog, JIxdariaBorderButton.class, c -> ExampleSet.uiText("OK").equals(c.getButtonText())));

		click(ExampleSet.findComponent(section, JIxdariaBorderButton.class, c -> ExampleSet.uiText("SAVE").equals(c.getButtonText())));

		UserProfile saved = new ProjectInfo(lite.getPath(), settings.getPath(), true, true).getProfile();
		assertTrue(saved.getProxySettings().isEnabled());
		assertEquals("127.0.0.1", saved.getProxySettings().getHost());
		assertEquals(String.valueOf(proxy.getLocalPort()), saved.getProxySettings().getPort());
		assertFalse(saved.getSoftwareUpdateSettings().getEnabled());
		assertEquals("lock-pw", saved.getLockPassword());

		String log = ExampleSet.runBackup(lite, settings);
		assertTrue(log, log.contains("Backup completed successfully"));
		assertTrue(tunnels.toString(), tunnels.contains("127.0.0.1:" + sftp.getPort()));
	}

	/** The click, whose wait leaves out the proxy's threads (daemons that serve until the test ends). */
	private static void click(Component c) throws InterruptedException {
		ExampleSet.click(c, false);
	}
}
