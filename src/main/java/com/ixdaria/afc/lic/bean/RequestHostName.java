package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.shop.ShpConstant;

/**
 * <P>The <CODE>RequestHostName</CODE> class stores a host name.</P>
 */
public class RequestHostName
	extends Key
	implements ShpConstant
{
	private String host;

	/**
	 * <P>Constructs a new host name object.</P>
	 */
	public RequestHostName()
	{	
		// The key name is fixed to the class name so validate passes.
		super( RequestHostName.class.getName() );
	}

	/**
	 * <P>Constructs a new host name object.</P>
	 */
	public RequestHostName( String host )
	{	
		super( RequestHostName.class.getName() );

		this.host = host;
	}

	/**
	 * <P>Return the host name.</P>
	 *
	 * @return the host name.
	 */
	public final String getHost()
	{
		return this.host;
	}

	/**
	 * <P><SPAN CLASS="strong">preWrite</SPAN> is called by <SPAN CLASS="strong">write</SPAN> to update all values in this <SPAN CLASS="strong">RequestHostName</SPAN>.</P>
	 */
	protected void preWrite()
	{
		// Remove all values
		clearValues();

		// Set all values
		updateValue( "host", this.host );
	}

	/**
	 * <P><SPAN CLASS="strong">postRead<SPAN> is called by <SPAN CLASS="strong">read<SPAN> to set all fields from values held in this <SPAN CLASS="strong">RequestHostName</SPAN>.</P>
	 */
	protected void postRead()
		throws InvalidValueTypeExpt
	{
		// This reads the same "host" name that preWrite writes; the two must stay in step.
		this.host  = getStringValue( "host" );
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
		if ( ! name.equals( RequestHostName.class.getName() ) )
		{
			throw new SettingException( "Namespace must be " + RequestHostName.class.getName() );
		}
	}
}
