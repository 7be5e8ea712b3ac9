/*
 * Holds the settings for one backup source as mutable strings plus an int sequence. copyFrom fills
 * every field from an OracleConfig and from VersionInfo lookups on a version string. setVolume
 * stores a volume key and sequence and derives volumeFileName from them, so those three fields
 * change together.
 */
package com.alrero.backup;

import com.ixdaria.ani.util.VersionInfo;
import com.ixdaria.obc.core.rset.file.OracleConfig;

public final class DbConfig
{
    private String name;
    private String       path;
    private String       type;
    private String      dir;
    private String    baseName;
    private String    rootPath;
    private String  fileSuffix;
    private String   volumeKey;
    private String volumeFileName;

    private int sequence;

    /**
     * Every string starts as null and sequence as -1 until a setter or copyFrom runs.
     */
    public DbConfig()
    {
        super();

        // This chained assignment sets both name and path to null.
        name =
        path = null;
        type = null;
        dir =
        baseName =
        rootPath =
        fileSuffix =
        volumeKey =
        volumeFileName = null;
        sequence = -1;
    }

    public final String getName()
    {
        return name;
    }

    public final String getPath()
    {
        return path;
    }

    public final String getType()
    {
        return type;
    }

    public final String getDir()
    {
        return dir;
    }

    public final String getBaseName()
    {
        return baseName;
    }

    public final String getRootPath()
    {
        return rootPath;
    }

    public final String getFileSuffix()
    {
        return fileSuffix;
    }

    public final String getVolumeKey()
    {
        return volumeKey;
    }

    public final String getVolumeFileName()
    {
        return volumeFileName;
    }

    public final int getSequence()
    {
        return sequence;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final void setPath(String path)
    {
        this.path = path;
    }

    public final void setType(String type)
    {
        this.type = type;
    }

    public final void setDir(String dir)
    {
        this.dir = dir;
    }

    public final void setBaseName(String baseName)
    {
        this.baseName = baseName;
    }

    public final void setRootPath(String rootPath)
    {
        this.rootPath = rootPath;
    }

    public final void setFileSuffix(String fileSuffix)
    {
        this.fileSuffix = fileSuffix;
    }

    /**
     * The Integer is unboxed on the first line, so a null sequence throws NullPointerException
     * before any field changes. volumeFileName is recomputed on every call, so it always follows
     * the latest key and sequence.
     */
    public final void setVolume(String volumeKey, Integer sequence)
    {
        this.sequence = sequence;
        this.volumeKey = volumeKey;
        this.volumeFileName = LineReader.findProductPath(volumeKey, sequence);
    }

    /**
     * Fields are filled from the config as the code maps them, not as the field names suggest:
     * path gets the password, type gets the host, dir gets the port and baseName gets the sid.
     */
    public final void copyFrom(OracleConfig cfg, String oraVer)
    {
        this.name     = cfg.getLoginId();
        this.path     = cfg.getPassword();
        this.baseName = cfg.getSid();
        this.type     = cfg.getHost();
        this.dir      = cfg.getPort();
        this.rootPath = VersionInfo.getGname(oraVer);
        this.fileSuffix = VersionInfo.getUname(oraVer);
        // Called last, so the volume fields come from the same oraVer as rootPath and fileSuffix.
        setVolume(VersionInfo.getOrahome(oraVer), VersionInfo.getOraVer(oraVer));
    }

}
