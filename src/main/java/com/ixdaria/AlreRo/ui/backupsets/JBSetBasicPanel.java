package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.obc.core.profile.BackupSet;

import javax.swing.JPanel;

public abstract class JBSetBasicPanel extends JPanel implements UIConstants
{
	protected BackupSet backupSet = null;

	/**
	 * A null profile clears the reference without reloading, so the panel keeps whatever it was
	 * last showing.
	 */
	protected void setBackupSet(BackupSet profile)
	{
		// clear when null detected
		if(profile == null)
		{
			this.backupSet = profile;
			return;
		}

		// do not reload if the settings not changed
		if(this.backupSet != null && this.backupSet.equals(profile))
		{
			return;
		}
		this.backupSet = profile;
		reloadSettings();
	}

	public boolean save()
	{
		return true;
	}

	/**
	 * Also pushes the state into child controls, which JPanel.setEnabled alone does not.
	 */
	public void setEnabled(boolean isEnabled)
	{
		super.setEnabled(isEnabled);
		setControlsEnabled(isEnabled);
	}

	/**
	 * <P>Propagate enable/disable control state into all sub-level components.</p>
	 * 
	 * @param isEnabled Control state
	 * @see JPanel#setEnabled(boolean)
	 */
	/**
	 * Lays the panel out for a wizard page; panels that are shown that way replace it.
	 */
	protected void buildLayout()
	{
	}

	protected abstract void setControlsEnabled(boolean isEnabled);

	protected abstract void reloadSettings();
}
