import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClasspathLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theJarsOfTheLibFolderComeOnTheClassPath() throws Exception {
		File lib = tmp.newFolder("home", "lib");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "extra.jar")))) {
			jar.putNextEntry(new ZipEntry("extra-resource.txt"));
			jar.write("x".getBytes());
		}
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		try {
			ClasspathLoader.addLibrariesFrom(lib.getParent());
			assertNotNull(Thread.currentThread().getContextClassLoader().getResource("extra-resource.txt"));
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	}
}
