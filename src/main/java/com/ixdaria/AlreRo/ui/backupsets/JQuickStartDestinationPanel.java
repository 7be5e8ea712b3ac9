/*
 * Shows a titled "backup to where" section whose centre holds one quick-start destination item
 * panel, which is rebuilt on every reloadSettings call. Each reload puts a fresh PooledDestination
 * into the backup set's destination settings. The listener on the shared EventMulticaster then
 * replaces the pool's contents with whatever AbstractDestination the item panel reports. save
 * hands off to the item panel, so reloadSettings must have run with a non-null backupSet first, or
 * save throws.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.ListenerAdapter;
import com.alrero.backup.ValueChangedEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import lombok.SneakyThrows;

public class JQuickStartDestinationPanel extends JBSetBasicPanel implements UIConstants
{
	private ComponentController componentController = null;

	private Color sectionColor = null;

	private QuickStartCallback quickStartCallback = null;

	private PooledDestination pooledDestination = null;

	/**
	 * Passed into every item panel, so value changes it fires reach the listener registered in the
	 * constructor.
	 */
	private EventMulticaster eventMulticaster = new EventMulticaster();

	private JQuickStartDestinationPanel$JQuickStartDestinationItemPanel destinationItemPanel = null;

	public JQuickStartDestinationPanel(ComponentController componentController, Color sectionColor, QuickStartCallback quickStartCallback)
	{
		this.componentController = componentController;
		this.sectionColor = sectionColor;
		this.quickStartCallback = quickStartCallback;
		try
		{
			// jbInit creates titleLabel, so it must run before the setText call below.
			jbInit();
			this.titleLabel.setText(UIResources.resources.getMessage("BACKUP_TO_WHERE"));
			eventMulticaster.addListener(new ListenerAdapter()
			{
				public final void onValueChanged(ValueChangedEvent callbackEvent)
				{
					Object obj;
					// Events whose value is not an AbstractDestination are ignored.
					if ((obj = callbackEvent.getValue()) instanceof AbstractDestination)
					{
						setDestination((AbstractDestination) obj);
					}
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// The pooled destination holds only the most recently chosen destination
	protected final void setDestination(AbstractDestination destination)
	{
		// Before the first reloadSettings the pool is null, so any destination reported then is
		// dropped; a null destination leaves the pool unchanged.
		if (pooledDestination != null && destination != null)
		{
			pooledDestination.getDestinations().clear();
			pooledDestination.addDestination(destination);
		}
	}

	/**
	 * Lets the checked Exception thrown in the catch block escape without a throws clause.
	 */
	@SneakyThrows
	public final boolean save()
	{
		if (backupSet == null)
		{
			throw new RuntimeException("[JQuickStartDestinationPanel.saveToBackupSet] Backup Set cannot be NULL.");
		}

		if (destinationItemPanel == null)
		{
			throw new RuntimeException("[JQuickStartDestinationPanel.saveToBackupSet] JQuickStartDestinationItemPanel is not available.");
		}

		try
		{
			return destinationItemPanel.saveDestination();
		}
		catch (Throwable t)
		{
			// Any Throwable is rethrown as a plain Exception that carries only the original
			// message.
			throw new Exception(t.getMessage());
		}
	}

	@Override
	protected final void setControlsEnabled(boolean isEnable)
	{
	}

	@Override
	protected final void reloadSettings()
	{
		if (backupSet == null)
		{
			throw new RuntimeException("[JQuickStartDestinationPanel.showSetting] Backup Set cannot be NULL.");
		}

		// Drops the previous item panel so the centre never holds more than one.
		jDestinationSettingPanel.removeAll();
		DestinationSettings destinationSettings = backupSet.getDestinationSettings();
		ArrayList<AbstractDestination> childDetinations = new ArrayList<AbstractDestination>();
		if (destinationSettings != null && pooledDestination != null)
		{
			// Removing the old pool first keeps it out of the list handed to generateUniqueName
			// below.
			destinationSettings.getDestinations().remove(pooledDestination);
		}
		ArrayList<AbstractDestination> destinations = destinationSettings == null ? null : destinationSettings.getDestinations();
		// The id is the current time in milliseconds as text, and the child list starts empty
		// until setDestination fills it.
		pooledDestination = new PooledDestination(Long.toString(System.currentTimeMillis()),
													  JQuickStartDestinationPanel$JQuickStartDestinationItemPanel.generateUniqueName(destinations, CloudType.Pooled.name()),
													  childDetinations, -1l);
		if (destinationSettings == null)
		{
			destinationSettings = new DestinationSettings();
			// Created only when the set has none, so such a set ends up with settings holding just
			// the pool.
			backupSet.setDestinationSettings(destinationSettings);
		}

		// Each reload replaces the pooled destination it added before in the set's settings.
		destinationSettings.addDestination(pooledDestination);

		// The item panel gets a clone of the backup set, and its destination choices come back
		// through the shared multicaster to setDestination.
		destinationItemPanel = new JQuickStartDestinationPanel$JQuickStartDestinationItemPanel(this, componentController, sectionColor, eventMulticaster, backupSet.clone(), quickStartCallback);

		jDestinationSettingPanel.add(destinationItemPanel,BorderLayout.CENTER);
	}

	private JPanel jDestinationPanel = null;

	private JSectionTitleLabel titleLabel = null;

	private JPanel jDestinationSettingPanel = null;

	private void jbInit()
	{
		jDestinationPanel = new JPanel();
		titleLabel = new JSectionTitleLabel();
		jDestinationSettingPanel = new JPanel();

		this.setOpaque(false);
		this.setLayout(new BorderLayout());

		jDestinationPanel.setOpaque(false);
		jDestinationPanel.setLayout(new BorderLayout());

		// The 43-pixel bottom gap separates the title from the settings below it.
		titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 43, 0));
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Replaced by the localized message right after jbInit in the constructor.
		titleLabel.setText("Backup to Where");
		titleLabel.setForegroundColor(sectionColor);
		jDestinationPanel.add(titleLabel, BorderLayout.NORTH);

		jDestinationSettingPanel.setOpaque(false);
		jDestinationSettingPanel.setLayout(new BorderLayout());
		jDestinationPanel.add(jDestinationSettingPanel,BorderLayout.CENTER);

		this.add(jDestinationPanel,BorderLayout.CENTER);
	}

}
