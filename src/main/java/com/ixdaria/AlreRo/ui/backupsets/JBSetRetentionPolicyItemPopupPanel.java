package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.uicomponent.JWizardPopupBasePanel;

/**
 * Popup around the form of one advanced retention policy: OK saves the form and closes, a failed
 * save shows its message and leaves the popup open.
 */
public class JBSetRetentionPolicyItemPopupPanel extends JWizardPopupBasePanel implements UIConstants
{
	private final JBSetRetentionPolicyItemPanel policyPanel;

	public JBSetRetentionPolicyItemPopupPanel(ComponentController owner, JBSetRetentionPolicyItemPanel policyPanel)
	{
		super(owner);
		this.policyPanel = policyPanel;
		try
		{
			setSectionColor(BACKUP_SETS_SECTION_COLOR);
			deleteLink.setVisible(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		setContentPanel(policyPanel);
	}

	protected void onHelp()
	{
		if (listener != null)
		{
			listener.setStatus("BS_RetentionPolicy.html");
		}
	}

	protected void onOk()
	{
		try
		{
			policyPanel.save();
		}
		catch (Exception e)
		{
			JBackupSetDetailsPanel.showMessage(listener, 0, e.getMessage());
			return;
		}
		super.onOk();
	}
}
