/*
 * Gathers this machine's identity and hardware details into one cached ComputerInfo and can return
 * each field RSA-encrypted through CryptoUtil. getInstance branches on the operating system and
 * sets the ID from the MAC address of the local IP's interface. It then sets the OS name, system
 * model and CPU model, reading the model line first because that line is handed to the CPU-model
 * reader. On Solaris both models come from running psrinfo and prtdiag, whose output lines are
 * parsed by listeners that write into instance fields. Failed or unsupported platforms get a blank
 * instance that is not cached, so a later call probes again.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.ani.util.ComputerInfo2;
import com.ixdaria.ani.util.DiskInfo;
import com.alrero.backup.CloudException;
import com.alrero.backup.EncryptionException;
import com.alrero.backup.LineCommand;
import com.alrero.backup.LineCommandNotifier;
import com.alrero.backup.LineListener;
import com.alrero.backup.PlatformFlags;
import com.alrero.backup.SystemInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.StringTokenizer;

public class ComputerInfo extends ComputerInfo2 {

	private static ComputerInfo instance = null;

	private ComputerInfo() {
		super();
	}

	public ComputerInfo(String id, String osName, String cpuModel, String systemModel, long ramSize, String timezone) {
		super(id, osName, cpuModel, systemModel, ramSize, timezone);
	}

	public String getEncryptedID()
			throws CloudException, EncryptionException, UnsupportedEncodingException, NoSuchAlgorithmException,
				InvalidKeySpecException {
		// An empty field gives "" without calling rsaEncrypt; the other encrypted getters follow
		// the same rule.
		if ("".equals(id))
			return "";

		return CryptoUtil.rsaEncrypt(id);
	}

	public String getEncryptedOSNameWithArch()
			throws CloudException, EncryptionException, UnsupportedEncodingException, NoSuchAlgorithmException,
				InvalidKeySpecException {
		String osName = getOSNameWithArch();
		// Trims before testing, so a whitespace-only name returns "" and a padded name is
		// encrypted without its padding.
		if (osName == null || "".equals(osName = osName.trim()))
			return "";

		return CryptoUtil.rsaEncrypt(osName);
	}

	public String getEncryptedCpuModel()
			throws CloudException, EncryptionException, UnsupportedEncodingException, NoSuchAlgorithmException,
				InvalidKeySpecException {
		if ("".equals(cpuModel))
			return "";

		return CryptoUtil.rsaEncrypt(cpuModel);
	}

	public String getEncryptedRamSize()
			throws CloudException, EncryptionException, UnsupportedEncodingException, NoSuchAlgorithmException,
				InvalidKeySpecException {
		// -1 is the RAM size the blank fallback instances are built with, so it maps to "" like
		// the empty string fields.
		if (ramSize == -1)
			return "";

		return CryptoUtil.rsaEncrypt(Long.toString(ramSize));
	}

	public String getEncryptedTimezone()
			throws CloudException, EncryptionException, UnsupportedEncodingException, NoSuchAlgorithmException,
				InvalidKeySpecException {
		if ("".equals(timezone))
			return "";

		return CryptoUtil.rsaEncrypt(timezone);
	}

	public String getEncryptedSystemModel()
			throws CloudException, EncryptionException, UnsupportedEncodingException, NoSuchAlgorithmException,
				InvalidKeySpecException {
		if ("".equals(systemModel))
			return "";

		return CryptoUtil.rsaEncrypt(systemModel);
	}

	// returns the MAC address of the local machine as dash-separated hex bytes,
	// or an empty string if it cannot be read
	public static String genUniqueID() {
		// Stays empty if any step throws. For example, when no interface owns the local address,
		// or it has no hardware address, the result is a NullPointerException caught below.
		String uid = "";
		try {
			// UID generated using mac address of local ip address
			InetAddress ia = InetAddress.getByName(PlatformFlags.getLocalIpAddress());
			NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
			byte[] mac = ni.getHardwareAddress();
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < mac.length; i++) {
				// Each byte prints as two uppercase hex digits, with a dash between bytes but none
				// after the last. A negative byte prints unsigned, so bytes {0, 26, -1} give
				// "00-1A-FF".
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
			}
			uid = sb.toString();
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
				System.out.println("Error in getting Mac Address. Reason=" + e.getMessage());
			}

		}
		return uid;
	}

	/**
	 * Holds the parsed psrinfo text for this instance. It is only filled while empty, so the
	 * command reruns until some line has matched.
	 */
	String cpuInfo = "";

	/**
	 * Keeps text only from output lines where "chipid" appears after the first character,
	 * rejoining their tokens with single spaces. A token containing "chipid" past its start is cut
	 * to the text around that word, the next token is dropped, and the one after is joined without
	 * a space. For example, the line "x (chipid 3, y" adds " x (y". The result then goes through
	 * validateInfo and addPrefix with cpuSocket.
	 */
	private String getSolarisCpuModel(String cpuSocket) {
		if (cpuInfo.length() == 0) {
			LineListener listener = new LineListener() {
				@Override
				public final void onOutput(FiredEvent e) {
					String message = e.toString();
					int idx = message.indexOf("chipid");
					if (idx > 0) {
						if (cpuInfo.length() > 0) {
							cpuInfo += ":";
						}

						StringTokenizer stk = new StringTokenizer(e.toString());
						boolean blocked = false;

						boolean noSpace = false;
						if (cpuInfo.length() > 0) {
							cpuInfo += ",";
						}
						while (stk.hasMoreTokens()) {
							String token = stk.nextToken();
							if (blocked) {
								blocked = false;
								continue;
							}

							if (noSpace) {
								noSpace = false;
							} else {
								cpuInfo += " ";
							}

							idx = token.indexOf("chipid");
							if (idx > 0) {
								String v1 = token.substring(0, idx);
								String v2 = token.substring(idx + "chipid".length());
								cpuInfo += v1 + v2;
								blocked = true;
								noSpace = true;
							} else {
								cpuInfo += token;
							}
						}
					}
				}

				@Override
				public final void onError(FiredEvent e) {
					System.out.println(e.toString());
				}

				@Override
				public final void onExit() {
				}

			};

			// process psrinfo					
			LineCommandNotifier lcnotifier = new LineCommandNotifier();
			lcnotifier.addListener(listener);
			try {
				String cmd = "/usr/sbin/psrinfo";
				String args = "-pv";

				Runtime runtime = Runtime.getRuntime();
				File globalCurDir = new File("/");

				String cmdArgs[] = new String[] { cmd, args };
				LineCommand.execute(cmdArgs, null, globalCurDir, lcnotifier);
			} catch (Exception lce) {
				if (debug) {
					lce.printStackTrace();
				}
			} finally {
				lcnotifier.removeListener(listener);
			}

		}

		return addPrefix(cpuSocket, validateInfo(cpuInfo));
	}

	/**
	 * Runs prtdiag only while systemModel is empty and keeps the text after the first "System
	 * Configuration:" marker (21 is the marker's length). The early return in the listener stops
	 * later lines from overwriting that first match. With no match or a failed command,
	 * systemModel is left as it was.
	 */
	private String getSolarisSystemModel() {
		if (systemModel.length() == 0) {
			LineListener listener = new LineListener() {
				@Override
				public final void onOutput(FiredEvent e) {
					if (systemModel.length() > 0) {
						return;
					}

					String message = e.toString();
					int idx = message.indexOf("System Configuration:");
					if (idx >= 0) {
						systemModel = message.substring(idx + 21);
						systemModel = StringUtil.removePrefix(systemModel, " ");
					}
				}

				@Override
				public final void onError(FiredEvent e) {
					System.out.println(e.toString());
				}

				@Override
				public final void onExit() {
				}

			};

			// process prtdiag			
			LineCommandNotifier lcnotifier = new LineCommandNotifier();
			lcnotifier.addListener(listener);
			try {
				String cmd = "/usr/sbin/prtdiag";
				String args = "";

				Runtime runtime = Runtime.getRuntime();
				File globalCurDir = new File("/");

				String cmdArgs[] = new String[] { cmd, args };
				LineCommand.execute(cmdArgs, null, globalCurDir, lcnotifier);
			} catch (Exception lce) {
				if (debug) {
					lce.printStackTrace();
				}
			} finally {
				lcnotifier.removeListener(listener);
			}

		}

		return systemModel;
	}

	/**
	 * @return the instance
	 */
	public static synchronized ComputerInfo getInstance() {

		// The method is synchronized so that concurrent first calls cannot both build and store an
		// instance. Once one is stored, each call returns it without probing again.
		if (instance != null) {
			return instance;
		}

		// With skip set, every call returns a fresh blank instance and nothing is cached.
		if (skip) {
			return new ComputerInfo("", "", "", "", -1, "");
		}

		ComputerInfo info = new ComputerInfo();
		String str;

		try {
			// Set UID
			str = genUniqueID();
			info.setID(str);

			// Set OS Name
			if (SystemInfo.isWindows) {
				// A space is inserted only when the service pack text is non-empty; otherwise the
				// name stands alone.
				info.setOSName(PlatformFlags.windowsName + (PlatformFlags.windowsServicePack.equals("") ? "" : " ")
						+ PlatformFlags.windowsServicePack);
				String line = info.getWindowsSystemModel();
				info.setSystemModel(line);
				info.setWinCpuInfo();
				info.setCpuModel(info.getWindowsCpuModel(line));
				info.setDiskSerialNumber();
				info.setMotherboardUUID();
			} else if (SystemInfo.isMac) {
				String macVersion = getMacVersion();
				info.setOSName(PlatformFlags.osName + (macVersion.equals("") ? "" : " ") + macVersion);
				String line = info.getMacSystemModel();
				info.setSystemModel(line);
				info.setCpuModel(info.getMacCpuModel(line));
				info.setDiskSerialNumber();
				info.setMotherboardUUID();
			} else if (SystemInfo.isUnix) {
				String nixVersion = getNixVersion();
				String osName;
				// When isUbs is set, the name becomes "UBS" plus getUBSVersion, and
				// PlatformFlags.osName is not used.
				if (PlatformFlags.isUbs) {
					String ubsVersion = getUBSVersion();
					osName = "UBS" + (ubsVersion.equals("") ? "" : " ") + ubsVersion;
				} else {
					osName = PlatformFlags.osName + (nixVersion.equals("") ? "" : " ") + nixVersion;
				}
				info.setOSName(osName);
				String line = PlatformFlags.isSolaris ? info.getSolarisSystemModel() : info.getNixSystemModel();
				info.setSystemModel(line);
				info.setCpuModel(PlatformFlags.isSolaris ? info.getSolarisCpuModel(line) : info.getNixCpuModel(line));
				info.setDiskSerialNumber();
				info.setMotherboardUUID();
			} else {
				return new ComputerInfo("", "", "", "", -1, "");
			}

		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
				System.out.println("Error in getting ComputerInfo instance. Reason=" + e.getMessage());
			}

			// Any exception from probing or from the setters yields a blank, uncached instance, so
			// the next call retries.
			return new ComputerInfo("", "", "", "", -1, "");
		}

		instance = info;

		if (debug) {
			str = "[Debug ComputerInfo] " + "\nUID = " + info.getID() + "\nOS_NAME = " + info.getOSName()
					+ "\nSYSTEM_MODEL = " + info.getSystemModel() + "\nCPU_MODEL = " + info.getCpuModel()
					+ "\nRAM_SIZE = " + info.getRamSize() + "\nTIMEZONE = " + info.getTimezone()
					+ "\nNumber of Disk =  " + info.getDiskInfo().size() + "\nMotherBoard ID = "
					+ info.getMotherboardUUID() + "\n";
			System.out.println(str);

			// helper to get disk serial number
			System.out.println("Number of Hard Disk found:" + info.getDiskInfo().size());

			System.out.println("Hard Disk Serial Number:");
			for (DiskInfo tempDisk : info.getDiskInfo()) {
				System.out.println(tempDisk.toString());
			}

		}
		return instance;
	}

	/**
	 * Prints the cached instance's fields and each disk's text for a manual check.
	 */
	public static void main(String argvs[]) {
		ComputerInfo info = null;
		try {
			info = getInstance();
			System.out.println("[Debug ComputerInfo] " + "\nLocal IP = " + PlatformFlags.getLocalIpAddress()
					+ "\nUID = " + info.getID() + "\nOS_NAME = " + info.getOSName() + "\nSYSTEM_MODEL = "
					+ info.getSystemModel() + "\nCPU_MODEL = " + info.getCpuModel() + "\nRAM_SIZE = "
					+ info.getRamSize() + "\nTIMEZONE = " + info.getTimezone() + "\nMotherBoard ID = "
					+ info.getMotherboardUUID());

			// helper to get hard disk serial number
			System.out.println("Hard Disk Serial Number:");
			for (DiskInfo tempDisk : info.getDiskInfo()) {
				System.out.println(tempDisk.toString());
			}
		} catch (Exception e) {

			e.printStackTrace();
			System.out.println("[ComputerInfo main] Error in getting ComputerInfo instance. Reason=" + e.getMessage());

		}

	}

}
