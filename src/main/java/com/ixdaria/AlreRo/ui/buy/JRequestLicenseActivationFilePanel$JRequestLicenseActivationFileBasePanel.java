/*
 * Confirm panel that hosts the activation-file panel. OK checks that a file path was entered, and
 * Cancel asks for confirmation through a lazily created cancel panel. showMaskAndWait shows a mask
 * and blocks the calling thread on this instance's monitor, which setContentPanel also locks.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JRequestLicenseActivationFilePanel$JRequestLicenseActivationFileBasePanel extends JBasicConfirmPanel
{
	private final JRequestLicenseActivationFilePanel ownerPanel;
	private ErrorReporter errorReporter;
	private JRequestLicenseActivationFilePanel$ConfirmCancelProcessPanel cancelPanel;

	public JRequestLicenseActivationFilePanel$JRequestLicenseActivationFileBasePanel(final JRequestLicenseActivationFilePanel panel, ErrorReporter parent)
	{
		super(parent.getFrame());

		this.ownerPanel = panel;
		this.errorReporter = parent;

		try
		{
			setSectionColor(BUY_SECTION_COLOR);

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
		JPanel contentPanel = getContentPanel();
		// Validation applies only when the content is the file panel; any other content goes
		// straight to the superclass OK.
		if (contentPanel instanceof JRequestLicenseActivationFilePanel)
		{
			JRequestLicenseActivationFilePanel quoteReceivePanel = (JRequestLicenseActivationFilePanel) contentPanel;
			setButtonsEnabled(false);
			try
			{
				String filePath = quoteReceivePanel.getFilePath();

				// A null or empty path reports an error and returns without calling super.onOk.
				// The finally block still re-enables the buttons.
				if (filePath == null || "".equals(filePath))
				{
					errorReporter.reportError(0, UIResources.resources.getMessage("LICENSE_ACTIVATION_FILE_PATH_CANNOT_BE_LEFT_BLANK"));
					return;
				}
			}
			finally
			{
				setButtonsEnabled(true);
			}
		}
		super.onOk();
	}

	protected final void onCancel()
	{
		// Cancel does not close this panel itself; closing happens only when the confirm panel's
		// OK reaches cancelProcessing.
		if (cancelPanel == null)
		{
			cancelPanel = new JRequestLicenseActivationFilePanel$ConfirmCancelProcessPanel(ownerPanel, listener);
		}
		cancelPanel.reportError(3, UIResources.resources.getMessage("CONFIRM_CANCEL_IMPORTING_ACTIVATION_FILE_QUESTION"));
	}

	public final void showMaskAndWait(final boolean isProcessingWhenShow)
	{
		// With no listener there is nowhere to add the mask, so the call returns without blocking.
		if (listener == null)
			return;

		// The mask is added later on the event dispatch thread. Calling this method on that thread
		// would block wait() there, so the queued runnable could never run.
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				cancelButton.setVisible(!isProcessingWhenShow);
				listener.addComponentAt(jMaskPanel, 1);
				jMaskPanel.revalidate();
			}
		});

		try
		{
			// The wait lasts until another thread notifies this instance. An interrupt also ends
			// it, and the method then returns normally.
			synchronized(this)
			{
				wait();
			}
		}
		catch (InterruptedException ie)
		{
		}
	}

	public final void cancelProcessing()
	{
		super.onCancel();
	}

	private void setButtonsEnabled(boolean enabled)
	{
		okButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
	}

	protected final synchronized void setContentPanel(JPanel panel)
	{
		super.setContentPanel(panel);
	}
}
