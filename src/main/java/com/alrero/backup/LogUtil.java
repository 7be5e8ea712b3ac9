/*
 * Static helpers that print messages only while OracleDbBackupSet.debug is set, that store and
 * read a tag string on a backup or download file in one of two fields chosen by path, and that
 * sort lists in place with lenient comparators. A path counts as root when it equals
 * OracleDbBackupSet.getArchiveLogFileNames(). The setter and both getters apply that same test, so
 * a value written for a path is read back from the same field.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class LogUtil
{
    /**
     * Loaded once when the class initializes and handed out by getResource.
     */
    private static final ObcRes resource = ProjectInfo.getResource();

    public static void logRunning(String sCommand)
    {
        print("[Oracle] RUNNING : " + sCommand, false);
    }

    public static void log(String sMsg)
    {
    	// if debug mode is turned off, all log() statements will be deactivated
        print(sMsg, false);
    }

    /**
     * Prints only while the debug flag is set, so logRunning is silent otherwise too.
     */
    private static void print(String sMsg, boolean bAlwaysPrint)
    {
        if (OracleDbBackupSet.debug)
        {
            System.out.println(sMsg);
        }
    }

    public static void setFilePermissionOrMailId(BackupFile destFile, String key)
    {
        String sourceFullPath = destFile.getFullPath();

        if (isRootPath(sourceFullPath))
        {
            destFile.setFilePermission(key);
        }
        else
        {
            destFile.setExMailId(key);
        }
    }

    public static String getFilePermissionOrMailId(BackupFile sBackupFile)
    {
        String filePath = sBackupFile.getFullPath();

        if (isRootPath(filePath))
        {
            return sBackupFile.getFilePermission();
        }
        else
        {
            return sBackupFile.getExMailId();
        }
    }

    /**
     * Applies the same root test to the canonical path; a null set gives null.
     */
    public static String getDownloadPermissionOrMailId(DownloadFileSet a0DownloadFileSet)
    {
        if (a0DownloadFileSet != null)
        {
            String sCanonPath = a0DownloadFileSet.getCanonicalPath();

            if (isRootPath(sCanonPath))
            {
                return a0DownloadFileSet.getFilePermission();
            }
            else
            {
                return a0DownloadFileSet.getMailID();
            }
        }
        return null;
    }

    public static void sortStrings(ArrayList<String> theStrings)
    {
        // Any pair where either element is not a String, including null, compares as equal instead
        // of throwing.
        Collections.sort(theStrings, new Comparator() {
            public int compare(Object o1, Object o2) {
                try
                {
                    if (!((o1 instanceof String) && (o2 instanceof String)))
                        return 0;
                    return ((String) o1).compareTo((String) o2);
                }
                catch (Exception e)
                {
                    return 0;
                }
            }
        }
        );
    }

    public static void sortIntegers(ArrayList<Integer> theValues)
    {
        // Same leniency as sortStrings: a non-Integer or null element compares as 0 against
        // anything.
        Collections.sort(theValues, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        try
                        {
                            Integer zero = new Integer(0);

                            if (!(o1 instanceof Integer) || !(o2 instanceof Integer))
                          		return 0;
                            return ((Integer) o1).compareTo((Integer) o2);
                        }
                        catch (Exception e)
                        {
                            return 0;
                        }
                    }
                }
        );
    }

    static boolean isDebug()
    {
        return OracleDbBackupSet.debug;
    }

    static ObcRes getResource()
    {
        return resource;
    }

    static boolean isRootPath(String sFullPath)
    {
        // Exact, case-sensitive match; a null argument gives false as long as
        // getArchiveLogFileNames returns a non-null string.
        return OracleDbBackupSet.getArchiveLogFileNames().equals(sFullPath);
    }
}
