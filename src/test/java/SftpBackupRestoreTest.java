import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alrero.backup.JobStatus;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.SftpDestination;

import java.io.File;
import java.nio.file.Files;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file backup set whose destination is an SFTP server (Apache MINA SSHD on 127.0.0.1), backed up
 * by RunBackupSet and restored as the Restore screen does (RestoreOption, BackupSetActions.startRestore2).
 */
public class SftpBackupRestoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SshServer server;

	@Before
	public void startServer() throws Exception {
		server = ExampleSet.startSftpServer(tmp);
	}

	@After
	public void stopServer() throws Exception {
		server.stop(true);
	}

	@Test(timeout = 120000)
	public void backsUpToTheSftpServerAndRestoresTheFilesByteForByte() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "over sftp\n");
		new File(source, "sub").mkdir();
		byte[] big = new byte[1024 * 1024 + 17];
		new java.util.Random(1).nextBytes(big);
		Files.write(new File(source, "sub/big.bin").toPath(), big);
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new SftpDestination("2", "SFTP", ExampleSet.sftpAccessWithLearnedHostKey(server, tmp.newFolder()), false));
		ExampleSet.save(settings, set);

		ExampleSet.runBackup(app, settings);
		// the second run reads the set's index back from the server, as the temporary folder is gone
		Files.writeString(new File(source, "a.txt").toPath(), "second\n");
		new File(source, "a.txt").setLastModified(new File(source, "a.txt").lastModified() + 2000);
		ExampleSet.runBackup(app, settings);

		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(info);
		File target = tmp.newFolder("target");
		assertEquals(JobStatus.COMPLETED, ExampleSet.restoreEveryTopLevelEntry(info.getProfile().getBackupSetById("1"), "2", null, target).status);
		File restored = new File(target, source.getPath());
		assertEquals("second\n", Files.readString(new File(restored, "a.txt").toPath()));
		assertArrayEquals(big, Files.readAllBytes(new File(restored, "sub/big.bin").toPath()));
	}
}
