package com.ixdaria.ani.util;

import com.ixdaria.AlreRo.ui.backup.ResetListener;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

/**
 * This class represents the application version information.
 *
 */
public class VersionInfo implements EventSource {

    // ---------------------------------------------------------------------------
    // public static methods
    // ---------------------------------------------------------------------------

    /**
     * Compare two sets of version.
     *
     * @param aVerA    the first set of version, in dot numbers, e.g. <B>2.3.2.1</B>.
     * @param aVerB    the second set of version, in dot numbers, e.g. <B>2.3.2.1</B>.
     * @param aNaLarge a boolean to indicate whether to return true or false
     * if aVerA is greater than aVerB.
     * If <B>true</B>, <B>false</B> will be return if aVerA is greater than aVerB. Otherwise, <B>true</B> will be return.
     * @param aXEqual  a boolean to indicate whether x[ignorecase] sections stop the comparison.
     * If <B>true</B>, the comparison stops and <B>true</B> is returned at the first section where either version is x[ignorecase].
     * @return      <B>true</B> if aVerA is greater or equal to aVerB. Otherwise, <B>false</B> will be return.
     */
    public static boolean compareVersions(String aVerA, String aVerB, boolean aNaLarge, boolean aXEqual) {
        if(aVerA == null || aVerB == null) {
            return false;
        }

        aVerA = aVerA.trim();
        aVerB = aVerB.trim();

        // Versions are compared section by section over the shorter length only, so "2.3" and
        // "2.3.1" compare as equal and return true.
        String strVerA[] = StringUtil.split(aVerA, ".");
        String strVerB[] = StringUtil.split(aVerB, ".");

        int iLen = Math.min(strVerA.length, strVerB.length);

        for(int i = 0; i < iLen; i++) {
            try {
                // With aXEqual set, an "x" section on either side ends the comparison with true.
                if(!aXEqual || (!"x".equalsIgnoreCase(strVerA[i]) && !"x".equalsIgnoreCase(strVerB[i]))) {
                    int v1 = Integer.parseInt(strVerA[i]);
                    int v2 = Integer.parseInt(strVerB[i]);

                    if(v1 < v2) {
                        return false;
                    } else if(v1 > v2) {
                        // When aNaLarge is set, a greater aVerA returns false, so the result is
                        // true only for equal versions or ones that stop at x.
                        if(!aNaLarge) {
                            return true;
                        } else {
                            return false;
                        }
                    } else
                        continue;
                } else
                    break;
            } catch(Throwable e) {
            }

            // A section that is not a plain number, such as "3a" against "10b", is compared first
            // by its leading digits (3 < 10), then by plain string order when those are equal or
            // absent.
            String leadingNumberA = leadingNumber(strVerA[i]);
            String leadingNumberB = leadingNumber(strVerB[i]);
            if((leadingNumberA != null) && (leadingNumberB != null)) {
                // compare String starts with a number first
                try {
                    int num1 = Integer.parseInt(leadingNumberA);
                    int num2 = Integer.parseInt(leadingNumberB);
                    if(num1 < num2) {
                        return false;
                    } else if(num1 > num2) {
                        if(!aNaLarge) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                } catch(Throwable e) {
                    // A leading number too large for an int ends up here, and the string
                    // comparison is used instead.
                    e.printStackTrace();
                    // fall through to do a string comparison
                }
            }

            // If both numbers have same value, compare the includes string blindly
            int iResult = strVerA[i].compareTo(strVerB[i]);
            if(iResult < 0) {
                return false;
            } else if(iResult > 0) {
                if(!aNaLarge) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        // all compared sections are equal, or an x section was reached
        return true;
    }

    /**
     * Shorthand method for compareVersions(aVerA, aVerB, false, false).
     *
     * @param aVerA    the first new version string in dotno format
     * @param aVerB    the second old version string in dotno format
     * @return         true if aVerA >= aVerB. false otherwise
     */
    public static boolean isVersionAtLeast(String aVerA, String aVerB) {
        return compareVersions(aVerA, aVerB, false, false);
    }

    /**
     * Shorthand method for compareVersions(aVerA, aVerB, true, true).
     *
     * @param aVerA    the first new version string in dotno format
     * @param aVerB    the second old version string in dotno format
     * @return         true if compareVersions(aVerA, aVerB, true, true) returns true; otherwise, false.
     */
    public static boolean isVersionAtLeastIgnoreX(String aVerA, String aVerB) {
        return compareVersions(aVerA, aVerB, true, true);
    }

    private static String leadingNumber(String aStr) {
        String aResult[] = null;
        if(aStr != null && !"".equals(aStr.trim())) {
            // Everything from the first non-digit onward is cut off; "12abc" gives "12", and "abc"
            // gives "" (not null), which then fails parseInt.
            aResult = aStr.trim().split("\\D.*");
        }

        if(aResult != null && aResult.length > 0) {
            return aResult[0];
        }
        return null;
    }

    // ---------------------------------------------------------------------------
    // data members
    // ---------------------------------------------------------------------------

    /*
     * The listeners notified by notifyListeners().
     */
    private LinkedList<EventListener> listeners = new LinkedList<>();

    // ---------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------

    /**
     * Notifies every registered listener.
     */
    public void notifyListeners() {
        // Every listener is cast to ResetListener; any other EventListener type throws
        // ClassCastException.
        for(EventListener listener : listeners) {
            ((ResetListener) listener).onReset();
        }
    }

    /**
     * Add a listener to the list of listeners.
     *
     * @param listener
     * Listener to be notified by notifyListeners().
     */
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    private static String findValue(String aVersion, String aKey) {
        String aResult = null;

        if(aVersion != null && !"".equals(aVersion)) {
            String aStr[] = StringUtil.split(aVersion, "|");

            if(aStr != null) {
                for(String aS : aStr) {
                    // This is a prefix match on the first field only, so key "id=" would also
                    // match a field starting with "id=x"; keys must not be prefixes of one
                    // another.
                    if(aS.startsWith(aKey)) {
                        aResult = StringUtil.trimLeading(aS, aKey);
                        return aResult;
                    }
                }
            }
        }

        return aResult;
    }

    public static String buildVersionString(String aVer, String aId, String aGname, String aUname, String aOrahome, Integer aOraClientVer, String aMinNeedTbls, Boolean aRetOrg, Boolean aRetAlt, Boolean aIsFullBu, String aPath, String aType, String aTblsName, String aTime, String aSeq) {
        // Fields are joined with '|' and hold no escaping, so a value containing '|' would split
        // into extra fields on read-back.
        String aResult = new StringBuffer("version=").append(aVer).toString();
        if(!(aId == null || "".equals(aId)))
            aResult = new StringBuffer().append(aResult).append("|id=").append(aId).toString();
        if(!(aGname == null || "".equals(aGname)))
            aResult = new StringBuffer().append(aResult).append("|gname=").append(aGname).toString();
        if(!(aUname == null || "".equals(aUname)))
            aResult = new StringBuffer().append(aResult).append("|uname=").append(aUname).toString();
        if(!(aOrahome == null || "".equals(aOrahome)))
            aResult = new StringBuffer().append(aResult).append("|orahome=").append(aOrahome).toString();
        if(aOraClientVer != null)
            aResult = new StringBuffer().append(aResult).append("|oraver=").append(String.valueOf(aOraClientVer)).toString();
        if(!(aMinNeedTbls == null || "".equals(aMinNeedTbls)))
            aResult = new StringBuffer().append(aResult).append("|minneedtbls=").append(aMinNeedTbls).toString();
        if(aRetOrg != null)
            aResult = new StringBuffer().append(aResult).append("|retorg=").append((aRetOrg.booleanValue()) ? "Y" : "N").toString();
        if(aRetAlt != null)
            aResult = new StringBuffer().append(aResult).append("|retalt=").append((aRetAlt.booleanValue()) ? "Y" : "N").toString();
        if(aIsFullBu != null)
            aResult = new StringBuffer().append(aResult).append("|fullbu=").append((aIsFullBu.booleanValue()) ? "Y" : "N").toString();
        if(!(aPath == null || "".equals(aPath)))
            aResult = new StringBuffer().append(aResult).append("|path=").append(aPath).toString();
        if(!(aType == null || "".equals(aType)))
            aResult = new StringBuffer().append(aResult).append("|type=").append(aType).toString();
        if(!(aTblsName == null || "".equals(aTblsName)))
            aResult = new StringBuffer().append(aResult).append("|tblsname=").append(aTblsName).toString();
        if(!(aTime == null || "".equals(aTime)))
            aResult = new StringBuffer().append(aResult).append("|time=").append(aTime).toString();
        if(!(aSeq == null || "".equals(aSeq)))
            aResult = new StringBuffer().append(aResult).append("|seq=").append(aSeq).toString();
        return aResult;
    }

    /**
     * Returns the value of the "id=" entry in a '|'-separated version string.
     * E.g. if aVersion contains "...|id=123:1|...", "123:1" will be return, otherwise null.
     *
     * @param aVersion The version string to search.
     * @return The value of the key in the version string, null if not found.
     */
    public static String getId(String aVersion) {
        return findValue(aVersion, "id=");
    }

    public static String getGname(String aVersion) {
        return findValue(aVersion, "gname=");
    }

    public static String getUname(String aVersion) {
        return findValue(aVersion, "uname=");
    }

    public static String getOrahome(String aVersion) {
        return findValue(aVersion, "orahome=");
    }

    public static Integer getOraVer(String aVersion) {
        String aOraVer = findValue(aVersion, "oraver=");

        if(aOraVer != null && !"".equals(aOraVer)) {
            // A value that is not a number throws NumberFormatException.
            return new Integer(Integer.parseInt(aOraVer));
        }
        return null;
    }

    public static String getMinNeedTbls(String aVersion) {
        return findValue(aVersion, "minneedtbls=");
    }

    public static boolean isRetOrg(String aVersion) {
        String aRetOrg = findValue(aVersion, "retorg=");

        // Only an exact "Y" counts as true; a missing field gives false.
        if("Y".equals(aRetOrg)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isRetAlt(String aVersion) {
        String aRetAlt = findValue(aVersion, "retalt=");

        if("Y".equals(aRetAlt)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFullBu(String aVersion) {
        String aIsFullBu = findValue(aVersion, "fullbu=");

        if("Y".equals(aIsFullBu)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getPath(String aVersion) {
        return findValue(aVersion, "path=");
    }

    public static String getType(String aVersion) {
        return findValue(aVersion, "type=");
    }

    /**
     * The type field of a permission string built by buildVersionString.
     */
    public static String getPermission(String aVersion) {
        return getType(aVersion);
    }

    public static String getTblsName(String aVersion) {
        return findValue(aVersion, "tblsname=");
    }

    public static String getTime(String aVersion) {
        return findValue(aVersion, "time=");
    }

    public static String getSeq(String aVersion) {
        return findValue(aVersion, "seq=");
    }

    /**
     * True for a "log" entry without an archive time, i.e. the online log that was current when
     * the backup ran; archived logs carry the time they were archived.
     */
    public static boolean isCurrentLog(String aVersion) {
        return "log".equals(getType(aVersion)) && getTime(aVersion) == null;
    }
}
