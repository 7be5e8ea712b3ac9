import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.AppResources;
import com.alrero.backup.BackupLogLoader;
import com.alrero.backup.PlatformFlags;
import com.alrero.backup.SpoolEntry;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.backup.JBackupProcessListItem;
import com.ixdaria.AlreRo.ui.backup.JBackupProcessPanel;
import com.ixdaria.AlreRo.ui.backup.JBackupSelectBSetPanel;
import com.ixdaria.AlreRo.ui.backup.JBackupWizardPanel;
import com.ixdaria.AlreRo.ui.restore.JRestoreProcessPanel;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.utilities.JUtilityLogPanel;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JBackupLogPanel;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckLog;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The job rows and log views a user watches after a backup or restore of the example set (Lite home): the Backup
 * section's row and the Restore section's row follow their job's figures to a worded end, the backup log table (as
 * the row's or the report's View log opens it) shows each entry's type, message and time, and the Utilities' View
 * log popup paints its entries.
 */
public class ProgressRowsAndLogViewsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();
	private File app;
	private File settings;
	private File source;

	@Before
	public void makeHomes() throws Exception {
		app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		settings = tmp.newFolder("settings");
		source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "first source file\n"); // 18 bytes
		Files.writeString(new File(source, "b.txt").toPath(), "second source file\n"); // 19 bytes
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		ExampleSet.save(settings, set);
		ProjectHolder.setProjectInfo(new ProjectInfo(app.getPath(), settings.getPath(), true, true));
	}

	@Test(timeout = 120000)
	public void theBackupRowShowsTheJobsFiguresAndEndsWithItsState() throws Exception {
		JBackupWizardPanel wizard = new JBackupWizardPanel(ExampleSet.windowRecordingShownPanels(shown));
		wizard.close();
		JList list = ExampleSet.findComponent(ExampleSet.findComponent(wizard, JBackupSelectBSetPanel.class, c -> true), JList.class, c -> true);
		list.setSelectedIndex(0);
		ExampleSet.click(list);
		ExampleSet.click(ExampleSet.findComponent(wizard, JIxdariaBorderButton.class, b -> ExampleSet.uiText("BACKUP").equals(b.getButtonText())));
		JBackupProcessListItem row = ExampleSet.findComponent(ExampleSet.findComponent(wizard, JBackupProcessPanel.class, c -> true), JBackupProcessListItem.class, c -> true);
		List<String> texts = waitForTheRowsText(row, "Backup completed successfully");
		assertRowFigures(row, texts);
	}

	@Test(timeout = 120000)
	public void theRestoreRowShowsTheJobsFiguresAndEndsWithItsState() throws Exception {
		ExampleSet.runBackup(app, settings);
		RestoreOption option = new RestoreOption(ProjectHolder.getProjectInfo().getProfile().getBackupSetById("1"));
		option.setDestination("1");
		ExampleSet.selectEveryTopLevelEntry(option.getRestoreSet());
		option.setType(FileSourceType.ALTERNATE);
		option.getRestoreType().setName(tmp.newFolder("restored").getPath());
		option.getRestoreSet().setRestorePermission(PlatformFlags.ALWAYS_RESTORE_PERMISSIONS);
		option.setProfile(new ControllerOptions(false, false, false, false));
		AppResources.beforeRestore(option.getBackupSet());
		JRestoreProcessPanel panel = new JRestoreProcessPanel(new ErrorReporter() {
			public void reportError(int errorType, String message) {
				throw new AssertionError(message);
			}

			public com.ixdaria.AlreRo.ui.ComponentController getFrame() {
				return ExampleSet.windowRecordingShownPanels(shown);
			}
		});
		try {
			panel.setRestoreSource(option);
			JBackupProcessListItem row = ExampleSet.findComponent(panel, JBackupProcessListItem.class, c -> true);
			assertRowFigures(row, waitForTheRowsText(row, "Restore completed successfully"));
		} finally {
			option.release();
		}
	}

	@Test(timeout = 120000)
	public void theBackupLogTableShowsEachEntrysTypeMessageAndTime() throws Exception {
		ExampleSet.runBackup(app, settings);
		String job = (String) BackupLogLoader.listTimestamps("1", ProjectHolder.getProjectInfo()).get(0);
		// as the report's and the row's View log open it
		JBackupLogPanel log = new JBackupLogPanel(ExampleSet.windowRecordingShownPanels(shown), UIConstants.REPORT_SECTION_COLOR, "1", job, "1", "");
		JTable table = ExampleSet.findComponent(log, JTable.class, c -> true);
		int row = -1;
		for (int i = 0; i < table.getRowCount() && row < 0; i++) {
			if (((SpoolEntry) table.getValueAt(i, 1)).message.startsWith("[New File]")) {
				row = i;
			}
		}
		SpoolEntry entry = (SpoolEntry) table.getValueAt(row, 1);
		JLabel type = cell(table, row, 0);
		assertNotNull(type.getIcon());
		assertEquals(ExampleSet.uiText("INFORMATION"), ((javax.swing.JComponent) table.prepareRenderer(table.getCellRenderer(row, 0), row, 0)).getToolTipText());
		assertEquals(entry.message, cell(table, row, 1).getText());
		assertTrue(entry.message, entry.message.endsWith(new File(source, "a.txt").getPath()) || entry.message.endsWith(new File(source, "b.txt").getPath()));
		assertTrue(cell(table, row, 2).getText(), cell(table, row, 2).getText().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test(timeout = 120000)
	public void theUtilitiesLogPopupPaintsTheCheckLog() throws Exception {
		ExampleSet.runBackup(app, settings);
		ProjectInfo pi = ProjectHolder.getProjectInfo();
		com.ixdaria.obc.core.profile.BackupSet bs = pi.getProfile().getBackupSetById("1");
		// as the Utilities' data integrity check runs it, then its View log button
		pi.getIntegrityCheckManager().runCheck(pi, bs, bs.getDestinationSettings().findDestinationById("1"), false, new com.alrero.backup.LogEventAdapter() {
				}, 
				new ArrayList<String>(), new IntegrityCheckLog(pi.getSettingHome()), null);
		JUtilityLogPanel popup = new JUtilityLogPanel(ExampleSet.windowRecordingShownPanels(shown), UIConstants.UTILITIES_SECTION_COLOR, pi.getSystemLogger(), "IntegrityCheck");
		popup.setSize(1000, 700);
		popup.validate();
		BufferedImage image = new BufferedImage(1000, 700, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		popup.printAll(g);
		g.dispose();
		JTable table = ExampleSet.findComponent(popup, JTable.class, c -> true);
		assertTrue(table.getRowCount() > 0);
		assertTrue(cell(table, 0, 1).getText(), cell(table, 0, 1).getText().startsWith("Data integrity check of backup set \"Example\""));
		assertTrue(cell(table, 0, 0).getText(), cell(table, 0, 0).getText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	/** The texts of the row's labels once one reads the end text (at most 5 s after the row stopped). */
	private static List<String> waitForTheRowsText(JBackupProcessListItem row, String end) throws InterruptedException {
		long deadline = Long.MAX_VALUE;
		while (true) {
			List<String> texts = new ArrayList<String>();
			for (JIxdariaTextLabel label : ExampleSet.findAllComponents(row, JIxdariaTextLabel.class)) {
				texts.add(label.getText());
			}
			if (texts.contains(end) || System.currentTimeMillis() > deadline) {
				assertTrue(texts.toString(), texts.contains(end));
				return texts;
			}
			if (deadline == Long.MAX_VALUE && "stopped".equals(row.getStatus())) {
				deadline = System.currentTimeMillis() + 5000L;
			}
			Thread.sleep(100);
		}
	}

	/** The bar at 100%, the job's start and end times, the two files done and nothing left (sizes as the engine counts them). */
	private static void assertRowFigures(JBackupProcessListItem row, List<String> texts) {
		assertEquals(100, ExampleSet.findComponent(row, JProgressBar.class, c -> true).getValue());
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches(time + " - " + time)));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("Done: 2 file\\(s\\), [0-9.]+k?B")));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Left: 0B, about 0 second(s), at ")));
	}

	/** The label that the table's renderer shows in the cell. */
	private static JLabel cell(JTable table, int row, int column) {
		return ExampleSet.findComponent(table.prepareRenderer(table.getCellRenderer(row, column), row, column), JLabel.class, c -> true);
	}
}
