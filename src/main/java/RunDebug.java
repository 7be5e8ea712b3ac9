/**
 * Entry point that does nothing when run.
 */
public class RunDebug extends ClasspathLoader {

	public static void main(final String[] args) {
	}

}
