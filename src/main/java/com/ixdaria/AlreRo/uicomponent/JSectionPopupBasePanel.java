/*
 * Base popup panel with a delete link and, when JavaFX is supported, a help button in its
 * navigation strip. Clicks go to onDelete and onHelp, which do nothing unless a subclass overrides
 * them. Painting fills the whole area with the mask color and only the inset area with the
 * background, so the 50-pixel top and bottom border bands stay masked. showPopup and requestClose
 * hand the panel to the listener's disableComponent, and hidePopup calls done.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obc.core.ProjectInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;

public class JSectionPopupBasePanel extends JBasicBasePanel
{
	protected JIxdariaTextLink deleteLink;
	protected JIxdariaBorderButton helpButton;

	public JSectionPopupBasePanel(ComponentController frame)
	{
		super(frame);

		// Exceptions while building the controls are printed, not rethrown, so construction still
		// completes.
		try
		{
		
		deleteLink = new JIxdariaTextLink()
		{
			protected final void onLinkClick(MouseEvent event)
			{
				onDelete();
			}
		};
		helpButton = new JIxdariaBorderButton()
		{
			protected final void onClick(MouseEvent event)
			{
				onHelp();
			}
		};

		setBorder(BorderFactory.createEmptyBorder(50, 0, 50, 0));
		setOpaque(false);

		deleteLink.setText2(UIResources.resources.getMessage("DELETE"));
		deleteLink.setTextColor(Color.WHITE);
    	jNavigationPanel.add(deleteLink, BorderLayout.CENTER);

    	// helpButton is always created but is added to the strip only when JavaFX is supported.
    	if (ProjectInfo.isJavaFXSupported())
    	{
    		helpButton.setButtonText(UIResources.resources.getMessage("HELP"));
        	jNavigationButtonPanel.add(helpButton);
    	}
    	
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onDelete()
	{
	}

	/**
	 * Puts this popup on the window, through requestClose.
	 */
	public void showPopup()
	{
		requestClose();
	}

	/**
	 * Takes this popup off the window.
	 */
	public void hidePopup()
	{
		done();
	}

	protected void onHelp()
	{
	}

	public void requestClose()
	{
		// Without a listener the request is ignored.
		if (listener == null)
		{
			return;
		}
		listener.disableComponent(this);
	}

	protected void paintComponent(Graphics g)
	{
		Color oldColor = g.getColor();
		Dimension size = getSize();
		Insets insets = getInsets();

		// mask the whole area, then fill the inner area with the background
		g.setColor(maskColor);
		g.fillRect(0, 0, size.width, size.height);

		g.setColor(getBackground());
		// For a 400x300 panel with the 50/0/50/0 border, this fills a 400x200 area starting at
		// (0,50).
		g.fillRect(insets.left, insets.top, size.width - insets.left - insets.right, size.height - insets.top - insets.bottom);

		g.setColor(oldColor);

		super.paintComponent(g);
	}

	public final void setSectionColor(Color color)
	{
		// A null color is ignored, so the previous section color stays.
		if (color == null)
		{
			return;
		}
		super.setSectionColor(color);
		helpButton.setButtonColor(color);
	}
}
