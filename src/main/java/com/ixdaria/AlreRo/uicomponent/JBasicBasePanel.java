/*
 * Provides a white BorderLayout panel with a bottom navigation strip holding OK and Cancel
 * buttons, plus a swappable content panel in the center. Clicks on either button go through the
 * overridable onOk and onCancel hooks and end in notifyListener, which passes this panel to the
 * ComponentController through addComponent. Subclasses override the hooks to record state before
 * calling super. The section color is shared by the strip, both buttons and the colored messages
 * from showMessage. Content swapping and reading are synchronized on the panel.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 *
 * <b>JBasicBasePanel</b> may be used for any awt panel/frame component.
 * <br />
 * This class has the following attributes/function
 * 1. The attributes/functions provided by {@link UIConstants}
 * 2. buttons, ie. okButton, navigation buttons(navigationPanel)
 * <br />
 *
 */
public class JBasicBasePanel extends JPanel implements UIConstants, ErrorReporter
{
	private JPanel contentPanel;

	private Color sectionColor = BACKUP_SETS_SECTION_COLOR;
	
	protected ComponentController listener;

	protected JPanel jNavigationPanel = new JPanel();
	protected JPanel jNavigationButtonPanel = new JPanel();

	/**
	 * The onClick override is final, so subclasses change the button's behaviour by overriding
	 * onOk rather than the button.
	 */
	protected JIxdariaBorderButton okButton = new JIxdariaBorderButton()
	{
		protected final void onClick(MouseEvent e)
		{
			onOk();
		}
	};

	protected JIxdariaBorderButton cancelButton = new JIxdariaBorderButton()
	{
		protected final void onClick(MouseEvent e)
		{
			onCancel();
		}
	};

	public JBasicBasePanel()
	{
		try
		{
			// Any exception during setup is printed and swallowed, and construction continues.
			this.setBackground(Color.WHITE);
			this.setLayout(new BorderLayout());

			this.setOpaque(true);

			// Pads the strip by 20 pixels on every side. The strip's BorderLayout leaves a
			// 20-pixel horizontal gap, and the button row sits at LINE_END.
			jNavigationPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			jNavigationPanel.setLayout(new BorderLayout(20,0));
			jNavigationPanel.setOpaque(true);

			jNavigationButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, -10, 0, -10));
			// Centers the buttons with 10 pixels between them. The row is transparent so the
			// strip's section color shows through.
			jNavigationButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER,10,0));
			jNavigationButtonPanel.setOpaque(false);

			okButton.setButtonText(UIResources.resources.getMessage("OK"));
			jNavigationButtonPanel.add(okButton);

			cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));
			jNavigationButtonPanel.add(cancelButton);

			jNavigationPanel.add(jNavigationButtonPanel, BorderLayout.LINE_END);
			this.add(jNavigationPanel, BorderLayout.PAGE_END);

			this.addMouseListener(new MouseAdapter()
			{
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the UI through the no-argument constructor before storing the controller. Without a
	 * controller, notifyListener does nothing.
	 */
	public JBasicBasePanel(ComponentController cl)
	{
		this();
		listener = cl;
	}

	protected void onCancel()
	{
		dismiss();
	}

	/**
	 * Cancel, dismiss, OK and done all reach notifyListener. Subclasses such as the confirm panel
	 * tell them apart only by overriding the hooks.
	 */
	public void dismiss()
	{
		notifyListener();
	}

	protected void onOk()
	{
		notifyListener();
	}

	final public void done()
	{
		notifyListener();
	}

	/**
	 * With a null listener, every exit path is a no-op.
	 */
	protected void notifyListener()
	{
		if(listener != null)
		{
			listener.addComponent(this);
		}
	}

	final public ComponentController getFrame()
	{
		return(this.listener);
	}

	/**
	 * setVisible calls this before each visibility change.
	 */
	final protected void refreshButtons()
	{
		okButton.refresh();
		cancelButton.refresh();
	}

	final public void setCancelText(String okString)
	{
		cancelButton.setButtonText(okString);
	}

	final protected synchronized JPanel getContentPanel()
	{
		return(contentPanel);
	}

	protected synchronized void setContentPanel(JPanel contentPanel)
	{
		setContent(this, contentPanel);
	}

	/**
	 * Puts contentPanel in the CENTER of containerPanel and tracks it in the contentPanel field. A
	 * null container or null content returns with no change, and passing the current content does
	 * nothing. Otherwise the previous content is removed from containerPanel, so it should be the
	 * container that content was added to. Example: setting A then B removes A and adds B, and
	 * setting B again returns early.
	 */
	final protected synchronized void setContent(JPanel containerPanel, JPanel contentPanel)
	{
		if(containerPanel == null)
		{
			return;
		}
		if(contentPanel == null)
		{
			return;
		}
		if(this.contentPanel != null)
		{
			if(contentPanel == this.contentPanel)
			{
				return;
			}
			containerPanel.remove(this.contentPanel);
		}
		this.contentPanel = contentPanel;
		containerPanel.add(contentPanel, BorderLayout.CENTER);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	final public void setOkText(String okString)
	{
		okButton.setButtonText(okString);
	}

	final public Color getSectionColor()
	{
		return sectionColor;
	}

	public void setSectionColor(Color sectionColor)
	{
		// A null color is ignored, keeping the previous color. Otherwise the strip and both
		// buttons are recolored together.
		if(sectionColor == null)
		{
			return;
		}
		this.sectionColor = sectionColor;
		jNavigationPanel.setBackground(sectionColor);
		okButton.setButtonColor(sectionColor);
		cancelButton.setButtonColor(sectionColor);
	}

	public void setVisible(boolean isVisible)
	{
		// Refreshes the buttons first, so they are current whenever the panel is shown or hidden.
		refreshButtons();
		super.setVisible(isVisible);
	}

	@Override
	public void reportError(int type, String message)
	{
		// Shows the error without waiting, tinted with the section color.
		showMessage(type, message, false);
	}

	public void showMessage(int type, String message, boolean wait)
	{
		// Passes the controller and the current section color along with the message.
		JMainPanel.showColoredMessageWait(listener, sectionColor, type, message, wait);
	}

}
