/*
 * A panel that asks for an authorization code, with an instruction paragraph above a text field,
 * inside a confirm panel that the constructor builds. A caller shows it through waitForInput,
 * which adds the confirm panel's mask and then blocks the calling thread on that panel's monitor.
 * The caller then reads the trimmed code with getCode and the user's choice with getAuthInfo. OK
 * is refused while the code is blank.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.alrero.backup.YesNoAnswer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JRequestDropboxAuthorizationCodePanel
extends JPanel
{
	/**
	 * Created at the end of the constructor; it stays null if construction threw earlier, which is
	 * why confirm and waitForInput check it.
	 */
	protected JRequestDropboxAuthorizationCodeBasePanel basePanel;
	
    /**
     * The preferred width is fixed at 500 while the height comes from the layout, so the paragraph
     * wraps to that width.
     */
    private JPanel jWidth500ContentPanel = new JPanel()
    {
		public Dimension getPreferredSize()
		{
			Dimension dim =  super.getPreferredSize();
			dim.width = 500;
			return dim;
		}
    };
    protected JIxdariaTextParagraph paragraph = new JIxdariaTextParagraph();
    private JIxdariaTextField codeField = new JIxdariaTextField(true);
	
	public JRequestDropboxAuthorizationCodePanel(ComponentController listener, Color sectionColor)
	{
		try
		{
			this.setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
			this.setOpaque(false);
			this.setLayout(new GridBagLayout());

			jWidth500ContentPanel.setOpaque(false);
			jWidth500ContentPanel.setLayout(new BorderLayout(0,3));
			// This text is replaced by the localized message when updateMessage runs at the end of
			// the constructor.
			paragraph.setText("In the browser, log in (if necessary), and click the \"Allow\" button to authorize this app. You will then be presented with an authorization code. Please copy the authorization code and paste it here to continue.");
			jWidth500ContentPanel.add(paragraph, BorderLayout.CENTER);
			jWidth500ContentPanel.add(codeField, BorderLayout.AFTER_LAST_LINE);

			// Default GridBagConstraints center the single content panel in this panel.
			this.add(jWidth500ContentPanel, new GridBagConstraints());

			paragraph.setForeground(Color.WHITE);

			this.basePanel = new JRequestDropboxAuthorizationCodeBasePanel(listener, sectionColor);
			// The confirm panel hosts this panel as its content; onOk reads the code back through
			// getContentPanel.
			this.basePanel.setContentPanel(this);
			
			updateMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void updateMessage()
	{
		paragraph.setText(UIResources.resources.getMessage("DROPBOX_REQ_AUTH_CODE_MSG"));
		// the text wraps at the width of its content panel
		paragraph.setPreferredWidth(500);
	}
	
	public final void clearCode()
	{
		codeField.setText("");
	}

	public String getCode()
	{
		// The text is trimmed, so input such as "  abc " returns "abc", and spaces alone return
		// the empty string, which onOk treats as blank.
		String code = codeField.getText();

		if (code != null)
		{
			code = code.trim();
		}

		return code;
	}

	public final void setCode(String code)
	{
		this.codeField.setText(code);
	}

	public final YesNoAnswer getAuthInfo()
	{
		// Reflects the user's choice on the confirm panel.
		return this.basePanel.getUserOption();
	}
	
	public final void confirm()
	{
		// Runs the same blank check as pressing OK.
		if (this.basePanel != null)
		{
			this.basePanel.onOk();
		}
	}
	
	/**
	 * Show an error message in the backup sets section color.
	 */
	protected void showError(ComponentController listener, int errorType, String errorMessage)
	{
		// The errorType argument is not passed on; 0 and the fixed backup sets color are used
		// instead.
		JMainPanel.showColoredMessageWait
		(
			listener,
			UIConstants.BACKUP_SETS_SECTION_COLOR,
			0,
			errorMessage,
			false
		);
	}

	public final void waitForInput()
	{
		if (this.basePanel != null)
		{
			this.basePanel.waitForUpdate();
		}
	}
	
	/**
	 * Confirmation panel hosting the authorization code input; it refuses to confirm while the code is blank.
	 */
	public class JRequestDropboxAuthorizationCodeBasePanel
	extends JBasicConfirmPanel
	{
		private final JRequestDropboxAuthorizationCodePanel parentPanel;

		public JRequestDropboxAuthorizationCodeBasePanel(ComponentController listener, Color sectionColor)
		{
			super(listener);
			this.parentPanel = JRequestDropboxAuthorizationCodePanel.this;
			
			this.setSectionColor(sectionColor);

			try
			{
				okButton.setButtonText(UIResources.resources.getMessage("OK"));
				cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		protected final void onOk()
		{
			// The blank check only applies when the content is this code panel. The buttons are
			// disabled during the check, and the finally block enables them again even on the
			// early return. A blank code shows an error and skips super.onOk.
			JPanel comp = this.getContentPanel();
			if (comp instanceof JRequestDropboxAuthorizationCodePanel)
			{
				this.setButtonsEnabled(false);
				try
				{
					String code = ((JRequestDropboxAuthorizationCodePanel) comp).getCode();
					if (code == null || "".equals(code))
					{
						this.parentPanel.showError(listener, 0, UIResources.resources.getMessage("DROPBOX_AUTH_CODE_CANNOT_BE_LEFT_BLANK"));
						return;
					}
				}
				finally
				{
					setButtonsEnabled(true);
				}
			}
			
			// an authorization code was entered
			super.onOk();
		}

		/**
		 * Wait the update of inner text field of this panel
		 */
		public final void waitForUpdate()
		{
			// Without a listener the method returns at once and does not block.
			if (this.listener == null)
			{
				return;
			}

			// The mask is added at index 1 later on the event dispatch thread, while the caller
			// goes on to wait. Calling this method on that thread would block the queued runnable
			// as well.
			SwingUtilities.invokeLater
			(
				new Runnable()
				{
					public final void run()
					{
						listener.addComponentAt(jMaskPanel, 1);
						jMaskPanel.revalidate();
					}
				}
			);

			try
			{
				// Blocks until another thread notifies this panel's monitor; an interrupt ends the
				// wait silently.
				synchronized(this)
				{
					wait();
				}
			}
			catch(InterruptedException e)
			{
				
			}
		}
		
		public final void removeCancelButton()
		{
			jNavigationButtonPanel.remove(cancelButton);
		}
		
		private void setButtonsEnabled(boolean enable)
		{
			this.okButton.setEnabled(enable);
			this.cancelButton.setEnabled(enable);
		}
		
		/**
		 * Show input panel
		 * 
		 * @param jPanel
		 */
		@Override
		protected final synchronized void setContentPanel(JPanel jPanel)
		{
			super.setContentPanel(jPanel);
		}
	}
}
