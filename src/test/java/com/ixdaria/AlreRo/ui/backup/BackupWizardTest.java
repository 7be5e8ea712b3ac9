package com.ixdaria.AlreRo.ui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBackupLogPanel;
import com.ixdaria.AlreRo.uicomponent.JViewLogButton;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.uicomponent.JIxdariaBasicComponent;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A backup started from the Backup section as a user starts it (JBackupWizardPanel: the set picked
 * from the list, the options page, Backup), with a Lite home: the process page's row follows the
 * job to its end, its log button shows the job's log rows, and the files reach the local
 * destination; on a second run the options page's Full in-file delta type sends a changed large
 * file whole instead of as a delta, and its retention box runs the retention policy.
 */
public class BackupWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();
	private final ComponentController window = (ComponentController) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { ComponentController.class }, (proxy, method, args) -> {
				if (args != null && args[0] instanceof Component) {
					shown.add((Component) args[0]);
				}
				return null;
			});

	@Test(timeout = 180000)
	public void theBackupSectionBacksUpTheChosenSetWithTheChosenOptions() throws Exception {
		File app = tmp.newFolder("app");
		Files.writeString(new File(app, "config.ini").toPath(), "app.system.product.name=cbl\n");
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		File big = new File(source, "big.bin");
		byte[] data = new byte[2 * 1024 * 1024];
		new Random(1).nextBytes(data);
		Files.write(big.toPath(), data);
		File dest = tmp.newFolder("dest");
		// ExampleSet lies in the default package
		Class<?> example = Class.forName("ExampleSet");
		Method newSet = example.getDeclaredMethod("newSet", String.class, String.class);
		Method save = example.getDeclaredMethod("save", File.class, BackupSet.class);
		newSet.setAccessible(true);
		save.setAccessible(true);
		BackupSet set = (BackupSet) newSet.invoke(null, tmp.newFolder("temp").getPath(), source.getPath());
		set.getInFileDeltaSettings().setMinDeltaFileSize(1024 * 1024);
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", dest.getPath())));
		save.invoke(null, settings, set);
		ProjectHolder.setProjectInfo(new ProjectInfo(app.getPath(), settings.getPath(), true, true));

		String log = backup(null, false);
		assertTrue(log, log.contains("[New File] (100%) " + big.getPath()));
		assertEquals(1, new File(dest, "1/blocks").listFiles(File::isDirectory).length);

		data[1000]++;
		Files.write(big.toPath(), data);
		big.setLastModified(big.lastModified() + 2000);
		log = backup(UIResources.resources.getMessage("FULL"), true);
		assertTrue(log, log.contains("[Update File] (100%) " + big.getPath()));
		assertTrue(log, log.contains(ProjectInfo.getResource().getMessage("BS_RETENTION_POLICY_ONE_DEST_OK", "Example", "1", "Local", "1")));
		File[] jobs = new File(dest, "1/blocks").listFiles(File::isDirectory);
		assertEquals(2, jobs.length);
		Arrays.sort(jobs);
		long sent = Files.walk(jobs[1].toPath()).filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		assertTrue("sent " + sent, sent > data.length);
	}

	/**
	 * The section opened, the set picked, the in-file delta type chosen (if given) and the retention
	 * box ticked or not, Backup pressed; once the job's row stops, the row's log as its log button
	 * shows it.
	 */
	private String backup(String deltaType, boolean retention) throws Exception {
		JBackupWizardPanel wizard = new JBackupWizardPanel(window);
		wizard.close();
		JList list = find(find(wizard, JBackupSelectBSetPanel.class), JList.class);
		list.setSelectedIndex(0);
		click(list);
		JBackupOptionPanel options = find(wizard, JBackupOptionPanel.class);
		if (deltaType != null) {
			JIxdariaComboBox combo = find(options, JIxdariaComboBox.class);
			for (int i = 0; i < combo.getItemCount(); i++) {
				if (deltaType.equals(String.valueOf(combo.getItemAt(i)))) {
					combo.setSelectedIndex(i);
				}
			}
		}
		for (JIxdariaCheckBox box : findAll(options, JIxdariaCheckBox.class)) {
			if (box.getText().equals(UIResources.resources.getMessage("RUN_RETENTION_POLICY_AFTER_BACKUP"))) {
				box.setSelected(retention);
			}
		}
		for (JIxdariaBorderButton b : findAll(wizard, JIxdariaBorderButton.class)) {
			if (UIResources.resources.getMessage("BACKUP").equals(b.getButtonText())) {
				click(b);
			}
		}
		JBackupProcessListItem row = find(find(wizard, JBackupProcessPanel.class), JBackupProcessListItem.class);
		while (!"stopped".equals(row.getStatus())) {
			Thread.sleep(100);
		}
		List<String> texts = new ArrayList<String>();
		for (JIxdariaTextLabel label : findAll(row, JIxdariaTextLabel.class)) {
			texts.add(label.getText());
		}
		assertTrue(texts.toString(), texts.contains("Backup completed successfully"));

		shown.clear();
		click(find(row, JViewLogButton.class));
		TableModel rows = find(find(shown.get(0), JBackupLogPanel.class), JTable.class).getModel();
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < rows.getRowCount(); i++) {
			log.append(rows.getValueAt(i, 0)).append('\n');
		}
		assertTrue(log.toString(), log.toString().contains("Backup completed successfully"));
		return log.toString();
	}

	/** The mouse's press, release and click, then the wait for the threads the screen starts on it. */
	private static void click(Component c) throws InterruptedException {
		Component target = c instanceof JIxdariaBasicComponent ? ((JIxdariaBasicComponent) c).getComponent() : c;
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		MouseEvent e = new MouseEvent(target, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.BUTTON1);
		for (java.awt.event.MouseListener l : target.getMouseListeners()) {
			if (!l.getClass().getName().startsWith("javax.swing.")) {
				l.mousePressed(e);
				l.mouseReleased(e);
				l.mouseClicked(e);
			}
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join();
			}
		}
	}

	private static <T> T find(Component root, Class<T> type) {
		List<T> all = findAll(root, type);
		if (all.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName() + " in " + root.getClass().getName());
		}
		return all.get(0);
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
