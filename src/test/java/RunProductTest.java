import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunProductTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** RunProduct ends with System.exit, so it runs in a JVM of its own. */
	private String run(String buildFile) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "RunProduct", buildFile)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	@Test
	public void runsTheDefaultTargetAndPrintsItsOutput() throws Exception {
		File build = tmp.newFile("build.xml");
		Files.writeString(build.toPath(), "<project default=\"hello\"><target name=\"other\"><echo message=\"not this one\"/></target>"
				+ "<target name=\"hello\"><echo message=\"hello from the default target\"/></target></project>");
		String out = run(build.getPath());
		assertTrue(out, out.contains("hello from the default target"));
		assertTrue(out, !out.contains("not this one"));
		assertTrue(out, out.contains("Cleaned up ANT"));
	}

	@Test
	public void aMissingBuildFileIsReported() throws Exception {
		String out = run(new File(tmp.getRoot(), "none.xml").getPath());
		assertTrue(out, out.contains("Unable to run, reason: ") && out.contains("none.xml not found"));
	}
}
