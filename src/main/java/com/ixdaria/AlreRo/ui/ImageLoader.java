/*
 * Loads classpath images by resource path as ImageIcon or Image. A null or empty name, or a
 * resource that can't be loaded, gives null. In kiosk mode getIcon first tries a variant whose
 * file name has a "free." prefix and falls back to the plain name when that variant doesn't load.
 */
package com.ixdaria.AlreRo.ui;

import java.awt.Image;

import javax.swing.ImageIcon;

import com.ixdaria.obc.core.ProjectContext;

public class ImageLoader
{
    private static Image generalBgImage = null;
    private static Image backupCtrlBgImage = null;
    private static Image restoreCtrlBgImage = null;
    private static Image mainCtrlBgImage = null;

    public static ImageIcon getIcon(String name)
    {
        if (name != null && !"".equals(name))
        {
            ImageIcon loadedIcon = null;
            if (ProjectContext.isKioskMode())
            {
                // try the "free." prefixed variant of the image first
                int lastIndex = name.lastIndexOf("/");

                String freeName = null;
                if (lastIndex == -1)
                {
                    freeName = "free." + name;
                }
                else
                {
                    // Only the last path segment gets the prefix, so "/images/logo.png" becomes
                    // "/images/free.logo.png".
                    freeName = name.substring(0, lastIndex + 1) + "free." + name.substring(lastIndex + 1);
                }
                loadedIcon = loadIcon(freeName);
            }

            return loadedIcon != null ? loadedIcon : loadIcon(name);
        }
        return null;
    }

    private static ImageIcon loadIcon(String name)
    {
        ImageIcon icon = null;
        try
        {
            // A missing resource, or any failure while building the icon, is swallowed and
            // returned as null, which lets getIcon fall back to the plain name.
            icon = new ImageIcon(ImageLoader.class.getResource(name));
        }
        catch (Exception ex)
        {
            // do nothing
        }
        return icon;
    }

    public static Image getImage(String name)
    {
        ImageIcon icon = getIcon(name);
        if (icon != null)
        {
            return icon.getImage();
        }
        return null;
    }
}
