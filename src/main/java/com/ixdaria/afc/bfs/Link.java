/*
 * Holds one link record of set name, source path, key and target path plus a flag, and converts it
 * to and from a comma-separated string. parseLink reads four or five columns and URL-decodes the
 * key as UTF-8. toLinkString writes the columns back, URL-encoding the key and adding a Y or N
 * flag column unless compact. normalizeLink round-trips a string through both, so a non-empty
 * result has four columns.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;

import java.io.UnsupportedEncodingException;

public final class Link
{
    protected String setName;
    protected String sourcePath;
    protected String key;
    protected String targetPath;
    private boolean flagged = false;

    public Link(String setName, String sourcePath, String key, String targetPath, boolean flagged)
    {
        this.setName = setName;
        this.sourcePath = sourcePath;
        this.key = key;
        this.targetPath = targetPath;
        this.flagged = flagged;
    }

    public static Link parseLink(String linkString)
        throws BfsException
    {
        if (linkString == null)
            throw new BfsException("[BackupFileSystem.Link.parseLink] sLink is null");
        if ("".equals(linkString))
            throw new BfsException("[BackupFileSystem.Link.parseLink] sLink is empty");
        try
        {
            String arr[] = StringUtil.split(linkString, ",");
            // Only the key column is encoded, so a comma inside a set name or path changes the
            // column count.
            if (arr.length != 4 && arr.length != 5)
                throw new BfsException("[BackupFileSystem.Link.parseLink] sLink doesn't split into 4 or 5 columns");
            String setNameLink = arr[0];
            String sourcePathLink = arr[1];
            byte bBytesLink[] = BackupSetActions.urlDecode(arr[2]);
            String keyLink = new String(bBytesLink, "UTF8");
            String targetPathLink = arr[3];

            boolean flagged = false;
            // Any fifth value other than Y, including N, leaves the link unflagged.
            if (arr.length > 4)
                flagged = "Y".equals(arr[4]);

            return new Link(setNameLink, sourcePathLink, keyLink, targetPathLink, flagged);
        }
        catch(UnsupportedEncodingException e)
        {
            // The UTF8 charset is required on every Java platform, so this branch is not expected
            // to run.
            throw new BfsException("[BackupFileSystem.Link.parseLink] UnsupportedEncodingException should never be raised");
        }
    }

    public final String getSetName()
    {
        return setName;
    }

    public final String getSourcePath()
    {
        return sourcePath;
    }

    public final String getKey()
    {
        return key;
    }

    public final String getTargetPath()
    {
        return targetPath;
    }

    public final boolean isFlagged()
    {
        return flagged;
    }

    public final String toCompactLink()
    {
        return toLinkString(true);
    }

    public final String toLinkString(boolean isCompact)
    {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(setName);
        sb.append(",");
        sb.append(sourcePath);
        sb.append(",");
        sb.append(BackupSetActions.urlEncode(key));
        sb.append(",");
        sb.append(targetPath);
        // Compact output omits the flag, so parsing it back yields an unflagged link even if this
        // one was flagged.
        if (!isCompact)
        {
            sb.append(",");
            sb.append(flagged ? "Y" : "N");
        }
        return sb.toString();
    }

    public static String normalizeLink(String sLink)
        throws BfsException
    {
        // Null and empty strings normalize to an empty string instead of making parseLink throw.
        if (sLink == null || "".equals(sLink))
            return "";
        else
        {
            Link link = parseLink(sLink);
            return link.toLinkString(true);
        }
    }
}
