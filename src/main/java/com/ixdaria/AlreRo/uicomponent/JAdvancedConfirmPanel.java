/*
 * A yes/no message panel that records which button was pressed as a ConfirmOption; when the "apply
 * to all" checkbox is ticked, the answer becomes its to-all variant. setUserOption clears the
 * stored answer, joins the message lines and shows them. The onYes/onNo overrides set the answer
 * before handing control to the parent panel, so getUserOption can read it afterwards.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.alrero.backup.ConfirmHandler;
import com.alrero.backup.ConfirmOption;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

public class JAdvancedConfirmPanel extends JMessagePanel implements ConfirmHandler
{
	/**
	 * Holds UNKNOWN until a button is pressed, and setUserOption resets it to UNKNOWN each time.
	 */
	protected ConfirmOption userOption = ConfirmOption.UNKNOWN;
	private JIxdariaCheckBox applyToAllCheckBox;
	protected JPanel jApplyToAllPanel;

	public JAdvancedConfirmPanel(ComponentController controller, Color bgColor)
	{
		super(controller);
		try
		{
			// These literal labels are the fallback: if a resource lookup below throws, the catch
			// leaves them in place.
			yesButton.setButtonText("Yes");
			noButton.setButtonText("No");

			jNavigationButtonPanel.add(noButton);

			// White text while enabled, disabledTextColor otherwise.
			applyToAllCheckBox = new JIxdariaCheckBox()
			{
				public Color getForeground()
				{
					if (isEnabled())
					{
						return Color.WHITE;
					}

					return disabledTextColor;
				}
			};
			applyToAllCheckBox.setText("Apply to all");

			jApplyToAllPanel = new JPanel();
			jApplyToAllPanel.setLayout(new BorderLayout());
			jApplyToAllPanel.setOpaque(false);
			jApplyToAllPanel.add(applyToAllCheckBox, BorderLayout.WEST);

			jNavigationPanel.add(jApplyToAllPanel, BorderLayout.BEFORE_LINE_BEGINS);

			// Initialize language resources
			yesButton.setButtonText(UIResources.resources.getMessage("YES"));
			noButton.setButtonText(UIResources.resources.getMessage("NO"));
			applyToAllCheckBox.setText(UIResources.resources.getMessage("APPLY_TO_ALL"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Runs even when the setup above threw.
		applyColor(bgColor);
	}

	protected final void onNo()
	{
		// The checkbox is read at press time, so ticked plus No gives NO_TO_ALL.
		if (applyToAllCheckBox.isSelected())
		{
			userOption = ConfirmOption.NO_TO_ALL;
		}
		else
		{
			userOption = ConfirmOption.NO;
		}

		super.onNo();
	}

	protected final void onYes()
	{
		if (applyToAllCheckBox.isSelected())
		{
			userOption = ConfirmOption.YES_TO_ALL;
		}
		else
		{
			userOption = ConfirmOption.YES;
		}

		super.onYes();
	}

	public final ConfirmOption getUserOption()
	{
		return userOption;
	}

	public final void setUserOption(int type, String[] messages)
	{
		userOption = ConfirmOption.UNKNOWN;

		String message = null;
		// Joins the lines with newlines, so {"a","b"} becomes "a\nb". An empty array leaves
		// message null.
		for (String string : messages)
		{
			if (message != null)
			{
				message = message + "\n" + string;
			}
			else
			{
				message = string;
			}
		}

		super.showMessage(type, message, true);
	}
}
