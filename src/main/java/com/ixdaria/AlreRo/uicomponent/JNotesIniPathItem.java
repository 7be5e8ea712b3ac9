package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.UIResources;

/**
 * Path field with a browse button for the notes.ini file of Lotus Notes.
 */
public class JNotesIniPathItem extends JFilePathItem
{
	public JNotesIniPathItem()
	{
		super();
		setMode(0);
		updateLocale();
	}

	/**
	 * Takes the chooser title and the button text in the current language.
	 */
	public final void updateLocale()
	{
		resetTitle();
		setTitle(UIResources.resources.getMessage("NOTES_INI_PATH"));
	}
}
