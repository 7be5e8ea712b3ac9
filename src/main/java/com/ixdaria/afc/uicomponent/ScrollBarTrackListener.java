package com.ixdaria.afc.uicomponent;

import java.awt.event.MouseEvent;

import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Track listener that records hover and press state on the scroll bar UI so it can paint them.
 */
public final class ScrollBarTrackListener
extends BasicScrollBarUI.TrackListener
{
	private final IxdariaScrollBarUI ui;
	
	protected ScrollBarTrackListener(IxdariaScrollBarUI ui)
	{
		ui.super();
		this.ui = ui;
	}
	
	public final void mouseEntered(MouseEvent me)
	{
		// The state is set before super so that any repaint triggered by super sees it.
		ui.setMouseOver(true); // - scroll bar entered
		super.mouseEntered(me);
	}
	
	public final void mouseExited(MouseEvent me)
	{
		ui.setMouseOver(false); // - scroll bar exited
		super.mouseExited(me);
	}
	
	public final void mousePressed(MouseEvent me)
	{
		int x = me.getX();
		int y = me.getY();
		
		// The thumb counts as pressed only when the press lands inside its rectangle. The
		// component-wide pressed flag is set for any press.
		if (IxdariaScrollBarUI.getThumbRect(ui).contains(x, y)) // the mouse pressed on the thumb
			setThumbPressed(true);
		ui.setMousePressed(true); // - the mouse pressed on the component
		
		super.mousePressed(me);
	}
	
	public final void mouseReleased(MouseEvent me)
	{
		// Both flags are cleared on every release, wherever the press started.
		setThumbPressed(false); // - the thumb is no longer pressed
		ui.setMousePressed(false); // - the component is no longer pressed
		super.mouseReleased(me);
	}

	private void setThumbPressed(boolean pressed)
	{
		// An unchanged value is left alone.
		if (pressed == ui.thumbPressed)
			return;
		ui.thumbPressed = pressed;
	}
}
