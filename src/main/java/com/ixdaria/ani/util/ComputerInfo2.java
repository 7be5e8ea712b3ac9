/*
 * Collects a description of the host machine from one of three platform helpers: OS name and
 * architecture, system and CPU models, RAM, time zone, disk serial numbers and a motherboard UUID.
 * The protected no-argument constructor picks the helper for the running OS and stores it in a
 * static field that every instance shares. Later calls such as setWinCpuInfo, setDiskSerialNumber
 * and setMotherboardUUID then go to whichever helper exists. Each lookup turns a failure into an
 * empty string or a default entry, and validateInfo and addPrefix shape the raw text. When the
 * debug property is set, the string getters put the host address in front of their values.
 */
package com.ixdaria.ani.util;

import com.ixdaria.ani.util.nix.NixUtil;
import com.alrero.backup.SystemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

public class ComputerInfo2 extends Object
{
	/**
	 * True only when the system property equals "true", ignoring case; any other value, or an
	 * unset property, leaves it false.
	 */
	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.ComputerInfo.debug"));

	public static final boolean skip = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.ComputerInfo.skip"));

	protected String id;
	private String osName;
	public String systemModel;
	protected String cpuModel;
	protected long ramSize;
	protected String timezone;

	/**
	 * Filled by addCpuInfo or by the fallback in setWinCpuInfo, and read by getWindowsCpuModel;
	 * CpuInfo.equals keeps the entries unique.
	 */
	private ArrayList<CpuInfo> cpuInfos = new ArrayList<CpuInfo>();
	private ArrayList<DiskInfo> diskInfos = new ArrayList<DiskInfo>();

	/**
	 * Set only by the no-argument constructor, which assigns at most one of these three static
	 * helpers per construction; the other two keep whatever value they already had.
	 */
	private static WindowsUtil windowsUtil = null;
	private static MacUtil macUtil = null;
	private static NixUtil nixUtil = null;
	/**
	 * Filled only when debug is on; the string getters then prefix it, and getRamSize may return
	 * its numeric form.
	 */
	private static String ipAddress = ""; // for debug
	private static long ipAddressValue = -1L; // for debug

	private String motherboardUUID = "";

	protected ComputerInfo2()
	{
		// Throwable is caught because WindowsUtil's constructor throws UnsatisfiedLinkError, an
		// Error, on an unsupported system; the helper then stays null and the getters that need it
		// return "".
		try
		{
			if (SystemInfo.isWindows)
			{
				if (WindowsUtil.supported)
				{
					windowsUtil = new WindowsUtil();
				}
			}
			else if (SystemInfo.isMac)
			{
				// Force to use Java only method of getting file system meta data
				System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
				
				if (MacUtil.supported)
				{
					macUtil = new MacUtil();
				}
			}
			else if (SystemInfo.isUnix)
			{
				nixUtil = NixUtil.getInstance();
			}
		}
		catch (Throwable t)
		{
			if (debug)
			{
				t.printStackTrace();
			}
		}
		// The value is divided by 1024 twice, so 8589934592 becomes 8192.
		ramSize = SystemInfo.getTotalPhysicalMemorySize2() / 1024 / 1024;
		timezone = TimeZone.getDefault().getID();
		if (debug)
		{
			try
			{
				// Stores the address string and its numeric form; getRamSize returns the number
				// when ramSize is not positive.
				ipAddressValue = ipToLong(ipAddress = SystemInfo.getHostAddress());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	/**
	 * Builds an instance from the given values without touching the platform helpers or the debug
	 * address fields.
	 */
	public ComputerInfo2(String id, String osName, String systemModel, String cpuModel, long ramSize, String timezone)
	{
		this.id = id;
		this.osName = osName;
		this.systemModel = systemModel;
		this.cpuModel = cpuModel;
		this.ramSize = ramSize;
		this.timezone = timezone;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getID()
	{
		return this.id;
	}
	
	//getOSArch
	public String getOSArch()
	{
		// In debug mode the host address is joined directly to the value, with no separator.
		return debug ? ipAddress + SystemInfo.osArch : SystemInfo.osArch;
	}
	
	public void setOSName(String osName)
	{
		this.osName = osName;
	}
	
	public String getOSName()
	{
		return debug ? ipAddress + osName : osName;
	}

	public String getOSNameWithArch()
	{
		// A null name is returned as null and a blank one is returned unchanged; e.g. "Linux" and
		// "amd64" give "Linux amd64". Both getters already add the debug prefix, so in debug mode
		// the address also appears once more in front of the result.
		String s1 = getOSName();
		String s2 = getOSArch();
		String name;
		
		if (s1 == null || "".equals(name = s1.trim()))
		{
			return s1;
		}
		if (s2 != null && !"".equals(s2 = s2.trim()))
		{
			name += " " + s2;
		}
		return (debug ? ipAddress : "") + name;
	}

	public void setSystemModel(String systemModel)
	{
		this.systemModel = systemModel;
	}

	public String getSystemModel()
	{
		return debug ? ipAddress + systemModel : systemModel;
	}

	public void setCpuModel(String cpuModel)
	{
		this.cpuModel = cpuModel;
	}

	public String getCpuModel()
	{
		return debug ? ipAddress + cpuModel : cpuModel;
	}

	public long getRamSize()
	{
		// In debug mode a RAM size of zero or less is replaced by the numeric host address.
		if (debug && ramSize <= 0) return ipAddressValue;
		return ramSize;
	}

	public String getTimezone()
	{
		return debug ? ipAddress + timezone : timezone;
	}

	//getUBSVersion
	protected static String getUBSVersion()
	{
		// Returns "" when no Unix helper was set up, and also when the helper throws IOException.
		if (nixUtil == null)
		{
			return "";
		}

		String s = "";
		try
		{
			s = nixUtil.getUBSVersion();
		}
		catch (IOException t)
		{
			if (debug)
			{
				t.printStackTrace();
				System.out.println("Error in getting UBS Version. Reason=" + t.getMessage());
			}
		}
		return s;
	}
	
	//getNixVersion
	protected static String getNixVersion()
	{
		if (nixUtil == null)
		{
			return "";
		}

		String s = "";
		try
		{
			s = nixUtil.getOSVersion();
		}
		catch (IOException t)
		{
			if (debug)
			{
				t.printStackTrace();
				System.out.println("Error in getting Nix Version. Reason=" + t.getMessage());
			}
		}
		return s;
	}
	
	//getMacVersion
	protected static String getMacVersion()
	{
		// Returns "" when no Mac helper exists or when the lookup throws IOException.
		if (macUtil == null)
		{
			return "";
		}
		
		String s = "";
		try
		{
			s = macUtil.getVersion();
		
		}
		catch (IOException t)
		{
			if (debug)
			{
				t.printStackTrace();
				System.out.println("Error in getting Mac Version. Reason=" + t.getMessage());
			}
		}
		return s;
	}
	
	//getWindowsSystemModel
	public String getWindowsSystemModel()
	{
		if (windowsUtil == null)
		{
			return "";
		}

		String s = "";
		try
		{
			// A null from the native call fails at trim and is caught with the other exceptions,
			// leaving "".
			s = windowsUtil.getSystemModel().trim();
		}
		catch (Exception e)
		{
			if (debug)
			{
				e.printStackTrace();
				System.out.println("Error in getting Windows System Model. Reason=" + e.getMessage());
			}
		}
		// validateInfo turns a blank result into ""; a non-blank one passes through unchanged.
		return validateInfo(s);
	}
	
	//getMacSystemModel
	public String getMacSystemModel()
	{
		if (macUtil == null)
		{
			return "";
		}
		
		String s = "";
		try
		{
			s = macUtil.getSystemModel();
		}
		catch (Exception e)
		{
			if (debug)
			{
				e.printStackTrace();
				System.out.println("Error in getting Mac System Model. Reason=" + e.getMessage());
			}
		}
		return validateInfo(s);
	}
	
	//getNixSystemModel
	public String getNixSystemModel()
	{
		if (nixUtil == null)
		{
			return "";
		}
		
		String s = "";
		try
		{
			s = nixUtil.getSystemModel();
		}
		catch (Exception e)
		{
			if (debug)
			{
				e.printStackTrace();
				System.out.println("Error in getting Linux System Model. Reason=" + e.getMessage());
			}
		}
		return validateInfo(s);
	}
	
	//getWindowsCpuModel
	public String getWindowsCpuModel(String systemModel)
	{
		String id = "";
		String msg = "";

		// Joins the validated names in list order with commas, e.g. "A" and "B" give "A,B". While
		// the result is still empty no comma is added. The list must be filled first, by
		// setWinCpuInfo or addCpuInfo.
		for (int i = 0; i < cpuInfos.size(); i++)
		{
			msg = validateInfo(cpuInfos.get(i).getName());
			id = id + ("".equals(id) ? "" : ",") + msg;
		}
		return addPrefix(systemModel, id);
	}
	
	//getNixCpuModel
	public String getNixCpuModel(String systemModel)
	{
		if (nixUtil == null)
		{
			return "";
		}

		String s = "";
		try
		{
			s = nixUtil.getCpuModel();
		}
		catch (Exception e)
		{
			if (debug)
			{
				e.printStackTrace();
				System.out.println("Error in getting Nix Cpu Model. Reason=" + e.getMessage());
			}
		}
		// When the lookup fails the value is "", but addPrefix may still add a virtualization
		// prefix such as "VMware-".
		return addPrefix(systemModel, validateInfo(s));
	}
	
	//getMacCpuModel
	public String getMacCpuModel(String systemModel)
	{
		if (macUtil == null)
		{
			return "";
		}

		String s = "";
		try
		{
			s = macUtil.getCpuModel();
		}
		catch (Exception e)
		{
			if (debug)
			{
				e.printStackTrace();
				System.out.println("Error in getting Mac Cpu Model. Reason=" + e.getMessage());
			}
		}
		return addPrefix(systemModel, validateInfo(s));
	}
	
	//setWinCpuInfo
	protected void setWinCpuInfo()
	{
		try
		{
			// the native call declares no IOException; this keeps the handler below valid
			if (false)
			{
				throw new IOException();
			}
			// Requires windowsUtil, which only the constructor sets, and only on a supported
			// Windows system; the native routine receives this instance.
			windowsUtil.getProcessorInfo(this);
		}
		catch (IOException t)
		{
			if (debug)
			{
				t.printStackTrace();
				System.out.println("Error in getting Windows CPU Info. Reason=" + t.getMessage());
			}
			// On IOException a single placeholder with "Unknown" fields and speed 0 is added, so
			// getWindowsCpuModel still has a name to report.
			cpuInfos.add(new CpuInfo("CPU0", "Unknown", "Unknown", "Unknown", 0L, "Unknown"));
		}
	}
	
	//getWinCpuInfo
	public ArrayList<CpuInfo> getWinCpuInfo()
	{
		return cpuInfos;
	}
	
	//addCpuInfo
	public void addCpuInfo(String socket, String manufacturer, String name, String architecture, long speed, String description)
	{
		CpuInfo info = new CpuInfo(socket, manufacturer, name, architecture, speed, description);
		// contains relies on CpuInfo.equals, so a CPU whose six fields all match an existing entry
		// is dropped.
		if (!cpuInfos.contains(info))
		{
			cpuInfos.add(info);
		}
	}
	
	//addDiskInfo
	public void addDiskInfo(String diskName, String serialNumber, boolean systemDisk)
	{
		// serialNumber must not be null; a serial that is blank after trimming means the disk is
		// not recorded at all.
		String sn = serialNumber.trim();
		if ("".equals(sn))
		{
			return;
		}
		DiskInfo info = new DiskInfo(diskName, sn, systemDisk);
		// Duplicates are judged by DiskInfo.equals on the name, the trimmed serial and the
		// system-disk flag.
		if (!diskInfos.contains(info))
		{
			diskInfos.add(info);
		}
		if (debug)
		{
			System.out.println("[ComputerInfo.addDiskInfo] Disk [" + diskName + "] SN [" + sn + "] SysDisk [" + systemDisk + "]");
		}
	}
	
	//setDiskSerialNumber
	public void setDiskSerialNumber()
	{
		try
		{
			// Only the first non-null helper, in the order Windows, Mac, Unix, is asked; with none
			// set, the disk list is left as it is.
			if (windowsUtil != null)
			{
				windowsUtil.getHardDiskSN(this);
			}
			else if (macUtil != null)
			{
				macUtil.getHardDiskSN(this);
			}
			else if (nixUtil != null)
			{
				nixUtil.getHardDiskSN(this);
			}
		}
		catch (IOException t)
		{
			if (debug)
			{
				t.printStackTrace();
				System.out.println("Error in getting Hard disk Info. Reason=" + t.getMessage());
			}
		}
	}
	
	//getDiskInfo
	public ArrayList<DiskInfo> getDiskInfo()
	{
		return diskInfos;
	}
	
	//setMotherboardUUID
	public void setMotherboardUUID()
	{
		try
		{
			if (windowsUtil != null)
			{
				// motherboardUUID keeps its previous value, initially "", when no helper exists or
				// an IOException occurs.
				motherboardUUID = windowsUtil.getMotherboardUUID();
			}
			else if (macUtil != null)
			{
				motherboardUUID = macUtil.getMotherboardUUID();
			}
			else if (nixUtil != null)
			{
				motherboardUUID = nixUtil.getMotherboardUUID();
			}
		}
		catch (IOException t)
		{
			if (debug)
			{
				t.printStackTrace();
				System.out.println("Error in getting MotherboardUUID. Reason=" + t.getMessage());
			}
		}		
	}

	//getMotherboardUUID
	public String getMotherboardUUID()
	{
		return motherboardUUID;
	}
	
	//addPrefix
	public String addPrefix(String systemModel, String message)
	{
		// systemModel must not be null. The checks run in order, so a model containing both
		// "VMware" and "Microsoft" gets "VMware-"; e.g. "VMware Virtual Platform" with "Intel
		// Xeon" gives "VMware-Intel Xeon", and any other model leaves the message unchanged.
		if (systemModel.lastIndexOf("VMware") != -1)
		{
			message = "VMware-" + message;
		}
		else if (systemModel.lastIndexOf("Microsoft") != -1)
		{
			message = "Microsoft-" + message;
		}
		else if (systemModel.lastIndexOf("VirtualBox") != -1)
		{
			message = "VirtualBox-" + message;
		}
		return message;
	}
	
	//validateInfo
	public String validateInfo(String message)
	{
		// Returns the original, untrimmed message when it has any non-whitespace character;
		// otherwise, including for null, it returns "".
		return message != null && !"".equals(message.trim()) ? message : "";
	}
	
	/**
	 * Convert ip address string to long value.
	 * @param ipAddress
	 */
	public static final long ipToLong(final String ipAddress)
	{
		long result = 0;
		final String[] atoms = ipAddress.split("\\.");

		if (atoms.length == 4)
		{
			for (int i = 0; i < atoms.length; i++)
			{
				result <<= 8;
				// Use unsigned value of signed short
				result += (numToBytes(Short.parseShort(atoms[i]), false)[0] & 0xFF);
			}
		}
		return result;
	}

	/**
	 * Convert a two byte unsigned number to a two byte array.
	 * @param num
	 * @param bigEndian
	 */
	public static final byte[] numToBytes(final short num, final boolean bigEndian)
	{
		final byte[] b = new byte[2];

		// With bigEndian false, b[0] holds the low byte and b[1] the high byte, e.g. 0x1234 gives
		// {0x34, 0x12}; true swaps them.
		b[0 + (bigEndian ? 1 : 0)] = (byte) num;
		b[0 + (bigEndian ? 0 : 1)] = (byte) (num >> 8);

		return b;
	}
	
	//isSystemRunOnVirtualizationPlatform
	public boolean isSystemRunOnVirtualizationPlatform()
	{
		// Reads the raw systemModel field rather than the debug-prefixed getter, and checks the
		// same three substrings as addPrefix.
		if (systemModel == null)
		{
			return false;
		}
		
		return systemModel.lastIndexOf("VMware") != -1
			|| systemModel.lastIndexOf("Microsoft") != -1
			|| systemModel.lastIndexOf("VirtualBox") != -1;
	}
}
