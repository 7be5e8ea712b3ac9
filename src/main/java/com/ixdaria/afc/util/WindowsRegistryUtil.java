/*
 * Thin Windows helpers over the inherited WindowsUtil calls: file opening, registry listing, user
 * validation, exclusion folders, volume labels, process creation and WOW64 redirection. Registry
 * paths go through listRegistryKeys, which splits them into a root and a subkey and fills a
 * WinRegistryList. getRegistryValues and getRegistrySubkeys then filter that listing by node type,
 * and findRegistryNode searches it by path.
 */
package com.ixdaria.afc.util;

import com.ixdaria.ani.util.WinProcess;
import com.ixdaria.ani.util.WinRegistryList;
import com.ixdaria.ani.util.WinRegistryList.WinRegistryNode;
import com.ixdaria.ani.util.WindowsUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public final class WindowsRegistryUtil extends WindowsUtil {
    /**
     * All three flags copy the inherited supported value at class initialisation, so they always
     * agree.
     */
    public static final boolean isAvailable = supported;
    public static final boolean isSupported = supported;
    public static final boolean isWindowsPlatform = supported;

    public final long openFileReadWrite(String s) {
        // The mask is the union of the access value openFileRead passes alone (Integer.MIN_VALUE)
        // and the one openFileWrite passes alone (1073741824).
        return createFileN(s, Integer.MIN_VALUE | 1073741824, 128);
    }

    public final long createFile(String s, int n, int n2) {
        return createFileN(s, n, n2);
    }

    /**
     * Only s and n3 reach createFileNC; access and creation values are fixed here.
     */
    public final long openFileRead(String s, int n, int n2, int n3) {
        return createFileNC(s, Integer.MIN_VALUE, 3, n3);
    }

    /**
     * Only s, n3 and l are forwarded; the other values are fixed.
     */
    public final long openFileWrite(String s, int n, int n2, int n3, long l) throws java.io.IOException {
        return createFileNC(s, 1073741824, 2, n3, l);
    }

    public final String getRegistryValue2(String s, String string) {
        return getRegistryValueString(s, string);
    }

    public final void setFileSecurityDescriptor(String s, String s2) {
        setFileAttrWithSecurityDescriptor(s, s2, 128);
    }

    /**
     * Null or empty lists the root keys; a path without a backslash is a root with an empty
     * subkey; otherwise it splits at the first backslash, so ROOT\A\B becomes root ROOT and subkey
     * A\B.
     */
    private WinRegistryList listRegistryKeys(String s) {
        if(s == null || "".equals(s)) {
            final WinRegistryList list;
            (list = new WinRegistryList()).addKeyNodes();
            return list;
        } else {
            final int index;
            if((index = s.indexOf('\\')) == -1) {
                final WinRegistryList rootList = new WinRegistryList();
                this.listRegistry(rootList, s, "");
                return rootList;
            } else {
                final String rootKey = s.substring(0, index);
                final String subKey = s.substring(index + 1, s.length());
                final WinRegistryList winRegistryList = new WinRegistryList();
                this.listRegistry(winRegistryList, rootKey, subKey);
                return winRegistryList;
            }
        }
    }

    /**
     * Keeps nodes whose type is exactly VALUE; getRegistrySubkeys keeps the rest, including nodes
     * with a null type, so the two partition one listing.
     */
    public final WinRegistryList getRegistryValues(String s) {
        final WinRegistryList nodes = this.listRegistryKeys(s);
        WinRegistryList list = new WinRegistryList();
        for(int i = 0; i < nodes.size(); ++i) {
            if("VALUE".equals(((WinRegistryNode) nodes.elementAt(i)).getType())) {
                list.add(nodes.elementAt(i));
            }
        }
        return list;
    }

    /**
     * Matches node paths against path plus a trailing backslash, so ROOT\A finds a node whose path
     * is ROOT\A\; returns the first match or null.
     */
    public final WinRegistryList.WinRegistryNode findRegistryNode(String path) {
        final WinRegistryList listRegistryKeys = this.listRegistryKeys(path);
        final String s = path + "\\";
        for(int i = 0; i < listRegistryKeys.size(); ++i) {
            final WinRegistryNode node = (WinRegistryNode) listRegistryKeys.elementAt(i);
            if(s.equals(node.getPath())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Any Throwable from the native call, including a missing native method, is reported as true.
     */
    public final boolean setWow64Redirection(final boolean b) {
        try {
            return Wow64EnableWow64FsRedirection(b);
        } catch(Throwable t) {
            return true;
        }
    }

    /**
     * Returns the isWindows64 result, or false when that call throws anything.
     */
    public final boolean loadLibrary() {
        try {
            return isWindows64();
        } catch(Throwable t) {
            return false;
        }
    }

    public final WinRegistryList getRegistrySubkeys(String s) {
        final WinRegistryList nodes = this.listRegistryKeys(s);
        WinRegistryList list = new WinRegistryList();
        for(int i = 0; i < nodes.size(); ++i) {
            if(!"VALUE".equals(((WinRegistryNode) nodes.elementAt(i)).getType())) {
                list.add(nodes.elementAt(i));
            }
        }
        return list;
    }

    /**
     * The first two arguments must be non-null and non-empty, otherwise the unchecked
     * InvalidParameterException is thrown; the third may be null. Calls on one instance run one at
     * a time.
     */
    public final synchronized void validateUser(final String str, final String str2, final String s) throws com.ixdaria.ani.util.UtilException.AccountRestrictionException {
        if(str != null && !"".equals(str) && str2 != null && !"".equals(str2)) {
            validateUserNative(str, str2, s);
            return;
        }
        throw new InvalidParameterException();
    }

    /**
     * The native call fills the list passed in; it may come back empty.
     */
    public final ArrayList listSystemExcludeFolders() {
        final ArrayList<String> list;
        getSystemExcludeFolders(list = (ArrayList<String>) new ArrayList<String>());
        return list;
    }

    /**
     * Ensures a trailing backslash, so C: becomes C:\; a null argument throws
     * NullPointerException.
     */
    public final String getVolumeLabelForPath(String s) {
        if(!s.endsWith("\\")) {
            s = s + "\\";
        }
        return getVolumeLabel(s);
    }

    /**
     * Exact string comparison with the returned SID, so a null SID gives false.
     */
    public final boolean isLocalSystemAccount() {
        return "S-1-5-18".equals(getSID());
    }

    public final WinProcess createProcessAsUser(final String s, final String s2, final String[] array, final String s3, final String s4, final String s5, final String s6) throws java.io.IOException {
        // The native call receives null as its first argument; s is not passed on.
        return createProcessAsUserN(null, s2, array, s3, s4, s5, s6);
    }

    public static boolean isConnectionResetCode(final int n) {
        return n == 104;
    }

    /**
     * Same as listSystemExcludeFolders; each call returns a new list.
     */
    public final ArrayList getExcludeFolderList() {
        return listSystemExcludeFolders();
    }

    public final boolean setWow64FsRedirection(final boolean b) {
        return setWow64Redirection(b);
    }
}
