import static org.junit.Assert.assertTrue;

import com.ixdaria.AlreRo.ui.backupsets.JBackupSetDetailsPanel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LotusDominoSettings;
import com.ixdaria.obx.cxp.cloud.MSExMailboxSettings;

import java.awt.Component;
import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Source page of a Lotus Domino set, opened from the set's page in the Backup Sets section as
 * a Pro user does it: the page creates the set's Lotus backup manager, which here stops at the
 * Lotus library that this machine lacks, and shows that message. A mailbox (MAPI) set, a type that
 * Linux does not offer for new sets, opens as its own type and stops at the Windows utilities.
 */
public class LotusSourcePageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();

	@Test(timeout = 120000)
	public void theSourcePageShowsWhyTheLotusBackupManagerCannotBeMade() throws Exception {
		String text = sourcePageMessage("Lotus Domino", new LotusDominoSettings("", new File(tmp.newFolder("domino"), "notes.ini").getPath()));
		assertTrue(text, text.contains("Unable to load library LotusBackup"));
	}

	@Test(timeout = 120000)
	public void theMailboxSetsSourcePageShowsWhyItsManagerCannotBeMade() throws Exception {
		String text = sourcePageMessage("Microsoft Exchange Mail (MAPI)", new MSExMailboxSettings("14"));
		assertTrue(text, text.contains("Cannot initialize WindowsUtil"));
	}

	/** Saves a set of the type, opens its page from the Backup Sets list, clicks Source and returns the message shown. */
	private String sourcePageMessage(String type, AbstractApplicationSettings applicationSettings) throws Exception {
		File pro = ExampleSet.newAppHome(tmp.newFolder("pro"), ExampleSet.PRO_EDITION);
		File settings = tmp.newFolder("settings");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), "names.nsf");
		set.setName(type);
		set.setType(type);
		set.setApplicationSettings(applicationSettings);
		ExampleSet.save(settings, set);

		JBackupSetDetailsPanel details = ExampleSet.openFirstSetPage(pro, settings, shown);
		ExampleSet.click(ExampleSet.menuItem(details, "BSET_TAB_SOURCE"));

		Component message = ExampleSet.newestShownPanelHolding(shown, JMessagePanel.class);
		return ExampleSet.findComponent(message, JIxdariaTextParagraph.class, c -> true).getText();
	}
}
