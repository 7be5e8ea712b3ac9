package com.alrero.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import com.ixdaria.afc.io.SecshSession;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.util.VersionInfo;
import lombok.SneakyThrows;

/**
 * Issue commands via VMware Shell <code>vmsh</code>
 */
public final class VmshGate implements VmConstants {

    private SecshSession shell;
    private boolean useVimsh;
    private boolean useVimCmd;
    private SignalGate sleeper;
    private String versionNo;
    private String buildNo;


    /**
     * Create instance for vimsh
     */
    public static VmshGate forVimsh(final SecshSession shell, final SignalGate sleeper, final String bitLength, final String versionNo, final String buildNo) {
        return new VmshGate(shell, true, false, sleeper, bitLength, versionNo, buildNo);
    } // cons

    /**
     * Create instance for vim-cmd
     */
    public static VmshGate forVimCmd(final SecshSession shell, final SignalGate sleeper, final String bitLength, final String versionNo, final String buildNo) {
        return new VmshGate(shell, false, true, sleeper, bitLength, versionNo, buildNo);
    } // cons


    /**
     * Create instance. Will only have either vimsh or vim-cmd, not both
     */
    private VmshGate(final SecshSession shell, final boolean useVimsh, final boolean useVimCmd, final SignalGate sleeper, final String bitLength, final String versionNo, final String buildNo) {
        this.shell = shell;
        this.useVimsh = useVimsh;
        this.useVimCmd = useVimCmd;
        this.sleeper = sleeper;
        this.versionNo = versionNo;
        this.buildNo = buildNo;
    } // cons


    /**
     *
     *  <p>
     *  Execute <code>vmsvc/snapshot.create</code> via Vmsh in the background.
     *  </p>
     *
     * @param   vmGuid      <code>&lt;vm-id&gt</code>
     * @param   sName       <code>&lt;snapshot-name&gt</code>
     * @param   sDesc       <code>&lt;snapshot-desc&gt;</code>
     * @param   bMemSnap    true is snapshot RAM wanted, false otherwise.
     * @return  always null
     */
    public String takeSnapshot2(final String vmGuid, final String sName, final String sDesc, final boolean bMemSnap) throws VmException {

        if (debugEnabled6) {
            System.out.println("Vmsh#takeSnapshot(): begin");
        }

        // Wrapped in parentheses with a trailing "&" so the shell runs snapshot.create in a
        // subshell in the background and exec returns at once; completion must be polled with
        // waitForSnapshot2. The name goes through argument() with quote() and the
        // description with a single quote, so under vimsh both are escaped and quoted.
        String sCommand = "(" + commandPrefix() + "vmsvc/snapshot.create " + vmGuid + " " + argument(sName, quote()) + " " + argument(sDesc, "'") + " " + (bMemSnap ? "1" : "0") +  commandSuffix() + " &)";

        if (debugEnabled6) {
            System.out.println("Vmsh#takeSnapshot(): cmd: " + sCommand);
        }

        try {
            // The output is only logged, never checked, so a failed create is not detected here;
            // waitForSnapshot2 reports it from the task list.
            final String sResult = shell.exec(sCommand);

            if (debugEnabled6) {
                System.out.println("Vmsh#takeSnapshot(): done: " + sResult);
            }

            return null;
        }
        catch (final java.io.IOException e) {
            throw new VmException("[Vmsh#takeSnapshot]", e);
        }

    } // takeSnapshot


    /**
     * Polls the VM's task list every 5 seconds until the latest started Snapshot task owned by
     * sTaskOwner succeeds or fails, or 180 minutes pass. Returns normally when no matching task is
     * found.
     */
    public void waitForSnapshot2(final String sVmGuid, final String sTaskOwner) throws VmException {
        if (debugEnabled6) {
            System.out.println("Vmsh#waitForSnapshot(): begin");
        }

        final String sCommand = commandPrefix() + "vmsvc/get.tasklist " + sVmGuid + commandSuffix();
        // 180 * 60 * 1000 = 10,800,000 ms, a deadline measured from lTime rather than a count of
        // retries.
        final long lmaxRetries = 180 * 60 * 1000;  // take 180 minute
        final long lTime = System.currentTimeMillis();

        try {
            // The first poll waits 5 seconds, giving the backgrounded create time to show up in
            // the task list.
            sleeper.await(5000);   // wait 5 sec initially

            while (true) {
                // The deadline is only checked between polls, so a slow exec call can overrun the
                // 180 minutes.
                if (System.currentTimeMillis() > lTime + lmaxRetries) {
                    throw new VmException("[VmshGate.waitForSnapshot] Timeout after 180 mins");
                }
                else {
                    try {
                        if (debugEnabled6) {
                            System.out.println("Vmsh#waitForSnapshot(): cmd: " + sCommand);
                        }
                        final String sTaskListOutput = shell.exec(sCommand);   // may throw IOException
                        final ArrayList<String> listTask = parseTaskList(sTaskListOutput);    // parse comma separated list for each line

                        TaskInfo2 rTaskInfo = null;   // store latest started snapshot task

                        // retrieve all tasks, only look for Snapshot tasks that contains a certain keyword and find the latest started task
                        for (final String sTask : listTask) {
                            if (debugEnabled6) {
                                System.out.println("Vmsh#waitForSnapshot(): task: " + sTask);
                            }
                            // Plain substring match: a task id containing sTaskOwner and
                            // "Snapshot" anywhere qualifies.
                            if (sTask.indexOf(sTaskOwner) != -1 && sTask.indexOf("Snapshot") != -1) {
                                final String sTaskInfoCommand = commandPrefix() + "vimsvc/task_info " + sTask + commandSuffix();
                                if (debugEnabled6) {
                                    System.out.println("Vmsh#waitForSnapshot(): cmd: " + sTaskInfoCommand);
                                }
                                final String sTaskInfoOutput = shell.exec(sTaskInfoCommand);   // may throw IOException
                                final TaskInfo2 rTaskInfo2 = parseTaskInfo(sTaskInfoOutput);

                                // A task whose info has neither state nor startTime (both left at
                                // the "" defaults) is skipped and cannot be chosen as the latest.
                                if ("".equals(rTaskInfo2.state) && "".equals(rTaskInfo2.startTime)) {
                                    // empty task info, skip it
                                    continue;
                                }
                                else {
                                    if (rTaskInfo == null) {
                                        // first task info
                                        rTaskInfo = rTaskInfo2;
                                    }
                                    else {
                                        // compare with last task and retain the later started task
                                        if (rTaskInfo.startTime.compareTo(rTaskInfo2.startTime) < 0) {
                                            // second task started later
                                            rTaskInfo = rTaskInfo2;
                                        }
                                    }
                                }
                            }
                        } // for
                        // No matching task means nothing to wait for, which happens when the task
                        // has already left the list or never showed up; this is treated as done,
                        // not as an error.
                        if (rTaskInfo == null) {
                            return;  // no snapshot task found
                        }

                        if ("success".equals(rTaskInfo.state)) {
                            return;  // task completed successfully
                        }
                        else if ("error".equals(rTaskInfo.state)) {
                            // These two messages are matched exactly, so that callers can tell
                            // them apart through their own exception types; any change in the
                            // wording falls through to the general VmException.
                            if ("Another task is already in progress.".equals(rTaskInfo.errorMessage)) {
                                throw new VmTaskInProgressException(rTaskInfo.errorMessage);
                            }
                            else if ("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.".equals(rTaskInfo.errorMessage)) {
                                throw new VmIndependentDiskException(rTaskInfo.errorMessage);
                            }
                            else {
                                throw new VmException("[VmshGate.waitForSnapshot] Failed to create snapshot. Error=" + rTaskInfo.errorMessage);
                            }
                        }
                        else {
                            // task running
                        }
                    }
                    catch (final IOException e) {
                        throw new VmException("[VmshGate.waitForSnapshot] Unexpected IOException: " + e.getMessage(), e);
                    }
                }
                // wait 5 sec
                sleeper.await(5000);
            }
        } // try
        finally {
            if (debugEnabled6) {
                System.out.println("Vmsh#waitForSnapshot(): done:");
            }
        }

    } // waitForSnapshot


    /**
     * Finds snapshotName in the snapshot.get tree and removes it, using the snapshot id on newer
     * hosts or the depth and root index on older ones. Returns false when the name is not found;
     * throws if the tree has a snapshot with more than one child branch.
     */
    public boolean removeSnapshot2(final String vmGuid, final String snapshotName) throws VmException {

        if (debugEnabled6) {
            System.out.println("Vmsh#removeSnapshot(): begin");
        }

        final String sCommand1 = commandPrefix() + "vmsvc/snapshot.get " + vmGuid + commandSuffix();

        if (debugEnabled6) {
            System.out.println("Vmsh#removeSnapshot(): cmd1/2: " + sCommand1);
        }
        String sCommand = "";

        try {
            final String sResult1 = shell.exec(sCommand1);
            if (debugEnabled6) {
                System.out.println("Vmsh#removeSnapshot(): result1/2: " + sResult1);
            }

            // find snapshot position in snapshot tree
            final StringTokenizer st = new StringTokenizer(sResult1, "\n");
            // iSnapshotTreeLevel only ever grows within one ROOT block, so it holds the deepest
            // level seen so far, not the depth of the current line.
            int iSnapshotTreeLevel = -1;    // track depth in tree
            int iInner = -1;                // track index in tree
            int iSearchedInner = -1;        // searched index in tree
            int iSearchedOuter1 = -1;   // remembered depth in tree for searched
            String sSnapshotId = "";

            while (st.hasMoreTokens()) {
                final String sKey1 = st.nextToken().trim();

                // Every "|-ROOT" line begins a new top-level tree, and iInner counts them from 0.
                if (sKey1.equals("|-ROOT")) {
                    // restart tree depth tracking
                    iSnapshotTreeLevel = 0;
                    iInner++;
                }
                else if (sKey1.startsWith("-") && sKey1.indexOf("Snapshot Name") >= 0) {
                    // tree level = number of leading '-' / 2 - 1
                    int i = 0;
                    for (i = 0; i < sKey1.length(); i++) {
                        if (sKey1.charAt(i) != '-') {
                            break;
                        }
                    }
                    int iSnapshotTreeIndentLevel = 2 ;

                    // Leading dashes map to a level of dashes / 2 - 1: for example, 4 dashes give
                    // level 1 and 6 dashes give level 2.
                    if (i / iSnapshotTreeIndentLevel - 1 > iSnapshotTreeLevel) {
                        iSnapshotTreeLevel = i / iSnapshotTreeIndentLevel - 1;
                    }
                    // look for user supplied snapshot name
                    if (sKey1.substring(sKey1.indexOf(':') + 1).trim().equals(snapshotName)) {
                        iSearchedOuter1 = iSnapshotTreeLevel;
                        iSearchedInner = iInner;
                        // get snapshot id from the next line
                        if (st.hasMoreTokens()) {
                            // This consumes the next token, so a line following the name is never
                            // tested as a name itself. The id is only taken when that line
                            // contains "Snapshot Id"; otherwise sSnapshotId stays "".
                            final String sSnapshotId1 = st.nextToken().trim();
                            final String sSnapshotIdInfoToken = "$SNAPSHOT_ID"; // Snapshot Id        : 3
                            if (debugEnabled6) {
                                System.out.println("Vmsh#removeSnapshot(): Expected: '--Snapshot Id        : " + sSnapshotIdInfoToken + "'");
                                System.out.println("Vmsh#removeSnapshot(): Actual: '" + sSnapshotId1 + "'");
                            }
                            if (sSnapshotId1.startsWith("-") && sSnapshotId1.indexOf("Snapshot Id") >= 0) {
                                // The text after the first ':' is the id: for "--Snapshot Id
                                // : 3" it gives "3".
                                sSnapshotId = StringUtil.split(sSnapshotId1, ":")[1].trim();
                                if (debugEnabled6) {
                                    System.out.println("Vmsh#removeSnapshot(): Snapshot Id: " + sSnapshotId);
                                }
                            }
                        }
                    }
                }
            }

            if (iSearchedOuter1 == -1 || iSearchedInner == -1) {
                return false;    // specified snapshot not found
            }
            // The check runs over the whole output, not only the tree holding the found snapshot,
            // so a branch anywhere blocks the removal.
            if (containsSubBranches(sResult1)) {
                throw new VmSnapshotSubBranchException("Unable to delete backup snapshot. To fix this, you must either remove snapshot trees with multiple sub-branches from your snapshots, upgrade to ESXi VI Foundation or switch to ESX.");
            }

            if (debugEnabled6) {
                System.out.println("Vmsh#isAfterFixRemoveSnapshotCmd(): Version No: " + versionNo + ", Build No: " + buildNo);
            }
            boolean isNewCmd = isAfterFixRemoveSnapshotCmd();
            if (isNewCmd) // new cmd style snapshot.remove needs snapshot ID
            {
                // The newer form takes the snapshot id and runs in the background,
                // so its result is not waited for.
                sCommand = "(" + commandPrefix() + "vmsvc/snapshot.remove " + vmGuid + " " + sSnapshotId + commandSuffix() + " &)";
            }
            else {
                // The older form addresses the snapshot by "0", the remembered depth and the ROOT
                // index.
                sCommand = commandPrefix() + "vmsvc/snapshot.remove " + vmGuid + " 0 " + iSearchedOuter1 + " " + iSearchedInner + commandSuffix() ;
            }

            if (debugEnabled6) {
                System.out.println("Vmsh#removeSnapshot(): cmd2/2: " + sCommand);
            }
            // The result is only logged and not passed to checkResult, so true means the command
            // was sent, not that the removal succeeded.
            final String sResult = shell.exec(sCommand);

            if (debugEnabled6) {
                System.out.println("Vmsh#removeSnapshot(): done: " + sResult);
            }

            return true;
        }
        catch (final IOException e) {
            throw new VmException(e.getMessage(), e);
        }

    } // removeSnapshot


    /**
     *
     * <p>
     * Execute a <code>power.off</code> command via Vmsh.
     * </p>
     *
     * @param   vmGuid      the virtual machine GUID to turn power off
     * @return  null for success, or error message
     */
    public String powerOffGuest(final String vmGuid) {

        if (debugEnabled6) {
            System.out.println("Vmsh#poweroffGuest(): begin");
        }

        final String sCommand = commandPrefix() + "vmsvc/power.off " + vmGuid + commandSuffix();

        if (debugEnabled6) {
            System.out.println("Vmsh#poweroffGuest(): cmd: " + sCommand);
        }

        try {
            final String sResult = shell.exec(sCommand);

            if (debugEnabled6) {
                System.out.println("Vmsh#poweroffGuest(): done: " + sResult);
            }

            // A VmException from checkResult is not caught here; only IOException is turned into a
            // returned message.
            return checkResult(sResult);
        }
        catch (final java.io.IOException e) {
            if (debugEnabled6) {
                System.out.println("Vmsh#poweroffGuest(): failed");
            }
            return e.getMessage();
        }

    } // powerOffGuest


    /**
     * <p>
     * Execute a <code>power.on</code> command via Vmsh.
     * </p>
     *
     * @param   vmGuid      the virtual machine GUID to turn power on
     * @return  null for success, or error message
     */
    public String powerOnGuest(final String vmGuid) {

        if (debugEnabled6) {
            System.out.println("Vmsh#power.on(): begin");
        }

        final String sCommand = commandPrefix() + "vmsvc/power.on " + vmGuid + commandSuffix();

        if (debugEnabled6) {
            System.out.println("Vmsh#power.on(): cmd: " + sCommand);
        }

        try {
            final String sResult = shell.exec(sCommand);

            if (debugEnabled6) {
                System.out.println("Vmsh#power.on(): done: " + sResult);
            }

            return checkResult(sResult);
        }
        catch (final java.io.IOException e) {
            if (debugEnabled6) {
                System.out.println("Vmsh#power.on(): failed");
            }
            return e.getMessage();
        }

    } // powerOnGuest



    /**
     *
     * @param vmdkPath vmdk path to register
     * @return null for no error, otherwise an exception is thrown
     */
    @SneakyThrows
    public String registerVm2(final String vmdkPath, final String displayName, final String bitLength) {

        if (debugEnabled6) {
            System.out.println("Vmsh#registerVm(): begin");
        }

        // The path is always quoted; the bit length is only added when a display name is given,
        // because the arguments are positional.
        String sCommand = commandPrefix() + "solo/registervm " + argument(vmdkPath, quote());

        if (displayName != null)
        {
            sCommand += " " + argument(displayName, quote());

            if (bitLength != null)
            {
                sCommand += " " + argument(bitLength, "");
            }
        }

        sCommand += commandSuffix();

        if (debugEnabled6) {
            System.out.println("Vmsh#registerVm(): cmd: " + sCommand);
        }

        try {
            final String sResult = shell.exec(sCommand);

            if (debugEnabled6) {
                System.out.println("Vmsh#registerVm(): done: " + sResult);
            }

            return checkResult(sResult);
        }
        catch (final java.io.IOException e) {
            throw new VmException("[Vmsh#registerVm]", e);
        }
    } // registerVM




    public String unregisterVm2(final String vmGuid) throws VmException {
        if (debugEnabled6) {
            System.out.println("Vmsh#unregisterVm(): begin");
        }

        // The output is checked, but the return value is always null; errors surface only as
        // exceptions.
        final String sCommand = commandPrefix() + "vmsvc/unregister  " + vmGuid + commandSuffix();

        if (debugEnabled6) {
            System.out.println("Vmsh#unregisterVm(): cmd: " + sCommand);
        }

        try {
            final String sResult = shell.exec(sCommand);

            if (debugEnabled6) {
                System.out.println("Vmsh#unregisterVm(): done: " + sResult);
            }

            checkResult(sResult);

            return null;

        }
        catch (final IOException e) {
            if (debugEnabled6) {
                System.out.println("Vmsh#unregisterVm(): failed");
            }
            throw new VmException("[Vmsh#unregisterVm]", e);
        }
    } // unregisterVm


    /**
     * A little method to determine whether back-slashed quotes (i.e. <code>&#92;&quot;</code>)
     * are needed.
     * @return
     *      escaped <code>&quot;</code> (eg. <code>&#92;&quot;</code>) for vimsh, plain <code>&quot;</code> for vim-cmd
     */
    private String quote() {
        if (useVimsh) {
            return "\\\"";
        }
        else if (useVimCmd) {
            return "\"";
        }
        else {
            // Reached only when neither flag is set, which the two factory methods never do; the
            // marker text then ends up inside the command.
            return "Cannot_determine_which_vimsh_to_call";
        }
    } // quote


    /**
     * Formats a value as a single command argument. For vimsh the characters that the shell
     * interprets inside the surrounding double quotes are escaped and the value is enclosed in
     * <code>vimshQuote</code>; for vim-cmd the value is enclosed in single quotes.
     */
    private String argument(final String value, final String vimshQuote) {
        final String s = String.valueOf(value);
        if (useVimsh) {
            final StringBuilder sb = new StringBuilder(s.length() + 8);
            for (int i = 0; i < s.length(); i++) {
                final char c = s.charAt(i);
                // These are the characters the shell still interprets inside double quotes, so
                // escaping them keeps the value as one literal argument inside the vimsh -e "..."
                // string.
                if (c == '\\' || c == '"' || c == '$' || c == '`') {
                    sb.append('\\');
                }
                sb.append(c);
            }
            return vimshQuote + sb.toString() + vimshQuote;
        }
        // For vim-cmd each ' becomes '\'' (close the quote, add an escaped quote, reopen), so
        // O'Neil turns into 'O'\''Neil'.
        return "'" + s.replace("'", "'\\''") + "'";
    } // argument


    /**
     * Command prefix for the shell in use, eg. <code>vimsh -n -e "</code>
     */
    private String commandPrefix() {
        if (useVimsh) {
            // The opening double quote is closed by commandSuffix, so the whole vimsh command is
            // passed as one -e argument.
            return "vimsh -n -e \"";
        }
        else if (useVimCmd) {
            return "vim-cmd ";
        }
        else {
            return "Cannot_determine_which_vimsh_to_call";
        }
    } // commandPrefix


    /**
     * Closes the quote opened by commandPrefix for vimsh; vim-cmd only gets a trailing space.
     */
    private String commandSuffix() {
        if (useVimsh) {
            return "\"";
        }
        else if (useVimCmd) {
            return " ";
        }
        else {
            return "Cannot_determine_which_vimsh_to_call";
        }

    } // commandSuffix


    /**
     * @param output command output to check
     * @return null if the output contains no error
     * @throws VmException if the output contains an error
     */
    @SneakyThrows
    private static String checkResult(final String output) {
        if (output == null) {
            return null;
        }
        final String s1 = output.toLowerCase();
        // A case-insensitive substring match on the whole output, so normal output that happens to
        // contain one of these words is also treated as a failure.
        if (s1.indexOf("fault") >= 0 || s1.indexOf("error") >= 0 || s1.indexOf("exception") >= 0 || s1.indexOf("failed") >= 0) {
            if (debugEnabled6) {
                System.out.println("Vmsh# result contains ERROR (fault|error| failed):" + output);
            }
            final String key = "msg =";
            // The position is found in the lower-cased copy and used on the original; this works
            // because the two strings are assumed to keep the same length.
            int pos = s1.indexOf(key);
            if (pos >= 0) {
                int pos2 = s1.indexOf("\n", pos);
                if (pos2 < 0) {
                    pos2 = s1.length();
                }
                throw new VmException(output.substring(pos + key.length(), pos2).trim());
            }
            else {
                throw new VmException(output);
            }
        }
        else if (s1.indexOf("invalid option") >= 0) {
            if (debugEnabled6) {
                System.out.println("Vmsh# result contains ERROR (invalid option):" + output);
            }
            final int pos = s1.indexOf("invalid option");
            int pos2 = s1.indexOf("\n", pos);
            if (pos2 < 0) {
                pos2 = s1.length();
            }
            throw new VmException(output.substring(pos, pos2).trim());
        }
        else {
            if (debugEnabled6) {
                System.out.println("Vmsh# result contains no error: " + output);
            }
        }
        return null;
    } // checkResult


    /**
     * Check whether indicated snapshot has more than one sub-trees, whereby snapshot on which more than
     * one snapshot has been taken
     * @param output output of <code>vmsvc/snapshot.get</code>
     * @return true if the indicated snapshot has more than one sub-trees
     */
    private static boolean containsSubBranches(final String output) {
        try {
            boolean isOutput = false;
            final BufferedReader br = new BufferedReader(new StringReader(output));
            try {
                int indentLevel = 0;
                while (true) {
                    String sLine = br.readLine();
                    if (sLine == null) {
                        break;
                    }
                    else if (sLine.equals("|-ROOT")) {
                        indentLevel = 0;    // reset
                    }
                    else {  // check for sub-branch
                        // matches() needs the whole line to be dashes followed by "|-CHILD", so
                        // lines with leading spaces or trailing text are ignored.
                        if (sLine.matches("^-+\\|-CHILD")) {
                            if (indentLevel < sLine.length()) {
                                indentLevel = sLine.length();  // continue to next line
                            }
                            else {
                                // indentLevel >= sLine.length(), which means snapshot has two sub-trees or more
                                isOutput = true;
                                break;  // from while
                            }
                        }
                    }
                } // while
            }
            finally {
                br.close();
            }
            return isOutput;
        }
        catch (final IOException e) {
            // A StringReader over an in-memory string does not fail with an IOException in
            // practice, so this branch should not be reached.
            throw new RuntimeException("[Vmsh.containsSubBranches] This should never be thrown");
        }
    } // containsSubBranches


    /**
     * Parses the output of <code>vmsvc/get.tasklist</code>.
     *
     * @return the task ids, without the <code>vim.Task:</code> prefix
     */
    private static ArrayList<String> parseTaskList(final String content) {
        final ArrayList<String> list = new ArrayList<String>(16);

        try {
            final BufferedReader br = new BufferedReader(new StringReader(content));
            try {
                while (true) {
                    final String sLine = br.readLine();
                    if (sLine == null) {
                        break;
                    }
                    if (debugEnabled6) {
                        System.out.println("Vmsh#getTaskList(): sLine=" + sLine);
                    }
                    final String sTrimmedLine = sLine.trim();
                    if (sTrimmedLine.length() <= 0) {
                        continue;
                    }
                    // drop trailing comma and surrounding quotes
                    final String sResult = StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(sTrimmedLine, (char) 44), (char) 39), (char) 39), (char) 34), (char) 34);
                    if (!(sResult.startsWith("vim.Task:"))) {
                        continue;
                    }

                    final String sTaskGuid = StringUtil.removePrefix(sResult, "vim.Task:");

                    list.add(sTaskGuid);
                    if (debugEnabled6) {
                        System.out.println("Vmsh#getTaskList(): Adding task, " + sTaskGuid);
                    }
                } // while
            } // try
            finally {
                br.close();
            }
        }
        catch (final IOException e) {
            // The message names containsSubBranches although it is thrown from parseTaskList.
            throw new RuntimeException("[Vmsh.containsSubBranches] This should never be thrown");
        }
        return list;
    } // parseTaskList



    /**
     * Fields missing from the output keep their "" defaults. Only msg lines between an "error =
     * (vim.fault." line and the next "}," line are taken, and a later msg line overwrites an
     * earlier one.
     */
    private static TaskInfo2 parseTaskInfo(final String content) {
        final TaskInfo2 taskInfo = new TaskInfo2();

        try {
            final BufferedReader br = new BufferedReader(new StringReader(content));
            try {
                boolean isError = false;
                while (true) {
                    final String sLine = br.readLine();
                    if (sLine == null) {
                        break;
                    }
                    if (debugEnabled6) {
                        System.out.println("Vmsh#sTaskInfoOutput(): sLine=" + sLine);
                    }
                    final String sTaskInfoLine = sLine.trim();
                    if (sTaskInfoLine.startsWith("state = ")) {
                        final String state = StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(StringUtil.removePrefix(sTaskInfoLine, "state = "), (char) 44), (char) 39), (char) 39), (char) 34), (char) 34);
                        taskInfo.state = state;
                    }
                    else if (sTaskInfoLine.startsWith("startTime = ")) {
                        final String startTime = StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(StringUtil.removePrefix(sTaskInfoLine, "startTime = "), (char) 44), (char) 39), (char) 39), (char) 34), (char) 34);
                        taskInfo.startTime = startTime;
                    }
                    else if (sTaskInfoLine.startsWith("completeTime = ")) {
                        // completeTime is parsed but not stored; TaskInfo2 has no field for it.
                        final String completeTime = StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(StringUtil.removePrefix(sTaskInfoLine, "completeTime = "), (char) 44), (char) 39), (char) 39), (char) 34), (char) 34);
                    }
                    else if (sTaskInfoLine.startsWith("error = (vim.fault.")) {
                        // start of error detail
                        isError = true;
                    }
                    else if (isError && sTaskInfoLine.startsWith("},")) {
                        // end of error detail
                        isError = false;
                    }
                    else if (isError && sTaskInfoLine.startsWith("msg = ")) {
                        // error detail
                        final String msg = StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(StringUtil.stripLeading(StringUtil.stripTrailing(StringUtil.removePrefix(sTaskInfoLine, "msg = "), (char) 44), (char) 39), (char) 39), (char) 34), (char) 34);
                        taskInfo.errorMessage = msg;
                    }
                    else {
                        // other info, just ignored
                    }
                } // while
            } // try
            finally {
                br.close();
            }
        }
        catch (final IOException e) {
            throw new RuntimeException("[Vmsh.containsSubBranches] This should never be thrown");
        }
        return taskInfo;
    } // parseTaskInfo


    /**
     * Picks the id-based snapshot.remove: for vim-cmd from 5.0.0 (build 623860 or later when the
     * version is exactly 5.0.0), and otherwise from 4.1.0 (build 502767 or later when exactly
     * 4.1.0). Below 4.1.0 it returns false.
     */
    private boolean isAfterFixRemoveSnapshotCmd() {
        boolean isNewCmd = false;
        if (useVimCmd && VersionInfo.isVersionAtLeast(versionNo, "5.0.0")) {
            final String compareToVer = "5.0.0";
            // buildNo is only parsed when the version is exactly 5.0.0, and a non-numeric value
            // throws NumberFormatException.
            boolean is623860AfterAndNotEqualTo = versionNo.equals(compareToVer) && Integer.parseInt(buildNo) < 623860;
            if (is623860AfterAndNotEqualTo) {
                isNewCmd = false;
            } else {
                isNewCmd = true;
            }
        }else if (VersionInfo.isVersionAtLeast(versionNo, "4.1.0")) {
            final String compareToVer = "4.1.0";
            boolean is502767AfterAndNotEqualTo = versionNo.equals(compareToVer) && Integer.parseInt(buildNo) < 502767;
            if (is502767AfterAndNotEqualTo) {
                isNewCmd = false;
            } else {
                isNewCmd = true;
            }
        }
        return isNewCmd;
    }

} // Vmsh
