package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Flat scroll bar in the theme's colors. The thumb follows the hover and press state that the
 * track listener records.
 */
public class IxdariaScrollBarUI extends BasicScrollBarUI implements Theme
{
	boolean thumbPressed = false;
	private boolean mouseOver = false;
	private boolean mousePressed = false;

	static Rectangle getThumbRect(IxdariaScrollBarUI ui)
	{
		return ui.getThumbBounds();
	}

	void setMouseOver(boolean mouseOver)
	{
		this.mouseOver = mouseOver;
		scrollbar.repaint();
	}

	void setMousePressed(boolean mousePressed)
	{
		this.mousePressed = mousePressed;
		scrollbar.repaint();
	}

	protected TrackListener createTrackListener()
	{
		return new ScrollBarTrackListener(this);
	}

	protected JButton createDecreaseButton(int orientation)
	{
		return createZeroButton();
	}

	protected JButton createIncreaseButton(int orientation)
	{
		return createZeroButton();
	}

	private static JButton createZeroButton()
	{
		JButton button = new JButton();
		Dimension zero = new Dimension(0, 0);
		button.setPreferredSize(zero);
		button.setMinimumSize(zero);
		button.setMaximumSize(zero);
		return button;
	}

	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
	{
		Color old = g.getColor();
		g.setColor(mouseOver || mousePressed ? scrollBarRolloverColor : bgColor);
		g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
		g.setColor(old);
	}

	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
	{
		if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
			return;
		Color old = g.getColor();
		g.setColor(thumbPressed ? scrollBarThumbPressedColor : (mouseOver ? scrollBarThumbRolloverColor : scrollBarThumbColor));
		g.fillRect(thumbBounds.x + 2, thumbBounds.y + 2, thumbBounds.width - 4, thumbBounds.height - 4);
		g.setColor(old);
	}

	/**
	 * Track listener that records hover and press state on the scroll bar UI so it can paint them.
	 */
	public static final class ScrollBarTrackListener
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
}
