package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.shop.ShpConstant;

/**
 * <P>The <CODE>CompInfo</CODE> class stores computer information.</P>
 */
public class CompInfo extends Key
	implements ShpConstant
{
	/**
	 * These fields are copied to the stored values only in preWrite and back only in postRead, so
	 * setters alone do not change stored values until the next write.
	 */
	private String host;

	private String os;

	private String motherboardUuid;

	private String harddiskUuid;

	private String localIp;

	/**
	 * <P>Constructs a new computer information object.</P>
	 */
	public CompInfo()
	{
		// The key name is the class name, which validate requires.
		this( CompInfo.class.getName() );
	}

	/**
	 * <P>Constructs the computer information object with the given key name.</P>
	 */
	protected CompInfo( String name )
	{
		// Subclasses may pass their own name, but validate rejects any name other than this
		// class's unless it is overridden.
		super( name );
	}

	/**
	 * <P>Constructs a new computer information object.</P>
	 */
	public CompInfo( String host, String os, String motherboardUuid, String harddiskUuid, String localIp )
	{
		this( CompInfo.class.getName(), host, os, motherboardUuid, harddiskUuid, localIp );
	}

	/**
	 * <P>Constructs a new computer information object with the given key name.</P>
	 */
	protected CompInfo( String name, String host, String os, String motherboardUuid, String harddiskUuid, String localIp  )
	{
		this( name );

		this.host            = host;
		this.os              = os;
		this.motherboardUuid = motherboardUuid;
		this.harddiskUuid    = harddiskUuid;
		this.localIp         = localIp;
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
	 * <P>Sets the host name.</P>
	 */
	public final void setHost( String host )
	{
		this.host = host;
	}

	/**
	 * <P>Return the operating system name.</P>
	 *
	 * @return the operating system name.
	 */
	public final String getOs()
	{
		return this.os;
	}
	
	/**
	 * <P>Sets the operating system name.</P>
	 */
	public final void setOs( String os )
	{
		this.os = os;
	}

	/**
	 * <P>Return the motherboard UUID.</P>
	 *
	 * @return the motherboard UUID.
	 */
	public final String getMotherboardUuid()
	{
		return this.motherboardUuid;
	}
	
	/**
	 * <P>Sets the motherboard UUID.</P>
	 */
	public final void setMotherboardUuid( String motherboardUuid )
	{
		this.motherboardUuid = motherboardUuid;
	}

	/**
	 * <P>Return the harddisk UUID.</P>
	 *
	 * @return the harddisk UUID.
	 */
	public final String getHarddiskUuid()
	{
		return this.harddiskUuid;
	}
	
	/**
	 * <P>Sets the harddisk UUID.</P>
	 */
	public final void setHarddiskUuid( String harddiskUuid )
	{
		this.harddiskUuid = harddiskUuid;
	}

	/**
	 * <P>Return the local IP.</P>
	 *
	 * @return the local IP.
	 */
	public final String getLocalIp()
	{
		return this.localIp;
	}
	
	/**
	 * <P>Sets the local IP.</P>
	 */
	public final void setLocalIp( String localIp )
	{
		this.localIp = localIp;
	}

	/**
	 * <P><SPAN CLASS="strong">preWrite</SPAN> is called by <SPAN CLASS="strong">write</SPAN> to update all values in this <SPAN CLASS="strong">CompInfo</SPAN>.</P>
	 */
	protected void preWrite()
	{
		// Remove all values
		clearValues();

		// Set all values
		updateValue( "host", this.host );
		// Value names are case-sensitive ("OS" is upper case) and must match postRead and
		// RequestLicenseUsage, which uses the same names at its own root level.
		updateValue( "OS", this.os );
		updateValue( "motherboard-uuid", this.motherboardUuid );
		updateValue( "harddisk-uuid", this.harddiskUuid );
		updateValue( "local-ip", this.localIp );
	}

	/**
	 * <P><SPAN CLASS="strong">postRead<SPAN> is called by <SPAN CLASS="strong">read<SPAN> to set all fields from values held in this <SPAN CLASS="strong">CompInfo</SPAN>.</P>
	 */
	protected void postRead()
		throws InvalidValueTypeExpt
	{
		// A missing value reads back as whatever getStringValue returns for absent names; no
		// defaults are applied here.
		this.host = getStringValue( "host" );
		this.os = getStringValue( "OS" );
		this.motherboardUuid = getStringValue( "motherboard-uuid" );
		this.harddiskUuid = getStringValue( "harddisk-uuid" );
		this.localIp = getStringValue( "local-ip" );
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
		if ( ! name.equals( CompInfo.class.getName() ) )
		{
			throw new SettingException( "Namespace must be " + CompInfo.class.getName() );
		}
	}
}
