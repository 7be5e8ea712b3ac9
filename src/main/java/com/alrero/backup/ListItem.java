/*
 * Base list entry holding a title, subtitle and detail string, an icon, an optional domain object
 * and a checked flag; getTitle and getSubtitle stay overridable so subclasses can derive them from
 * the object.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.UIConstants;

import javax.swing.Icon;

public class ListItem implements UIConstants
{
	protected String title, subtitle, detail;

	protected Icon icon;

	protected Object item;

	private boolean checked = false;

	public ListItem(String title)
	{
		this(title, "");
	}

	public ListItem(String title, String subtitle)
	{
		this(title, subtitle, "");
	}

	/**
	 * Subtitle and detail stay null here, while the other constructors default them to empty
	 * strings.
	 */
	public ListItem(String title, Icon icon)
	{
		this.title = title;
		this.icon = icon;
	}

	public ListItem(String title, String subtitle, String detail)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.detail = detail;
	}

	/**
	 * When the third argument is statically a String, Java picks the String-detail constructor
	 * instead, so this one only takes non-String objects and gives them an empty detail.
	 */
	public ListItem(String title, String subtitle, Object item)
	{
		this(title, subtitle, "", item);
	}

	public ListItem(String title, String subtitle, String detail, Object item)
	{
		this(title, subtitle, detail);
		this.item = item;
	}

	public String getTitle()
	{
		return this.title;
	}

	public final void setTitle(String title)
	{
		this.title = title;
	}

	public String getSubtitle()
	{
		return this.subtitle;
	}
	
	public final String getDetail()
	{
		return this.detail;
	}
	
	public final Object getItem()
	{
		return this.item;
	}

	public final Icon getIcon()
	{
		return this.icon;
	}

	public final void setIcon(Icon icon)
	{
		this.icon = icon;
	}

	public final boolean isChecked()
	{
		return checked;
	}

	public final void setChecked(boolean checked)
	{
		this.checked = checked;
	}
}
