/*
 * JMainSectionButton draws a fixed-size section tile: a background filled with the section color
 * (or the pressed color), an icon at the top, and a centered text label at the bottom. The outer
 * object holds the state (size, color, icons, label). createComponent builds a MainSectionButton
 * panel, which reads that state on every paint. Rollover or pressed state switches the tile to the
 * pressed icon and the rollover text color.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaBasicComponent;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JMainSectionButton extends JIxdariaBasicComponent implements IxdariaTheme
{
	protected int height = 200;
	protected int width = 200;

	protected Color sectionColor = Color.BLACK;
	protected Icon sectionIcon;
	protected Icon sectionPressedIcon;

	protected JIxdariaTextLabel sectionLabel;

	@Override
	protected JComponent createComponent()
	{
		// The panel constructor assigns sectionLabel on this object, so the label exists only
		// after this call.
		return new MainSectionButton(this);
	}

	/** Set the extended button width **/
	public void setExpandedWidth(int expandedWidth) {
		this.width = 270;
	}
	
	public void setSectionColor(Color sectionColor)
	{
		this.sectionColor = sectionColor;

		// component is null until the panel is created. The new value is still stored and takes
		// effect at the first paint.
		if (component != null)
		{
			component.repaint();
		}
	}

	public void setSectionIcon(Icon sectionIcon)
	{
		this.sectionIcon = sectionIcon;

		if (component != null)
		{
			component.repaint();
		}
	}

	public void setSectionPressedIcon(Icon sectionPressedIcon)
	{
		this.sectionPressedIcon = sectionPressedIcon;

		if (component != null)
		{
			component.repaint();
		}
	}

	public void setSectionText(String sectionText)
	{
		// Text set before the panel builds the label is dropped, and the panel then shows its own
		// placeholder text.
		if (sectionLabel != null)
		{
			sectionLabel.setText(sectionText);
		}
	}

	public static class MainSectionButton extends JPanel 
	{
		private final JMainSectionButton mainSectionButton;

		public MainSectionButton(JMainSectionButton mainSectionButton)
		{
			this.mainSectionButton = mainSectionButton;

			try 
			{
		       	this.mainSectionButton.sectionLabel = new JIxdariaTextLabel();

	   			this.setBorder(BorderFactory.createEmptyBorder(30, 10, 30, 10));
	   			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	   			this.setLayout(new BorderLayout(0, 0));
	   			this.setOpaque(false);

	   			this.mainSectionButton.sectionLabel.setFont(mainSectionButtonNameFont);
	   			this.mainSectionButton.sectionLabel.setHorizontalAlignment(JLabel.CENTER);
	   			this.mainSectionButton.sectionLabel.setText("JMainSectionButton");
	   			this.mainSectionButton.sectionLabel.setForegroundColor(mainSectionButtonTextColor);

	   			this.add(this.mainSectionButton.sectionLabel, BorderLayout.PAGE_END);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * The maximum, minimum and preferred sizes all return this, so layouts keep the tile at
		 * width by height (200 by 200 by default).
		 */
		private Dimension getSectionSize()
		{
			return new Dimension(mainSectionButton.width, mainSectionButton.height);
		}

		public Dimension getMaximumSize()
		{
			return getSectionSize(); 
		}

		public Dimension getMinimumSize()
		{
			return getSectionSize(); 
		}

		public Dimension getPreferredSize()
		{
			return getSectionSize(); 
		}

		protected void paintComponent(Graphics g)
		{
			//Get the original color 
			Color orig = g.getColor();
			Color color = null;
			Icon icon = null;
			java.awt.Rectangle rect = this.getBounds();

			if (mainSectionButton.pressed)
			{
				color = mainSectionButtonPressedColor;
			}
			else
			{
				color = mainSectionButton.sectionColor;
			}

			// With a null section color and the button not pressed, nothing is filled, and the
			// non-opaque panel lets its parent show through.
			if (color != null)
			{
				g.setColor(color);
				g.fillRect(0, 0, rect.width, rect.height);
			}

			if (mainSectionButton.rollover || mainSectionButton.pressed)
			{
				icon = mainSectionButton.sectionPressedIcon;
			}
			else
			{
				icon = mainSectionButton.sectionIcon;
			}

			if (icon != null) {
				// The icon offset is (width - 200)/2, so a width of 270 gives x = 35 and the
				// default 200 gives x = 0.
				icon.paintIcon(this, g, (mainSectionButton.width - 200)/2, 0);
			}

			// Set the color back to the original one
			g.setColor(orig);

			Color textColor = null;

			if (mainSectionButton.rollover || mainSectionButton.pressed)
			{
				textColor = mainSectionButtonRolloverTextColor;			
			}
			else
			{
				textColor = mainSectionButtonTextColor;
			}

			// The label color is reset on each paint so it follows rollover changes; the label is
			// a child and is painted after this method.
			mainSectionButton.sectionLabel.setForegroundColor(textColor);

			super.paintComponent(g);
		}
	}
}
