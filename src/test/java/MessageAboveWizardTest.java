import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.restore.JRestoreSelectBSetDestPanel;
import com.ixdaria.AlreRo.ui.restore.JRestoreSelectBSetPanel;
import com.ixdaria.AlreRo.ui.restore.JRestoreWizardPanel;
import com.ixdaria.AlreRo.uicomponent.JAdvancedConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileRestorer;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Restore wizard in the main window's layered pane, placed there by the window's own layer
 * methods: its messages and its overwrite question show in front of it, and the answer reaches the
 * restore.
 */
public class MessageAboveWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void restoreWizardMessageAndQuestionShowAboveItAndTheAnswerReachesTheRestore() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		File a = new File(source, "a.txt");
		Files.writeString(a.toPath(), "first version\n");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		ExampleSet.save(settings, set);
		ExampleSet.runBackup(app, settings);
		Files.writeString(a.toPath(), "changed after the backup\n");
		a.setLastModified(a.lastModified() + 2000);
		ProjectHolder.setProjectInfo(new ProjectInfo(app.getPath(), settings.getPath(), true, true));

		JLayeredPane pane = new JLayeredPane();
		JRestoreWizardPanel wizard = new JRestoreWizardPanel(ExampleSet.mainWindowOver(pane));
		wizard.close();
		pickFirst(ExampleSet.findComponent(wizard, JRestoreSelectBSetPanel.class, c -> true));
		pickFirst(ExampleSet.findComponent(wizard, JRestoreSelectBSetDestPanel.class, c -> true));

		// Next with nothing ticked
		ExampleSet.click(ExampleSet.button(wizard, "NEXT"));
		JMessagePanel message = shownAbove(pane, wizard, JMessagePanel.class);
		assertEquals(ExampleSet.uiText("NO_FILES_WERE_SELECTED_TO_RESTORE"), ExampleSet.findComponent(message, JIxdariaTextParagraph.class, c -> true).getText());
		ExampleSet.click(ExampleSet.button(message, "OK"));
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(-1, pane.getIndexOf(message.getParent()));

		// the explorer's ticking is its own job: every top-level entry is ticked in the step's restore set
		ExampleSet.selectEveryTopLevelEntry(ExampleSet.findComponent(wizard, JFileRestorer.class, c -> true).getRestoreSet());
		ExampleSet.click(ExampleSet.button(wizard, "NEXT"));
		// the location step left at the original location; the restore waits for the answer, so the click does not wait for it
		ExampleSet.click(ExampleSet.button(wizard, "RESTORE"), false);
		JAdvancedConfirmPanel question = shownAbove(pane, wizard, JAdvancedConfirmPanel.class);
		assertTrue(ExampleSet.findComponent(question, JIxdariaTextParagraph.class, c -> true).getText().contains(a.getPath()));
		JIxdariaBorderButton cancel = ExampleSet.button(wizard, "CANCEL");
		ExampleSet.click(ExampleSet.button(question, "YES"), false);
		// the wizard's Cancel turns into Close when the restore ends
		while (!"Close".equals(cancel.getButtonText())) {
			Thread.sleep(100);
		}
		assertEquals("first version\n", Files.readString(a.toPath()));
	}

	/** Clicks the first entry of the step's list. */
	private static void pickFirst(Container step) throws InterruptedException {
		JList list = ExampleSet.findComponent(step, JList.class, c -> c.getModel().getSize() > 0);
		list.setSelectedIndex(0);
		ExampleSet.click(list);
	}

	/** The box of the type once the window shows it, checked to stand in front of the wizard. */
	private static <T extends Component> T shownAbove(JLayeredPane pane, Component wizard, Class<T> type) throws Exception {
		while (true) {
			SwingUtilities.invokeAndWait(() -> { });
			for (Component shown : pane.getComponents()) {
				if (!ExampleSet.findAllComponents(shown, type).isEmpty()) {
					assertTrue(shown.isVisible());
					assertTrue(pane.getIndexOf(shown) < pane.getIndexOf(wizard));
					return ExampleSet.findAllComponents(shown, type).get(0);
				}
			}
			Thread.sleep(100);
		}
	}
}
