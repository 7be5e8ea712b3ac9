package com.ixdaria.afc.uicomponent;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.event.EventListenerList;

/**
 * Button that shows only an icon, one for each state (default, disabled, pressed, rollover). Its
 * action events are passed on to the listeners added here, with this button as their source.
 */
public class JIxdariaIconButton extends JButton implements Theme
{
	protected int iconWidth = 32;
	protected int iconHeight = 32;
	private final EventListenerList buttonListeners = new EventListenerList();

	public JIxdariaIconButton()
	{
		super();
		setBorder(null);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setRolloverEnabled(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		super.addActionListener(new IconButtonListener(this));
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent me)
			{
				if (isEnabled())
					onClick(me);
			}
		});
	}

	public void setButtonIcon(Icon icon)
	{
		setDefaultStateIcon(icon);
	}

	public void setDefaultStateIcon(Icon icon)
	{
		setIcon(icon);
	}

	public void setDisabledStateIcon(Icon icon)
	{
		setDisabledIcon(icon);
	}

	public void setPressedStateIcon(Icon icon)
	{
		setPressedIcon(icon);
	}

	public void setRolloverStateIcon(Icon icon)
	{
		setRolloverIcon(icon);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(iconWidth, iconHeight);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	public void addActionListener(ActionListener l)
	{
		buttonListeners.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l)
	{
		buttonListeners.remove(ActionListener.class, l);
	}

	protected void handleAction(ActionEvent event)
	{
		ActionEvent e = new ActionEvent(this, event.getID(), event.getActionCommand(), event.getWhen(), event.getModifiers());
		for (ActionListener l : buttonListeners.getListeners(ActionListener.class))
			l.actionPerformed(e);
		onActionPerformed(event);
	}

	/**
	 * Subclasses take the action under onActionPerformed or onButtonClicked, and a mouse click
	 * under onClick.
	 */
	protected void onActionPerformed(ActionEvent event)
	{
		onButtonClicked(event);
	}

	protected void onButtonClicked(ActionEvent event)
	{
	}

	protected void onClick(MouseEvent me)
	{
	}
}
