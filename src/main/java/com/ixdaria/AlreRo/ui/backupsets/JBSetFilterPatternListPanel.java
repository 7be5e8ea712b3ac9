package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obx.cxp.cloud.Pattern;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * The patterns of a backup filter, one editable row each, and a link that asks for a new row;
 * a row's cancel button removes it.
 */
public class JBSetFilterPatternListPanel extends JPanel
{
	private final JPanel jPatternsPanel = new JPanel(new GridLayout(0, 1, 0, 4));
	private final JIxdariaTextLink addLink = new JIxdariaTextLink();
	private final ArrayList<JBSetFilterPatternListItem> items = new ArrayList<JBSetFilterPatternListItem>();
	private SimpleEventListener addPatternListener = null;

	public JBSetFilterPatternListPanel()
	{
		super(new BorderLayout());
		setOpaque(false);
		jPatternsPanel.setOpaque(false);
		add(jPatternsPanel, BorderLayout.CENTER);
		add(addLink, BorderLayout.SOUTH);
		addLink.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (addPatternListener != null)
				{
					addPatternListener.onEvent();
				}
			}
		});
	}

	public final void init()
	{
		addLink.setText2(UIResources.resources.getMessage("ADD_NEW_PATTERN"));
	}

	public final void setAddPatternListener(SimpleEventListener listener)
	{
		this.addPatternListener = listener;
	}

	/**
	 * Adds a row for the pattern; null gives an empty row.
	 */
	public final void addPattern(Pattern pattern)
	{
		JBSetFilterPatternListItem item = new JBSetFilterPatternListItem(pattern)
		{
			public void onCancel()
			{
				removeItem(this);
			}
		};
		items.add(item);
		jPatternsPanel.add(item);
		jPatternsPanel.revalidate();
		jPatternsPanel.repaint();
	}

	private void removeItem(JBSetFilterPatternListItem item)
	{
		items.remove(item);
		jPatternsPanel.remove(item);
		jPatternsPanel.revalidate();
		jPatternsPanel.repaint();
	}

	public final void clearPatterns()
	{
		items.clear();
		jPatternsPanel.removeAll();
		jPatternsPanel.revalidate();
	}

	/**
	 * The patterns of the rows that are not blank.
	 */
	public final ArrayList getPatterns()
	{
		ArrayList<Pattern> patterns = new ArrayList<Pattern>();
		for (JBSetFilterPatternListItem item : items)
		{
			if (!"".equals(item.getPatternText().trim()))
			{
				patterns.add(item.getPattern());
			}
		}
		return patterns;
	}
}
