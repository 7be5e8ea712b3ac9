package com.ixdaria.afc.uicomponent;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

/**
 * Clickable themed control: its component comes from createLabel, and a click is passed on to the
 * action listeners.
 */
public abstract class JIxdariaBasicButton extends JIxdariaBasicComponent
{
	private final EventListenerList actionListeners = new EventListenerList();
	private String actionCommand = null;

	public JIxdariaBasicButton()
	{
		super();
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	protected JComponent createComponent()
	{
		return createLabel();
	}

	protected abstract JComponent createLabel();

	public void addActionListener(ActionListener l)
	{
		actionListeners.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l)
	{
		actionListeners.remove(ActionListener.class, l);
	}

	public void setActionCommand(String command)
	{
		actionCommand = command;
	}

	public String getActionCommand()
	{
		return actionCommand;
	}

	protected void onMouseClick(MouseEvent me)
	{
		super.onMouseClick(me);
		fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
	}

	protected void fireActionPerformed(ActionEvent e)
	{
		for (ActionListener l : actionListeners.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}
}
