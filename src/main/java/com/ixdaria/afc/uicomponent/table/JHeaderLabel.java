/*
 * Label drawn over a two-part background: a flat fill across the whole label, then a vertical
 * gradient over the lower half, with the label's own text painted last on top. It is set
 * non-opaque so the label painting does not fill over this background.
 */
package com.ixdaria.afc.uicomponent.table;

import com.alrero.backup.BackupSetActions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

import javax.swing.JLabel;

public class JHeaderLabel extends JLabel{

	protected Color 			topBgColor			= BackupSetActions.parseColor("E7E7E7");
	protected Color 			bottomUpperBgColor	= BackupSetActions.parseColor("DCDCDC");
	protected Color 			bottomLowerBgColor	= BackupSetActions.parseColor("EEEEEE");	
	
	/**
	 * A value of -1 leaves the preferred height alone; any other value replaces it.
	 */
	private int fixedHeight = -1;
	
	public JHeaderLabel() {
		try{
			this.setOpaque(false);
			
			this.topBgColor = BackupSetActions.parseColor("E7E7E7");
			this.bottomUpperBgColor = BackupSetActions.parseColor("DCDCDC");
			this.bottomLowerBgColor = BackupSetActions.parseColor("EEEEEE");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public Dimension getPreferredSize(){
		Dimension size = super.getPreferredSize();

		if(fixedHeight != -1){
			size.height = fixedHeight;
		}
		
		return size;
	}

	public final void setFixedHeight(int height){
		// the given height is ignored; the header always uses 18
		fixedHeight = 18;
	}
	
	protected void paintComponent(java.awt.Graphics g)
	{
	  Graphics2D g2d = (Graphics2D) g;
	  int width = this.getWidth();
	  int height = this.getHeight();
	  // For a height of 18 the middle is 9, so the gradient runs from row 9 to row 17; a height of
	  // 0 or 1 gives 0 and skips the gradient.
	  int bottomYMiddle = height / 2;
	  
	  g2d.setColor(topBgColor);
	  g2d.fillRect(0, 0, width, height);
	  
	  if(bottomYMiddle > 0){
		GradientPaint paint = new GradientPaint(0.0F, bottomYMiddle, bottomUpperBgColor, 0f, height-1, bottomLowerBgColor, false);
		g2d.setPaint(paint);
		
		g2d.fillRect(0, bottomYMiddle, width, height - bottomYMiddle);
	  }

	  // Called last so the text lands on top of the custom background.
	  super.paintComponent(g);
	}
	
}
