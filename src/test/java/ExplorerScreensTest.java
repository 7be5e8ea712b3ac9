import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.backup.JBackupSelectBSetPanel;
import com.ixdaria.AlreRo.ui.restore.JRestoreProcessListItem;
import com.ixdaria.AlreRo.ui.restore.JRestoreSelectBSetDestPanel;
import com.ixdaria.AlreRo.ui.restore.JRestoreSelectLocationPanel;
import com.ixdaria.AlreRo.ui.restore.JRestoreWizardPanel;
import com.ixdaria.AlreRo.ui.utilities.JDeleteBackedUpDataUtilityPanel;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.explorer.JTreeExplorer;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file explorer of the Restore screen's source step and of Utilities > Delete Backed-up Data,
 * used with the mouse: folders opened in the tree list their files in the table beside it, whose
 * boxes tick files; over a set with files in two subfolders, backed up twice (report.txt changed
 * between the backups), from a Lite home.
 */
public class ExplorerScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();
	private File app;
	private File settings;
	private File source;
	private File docs;
	private File dest;

	@Before
	public void backUpTwice() throws Exception {
		app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		settings = tmp.newFolder("settings");
		source = tmp.newFolder("source");
		docs = new File(source, "docs");
		docs.mkdir();
		new File(source, "pics").mkdir();
		Files.writeString(new File(docs, "notes.txt").toPath(), "notes\n");
		Files.writeString(new File(docs, "plan.txt").toPath(), "plan\n");
		Files.writeString(new File(docs, "report.txt").toPath(), "first report\n");
		Files.writeString(new File(source, "pics/caption.txt").toPath(), "caption\n");
		byte[] photo = new byte[300000];
		new Random(1).nextBytes(photo);
		Files.write(new File(source, "pics/photo.bin").toPath(), photo);
		dest = tmp.newFolder("dest");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", dest.getPath())));
		ExampleSet.save(settings, set);
		ExampleSet.runBackup(app, settings);
		ExampleSet.changeFileForTheNextJob(new File(docs, "report.txt"), "second report, longer\n", 2000);
		ExampleSet.runBackup(app, settings);
		ProjectHolder.setProjectInfo(new ProjectInfo(app.getPath(), settings.getPath(), true, true));
	}

	@Test(timeout = 180000)
	public void theRestoreScreenRestoresTheFilesTickedInTheTableAndAnEarlierVersionAmongAllFiles() throws Exception {
		JRestoreWizardPanel wizard = openSourceStep(ExampleSet.windowRecordingShownPanels(shown));

		// the pics folder's box in the tree, two files of docs in the table
		openFolder(wizard, docs);
		JTree tree = ExampleSet.findComponent(wizard, JTree.class, t -> true);
		Rectangle pics = tree.getPathBounds(tree.getNextMatch("pics", 0, javax.swing.text.Position.Bias.Forward));
		press(tree, pics.x + 8, pics.y + pics.height / 2);
		tick(wizard, "notes.txt", 0);
		tick(wizard, "report.txt", 0);
		File latest = restoreTo(wizard, "latest");
		List<String> files = List.of("docs/notes.txt", "docs/report.txt", "pics/caption.txt", "pics/photo.bin");
		assertEquals(files.size(), Files.walk(latest.toPath()).filter(Files::isRegularFile).count());
		for (String name : files) {
			assertArrayEquals(name, Files.readAllBytes(new File(source, name).toPath()), Files.readAllBytes(new File(latest, source.getPath() + "/" + name).toPath()));
		}

		// Close, back to the files, which show every version once "Show all files" is ticked
		ExampleSet.click(ExampleSet.button(wizard, "CLOSE"));
		ExampleSet.click(ExampleSet.findComponent(wizard, JIxdariaCheckBox.class, b -> ExampleSet.uiText("SHOW_ALL_FILES").equals(b.getText())));
		openFolder(wizard, docs);
		assertEquals(List.of("notes.txt", "plan.txt", "report.txt", "report.txt"), namesShown(wizard));
		tick(wizard, "report.txt", olderOfTheTwo(wizard));
		File earlier = restoreTo(wizard, "earlier");
		assertEquals(1, Files.walk(earlier.toPath()).filter(Files::isRegularFile).count());
		assertEquals("first report\n", Files.readString(new File(earlier, docs.getPath() + "/report.txt").toPath()));
	}

	@Test(timeout = 180000)
	public void leavingTheProgramWithTheRestoreWizardAtItsSourceStepUnlocksTheIndexForTheNextBackup() throws Exception {
		JMainFrame window = ExampleSet.mainWindowOver(new JLayeredPane());
		openSourceStep(window);
		SwingUtilities.invokeAndWait(() -> { });
		// as the window's exit (JMainFrame.logout) calls it
		new JMainPanel(window).refreshWizards();
		assertFalse(new File(tmp.getRoot(), "temp/1/Local@1/index/index.bdb.lck").exists());
		String log = ExampleSet.runBackup(app, settings);
		assertTrue(log, log.contains("Backup completed successfully"));
	}

	@Test(timeout = 180000)
	public void deleteBackedUpDataDeletesTheFileTickedInTheExplorer() throws Exception {
		JDeleteBackedUpDataUtilityPanel panel = new JDeleteBackedUpDataUtilityPanel(ExampleSet.windowRecordingShownPanels(shown));
		openExplorer(panel);
		openFolder(panel, docs);
		tick(panel, "plan.txt", 0);
		ExampleSet.click(ExampleSet.findComponent(panel, JIxdariaButton.class, b -> ExampleSet.uiText("DELETE").equals(b.getButtonText())), false);
		waitForStatus(panel);

		// the explorer lists the destination's files anew
		openFolder(panel, docs);
		assertEquals(List.of("notes.txt", "report.txt"), namesShown(panel));
	}

	@Test(timeout = 180000)
	public void deleteAllBackedUpDataChosenInTheExplorerEmptiesTheDestinationAndTheNextBackupSendsEveryFile() throws Exception {
		JDeleteBackedUpDataUtilityPanel panel = new JDeleteBackedUpDataUtilityPanel(ExampleSet.windowRecordingShownPanels(shown));
		openExplorer(panel);
		// the explorer's own choice of what to delete
		JIxdariaComboBox explorerMode = ExampleSet.findAllComponents(panel, JIxdariaComboBox.class).get(3);
		explorerMode.setSelectedIndex(0);
		// the screen shows the mode chosen instead of the explorer
		until(() -> ExampleSet.findAllComponents(panel, JTree.class).stream().noneMatch(ExplorerScreensTest::visible));
		ExampleSet.click(ExampleSet.findComponent(panel, JIxdariaButton.class, b -> ExampleSet.uiText("DELETE").equals(b.getButtonText())), false);
		until(() -> shown.stream().anyMatch(c -> !ExampleSet.findAllComponents(c, JBasicConfirmPanel.class).isEmpty()));
		ExampleSet.click(ExampleSet.findComponent(ExampleSet.newestShownPanelHolding(shown, JBasicConfirmPanel.class), JIxdariaBorderButton.class, b -> ExampleSet.uiText("YES").equals(b.getButtonText())), false);
		waitForStatus(panel);
		assertEquals(0, Files.walk(dest.toPath()).filter(Files::isRegularFile).count());

		String log = ExampleSet.runBackup(app, settings);
		assertTrue(log, log.contains("New files: 5"));
		File target = tmp.newFolder("target");
		com.ixdaria.obc.core.profile.BackupSet bset = new ProjectInfo(app.getPath(), settings.getPath(), true, true).getProfile().getBackupSetById("1");
		ExampleSet.restoreEveryTopLevelEntry(bset, "1", null, target);
		for (String name : new String[] { "docs/notes.txt", "docs/plan.txt", "docs/report.txt", "pics/caption.txt", "pics/photo.bin" }) {
			assertArrayEquals(name, Files.readAllBytes(new File(source, name).toPath()), Files.readAllBytes(new File(target, source.getPath() + "/" + name).toPath()));
		}
	}

	/**
	 * The Restore wizard in the window, with the set and its destination picked: its source step,
	 * which holds the destination's index open.
	 */
	private static JRestoreWizardPanel openSourceStep(ComponentController window) throws Exception {
		JRestoreWizardPanel wizard = new JRestoreWizardPanel(window);
		wizard.close();
		JList sets = ExampleSet.findComponent(ExampleSet.findComponent(wizard, JBackupSelectBSetPanel.class, p -> true), JList.class, l -> true);
		sets.setSelectedIndex(0);
		ExampleSet.click(sets);
		JList destinations = ExampleSet.findComponent(ExampleSet.findComponent(wizard, JRestoreSelectBSetDestPanel.class, p -> true), JList.class, l -> true);
		destinations.setSelectedIndex(0);
		// the source step opens the destination's index on a thread of its own, which the click leaves running
		ExampleSet.click(destinations, false);
		until(() -> !ExampleSet.findAllComponents(wizard, JTree.class).isEmpty());
		return wizard;
	}

	/**
	 * The set, its destination and "Choose from files as of job" chosen in the Delete Backed-up
	 * Data screen, which opens its explorer.
	 */
	private static void openExplorer(JDeleteBackedUpDataUtilityPanel panel) throws Exception {
		List<JIxdariaComboBox> combos = ExampleSet.findAllComponents(panel, JIxdariaComboBox.class);
		combos.get(0).setSelectedIndex(1);
		combos.get(1).setSelectedIndex(1);
		combos.get(2).setSelectedIndex(1);
		until(() -> ExampleSet.findAllComponents(panel, JTree.class).stream().anyMatch(ExplorerScreensTest::visible));
	}

	/** Waits for the status the screen shows once the delete has ended, and checks it. */
	private static void waitForStatus(JDeleteBackedUpDataUtilityPanel panel) throws InterruptedException {
		JBulletLabel status = ExampleSet.findComponent(panel, JBulletLabel.class, l -> true);
		until(() -> status.isVisible() && !ExampleSet.uiText("DELETING_FILES").equals(status.getText()));
		assertEquals(ExampleSet.uiText("FILES_DELETED_SUCCESSFULLY"), status.getText());
	}

	/** Whether the component and all that hold it are visible, as they would show in a window. */
	private static boolean visible(Component c) {
		return c == null || c.isVisible() && visible(c.getParent());
	}

	/** Waits, a minute at most, until the screen shows what the test looks for. */
	private static void until(java.util.function.BooleanSupplier shown) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !shown.getAsBoolean(); Thread.sleep(100)) {
			assertTrue("the screen did not get there", System.currentTimeMillis() < end);
		}
	}

	/**
	 * A left-button press and release at x, y of the component, to the screen's own mouse
	 * listeners (Swing's need a display).
	 */
	private static void press(Component c, int x, int y) {
		for (java.awt.event.MouseListener l : c.getMouseListeners()) {
			if (!l.getClass().getName().startsWith("javax.swing.")) {
				l.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
				l.mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
			}
		}
	}

	/**
	 * Opens the tree's folders down to the folder, as a double click on each does, then selects
	 * the folder, which lists its entries in the table.
	 */
	private static void openFolder(Component screen, File folder) {
		JTree tree = ExampleSet.findComponent(screen, JTree.class, t -> t.isEnabled());
		for (int row = 0; row < tree.getRowCount(); row++) {
			Object file = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
			String path = file instanceof RestoreFile ? ((RestoreFile) file).getFullPath() : "";
			if (path.equals(folder.getPath())) {
				tree.setSelectionRow(row);
				return;
			}
			if (JTreeExplorer.isSubPath(path, folder.getPath())) {
				tree.expandRow(row);
			}
		}
		throw new AssertionError("no " + folder + " in the tree");
	}

	private static JTable table(Component screen) {
		return ExampleSet.findComponent(screen, JTable.class, t -> t.getColumnCount() == 3);
	}

	private static List<RestoreFile> filesShown(Component screen) {
		JTable table = table(screen);
		List<RestoreFile> files = new ArrayList<RestoreFile>();
		for (int row = 0; row < table.getRowCount(); row++) {
			files.add((RestoreFile) ((DefaultMutableTreeNode) table.getValueAt(row, 0)).getUserObject());
		}
		return files;
	}

	private static List<String> namesShown(Component screen) {
		return filesShown(screen).stream().map(RestoreFile::getName).sorted().toList();
	}

	/** Which of the two report.txt rows is the earlier version. */
	private static int olderOfTheTwo(Component screen) {
		List<String> jobs = new ArrayList<String>();
		for (RestoreFile f : filesShown(screen)) {
			if (f.getName().equals("report.txt")) {
				jobs.add(f.getBackupJob());
			}
		}
		return jobs.get(0).compareTo(jobs.get(1)) < 0 ? 0 : 1;
	}

	/** A click on the box of the nth table row that shows the name. */
	private static void tick(Component screen, String name, int nth) {
		JTable table = table(screen);
		List<RestoreFile> files = filesShown(screen);
		for (int row = 0; row < files.size(); row++) {
			if (files.get(row).getName().equals(name) && nth-- == 0) {
				Rectangle r = table.getCellRect(row, 0, false);
				press(table, r.x + 8, r.y + r.height / 2);
				return;
			}
		}
		throw new AssertionError("no " + name + " in the table");
	}

	/**
	 * Next, then on the location step the alternate location (a new folder, typed where the
	 * folder dialog would write it) and Restore; the restore's end.
	 */
	private File restoreTo(JRestoreWizardPanel wizard, String folder) throws Exception {
		ExampleSet.click(ExampleSet.button(wizard, "NEXT"));
		JRestoreSelectLocationPanel location = ExampleSet.findComponent(wizard, JRestoreSelectLocationPanel.class, p -> true);
		ExampleSet.click(ExampleSet.findComponent(location, JIxdariaRadioButton.class, b -> ExampleSet.uiText("ALTERNATE_LOCATION").equals(b.getText())));
		File target = tmp.newFolder(folder);
		ExampleSet.findComponent(location, JFilePathItem.class, ExplorerScreensTest::visible).setPath(target.getPath());
		ExampleSet.click(ExampleSet.button(wizard, "RESTORE"), false);
		until(() -> !ExampleSet.findAllComponents(wizard, JRestoreProcessListItem.class).isEmpty()
			&& "stopped".equals(ExampleSet.findComponent(wizard, JRestoreProcessListItem.class, i -> true).getStatus()));
		return target;
	}
}
