import com.alrero.backup.SystemInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RunUpgrade51 {

	/**
	 * All work is done in the constructor; failures are printed instead of thrown.
	 */
	private RunUpgrade51(String sProductHome) {

		try {
			File home = new File(sProductHome);

			if (home.exists()) {
				System.out.println("Upgrade Product compatible for 5.1.X.X to 5.2.0.0");
			} else {
				System.out.println("Given Product Home " + sProductHome + " not found!");
				return;
			}

			// init
			File file;
			// checking aua home
			File auaHome = new File(home, "aua");
			if (!auaHome.exists()) {
				throw new FileNotFoundException("AUA_HOME not found!");
			}
			// checking aua/bin home
			File auaBin = new File(auaHome, "bin");
			if (!auaBin.exists()) {
				throw new FileNotFoundException("AUA_HOME/bin not found!");
			}
			String cmdStr = "";
			String sAbsoluteHome = home.getAbsolutePath();
			// Each platform runs its own script from aua/bin, passing the product home as the only
			// argument.
			if (SystemInfo.isWindows) {
				// checking aua/bin/upgrade51.bat
				file = new File(auaBin, "upgrade51.bat");
				if (!file.exists()) {
					throw new FileNotFoundException("AUA_HOME/bin/upgrade51.bat not found!");
				}
				String sUpgradePath = "" + sAbsoluteHome + "\\aua\\bin\\upgrade51.bat";
				// Quoted so that Windows paths containing spaces reach the batch file as single
				// arguments.
				cmdStr = "\"" + sUpgradePath + "\" \"" + sAbsoluteHome + "\"";
			} else if (SystemInfo.isNetWare) {
				// checking aua/bin/upgrade51.ncf
				file = new File(auaBin, "upgrade51.ncf");
				if (!file.exists()) {
					throw new FileNotFoundException("AUA_HOME/bin/upgrade51.ncf not found!");
				}
				String sUpgradePath = "" + sAbsoluteHome + "/aua/bin/upgrade51.ncf";
				cmdStr = sUpgradePath + " " + sAbsoluteHome;
			} else {
				// checking aua/bin/upgrade51.sh
				file = new File(auaBin, "upgrade51.sh");
				if (!file.exists()) {
					throw new FileNotFoundException("AUA_HOME/bin/upgrade51.sh not found!");
				}
				String sUpgradePath = "" + sAbsoluteHome + "/aua/bin/upgrade51.sh";
				// Runtime.exec splits this string on spaces, so a home path with spaces is split
				// into more than one argument.
				cmdStr = "/bin/sh " + sUpgradePath + " " + sAbsoluteHome;
			}
			try {
				// runs the upgrade script and waits for it to finish
				Process p = Runtime.getRuntime().exec(cmdStr);
				// Output and error streams are read to the end so the script cannot block on a
				// full pipe while the caller waits.
				p.getOutputStream().close();
				final InputStream errStream = p.getErrorStream();
				Thread errDrain = new Thread() {
					public void run() {
						drain(errStream);
					}
				};
				errDrain.start();
				drain(p.getInputStream());
				p.waitFor();
				errDrain.join();
				// on completion
				int iExitValue = p.exitValue();
				// A non-zero exit is only printed; it does not raise an error.
				if (iExitValue != 0) {
					System.out.println("Exit Value is : " + iExitValue);
				}

			} catch (IOException e) {
				throw new Exception("Error exec: " + cmdStr + ", error: " + e);
			} catch (InterruptedException e) {
				// On interruption, returns without reporting whether the script finished.
				return;
			}
		} catch (Exception e) {
			System.out.println("Exception found: " + e);
		}
	}

	private static void drain(InputStream in) {
		byte[] buf = new byte[4096];
		try {
			while (in.read(buf) != -1) {
			}
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static void main(String args[]) {
		if (args.length == 0) {
			System.out.println("Usage: java command PROUDCT_HOME_PATH");
			return;
		}
		new RunUpgrade51(args[0]);
	}
}
