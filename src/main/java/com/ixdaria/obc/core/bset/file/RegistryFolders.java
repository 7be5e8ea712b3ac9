/*
 * Collects Windows folder paths for the desktop, documents, favorites, Outlook and other mail
 * stores. It reads Explorer Shell Folders and application registry keys through the
 * WindowsRegistryUtil from ProjectInfo, and expands each value with CovertEnvPathToFilePath. Every
 * public getter builds a fresh list and returns it empty, never null, when no registry helper is
 * available. The Outlook getter first adds a default folder, then walks the Office and Messaging
 * Subsystem keys through a chain of private helpers. Each helper passes candidate paths to
 * addPathIfNew, which skips paths already under a listed folder. The isGroup methods only test OS
 * flags from Environment.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.ani.util.WinRegistryList;
import com.ixdaria.ani.util.WinRegistryList.WinRegistryByteNode;
import com.ixdaria.ani.util.WinRegistryList.WinRegistryNode;
import com.ixdaria.ani.util.WinRegistryList.WinRegistryStringNode;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.Environment;

import java.io.File;
import java.util.ArrayList;

public final class RegistryFolders extends BackupSrcShortCutManager
{
    /**
     * Gets the user and the all-users desktop folders from the registry.
     */
    public static ArrayList<String> getDesktopShortCutPaths()
    {
        // The user desktop is added first and the all-users desktop second, so the list has zero,
        // one or two entries; a missing or empty value just skips its entry.
        ArrayList<String> desktopPaths = new ArrayList<String>();

        WindowsRegistryUtil winUtil = ProjectInfo.getWindowsUtil();
        // Without a registry helper nothing can be read, so an empty list is returned rather than
        // null; callers can always iterate the result.
        if (winUtil == null)
        {
            return desktopPaths;
        }

        // get the user desktop shortcut
        String reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Desktop";
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] Registry(UsrDesktop)=\"" + reg + "\"");
        String val = winUtil.getRegistryString(reg);
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] RegValue(UsrDesktop)=\"" + val + "\"");
        // A null or empty registry string means the folder is not set; only a non-empty value is
        // expanded, and the expanded path is added without checking that it exists.
        if (val != null && !("").equals(val))
        {
            String converted = winUtil.CovertEnvPathToFilePath(val);
            if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] RegValue(UsrDesktop)-%Converted%=\"" + converted + "\"");
            desktopPaths.add(converted);
        }

        // get the all-users desktop shortcut
        reg = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Desktop";
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] Registry(AllDesktop)=\"" + reg + "\"");
        val = winUtil.getRegistryString(reg);
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] RegValue(AllDesktop)=\"" + val + "\"");
        if (val != null && !("").equals(val))
        {
            String converted = winUtil.CovertEnvPathToFilePath(val);
            if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] RegValue(AllDesktop)-%Converted%=\"" + converted + "\"");
            desktopPaths.add(converted);
        }

        return desktopPaths;
    }

    public static ArrayList<String> getMyDocShortCutPaths()
    {
        // At most one entry results here: the current user's Personal shell folder.
        ArrayList<String> myDocPaths = new ArrayList<String>();
        WindowsRegistryUtil winUtil;
        if ((winUtil = ProjectInfo.getWindowsUtil()) == null)
        {
            return myDocPaths;
        }
        String reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Personal";
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getMyDocShortCutPath] Registry(MyDoc)=\"" + reg + "\"");
        String val = winUtil.getRegistryString(reg);
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getMyDocShortCutPath] RegValue(MyDoc)=\"" + val + "\"");
        if (val != null && !("").equals(val))
        {
            String converted = winUtil.CovertEnvPathToFilePath(val);
            if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getMyDocShortCutPath] RegValue(MyDoc)-%Converted%=\"" + converted + "\"");
            myDocPaths.add(converted);
        }
        return myDocPaths;
    }

    public static ArrayList<String> getFavoritesShortCutPaths()
    {
        // Same two-step order as the desktop lookup: the user's Favorites first, then the common
        // Favorites under HKEY_LOCAL_MACHINE.
        ArrayList<String> favoritesPaths = new ArrayList<String>();

        WindowsRegistryUtil winUtil = ProjectInfo.getWindowsUtil();
        if (winUtil == null)
        {
            return favoritesPaths;
        }

        String reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Favorites";
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] Registry(UsrFavorites)=\"" + reg + "\"");
        String val = winUtil.getRegistryString(reg);
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] RegValue(UsrFavorites)=\"" + val + "\"");
        if (val != null && !("").equals(val))
        {
            String converted = winUtil.CovertEnvPathToFilePath(val);
            if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] RegValue(UsrFavorites)-%Converted%=\"" + converted + "\"");
            favoritesPaths.add(converted);
        }

        reg = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Favorites";
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] Registry(AllFavorites)=\"" + reg + "\"");
        val = winUtil.getRegistryString(reg);
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] RegValue(AllFavorites)=\"" + val + "\"");
        if (val != null && !("").equals(val))
        {
            String converted = winUtil.CovertEnvPathToFilePath(val);
            if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] RegValue(AllFavorites)-%Converted%=\"" + converted + "\"");
            favoritesPaths.add(converted);
        }

        return favoritesPaths;
    }

    public static ArrayList<String> getOutlookShortCutPaths()
    {
        ArrayList<String> outlookPaths = new ArrayList<String>();

        WindowsRegistryUtil winUtil;
        if ((winUtil = ProjectInfo.getWindowsUtil()) == null)
        {
            return outlookPaths;
        }

        String defPath = "";

        // get "user.home" directory
        String usrHome = System.getProperty("user.home");
        if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] SystemProperty(user.home)=\"" + usrHome + "\"");

        // On Windows 9x only the drive letter of user.home is used; for example a home of
        // D:\Users\a gives D:\WINDOWS\Application Data\Microsoft\Outlook.
        if (Environment.isWindows9x)
        {
            // Assume the Windows folder is on the same drive as the user home.
            defPath = usrHome.substring(0, 1) + ":\\WINDOWS\\Application Data\\Microsoft\\Outlook";
            if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] Path(Outlook 9xME)=\"" + defPath + "\"");
        }
        else
        {
            // get the Windows "Local AppData" folder
            String reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Local AppData";
            if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] Registry(Outlook Non-9xME)=\"" + reg + "\"");
            String val = winUtil.getRegistryString(reg);
            if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] RegValue(Outlook Non-9xME)=\"" + val + "\"");
            // The Local AppData value is preferred; when it is missing or empty, the path falls
            // back to the Local Settings layout under user.home.
            if (val != null && !("").equals(val))
            {
                String converted = winUtil.CovertEnvPathToFilePath(val);
                if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] RegValue(Outlook Non-9xME)-%Converted%=\"" + converted + "\"");
                // One trailing backslash is dropped so the join has a single separator:
                // C:\Users\a\AppData\Local\ becomes C:\Users\a\AppData\Local\Microsoft\Outlook.
                if (converted.endsWith("\\"))
                {
                    converted = converted.substring(0, converted.length() - 1);
                }
                defPath = converted + "\\Microsoft\\Outlook";
                if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] Path(Outlook Non-9xME)=\"" + defPath + "\"");
            }
            else
            {
                if (usrHome.endsWith("\\"))
                {
                    usrHome = usrHome.substring(0, usrHome.length() - 1);
                }
                defPath = usrHome + "\\Local Settings\\Application Data\\Microsoft\\Outlook";
                if (debug) System.out.println(LogUtil.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] Path(Outlook Non-9xME)=\"" + defPath + "\"");
            }

        }
        
        // The default folder is kept only if it is non-blank and exists on disk; otherwise it
        // becomes null and nothing is added for it.
        if (defPath == null || "".equals(defPath.trim()) || !(new File(defPath)).exists())
        {
            defPath = null;
        }
        
        // The default folder must go in first, because the helpers below skip any raw path that
        // starts with an entry already in the list. This keeps PST files or account paths inside
        // this folder from being listed a second time.
        if (defPath != null)
        {
            outlookPaths.add(defPath);
        }

        // add the forced PST paths of each Office version that are not yet covered by the list
        addOutlookPstPaths(winUtil, outlookPaths);
                
        // add the account paths of the Windows Messaging Subsystem profiles
        addProfileSubKeyPaths(winUtil, "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows Messaging Subsystem\\Profiles", outlookPaths);
        
        // add the account paths of the Outlook profiles of each Office version
        addOutlookProfilePaths(winUtil, outlookPaths);

        // The result holds the default folder, if any, followed by the new paths in the order the
        // helpers found them.
        return outlookPaths;
    }
    
    /**
     * True when any one of the five listed Windows flags is set; Windows XP also satisfies
     * isGroupThreeEnabled, so the groups can overlap.
     */
    public static boolean isGroupOneEnabled()
    {
        if (!Environment.isWindows98
            && !Environment.isWindowsMe
            && !Environment.isWindows2000
            && !Environment.isWindowsXp
            && !Environment.isWindows2003)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * True only on a Vista workstation or Vista server, as reported by Environment.
     */
    public static boolean isGroupTwoEnabled()
    {
        if (!Environment.isWindowsVistaWorkstation && !Environment.isWindowsVistaServer)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * True if any of the seven listed flags is set, which includes XP and the generic Windows
     * server flag.
     */
    public static boolean isGroupThreeEnabled()
    {
        if (!Environment.isWindowsXp
            && !Environment.isWindowsVistaWorkstation
            && !Environment.isWindows7
            && !Environment.isWindowsVistaOrServer2008R2
            && !Environment.isWindows8
            && !Environment.isWindowsServer
            && !Environment.isWindows81)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Adds one raw registry path to the list unless it is blank or already covered, and reports
     * whether it was added. The trimmed value is expanded with CovertEnvPathToFilePath and loses
     * one trailing backslash before comparison. A null helper, a null list, or a null or blank
     * path returns false without touching the list.
     */
    private static boolean addPathIfNew(WindowsRegistryUtil winUtil, String rawpath, ArrayList<String> pathList)
    {
        if (winUtil == null || rawpath == null || "".equals(rawpath = rawpath.trim()) || pathList == null)
        {
            return false;
        }

        rawpath = winUtil.CovertEnvPathToFilePath(rawpath);
        if (rawpath.endsWith("\\"))
        {
            rawpath = rawpath.substring(0, rawpath.length() - 1);
        }

        boolean isNew = true;
        
        // check if already covered by an existing path
        for (String path : pathList)
        {
            if (rawpath.toLowerCase().startsWith(path.toLowerCase()))
            {
                isNew = false;
                break;
            }
        }

        // add if new
        if (isNew) pathList.add(rawpath);
        
        // Returns true only when the path was actually appended; the callers OR these results
        // together into their own result.
        return isNew;
    }

    /**
     * Looks at each Office version key under HKEY_CURRENT_USER and offers its Outlook ForcePSTPath
     * string to addPathIfNew; returns true if any of them was added.
     */
    private static boolean addOutlookPstPaths(WindowsRegistryUtil winUtil, ArrayList<String> pathList)
    {
        if (winUtil == null || pathList == null)
        {
            return false;
        }

        final String key = "HKEY_CURRENT_USER\\Software\\Microsoft\\Office";
        final String subkey = "\\Outlook\\ForcePSTPath";

        String version;
        boolean isNew = false;

        for (Object node : winUtil.getRegistrySubkeys(key))
        {
            if (node instanceof WinRegistryNode)
            {
                version = StringUtil.replace(((WinRegistryNode) node).getPath(), key + "\\", "", 1);
                // The node path with the Office key prefix removed must look like a version
                // number: Office\16.0 leaves 16.0 and is read, while Office\Common leaves Common
                // and is skipped.
                if (!version.matches("\\d+\\.\\d+"))
                {
                    continue;
                }
                // If the value is missing and getRegistryString gives null or an empty string,
                // addPathIfNew returns false and that version is simply passed over.
                if (addPathIfNew(winUtil, winUtil.getRegistryString(((WinRegistryNode) node).getPath() + subkey), pathList))
                {
                    isNew = true;
                }
            }
        }

        return isNew;
    }

    /**
     * Uses the same version filter as addOutlookPstPaths, but for each Office version it hands the
     * Outlook\Profiles key to addProfileSubKeyPaths, which walks the profiles and their accounts.
     */
    private static boolean addOutlookProfilePaths(WindowsRegistryUtil winUtil, ArrayList<String> pathList)
    {
        if (winUtil == null || pathList == null)
        {
            return false;
        }

        final String key = "HKEY_CURRENT_USER\\Software\\Microsoft\\Office";
        final String val = "\\Outlook\\Profiles";

        String version;
        boolean isNew = false;

        // search all the subkey/node of "Office" to find a version
        for (Object node : winUtil.getRegistrySubkeys(key))
        {
            if (node instanceof WinRegistryNode)
            {
                version = StringUtil.replace(((WinRegistryNode) node).getPath(), key + "\\", "", 1);
                if (!version.matches("\\d+\\.\\d+"))
                {
                    continue;
                }
                if (addProfileSubKeyPaths(winUtil, ((WinRegistryNode) node).getPath() + val, pathList))
                {
                    isNew = true;
                }
            }
        }

        return isNew;
    }

    /**
     * Treats every subkey of the given Profiles key as one profile and collects its account paths.
     * The same helper serves both the Windows Messaging Subsystem key and each Office version's
     * Outlook\Profiles key. A null or blank key gives false.
     */
    private static boolean addProfileSubKeyPaths(WindowsRegistryUtil winUtil, String key, ArrayList<String> pathList)
    {
        if (winUtil == null || key == null || "".equals(key = key.trim()) || pathList == null)
        {
            return false;
        }

        boolean isNew = false;

        // search all the subkey/node of "xxx\\Profiles" to find a profile
        for (Object node : winUtil.getRegistrySubkeys(key))
        {
            if (node instanceof WinRegistryNode)
            {
                if (addProfileAccountPaths(winUtil, ((WinRegistryNode) node).getPath(), pathList))
                {
                    isNew = true;
                }
            }
        }

        return isNew;
    }

    /**
     * Each subkey of a profile is treated as an account, and its values are scanned for one of
     * three named entries that hold a path. Returns true if any account contributed a new path.
     */
    private static boolean addProfileAccountPaths(WindowsRegistryUtil winUtil, String key, ArrayList<String> pathList)
    {
        if (winUtil == null || key == null || "".equals(key = key.trim()) || pathList == null)
        {
            return false;
        }

        boolean isNew = false;
        String rawpath;

        // search all the subkey/node of "xxx\\Profiles\\profile" to find an account
        for (Object node : winUtil.getRegistrySubkeys(key))
        {
            if (node instanceof WinRegistryNode)
            {
                String acctKey = ((WinRegistryNode) node).getPath();
                // the account path is read from the first usable of these values:
                // 001f6700 = UTF-16LE bytes, 001e6700 or 001e6600 = string
                for (Object dataNode : winUtil.getRegistryValues(acctKey))
                {
                    if (dataNode instanceof WinRegistryNode)
                    {
                        // The value name is the node path minus the account key prefix; for
                        // example acctKey\001E6700 gives 001E6700, which is matched
                        // case-insensitively. The three names are tried in the order
                        // getRegistryValues returns them, not in the order of the comment above.
                        rawpath = StringUtil.replace(((WinRegistryNode) dataNode).getPath(), acctKey + "\\", "", 1);
                        if ("001f6700".equalsIgnoreCase(rawpath))
                        {
                            // A 001f6700 entry that is not binary data is skipped, and the scan
                            // moves on to the account's next value.
                            if (!(dataNode instanceof WinRegistryByteNode))
                            {
                                continue;
                            }
                            // convert the byte data, without its 2-byte terminator, to a UTF-16LE string
                            byte[] acctRaw = ((WinRegistryByteNode) dataNode).getData();
                            // Fewer than two bytes cannot hold the terminator; for example 10
                            // bytes leave 8 bytes of text, which decode to 4 UTF-16LE characters.
                            if (acctRaw.length < 2)
                            {
                                continue;
                            }
                            try
                            {
                                rawpath = new String(acctRaw, 0, acctRaw.length - 2, "UTF-16LE");
                            }
                            catch (Throwable e)
                            {
                                // ignore encoding error
                                continue;
                            }
                        }
                        else if ("001e6700".equalsIgnoreCase(rawpath))
                        {
                            if (!(dataNode instanceof WinRegistryStringNode))
                            {
                                continue;
                            }
                            rawpath = ((WinRegistryStringNode) dataNode).getReg_sz();
                        }
                        else
                        {
                            // Any other value name, or a 001e6600 value that is not a string node,
                            // is skipped.
                            if (!"001e6600".equalsIgnoreCase(rawpath) || !(dataNode instanceof WinRegistryStringNode))
                            {
                                continue;
                            }
                            rawpath = ((WinRegistryStringNode) dataNode).getReg_sz();
                        }
                        // Once a value reaches this point the account is finished, even if
                        // addPathIfNew returned false because the path was blank or already
                        // covered; the account's later values are not tried.
                        if (addPathIfNew(winUtil, rawpath, pathList))
                        {
                            isNew = true;
                        }
                        // only one path is taken from each account
                        break;
                    }
                }
            }
        }

        return isNew;
    }
    
    /**
     * <p>Gets the Windows Mail store root and, if it is found,
     * the contacts folder of the Windows user.</p>
     */
    public static ArrayList<String> getWindowsMailPaths()
    {
        ArrayList<String> tempPaths = new ArrayList<String>();
        
        WindowsRegistryUtil winUtil;
        if ((winUtil = ProjectInfo.getWindowsUtil()) == null)
        {
            return tempPaths;
        }
        
        String reg;
        String val;
        String converted;
        
        reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows Mail\\Store Root";
        if ((val = winUtil.getRegistryString(reg)) != null && !("").equals(val))
        {
            converted = winUtil.CovertEnvPathToFilePath(val);
            // The store root is kept only if the expanded path exists, so a stale registry value
            // leaves the list empty and also skips the contacts lookup below.
            if ((new File(converted)).exists())
            {
                tempPaths.add(converted);
            }
        }
        
        if (tempPaths.size() > 0)
        {
            // The contacts folder comes from the %USERPROFILE% variable rather than the registry,
            // and is also added only if it exists.
            converted = winUtil.CovertEnvPathToFilePath("%USERPROFILE%\\Contacts");
            if ((new File(converted)).exists())
            {
                tempPaths.add(converted);
            }
        }
        
        return tempPaths;
    }
    
    /**
     * <p>Gets the Windows Live Mail store root and, if it is found,
     * both contacts folders under the user's "Local AppData" folder.</p>
     */
    public static ArrayList<String> getWindowsLiveMailPaths()
    {
        ArrayList<String> tempPaths = new ArrayList<String>();
        
        WindowsRegistryUtil winUtil;
        if ((winUtil = ProjectInfo.getWindowsUtil()) == null)
        {
            return tempPaths;
        }
        
        String reg;
        String val;
        String converted;
        
        reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows Live Mail\\Store Root";
        if ((val = winUtil.getRegistryString(reg)) != null && !("").equals(val))
        {
            converted = winUtil.CovertEnvPathToFilePath(val);
            if ((new File(converted)).exists())
            {
                tempPaths.add(converted);
            }
        }
        
        if (tempPaths.size() > 0)
        {
            // This reads the User Shell Folders key, not the Shell Folders key used elsewhere in
            // this class; its value still goes through CovertEnvPathToFilePath before use.
            reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders\\Local AppData";
            if ((val = winUtil.getRegistryString(reg)) != null && !("").equals(val))
            {
                converted = winUtil.CovertEnvPathToFilePath(val);
                // val is reused as the base folder with exactly one trailing backslash; for
                // example C:\Users\a\AppData\Local becomes C:\Users\a\AppData\Local\, and then
                // Microsoft\Windows Live Contacts is appended. Each of the two contacts folders is
                // added on its own if it exists.
                val = converted + (converted.endsWith("\\") ? "" : "\\");
                converted = val + "Microsoft\\Windows Live Contacts";
                if ((new File(converted)).exists())
                {
                    tempPaths.add(converted);
                }
                converted = val + "Microsoft\\Windows Live\\Contacts";
                if ((new File(converted)).exists())
                {
                    tempPaths.add(converted);
                }
            }
        }

        // note : the contacts paths are not added if the store root is not found for Windows Live Mail!
        return tempPaths;
    }
    
    /**
     * <p>Gets the Outlook Express store root of the first identity and, if it is found,
     * the address book file.</p>
     */
    public static ArrayList<String> getOutlookExpressPaths()
    {
        ArrayList<String> tempPaths = new ArrayList<String>();
        
        WindowsRegistryUtil winUtil;
        if ((winUtil = ProjectInfo.getWindowsUtil()) == null)
        {
            return tempPaths;
        }
        
        String reg;
        String val;
        String converted;
        
        reg = "HKEY_CURRENT_USER\\Identities";
        WinRegistryList usrs = winUtil.getRegistrySubkeys(reg);
        Object usr;
        // A missing or empty Identities key leaves the list empty, which also skips the address
        // book lookup below.
        if (usrs != null && usrs.size() > 0)
        {
            // only the first identity sub key is used
            for (int i = 0; i < usrs.size(); i++)
            {
                usr = usrs.get(i);
                // Entries that are not registry nodes of type SUB_KEY are passed over; the path of
                // the first SUB_KEY node replaces reg.
                if (!(usr instanceof WinRegistryNode) || !"SUB_KEY".equals(((WinRegistryNode) usr).getType()))
                {
                    continue;
                }
                reg = ((WinRegistryNode) usr).getPath();
                break;
            }
            // One trailing backslash is removed so that appending \Software\... gives a single
            // separator.
            if (reg.endsWith("\\"))
            {
                reg = reg.substring(0, reg.length() - 1);
            }
            // Only the 5.0 store root of that identity is read; the path is expanded and added
            // without an existence check.
            if ((val = winUtil.getRegistryString(reg + "\\Software\\Microsoft\\Outlook Express\\5.0\\Store Root")) != null && !("").equals(val))
            {
                converted = winUtil.CovertEnvPathToFilePath(val);
                tempPaths.add(converted);
            }
        }
        
        if (tempPaths.size() > 0)
        {
            WinRegistryNode node = winUtil.findRegistryNode("HKEY_CURRENT_USER\\Software\\Microsoft\\WAB\\WAB4\\Wab File Name");
            // The address book entry is used only if findRegistryNode returns a string node; any
            // other node type, or a null result, adds nothing.
            if (node instanceof WinRegistryStringNode)
            {
                converted = winUtil.CovertEnvPathToFilePath(((WinRegistryStringNode) node).getReg_sz());
                tempPaths.add(converted);
            }
            // note : the address book path is not added if the store root is not found for Outlook Express!
        }

        // The result has zero, one or two entries: the store root first, then the address book.
        return tempPaths;
    }
}
