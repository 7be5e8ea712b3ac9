import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.JSplashScreen;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Desktop start: RunDesktop [APP_HOME [SETTING_HOME]]. Loads the libraries of APP_HOME, makes the
 * project info in GUI mode as RunBackupSet makes it, shows the splash screen and opens the main window.
 */
public class RunDesktop extends ClasspathLoader {
	public static void main(String[] args) throws Exception {
		String appHome = args.length > 0 ? args[0] : "..";
		addLibrariesFrom(appHome);
		ProjectHolder.setProjectInfo(new ProjectInfo(appHome, args.length > 1 ? args[1] : null, true, true));
		JSplashScreen.showSplashScreen();
		JMainFrame.launch();
	}
}
