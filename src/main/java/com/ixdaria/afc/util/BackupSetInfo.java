/*
 * Holds one backup set's settings (path, mode, enabled flag, destination items) and offers static
 * helpers that sort arrays and build or parse a pipe-delimited tag string. buildString always
 * starts with the version segment, then writes each non-empty field as "key=value" joined by "|",
 * and each getter reads one key back through getValue. The free-text fields dbdesc and linkContent
 * pass through encodeNewlines and decodeNewlines, so a stored value holds no raw line breaks. The
 * alias methods at the end only delegate, so both names read the same segment.
 */
package com.ixdaria.afc.util;

import com.alrero.backup.DestinationListItem;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class BackupSetInfo {

    /**
     * Sorts in place by each element's toString() with case-sensitive order, so "B" sorts before
     * "a" (66 < 97). A null array, or a null element reaching the comparator, throws
     * NullPointerException.
     */
    public static void sortNatural(Object[] obj) {
        Comparator comp = new Comparator() {
            public int compare(Object o1, Object o2) {
                String s1 = o1.toString();
                String s2 = o2.toString();
                return s1.compareTo(s2);
            }
        };
        Arrays.sort(obj, comp);
    }

    /**
     * Same as sortNatural but compares ignoring case, so "a" and "B" come out as a, B.
     */
    public static void sortNaturalIgnoreCase(Object[] obj) {
        Comparator comp = new Comparator() {
            public int compare(Object o1, Object o2) {
                String s1 = o1.toString();
                String s2 = o2.toString();
                return s1.compareToIgnoreCase(s2);
            }
        };
        Arrays.sort(obj, comp);
    }

    /**
     * Sorts in place with directories ahead of files, then by full path ignoring case. For
     * example, file "A.txt" and directory "z" give z, A.txt, and files "b/x" and "A/y" give A/y,
     * b/x. A null or empty array returns untouched.
     */
    public static void sortFilesByPath(File f[]) {
        if (f == null || f.length <= 0) {
            return;
        }
        Comparator comp = new Comparator() {
            public int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;
                // If isDirectory throws, the error is swallowed and the pair is ordered by the
                // path comparison alone; the two name sorts below do the same.
                try {
                    if (f1.isDirectory()) {
                        if (!f2.isDirectory()) {
                            return -1;
                        }
                    } else {
                        if (f2.isDirectory()) {
                            return 1;
                        }
                    }
                } catch (Throwable t) {
                }

                String s1 = f1.getPath();
                String s2 = f2.getPath();
                return s1.compareToIgnoreCase(s2);
            }
        };
        Arrays.sort(f, comp);
    }

    /**
     * Directories first, then by last path element with case-sensitive compareTo, so "Zeta"
     * precedes "alpha". Equal names from different folders compare as 0, and Arrays.sort keeps
     * their input order.
     */
    public static void sortFilesByName(File f[]) {
        if (f == null || f.length <= 0) {
            return;
        }

        Comparator comp = new Comparator() {
            public int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;
                try {
                    if (f1.isDirectory()) {
                        if (!f2.isDirectory()) {
                            return -1;
                        }
                    } else {
                        if (f2.isDirectory()) {
                            return 1;
                        }
                    }
                } catch (Throwable t) {
                }

                String s1 = f1.getName();
                String s2 = f2.getName();
                return s1.compareTo(s2);
            }
        };
        Arrays.sort(f, comp);
    }

    public static void sortFilesByNameIgnoreCase(File f[]) {
        if (f == null || f.length <= 0) {
            return;
        }

        Comparator comp = new Comparator() {
            public int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;
                try {
                    if (f1.isDirectory()) {
                        if (!f2.isDirectory()) {
                            return -1;
                        }
                    } else {
                        if (f2.isDirectory()) {
                            return 1;
                        }
                    }
                } catch (Throwable t) {
                }

                String s1 = f1.getName();
                String s2 = f2.getName();
                return s1.compareToIgnoreCase(s2);
            }
        };
        Arrays.sort(f, comp);
    }

    private BackupSet backupSet = null;
    private String path = "";
    /**
     * Starts as "F" until setMode is called; this class never reads it itself.
     */
    private String mode = "F";
    private boolean enabled = false;
    /**
     * Starts empty. getItems returns this same list object, so callers adding to it change this
     * instance, and setItems stores the caller's list as given.
     */
    private ArrayList<DestinationListItem> items = new ArrayList<DestinationListItem>();

    public BackupSetInfo(BackupSet backupSet) {
        this.backupSet = backupSet;
    }

    public BackupSet getBackupSet() {
        return backupSet;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ArrayList<DestinationListItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<DestinationListItem> items) {
        this.items = items;
    }

    /**
     * Splits on "|" and returns the first segment that starts with the key, minus that key. It
     * returns null for null or empty data or when nothing matches. Because keys end in "=", the
     * key "db=" does not match "dbdesc=…" or "dbid=…". For example, "version=2|dbid=7" with key
     * "dbid=" gives "7".
     */
    private static String getValue(String data, String key) {
        if (data != null && !"".equals(data)) {
            String temp[] = StringUtil.split(data, "|");
            if (temp != null) {
                for (String t : temp) {
                    if (t.startsWith(key)) {
                        return StringUtil.removePrefix(t, key);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fields are written in this fixed order, each only when non-null and non-empty; isDb is
     * written as Y or N whenever it is non-null. For example, version "2", ipath "/a", isDb TRUE
     * and everything else null give "version=2|ipath=/a|db=Y".
     */
    public static String buildString(String version, String ipath, String dpath, String lpath, String times,
            String timee, Boolean isDb, String dbDesc, String dbId, String dbIid, String linkName, String linkContent, String linkTarget) {
        // version has no guard, so a null version is written as the text "version=null".
        String str = new StringBuffer("version=").append(version).toString();
        if (ipath != null && !"".equals(ipath)) {
            str = new StringBuffer(str).append("|ipath=").append(ipath).toString();
        }
        if (dpath != null && !"".equals(dpath)) {
            str = new StringBuffer(str).append("|dpath=").append(dpath).toString();
        }
        if (lpath != null && !"".equals(lpath)) {
            str = new StringBuffer(str).append("|lpath=").append(lpath).toString();
        }
        if (times != null && !"".equals(times)) {
            str = new StringBuffer(str).append("|times=").append(times).toString();
        }
        if (timee != null && !"".equals(timee)) {
            str = new StringBuffer(str).append("|timee=").append(timee).toString();
        }
        if (isDb != null) {
            str = new StringBuffer(str).append("|db=").append(isDb.booleanValue() ? "Y" : "N").toString();
        }
        if (dbDesc != null && !"".equals(dbDesc)) {
            str = new StringBuffer(str).append("|dbdesc=").append(encodeNewlines(dbDesc)).toString();
        }
        if (dbId != null && !"".equals(dbId)) {
            str = new StringBuffer(str).append("|dbid=").append(dbId).toString();
        }
        if (dbIid != null && !"".equals(dbIid)) {
            str = new StringBuffer(str).append("|dbiid=").append(dbIid).toString();
        }
        if (linkName != null && !"".equals(linkName)) {
            str = new StringBuffer(str).append("|linkName=").append(linkName).toString();
        }
        if (linkContent != null && !"".equals(linkContent)) {
            str = new StringBuffer(str).append("|linkContent=").append(encodeNewlines(linkContent)).toString();
        }
        if (linkTarget != null && !"".equals(linkTarget)) {
            str = new StringBuffer(str).append("|linkTarget=").append(linkTarget).toString();
        }
        return str;
    }

    public static String getVersion(String data) {
        return getValue(data, "version=");
    }

    public static String getIpath(String data) {
        return getValue(data, "ipath=");
    }

    public static String getDpath(String data) {
        return getValue(data, "dpath=");
    }

    public static String getLpath(String data) {
        return getValue(data, "lpath=");
    }

    public static String getTimes(String data) {
        return getValue(data, "times=");
    }

    public static String getTimee(String data) {
        return getValue(data, "timee=");
    }

    /**
     * True only for an exact "Y". A missing db segment and "N" both give false.
     */
    public static boolean isDb(String data) {
        return "Y".equals(getValue(data, "db="));
    }

    /**
     * decodeNewlines passes null through, so a missing dbdesc segment stays null.
     */
    public static String getDbDesc(String data) {
        return decodeNewlines(getValue(data, "dbdesc="));
    }

    public static String getDbId(String data) {
        return getValue(data, "dbid=");
    }

    public static String getDbIid(String data) {
        return getValue(data, "dbiid=");
    }

    public static String getLinkName(String data) {
        return (getValue(data, "linkName="));
    }

    public static String getLinkContent(String data) {
        return decodeNewlines(getValue(data, "linkContent="));
    }

    public static String getLinkTarget(String data) {
        return (getValue(data, "linkTarget="));
    }

    /**
     * Replaces each LF and CR with the literal tokens shown so the value fits in one segment.
     * decodeNewlines reverses the same two replacements, so text already holding those tokens
     * comes back with real line breaks.
     */
    private static String encodeNewlines(String s) {
        if (s != null) {
            s = StringUtil.replace(s, "\n", "&#x000A");
            s = StringUtil.replace(s, "\r", "&#x000D");
        }
        return s;
    }

    private static String decodeNewlines(String s) {
        if (s != null) {
            s = StringUtil.replace(s, "&#x000A", "\n");
            s = StringUtil.replace(s, "&#x000D", "\r");
        }
        return s;
    }

    // Other names callers use for the tag fields above

    public static String createTag(String version, String ipath, String dpath, String lpath, String times,
            String timee, Boolean isDb, String dbDesc, String dbId, String dbIid, String linkName, String linkContent, String linkTarget) {
        // Takes the same arguments in the same order as buildString. Each alias getter below
        // returns the segment of the getter it calls; for example, getDominoPath reads times= and
        // getLinkTargetPath reads linkContent=.
        return buildString(version, ipath, dpath, lpath, times, timee, isDb, dbDesc, dbId, dbIid, linkName, linkContent, linkTarget);
    }

    public static String getTagVersion(String data) {
        return getVersion(data);
    }

    public static String getDominoServer(String data) {
        return getIpath(data);
    }

    public static String getDominoUser(String data) {
        return getDpath(data);
    }

    public static String getDominoDomain(String data) {
        return getLpath(data);
    }

    public static String getDominoPath(String data) {
        return getTimes(data);
    }

    public static String getDominoVersion(String data) {
        return getTimee(data);
    }

    public static boolean isDatabase(String data) {
        return isDb(data);
    }

    public static String getLinkTargetPath(String data) {
        return getLinkContent(data);
    }

    public static String getLinkType(String data) {
        return getLinkTarget(data);
    }
}
