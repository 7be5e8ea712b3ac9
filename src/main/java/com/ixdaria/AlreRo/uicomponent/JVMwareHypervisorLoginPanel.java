/*
 * Message panel that asks for a username and password and returns them through the ConsoleInput
 * calls. readInput resets the result, shows the message, and returns whatever onOk or onCancel
 * stored by the time showMessage returns. onOk copies the trimmed field texts into username and
 * password, which getFirstValue and getSecondValue then return. Before any OK, both values are
 * null.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.ConsoleInput;
import com.alrero.backup.InputResult;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JVMwareHypervisorLoginPanel extends JMessagePanel implements ConsoleInput
{
	/**
	 * Stays UNKNOWN until onOk or onCancel runs; readInput resets it on each call.
	 */
	protected InputResult userOption = InputResult.UNKNOWN;

	private String username;
	private String password;

	protected JPanel jUserInputPanel;
    protected JPanel jAccountPanel;
    protected JPanel jPasswordPanel;
    private JIxdariaTextLabel usernameLabel;
    protected JIxdariaTextField usernameField;
    private JIxdariaTextLabel passwordLabel;
    protected JIxdariaPasswordField passwordField;

	public JVMwareHypervisorLoginPanel(ComponentController frame, Color sectionColor)
	{
		super(frame);

		try
		{

			usernameLabel = new JIxdariaTextLabel();
			// This literal is replaced by the resource text when updateLabels runs below.
			usernameLabel.setText("Username");

			usernameField = new JIxdariaTextField(true);

			jAccountPanel = new JPanel();
	        jAccountPanel.setLayout(new BorderLayout(0, 4));
	        jAccountPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 20));
	        jAccountPanel.setOpaque(false);

	        jAccountPanel.add(usernameLabel, BorderLayout.NORTH);
	        jAccountPanel.add(usernameField, BorderLayout.CENTER);

	        passwordLabel = new JIxdariaTextLabel();
			passwordLabel.setText("Password");

			passwordField = new JIxdariaPasswordField(true);

			jPasswordPanel = new JPanel();
			jPasswordPanel.setLayout(new BorderLayout(0, 4));
			jPasswordPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 20));
			jPasswordPanel.setOpaque(false);

		    jPasswordPanel.add(passwordLabel, BorderLayout.NORTH);
		    jPasswordPanel.add(passwordField, BorderLayout.CENTER);

			jUserInputPanel = new JPanel();
	        jUserInputPanel.setLayout(new BorderLayout(0, 4));
	        jUserInputPanel.setOpaque(false);

			jUserInputPanel.add(jAccountPanel, BorderLayout.NORTH);
	        jUserInputPanel.add(jPasswordPanel, BorderLayout.CENTER);

			// The username and password rows sit below the message inside the message panel.
			jMsgPanel.add(jUserInputPanel, BorderLayout.SOUTH);

			jNavigationButtonPanel.add(cancelButton);
			// Runs only after both labels exist, since it sets their text.
			updateLabels();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// This call is outside the try, so the section color is applied even if building the
		// fields failed.
		setSectionColor(sectionColor);
	}

	public void updateLabels(){
		okButton.setButtonText(UIResources.resources.getMessage("OK"));
		cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));

		usernameLabel.setText(UIResources.resources.getMessage("USERNAME"));
		passwordLabel.setText(UIResources.resources.getMessage("PASSWORD"));
	}

	public final InputResult readInput(String title, String msg, String type, String defaultInput, String defaultOption)
	{
		userOption = InputResult.UNKNOWN;
		super.showMessage(1, msg, true);
		return userOption;
	}

	public final String getFirstValue()
	{
		return username;
	}

	public final String getSecondValue()
	{
		return password;
	}

	protected final void onCancel()
	{
		userOption = InputResult.CANCEL;
		super.onCancel();
	}

	protected void onOk()
	{
		userOption = InputResult.OK;
		// Both values are trimmed, so leading and trailing spaces in a password are dropped; for
		// example, " pw " is stored as "pw".
		username = usernameField.getText().trim();
		password = passwordField.getText().trim();
		// The fields are read before delegating, so the values are already set when super.onOk
		// runs.
		super.onOk();
	}
}
