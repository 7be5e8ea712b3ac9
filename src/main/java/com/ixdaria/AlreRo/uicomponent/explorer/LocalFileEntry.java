/*
 * Wraps a path with a directory flag fixed at construction, so the tree can show local entries and
 * pick their icons without asking the file system whether the path is a folder. getName turns UNC
 * share paths into readable labels, and getIcon picks a directory or file icon from the stored
 * flag.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;

import javax.swing.Icon;

public class LocalFileEntry extends File {
	
	private boolean directory = false;
	private String path = null;
	
	public LocalFileEntry(String path, boolean directory) {
		super(path);
		this.directory = directory;
		this.path = path;
	}
	
	/**
	 * Overrides File's disk check: the answer comes only from the constructor flag.
	 */
	public boolean isDirectory() {
		return this.directory;
	}
	
	public boolean isFile() {
		return !this.directory;
	}
	
	public String getPath() {
		return this.path;
	}
	
	public String getName() {
        String name;
		if(path.startsWith("\\\\")) {
            // UNC path: \\server\share\...
            String pathParts[] = StringUtil.split(path, "\\");
            int pathPartsLength = pathParts.length;
            // With more than four parts the last part is the name; with exactly four it is the
            // fourth part, " on ", then the third; with fewer it is the whole path.
            if(pathPartsLength > 4)
                name = pathParts[pathPartsLength - 1];
            else
            if(pathPartsLength == 4)
                name = (new StringBuffer(String.valueOf(String.valueOf(pathParts[3])))).append(" on ").append(pathParts[2]).toString();
            else
                name = path;
        } else {
            name = FileUtil.getFileName(path);
            if("".equals(name))
                return getPath();
        }
        return name;
	}

    public  Icon getIcon()
    {
        Icon icon;
        if(directory)
            icon = SystemFileIcons.getDirectoryIcon(path);
        else
            icon = SystemFileIcons.getIconForPathOrName(path);
        return icon;
    }
}
