/*
 * Expands placeholder tokens inside the path fields of a BackupSet into concrete local paths. The
 * tokens are ${winenv.X}, ${winreg.X}, ${sys.X}, ${mac.X}, ${win.X}, ${mysql.X} and ${lotus.X}.
 * resolveBackupSetPaths is the entry point: it walks the working directory, local destinations,
 * source lists, filters, CDP filters, pre and post commands and type-specific fields, and sends
 * each string through resolvePaths. resolvePaths scans the string, asks getSubSegments for the
 * values of each token, and builds every combination of literal text and values. The add helpers
 * get those values from the Windows registry (through the shared static windowsUtil), environment
 * variables, system properties or product managers.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.ani.util.WinRegistryList;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.AbstractCDPSettings;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.Command;
import com.ixdaria.obx.cxp.cloud.FileCDPFilter;
import com.ixdaria.obx.cxp.cloud.FileCDPSettings;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.alrero.backup.Environment;
import com.alrero.backup.VolumeFile;
import com.alrero.backup.MySQLBackupMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class BackupSetPathResolver {
    /**
     * Registry and environment helper, taken from ProjectInfo once when the class loads. Every
     * Windows lookup below checks it for null and falls back to an empty value or a false return
     * when it is absent.
     */
    private static WindowsRegistryUtil windowsUtil = null;
    static {
        windowsUtil = ProjectInfo.getWindowsUtil();
    }

    /**
     * Counter that hands out the token indices below. It must be declared before them because
     * static fields initialise in textual order. Its final value of 7 sizes the prefix and suffix
     * arrays.
     */
    private static int tokenCount = 0;
    private static final int winEnvIndex = tokenCount++;
    private static final int winRegIndex = tokenCount++;
    private static final int sysPropIndex = tokenCount++;
    private static final int macIndex = tokenCount++;
    private static final int winIndex = tokenCount++;
    private static final int mysqlIndex = tokenCount++;
    private static final int lotusIndex = tokenCount++;        

    /**
     * Parallel arrays indexed by the token indices: a token is its prefix, a value, then its
     * suffix. Every prefix is lower case because resolvePaths matches against a lower-cased copy
     * of the input, which makes token names case-insensitive.
     */
    private static String[] tokenPrefixes = new String[tokenCount];
    private static String[] tokenSuffixes = new String[tokenCount];
    static {
        tokenPrefixes[winEnvIndex] = "${winenv.";
        tokenSuffixes[winEnvIndex] = "}";

        tokenPrefixes[winRegIndex] = "${winreg.";
        tokenSuffixes[winRegIndex] = "}";

        tokenPrefixes[sysPropIndex] = "${sys.";
        tokenSuffixes[sysPropIndex] = "}";

        tokenPrefixes[macIndex] = "${mac.";
        tokenSuffixes[macIndex] = "}";

        tokenPrefixes[winIndex] = "${win.";
        tokenSuffixes[winIndex] = "}";

        tokenPrefixes[mysqlIndex] = "${mysql.";
        tokenSuffixes[mysqlIndex] = "}";
        
        tokenPrefixes[lotusIndex] = "${lotus.";
        tokenSuffixes[lotusIndex] = "}";        
    }

    /**
     * Returns every expansion of winPath. For null or blank input it returns a one-element array
     * holding the input unchanged, so callers can always take element 0.
     */
    private static String[] resolvePaths(String winPath, BackupSet bset)
    {
        String origWinPath = winPath;
        if ((winPath = winPath == null ? null : winPath.trim()) == null
            || "".equals(winPath))
        {
            return new String[] {origWinPath};
        }

        int length = winPath.length();
        // Each entry is one partial result being built. The list starts empty and gets its first
        // buffer when the first character or token is processed; that buffer is sized at twice the
        // input length to leave room for expansions.
        List segments = new LinkedList();
        int pos = 0;

        String tokenStrings = "";    
        String replaceStrings = "";

        // Matching runs on the lower-cased copy, while values are cut from winPath, so a value
        // keeps its original case. Both strings share the same index positions.
        String toBeChecked = winPath.toLowerCase();

        while (pos < length)
        {
            boolean matched = false;
            int matchIndex = -1;
            int matchedValPos = 0;
            int matchedValEndPos = 0;
            int newpos = 0;
            // Tries each prefix at the current position. A prefix only counts when its suffix
            // appears later, so an unclosed ${win. is copied as literal text. For ${win.desktop}\x
            // at pos 0, the value spans indices 6 to 12, the suffix is found at 13 and newpos
            // becomes 14.
            for (int i = 0; i < tokenPrefixes.length; i++)
            {
                String prefix = tokenPrefixes[i];
                if (toBeChecked.startsWith(prefix, pos))
                {
                    int tempIndex = toBeChecked.indexOf(tokenSuffixes[i], pos + prefix.length());
                    if (tempIndex >= 0)
                    {
                        matched = true;
                        matchIndex = i;

                        tokenStrings += prefix + ", ";

                        matchedValPos = pos + prefix.length();
                        matchedValEndPos = tempIndex - 1;
                        newpos = tempIndex + tokenSuffixes[i].length();
                        break;
                    }
                }
            }

            if (matched)
            {
                String matchedValue = winPath.substring(matchedValPos, matchedValEndPos + 1);

                replaceStrings += "|=>" + matchedValue + "<=|, ";

                // get segment
                List subSegments = getSubSegments(matchedValue, matchIndex, bset);

                if (segments.size() == 0)
                {
                    segments.add(new StringBuffer(length << 1));
                }

                // every existing segment is combined with every resolved value
                int c = segments.size() * subSegments.size();

                // When a token has several values, each existing partial result is copied once per
                // value, and copies of the same original stay adjacent. Example: segments [a, b]
                // and values [x, y, z] give c = 6 and the list [a, a, a, b, b, b].
                if (segments.size() < c)
                {
                    List newSegments = new LinkedList();

                    int oldSize = segments.size();
                    for (int j = 0; j < oldSize; j++)
                    {
                        StringBuffer buf = (StringBuffer)segments.get(j);
                        String temp = buf.toString();
                        for (int i = 0; i < subSegments.size(); i++)
                        {
                            newSegments.add(new StringBuffer(temp));
                        }
                    }

                    segments = newSegments;
                }

                // Appends the values in rotation over the adjacent copies, turning [a, a, a, b, b,
                // b] into [ax, ay, az, bx, by, bz]. With one value, c equals the segment count and
                // that value is appended to each result. With no values, c is 0, nothing is
                // appended and the token vanishes from every result.
                int currentIndex = 0;
                for (int j = 0; subSegments.size() > 0 && j < c / subSegments.size(); j++)
                {
                    for (int i = 0; i < subSegments.size(); i++)
                    {
                        String temp = subSegments.get(i).toString();
                        StringBuffer buf = (StringBuffer)segments.get(currentIndex++);
                        buf.append(temp);
                    }
                }

                pos = newpos;
            }
            else
            {
                // A literal character is appended to every partial result, so all combinations
                // share the surrounding text.
                if (segments.size() == 0)
                {
                    segments.add(new StringBuffer(length << 1));
                }

                for (int i = 0; i < segments.size(); i++)
                {
                    StringBuffer buf = (StringBuffer)segments.get(i);
                    buf.append(winPath.charAt(pos));
                }

                pos++;
            }
        }

        if (segments.size() <= 0)
        {
            return new String[] {origWinPath};
        }

        // Each finished buffer becomes one output path, in the order the combination steps built
        // them. Element 0 therefore joins the first value of every token.
        String[] paths = new String[segments.size()];
        for (int i = 0; i < paths.length; i++)
        {
            paths[i] = ((StringBuffer)segments.get(i)).toString();
        }

        // With no token in the input, the single result equals the trimmed input. The untrimmed
        // original is then returned alone, so its surrounding whitespace is kept.
        if (origWinPath.trim().equals(paths[0]))
        {
            return new String[] {origWinPath};
        }

        return paths;
    }

    /**
     * Produces the candidate values for one token, chosen by its index. A branch that cannot
     * resolve adds an empty string, so the token becomes nothing instead of staying as literal
     * text. The ${win.} branch can still return an empty list, when a helper returns true without
     * adding any path.
     */
    private static List getSubSegments(String winPath, int type, BackupSet bset)
    {
        List segment = new LinkedList();

        if (type == winEnvIndex) // restored from win env variable
        {
            if (windowsUtil != null)
            {
                String path;
                // The value is upper-cased and wrapped in percent signs, so ${winenv.appdata}
                // expands like %APPDATA%. A null expansion becomes an empty value.
                if ((path = windowsUtil.CovertEnvPathToFilePath("%" + winPath.toUpperCase() + "%")) != null)
                {
                    segment.add(path);
                }
                else
                {
                    segment.add("");
                }
            }
            else
            {
                segment.add("");
            }
        }
        else if (type == winRegIndex) // restored from windows registry
        {
            if (windowsUtil != null)
            {
                String regStr;
                // The token value is used as the full registry path. The string read there may
                // itself contain %VAR% references, which are expanded before use.
                if ((regStr = windowsUtil.getRegistryString(winPath)) != null)
                {
                    segment.add(windowsUtil.CovertEnvPathToFilePath(regStr));
                }
                else
                {
                    segment.add("");
                }
            }
            else
            {
                segment.add("");
            }
        }
        else if (type == sysPropIndex) // get path from system property
        {
            String prob;
            // Any JVM system property can be referenced, for example ${sys.user.home}, because the
            // value runs up to the closing brace and may contain dots. A missing property yields
            // an empty value.
            if ((prob = System.getProperty(winPath)) != null)
            {
                segment.add(prob);
            }
            else
            {
                segment.add("");
            }
        }
        else if (type == lotusIndex) // LOTUS
        {
            boolean added = false;
            String sarType;

            // Only the name notesini is recognised, compared case-insensitively. The helper
            // returns false when the lookup throws, and an empty value is then added.
            if ((sarType = winPath.toLowerCase()).equals("notesini"))
            {
                added = addLotusNotesIniPath(segment, bset);
            }

            if (!added)
            {
                segment.add("");
            }

            segment.add("");
        }
        else if (type == mysqlIndex) // MySQL
        {
            boolean added = false;
            String sarType;

            // The mysqldump directory is looked up only when the backup set exists and its type is
            // exactly MySQL. Otherwise the token resolves to an empty value.
            if ((sarType = winPath.toLowerCase()).equals("mysqldump"))
            {
                if (bset != null && bset.getType().equals("MySQL"))
                {
                    added = addMysqldumpPath(bset, segment);
                }
            }

            if (!added)
            {
                segment.add("");
            }
        }
        else if (type == macIndex) // mac
        {
            // Mac folders are built under user.home, and only when that directory exists. The
            // names desktop, documents, movies, music and pictures map to the matching home
            // subfolder; any other name gives an empty value.
            String user = System.getProperty("user.home");
            File home = null;

            if (user != null && !"".equals(user) && new File(user).exists())
            {
                home = new File(user);
            }

            if (home == null)
            {
                segment.add("");
            }
            else
            {
                boolean added = false;
                String sarType;

                if ((sarType = winPath.toLowerCase()).equals("desktop"))
                {
                    segment.add(new File(home, "Desktop").getPath());
                    added = true;
                }
                else if (sarType.equals("documents"))
                {
                    segment.add(new File(home, "Documents").getPath());
                    added = true;
                }
                else if (sarType.equals("movies"))
                {
                    segment.add(new File(home, "Movies").getPath());
                    added = true;
                }
                else if (sarType.equals("music")) 
                {
                    segment.add(new File(home, "Music").getPath());
                    added = true;
                }
                else if (sarType.equals("pictures")) 
                {
                    segment.add(new File(home, "Pictures").getPath());
                    added = true;
                }
                if (!added)
                {
                    segment.add("");
                }
            }
        }
        else if (type == winIndex) // windows
        {
            List subSegs = new LinkedList();

            String sarType;

            // Each recognised Windows folder name goes to a helper that appends zero or more paths
            // to segment. An empty value is added only when the helper returns false or the name
            // is not recognised.
            if ((sarType = winPath.toLowerCase()).equals("desktop"))
            {
                if (!addWindowsDesktopPath(windowsUtil, segment, bset))
                {
                    segment.add("");
                }
            }
            else if (sarType.equals("favorites"))
            {
                if (!addWindowsFavoritesPath(windowsUtil, segment, bset))
                {
                    segment.add("");
                }
            }
            else if (sarType.equals("mydocuments"))
            {
                if (!addWindowsMyDocumentsPath(windowsUtil, segment, bset))
                {
                    segment.add("");
                }
            }
            else if (sarType.equals("outlook"))
            {
                if (!addOutlookMailPath(windowsUtil, segment, bset))
                {
                    segment.add("");
                }
            }
            else if (sarType.equals("mail"))
            {
                if (!addWindowsMailStorePaths(windowsUtil, segment, bset))
                {
                    segment.add("");
                }
            }
            else if (sarType.equals("systemdrive"))
            {
                if (!addWindowsSystemDrivePaths(windowsUtil, segment, bset))
                {
                    segment.add("");
                }
            }
            else
            {
                segment.add("");
            }
        }
        else
        {
            segment.add("");
        }

        return segment;
    }

    /**
     * Adds the all-users desktop from HKLM first, then the desktop of the backup set's LAN user.
     * The user SID comes from the set's domain and username, or from getSID when that lookup
     * returns an empty string. Returns false when no usable SID is found, even if the common
     * desktop was already added, so the caller then appends an empty value after it.
     */
    private static boolean addWindowsDesktopPath(WindowsRegistryUtil windowsUtil, List list, BackupSet bset)
    {
        if (windowsUtil == null)
        {
            return false;
        }
        // Desktop, All Users
        // HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\Explorer\Shell Folders\Common Desktop
        String regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Desktop";
        String regStr;
        if ((regStr = windowsUtil.getRegistryString(regKey)) != null
            && !"".equals(regStr))
        {
            // Registry values may contain %VAR% references, so each one is expanded to a file path
            // before it is added.
            list.add(windowsUtil.CovertEnvPathToFilePath(regStr));
        }

        // CURRENT_USER, Desktop
        String sid;
        // A null backup set counts as an empty domain and user name, which leaves the choice of
        // SID to windowsUtil.
        String user = bset == null ? "" : bset.getLanUsername();
        String domain = bset == null ? "" : bset.getLanDomain();

        sid = windowsUtil.getSIDForUser(domain, user);

        if ("".equals(sid))
        {
            sid = windowsUtil.getSID();
        }

        if ("".equals(sid) ||
            "S-1-5-18".equals(sid)) // no user found, or the LocalSystem account
        {
            return false;
        }
        else
        {
            // HKEY_USERS\SID-number\Software\Microsoft\Windows\CurrentVersion\Explorer\Shell Folders\Desktop
            regKey = "HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Desktop";
            if ((regStr = windowsUtil.getRegistryString(regKey)) != null
                && !"".equals(regStr))
            {
                list.add(windowsUtil.CovertEnvPathToFilePath(regStr));
            }
        }

        // True means a usable user SID was found, not that any path was added.
        return true;
    }

    /**
     * Adds the user's favorites before the all-users favorites, so the user path becomes element 0
     * wherever a caller keeps only the first result. The SID check runs before anything is added,
     * so a false return leaves the list untouched.
     */
    private static boolean addWindowsFavoritesPath(WindowsRegistryUtil windowsUtil, List list, BackupSet bset)
    {
        if (windowsUtil == null)
        {
            return false;
        }
        String sid;
        String regStr;
        String user = bset == null ? "" : bset.getLanUsername();
        String domain = bset == null ? "" : bset.getLanDomain();

        sid = windowsUtil.getSIDForUser(domain, user);
        if ("".equals(sid))
        {
            sid = windowsUtil.getSID();
        }

        if ("".equals(sid) ||
            "S-1-5-18".equals(sid)) // no user found, or the LocalSystem account
        {
            return false;
        }

        // CURRENT_USER, Browser - Favourites
        //    HKEY_USERS\SID-number\Software\Microsoft\Windows\CurrentVersion\Explorer\Shell Folders\Favorites
        String regKey = "HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Favorites";
        if ((regStr = windowsUtil.getRegistryString(regKey)) != null
            && !"".equals(regStr))
        {
            list.add(windowsUtil.CovertEnvPathToFilePath(regStr));
        }
        // All Users, Favourites
        regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Favorites";
        if ((regStr = windowsUtil.getRegistryString(regKey)) != null
            && !"".equals(regStr))
        {
            list.add(windowsUtil.CovertEnvPathToFilePath(regStr));
        }

        return true;
    }

    /**
     * Adds only the user's Personal shell folder; there is no all-users entry. Returns true even
     * when the registry value is missing and nothing was added.
     */
    private static boolean addWindowsMyDocumentsPath(WindowsRegistryUtil windowsUtil, List list, BackupSet bset)
    {
        if (windowsUtil == null)
        {
            return false;
        }
        String sid;
        String regStr;
        String user = bset == null ? "" : bset.getLanUsername();
        String domain = bset == null ? "" : bset.getLanDomain();

        sid = windowsUtil.getSIDForUser(domain, user);
        if ("".equals(sid))
        {
            sid = windowsUtil.getSID();
        }

        if ("".equals(sid) ||
            "S-1-5-18".equals(sid)) // no user found, or the LocalSystem account
        {
            return false;
        }

        // CURRENT_USER, Personal - My Documents
        String regKey = "HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Personal";
        if ((regStr = windowsUtil.getRegistryString(regKey)) != null
            && !"".equals(regStr))
        {
            list.add(windowsUtil.CovertEnvPathToFilePath(regStr));
        }
        return true;
    }

    /**
     * Chooses Windows Mail or Outlook Express according to Environment.USES_WINDOWS_MAIL. Any
     * exception from either helper's registry or file checks becomes a false return, and the
     * caller then adds an empty value. True is returned even when the helper added nothing.
     */
    private static boolean addWindowsMailStorePaths(WindowsRegistryUtil windowsUtil, List list, BackupSet bset)
    {
        if (windowsUtil == null)
        {
            return false;
        }
        try
        {
            if (Environment.USES_WINDOWS_MAIL)
            {
                addWindowsMailPaths(windowsUtil, list, bset);
            }
            else
            {
                addOutlookExpressPaths(windowsUtil, list, bset);
            }

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Finds the Outlook Express store folder under the user's first identity subkey. The address
     * book file is added only after a store folder has been added.
     */
    private static void addOutlookExpressPaths(WindowsRegistryUtil windowsUtil, List list, BackupSet bset)
    {
        String regKey, user, domain, sid;
        // CURRENT_USER, Outlook Express
        user = bset == null ? "" : bset.getLanUsername();
        domain = bset == null ? "" : bset.getLanDomain();
        sid = windowsUtil.getSIDForUser(domain, user);
        if ("".equals(sid))
        {
            sid = windowsUtil.getSID();
        }

        if ("".equals(sid) ||
            "S-1-5-18".equals(sid)) // no user found, or the LocalSystem account
        {
            return;
        }
        // Counts the store folders added; the address book lookup below runs only when this count
        // is positive.
        int totalPath = 0;
        regKey = "HKEY_USERS\\" + sid + "\\Identities";
        WinRegistryList nodes = windowsUtil.getRegistrySubkeys(regKey);
        if (nodes != null &&
            nodes.size() > 0)
        {
            Object temp;
            // Stops at the first node of type SUB_KEY. If there is none, regKey still names the
            // Identities key itself, and the Store Root lookup below runs beneath it.
            for (int i = 0; i < nodes.size(); i++)
            {
                temp = nodes.get(i);

                if (temp instanceof WinRegistryList.WinRegistryNode &&
                    "SUB_KEY".equals(((WinRegistryList.WinRegistryNode) temp).getType()))
                {
                    regKey = ((WinRegistryList.WinRegistryNode) temp).getPath();
                    break;
                }
            }
            // Strips one trailing backslash so the key joins the next part without a doubled
            // separator.
            if (regKey.endsWith("\\"))
            {
                regKey = regKey.substring(0, regKey.length() - 1);
            }

            String regStr;
            if ((regStr = windowsUtil.getRegistryString(regKey + "\\Software\\Microsoft\\Outlook Express\\5.0\\Store Root")) != null
                && !"".equals(regStr))
            {
                regStr = windowsUtil.CovertEnvPathToFilePath(regStr);
                // A trailing separator is removed, so the store folder is always added in the same
                // form.
                if (regStr.endsWith(File.separator))
                {
                    regStr = regStr.substring(0, regStr.length() - 1);
                }
                list.add(regStr);
                totalPath++;
            }
        }
        // CURRENT_USER, Contacts (Windows Address Book file)
        if (totalPath > 0)
        {
            Object temp;
            regKey = "HKEY_USERS\\" + sid + "\\Software\\Microsoft\\WAB\\WAB4\\Wab File Name";
            // The address book is added only when the node found is a string node. Its value may
            // hold %VAR% references, which are expanded.
            if ((temp = windowsUtil.findRegistryNode(regKey)) instanceof WinRegistryList.WinRegistryStringNode)
            {
                list.add(windowsUtil.CovertEnvPathToFilePath(((WinRegistryList.WinRegistryStringNode) temp).getReg_sz()));
            }
        }
    }

    /**
     * Windows Mail variant of the store lookup. The store root must exist on disk before it is
     * added. The Contacts folder under %USERPROFILE% is added only after a store root was added,
     * and only if that folder exists too.
     */
    private static void addWindowsMailPaths(WindowsRegistryUtil windowsUtil, List list, BackupSet bset)
    {
        String regKey, user, domain, sid;
        user = bset == null ? "" : bset.getLanUsername();
        domain = bset == null ? "" : bset.getLanDomain();
        sid = windowsUtil.getSIDForUser(domain, user);
        if ("".equals(sid))
        {
            sid = windowsUtil.getSID();
        }
        if ("".equals(sid) ||
            "S-1-5-18".equals(sid)) // no user found, or the LocalSystem account
        {
            return;
        }
        regKey = "HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows Mail\\Store Root";

        String regStr;
        int totalPath = 0;
        if ((regStr = windowsUtil.getRegistryString(regKey)) != null
            && !"".equals(regStr))
        {
            regStr = windowsUtil.CovertEnvPathToFilePath(regStr);
            if (new File(regStr).exists())
            {
                if (regStr.endsWith(File.separator))
                {
                    regStr = regStr.substring(0, regStr.length() - 1);
                }
                list.add(regStr);
                totalPath++;
            }
        }
        if (totalPath > 0)
        {
            regStr = windowsUtil.CovertEnvPathToFilePath("%USERPROFILE%\\Contacts");
            if (new File(regStr).exists())
            {
                list.add(regStr);
            }
        }
    }

    /**
     * A null or empty expansion of %SystemDrive% returns false, so the caller adds an empty value
     * instead.
     */
    private static boolean addWindowsSystemDrivePaths(WindowsRegistryUtil windowsUtil, List list, BackupSet bset)
    {
        if (windowsUtil == null)
        {
            return false;
        }
        // C:\ (From %SystemDrive%)
        String regStr = "%SystemDrive%";
        if ((regStr = windowsUtil.CovertEnvPathToFilePath(regStr)) != null
            && !"".equals(regStr))
        {
            list.add(regStr);
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Adds one Outlook data folder. On legacy Windows the path is built from the first character
     * of user.home taken as the drive letter: a home of D:\x gives D:\WINDOWS\Application
     * Data\Microsoft\Outlook. Other systems use the user's registry folder, found through the same
     * SID rules as the other helpers.
     */
    private static boolean addOutlookMailPath(WindowsRegistryUtil windowsUtil, List list, BackupSet bset)
    {
        if (windowsUtil == null)
        {
            return false;
        }
        String sid, user, domain, regKey, str, str2;
        // CURRENT_USER, Outlook E-mail
        String regStr = System.getProperty("user.home");
        if (Environment.IS_LEGACY_WINDOWS)
        {
            // <drive of user.home>:\WINDOWS\Application Data\Microsoft\Outlook
            list.add(regStr.substring(0, 1) + ":\\WINDOWS\\Application Data\\Microsoft\\Outlook");
        }
        else
        {
            user = bset == null ? "" : bset.getLanUsername();
            domain = bset == null ? "" : bset.getLanDomain();
            sid = windowsUtil.getSIDForUser(domain, user);
            if ("".equals(sid))
            {
                sid = windowsUtil.getSID();
            }

            if ("".equals(sid) ||
                "S-1-5-18".equals(sid)) // no user found, or the LocalSystem account
            {
                return false;
            }

            // "Local AppData" of the user, or <user.home>\Local Settings\Application Data when not set
            regKey = "HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Local AppData";
            if ((str = windowsUtil.getRegistryString(regKey)) != null
                && !"".equals(str))
            {
                str = windowsUtil.CovertEnvPathToFilePath(str);
                // One trailing backslash is removed before joining. For example,
                // C:\Users\x\AppData\Local\ becomes C:\Users\x\AppData\Local\Microsoft\Outlook.
                if (str.endsWith("\\"))
                {
                    str = str.substring(0, str.length() - 1);
                }
                str2 = str + "\\Microsoft\\Outlook";
            }
            else
            {
                if (regStr.endsWith("\\"))
                {
                    regStr = regStr.substring(0, regStr.length() - 1);
                }
                str2 = regStr + "\\Local Settings\\Application Data\\Microsoft\\Outlook";
            }
            list.add(str2);
        }

        return true;
    }

    // Add Lotus Notes_Ini Path Automatically
    private static boolean addLotusNotesIniPath(List list, BackupSet bset)
    {
        // Asks LotusBackupManager for the default notes.ini path, using the Domino variant when
        // the set's type is exactly Lotus Domino. Any exception, including one from a null backup
        // set, returns false.
        try
        {
            boolean isDomino = "Lotus Domino".equals(bset.getType());
            list.add(LotusBackupManager.getDefaultNotesIniPath(isDomino));
        }
        catch (Exception ex)
        {
            return false;
        }

        return true;
    }

    // Add MySQL mysqldump Path Automatically
    private static boolean addMysqldumpPath(BackupSet bset, List list)
    {
        // Adds the bin directory under the MySQL base dir, not the executable itself, and only
        // when mysqldump is found there. On Windows the check looks for mysqldump.exe. A null or
        // empty base dir, a missing file or any exception returns false.
        try
        {
            MySQLBackupMgr mgr = new MySQLBackupMgr(bset);
            String baseDir;
            if ((baseDir = mgr.getBaseDir()) == null || "".equals(baseDir))
            {
                return false;
            }

            String exeName = "mysqldump";
            String mysqldumppath = StringUtil.removeTrailing(baseDir, File.separator) +
                                                File.separator + "bin";
            if (Environment.IS_WINDOWS)
            {
                exeName = exeName + ".exe";
            }

            File mysqldump = new File(mysqldumppath, exeName);
            if (!mysqldump.exists())
            {
                return false;
            }

            list.add(mysqldumppath);
        }
        catch (Exception ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Resolves tokens in every path field of bset in place. Scalar fields keep only the first
     * expansion, element 0. Source lists and filter patterns go through resolveEntryPaths, where
     * one entry may become several.
     */
    public static void resolveBackupSetPaths(BackupSet bset)
    {
        // tell the backup set that its paths are being resolved
        bset.signalResolvingFromDefaultBset();

        // 1. working dir
        bset.setWorkingDir(resolvePaths(bset.getWorkingDir(), bset)[0]);

        // 2. destinations
        Iterator it = bset.getDestinationSettings().getDestinations().iterator();
        AbstractDestination dest;
        while (it.hasNext())
        {
            dest = (AbstractDestination)it.next();
            // Only local destinations are touched. Their top directory is resolved, and fresh
            // access info is built that pairs the set's encryption key with the resolved
            // directory.
            if (dest instanceof LocalDestination)
            {
                LocalDestination ldest = (LocalDestination)dest;

                String si = resolvePaths(ldest.getTopDir(), bset)[0];

                LocalAccessInfo laif = new LocalAccessInfo(bset.getEncryptionSettings().getKey(), si);
                ldest.setAccessInfo(laif);
            }
        }

        // 3. selection source
        resolveEntryPaths(bset.getSelectedSourceList(), bset);
        resolveEntryPaths(bset.getDeselectedSourceList(), bset);

        // 4. filters
        Iterator it1 = bset.getFilterSettings().getFilters().iterator();
        // Each filter's name, top directory and pattern list are resolved. The filters of a
        // FileCDPSettings get the same treatment below.
        while (it1.hasNext())
        {
            Filter filter = (Filter)it1.next();
            filter.setName(resolvePaths(filter.getName(), bset)[0]);
            filter.setTopDir(resolvePaths(filter.getTopDir(), bset)[0]);
            resolveEntryPaths(filter.getPatterns(), bset);
        }

        AbstractCDPSettings acs = bset.getCdpSettings();
        if (acs instanceof FileCDPSettings)
        {
            FileCDPSettings fcs = (FileCDPSettings)acs;
            ArrayList list = fcs.getFilters();
            // A null or empty CDP filter list is skipped.
            if (list != null && !list.isEmpty())
            {
                for (FileCDPFilter filter : (ArrayList<FileCDPFilter>)list)
                {
                    filter.setName(resolvePaths(filter.getName(), bset)[0]);
                    filter.setTopDir(resolvePaths(filter.getTopDir(), bset)[0]);
                    resolveEntryPaths(filter.getPatterns(), bset);
                }
            }
        }

        // 5. pre and post command
        it = bset.getPreCommandList().iterator();
        // Pre and post commands resolve their name, working directory and command line, so each of
        // them can use tokens.
        while (it.hasNext())
        {
            Command temp = (Command)it.next();
            temp.setName(resolvePaths(temp.getName(), bset)[0]);
            temp.setWorkingDir(resolvePaths(temp.getWorkingDir(), bset)[0]);
            temp.setCommand(resolvePaths(temp.getCommand(), bset)[0]);
        }
        it = bset.getPostCommandList().iterator();
        while (it.hasNext())
        {
            Command temp = (Command)it.next();
            temp.setName(resolvePaths(temp.getName(), bset)[0]);
            temp.setWorkingDir(resolvePaths(temp.getWorkingDir(), bset)[0]);
            temp.setCommand(resolvePaths(temp.getCommand(), bset)[0]);
        }

        // Type-specific fields are chosen by exact string comparison with the set's type.
        if (bset.getType().equals("MySQL"))
        {
            // 6. MySQL host
            bset.setOracleHost(resolvePaths(bset.getOracleHost(), bset)[0]);
            // 7. MySQL dump path, if MySQL backup set
            String mysqldumpPath;
            // A null or empty mysqldump path is left as it is, not resolved.
            if ((mysqldumpPath = bset.getMysqldumpPath()) != null
                && !mysqldumpPath.equals(""))
            {
                bset.setMysqldumpPath(resolvePaths(mysqldumpPath, bset)[0]);
            }
        }
        else if (bset.getType().equals("Lotus Domino"))
        {
            // 7. Lotus Domino notes.ini path
            String lotusNotesIniPath;
            if ((lotusNotesIniPath = bset.getLotusDominoNotesIniPath()) != null
               && !lotusNotesIniPath.equals(""))
            {
                bset.setLotusDominoNotesIniPath(resolvePaths(lotusNotesIniPath, bset)[0]);
            }
        }
        else if (bset.getType().equals("Lotus Notes"))
        {
            // 8. Lotus Notes notes.ini path
            String lotusNotesIniPath;
            if ((lotusNotesIniPath = bset.getLotusNotesNotesIniPath()) != null
               && !lotusNotesIniPath.equals(""))
            {
                bset.setLotusNotesNotesIniPath(resolvePaths(lotusNotesIniPath, bset)[0]);
            }
        }
        else if (bset.getType().equals("ShadowProtect Bare Metal"))
        {
            // 9. ShadowProtect Bare Metal installation location
            String installLocation;
            // A missing install location is resolved as an empty string. The checks below then
            // decide whether anything is stored.
            if ((installLocation = bset.getShadowProtectInstallLocation()) == null
                || installLocation.equals(""))
            {
                installLocation = "";
            }
            installLocation = resolvePaths(installLocation, bset)[0];
            WindowsRegistryUtil registryUtil = windowsUtil;
            if (installLocation != null)
            {
                // A leading double quote is dropped. If the path names a file, its parent folder
                // is used instead. The location is stored only when VolumeFile reports the
                // ShadowProtect tool there; otherwise the previous value stays.
                if (installLocation.startsWith("\""))
                {
                    installLocation = installLocation.substring(1);
                }

                File x = new File(installLocation);
                if (FileUtil.isFile(x))
                {
                    installLocation = x.getParent();
                }

                if (VolumeFile.hasShadowProtectTool(installLocation))
                {
                    bset.setShadowProtectInstallLocation(installLocation);
                }
            }

            // 10. ShadowProtect Bare Metal sources end with a separator
            ArrayList list = bset.getSelectedSourceList();
            // Every selected source is made to end with the platform separator; for example
            // C:\Data becomes C:\Data\ on Windows. Entries that already end with it are left
            // alone.
            for (int i = 0; i < list.size(); i++)
            {
                String source = (String)list.get(i);
                if (!source.endsWith(File.separator))
                {
                    source += File.separator;
                    list.set(i, source);
                }
            }
        }
    }

    /**
     * Replaces every entry of list, in place and in order, with its expansions. The expansions are
     * appended after the original entries, and then the first originalSize entries are removed
     * from the front. Example: [a, b], where a expands to a1 and a2, becomes [a, b, a1, a2, b2]
     * and then [a1, a2, b2]. Entries that are not strings are never re-added, so they are dropped.
     */
    private static void resolveEntryPaths(ArrayList list, BackupSet bset)
    {
        int originalSize = list.size();
        Object temp;
        for (int i = 0; i < originalSize; i++)
        {
            temp = list.get(i);
            if (temp instanceof String)
            {
                String result[] = resolvePaths((String)temp, bset);
                for (int j = 0; j < result.length; j++)
                {
                    list.add(result[j]);
                }
            }
        }

        for (int i = 0; i < originalSize; i++)
        {
            list.remove(0);
        }
    }
}
