/*
 * Base cell renderer that reuses one panel for every cell, setting its background and text color
 * from the selection state and its border from the column before returning it. Subclasses hold the
 * content and decide how font and text color reach it through applyFont and applyTextColor, both
 * called on each render.
 */
package com.ixdaria.afc.uicomponent.table;

import com.alrero.backup.BackupSetActions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public abstract class IxdariaTableCellRenderer extends JPanel implements TableCellRenderer
{
	protected Color 			separatorColor 				= BackupSetActions.parseColor("CECECE");
	protected Color 			textColor  					= Color.black;
	protected Color 			selectedTextColor  			= Color.white;
	protected Color 			bgColor  					= Color.white;
	protected Color 			selectedBgColor  			= BackupSetActions.parseColor("0C4A7E");

	protected EmptyBorder noSeparatorBorder = new EmptyBorder(0, 1, 0, 1);	
	protected EmptyBorder leftSeparatorBorder = new EmptyBorder(0, 2, 0, 1){
	};	
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
			boolean hasFocus, int row, int column)
	{
		// The table's font is pushed to the content on every call, so font changes on the table
		// follow.
		applyFont(table.getFont());
		
		if(isSelected){
			setBackground(selectedBgColor);
			applyTextColor(selectedTextColor);
		}else{
			setBackground(bgColor);
			applyTextColor(textColor);
		}

		// The first column gets a 1-pixel left inset, all later columns 2 pixels.
		if(column == 0){
			this.setBorder(noSeparatorBorder);
		}else{
			this.setBorder(leftSeparatorBorder);
		}
		return this;
	}
	
	protected abstract void applyTextColor(Color color);
	protected abstract void applyFont(Font font);

	
}
