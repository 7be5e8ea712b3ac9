/*
 * Builds one-entry lists of standard per-user folders by joining a fixed folder name to the
 * inherited user home, and returns an empty list when that home is null. No method checks that the
 * joined folder exists.
 */
package com.ixdaria.obc.core.bset.file;

import java.io.File;
import java.util.ArrayList;

public final class StandardFolders extends BackupSrcShortCutManager
{
    /**
     * <p>This method gets the path for 'Desktop' under the user home directory.</p>
     */
    public static ArrayList<String> getDesktopPaths()
    {
        File usrHome = getUserHome();
        ArrayList<String> desktopPaths = new ArrayList<String>();
        if (usrHome != null)
        {
            // With a home of /Users/a this adds /Users/a/Desktop; on Windows the separator is a
            // backslash, because new File(parent, child) uses the platform separator.
            desktopPaths.add(new File(usrHome, "Desktop").getPath());
        }
        return desktopPaths;
    }

    /**
     * Gives the same single entry as BaseFolders.getBasePaths: the home path itself, with no child
     * folder.
     */
    public static ArrayList<String> getHomePaths()
    {
        File usrHome = getUserHome();
        ArrayList<String> homePaths = new ArrayList<String>();
        if (usrHome != null)
        {
            homePaths.add(usrHome.getPath());
        }
        return homePaths;
    }
    
    public static ArrayList<String> getDocumentsPaths()
    {
        File usrHome = getUserHome();
        ArrayList<String> documentsPaths = new ArrayList<String>();
        if (usrHome != null)
        {
            documentsPaths.add(new File(usrHome, "Documents").getPath());
        }
        return documentsPaths;
    }
    
    public static ArrayList<String> getMoviesPaths()
    {
        File usrHome = getUserHome();
        ArrayList<String> moviesPaths = new ArrayList<String>();
        if (usrHome != null)
        {
            // Each call returns a fresh list, so adding to it does not affect later calls.
            moviesPaths.add(new File(usrHome, "Movies").getPath());
        }
        return moviesPaths;
    }
    
    public static ArrayList<String> getMusicPaths()
    {
        File usrHome = getUserHome();
        ArrayList<String> musicPaths = new ArrayList<String>();
        if (usrHome != null)
        {
            musicPaths.add(new File(usrHome, "Music").getPath());
        }
        return musicPaths;
    }
    
    public static ArrayList<String> getPicturesPaths()
    {
        File usrHome = getUserHome();
        ArrayList<String> picturesPaths = new ArrayList<String>();
        if (usrHome != null)
        {
            picturesPaths.add(new File(usrHome, "Pictures").getPath());
        }
        return picturesPaths;
    }
    
}
