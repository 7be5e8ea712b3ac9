/*
 * Passes mouse events on to a JIxdariaBasicComponent and drops every event while that component is
 * disabled. Clicks are built from releases, and AWT's own click events reach MouseAdapter's empty
 * handler and are ignored.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class BasicComponentMouseListener
extends MouseAdapter
{
	private final JIxdariaBasicComponent component;
	
	protected BasicComponentMouseListener(JIxdariaBasicComponent component)
	{
		super();
		this.component = component;
	}

	public final void mouseEntered(MouseEvent me)
	{
		if (!component.isEnabled())
			return;
		component.mouseEntered(me);
	}

	public final void mouseExited(MouseEvent me)
	{
		if (!component.isEnabled())
			return;
		component.mouseExited(me);
	}

	public final void mousePressed(MouseEvent me)
	{
		if (!component.isEnabled())
			return;
		component.mousePressed(me);
	}

	public final void mouseReleased(MouseEvent me)
	{
		if (!component.isEnabled())
			return;
		// The release is forwarded before the bounds check, so the component hears about it even
		// when the pointer ends outside.
		component.mouseReleased();
		
		// only a release inside the source component counts as a click
		Component sr = me.getComponent();
		if (sr == null)
			return;
		Dimension ssz = sr.getSize();
		Point sp = me.getPoint();		
		// Both ends are inclusive, so on a 100-wide source a release at x = 100 still counts as
		// inside.
		if (sp.x >= 0 && sp.x <= ssz.width &&
			  sp.y >= 0 && sp.y <= ssz.height)
		{
			component.mouseClicked(me);
		}
	}
}
