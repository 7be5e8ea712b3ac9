/*
 * Static helpers that recognise ShadowProtect volume files (.spf/.spi), derive the base name
 * matched against a drive, check for sbrun.exe, and match files against a backup set's selected
 * sources. Instances hold a root directory and volume number, and can only be built when the tool
 * is installed.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileNameParser;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.Iterator;

public final class VolumeFile
{
    public static final String VERSION = Integer.toString(3);

    private static final ObcRes resource = ProjectInfo.getResource();

    private String rootDir;
    private long       volumeNumber;

    static private FileNameParser pathHelper = new FileNameParser();

    /**
     * Throws before storing anything when sbrun.exe is absent from the backup set's install
     * location. The base-name argument is not stored.
     */
    public VolumeFile(String rootDir, String volumeBaseName, long volumeNumber, BackupSet set)
            throws ShadowProtectNotAvailableException
    {
        if (!hasShadowProtectTool(set.getShadowProtectInstallLocation()))
        {
            throw new ShadowProtectNotAvailableException(resource.getMessage("BS_SHADOW_PROTECT_NO_PLATFORM"));
        }

        this.rootDir = rootDir;

        this.volumeNumber = volumeNumber;
    }

    public final String getRootDir()
    {
        return rootDir;
    }
    
    public final String getFileName()
    {
        // The result is ".spf" followed by the parser's formatting of volumeNumber.
        StringBuffer name = new StringBuffer(".spf");
        name.append(pathHelper.format(volumeNumber));
        return name.toString();
    }

    /**
     * Returns true only for the agent string "ShadowProtect Bare Metal" and a volume file whose
     * parent directory name equals its base name, ignoring case.
     */
    public static boolean isNamedAfterParent(String agent, File file)
    {
        if ("ShadowProtect Bare Metal".equals(agent))
        {
            if (isVolumeFile(file))
            {
                File parent = file.getParentFile();
                String parentName = parent.getName();
                String baseName = getVolumeBaseName(file);

                return parentName.toUpperCase().equals(baseName.toUpperCase());
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns a File with the same name one level up, and only builds that path; the file itself
     * is not moved here. File.delete removes the parent only if it is already empty.
     */
    public static File relocateOutOfDir(File file)
    {
        String volumeName = file.getName();
        File    parentDir = file.getParentFile();
        File nextParentDir = parentDir.getParentFile();

        parentDir.delete();

        File newFile = new File(nextParentDir, volumeName);

        return newFile;
    }

    /**
     * When FileNameParser.match accepts the name, the parser's base name is tested instead of the
     * raw name. A file counts as a volume file only if that name ends in ".spf" or ".spi".
     */
    public static boolean isVolumeFile(File file)
    {
        String file0Path = file.getName();

        if (FileNameParser.match(file0Path) != null)
        {
            file0Path = pathHelper.parse(file0Path).getBaseName();
        }

        if (!file0Path.startsWith(""))
        {
            return false;
        }

        if (file0Path.endsWith(".spf") ||
            file0Path.endsWith(".spi"))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns null for non-volume files. Otherwise it returns the first character of the file
     * name, which callers compare with a drive base name such as "C".
     */
    public static String getVolumeBaseName(File fileName)
    {
        if (!isVolumeFile(fileName))
        {
            return null;
        }

        String file0Path = fileName.getName();
        int ndx = file0Path.indexOf("");

        if (ndx != 0)
        {
            return null;
        }

        return file0Path.substring(ndx, ndx + 1);
    }

    public static boolean hasShadowProtectTool(String productDir)
    {
        File[] files = new File[] { new File(productDir, "sbrun.exe") };

        // The check is for sbrun.exe alone, the executable that ShadowProtectVolumeSet puts at the
        // head of its commands.
        return FileUtil.exists(files[0]);
    }

    /**
     * Each selected source loses a trailing separator and then a trailing colon before an
     * uppercase comparison, so "C:\" matches base name "c". A file with no base name never
     * matches.
     */
    public static boolean isSelectedSource(File fileName, BackupSet _bset)
    {
        String baseName = getVolumeBaseName(fileName);

        if (baseName == null)
        {
            return false;
        }

        baseName = baseName.toUpperCase();

        boolean found = false;

        for (Iterator iter = _bset.getSelectedSourceList().iterator(); iter.hasNext(); )
        {
            String drive = (String) iter.next();

            if (drive.endsWith(File.separator))
            {
                drive = drive.substring(0, drive.length() - 1);
            }

            if (drive.endsWith(":"))
            {
                drive = drive.substring(0, drive.length() - 1);
            }

            if (drive.toUpperCase().equals(baseName))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Rooted at rootDir with a trailing separator: a root dir of "/bk" gives "/bk/baremetal/" on a
     * '/' system.
     */
    public final String getBaremetalDir()
    {
        return new StringBuffer().append(rootDir).append(File.separator)
               .append("baremetal").append(File.separator).toString();
    }
}
