package com.ixdaria.AlreRo.ui;

import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * Help page over the whole window: the HTML topic set by setContent, and a close button.
 */
public class JHelpPanel extends JPanel implements UIConstants
{
	private final ComponentController controller;
	private final JEditorPane helpPane = new JEditorPane();

	public JHelpPanel(ComponentController controller)
	{
		this.controller = controller;
		setLayout(new BorderLayout());
		setBackground(bgColor);
		setOpaque(true);

		helpPane.setEditable(false);
		helpPane.setContentType("text/html");
		helpPane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		add(new JIxdariaScrollPane(helpPane), BorderLayout.CENTER);

		JIxdariaBorderButton closeButton = new JIxdariaBorderButton()
		{
			protected void onClick(MouseEvent e)
			{
				// addComponent takes the panel off the window
				JHelpPanel.this.controller.addComponent(JHelpPanel.this);
			}
		};
		closeButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
		JPanel jNavigationPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 20));
		jNavigationPanel.setBackground(ABOUT_SECTION_COLOR);
		jNavigationPanel.add(closeButton);
		add(jNavigationPanel, BorderLayout.SOUTH);

		// the panel takes the mouse, so nothing under it can be clicked
		addMouseListener(new MouseAdapter()
		{
		});
	}

	public void clear()
	{
		helpPane.setText("");
	}

	public void setContent(String url) throws IOException
	{
		helpPane.setPage(url);
	}
}
