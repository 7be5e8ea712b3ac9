/*
 * Base renderer for the alternate-location trees. It draws invalid inventory items in gray and
 * uses getNodeLabel as the tooltip; subclasses override getNodeLabel to supply status messages.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.VmLocationItem;

import java.awt.Color;

public class JVMwareTreeAlternateExplorer$JVMwareAlternateExplorerTreeCellRenderer 
	extends ExplorerTreeCellRenderer
{
	protected JVMwareTreeAlternateExplorer$JVMwareAlternateExplorerTreeCellRenderer()
	{}

	/**
	 * Returns "" so that, unless this is overridden, getTooltip gives no tooltip.
	 */
	protected String getNodeLabel(VmLocationItem node)
	{
		return "";
	}

	protected final Color resolveColor(ExplorerTreeNode n)
	{
		if (n != null)
		{
			Object o = n.getUserObject();

			if (o instanceof VmLocationItem)
			{
				VmLocationItem node = (VmLocationItem) o;

				if (!node.isValid())
				{
					return Color.GRAY;
				}
			}
		}

		return super.resolveColor(n);
	}

	protected final String getTooltip(ExplorerTreeNode n)
	{
		String tip = null;
		Object o = null;

		if (n != null)
		{
			o = n.getUserObject();
		}

		// A user object that is not a VmLocationItem leaves tip null, so it also gets no tooltip.
		if (o != null && o instanceof VmLocationItem)
		{
			tip = getNodeLabel((VmLocationItem)o);

			if (tip == null || "".equals(tip))
			{
				return null;
			}
		}

		return tip;
	}
}
