package com.ixdaria.afc.uicomponent;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * Combo box in the theme's font and border, with the themed arrow button (ArrowComboBoxUI).
 */
public class JIxdariaComboBox<E> extends JComboBox<E> implements Theme
{
	public JIxdariaComboBox()
	{
		super();
		initialize();
	}

	public JIxdariaComboBox(E[] items)
	{
		super(items);
		initialize();
	}

	public JIxdariaComboBox(ComboBoxModel<E> model)
	{
		super(model);
		initialize();
	}

	private void initialize()
	{
		setUI(new ArrowComboBoxUI());
		setFont(textFont);
		setBackground(bgColor);
		setForeground(textColor);
		setBorder(BorderFactory.createLineBorder(borderColor, 2));
	}

	/**
	 * The text in the editor of an editable box, else the selected item's text.
	 */
	public String getEditorText()
	{
		if (isEditable() && getEditor() != null && getEditor().getEditorComponent() instanceof JTextComponent)
			return ((JTextComponent) getEditor().getEditorComponent()).getText();
		Object item = getSelectedItem();
		return item == null ? "" : item.toString();
	}
}
