import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.utilities.JExportImportSettingsUtilityPanel;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Export/Import Settings utility as its two buttons run it: export writes the profile, with
 * its backup sets, to settings.sys in the folder chosen; importing that file after the sets were
 * changed puts the exported sets back in the profile and in its file.
 */
public class ExportImportSettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Approves the given file in place of the dialog. */
	static final class Chooser extends JFileChooser {
		private final File choice;

		Chooser(File choice) {
			this.choice = choice;
		}

		public int showDialog(Component parent, String approveButtonText) {
			return APPROVE_OPTION;
		}

		public File getSelectedFile() {
			return choice;
		}
	}

	/** The screen, with the file choosers it shares set to answer the folder and file given. */
	static final class Screen extends JExportImportSettingsUtilityPanel {
		Screen(File exportFolder, File importFile) {
			super(null);
			new JFilePathItem() {
				{
					fileChooser = new Chooser(exportFolder);
				}
			};
			importFileChooser = new Chooser(importFile);
		}
	}

	/** A press and release of the mouse on the button. */
	private static void click(JIxdariaButton button) {
		Component c = button.getComponent();
		for (MouseListener l : c.getMouseListeners()) {
			l.mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
		}
	}

	@Test(timeout = 60000)
	public void importingTheExportedFileGivesBackTheExportedBackupSets() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), tmp.newFolder("source").getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		ExampleSet.save(settings, set);
		ProjectInfo pi = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(pi);

		File out = tmp.newFolder("export");
		File exported = new File(out, "settings.sys");
		Screen screen = new Screen(out, exported);
		List<JIxdariaButton> buttons = new ArrayList<JIxdariaButton>();
		JBulletLabel status = null;
		List<Component> all = new ArrayList<Component>(List.of(screen));
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof JIxdariaButton) {
				buttons.add((JIxdariaButton) all.get(i));
			} else if (all.get(i) instanceof JBulletLabel) {
				status = (JBulletLabel) all.get(i);
			}
			if (all.get(i) instanceof Container) {
				all.addAll(List.of(((Container) all.get(i)).getComponents()));
			}
		}
		// Export now
		click(buttons.get(0));
		String settingsXml = Files.readString(pi.getProfileFile().toPath());
		assertEquals(settingsXml, Files.readString(exported.toPath()));

		// the set changed since: another name, its destination gone, and a second set
		UserProfile profile = pi.getProfile();
		com.ixdaria.obc.core.profile.BackupSet changed = profile.getBackupSetById("1");
		changed.setName("Changed");
		changed.getDestinationSettings().getDestinations().clear();
		BackupSet other = ExampleSet.newSet(tmp.newFolder("temp2").getPath(), tmp.newFolder("source2").getPath());
		other.setID("2");
		profile.getBackupSets().add(com.ixdaria.obc.core.profile.BackupSet.getInstance(pi, other));
		profile.save();

		// Import now: the import runs on a thread of its own
		click(buttons.get(1));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().equals(JExportImportSettingsUtilityPanel.class.getName() + "$1")) {
				t.join();
			}
		}
		assertEquals(UIResources.resources.getMessage("IMPORT_SETTINGS_SUCCESSFULLY_MSG"), status.getText());
		assertEquals(settingsXml, Files.readString(pi.getProfileFile().toPath()));
		assertFalse(new File(pi.getProfileFile().getPath() + ".tmp").exists());
		assertEquals(1, profile.getBackupSets().size());
		com.ixdaria.obc.core.profile.BackupSet imported = profile.getBackupSetById("1");
		assertEquals("Example", imported.getName());
		assertEquals(1, imported.getDestinationSettings().getDestinations().size());
		// the sets held while the import ran are let go
		File running1 = new File(imported.getIpcDir(), "running");
		File running2 = new File(imported.getIpcDir().getParentFile(), "2/running");
		for (int i = 0; i < 100 && (running1.exists() || running2.exists()); i++) {
			Thread.sleep(100);
		}
		assertFalse(running1.exists());
		assertFalse(running2.exists());
	}
}
