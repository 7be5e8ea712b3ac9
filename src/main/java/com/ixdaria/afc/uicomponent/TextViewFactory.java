package com.ixdaria.afc.uicomponent;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Styled view factory whose paragraphs and runs can shrink below their preferred width, so text
 * wraps to the space given.
 */
final class TextViewFactory implements ViewFactory
{
	public final View create(Element elem)
	{
		String kind = elem.getName();
		if (AbstractDocument.ParagraphElementName.equals(kind))
			return new ShrinkableParagraphView(elem);
		if (AbstractDocument.SectionElementName.equals(kind))
			return new BoxView(elem, View.Y_AXIS);
		if (StyleConstants.ComponentElementName.equals(kind))
			return new ComponentView(elem);
		if (StyleConstants.IconElementName.equals(kind))
			return new IconView(elem);
		return new ShrinkableLabelView(elem);
	}
}
