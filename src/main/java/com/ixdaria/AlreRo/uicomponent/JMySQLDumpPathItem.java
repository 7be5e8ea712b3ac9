package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.UIResources;

/**
 * Path field with a browse button for the folder of the MySQL dump program (mysqldump).
 */
public class JMySQLDumpPathItem extends JFilePathItem
{
	public JMySQLDumpPathItem()
	{
		super();
		setMode(1);
		updateLocale();
	}

	/**
	 * Takes the chooser title and the button text in the current language.
	 */
	public final void updateLocale()
	{
		resetTitle();
		setTitle(UIResources.resources.getMessage("MYSQLDUMP_PATH"));
	}
}
