import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupState;
import com.alrero.backup.EventAdapter;
import com.alrero.backup.EventDispatcher;
import com.alrero.backup.JobStatus;
import com.alrero.backup.PlatformFlags;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.uicomponent.explorer.RestoreFileNode2;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.HostKeyNotTrustedException;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.SftpDestination;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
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
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey.ser").toPath()));
		server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(tmp.newFolder("sftphome").toPath()));
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop(true);
	}

	/**
	 * The destination's settings with the host key the program learns from the refusal of a
	 * server it does not trust yet.
	 */
	private CloudAccessInfo accessInfo() throws Exception {
		CloudAccessInfo unknown = new CloudAccessInfo("127.0.0.1", server.getPort(), "alice", "secret", "", "backup", null);
		try {
			CloudManager.create(new SftpDestination("2", "SFTP", unknown, false).createAccessInfo(null, null), tmp.newFolder(), new CloudEventSource(), null).shutdown2();
			fail("unknown host key trusted");
		} catch (HostKeyNotTrustedException e) {
			return new CloudAccessInfo("127.0.0.1", server.getPort(), "alice", "secret", e.getKey(), "backup", null);
		}
		return null;
	}

	@Test(timeout = 120000)
	public void backsUpToTheSftpServerAndRestoresTheFilesByteForByte() throws Exception {
		File app = tmp.newFolder("app");
		Files.writeString(new File(app, "config.ini").toPath(), "app.system.product.name=cbl\n");
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "over sftp\n");
		new File(source, "sub").mkdir();
		byte[] big = new byte[1024 * 1024 + 17];
		new java.util.Random(1).nextBytes(big);
		Files.write(new File(source, "sub/big.bin").toPath(), big);
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new SftpDestination("2", "SFTP", accessInfo(), false));
		ExampleSet.save(settings, set);

		backup(app, settings);
		// the second run reads the set's index back from the server, as the temporary folder is gone
		Files.writeString(new File(source, "a.txt").toPath(), "second\n");
		new File(source, "a.txt").setLastModified(new File(source, "a.txt").lastModified() + 2000);
		backup(app, settings);

		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(info);
		RestoreOption option = new RestoreOption(info.getProfile().getBackupSetById("1"));
		option.setDestination("2");
		File target = tmp.newFolder("target");
		final BackupState[] end = new BackupState[1];
		try {
			RestoreSet rset = option.getRestoreSet();
			for (RestoreFile file : RestoreFileNode2.listRestoreFiles(rset, "", "")) {
				rset.doUserSelect(file);
			}
			option.setType(FileSourceType.ALTERNATE);
			option.getRestoreType().setName(target.getPath());
			rset.setRestorePermission(PlatformFlags.ALWAYS_RESTORE_PERMISSIONS);
			ControllerOptions options = new ControllerOptions(false, false, false, false);
			option.setProfile(options);
			AppResources.beforeRestore(option.getBackupSet());
			final CountDownLatch done = new CountDownLatch(1);
			EventDispatcher events = new EventDispatcher();
			events.addListener(new EventAdapter() {
				public void onStatus(FiredEvent event) {
					end[0] = (BackupState) event.getData();
					done.countDown();
				}
			});
			BackupSetActions.startRestore2(rset, option.getRestoreType(), events, option.getRestoreProfile(), options, null);
			done.await();
		} finally {
			option.release();
		}
		assertEquals(JobStatus.COMPLETED, end[0].status);
		File restored = new File(target, source.getPath());
		assertEquals("second\n", Files.readString(new File(restored, "a.txt").toPath()));
		assertArrayEquals(big, Files.readAllBytes(new File(restored, "sub/big.bin").toPath()));
	}

	private static void backup(File app, File settings) {
		PrintStream old = System.out;
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		try {
			new RunBackupSet().runBackup(app.getPath(), settings.getPath(), "Example", "FILE");
		} finally {
			System.setOut(old);
		}
	}
}
