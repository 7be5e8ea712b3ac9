/*
 * File filter for the import chooser that accepts directories and any file named settings.sys,
 * compared without regard to case.
 */
package com.ixdaria.AlreRo.ui.utilities;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class JExportImportSettingsUtilityPanel$3 extends FileFilter {

	public boolean accept(final File pathname)
	{
		if (pathname == null)
		{
			return false;
		}
		
		// "Settings.SYS" is lower-cased to "settings.sys" and so matches, while "settings.sys.bak"
		// does not.
		if (pathname.isDirectory() || "settings.sys".equals(pathname.getName().toLowerCase()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getDescription()
	{
		return "settings.sys";
	}

	JExportImportSettingsUtilityPanel$3()
	{
	}
}
