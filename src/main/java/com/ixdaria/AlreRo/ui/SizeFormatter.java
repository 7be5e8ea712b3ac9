package com.ixdaria.AlreRo.ui;

import com.alrero.backup.Environment;

import java.text.NumberFormat;
import java.util.regex.Pattern;

/**
 * Formats byte counts as bytes, KB, MB or GB using binary multiples of 1024.
 */
public final class SizeFormatter
{
    /**
     * Pattern of colon or hyphen separated hex numbers.
     */  
    private static final Pattern PATTERN =  Pattern.compile("[0-9A-Fa-f]{1,2}([:-])[0-9A-Fa-f]{1,2}(\\1[0-9A-Fa-f]{1,2}){4}");
    private static NumberFormat kbFormat = null;
    private static NumberFormat sizeFormat = null;
    
    /**
     * Format the specified length into correct length display
     * 
     * @param size - size to be formatted in byte
     * @return size displayed in text
     */
    public static String formatSize(long size)
    {
        // The formatter is created on first use and allows at most one decimal place, so 1.5 GB
        // shows as "1.5 GB".
        if (sizeFormat == null)
        {
            sizeFormat = NumberFormat.getInstance();
            sizeFormat.setMaximumFractionDigits(1);
        }

        // Sizes are compared by absolute value, so negative sizes get the same units as positive
        // ones.
        if (Math.abs(size) >= 1024 * 1024 * 1024)
        {
            return (sizeFormat.format((float) size / (1024 * 1024 * 1024))
                    + " GB");
        }
        else if (Math.abs(size) >= 1024 * 1024)
        {
            return (sizeFormat.format((float) size / (1024 * 1024)) + " MB");
        }
        else if (Math.abs(size) >= 1024)
        {
            float fSize = size / 1024;
            return (sizeFormat.format(fSize) + " KB");
        }
        else
        {
            String s = " byte";
            // Only sizes greater than 1 get the plural "bytes".
            if (size > 1)
                s += "s";
            return Long.toString(size) + s;
        }
    }
    
    /**
     * Format the specified length into correct length display and force it to be KB value.
     *
     * @param size - size to be formatted in byte
     * @return size displayed in text
     */
    public static String formatSizeKb(long size)
    {
        // With showSizeInKb set, any remainder rounds up to a whole KB: 1025 bytes gives "2 KB"
        // and 0 bytes gives "0 KB".
        if (Environment.showSizeInKb)
        {
            if (kbFormat == null)
            {
                kbFormat = NumberFormat.getInstance();
                kbFormat.setMaximumFractionDigits(0);
            }

            float fSize = (float) (size / 1024);
            if (size % 1024 > 0)
            {
                fSize = fSize + 1;
            }

            return (kbFormat.format(fSize) + " KB");
        }
        else
        {
            return formatSize(size);
        }
    }
    
}
