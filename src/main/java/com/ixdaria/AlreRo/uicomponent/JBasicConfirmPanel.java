/*
 * Turns the message panel into a yes/no prompt by relabelling OK and Cancel as Yes and No. Each
 * click records the answer before the usual notification runs. The answer starts as UNKNOWN, and
 * every showMessage call resets it, so getUserOption reflects only the latest prompt.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.alrero.backup.YesNoAnswer;
import com.alrero.backup.YesNoPrompt;

public class JBasicConfirmPanel extends JMessagePanel implements YesNoPrompt
{
	protected YesNoAnswer userOption = YesNoAnswer.UNKNOWN;

	public JBasicConfirmPanel(ComponentController cl)
	{
		super(cl);
		try
		{
			okButton.setButtonText(UIResources.resources.getMessage("YES"));

			cancelButton.setButtonText(UIResources.resources.getMessage("NO"));
			jNavigationButtonPanel.add(cancelButton);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onCancel()
	{
		// Sets the answer before the superclass hook runs, so anything it notifies can already
		// read it.
		userOption = YesNoAnswer.NO;
		super.onCancel();
	}

	protected void onOk()
	{
		userOption = YesNoAnswer.YES;
		super.onOk();
	}

	final public YesNoAnswer getUserOption()
	{
		return(userOption);
	}

	final public boolean isYes()
	{
		if(YesNoAnswer.YES == userOption)
		{
			return(true);
		}
		return(false);
	}

	@Override
	public void showMessage(int type, String message, boolean wait)
	{
		// Clears any earlier answer before a new prompt is shown.
		userOption = YesNoAnswer.UNKNOWN;
		super.showMessage(type, message, wait);
	}

}
