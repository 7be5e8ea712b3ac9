package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.alrero.backup.MessageListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Message box in the section colour, shown centred on a dark mask over the whole window. OK is
 * the yes answer and cancel the no answer; with wait set, showMessage blocks the calling thread
 * (never the event thread) until the box is closed.
 */
public class JMessagePanel extends JBasicBasePanel implements MessageListener
{
	protected JIxdariaBorderButton yesButton = okButton;
	protected JIxdariaBorderButton noButton = cancelButton;

	protected JPanel jContentPanel;
	protected JPanel jMsgPanel;
	protected JIxdariaTextLabel messageHeaderLabel;
	protected JIxdariaTextParagraph messageLabel;
	protected JMaskPanel jMaskPanel;

	private boolean showing = false;
	protected int messageType = 1;

	/**
	 * The window's level (added to its offset layer, 310) that puts the mask in front of the
	 * wizards (300), their popups, help (400) and the wait mask (500), so that a message raised
	 * by any of them shows above it.
	 */
	private static final int MESSAGE_LEVEL = 200;

	public JMessagePanel(ComponentController controller)
	{
		super(controller);
		try
		{
			messageHeaderLabel = new JIxdariaTextLabel();
			messageHeaderLabel.setFont(subTitleFont);
			messageHeaderLabel.setForegroundColor(messageTextColor);
			messageHeaderLabel.setVisible(false);

			messageLabel = new JIxdariaTextParagraph();
			messageLabel.setFont(messageTextFont);
			messageLabel.setForegroundColor(messageTextColor);

			jMsgPanel = new JPanel(new BorderLayout(0, 15));
			jMsgPanel.setOpaque(false);
			jMsgPanel.add(messageHeaderLabel, BorderLayout.NORTH);
			jMsgPanel.add(messageLabel, BorderLayout.CENTER);

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			jContentPanel = new JPanel(new GridBagLayout());
			jContentPanel.setOpaque(false);
			jContentPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 10, 30));
			jContentPanel.add(jMsgPanel, constraints);
			add(jContentPanel, BorderLayout.CENTER);

			// only OK is shown until a subclass adds the cancel button back
			jNavigationButtonPanel.remove(cancelButton);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		jMaskPanel = createMaskPanel();
		applyColor(getSectionColor());
	}

	protected JMaskPanel createMaskPanel()
	{
		return new JMaskPanel(this);
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		d.width = 600;
		return d;
	}

	/**
	 * Places a panel of input fields under the message text.
	 */
	protected synchronized void addContentPanel(JPanel contentPanel)
	{
		jMsgPanel.add(contentPanel, BorderLayout.SOUTH);
		jMsgPanel.revalidate();
	}

	public void setBorderColor(Color color)
	{
		setBorder(BorderFactory.createLineBorder(color, 2));
	}

	public void setMessageHeader(String header)
	{
		messageHeaderLabel.setText(header);
		messageHeaderLabel.setVisible(header != null && !"".equals(header));
	}

	/**
	 * The box, its navigation strip and the buttons all take the given colour.
	 */
	public void applyColor(Color color)
	{
		if (color == null)
			return;
		setBackground(color);
		super.setSectionColor(color);
	}

	public void setSectionColor(Color color)
	{
		applyColor(color);
	}

	protected void onOk()
	{
		onYes();
	}

	protected void onCancel()
	{
		onNo();
	}

	protected void onYes()
	{
		super.onOk();
	}

	protected void onNo()
	{
		super.onCancel();
	}

	/**
	 * The JOptionPane type of the message shown; the box keeps its own colour whatever the type.
	 */
	public void setMessageType(int type)
	{
		messageType = type;
	}

	/**
	 * type is the JOptionPane message type; the box keeps its own colour whatever the type.
	 */
	public void onMessage(int type, String message, boolean wait)
	{
		showMessage(type, message, wait);
	}

	public void showMessage(int type, String message, boolean wait)
	{
		setMessageType(type);
		messageLabel.setText(message == null ? "" : message);
		synchronized (this)
		{
			showing = true;
		}
		if (listener != null)
		{
			listener.addComponentAt(jMaskPanel, MESSAGE_LEVEL);
		}
		if (wait && listener != null && !SwingUtilities.isEventDispatchThread())
		{
			synchronized (this)
			{
				while (showing)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
	}

	/**
	 * Closing takes the mask (with this box) off the window and wakes a caller waiting in
	 * showMessage.
	 */
	protected void notifyListener()
	{
		if (listener != null)
		{
			listener.addComponent(jMaskPanel);
		}
		synchronized (this)
		{
			showing = false;
			notifyAll();
		}
	}

	/**
	 * Covers the whole window with the theme's mask colour and holds the message box in its middle;
	 * it takes the mouse so that nothing under it can be clicked.
	 */
	public static class JMaskPanel extends JPanel
	{
		public JMaskPanel(JMessagePanel panel)
		{
			super(new GridBagLayout());
			setOpaque(false);
			add(panel, new GridBagConstraints());
			addMouseListener(new MouseAdapter()
			{
			});
		}

		protected void paintComponent(Graphics g)
		{
			Color old = g.getColor();
			g.setColor(maskColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(old);
			super.paintComponent(g);
		}
	}
}
