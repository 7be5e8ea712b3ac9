/*
 * Shows a filter as a list entry with a fixed icon and the filter's name as title. The subtitle is
 * the filter's top directory, read on each call; an empty one is shown as the localized all-drives
 * message.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.obx.cxp.cloud.Filter;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class FilterListItem extends ListItem
{
	private final static Icon item_filterIcon = new ImageIcon(FilterListItem.class.getResource("/images/item_filter_32.png"));

	public FilterListItem(Filter filter)
	{
		super(filter.getName(), filter.getTopDir(), filter);
		setIcon(item_filterIcon);
	}

	public final Filter getFilter()
	{
		return (Filter)item;
	}

	public final String getTitle()
	{
		return getFilter().getName();
	}

	public final String getSubtitle()
	{
		Filter filter = getFilter();
		String path = filter == null ? "" : filter.getTopDir();
		return "".equals(path) ? UIResources.resources.getMessage("ALL_HARD_DISK_DRIVES") : path;
	}
}
