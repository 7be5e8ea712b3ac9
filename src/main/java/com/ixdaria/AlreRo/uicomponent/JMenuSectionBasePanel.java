package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Section with a side menu of MenuItems: a click on an item selects its section, whose page the
 * subclass shows in the content area through setContentPanel. The bottom strip holds delete (left)
 * and back, close, cancel and save (right).
 */
public class JMenuSectionBasePanel extends JBasicBasePanel
{
	protected final ComponentController controller;
	protected int selectedSection = -1;

	protected JIxdariaTextLabel titleLabel = new JIxdariaTextLabel();
	protected JPanel jGeneralMenuItemsPanel = new JPanel();
	protected JPanel jAdvancedMenuItemsPanel = new JPanel();
	protected JSeparator separator = new JSeparator();
	protected JPanel jContentAreaPanel = new JPanel(new BorderLayout());

	protected JIxdariaBorderButton saveButton = okButton;

	protected JIxdariaBorderButton closeButton = new JIxdariaBorderButton()
	{
		protected final void onClick(MouseEvent e)
		{
			confirmClose();
		}
	};

	protected JIxdariaBorderButton backButton = new JIxdariaBorderButton()
	{
		protected final void onClick(MouseEvent e)
		{
			confirmClose();
		}
	};

	protected JIxdariaBorderButton deleteButton = new JIxdariaBorderButton()
	{
		protected final void onClick(MouseEvent e)
		{
			deleteBackupSet();
		}
	};

	private final ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

	public JMenuSectionBasePanel(ComponentController controller)
	{
		super(controller);
		this.controller = controller;
		try
		{
			titleLabel.setFont(subTitleFont);
			titleLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

			jGeneralMenuItemsPanel.setLayout(new BoxLayout(jGeneralMenuItemsPanel, BoxLayout.Y_AXIS));
			jGeneralMenuItemsPanel.setOpaque(false);
			jAdvancedMenuItemsPanel.setLayout(new BoxLayout(jAdvancedMenuItemsPanel, BoxLayout.Y_AXIS));
			jAdvancedMenuItemsPanel.setOpaque(false);

			JPanel jItemsPanel = new JPanel(new BorderLayout());
			jItemsPanel.setOpaque(false);
			jItemsPanel.add(jGeneralMenuItemsPanel, BorderLayout.NORTH);
			jItemsPanel.add(separator, BorderLayout.CENTER);
			jItemsPanel.add(jAdvancedMenuItemsPanel, BorderLayout.SOUTH);

			JPanel jMenuPanel = new JPanel(new BorderLayout());
			jMenuPanel.setBackground(menuBgColor);
			jMenuPanel.setPreferredSize(new Dimension(280, 0));
			jMenuPanel.add(titleLabel, BorderLayout.NORTH);
			JPanel jMenuTopPanel = new JPanel(new BorderLayout());
			jMenuTopPanel.setOpaque(false);
			jMenuTopPanel.add(jItemsPanel, BorderLayout.NORTH);
			JIxdariaScrollPane menuScrollPane = new JIxdariaScrollPane(jMenuTopPanel);
			jMenuPanel.add(menuScrollPane, BorderLayout.CENTER);

			jContentAreaPanel.setOpaque(false);
			jContentAreaPanel.setBorder(BorderFactory.createEmptyBorder(20, 30, 0, 30));

			add(jMenuPanel, BorderLayout.WEST);
			add(jContentAreaPanel, BorderLayout.CENTER);

			saveButton.setButtonText("Save");
			closeButton.setButtonText("Close");
			backButton.setButtonText("Back");
			deleteButton.setButtonText("Delete");
			deleteButton.setVisible(false);
			backButton.setVisible(false);
			jNavigationButtonPanel.add(backButton, 0);
			jNavigationButtonPanel.add(closeButton, 1);
			jNavigationPanel.add(deleteButton, BorderLayout.LINE_START);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setSectionColor(Color color)
	{
		super.setSectionColor(color);
		if (color == null)
			return;
		closeButton.setButtonColor(color);
		backButton.setButtonColor(color);
		deleteButton.setButtonColor(color);
		for (MenuItem item : menuItems)
			item.repaint();
	}

	protected final void addMenuItem(MenuItem item)
	{
		item.panel = this;
		if (!menuItems.contains(item))
			menuItems.add(item);
		jGeneralMenuItemsPanel.add(item);
		jGeneralMenuItemsPanel.revalidate();
	}

	/**
	 * Adds the item to the second group of the menu, below the separator.
	 */
	protected final void addAdvancedItem(MenuItem item)
	{
		item.panel = this;
		if (!menuItems.contains(item))
			menuItems.add(item);
		jAdvancedMenuItemsPanel.add(item);
		jAdvancedMenuItemsPanel.revalidate();
	}

	/**
	 * The page is placed in the content area beside the menu, not over the whole section.
	 */
	protected synchronized void setContentPanel(JPanel contentPanel)
	{
		setContent(jContentAreaPanel, contentPanel);
	}

	/**
	 * Loads that section, then marks the item with the given id as selected; an error of the
	 * loading leaves the old item marked.
	 */
	protected void selectSection(int sectionID) throws InterruptedException, ExecutionException
	{
		loadSection(sectionID);
		selectedSection = sectionID;
		for (MenuItem item : menuItems)
			item.repaint();
	}

	protected void loadSection(int sectionID) throws InterruptedException, ExecutionException
	{
	}

	protected void reload()
	{
		try
		{
			if (selectedSection >= 0)
				loadSection(selectedSection);
		}
		catch (Throwable t)
		{
			handleError(t);
		}
	}

	/**
	 * Called when the section is opened.
	 */
	public void loadSettings()
	{
	}

	/**
	 * Shows the section over the main panel, as the backup sets section opens a set's details.
	 */
	public void save()
	{
		controller.enableComponent(this);
	}

	protected void applyChanges()
	{
	}

	protected void clearPanels()
	{
	}

	protected void deleteBackupSet()
	{
	}

	protected void onOk()
	{
		applyChanges();
	}

	protected void onCancel()
	{
		confirmClose();
	}

	/**
	 * Leaves the section: the pages drop what they hold and the section closes.
	 */
	protected void confirmClose()
	{
		clearPanels();
		dismiss();
	}

	protected final void setBusy(boolean busy)
	{
		setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}

	protected final void handleError(Throwable t)
	{
		t.printStackTrace();
		String message = t.getMessage() != null ? t.getMessage() : t.toString();
		JMainPanel.showColoredMessage(controller, getSectionColor(), JOptionPane.ERROR_MESSAGE, message);
	}

	/**
	 * One entry of the side menu; the selected entry is drawn in the section colour.
	 */
	public static class MenuItem extends JIxdariaTextLabel
	{
		private final int id;
		private JMenuSectionBasePanel panel;
		private boolean rollover = false;

		public MenuItem(int id, String title)
		{
			this(null, id, title);
		}

		public MenuItem(JMenuSectionBasePanel panel, int id, String title)
		{
			super();
			this.panel = panel;
			this.id = id;
			setText(title);
			setFont(menuItemFont);
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(8, 20, 8, 20));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new java.awt.event.MouseAdapter()
			{
				public void mouseEntered(MouseEvent e)
				{
					rollover = true;
					repaint();
				}

				public void mouseExited(MouseEvent e)
				{
					rollover = false;
					repaint();
				}

				public void mouseClicked(MouseEvent e)
				{
					if (isEnabled() && MenuItem.this.panel != null)
					{
						try
						{
							MenuItem.this.panel.selectSection(MenuItem.this.id);
						}
						catch (Throwable t)
						{
							MenuItem.this.panel.handleError(t);
						}
					}
				}
			});
		}

		public final void setTitle(String title)
		{
			setText(title);
		}

		private boolean isSelectedItem()
		{
			return panel != null && panel.selectedSection == id;
		}

		public Color getForeground()
		{
			if (!isEnabled())
				return disabledTextColor;
			return isSelectedItem() ? menuItemSelectedTextColor : menuItemTextColor;
		}

		protected void paintComponent(Graphics g)
		{
			if (isSelectedItem() || rollover)
			{
				Color old = g.getColor();
				g.setColor(isSelectedItem() && panel != null ? panel.getSectionColor() : LIGHT_GRAY_COLOR);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(old);
			}
			super.paintComponent(g);
		}
	}
}
