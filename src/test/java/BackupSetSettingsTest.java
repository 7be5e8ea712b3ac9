import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backupsets.JBSetFilterContentPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBSetFilterItemPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBSetFilterPatternListItem;
import com.ixdaria.AlreRo.ui.backupsets.JBSetRetentionPolicyPeriodPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBackupSetDetailsPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBackupSetsSectionPanel;
import com.ixdaria.AlreRo.uicomponent.JAddButton;
import com.ixdaria.AlreRo.uicomponent.JAddNewBSetList;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JMenuSectionBasePanel;
import com.ixdaria.AlreRo.uicomponent.explorer.ExplorerTreeNode;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.uicomponent.JIxdariaBasicComponent;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example set edited in the Backup Sets section as a Pro user does it (the set opened from the
 * list, a filter leaving out *.tmp and an added folder on the Source page, the retention policy page,
 * Save), then read back from settings.sys and backed up by RunBackupSet with a Lite home.
 */
public class BackupSetSettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Every panel the screens hand to the main window, newest last. */
	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();

	@Test(timeout = 120000)
	public void editedSettingsAreSavedAndTheNextBackupFollowsThem() throws Exception {
		File pro = tmp.newFolder("pro");
		Files.writeString(new File(pro, "config.ini").toPath(), "app.system.product.name=cbp\n");
		File lite = tmp.newFolder("lite");
		Files.writeString(new File(lite, "config.ini").toPath(), "app.system.product.name=cbl\n");
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		File added = tmp.newFolder("added");
		Files.writeString(new File(source, "keep.txt").toPath(), "keep\n");
		Files.writeString(new File(source, "skip.tmp").toPath(), "skip\n");
		Files.writeString(new File(added, "more.txt").toPath(), "more\n");
		com.ixdaria.obx.cxp.cloud.BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		ExampleSet.save(settings, set);

		ProjectHolder.setProjectInfo(new ProjectInfo(pro.getPath(), settings.getPath(), true, true));
		ComponentController window = (ComponentController) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ComponentController.class }, (proxy, method, args) -> {
					if (args != null && args[0] instanceof Component) {
						shown.add((Component) args[0]);
					}
					return null;
				});
		JBackupSetsSectionPanel section = new JBackupSetsSectionPanel(window);
		section.reload();
		JList list = find(find(section, JAddNewBSetList.class, c -> true), JList.class, c -> true);
		list.setSelectedIndex(0);
		click(list);
		JBackupSetDetailsPanel details = (JBackupSetDetailsPanel) last(JBackupSetDetailsPanel.class);

		// Source: the filter switch, a new filter that excludes names ending with .tmp, and a folder ticked in the advanced picker
		click(menuItem(details, "BSET_TAB_SOURCE"));
		JBSetFilterContentPanel filters = find(details, JBSetFilterContentPanel.class, c -> true);
		click(find(filters, JIxdariaSwitch.class, c -> true));
		click(find(filters, JAddButton.class, c -> true));
		Component popup = last(JBSetFilterItemPanel.class);
		click(find(popup, AbstractButton.class, c -> text("EXCLUDE_THEM").equals(c.getText())));
		// "All hard disk drives" means the Windows drive letters, of which Linux has none
		click(find(popup, AbstractButton.class, c -> text("THIS_FOLDER_ONLY").equals(c.getText())));
		find(popup, JFilePathItem.class, c -> true).setPath(source.getPath());
		click(find(popup, JIxdariaTextLink.class, c -> text("ADD_NEW_PATTERN").equals(c.getText2())));
		find(find(popup, JBSetFilterPatternListItem.class, c -> true), JTextField.class, c -> true).setText(".tmp");
		click(button(popup, "OK"));

		click(find(details, JIxdariaTextLink.class, c -> text("I_WOULD_LIKE_TO_CHOOSE_FILES_TO_BACKUP").equals(c.getText2())));
		popup = last(JTree.class);
		JTree tree = find(popup, JTree.class, c -> true);
		TreePath path = new TreePath(tree.getModel().getRoot());
		List<String> folders = new ArrayList<String>();
		for (File f = added; f != null; f = f.getParentFile()) {
			folders.add(0, f.getPath());
		}
		for (String folder : folders) {
			tree.expandPath(path);
			ExplorerTreeNode parent = (ExplorerTreeNode) path.getLastPathComponent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (folder.equals(String.valueOf(((ExplorerTreeNode) parent.getChildAt(i)).getUserObject()))) {
					path = path.pathByAddingChild(parent.getChildAt(i));
				}
			}
		}
		((ExplorerTreeNode) path.getLastPathComponent()).select();
		click(button(popup, "OK"));

		// Retention policy: keep the deleted files for 3 jobs
		click(menuItem(details, "BSET_TAB_RETENTION_POLICY"));
		JBSetRetentionPolicyPeriodPanel period = find(details, JBSetRetentionPolicyPeriodPanel.class, c -> true);
		List<JComboBox> combos = findAll(period, JComboBox.class);
		combos.get(0).setSelectedItem("3");
		combos.get(1).setSelectedIndex(1);

		click(button(details, "SAVE"));

		BackupSet saved = new ProjectInfo(lite.getPath(), settings.getPath(), true, true).getProfile().getBackupSetById("1");
		assertEquals(List.of(source.getPath(), added.getPath()), saved.getSelectedSourceList());
		assertTrue(saved.getFilterSettings().getEnabled());
		assertEquals(1, saved.getFilterSettings().getFilters().size());
		assertEquals("JOBS", saved.getRetentionPolicySettings().getUnit());
		assertEquals(3, saved.getRetentionPolicySettings().getPeriod());

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			new RunBackupSet().runBackup(lite.getPath(), settings.getPath(), "Example", "FILE");
		} finally {
			System.setOut(old);
		}
		String log = out.toString();
		assertTrue(log, log.contains("[New File] (100%) " + new File(source, "keep.txt").getPath()));
		assertTrue(log, log.contains("[New File] (100%) " + new File(added, "more.txt").getPath()));
		assertFalse(log, log.contains("skip.tmp"));
		assertTrue(log, log.contains("Backup completed successfully"));
	}

	private static String text(String key) {
		return UIResources.resources.getMessage(key);
	}

	private static JMenuSectionBasePanel.MenuItem menuItem(Container details, String key) {
		return find(details, JMenuSectionBasePanel.MenuItem.class, c -> text(key).equals(c.getText()));
	}

	private static JIxdariaBorderButton button(Component panel, String key) {
		return find(panel, JIxdariaBorderButton.class, c -> text(key).equals(c.getButtonText()));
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
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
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
