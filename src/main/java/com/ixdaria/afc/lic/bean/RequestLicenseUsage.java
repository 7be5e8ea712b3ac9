package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.shop.AbstractShopReqApi;

/**
 * <P>The <CODE>RequestLicenseUsage</CODE> sent to Shop action <CODE>UploadUsage</CODE>.</P>
 */
public class RequestLicenseUsage extends AbstractShopReqApi
{
	private CompInfo compInfo;
	
	private String version;

	/**
	 * <P>Constructs a new request page.</P>
	 */
	public RequestLicenseUsage()
	{	
		super( RequestLicenseUsage.class.getName() );

		setActionName( "UploadUsage" );
	}

	/**
	 * <P>Constructs a new request page.</P>
	 */
	public RequestLicenseUsage( String product_id,
								String client_id, 
								String productId, 
								String machine_id, 
								String lang, 
								byte[] digest, 
								long timestamp, 
								long random, 
								CompInfo compInfo,
								String version )
	{
		// The usage request has no no-argument counterpart for compInfo; computer details are
		// stored as flat root values rather than a sub key.
		super( RequestLicenseUsage.class.getName(), "UploadUsage", product_id, client_id, productId, machine_id, lang, digest, timestamp, random );
		this.compInfo = compInfo;
		this.version = version;
	}

	/**
	 * Adds the module as sub key
	 */
	public final void addModule( RequestModule module )
	{
		// Modules are added as sub keys without removing earlier ones, so adding the same module
		// twice stores it twice.
		addSubKey( module );
	}
	
	/**
	 * <P><SPAN CLASS="strong">preWrite</SPAN> is called by <SPAN CLASS="strong">write</SPAN> to update all values in this <SPAN CLASS="strong">RequestLicenseUsage</SPAN>.</P>
	 */
	protected void preWrite()
	{
		super.preWrite();
		
		if ( this.compInfo != null )
		{
			// These write the same value names as CompInfo.preWrite, but at this key's root level.
			updateValue( "host", compInfo.getHost() );
			updateValue( "OS", compInfo.getOs() );
			updateValue( "motherboard-uuid", compInfo.getMotherboardUuid() );
			updateValue( "harddisk-uuid", compInfo.getHarddiskUuid() );
			updateValue( "local-ip", compInfo.getLocalIp() );
		}
		else
		{
			// Clearing the values keeps stale computer details from an earlier write from staying
			// behind.
			removeValue( "host" );
			removeValue( "OS" );
			removeValue( "motherboard-uuid" );
			removeValue( "harddisk-uuid" );
			removeValue( "local-ip" );
		}
		
		updateValue( "version", this.version );
	}

	/**
	 * <P><SPAN CLASS="strong">postRead<SPAN> is called by <SPAN CLASS="strong">read<SPAN> to set all fields from values held in this <SPAN CLASS="strong">RequestLicenseUsage</SPAN>.</P>
	 */
	protected void postRead()
		throws InvalidValueTypeExpt
	{
		super.postRead();
		
		String sHost              = getStringValue( "host" );
		String sOS                = getStringValue( "OS" );
		String sMotherboardUUID   = getStringValue( "motherboard-uuid" );
		String sHardDiskUUID      = getStringValue( "harddisk-uuid" );
		String sLocalIp           = getStringValue( "local-ip" );
		
		// Only when all five values are absent is compInfo null; any single one present yields a
		// CompInfo with the rest null.
		if ( ( sHost == null ) && ( sOS == null ) && ( sMotherboardUUID == null ) && ( sHardDiskUUID == null ) && ( sLocalIp == null ) )
			this.compInfo = null;
		else
			this.compInfo = new CompInfo( sHost, sOS, sMotherboardUUID, sHardDiskUUID, sLocalIp );
		
		this.version = getStringValue( "version" );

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
		if ( ! name.equals( RequestLicenseUsage.class.getName() ) )
		{
			throw new SettingException( "Namespace must be " + RequestLicenseUsage.class.getName() );
		}
	}
}
