import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs backups of a file backup set to a local destination through RunBackupSet. The application
 * home names the Lite edition, which on Linux has no licence check (LiteEdition); the Pro edition
 * asks the licence server, whose stand-in refuses.
 */
public class RunBackupSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	private File settings;
	private File source;
	private File dest;

	@Before
	public void makeHomes() throws Exception {
		app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		settings = tmp.newFolder("settings");
		source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "first source file\n");
		Files.writeString(new File(source, "b.txt").toPath(), "second source file\n");
		dest = tmp.newFolder("dest");

		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", dest.getPath())));
		UserProfile profile = ExampleSet.save(settings, set);
	}

	@Test
	public void backupWritesTheSourceFilesEncryptedAndIndexedToTheDestination() throws Exception {
		String log = ExampleSet.runBackup(app, settings);
		assertTrue(log, log.contains("[New File] (100%) " + new File(source, "a.txt").getPath()));
		assertTrue(log, log.contains("[New File] (100%) " + new File(source, "b.txt").getPath()));
		assertTrue(log, log.contains("Backup completed successfully"));

		File[] jobs = new File(dest, "1/blocks").listFiles(File::isDirectory);
		assertEquals(1, jobs.length);
		byte[] block = Files.readAllBytes(new File(jobs[0], "0/000000.bak").toPath());
		// an unencrypted block is a gzip stream (1f 8b) holding the file data
		assertFalse(block.length > 1 && block[0] == (byte) 0x1f && block[1] == (byte) 0x8b);
		assertFalse(new String(block, "ISO-8859-1").contains("source file"));
		assertEquals(1, new File(dest, "1/blocks").list((d, n) -> n.startsWith("index.bdb.")).length);
	}

	@Test
	public void secondRunSendsOnlyTheChangedAndTheAddedFile() throws Exception {
		ExampleSet.runBackup(app, settings);
		File a = new File(source, "a.txt");
		Files.writeString(a.toPath(), "first source file, changed\n");
		a.setLastModified(a.lastModified() + 2000);
		Files.writeString(new File(source, "c.txt").toPath(), "third source file\n");

		String log = ExampleSet.runBackup(app, settings);
		assertTrue(log, log.contains("[Update File] (100%) " + a.getPath()));
		assertTrue(log, log.contains("[New File] (100%) " + new File(source, "c.txt").getPath()));
		assertFalse(log, log.contains(new File(source, "b.txt").getPath()));
		assertTrue(log, log.contains("New files: 1"));
		assertTrue(log, log.contains("Updated files: 1"));
	}

	@Test
	public void anUnknownBackupTypeGivesItsMessage() {
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			RunBackupSet.main(new String[] { app.getPath(), "Example", "WEEKLY", settings.getPath() });
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString(), err.toString().contains("The specified BACKUP TYPE 'WEEKLY' is invalid"));
	}
}
