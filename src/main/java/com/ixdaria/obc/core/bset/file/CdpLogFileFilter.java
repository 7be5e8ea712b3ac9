/*
 * Accepts only files named "cdp", then a hexadecimal number, then ".log"; CdpQueue uses it to list
 * its log folder.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.io.FileFilter;

final class CdpLogFileFilter
implements FileFilter
{
    CdpLogFileFilter(CdpQueue cdpqueue)
    {
    }

    public final boolean accept(File file)
    {
        String s = file.getName();
        if (!s.startsWith("cdp"))
            return false;
        if (!s.endsWith(".log"))
            return false;
        // The middle must parse as hex: "cdp00001a.log" passes, but "cdp.log" and "cdpzz.log" fail
        // the parse and are rejected.
        s = StringUtil.removePrefix(s, "cdp");
        s = StringUtil.removeSuffix(s, ".log");
        try
        {
            Integer.parseInt(s, 16);
            return true;
        } catch (NumberFormatException numberformatexception)
        {
            return false;
        }
    }
}
