/*
 * Renders a table of log entries: the first column shows an icon for the entry's level, the second
 * the message and the third the timestamp, each with a matching tooltip. The superclass prepares
 * the label, then one setup method per column sets its alignment, icon, text and tooltip.
 */
package com.ixdaria.AlreRo.uicomponent.table;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.table.IxdariaTableCellRenderer;
import com.ixdaria.afc.uicomponent.table.JLabelTableCellRenderer;
import com.alrero.backup.SpoolEntry;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Table Cell Renderer that renders the level, message and time of a log entry
 */
public class LogTableCellRenderer extends JLabelTableCellRenderer
{
	/**
	 * Loaded once from the class path when the class is first used and shared by every renderer
	 * instance.
	 */
	protected static final Icon infoLogIcon;
	protected static final Icon warnLogIcon;
	protected static final Icon errorLogIcon;
	
	static
	{
		infoLogIcon = new ImageIcon(LogTableCellRenderer.class.getResource("/images/msgtype_info_16.png"));
		warnLogIcon = new ImageIcon(LogTableCellRenderer.class.getResource("/images/msgtype_warn_16.png"));
		errorLogIcon = new ImageIcon(LogTableCellRenderer.class.getResource("/images/msgtype_erro_16.png"));
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean isFocused, int row, int column)
	{
		Component label = super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column);
		
		// Only a SpoolEntry value on an IxdariaTableCellRenderer component is changed; any other
		// value keeps what the superclass set.
		if (label instanceof IxdariaTableCellRenderer && value instanceof SpoolEntry)
		{
			// Columns 0, 1 and 2 show level, message and time. Any other column is blanked, because
			// Swing reuses one component for every cell and it would otherwise keep the previous
			// cell's icon and text.
			if (column == 0)
			{
				// Level Column
				SpoolEntry entry = (SpoolEntry)value;
				JLabelTableCellRenderer r = (JLabelTableCellRenderer)label;
				this.setupRenderer(r, entry);
			}
			else if (column == 1)
			{
				// Log Column
				SpoolEntry entry = (SpoolEntry)value;
				JLabelTableCellRenderer r = (JLabelTableCellRenderer)label;
				this.setupMessageRenderer(r, entry);
			}
			else if (column == 2)
			{
				// Time Column
				SpoolEntry entry = (SpoolEntry)value;
				JLabelTableCellRenderer r = (JLabelTableCellRenderer)label;
				this.setupTimeRenderer(r, entry);
			}
			else
			{
				((JLabelTableCellRenderer)label).setCellIcon((Icon)null);
				((JLabelTableCellRenderer)label).setCellText((String)null);
				((JLabelTableCellRenderer)label).setToolTipText((String)null);
			}
		}
		
		return label;
	}
	
	private void setupRenderer(JLabelTableCellRenderer r, SpoolEntry entry)
	{
		if (r == null || entry == null)
			return;
		
		r.setCellAlignment(SwingConstants.CENTER);
		// The level column shows only an icon, so text left from an earlier cell is removed.
		r.setCellText((String)null);

		String level = entry.level;
		// The constant comes first in equals so a null level is not dereferenced; any level other
		// than "erro" or "warn", null included, is shown as information.
		if ("erro".equals(level))
		{
			r.setCellIcon(errorLogIcon);
			r.setToolTipText(UIResources.resources.getMessage("ERROR"));
		}
		else if ("warn".equals(level))
		{
			r.setCellIcon(warnLogIcon);
			r.setToolTipText(UIResources.resources.getMessage("WARNING"));
		}
		else
		{
			r.setCellIcon(infoLogIcon);
			r.setToolTipText(UIResources.resources.getMessage("INFORMATION"));
		}
	}
	
	private void setupMessageRenderer(JLabelTableCellRenderer r, SpoolEntry entry)
	{
		if (r == null || entry == null)
			return;
		
		r.setCellAlignment(SwingConstants.LEADING);
		// This component may have just drawn a level icon, so it is cleared before the message is
		// set.
		r.setCellIcon((Icon)null);
		
		r.setCellText(entry.message);
		// The tooltip repeats the full message so it can still be read when the column is too
		// narrow for the text.
		r.setToolTipText(entry.message);
	}
	
	private void setupTimeRenderer(JLabelTableCellRenderer r, SpoolEntry entry)
	{
		if (r == null || entry == null)
			return;
		
		r.setCellAlignment(SwingConstants.CENTER);
		r.setCellIcon((Icon)null);
		
		// The timestamp is shown as the entry holds it, with no formatting here.
		r.setCellText(entry.timestamp);
		r.setToolTipText(entry.timestamp);
	}
}
