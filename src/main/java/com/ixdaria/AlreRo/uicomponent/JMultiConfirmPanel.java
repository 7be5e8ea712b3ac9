package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.alrero.backup.NamePair;
import com.alrero.backup.TypedConfirmHandler;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Question with one button for each option the running job offers; prompt waits until one is
 * pressed, and getUserOption returns it (the default option if the box was closed otherwise).
 */
public class JMultiConfirmPanel extends JMessagePanel implements TypedConfirmHandler
{
	private NamePair userOption = null;

	public JMultiConfirmPanel(ComponentController controller, Color bgColor)
	{
		super(controller);
		applyColor(bgColor);
	}

	public final NamePair getUserOption()
	{
		return userOption;
	}

	public final void prompt(int questionID, String msg, NamePair[] optionsList, int defaultIndex)
	{
		userOption = optionsList != null && defaultIndex >= 0 && defaultIndex < optionsList.length ? optionsList[defaultIndex] : null;
		jNavigationButtonPanel.removeAll();
		for (int i = 0; optionsList != null && i < optionsList.length; i++)
		{
			final NamePair option = optionsList[i];
			JIxdariaBorderButton button = new JIxdariaBorderButton()
			{
				protected void onClick(MouseEvent e)
				{
					userOption = option;
					dismiss();
				}
			};
			button.setButtonText(option.getName());
			button.setButtonColor(getSectionColor());
			jNavigationButtonPanel.add(button);
		}
		showMessage(questionID, msg, true);
	}
}
