/*
 * Styled editor kit that hands out one static TextViewFactory to every caller.
 */
package com.ixdaria.afc.uicomponent;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

public final class TextEditorKit
extends StyledEditorKit
{
	private static final ViewFactory defaultFactory = new TextViewFactory();
	
	public final ViewFactory getViewFactory()
	{
		return defaultFactory;
	}
}
