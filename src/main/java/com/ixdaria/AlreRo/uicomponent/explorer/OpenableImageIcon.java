/*
 * An ImageIcon paired at construction with a second icon that getOpenIcon returns; the private
 * constructor makes that pairing mandatory.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class OpenableImageIcon extends ImageIcon {
	protected Icon openIcon = null;

	private OpenableImageIcon(URL url) {
        super(url);
	}

	public OpenableImageIcon(URL url, Icon openIcon) {
		this(url);
		
		this.openIcon = openIcon;
	}
	
	public final Icon getOpenIcon() {
		return openIcon;
	}
}
