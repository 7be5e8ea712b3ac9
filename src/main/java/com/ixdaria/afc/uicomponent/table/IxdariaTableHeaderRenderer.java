/*
 * Header renderer that reuses one centered, gradient-painted header label for every column,
 * setting its text from the header value and its left inset from the column position.
 */
package com.ixdaria.afc.uicomponent.table;

import com.alrero.backup.BackupSetActions;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class IxdariaTableHeaderRenderer extends JHeaderLabel implements TableCellRenderer
{
	protected Color 				separatorColor 				= BackupSetActions.parseColor("B1B1B1");
	
	EmptyBorder noSeparatorBorder = new EmptyBorder(0, 1, 0, 0);	
	EmptyBorder leftSeparatorBorder = new EmptyBorder(0, 2, 0, 0){
	};	
	
	/**
	 * The align argument is not read; alignment is always centered.
	 */
	private IxdariaTableHeaderRenderer(int align){
		setHorizontalAlignment(CENTER);
	}
	
	public IxdariaTableHeaderRenderer() {
		this(CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The header value must be non-null, since its toString is called directly.
		setText(value.toString());
		if(column == 0){
			this.setBorder(noSeparatorBorder);
		}else{
			this.setBorder(leftSeparatorBorder);
		}
		return this;
	}
	
}
