/*
 * Text view that may shrink to zero on any axis it can resize along; on other axes its minimum
 * stays at the preferred span.
 */
package com.ixdaria.afc.uicomponent;

import javax.swing.text.Element;
import javax.swing.text.LabelView;

public final class ShrinkableLabelView
extends LabelView
{
	public ShrinkableLabelView(Element e)
	{
		super(e);
	}

	public final float getMinimumSpan(int axis)
	{
		int weight = getResizeWeight(axis);
		if (weight == 0)
			return getPreferredSpan(axis);
		else
			return 0;
	}
}
