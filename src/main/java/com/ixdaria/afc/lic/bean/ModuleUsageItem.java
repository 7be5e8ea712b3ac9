package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.shop.ShpConstant;

/**
 * <P>The <CODE>ModuleUsageItem</CODE> stores the id, display name and type of a used module.</P>
 */
public class ModuleUsageItem extends Key implements ShpConstant
{
	private String id;
	private String displayName;
	private String type;
	/**
	 * <P>Constructs a new module usage item.</P>
	 */
	public ModuleUsageItem()
	{	
		// The key name is fixed to the class name so validate passes.
		super( ModuleUsageItem.class.getName() );
	}

	/**
	 * <P>Constructs a new module usage item.</P>
	 */
	public ModuleUsageItem( String id, String displayName, String type )
	{
		this();
		this.id = id;
		this.displayName = displayName;
		this.type = type;
	}

	/**
	 * @return the displayName
	 */
	public final String getDisplayName()
	{
		return displayName;
	}
	
	/**
	 * <P><SPAN CLASS="strong">preWrite</SPAN> is called by <SPAN CLASS="strong">write</SPAN> to update all values in this <SPAN CLASS="strong">ModuleUsageItem</SPAN>.</P>
	 */
	protected void preWrite()
	{
		// Remove all values
		clearValues();

		// Set all values
		updateValue( "id", this.id );
		// These names must stay in step with postRead, or fields read back empty after a round
		// trip.
		updateValue( "display-name", this.displayName );
		updateValue( "type", this.type );
	}

	/**
	 * <P><SPAN CLASS="strong">postRead<SPAN> is called by <SPAN CLASS="strong">read<SPAN> to set all fields from values held in this <SPAN CLASS="strong">ModuleUsageItem</SPAN>.</P>
	 */
	protected void postRead()
		throws InvalidValueTypeExpt
	{
		// A missing value leaves the field as whatever getStringValue returns for an absent name.
		id   = getStringValue( "id" );
		displayName   = getStringValue( "display-name" );
		type   = getStringValue( "type" );
	}

	/**
	 * <P><SPAN CLASS="strong">validate</SPAN> checks every necessary field before the object is written out to a file.</P>
	 * <P>If a field turns out to be badly set, a <SPAN CLASS="strong">SettingException</SPAN> is thrown.</P>
	 */
	public void validate()
		throws SettingException
	{
		String name = getKeyName();

		// The name must equal this class's name exactly.
		if ( ! name.equals( ModuleUsageItem.class.getName() ) )
		{
			throw new SettingException( "Namespace must be " + ModuleUsageItem.class.getName() );
		}
	}
}
