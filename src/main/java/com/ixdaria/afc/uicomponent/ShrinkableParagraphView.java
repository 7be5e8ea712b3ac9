package com.ixdaria.afc.uicomponent;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;

/**
 * Paragraph view whose minimum width can shrink down to the children's minimum, with no maximum.
 */
public final class ShrinkableParagraphView
extends ParagraphView
{
	public ShrinkableParagraphView(Element e)
	{
		super(e);
	}

	/*
	 * Takes the minor axis minimum from the layout pool's minimum span,
	 * with an unbounded maximum.
	 */
	protected final SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r)
	{
		if (r == null)
		{
			r = new SizeRequirements();
		}
		float pref = layoutPool.getPreferredSpan(axis);
		float min = layoutPool.getMinimumSpan(axis);
		r.minimum = (int) min;
		// The preferred span is never below the minimum.
		r.preferred = Math.max(r.minimum, (int) pref);
		r.maximum = Integer.MAX_VALUE;
		r.alignment = 0.5f;
		return r;
	}
}
