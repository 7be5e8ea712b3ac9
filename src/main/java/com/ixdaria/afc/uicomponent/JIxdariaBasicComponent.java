package com.ixdaria.afc.uicomponent;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base of the themed controls: a transparent panel that holds the component made by
 * createComponent and keeps its rollover and pressed state from the mouse.
 */
public abstract class JIxdariaBasicComponent extends JPanel implements Theme
{
	protected JComponent component;
	protected boolean rollover = false;
	protected boolean pressed = false;

	public JIxdariaBasicComponent()
	{
		super(new BorderLayout());
		setOpaque(false);
		component = createComponent();
		if (component != null)
		{
			add(component, BorderLayout.CENTER);
			component.addMouseListener(new BasicComponentMouseListener(this));
		}
	}

	protected abstract JComponent createComponent();

	public JComponent getComponent()
	{
		return component;
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (component != null)
			component.setEnabled(enabled);
		if (!enabled)
		{
			rollover = false;
			pressed = false;
		}
		repaint();
	}

	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		if (component != null)
			component.setToolTipText(text);
	}

	protected void mouseEntered(MouseEvent me)
	{
		rollover = true;
		repaint();
	}

	protected void mouseExited(MouseEvent me)
	{
		rollover = false;
		repaint();
	}

	protected void mousePressed(MouseEvent me)
	{
		pressed = true;
		repaint();
	}

	protected void mouseReleased()
	{
		pressed = false;
		repaint();
	}

	protected void mouseClicked(MouseEvent me)
	{
		onMouseClicked(me);
		// mouse listeners added to the control itself hear the clicks on its component too
		for (java.awt.event.MouseListener l : getMouseListeners())
			l.mouseClicked(me);
	}

	/**
	 * Subclasses take a click under any of onMouseClicked, onMouseClick, onClick, onClicked,
	 * onLinkClicked, onLinkClick or onButtonClicked; each passes it on to the next.
	 */
	protected void onMouseClicked(MouseEvent me)
	{
		onMouseClick(me);
	}

	protected void onMouseClick(MouseEvent me)
	{
		onClick(me);
	}

	protected void onClick(MouseEvent me)
	{
		onClicked(me);
	}

	protected void onClicked(MouseEvent me)
	{
		onLinkClicked(me);
	}

	protected void onLinkClicked(MouseEvent me)
	{
		onLinkClick(me);
	}

	protected void onLinkClick(MouseEvent me)
	{
		onButtonClicked(me);
	}

	protected void onButtonClicked(MouseEvent me)
	{
	}
}
