import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JLoginPanel;
import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.backup.JBackupProcessListItem;
import com.ixdaria.AlreRo.ui.backupsets.JBSetDeleteProgressPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBSetReminderPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBackupSetDetailsPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBackupSetsSectionPanel;
import com.ixdaria.AlreRo.ui.backupsets.JQuickStartWizard;
import com.ixdaria.AlreRo.uicomponent.JAddNewBSetList;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.uicomponent.JIxdaria4StatesCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Backup Sets jobs a new user meets: the quick start wizard that JMainFrame.refreshComponents
 * opens for a profile with no set once its login has passed, a set deleted from its page, and a page that
 * refuses to be left.
 */
public class BackupSetsSectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();
	private final ComponentController window = ExampleSet.windowRecordingShownPanels(shown);

	@Test(timeout = 180000)
	public void theQuickStartWizardMakesAFileSetWithALocalDestinationThatBacksUp() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File home = tmp.newFolder("home");
		Files.writeString(new File(home, "a.txt").toPath(), "quick start file\n");
		File dest = tmp.newFolder("dest");
		String userHome = System.getProperty("user.home");
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.io.tmpdir", tmp.newFolder("tmpdir").getPath());
		try {
			ProjectHolder.setProjectInfo(new ProjectInfo(app.getPath(), settings.getPath(), true, true));
			new JQuickStartWizard(window).close();
			JQuickStartWizard wizard = (JQuickStartWizard) shown.get(shown.size() - 1);
			// the home folder comes ticked; the destination page's top directory; the password lock left off
			ExampleSet.click(ExampleSet.button(wizard, "NEXT"));
			ExampleSet.findComponent(wizard, JIxdariaTextField.class, BackupSetsSectionTest::onScreen).setText(dest.getPath());
			ExampleSet.click(ExampleSet.button(wizard, "NEXT"));
			ExampleSet.click(ExampleSet.button(wizard, "NEXT"));
			// the review shows the home folder with its box ticked (greyed, as the review cannot change it)
			JIxdaria4StatesCheckBox ticked = ExampleSet.findComponent(wizard, JIxdaria4StatesCheckBox.class, c -> onScreen(c) && !c.isEnabled());
			assertTrue(ticked.getCheckState() == 1 && ticked.getPreferredSize().height > 0);
			ExampleSet.click(ExampleSet.button(wizard, "BACKUP_NOW"));
			JBackupProcessListItem row = ExampleSet.findComponent(ExampleSet.newestShownPanelHolding(shown, JBackupProcessListItem.class), JBackupProcessListItem.class, c -> true);
			while (!"stopped".equals(row.getStatus())) {
				Thread.sleep(100);
			}
		} finally {
			System.setProperty("user.home", userHome);
			System.setProperty("java.io.tmpdir", tmpdir);
		}

		List<?> sets = new ProjectInfo(app.getPath(), settings.getPath(), true, true).getProfile().getBackupSets();
		assertEquals(1, sets.size());
		BackupSet set = (BackupSet) sets.get(0);
		assertEquals(List.of(home.getPath()), set.getSelectedSourceList());
		PooledDestination pool = (PooledDestination) set.getDestinationSettings().getDestinations().get(0);
		assertEquals(dest.getPath(), ((LocalDestination) pool.getDestinations().get(0)).getTopDir());
		assertEquals(1, new File(dest, set.getID() + "/blocks").listFiles(File::isDirectory).length);
	}

	@Test(timeout = 120000)
	public void withALoginPasswordTheQuickStartWizardComesOnlyAfterTheRightPassword() throws Exception {
		File settings = tmp.newFolder("settings");
		new File(settings, "config").mkdir();
		Files.writeString(new File(settings, "config/settings.sys").toPath(), "<Setting><Key name=\"com.ixdaria.obx.cxp.cloud.User\" content=\"\" allowMultiple=\"N\">"
				+ "<Value name=\"password\" type=\"string\" data=\"secret\" /></Key></Setting>");
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		ProjectHolder.setProjectInfo(new ProjectInfo(app.getPath(), settings.getPath(), true, true));
		JLayeredPane pane = new JLayeredPane();
		JMainFrame main = ExampleSet.mainWindowOver(pane);
		// as launch() shows the login past its checks
		JLoginPanel.checkPassword(main, true);
		for (String typed : new String[] { "wrong", "secret" }) {
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(pane.getComponent(0) instanceof JLoginPanel.JLoginPopupPanel.JLoginMaskPanel);
			ExampleSet.findComponent(pane, JIxdariaPasswordField.class, c -> true).setText(typed);
			ExampleSet.click(ExampleSet.findComponent(pane, JIxdariaButton.class, c -> ExampleSet.uiText("LOGIN").equals(c.getButtonText())));
		}
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(pane.getComponent(0) instanceof JQuickStartWizard);
	}

	@Test(timeout = 120000)
	public void aSetDeletedFromItsPageLeavesTheListTheProfileAndTheDestination() throws Exception {
		File dest = tmp.newFolder("dest");
		File settings = savedSet(dest);
		File lite = ExampleSet.newAppHome(tmp.newFolder("lite"), ExampleSet.LITE_EDITION);
		ExampleSet.runBackup(lite, settings);
		assertTrue(new File(dest, "1/blocks").isDirectory());
		JBackupSetsSectionPanel section = new JBackupSetsSectionPanel(window);
		JBackupSetDetailsPanel details = openSet(section, settings);

		// the delete thread waits on each confirmation, so the click runs beside the test
		JIxdariaBorderButton delete = ExampleSet.button(details, "DELETE_BACKUP_SET");
		assertTrue(delete.isVisible());
		Thread deleting = new Thread(() -> {
			try {
				ExampleSet.click(delete);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}, "delete click");
		deleting.start();
		ExampleSet.click(ExampleSet.button(shownMessage(JBasicConfirmPanel.class), "YES"));
		JBSetDeleteProgressPanel progress = (JBSetDeleteProgressPanel) shownMessage(JBSetDeleteProgressPanel.class);
		ExampleSet.click(ExampleSet.button(progress, "YES"));
		JIxdariaBorderButton close = null;
		while (close == null) {
			close = ExampleSet.findAllComponents(progress, JIxdariaBorderButton.class).stream()
					.filter(b -> ExampleSet.uiText("CLOSE").equals(b.getButtonText())).findFirst().orElse(null);
			Thread.sleep(100);
		}
		ExampleSet.click(close);
		deleting.join();

		assertEquals(0, section.getBackupSets().size());
		assertEquals(0, new ProjectInfo(lite.getPath(), settings.getPath(), true, true).getProfile().getBackupSets().size());
		assertTrue(!new File(dest, "1").exists() || new File(dest, "1").list().length == 0);
	}

	@Test(timeout = 120000)
	public void leavingTheReminderPageWithAZeroPeriodShowsTheErrorAndStays() throws Exception {
		JBackupSetDetailsPanel details = openSet(new JBackupSetsSectionPanel(window), savedSet(tmp.newFolder("dest")));
		ExampleSet.click(ExampleSet.menuItem(details, "BSET_TAB_REMINDER"));
		JBSetReminderPanel reminder = ExampleSet.findComponent(details, JBSetReminderPanel.class, c -> true);
		// "remind me when the last backup is over the period", left at 0 days and 0 hours
		ExampleSet.click(ExampleSet.findAllComponents(reminder, JIxdariaSwitch.class).get(1));
		shown.clear();
		ExampleSet.click(ExampleSet.menuItem(details, "BSET_TAB_BANDWIDTH_CONTROL"));

		String message = ExampleSet.findComponent(shownMessage(JMessagePanel.class), JIxdariaTextParagraph.class, c -> true).getText();
		assertTrue(message, message.contains(ExampleSet.uiText("TOLERANCE_PERIOD").toLowerCase()));
		assertEquals(reminder, ExampleSet.findComponent(details, JBSetReminderPanel.class, c -> true));
		// the menu still marks Reminder, and Bandwidth Control looks as General does
		Color unmarked = ExampleSet.menuItem(details, "BSET_TAB_GENERAL").getForeground();
		assertEquals(unmarked, ExampleSet.menuItem(details, "BSET_TAB_BANDWIDTH_CONTROL").getForeground());
		assertNotEquals(unmarked, ExampleSet.menuItem(details, "BSET_TAB_REMINDER").getForeground());
	}

	/** Settings of the example set with a local destination, behind the licence check of a Pro home. */
	private File savedSet(File dest) throws Exception {
		File settings = tmp.newFolder("settings");
		com.ixdaria.obx.cxp.cloud.BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), tmp.newFolder("source").getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", dest.getPath())));
		ExampleSet.save(settings, set);
		return settings;
	}

	/** The section opened with the profile of a Pro home, and the set's page opened from its list. */
	private JBackupSetDetailsPanel openSet(JBackupSetsSectionPanel section, File settings) throws Exception {
		File pro = ExampleSet.newAppHome(tmp.newFolder("pro"), ExampleSet.PRO_EDITION);
		ProjectHolder.setProjectInfo(new ProjectInfo(pro.getPath(), settings.getPath(), true, true));
		section.reload();
		JList list = ExampleSet.findComponent(ExampleSet.findComponent(section, JAddNewBSetList.class, c -> true), JList.class, c -> true);
		list.setSelectedIndex(0);
		ExampleSet.click(list);
		return (JBackupSetDetailsPanel) ExampleSet.newestShownPanelHolding(shown, JBackupSetDetailsPanel.class);
	}

	/** The message box of the type once the window shows it. */
	private JMessagePanel shownMessage(Class<? extends JMessagePanel> type) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			for (Component c : shown) {
				for (JMessagePanel p : ExampleSet.findAllComponents(c, type)) {
					shown.remove(c);
					return p;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private static boolean onScreen(Component c) {
		for (; c != null; c = c.getParent()) {
			if (!c.isVisible()) {
				return false;
			}
		}
		return true;
	}
}
