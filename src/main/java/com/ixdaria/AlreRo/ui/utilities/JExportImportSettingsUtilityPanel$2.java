/*
 * File filter for the import chooser that accepts directories, so the user can navigate, and files
 * whose lower-cased name ends in ".xml.cgz".
 */
package com.ixdaria.AlreRo.ui.utilities;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class JExportImportSettingsUtilityPanel$2 extends FileFilter {

	public boolean accept(final File pathname)
	{
		if (pathname == null)
		{
			return false;
		}
		
		// Lower-casing first lets "Backup.XML.CGZ" match as well.
		if (pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(".xml.cgz"))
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
		// The description shown is "*.xml.cgz".
		return new StringBuffer( "*" ).append( ".xml.cgz" ).toString();
	}

	JExportImportSettingsUtilityPanel$2()
	{
	}
}
