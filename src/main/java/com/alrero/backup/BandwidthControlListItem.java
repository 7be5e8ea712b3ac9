/*
 * Shows a bandwidth control as a list entry with a fixed icon and an empty subtitle; the title is
 * read from the control's name on each call, so a rename shows without rebuilding the entry.
 */
package com.alrero.backup;

import com.ixdaria.obx.cxp.cloud.BandwidthControl;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BandwidthControlListItem extends ListItem
{
	private final static Icon item_bandwidthControlIcon = new ImageIcon(BandwidthControlListItem.class.getResource("/images/item_bandwidthControl_32.png"));
	
	public BandwidthControlListItem(BandwidthControl bandwidthControl)
	{
		super(bandwidthControl.getName(), "", bandwidthControl);
		setIcon(item_bandwidthControlIcon);
	}
	
	public final BandwidthControl getBandwidthControl()
	{
		return (BandwidthControl)item;
	}
	
	public final String getTitle()
	{
		return getBandwidthControl().getName();
	}
}
