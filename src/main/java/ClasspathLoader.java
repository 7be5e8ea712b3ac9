import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the command-line programs: populates the class path with the application's libraries,
 * the jar files in the lib folder of the application home, through a class loader that the
 * current thread then uses.
 */
public class ClasspathLoader {

	protected static void addLibrariesFrom(String appHome) throws MalformedURLException {
		File[] jars = new File(appHome, "lib").listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			return;
		}
		List<URL> urls = new ArrayList<URL>();
		for (File jar : jars) {
			urls.add(jar.toURI().toURL());
		}
		Thread thread = Thread.currentThread();
		thread.setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), thread.getContextClassLoader()));
	}
}
