package com.ixdaria.AlreRo.ui.backupsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.EventMulticaster;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.uicomponent.explorer.ExplorerTreeNode;
import com.ixdaria.AlreRo.uicomponent.explorer.JTreeExplorer;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JTree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A new file backup set made through the Backup Sets section's wizard (JNewBackupSetWizard and its
 * pages: name, source picked in the advanced source tree, a local destination from the destination
 * editor, a custom encryption key), which the section saves to settings.sys; the set reloads from
 * there and RunBackupSet backs it up (Lite edition home, no licence check on Linux).
 */
public class NewBackupSetWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The window: popups put up (hideComponent) and panels taken down (addComponent). */
	private final BlockingQueue<Component> shown = new LinkedBlockingQueue<Component>();
	private final BlockingQueue<Component> closed = new LinkedBlockingQueue<Component>();
	private final ComponentController window = new ComponentController() {
		public void addComponent(Component comp) { closed.add(comp); }
		public void setStatus(String msg) { }
		public void removeComponent(Component comp) { }
		public void enableComponent(Component comp) { }
		public void disableComponent(Component comp) { }
		public void showComponent(Component comp) { }
		public void hideComponent(Component comp) { shown.add(comp); }
		public void addComponentAt(Component comp, int index) { }
		public void refreshComponents() { }
	};

	@Test(timeout = 120000)
	public void theWizardSavesANewSetThatReloadsAndBacksUp() throws Exception {
		File app = tmp.newFolder("app");
		Files.writeString(new File(app, "config.ini").toPath(), "app.system.product.name=cbl\n");
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "wizard source file\n");
		File dest = tmp.newFolder("dest");
		// the temporary folder a new set gets lies under java.io.tmpdir
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.newFolder("tmpdir").getPath());
		try {
			ProjectHolder.setProjectInfo(new ProjectInfo(app.getPath(), settings.getPath(), true, true));
			JBackupSetsSectionPanel section = new JBackupSetsSectionPanel(window);
			section.reload();
			JNewBackupSetWizard wizard = new JNewBackupSetWizard(window, section);

			// 1. name
			((com.ixdaria.afc.uicomponent.JIxdariaTextField) field(field(wizard, "generalPanel"), "nameField")).setText("Wizard set");
			wizard.advanceStep();

			// 2. source: the source folder ticked in the advanced source tree, then OK
			JBSetLnxFileBuSrcPanel sourcePanel = (JBSetLnxFileBuSrcPanel) field(wizard, "sourcePanel");
			JBSetLnxFileBuSrcPanel.runAdvancedSelection(sourcePanel);
			JBSetAdvancedBackupSourcePanel.JBSetAdvancedBackupSourcePopupPanel sourcePopup = (JBSetAdvancedBackupSourcePanel.JBSetAdvancedBackupSourcePopupPanel) shown.poll(10, TimeUnit.SECONDS);
			ExplorerTreeNode node = (ExplorerTreeNode) find(sourcePopup, JTree.class).getModel().getRoot();
			while (!source.equals(node.getUserObject())) {
				node.loadChildren();
				ExplorerTreeNode next = null;
				for (int i = 0; i < node.getChildCount(); i++) {
					ExplorerTreeNode child = (ExplorerTreeNode) node.getChildAt(i);
					if (child.getUserObject() instanceof File && JTreeExplorer.isSubPath(((File) child.getUserObject()).getPath(), source.getPath()))
						next = child;
				}
				node = next;
			}
			node.select();
			closed.clear();
			sourcePopup.onOk();
			assertEquals(sourcePopup, closed.poll(10, TimeUnit.SECONDS));
			wizard.advanceStep();

			// 3. schedule as it comes
			if (wizard.getKey().endsWith("_Schedule.html"))
				wizard.advanceStep();

			// 4. destination: a new local destination from the destination editor
			JBSetDestinationPanel destinationPanel = (JBSetDestinationPanel) field(wizard, "destinationPanel");
			JBSetDestinationItemPanel editor = new JBSetDestinationItemPanel(window, null, (EventMulticaster) field(destinationPanel, "destinationRowModel"), destinationPanel.backupSet, section);
			editor.showPopup();
			JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel destinationPopup = (JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel) shown.poll(10, TimeUnit.SECONDS);
			((com.ixdaria.afc.uicomponent.JIxdariaTextField) field(editor, "topDirectoryField")).setText(dest.getPath());
			closed.clear();
			destinationPopup.onOk();
			assertEquals(destinationPopup, closed.poll(10, TimeUnit.SECONDS));
			wizard.advanceStep();

			// 5. encryption: custom key
			JBSetCreateEncryptionPanel encryption = (JBSetCreateEncryptionPanel) field(wizard, "encryptionPanel");
			((JComboBox) field(encryption, "encryptionTypeComboBox")).setSelectedIndex(1);
			((com.ixdaria.afc.uicomponent.JIxdariaPasswordField) field(encryption, "encryptingKeyField")).setText("wizard-key");
			((com.ixdaria.afc.uicomponent.JIxdariaPasswordField) field(encryption, "retypeEncryptingKeyField")).setText("wizard-key");
			wizard.advanceStep();
			assertEquals(null, wizard.getKey()); // the last page
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}

		ProjectInfo reloaded = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		assertEquals(1, reloaded.getProfile().getBackupSets().size());
		BackupSet set = (BackupSet) reloaded.getProfile().getBackupSets().get(0);
		assertEquals("Wizard set", set.getName());
		assertEquals(List.of(source.getPath()), new ArrayList<Object>(set.getSelectedSourceList()));
		ArrayList<AbstractDestination> destinations = set.getDestinationSettings().getDestinations();
		assertEquals(1, destinations.size());
		assertEquals(dest.getPath(), destinations.get(0).getTopDir());
		assertEquals("wizard-key", set.getEncryptionSettings().getKey());

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Object run = Class.forName("RunBackupSet").getDeclaredConstructor().newInstance();
			run.getClass().getMethod("runBackup", String.class, String.class, String.class, String.class).invoke(run, app.getPath(), settings.getPath(), "Wizard set", "FILE");
		} finally {
			System.setOut(old);
		}
		String log = out.toString();
		assertTrue(log, log.contains("[New File] (100%) " + new File(source, "a.txt").getPath()));
		assertTrue(log, log.contains("Backup completed successfully"));
		File[] jobs = new File(dest, set.getID() + "/blocks").listFiles(File::isDirectory);
		assertEquals(1, jobs.length);
		byte[] block = Files.readAllBytes(new File(jobs[0], "0/000000.bak").toPath());
		assertFalse(new String(block, "ISO-8859-1").contains("wizard source file"));
	}

	private static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}
}
