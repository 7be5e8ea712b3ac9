package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.UIResources;

/**
 * Path field with a browse button for the licence activation file.
 */
public class JLicenseActivationFilePathItem extends JFilePathItem
{
	public JLicenseActivationFilePathItem()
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
		setTitle(UIResources.resources.getMessage("LICENSE_ACTIVATION_FILE"));
	}
}
