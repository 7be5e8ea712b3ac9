import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunUpgrade51Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String home) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			RunUpgrade51.main(new String[] { home });
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void runsTheUpgradeScriptWithTheHome() throws Exception {
		File home = tmp.newFolder("home");
		File bin = new File(home, "aua/bin");
		bin.mkdirs();
		File seen = new File(home, "seen");
		Files.writeString(new File(bin, "upgrade51.sh").toPath(), "echo \"$1\" > " + seen.getAbsolutePath() + "\n");
		run(home.getPath());
		assertEquals(home.getAbsolutePath(), Files.readString(seen.toPath()).trim());
	}

	@Test(timeout = 60000)
	public void aScriptWithMuchOutputRunsToItsEnd() throws Exception {
		File home = new File(tmp.getRoot(), "big");
		new File(home, "aua/bin").mkdirs();
		Files.writeString(new File(home, "aua/bin/upgrade51.sh").toPath(), "head -c 1000000 /dev/zero\nhead -c 1000000 /dev/zero >&2\ntouch \"$1/done\"\n");
		run(home.getPath());
		assertTrue(new File(home, "done").exists());
	}

	@Test
	public void aHomeWithoutAuaGivesItsMessage() throws Exception {
		String out = run(tmp.newFolder("bare").getPath());
		assertTrue(out, out.contains("AUA_HOME not found!"));
	}
}
