/*
 * Shared groundwork for backup jobs: it holds a job's state, the Windows utility, the shared
 * resource bundle and the event sink that all logging goes through. Subclasses call
 * connectNetworkPaths to mount the UNC shares a set uses. They call runPreCommands and
 * runPostCommands around their work, and each of these hands its list to executeCommands. The
 * System State, wbadmin and ShadowProtect runners build external command lines, run them through
 * LineCommand with a LineCommandNotifier, and report output and failures as BackupSetEvent log
 * events. setState and isStopState lock on the state object, so status updates from different
 * threads are seen in a fixed order.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.ReUploadExpt;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.rset.file.PathEntry2;
import com.ixdaria.obc.core.rset.file.PathList3;
import com.ixdaria.obx.cxp.cloud.Command;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Abstract base for backup job tasks.
 * <p>
 * Holds the common fields (state, platform utilities, resource bundle,
 * event reference), logging and formatting helpers, the runners for
 * pre/post commands, System State and ShadowProtect backups, and the
 * state-management helpers (isStopState, setState).
 */
public abstract class BackupTask implements JobDescriptor, Runnable {
    /**
     * Status and message of the running job, read and written only under its own monitor in
     * isStopState and setState.
     */
    protected          BackupState state        = new BackupState();
    /**
     * UNC share roots that connectNetworkPath has already tried to mount, so each root is
     * attempted at most once per task.
     */
    private            ArrayList   netUseRoots  = new ArrayList(16);
    /**
     * Message bundle shared by every task; BackupState.describe also reads it to turn a message
     * key into text.
     */
    protected static   ObcRes      resource     = ProjectInfo.getResource();
    protected          ProjectInfo info         = null;
    /**
     * Stays null when no ProjectInfo was given, and every Windows-only step checks it before use.
     */
    protected          WindowsRegistryUtil windowsUtil = null;
    protected          BackupSetEvent event     = null;

    /**
     * Use this constructor for any task that logs, since the helpers below dereference event, most
     * of them without a null check.
     */
    public BackupTask(ProjectInfo info, BackupSetEvent evt) {
        this(info);
        this.event = evt;
    }

    /**
     * Leaves event null, so only the members that check event for null are usable on a task built
     * this way.
     */
    public BackupTask(ProjectInfo info) {
        this.info = info;
        // Only the Windows utility is kept; the Mac and Unix lookups are discarded
        if (info != null) ProjectInfo.getMacUtil();
        if (info != null) ProjectInfo.getNixUtil();
        windowsUtil = (info != null) ? ProjectInfo.getWindowsUtil() : null;
    }

    /**
     * Starts the job's session; subclasses connect or open what their job needs first.
     */
    public void startSession() {
    }

    /**
     * Reports the interruption as an error event with an empty message; event must be set.
     */
    public void interrupt() {
        event.fireInterruptedByErrorEvent("");
    }

    public static String describeThrowable(final Throwable t) {
        return describeThrowable(t, false);
    }

    /**
     * Returns the full stack trace when asked for or when debug logging is on, and a one-line
     * cause chain otherwise.
     */
    public static String describeThrowable(final Throwable t, boolean showStack) {
        if (showStack || DebugLog.debugEnabled) {
            // The trace is printed into memory so that it can be returned as a string instead of
            // going to a console.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
            PrintStream curTableIndex = new PrintStream(baos);
            try {
                t.printStackTrace(curTableIndex);
            } finally {
                curTableIndex.close();
            }
            return baos.toString();
        } else {
            // Example: an IOException("disk full") caused by a RuntimeException("x") yields
            // "[IOException] disk full, caused by [RuntimeException] x".
            StringBuffer summary = new StringBuffer(1024);
            Throwable cur = t;
            do {
                if (cur != t) {
                    summary.append(", caused by ");
                }
                summary.append("[");
                summary.append(cur.getClass().getSimpleName());
                summary.append("] ");
                summary.append(cur.getMessage());
            } while ((cur = cur.getCause()) != null);
            return summary.toString();
        }
    }

    /**
     * Builds the start line as the START message followed by "[ os (detail), product version ]".
     */
    public static String startBanner() {
        String ProductVer = new StringBuffer().append(PlatformFlags.osName).append(" (").append(PlatformFlags.getOsDetail()).append(")").toString();
        String AppName = new StringBuffer().append(ProjectInfo.getConstant().getProductName()).append(" v1.9.2.22").toString();
        return new StringBuffer().append(ObcRes.RESOURCES.getMessage("START"))
                .append(" [ ").append(ProductVer).append(", ")
                .append(AppName).append(" ]").toString();
    }

    public final void enableBackupPrivilege() {
        if (windowsUtil != null) windowsUtil.enableBackupPrivilege();
    }

    /**
     * Mounts every share the set may touch: its working dir, the selected sources, each filter's
     * top dir, and the working dirs of the pre and post commands.
     */
    protected final void connectNetworkPaths(BackupSet bset) {
        connectNetworkPath(bset, bset.getWorkingDir());
        Iterator it = bset.getSelectedSourceList().iterator();
        while (it.hasNext()) {
            String path = (String) it.next();
            connectNetworkPath(bset, path);
        }
        it = bset.getEffectiveFilterList().iterator();
        while (it.hasNext()) {
            Filter filter = (Filter) it.next();
            connectNetworkPath(bset, filter.getTopDir());
        }
        it = bset.getPreCommandList().iterator();
        while (it.hasNext()) {
            Command com = (Command) it.next();
            connectNetworkPath(bset, com.getWorkingDir());
        }
        it = bset.getPostCommandList().iterator();
        while (it.hasNext()) {
            Command com = (Command) it.next();
            connectNetworkPath(bset, com.getWorkingDir());
        }
    }

    /**
     * Only UNC paths lead to a mount; local paths, already-tried roots and non-Windows runs return
     * at once.
     */
    protected final void connectNetworkPath(BackupSet bset, String path) {
        String root = null;
        if ((root = FileUtil.getUncShare(path)) == null) return;
        if (netUseRoots.contains(root)) return;
        if (windowsUtil == null) {
            return;
        }
        String lanUsername = bset.getLanUsername();
        // Without a LAN user name nothing is mounted, and the root is not recorded, so a later
        // call may try it again.
        if (lanUsername != null && !"".equals(lanUsername)) {
            String lanPassword = bset.getLanPassword();
            try {
                // Given a domain, the login becomes domain + File.separator + user, e.g.
                // "CORP\backup" on Windows.
                if (!"".equals(bset.getLanDomain()) && bset.getLanDomain() != null) {
                    lanUsername = new StringBuffer().append(bset.getLanDomain()).append(File.separator).append(bset.getLanUsername()).toString();
                }
                // The root is recorded before netUse runs, so a failed mount is not retried for
                // the other paths on the same share.
                netUseRoots.add(root);
                windowsUtil.netUse(lanUsername, lanPassword, root);
            } catch (IOException err) {
                // The password is masked in the message, which goes to both the local and the
                // server log.
                String errMsg = new StringBuffer("NetUse Login:").append(lanUsername).append(" Password:???").append(" Path:").append(root).append(" Error: ").append(err.getMessage()).toString();
                event.fireLogInfoEvent(errMsg);
                event.fireLogServerInfoEvent(errMsg);
            }
        }
    }

    /**
     * Runs nothing when pre/post commands are turned off; otherwise the start and stop messages
     * are logged around the commands whenever an event sink is set.
     */
    protected void runPreCommands(ArrayList<Command> commands) {
        if (!ProjectInfo.getConstant().isPrePostCommandEnabled()) return;
        if (event != null) {
            String message = resource.getMessage("BS_PRECMD_START");
            BackupLogEvent entry = new BackupLogEvent();
            entry.message = message;
            entry.detail = "";
            entry.code = -1;
            event.fireLogBackupEvent(entry);
            event.fireLogLocalInfoEvent(message);
            logInfo(message);
            event.fireLogServerInfoEvent(message);
        }
        executeCommands(commands, true);
        if (event != null) {
            String message = resource.getMessage("BS_PRECMD_STOP");
            BackupLogEvent entry = new BackupLogEvent();
            entry.message = message;
            entry.detail = "";
            entry.code = -1;
            event.fireLogBackupEvent(entry);
            event.fireLogLocalInfoEvent(message);
            logInfo(message);
            event.fireLogServerInfoEvent(message);
        }
    }

    /**
     * Follows the same steps as runPreCommands but with the post-command message keys.
     */
    protected void runPostCommands(ArrayList<Command> commands) {
        if (!ProjectInfo.getConstant().isPrePostCommandEnabled()) return;
        String startMessage = resource.getMessage("BS_POSTCMD_START");
        if (event != null) {
            BackupLogEvent entry = new BackupLogEvent();
            entry.message = startMessage;
            entry.detail = "";
            entry.code = -1;
            event.fireLogBackupEvent(entry);
            event.fireLogLocalInfoEvent(startMessage);
            logInfo(startMessage);
            event.fireLogServerInfoEvent(startMessage);
        }
        executeCommands(commands, true);
        String stopMessage = resource.getMessage("BS_POSTCMD_STOP");
        if (event != null) {
            BackupLogEvent entry = new BackupLogEvent();
            entry.message = stopMessage;
            entry.detail = "";
            entry.code = -1;
            event.fireLogBackupEvent(entry);
            event.fireLogLocalInfoEvent(stopMessage);
            logInfo(stopMessage);
            event.fireLogServerInfoEvent(stopMessage);
        }
    }

    /**
     * Runs the commands one at a time; an exception from one is logged and the loop goes on to the
     * next, so a failing command never stops the rest.
     */
    protected final void executeCommands(ArrayList<Command> commands, boolean onFailureContinue) {
        if (commands == null) {
            return;
        }
        for (Command command : commands) {
            final String name = command.getName();
            final String cmdstr = command.getCommand();
            final String workingDir = command.getWorkingDir();
            try {
                // Since this is the constant true, onError below always routes its lines to
                // logWarn.
                final boolean isSystemNormal = true;
                String logMsg = formatMessage("[{0}] {1}", new Object[]{name, cmdstr});
                if (event != null) {
                    logInfo(logMsg);
                    event.fireLogServerInfoEvent(logMsg);
                }
                // Each output or error line is tagged with the command name, e.g. "[cleanup]
                // done".
                LineListener lineListener = new LineListener() {
                    public final void onOutput(FiredEvent outputEvent) {
                        String s = formatMessage("[{0}] {1}", new Object[]{name, outputEvent});
                        if (event != null) {
                            logInfo(s);
                            event.fireLogServerInfoEvent(s);
                        }
                    }

                    public final void onError(FiredEvent errorEvent) {
                        String s = formatMessage("[{0}] {1}", new Object[]{name, errorEvent});
                        if (event != null) {
                            if (isSystemNormal) {
                                logWarn(s);
                            } else {
                                System.out.println(s);
                            }
                        }
                    }

                    public final void onExit() {}
                };
                LineCommandNotifier notifier = new LineCommandNotifier();
                notifier.addListener(lineListener);
                try {
                    File workDir = new File(workingDir);
                    // A working dir that does not exist is passed as null instead of failing the
                    // command.
                    if (!workDir.exists()) workDir = null;
                    LineCommand.execute(cmdstr, null, workDir, notifier);
                } finally {
                    // The listener is removed even when execute throws, so the notifier keeps no
                    // reference to this command.
                    notifier.removeListener(lineListener);
                }
            } catch (Exception e) {
                String errMsg = formatMessage("[{0}][{1}] {2}", new Object[]{name, cmdstr, e.getMessage()});
                if (event != null) {
                    logError(new Exception(errMsg));
                }
            }
        }
    }

    /**
     * Runs a wbadmin backup of the selected sources to the handler's target and returns the exit
     * value of the command.
     */
    public final int runBackup(final BackupSet bset, final SystemStateBackupHandler handler,
                               final LineCommandNotifier notifier) throws Win2008NotSupportedException, IOException, InterruptedException {
        String targetDrive = "";
        String UserName = "";
        String Password = "";
        String target = handler.getTargetRoot();
        int type;
        // A target whose UNC form has drive type 5 is rejected before any work starts.
        if ((type = DiskUtil.getDriveType(targetDrive = DiskUtil.getUncPath(target))) == 5) {
            throw new Win2008NotSupportedException("");
        }
        if (FileUtil.isNetworkPath(targetDrive)) {
            if (!targetDrive.endsWith("\\")) {
                targetDrive = new StringBuffer().append(targetDrive).append("\\").toString();
            }
            String lanDomain = bset.getLanDomain();
            UserName = (lanDomain == null || "".equals(lanDomain)) ? bset.getLanUsername()
                    : new StringBuffer().append(lanDomain).append("\\").append(bset.getLanUsername()).toString();
            Password = bset.getLanPassword();
        }
        StringBuffer sb = new StringBuffer();
        boolean isAllCritical = false;
        Iterator of = bset.getSelectedSourceList().iterator();
        while (of.hasNext()) {
            String abfile = (String) of.next();
            // The "[-allCritical]" entry is a flag for the command builder, not a path, so it
            // never joins the source list.
            if ("[-allCritical]".equals(abfile)) {
                isAllCritical = true;
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            // UNC sources keep a trailing separator and local ones lose it, e.g. ["C:\",
            // "\\srv\share"] becomes "C:,\\srv\share\".
            if (abfile.startsWith("\\\\")) {
                if (!abfile.endsWith(File.separator)) {
                    abfile = new StringBuffer().append(abfile).append(File.separator).toString();
                }
            } else {
                if (abfile.endsWith(File.separator)) {
                    abfile = abfile.substring(0, abfile.length() - 1);
                }
            }
            sb.append(abfile);
        }
        String source = sb.toString();
        // The target must be empty; otherwise an IOException with the localized message aborts the
        // backup before any command is built.
        if (!handler.isTargetEmpty()) {
            throw new IOException(resource.getMessage("DESTINATION_PATH_NOT_CLEARED"));
        }
        // Whether the backup is a System State backup depends only on the set type string.
        WbadminCommandBuilder builder = new WbadminCommandBuilder("System State".equals(bset.getType()), source, targetDrive, event, UserName, Password);
        String[] commands = builder.buildCommandArgs(isAllCritical);
        boolean wow64Loaded = false;
        if (windowsUtil != null && windowsUtil.loadLibrary()) {
            wow64Loaded = true;
        }
        boolean success = false;
        // WOW64 file-system redirection is switched off only when the native library has loaded.
        if (wow64Loaded) success = windowsUtil.setWow64Redirection(false);
        try {
            return LineCommand.execute(commands, null, new File(PlatformFlags.workingDir), notifier);
        } finally {
            // Redirection is restored only if switching it off succeeded, and it is restored even
            // when execute throws.
            if (success) {
                windowsUtil.setWow64Redirection(true);
            }
        }
    }

    /**
     * Runs "wbadmin STOP JOB -QUIET" inside the same redirection bracket as runBackup; failures
     * are printed, not thrown.
     */
    public static void stopSystemStateJob() {
        String[] commands = new String[4];
        commands[0] = "wbadmin";
        commands[1] = "STOP";
        commands[2] = "JOB";
        commands[3] = "-QUIET";
        WindowsRegistryUtil util = null;
        boolean wow64Loaded = false;
        if ((util = ProjectInfo.getWindowsUtil()) != null && util.loadLibrary()) {
            wow64Loaded = true;
        }
        boolean success = false;
        if (wow64Loaded) success = util.setWow64Redirection(false);
        try {
            LineCommand.run(commands, null, new File(PlatformFlags.workingDir));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (success) {
                util.setWow64Redirection(true);
            }
        }
    }

    /**
     * Runs a ShadowProtect image backup of each selected volume and returns
     * the combined exit value (-1 on error).
     */
    public static int backupShadowProtect(BackupSet bset, String fileSplit,
                                           String extension, String type,
                                           String backset, ObcRes res, BackupSetEvent event) {
        // Any other set type returns -1 at once, before any event is fired.
        if (!"ShadowProtect Bare Metal".equals(bset.getType())) {
            DebugLog.debug("No select ShadowProtect", "");
            return -1;
        }

        String logType = null;
        // The type string picks the log label: DATABASE is full, DIFFERENTIAL is differential, LOG
        // is incremental, and any other value throws.
        if ("DATABASE".equals(type)) {
            logType = res.getMessage("BS_SHADOW_PROTECT_TYPE_FULL");
        } else if ("DIFFERENTIAL".equals(type)) {
            logType = res.getMessage("BS_SHADOW_PROTECT_TYPE_DIFF");
        } else if ("LOG".equals(type)) {
            logType = res.getMessage("BS_SHADOW_PROTECT_TYPE_INCR");
        } else {
            throw new RuntimeException(new StringBuffer("[Command.callShadowProtectExe] Unknown backup type: ").append(type).toString());
        }

        String startMessage = res.getMessage("BS_SHADOW_PROTECT_BACKUP_START_WITH_TYPE", logType);

        // This log event object is reused for the success message at the end.
        BackupLogEvent output = new BackupLogEvent();
        output.message = startMessage;
        output.detail = "";

        output.code = -1;
        event.fireLogBackupEvent(output);
        event.fireLogLocalInfoEvent(startMessage);
        event.fireLogInfoEvent(startMessage);
        event.fireLogServerInfoEvent(startMessage);

        // Check whether the temp dir lies on a selected source
        String vssTmpDir = new File(fileSplit).getAbsolutePath().trim();
        int hitSrcDir = -1;

        String sourcePath = null;
        Iterator it = bset.getSelectedSourceList().iterator();
        while (it.hasNext()) {
            String src = (String) it.next();
            sourcePath = src;
            if (sourcePath.endsWith(File.separator)) {
                sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
            }

            // The temp-dir check is skipped for DATABASE backups and compares paths without regard
            // to case; e.g. temp "D:\tmp\img" against source "D:\" matches "D:".
            if (!"DATABASE".equals(type) && vssTmpDir.toUpperCase().startsWith(sourcePath.toUpperCase())) {
                String msg = res.getMessage("BS_SHADOW_PROTECT_TMP_HIT_SRCDRIVE", sourcePath, vssTmpDir);
                event.fireLogWarnEvent(msg);
                event.fireLogLocalWarnEvent(msg);
                // A hit sets the flag to 3, which is passed to every ShadowProtectVolumeSet below.
                hitSrcDir = 3;
                break;
            }
        }
        // Volume files left in the temp dir are deleted only when the temp dir lies on a source.
        if (hitSrcDir != -1) {
            File image = new File(fileSplit);
            if (image.exists()) {
                File[] listArray = image.listFiles();
                for (int i = 0; i < listArray.length; i++) {
                    if (VolumeFile.isVolumeFile(listArray[i])) {
                        FileUtil.delete(listArray[i]);
                    }
                }
            }
        }

        // Create & prepare VSS
        ShadowCopy sc = null;
        // A snapshot is taken for all non-empty sources together, with trailing separators
        // removed.
        if (PlatformFlags.vssSupported) {
            sc = new ShadowCopy(event);
            try {
                ArrayList sourceList = new ArrayList();
                Iterator is = bset.getSelectedSourceList().iterator();
                while (is.hasNext()) {
                    sourcePath = (String) is.next();
                    if ((sourcePath != null) && (!"".equals(sourcePath))) {
                        if (sourcePath.endsWith(File.separator)) {
                            sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
                        }
                        sourceList.add(sourcePath);
                    }
                }
                sc.getVolumeShadowName(sourceList, false, false, event);
            } catch (ShadowExpt sce) {
                // If the snapshot fails, sc is set to null and the backup goes on without a shadow
                // copy.
                sc = null;
            }
        }

        // Backup selected source
        Iterator itSrc = bset.getSelectedSourceList().iterator();
        int exitValueResult = 0;
        while (itSrc.hasNext()) {
            sourcePath = (String) itSrc.next();
            final String sourceTree = sourcePath;
            if (sourceTree.endsWith(File.separator)) {
                sourcePath = sourceTree.substring(0, sourceTree.length() - 1);
            }

            // The image is named after the volume without its colon, e.g. "D:\" becomes "D:", then
            // "D", then fileSplit/"D"+extension.
            String os_file = sourcePath.endsWith(":") ? sourcePath.substring(0, sourcePath.length() - 1) : sourcePath;
            File output_image = new File(fileSplit, new StringBuffer().append(os_file).append(extension).toString());
            // Any earlier image with the same name is deleted first, and the parent folder is
            // created if it is missing.
            if (output_image.exists()) {
                output_image.delete();
            }
            File imageFile = output_image.getParentFile();
            if (!imageFile.exists()) {
                FileUtil.makeDirectories(imageFile, true);
            }

            ShadowProtectVolumeSet volumeSet = new ShadowProtectVolumeSet(bset, type, sourcePath, imageFile, output_image, event, sc, hitSrcDir);
            // prepare must run before buildCommand, and getCommand is read only after both.
            volumeSet.prepare();
            volumeSet.buildCommand();
            BackupLogListener mylistener = new BackupLogListener(event, res, "BS_SHADOW_PROTECT_BACKUP_OUTPUT", startMessage);
            LineCommandNotifier notifier = new LineCommandNotifier();

            try {
                notifier.addListener(mylistener);
                File workingDir = new File(PlatformFlags.workingDir);
                // Exit values are ORed, so the result stays 0 only if every volume returns 0.
                exitValueResult |= LineCommand.execute(volumeSet.getCommand(), null, workingDir, notifier);
            } catch (IOException ioe) {
                String str = res.getMessage("BS_SHADOW_PROTECT_BACKUP_OUTPUT", ioe.getMessage());
                event.fireLogErrorEvent(str);
                event.fireLogLocalErrorEvent(str);
                // An exception sets the result to -1, and since -1 has every bit set, later ORs
                // keep it at -1.
                exitValueResult = -1;
            } catch (InterruptedException e) {
                String str = res.getMessage("BS_SHADOW_PROTECT_BACKUP_OUTPUT", e.getMessage());
                event.fireLogErrorEvent(str);
                event.fireLogLocalErrorEvent(str);
                exitValueResult = -1;
            } finally {
                notifier.removeListener(mylistener);
            }
        }

        // Finishing the snapshot is attempted once after all volumes, and any error it throws is
        // ignored.
        if (sc != null) {
            try {
                sc.SetBackupfinish(event, true);
            } catch (Exception e) {
            }
        }
        if (exitValueResult == 0) {
            String str = res.getMessage("BS_SHADOW_PROTECT_BACKUP_END");
            output.message = str;
            output.detail = "";
            output.code = -1;
            event.fireLogBackupEvent(output);
            event.fireLogLocalInfoEvent(str);
            event.fireLogInfoEvent(str);
            event.fireLogServerInfoEvent(str);
        } else {
            String str = res.getMessage("BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED");
            event.fireLogErrorEvent(str);
            event.fireLogLocalErrorEvent(str);
            // On failure, "SpoolFailed" is written to the "stop" file in the set's IPC dir; a
            // write error is only logged.
            FileStatusMarker marker = new FileStatusMarker(new File(bset.getIpcDir(), "stop"));
            try {
                marker.writeStatus("SpoolFailed");
            } catch (IOException e) {
                String errormsg = res.getMessage("BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED", e.getMessage());
                event.fireLogErrorEvent(errormsg);
                event.fireLogLocalErrorEvent(errormsg);
            }
        }
        return exitValueResult;
    }

    /**
     * Backs up the System State with ntbackup into the given file.
     */
    protected final void backupSystemState(BackupSet bset, String mylogDate,
                                            String backfilename) {
        // Only "System State" and "Microsoft Exchange Server" sets with at least one selected
        // source go on; the others return without logging.
        if (!("System State".equals(bset.getType())
                || "Microsoft Exchange Server".equals(bset.getType()))) {
            DebugLog.debug("[Command.backupSystemState] Invalid backup set type", "");
            return;
        }
        if (bset.isNoBackupSourceSelected()) {
            DebugLog.debug("[Command.backupSystemState] No select SystemState", "");
            return;
        }

        // Start
        String startMsg = resource.getMessage("BS_SYS_STATE_BACKUP_START", mylogDate);
        BackupLogEvent start = new BackupLogEvent();
        start.message = startMsg;
        start.detail = "";

        start.code = -1;
        event.fireLogBackupEvent(start);
        event.fireLogLocalInfoEvent(startMsg);
        logInfo(startMsg);
        event.fireLogServerInfoEvent(startMsg);

        // ntbackup runs only on Windows 2000, XP and 2003; other platforms get a warning instead.
        if (PlatformFlags.isWindows2000 || PlatformFlags.isWindowsXP || PlatformFlags.isWindows2003) {
            // Start backup
            File output_image = new File(backfilename);
            if (output_image.exists()) {
                output_image.delete();
            }
            File imageFile = output_image.getParentFile();
            String[] commands = new String[5];
            commands[0] = "ntbackup";
            commands[1] = "backup";
            commands[2] = "systemstate";
            commands[3] = "/F";
            commands[4] = backfilename;
            BackupLogListener mylistener = new BackupLogListener(event, resource, "BS_SYS_STATE_BACKUP_OUTPUT", startMsg);
            LineCommandNotifier notifier = new LineCommandNotifier();
            try {
                notifier.addListener(mylistener);
                if (!imageFile.exists()) {
                    FileUtil.makeDirectories(imageFile, true);
                }
                File workingDir = new File(PlatformFlags.workingDir);
                LineCommand.execute(commands, null, workingDir, notifier);
                // An image under 1 MiB (1,048,576 bytes) after ntbackup returns is logged as a
                // warning, not an error.
                if (output_image.length() < 1024 * 1024) {
                    String str = resource.getMessage("BS_SYS_STATE_BACKUP_INTERNAL_ERROR_OUTPUT", mylogDate);
                    logWarn(str);
                    event.fireLogLocalWarnEvent(str);
                }
            } catch (IOException ioe) {
                String str = resource.getMessage("BS_SYS_STATE_BACKUP_OUTPUT", ioe.getMessage());
                // Failures to run ntbackup are logged and not rethrown, so the caller cannot tell
                // from a return value that the backup failed.
                logError(str);
                event.fireLogLocalErrorEvent(str);
            } catch (InterruptedException ine) {
                String str = resource.getMessage("BS_SYS_STATE_BACKUP_OUTPUT", ine.getMessage());
                logError(str);
                event.fireLogLocalErrorEvent(str);
            } finally {
                notifier.removeListener(mylistener);
                // The end message is fired in finally, so it follows both success and failure.
                String str = resource.getMessage("BS_SYS_STATE_BACKUP_END");
                start.message = str;
                start.detail = "";
                start.code = -1;
                event.fireLogBackupEvent(start);
                event.fireLogLocalInfoEvent(str);
                event.fireLogInfoEvent(str);
                event.fireLogServerInfoEvent(str);
            }
        } else {
            // Unsupported platform
            String str = resource.getMessage("BS_NO_SYS_STATE_PLATFORM");
            event.fireLogLocalWarnEvent(str);
            event.fireLogWarnEvent(str);
        }
    }

    protected final void enableRestorePrivilege() {
        // windowsUtil is non-null only when info was given, so info.isCBP() is safe to call here.
        if (windowsUtil != null && info.isCBP()) {
            windowsUtil.enableRestorePrivilege();
        }
    }

    /**
     * Returns true only when the caller was running and its running file is gone after the wait; a
     * null or idle caller gives false.
     */
    public static boolean deleteAndVerify(IpcThread caller, NamePair reason) {
        if (caller != null && caller.isRunning2()) {
            try {
                // The running content is copied into reason on a best-effort basis, and any
                // failure is ignored.
                reason.setName(caller.getRunningContent());
            } catch (Throwable t) {}
            File ipcThread = caller.getRunningFile();
            FileUtil.delete(ipcThread);
            (new SignalGate()).await(10 * 1000L);
            if (!FileUtil.isDeleted(ipcThread)) return false;
            return true;
        }
        return false;
    }

    /**
     * Format a message using MessageFormat.
     */
    protected String formatMessage(String pattern, Object[] args) {
        return MessageFormat.format(pattern, args);
    }

    /**
     * For single-host sets allowEqual is true, so a cmdName equal to the latest remote date also
     * counts.
     */
    protected final boolean isNewerThanLatest(ProjectInfo info, BackupSet bset, String cmdName) throws ReUploadExpt {
        String lastBackupDate = getLatestRemoteBackupJob(info, bset);
        return isAfter(lastBackupDate, cmdName, !bset.isMultipleHostBackupSet());
    }

    /**
     * Returns true when newDate is before prevDate, or equal to it if allowEqual is set; a null or
     * unparsable date, or any exception, gives false.
     */
    private static boolean isAfter(String prevDate, String newDate, boolean allowEqual) {
        try {
            if (prevDate == null) return false;
            Date dNewDate = LogUtil.parseDate(newDate, "yyyy-MM-dd-HH-mm-ss");
            Date dPrevDate = LogUtil.parseDate(prevDate, "yyyy-MM-dd-HH-mm-ss");

            if (dNewDate == null || dPrevDate == null) return false;
            // Example: with prev 2020-01-02-00-00-00, a new date of 2020-01-01-00-00-00 gives
            // true, while 2020-01-03-00-00-00 gives false.
            if (allowEqual && dNewDate.compareTo(dPrevDate) > 0) {
                return false;
            }
            if (!allowEqual && dNewDate.compareTo(dPrevDate) >= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first path in the remote list that is not "Current", or null if the list is
     * empty or holds only "Current".
     */
    protected String getLatestRemoteBackupJob(ProjectInfo info, BackupSet bset) throws ReUploadExpt {
        try {
            PathList3 remotePathlist = RemotePathListLoader.load(info, bset.getID());
            if (remotePathlist.size() > 0) {
                for (int j = 0; j < remotePathlist.size(); j++) {
                    PathEntry2 info2 = (PathEntry2)remotePathlist.get(j);
                    String path = info2.getPath();
                    if (!"Current".equals(path)) {
                        return path;
                    }
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            // Any failure while loading, including a runtime one, is wrapped in ReUploadExpt.
            throw new ReUploadExpt("[Command.getLatestRemoteBackupJob] Failed to get latest remote backup job", e);
        }
    }

    // ---- Logging shortcuts ----

    protected void logInfo(Object msg) {
        // These three helpers dereference event without a check, so callers must be sure it is
        // set.
        event.fireLogInfoEvent(msg);
    }

    protected void logWarn(Object msg) {
        event.fireLogWarnEvent(msg);
    }

    protected void logError(Object msg) {
        event.fireLogErrorEvent(msg);
    }

    // ---- State management ----

    protected final boolean isStopState() {
        // Callers may already hold this monitor, as setState does, which works because Java
        // monitors are reentrant.
        synchronized (state) {
            return state.status == JobStatus.INTERRUPTED;
        }
    }

    protected final boolean setState(JobStatus status, String message) {
        synchronized (state) {
            if (status == null) return false;
            // Once INTERRUPTED is set, the state can no longer change.
            if (isStopState()) return false;
            // INTERRUPTED and COMPLETED_WITH_ERROR always overwrite the state, while
            // COMPLETED_WITH_WARNING never replaces an error.
            if (status == JobStatus.INTERRUPTED ||
                    status == JobStatus.COMPLETED_WITH_ERROR) {
                // always accepted
            } else if (status == JobStatus.COMPLETED_WITH_WARNING) {
                if (state.status == JobStatus.COMPLETED_WITH_ERROR) return false;
            } else {
                // Any other status, such as COMPLETED, is rejected and returns false.
                return false;
            }
            state.status = status;
            // Status and message are set together under the lock, so readers never see a mixed
            // pair.
            state.message = message;
            return true;
        }
    }
}
