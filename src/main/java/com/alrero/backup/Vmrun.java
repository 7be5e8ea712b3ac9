/*
 * Wraps the vmrun command-line tool, and an optional VMCmd helper, so callers can snapshot, list,
 * start, stop, register and unregister virtual machines on the local host. The constructor checks
 * the platform, validates the port and finds the tool directory for the platform and host type. It
 * then sets every field that later calls read. Most public commands build several argument arrays
 * and pick one by host type: VM_SERVER1 uses host, port, user and password switches, VM_SERVER2
 * and VM_WORKSTATION8 use the https URL, and the rest use the -T type switch, retrying without it
 * when the tool rejects it. All of them funnel through executeCmd, which runs the process via
 * LineCommand and turns any failure into a VmException.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Holds one host configuration. Instance fields are assigned only in the constructor, so one
 * instance can run any number of commands with the same settings.
 */
public final
class Vmrun implements VmConstants
{
    /**
     * Read once when the class loads. Only the text "true", in any letter case, turns on the extra
     * output controlled by debug.
     */
    private static String debugProperty = System.getProperty("com.ixdaria.afc.vmware.Vmrun.debug");

    /**
     * True when debugEnabled is set or the property is "true". Only executeCmd and
     * commandException consult this flag; the constructor, takeSnapshot and the rest check
     * debugEnabled directly, so the system property alone does not enable their output.
     */
    private static boolean debug = debugEnabled || "true".equalsIgnoreCase(debugProperty);

    /**
     * Checked first in the constructor; on any other operating system no instance can be built.
     */
    private static boolean s_platformSupported = PlatformFlags.isWindows || PlatformFlags.isLinux || PlatformFlags.isMac;

    private String hostUrl;

    /**
     * Passed after -u in the host-based argument arrays and to VMCmd in the URL variant.
     */
    private String user;

    /**
     * Passed after -p and to VMCmd; executeCmd masks any argument equal to it in its debug line.
     */
    private String password;

    /**
     * The caller's original string, kept once it has parsed as an integer within range, and passed
     * verbatim after -P.
     */
    private String port;

    /**
     * First element of every vmrun argument array: "vmrun" on Windows, "./vmrun" elsewhere. The
     * relative form depends on binDir, which executeCmd passes to LineCommand.run with every
     * command.
     */
    private String vmrunPath;

    /**
     * Absolute path of the VMCmd helper, or empty when no helper file exists; takeSnapshot treats
     * empty as "no helper" and then clears the memory-dump request before running vmrun.
     */
    private String vmcmdPath = "";

    /**
     * Directory holding vmrun, chosen by the constructor from the registry on Windows or from
     * fixed locations on Linux and Mac.
     */
    private File binDir;

    /**
     * Decides which argument array each command uses, and supplies the -T value through
     * getDisplayName().
     */
    private VMHostType type;


    /***
     * Locates vmrun (and VMCmd, if present) for the given host type.
     *
     * @throws VmConfigException      if the port is invalid or vmrun cannot be found
     * @throws VmUnsupportedException if the platform or host type is not supported
     */
    public Vmrun(VMHostType vmHostType, String port, String username, String password) throws VmConfigException, VmUnsupportedException
    {
        // Steps run in a fixed order: platform check, port validation, then the tool search. Any
        // failure throws before vmrunPath and vmcmdPath are set, so no half-configured instance
        // escapes.
        if (!s_platformSupported)
        { // OK
            throw new VmUnsupportedException(PlatformFlags.platformName + " not supported");
        }

        this.type = vmHostType;

        try
        {
            // Only the range is checked here, and the string itself is stored. For example "8333"
            // passes, "70000" throws VmConfigException, and "abc" raises NumberFormatException,
            // which is rethrown as VmConfigException.
            int iPort = Integer.parseInt(port);

            if (iPort > 65535 || iPort < 0)
            {
                throw new VmConfigException("iPort=" + iPort + " must be >0 and <=65535");
            }
        } catch (NumberFormatException nfe)
        {
            throw new VmConfigException("sPort must be a valid integer.");
        }

        this.hostUrl = "https://127.0.0.1:" + port + "/sdk";

        this.user = username;
        this.password = password;
        this.port = port;

        File vmcmdDir = null;
        {
            // Scans the class path for the first entry ending in obc.jar; the directory that holds
            // it is where findVmcmd looks for the helper. When no entry matches, sObcPath stays
            // empty.
            String sClassPath = System.getProperty("java.class.path");

            if (debugEnabled)
            {
                System.out.println("Class path: " + sClassPath);
            }

            // Splits the class path on ";" for Windows and ":" for other systems, matching how
            // each platform joins class path entries.
            String sSeparator = PlatformFlags.isWindows ? ";" : ":";

            StringTokenizer st = new StringTokenizer(sClassPath, sSeparator);

            String sObcPath = ""; // dir path of obc.jar file

            while (st.hasMoreTokens())
            {
                String sToken = st.nextToken();

                if (debugEnabled)
                {
                    System.out.println("Token: " + sToken);
                }

                if (sToken.endsWith("obc.jar")) // Find the obc.jar path, so we can search for the VMCmd.exe path relative to this jar path.
                {
                    sObcPath = FileUtil.getParentPath(sToken);
                    break;
                }
            }

            // On Windows the install directory comes from the registry. Any host type not listed
            // below, including the Fusion types, throws VmUnsupportedException before any lookup.
            if (PlatformFlags.isWindows)
            {
                WindowsRegistryUtil registryUtil = new WindowsRegistryUtil();

                String sRegistryKey;

                if (vmHostType == VMHostType.VM_SERVER1)
                {
                    sRegistryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Server\\InstallPath";
                }
                else if (vmHostType == VMHostType.VM_SERVER2)
                {
                    sRegistryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Server\\InstallPath";
                }
                else if (vmHostType == VMHostType.VM_WORKSTATION)
                {
                    sRegistryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\InstallPath";
                }
                else if (vmHostType == VMHostType.VM_WORKSTATION8)
                {
                    sRegistryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\InstallPath";
                }
                else if (vmHostType == VMHostType.VM_PLAYER)
                {
                    sRegistryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Player\\InstallPath";
                }
                else
                {
                    throw new VmUnsupportedException(vmHostType.toString() + " not supported");
                }

                String sInstallPath = readRegistryValue(registryUtil, sRegistryKey);

                // A null or empty install path means the product is absent, which the final else
                // reports with VmConfigException.
                if (sInstallPath != null && !"".equals(sInstallPath)) // check if VMWS is installed
                {
                    // Player runs vmrun from the VIX install directory. vmrun.exe is not checked
                    // for here and findVmcmd is not called, so vmcmdPath stays empty and Player
                    // snapshots always go through vmrun.
                    if (vmHostType == VMHostType.VM_PLAYER)
                    {
                        // look for VIX in the registry
                        String sVixPath = readRegistryValue(registryUtil, "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware VIX\\InstallPath");

                        if (sVixPath == null)
                        {
                            throw new VmConfigException("Please install VMware VIX on this machine to backup " + vmHostType.toString());
                        }

                        binDir = new File(sVixPath);
                    }
                    else
                    {
                        // VM_SERVER1 expects VIX as a sibling of its install directory; the other
                        // types look in the install directory itself first.
                        if (vmHostType == VMHostType.VM_SERVER1)
                        {
                            binDir = new File(new File(sInstallPath).getParentFile(), "VMware VIX"); // ..\VMware Server\..\VMware VIX
                        }
                        else
                        {
                            binDir = new File(sInstallPath);
                        }

                        File vmrun = new File(binDir, "vmrun.exe");

                        // Fallback order when vmrun.exe is missing: the VIX registry path if it is
                        // set, otherwise a VIX subfolder of the install directory. If that
                        // directory also lacks vmrun.exe, the constructor fails and the message
                        // names both places searched.
                        if (!vmrun.exists())
                        {
                            // look for VIX in the registry
                            String sVixPath = readRegistryValue(registryUtil, "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware VIX\\InstallPath");

                            if (sVixPath != null)
                            {
                                binDir = new File(sVixPath);
                            }
                            else
                            {
                                binDir = new File(new File(sInstallPath), "VMware VIX"); // ..\VMware Workstation\VMware VIX
                            }

                            vmrun = new File(binDir, "vmrun.exe");

                            if (!vmrun.exists())
                            {
                                throw new VmConfigException("Unable to find vmrun.exe in '" + sInstallPath + "' or '" + binDir.getPath() + "'");
                            }
                        }

                        // findVmcmd only builds a path; whether the helper file exists is checked
                        // at the end of the constructor.
                        vmcmdDir = findVmcmd(sObcPath);
                    }
                }
                else // not installed
                {
                    throw new VmConfigException(vmHostType.toString() + " not found on this machine");
                }
            }
            else if (PlatformFlags.isLinux)
            {
                // On Linux the Fusion types are rejected, and vmrun must be present in /usr/bin.
                if (vmHostType == VMHostType.VM_FUSION || vmHostType == VMHostType.VM_FUSION5)
                {
                    throw new VmUnsupportedException(vmHostType.toString() + " not supported");
                }

                String sDirPath = "/usr/bin";

                binDir = new File(sDirPath);

                File file = new File(binDir, "vmrun");

                if (!file.exists()) // not installed
                {
                    throw new VmConfigException("Unable to find vmrun in '" + sDirPath + "'");
                }

                vmcmdDir = findVmcmd(sObcPath);
            }
            else if (PlatformFlags.isMac)
            {
                // Mac accepts only the two Fusion types. vmrun is looked for under Application
                // Support first, then inside the application bundle, and binDir keeps the second
                // directory whenever the first lacks vmrun.
                if (vmHostType != VMHostType.VM_FUSION && vmHostType != VMHostType.VM_FUSION5)
                {
                    String errMsg = vmHostType.getDisplayName() + " not supported on Mac OS X. Only VM_FUSION is supported";

                    throw new VmConfigException(errMsg);
                }

                String sDirPath = "/Library/Application Support/VMware Fusion";

                binDir = new File(sDirPath);

                File file = new File(binDir, "vmrun");
                
                if (!file.exists())
                {
                	String sDirPath2 = "/Applications/VMware Fusion.app/Contents/Library";
                	
                	binDir = new File(sDirPath2);
                	
                	File file2 = new File(binDir, "vmrun");
                	
	                if (!file2.exists()) // not installed
	                    throw new VmConfigException("Unable to find vmrun in '" + sDirPath + "'");
                }

                vmcmdDir = findVmcmd(sObcPath);
            }
        }

        vmrunPath = PlatformFlags.isWindows ? "vmrun" : "." + File.separator + "vmrun";

        if (debugEnabled)
        {
            System.out.println("VMCmd path: " + ((vmcmdDir != null) ? vmcmdDir.getAbsolutePath() : "null"));
        }

        // vmcmdPath is set only when the helper file exists; otherwise it keeps its empty default,
        // which turns off the VMCmd paths in takeSnapshot.
        if (vmcmdDir != null && vmcmdDir.exists()) // there is vmcmd
        {
            this.vmcmdPath = vmcmdDir.getAbsolutePath();
        }
    }


    /**
     * Picks the helper file name by platform and word size: VMCmd.exe on Windows, VMCmd64 on a
     * 64-bit system, VMCmd32 otherwise, always inside sObcPath. It does not check that the file
     * exists.
     */
    private static File findVmcmd(String sObcPath)
    {
        if (PlatformFlags.isWindows)
        {
            return new File(sObcPath, "VMCmd.exe");
        }

        if (PlatformFlags.is64Bit)
        {
            return new File(sObcPath, "VMCmd64");
        }

        return new File(sObcPath, "VMCmd32");
    }


    /***
     * Takes a snapshot of the VM. If it fails while a memory dump was requested,
     * the snapshot is retried without the memory dump.
     */
    public LineCommandResult takeSnapshot(String sVmxPath, String sVmSnapshotName, String sVmSnapshotDesc,
                                          boolean dumpMemory, boolean bDoNotCommit)
    {
        // The loop exists only for the retry. Each pass rebuilds the arrays so the VMCmd variants
        // carry the current dumpMemory as "Y" or "N". A pass returns, throws, or clears dumpMemory
        // and repeats, and the second pass always starts with dumpMemory false, so at most two
        // passes run.
        while (true)
        {
            String commandName = "snapshot";

            // cmdLine and cmdTypeLine serve the workstation branch, cmdEsxLine and cmdEsxTypeLine
            // serve VM_SERVER1, and the URL variants serve VM_SERVER2 and VM_WORKSTATION8.
            String cmdLine[] = new String[]{vmrunPath, commandName, sVmxPath, sVmSnapshotName};

            String cmdTypeLine[] = new String[]{vmrunPath, "-T", type.getDisplayName(), commandName, sVmxPath, sVmSnapshotName};

            // VMCmd argument order is helper path, type name, command, vmx path, snapshot name,
            // then "Y" or "N" for the memory dump.
            String cmdVmcmd[] =
                    new String[]{vmcmdPath, type.getDisplayName(), commandName, sVmxPath, sVmSnapshotName, dumpMemory ? "Y" : "N"};

            String cmdEsxLine[] =
                    new String[]{vmrunPath, "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName, sVmxPath, sVmSnapshotName};

            String cmdEsxTypeLine[] =
                    new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName,
                            sVmxPath, sVmSnapshotName,};

            String cmdEsxTypeLineUrl[] =
                    new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", hostUrl, "-u", user, "-p", password, commandName, sVmxPath,
                            sVmSnapshotName};

            // Same layout as cmdVmcmd, followed by the URL, user and password, for the URL-based
            // host types.
            String cmdVmwcmdVmcmdEsxTypeLineUrl[] =
                    new String[]{vmcmdPath, type.getDisplayName(), commandName, sVmxPath, sVmSnapshotName, dumpMemory ? "Y" : "N", hostUrl, user,
                            password};

            // VM_SERVER1 ignores dumpMemory. It tries the host and port switches without -T, then
            // with -T when the error text contains "Unable to connect to host". executeCmd puts
            // the tool output into the exception message, so the substring test sees it.
            if (type == VMHostType.VM_SERVER1)
            {
                try
                {
                    return this.execute(cmdEsxLine, commandName);

                } catch (VmException e)
                {
                    if (e.getMessage().indexOf("Unable to connect to host") >= 0)
                    {
                        return this.execute(cmdEsxTypeLine, commandName);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            else if (type == VMHostType.VM_SERVER2 || type == VMHostType.VM_WORKSTATION8)
            {
                try
                {
                    // Without the helper no memory dump can be requested, so dumpMemory is cleared
                    // first. A later failure is then rethrown instead of being retried.
                    if ("".equals(vmcmdPath))
                    {
                        dumpMemory = false;

                        return this.execute(cmdEsxTypeLineUrl, commandName);
                    }

                    return this.execute(cmdVmwcmdVmcmdEsxTypeLineUrl, commandName);

                } catch (VmException e)
                {
                    // A failure while dumpMemory is set leaves the try and the loop repeats. For
                    // example, a failed VMCmd call with "Y" is followed by one more VMCmd call
                    // with "N".
                    if (!dumpMemory)
                    {
                        throw e;
                    }

                    // retry without the memory dump
                    dumpMemory = false;
                }
            }
            else // workstation
            {
                try
                {
                    // Same rule as the server branch: without the helper, vmrun runs with -T and
                    // dumpMemory is cleared first.
                    if ("".equals(vmcmdPath))
                    {
                        dumpMemory = false;

                        return this.execute(cmdTypeLine, commandName);
                    }

                    return this.execute(cmdVmcmd, commandName);

                } catch (VmException e)
                {
                    if (debugEnabled)
                    {
                        System.out.println("HypervisorException " + e.getMessage() + " dumpMemory=" + dumpMemory);
                    }

                    // Once dumpMemory is false, an "Invalid switch T" error is retried with
                    // cmdLine, which has no -T switch; any other error propagates. While a dump is
                    // still requested, the next pass with "N" comes first.
                    if (!dumpMemory)
                    {
                        if (e.getMessage().indexOf("Invalid switch T") != -1)
                        {
                            return this.execute(cmdLine, commandName);
                        }

                        throw e;
                    }

                    dumpMemory = false;

                    // Restarts the loop so the VMCmd array is rebuilt with "N".
                    continue;
                }
            }
        }
    }


    /**
     * Uses the same host-type dispatch as the other commands. The outer catch turns a failure
     * whose cause message contains "does not exist" into a null return, so callers must handle
     * null as "nothing to delete".
     */
    public LineCommandResult deleteSnapshot(String sVmxPath, String sVmSnapshotName)
    {
        String commandName = "deleteSnapshot";

        String cmdLine[] = new String[]{vmrunPath, commandName, sVmxPath, sVmSnapshotName};

        String cmdTypeLine[] = new String[]{vmrunPath, "-T", type.getDisplayName(), commandName, sVmxPath, sVmSnapshotName};

        String cmdEsxLine[] =
                new String[]{vmrunPath, "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName, sVmxPath, sVmSnapshotName};

        String cmdEsxTypeLine[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName,
                        sVmxPath, sVmSnapshotName,};

        String cmdEsxTypeLineUrl[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", hostUrl, "-u", user, "-p", password, commandName, sVmxPath,
                        sVmSnapshotName};

        try
        {
            if (type == VMHostType.VM_SERVER1)
            {
                try
                {
                    return this.execute(cmdEsxLine, commandName);

                } catch (VmException e)
                {
                    if (e.getMessage().indexOf("Unable to connect to host") >= 0)
                    {
                        return this.execute(cmdEsxTypeLine, commandName);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            else if (type == VMHostType.VM_SERVER2 || type == VMHostType.VM_WORKSTATION8)
            {
                return this.execute(cmdEsxTypeLineUrl, commandName);
            }
            else // workstation
            {
                try
                {
                    return this.execute(cmdTypeLine, commandName);

                } catch (VmException e)
                {
                    if (e.getMessage().indexOf("Invalid switch T") != -1)
                    {
                        return this.execute(cmdLine, commandName);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
        } catch(VmException e)
        {
            // Each entry is a plain substring searched in the cause's message. The first match
            // returns null; if none matches, the exception propagates unchanged.
            String[] sIgnorableErrors = new String[] {"does not exist"};

            for (String sIgnorableError : sIgnorableErrors)
            {
                if(e.getCause().getMessage().indexOf(sIgnorableError) >= 0)
                {
                    return null;
                }
            }

            // no ignorable errors
            throw e;
        }
    }


    /**
     * Returns the raw command output lines. As in deleteSnapshot, a "does not exist" failure
     * yields null rather than an exception.
     */
    public LineCommandResult listSnapshots(String sVmxPath)
    {
        String commandName = "listSnapshots";

        String cmdLine[] = new String[]{vmrunPath, commandName, sVmxPath};

        String cmdTypeLine[] = new String[]{vmrunPath, "-T", type.getDisplayName(), commandName, sVmxPath};

        String cmdEsxLine[] = new String[]{vmrunPath, "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName, sVmxPath};

        String cmdEsxTypeLine[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName,
                        sVmxPath};

        String cmdEsxTypeLineUrl[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", hostUrl, "-u", user, "-p", password, commandName, sVmxPath};

        try
        {
            if (type == VMHostType.VM_SERVER1)
            {
                try
                {
                    return this.execute(cmdEsxLine, commandName);

                } catch (VmException e)
                {
                    if (e.getMessage().indexOf("Unable to connect to host") >= 0)
                    {
                        return this.execute(cmdEsxTypeLine, commandName);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            else if (type == VMHostType.VM_SERVER2 || type == VMHostType.VM_WORKSTATION8)
            {
                return this.execute(cmdEsxTypeLineUrl, commandName);
            }
            else // workstation
            {
                try
                {
                    return this.execute(cmdTypeLine, commandName);

                } catch (VmException e)
                {
                    if (e.getMessage().indexOf("Invalid switch T") != -1)
                    {
                        return this.execute(cmdLine, commandName);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
        }
        catch(VmException e)
        {
            String[] sIgnorableErrors = new String[] {"does not exist"};

            for (String sIgnorableError : sIgnorableErrors)
            {
                if(e.getCause().getMessage().indexOf(sIgnorableError) >= 0)
                {
                    return null;
                }
            }

            // no ignorable errors
            throw e;
        }
    }


    /**
     * Sends stop through the usual dispatch. Unlike the snapshot queries, every failure propagates
     * as VmException.
     */
    public LineCommandResult stop(String sVmxPath)
    {
        String commandName = "stop";

        String cmdLine[] = new String[]{vmrunPath, commandName, sVmxPath, "hard"};

        String cmdTypeLine[] = new String[]{vmrunPath, "-T", type.getDisplayName(), commandName, sVmxPath, "hard"};

        String cmdEsxLine[] = new String[]{vmrunPath, "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName, sVmxPath};

        String cmdEsxTypeLine[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName,
                        sVmxPath, "hard"};

        String cmdEsxTypeLineUrl[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", hostUrl, "-u", user, "-p", password, commandName, sVmxPath, "hard"};

        if (type == VMHostType.VM_SERVER1)
        {
            try
            {
                return this.execute(cmdEsxLine, commandName);

            } catch (VmException e)
            {
                if (e.getMessage().indexOf("Unable to connect to host") >= 0)
                {
                    return this.execute(cmdEsxTypeLine, commandName);
                }
                else
                {
                    throw e;
                }
            }
        }
        else if (type == VMHostType.VM_SERVER2 || type == VMHostType.VM_WORKSTATION8)
        {
            return this.execute(cmdEsxTypeLineUrl, commandName);
        }
        else // workstation
        {
            try
            {
                return this.execute(cmdTypeLine, commandName);

            } catch (VmException e)
            {
                if (e.getMessage().indexOf("Invalid switch T") != -1)
                {
                    return this.execute(cmdLine, commandName);
                }
                else
                {
                    throw e;
                }
            }
        }
    }


    /**
     * VM_PLAYER on Windows and the workstation branch launch with executeNoWait, so the call does
     * not wait for the started process. Their fallbacks without -T use execute, which does wait.
     */
    public LineCommandResult start(String sVmxPath)
    {
        String commandName = "start";

        String cmdLine[] = new String[]{vmrunPath, commandName, sVmxPath, "nogui"};

        String cmdTypeLine[] = new String[]{vmrunPath, "-T", type.getDisplayName(), commandName, sVmxPath, "nogui"};

        String cmdLineNoWait[] = new String[]{vmrunPath, commandName, sVmxPath, "nogui"};

        String cmdTypeLineNoWait[] = new String[]{vmrunPath, "-T", type.getDisplayName(), commandName, sVmxPath, "nogui"};

        String cmdEsxLine[] = new String[]{vmrunPath, "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName, sVmxPath};

        String cmdEsxTypeLine[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName,
                        sVmxPath, "nogui"};

        String cmdEsxTypeLineUrl[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", hostUrl, "-u", user, "-p", password, commandName, sVmxPath, "nogui"};

        if (type == VMHostType.VM_SERVER1)
        {
            try
            {
                return this.execute(cmdEsxLine, commandName);

            } catch (VmException e)
            {
                if (e.getMessage().indexOf("Unable to connect to host") >= 0)
                {
                    return this.execute(cmdEsxTypeLine, commandName);
                }
                else
                {
                    throw e;
                }
            }
        }
        else if (type == VMHostType.VM_SERVER2 || type == VMHostType.VM_WORKSTATION8)
        {
            return this.execute(cmdEsxTypeLineUrl, commandName);
        }
        else if (type == VMHostType.VM_PLAYER && PlatformFlags.isWindows)
        {
            try
            {
                return this.executeNoWait(cmdTypeLineNoWait, commandName);

            } catch (VmException e)
            {
                if (e.getMessage().indexOf("Invalid switch T") != -1)
                {
                    return this.execute(cmdLineNoWait, commandName);
                }
                else
                {
                    throw e;
                }
            }
        }
        else // workstation
        {
            try
            {
                return this.executeNoWait(cmdTypeLine, commandName);

            } catch (VmException e)
            {
                if (e.getMessage().indexOf("Invalid switch T") != -1)
                {
                    return this.execute(cmdLine, commandName);
                }
                else
                {
                    throw e;
                }
            }
        }
    }


    /**
     * Registers a vmx path through the usual dispatch; every failure propagates.
     */
    public LineCommandResult register(String sVmxPath)
    {
        String commandName = "register";

        String cmdLine[] = new String[]{vmrunPath, commandName, sVmxPath};

        String cmdTypeLine[] = new String[]{vmrunPath, "-T", type.getDisplayName(), commandName, sVmxPath};

        String cmdEsxLine[] = new String[]{vmrunPath, "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName, sVmxPath};

        String cmdEsxTypeLine[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName,
                        sVmxPath};

        String cmdEsxTypeLineUrl[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", hostUrl, "-u", user, "-p", password, commandName, sVmxPath};

        if (type == VMHostType.VM_SERVER1)
        {
            try
            {
                return this.execute(cmdEsxLine, commandName);

            } catch (VmException e)
            {
                if (e.getMessage().indexOf("Unable to connect to host") >= 0)
                {
                    return this.execute(cmdEsxTypeLine, commandName);
                }
                else
                {
                    throw e;
                }
            }
        }
        else if (type == VMHostType.VM_SERVER2 || type == VMHostType.VM_WORKSTATION8)
        {
            return this.execute(cmdEsxTypeLineUrl, commandName);
        }
        else // workstation
        {
            try
            {
                return this.execute(cmdTypeLine, commandName);

            } catch (VmException e)
            {
                if (e.getMessage().indexOf("Invalid switch T") != -1)
                {
                    return this.execute(cmdLine, commandName);
                }
                else
                {
                    throw e;
                }
            }
        }
    }


    /**
     * Mirror of register with the unregister command; every failure propagates.
     */
    public LineCommandResult unregister(String sVmxPath)
    {
        String commandName = "unregister";

        String cmdLine[] = new String[]{vmrunPath, commandName, sVmxPath};

        String cmdTypeLine[] = new String[]{vmrunPath, "-T", type.getDisplayName(), commandName, sVmxPath};

        String cmdEsxLine[] = new String[]{vmrunPath, "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName, sVmxPath};

        String cmdEsxTypeLine[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName,
                        sVmxPath};

        String cmdEsxTypeLineUrl[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", hostUrl, "-u", user, "-p", password, commandName, sVmxPath};

        if (type == VMHostType.VM_SERVER1)
        {
            try
            {
                return this.execute(cmdEsxLine, commandName);

            } catch (VmException e)
            {
                if (e.getMessage().indexOf("Unable to connect to host") >= 0)
                {
                    return this.execute(cmdEsxTypeLine, commandName);
                }
                else
                {
                    throw e;
                }
            }
        }
        else if (type == VMHostType.VM_SERVER2 || type == VMHostType.VM_WORKSTATION8)
        {
            return this.execute(cmdEsxTypeLineUrl, commandName);
        }
        else // workstation
        {
            try
            {
                return this.execute(cmdTypeLine, commandName);

            } catch (VmException e)
            {
                if (e.getMessage().indexOf("Invalid switch T") != -1)
                {
                    return this.execute(cmdLine, commandName);
                }
                else
                {
                    throw e;
                }
            }
        }
    }


    /***
     * List running VMs running on Vmrun host
     */
    public ArrayList<String> listRunningVMs()
    {
        // The dispatch stores its output in a local instead of returning it, so the lines can be
        // filtered afterwards.
        String commandName = "list";

        String cmdLine[] = new String[]{vmrunPath, commandName};

        String cmdTypeLine[] = new String[]{vmrunPath, "-T", type.getDisplayName(), commandName};

        String cmdEsxLine[] = new String[]{vmrunPath, "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName};

        String cmdEsxTypeLine[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", "127.0.0.1", "-P", port, "-u", user, "-p", password, commandName};

        String cmdEsxTypeLineUrl[] =
                new String[]{vmrunPath, "-T", type.getDisplayName(), "-h", hostUrl, "-u", user, "-p", password, commandName};

        try
        {
            LineCommandResult result;
            
            if (type == VMHostType.VM_SERVER1)
            {
                try
                {
                    result = this.execute(cmdEsxLine, commandName);				
                }
                catch (VmException e)
                {
                    if (e.getMessage().indexOf("Unable to connect to host") >= 0)
                    {
                    	result = this.execute(cmdEsxTypeLine, commandName);				
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            else if (type == VMHostType.VM_SERVER2 || type == VMHostType.VM_WORKSTATION8)
            {
                result = this.execute(cmdEsxTypeLineUrl, commandName);
            }
            else // workstation
            {
                try
                {
                    result = this.execute(cmdTypeLine, commandName);
                } catch (VmException e)
                {
                    if (e.getMessage().indexOf("Invalid switch T") != -1)
                    {
                    	result = this.execute(cmdLine, commandName);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            
            // Drops the first line and any line starting "Total running VMs:". For example, the
            // lines "Total running VMs: 2", "/vm/a.vmx" and "/vm/b.vmx" give a list of the two
            // paths, and output with only a header line gives an empty list.
            ArrayList<String> altResult = new ArrayList<String>(64);
            int i = 0;
            for (String line : result.getAllLines())
            {
                // skip first line
                if (i != 0)
                {
                    if (!line.startsWith("Total running VMs:"))
                    {
                        altResult.add(line);
                    }
                }
                i++;
            }
            return altResult;
        }
        catch (VmException e)
        {
            // Any VmException from the dispatch is rewrapped with this method's prefix and the
            // original message; the original is kept as the cause.
            VmException exception = new VmException("[Vmrun.listRunningVMs] Failed to list running VMs on this host. Error=" + e.getMessage());

            exception.initCause(e);

            throw exception;
        }
    }


    /**
     * Only desktop host types are queried; for the others "0" is returned without running
     * anything.
     */
    public String getVersion()
    {
        String ret = "0"; // 0 means unknown

        String commandName = "version";
        String[] cmdLine = new String[]{vmrunPath};

        if (type.isDesktop())
        {
            // Runs vmrun with no command and ignoreErrorCode true, so a non-zero exit still
            // returns output lines to parse.
            LineCommandResult result = this.executeCmd(cmdLine, commandName, true, true);

            String versionPrefix = "vmrun version ";
            String buildPrefix = " build-";

            for (String line : result.getAllLines())
            {
                if (line.startsWith(versionPrefix))
                {
                    // For example "vmrun version 1.2.3 build-456" gives "1.2.3". Without a build
                    // suffix the rest of the line is kept, and only the first matching line is
                    // used.
                    ret = StringUtil.substringAfter(line, versionPrefix);

                    int suffixIndex = ret.indexOf(buildPrefix);

                    if (suffixIndex != -1)
                    {
                        ret = ret.substring(0, suffixIndex); // exclude build-...
                    }

                    break;
                }
            }
        }

        return ret;
    }


    /***
     * A simple wrapper that calls executeCmd()
     */
    private LineCommandResult execute(String[] cmdLine, String commandName)
    {
        // Waits for the command and treats a non-zero exit code as failure.
        return this.executeCmd(cmdLine, commandName, false, true);
    }

    /**
     * Like execute, but tells LineCommand not to wait for the process; the exit-code check still
     * runs on whatever result comes back.
     */
    private LineCommandResult executeNoWait(String[] cmdLine, String commandName)
    {
        return this.executeCmd(cmdLine, commandName, false, false);
    }


    /***
     * Execute an exec command or wait for sCommandName to complete.
     * <p>
     *   This method is called by getVersion(), execute() or executeNoWait()
     *
     * @param ignoreErrorCode      if true, ignore command return code
     * @param wait                 if true, wait for command to complete
     */
    private LineCommandResult executeCmd(String[] cmdLine, String commandName, boolean ignoreErrorCode, boolean wait)
    {
        // The debug line masks any argument equal to the password as ********. A null or empty
        // password masks nothing.
        if (debug)
        {
            String sCmdLine = "";

            for (String value : cmdLine)
            {
                // hide the password in debug output
                String shown = (password != null && !"".equals(password) && password.equals(value)) ? "********" : value;

                sCmdLine = sCmdLine + shown + " ";
            }

            System.out.println(LogUtil.getLogPrefix() + "[Vmrun.executeCmd]" + " sCommandName='" + commandName + "' sCmdLine='" + sCmdLine + "'" +
                    " bIgnoreExitCode=" + ignoreErrorCode);
        }

        try
        {
            LineCommandResult result = LineCommand.run(cmdLine, null, binDir, wait);

            // On a non-zero exit, commandException builds an exception from the output lines. It
            // is thrown inside the try, so the catch below wraps it too: callers get a wrapper
            // whose message ends with the output text and whose cause is the commandException
            // result.
            if (!ignoreErrorCode)
            {
                // If cmdline return value is not 0 , throw an exception immediately
                if (result.getExitCode() != 0)
                {
                    throw commandException(result);
                }
            }

            return result;
        }
        catch (Throwable e)
        {
            // Every failure, whether from LineCommand or from the exit-code check, leaves as
            // VmException naming cmdLine[0] and the command. The callers' substring checks on
            // getMessage() rely on the original message being appended after "Error=".
            throw new VmException("[Vmrun.executeCmd \"" + cmdLine[0] + "\"] Unexpected LineCommand exception while executing '" + commandName +
                    "'. Error=" + e.getMessage(), e);
        }
    }

    /**
     * Joins every output line, each followed by one space. For example, the lines "Error:" and
     * "Invalid switch T" give "Error: Invalid switch T ", and empty output gives an empty message.
     */
    public static VmException commandException(LineCommandResult result)
    {
        String sMsg = "";

        for (String message : result.getAllLines())
        {
            sMsg += message.toString() + " ";
        }

        if (debug)
        {
            System.out.println(LogUtil.getLogPrefix() + "[Vmrun.getCommandException] sMsg=" + sMsg);
        }

        VmException exception = new VmException(sMsg);

        return exception;
    }


    /**
     * Returns the first non-empty value, trying flags 0 then 512, and the second try happens only
     * on 64-bit systems. A 64-bit miss returns null, while on 32-bit systems the first result is
     * returned as read and may be null or empty.
     */
    private static String readRegistryValue(WindowsRegistryUtil registryUtil, String key)
    {
        String value = null;
        value = registryUtil.getRegistryValue(key, 0, 1);

        if (value != null && !"".equals(value))
        {
            return value;
        }

        if (!PlatformFlags.is64Bit)
        {
            return value;
        }

        // on 64-bit, retry with the alternate registry view flag
        value = registryUtil.getRegistryValue(key, 512, 1);

        if (value != null && !"".equals(value))
        {
            return value;
        }

        return null;
    }
}
