import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.backupsets.JBSetFilterContentPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBSetFilterItemPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBSetFilterPatternListItem;
import com.ixdaria.AlreRo.ui.backupsets.JBSetRetentionPolicyPeriodPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBackupSetDetailsPanel;
import com.ixdaria.AlreRo.uicomponent.JAddButton;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.explorer.ExplorerTreeNode;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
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
		File pro = ExampleSet.newAppHome(tmp.newFolder("pro"), ExampleSet.PRO_EDITION);
		File lite = ExampleSet.newAppHome(tmp.newFolder("lite"), ExampleSet.LITE_EDITION);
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
		JBackupSetDetailsPanel details = ExampleSet.openFirstBackupSet(ExampleSet.windowRecordingShownPanels(shown), shown);

		// Source: the filter switch, a new filter that excludes names ending with .tmp, and a folder ticked in the advanced picker
		ExampleSet.click(ExampleSet.menuItem(details, "BSET_TAB_SOURCE"));
		JBSetFilterContentPanel filters = ExampleSet.findComponent(details, JBSetFilterContentPanel.class, c -> true);
		ExampleSet.click(ExampleSet.findComponent(filters, JIxdariaSwitch.class, c -> true));
		ExampleSet.click(ExampleSet.findComponent(filters, JAddButton.class, c -> true));
		Component popup = ExampleSet.newestShownPanelHolding(shown, JBSetFilterItemPanel.class);
		ExampleSet.click(ExampleSet.findComponent(popup, AbstractButton.class, c -> ExampleSet.uiText("EXCLUDE_THEM").equals(c.getText())));
		// "All hard disk drives" means the Windows drive letters, of which Linux has none
		ExampleSet.click(ExampleSet.findComponent(popup, AbstractButton.class, c -> ExampleSet.uiText("THIS_FOLDER_ONLY").equals(c.getText())));
		ExampleSet.findComponent(popup, JFilePathItem.class, c -> true).setPath(source.getPath());
		ExampleSet.click(ExampleSet.findComponent(popup, JIxdariaTextLink.class, c -> ExampleSet.uiText("ADD_NEW_PATTERN").equals(c.getText2())));
		ExampleSet.findComponent(ExampleSet.findComponent(popup, JBSetFilterPatternListItem.class, c -> true), JTextField.class, c -> true).setText(".tmp");
		ExampleSet.click(button(popup, "OK"));

		ExampleSet.click(ExampleSet.findComponent(details, JIxdariaTextLink.class, c -> ExampleSet.uiText("I_WOULD_LIKE_TO_CHOOSE_FILES_TO_BACKUP").equals(c.getText2())));
		popup = ExampleSet.newestShownPanelHolding(shown, JTree.class);
		JTree tree = ExampleSet.findComponent(popup, JTree.class, c -> true);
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
		ExampleSet.click(button(popup, "OK"));

		// Retention policy: keep the deleted files for 3 jobs
		ExampleSet.click(ExampleSet.menuItem(details, "BSET_TAB_RETENTION_POLICY"));
		JBSetRetentionPolicyPeriodPanel period = ExampleSet.findComponent(details, JBSetRetentionPolicyPeriodPanel.class, c -> true);
		List<JComboBox> combos = ExampleSet.findAllComponents(period, JComboBox.class);
		combos.get(0).setSelectedItem("3");
		combos.get(1).setSelectedIndex(1);

		ExampleSet.click(button(details, "SAVE"));

		BackupSet saved = new ProjectInfo(lite.getPath(), settings.getPath(), true, true).getProfile().getBackupSetById("1");
		assertEquals(List.of(source.getPath(), added.getPath()), saved.getSelectedSourceList());
		assertTrue(saved.getFilterSettings().getEnabled());
		assertEquals(1, saved.getFilterSettings().getFilters().size());
		assertEquals("JOBS", saved.getRetentionPolicySettings().getUnit());
		assertEquals(3, saved.getRetentionPolicySettings().getPeriod());

		String log = ExampleSet.runBackup(lite, settings);
		assertTrue(log, log.contains("[New File] (100%) " + new File(source, "keep.txt").getPath()));
		assertTrue(log, log.contains("[New File] (100%) " + new File(added, "more.txt").getPath()));
		assertFalse(log, log.contains("skip.tmp"));
		assertTrue(log, log.contains("Backup completed successfully"));
	}

	private static JIxdariaBorderButton button(Component panel, String key) {
		return ExampleSet.findComponent(panel, JIxdariaBorderButton.class, c -> ExampleSet.uiText(key).equals(c.getButtonText()));
	}
}
