/*
 * Swing panel that asks the user for the license activation file. jbInit lays out a 500-pixel-wide
 * message paragraph above a file-path field, then creates the base confirm panel with this panel
 * as its content. updateMessage rebuilds the localized text from the license name, project name
 * and stored file path. updateFilePath refreshes that text, then blocks in the base panel's
 * showMaskAndWait. The dialog result and cancellation both come from the base panel.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JLicenseActivationFilePathItem;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.util.FileUtil;
import com.alrero.backup.LicenseMessages;
import com.alrero.backup.YesNoAnswer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JRequestLicenseActivationFilePanel extends JPanel
{
	private ErrorReporter parent;
	private JRequestLicenseActivationFilePanel$JRequestLicenseActivationFileBasePanel basePanel;
	private String licenseName;
	private String filePath = "";

	private JLicenseActivationFilePathItem filePathItem;
	private JIxdariaTextParagraph messageParagraph;
	private JPanel jWidth500ContentPanel;

	public JRequestLicenseActivationFilePanel(ErrorReporter parent, String licenseName)
	{
		this.licenseName = licenseName;
		this.parent = parent;
		// Exceptions from jbInit are only printed, so a failed build can leave basePanel null.
		// updateFilePath and cancelProcess check for that.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception
	{
		jWidth500ContentPanel = new JPanel()
		{
			// Forces a preferred width of 500 while keeping the computed height, so the paragraph
			// wraps at that width.
			public Dimension getPreferredSize()
			{
				Dimension dim = super.getPreferredSize();
				dim.width = 500;
				return dim;
			}
		};
		messageParagraph = new JIxdariaTextParagraph();
		filePathItem = new JLicenseActivationFilePathItem();

		// this
		setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
		setOpaque(false);
		// A GridBagLayout with default constraints centres the single content panel.
		setLayout(new GridBagLayout());

		// jWidth500ContentPanel
		jWidth500ContentPanel.setOpaque(false);
		// A 3-pixel vertical gap separates the paragraph from the path field.
		jWidth500ContentPanel.setLayout(new BorderLayout(0, 3));
		messageParagraph.setText("Contact us via sales@vendor.example to purchase ExampleSoft software and attach the \"request.olr\" file in the email. After the transaction completed, we will send you a license activation file named \"activation.olr\" via email.\n\nPlease select the path of the license activation file \"activation.olr\"");
		jWidth500ContentPanel.add(messageParagraph, BorderLayout.CENTER);

		filePathItem.setMode(0);
		jWidth500ContentPanel.add(filePathItem, BorderLayout.SOUTH);

		add(jWidth500ContentPanel, new GridBagConstraints());

		messageParagraph.setForeground(Color.WHITE);

		// Setting this panel as content lets the base panel's OK handler recognise it and validate
		// its file path.
		basePanel = new JRequestLicenseActivationFilePanel$JRequestLicenseActivationFileBasePanel(JRequestLicenseActivationFilePanel.this, parent);
		basePanel.setContentPanel(JRequestLicenseActivationFilePanel.this);

		// Replaces the paragraph text set above with localized messages.
		updateMessage();
	}

	private void updateMessage()
	{
		// The stored filePath, not the path typed in the field, is passed through
		// FileUtil.getFileName with the license path separator for this message.
		String msg1 = UIResources.resources.getMessage("CONTACT_US_TO_PURCHASE_SOFTWARE_MSG", licenseName, ProjectHolder.getProjectName(), FileUtil.getFileName(filePath, LicenseMessages.pathSeparator));

		String msg2 = UIResources.resources.getMessage("AFTER_TRANSACTION_COMPLETED_SAVE_FILE_MSG", LicenseMessages.productName);

		String msg3 = UIResources.resources.getMessage("PLEASE_SELECT_LICENSE_ACTIVATION_FILE_PATH_MSG", LicenseMessages.productName);

		// The first message is separated from the other two by a blank line, and the last two are
		// joined by a space.
		messageParagraph.setText(msg1 + "\n\n" + msg2 + " " + msg3);
		filePathItem.updateLocale();
	}

	public final void clearFilePath()
	{
		filePathItem.setPath("");
	}

	/**
	 * Reads the path field, which is separate from the filePath field shown in the message.
	 */
	public final String getFilePath()
	{
		return filePathItem.getPath();
	}

	public final YesNoAnswer getDialogResult()
	{
		return basePanel.getUserOption();
	}

	/**
	 * Stores the path and refreshes the text before blocking, so the new text is set when the mask
	 * appears. The caller stays blocked until the base panel's wait ends.
	 */
	public final void updateFilePath(String filePath, boolean isProcessingWhenShow)
	{
		this.filePath = filePath;
		updateMessage();

		if (basePanel != null)
			basePanel.showMaskAndWait(isProcessingWhenShow);
	}

	public final void cancelProcess()
	{
		if (basePanel != null)
			basePanel.cancelProcessing();
	}
}
