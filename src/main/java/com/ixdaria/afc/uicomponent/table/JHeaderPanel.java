/*
 * Panel painted with a flat fill plus a lower-half vertical gradient inside its border insets,
 * before normal panel painting. Its preferred height is forced to fixedHeight, 18, while that
 * value is positive. It is non-opaque, so the inherited painting does not fill over the gradient.
 */
package com.ixdaria.afc.uicomponent.table;

import com.alrero.backup.BackupSetActions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class JHeaderPanel extends JPanel{

	protected Color 			topBgColor			= BackupSetActions.parseColor("E7E7E7");
	protected Color 			bottomUpperBgColor	= BackupSetActions.parseColor("DCDCDC");
	protected Color 			bottomLowerBgColor	= BackupSetActions.parseColor("EEEEEE");	
	
	private int fixedHeight = 18;
	
	public JHeaderPanel() {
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

		if(fixedHeight > 0){
			size.height = fixedHeight;
		}
		
		return size;
	}
	
	protected void paintComponent(java.awt.Graphics g)
	{
	  Graphics2D g2d = (Graphics2D) g;
	  int x = 0;
	  int y = 0;
	  int width = this.getWidth();
	  int height = this.getHeight();
	  
	  Border border;
	  // Insets shrink the painted area; for example a height of 20 with 1-pixel top and bottom
	  // insets leaves 18, and a middle of 9.
	  if((border = getBorder()) != null){
		  Insets insets = border.getBorderInsets(this);
		  x = insets.left;
		  y = insets.top;
		  width = width - (insets.left + insets.right);
		  height = height - (insets.top + insets.bottom);
	  }

	  int bottomYMiddle = height / 2;
	  // Drawing happens relative to the inset origin, so the translation is undone before the
	  // inherited painting runs.
	  g2d.translate(x,y);
	  
	  g2d.setColor(topBgColor);
	  g2d.fillRect(0, 0, width, height);
	  
	  // Skipped when the inner height is 0 or 1, since the middle would then be 0.
	  if(bottomYMiddle > 0){
		GradientPaint paint = new GradientPaint(0.0F, bottomYMiddle, bottomUpperBgColor, 0f, height-1, bottomLowerBgColor, false);
		g2d.setPaint(paint);
		
		g2d.fillRect(0, bottomYMiddle, width, height - bottomYMiddle);
	  }
	  g2d.translate(-x,-y);
	  super.paintComponent(g);
	}
	
}
