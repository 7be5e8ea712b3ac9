package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.cxp.SettingRuntimeException.ElementNotFoundExpt;
import com.ixdaria.afc.shop.AbstractShopReqApi;

/**
 * <P>The <CODE>RequestLicenseFile</CODE> sent to Shop action <CODE>GetLicenseFile</CODE>.</P>
 */
public class RequestLicenseFile extends AbstractShopReqApi
{
	private String email;
	private CompInfo compInfo;
	private String version;

	/**
	 * <P>Constructs a new request page.</P>
	 */
	public RequestLicenseFile()
	{	
		super( RequestLicenseFile.class.getName() );

		// The no-argument form sets only the action; other fields come from read.
		setActionName( "GetLicenseFile" );
	}

	/**
	 * <P>Constructs a new request page.</P>
	 */
	public RequestLicenseFile( String product_id, String client_id, String productId, String machine_id, String lang, byte[] digest, long timestamp, long random, String email, CompInfo compInfo, String version )
	{
		super( RequestLicenseFile.class.getName(), "GetLicenseFile", product_id, client_id, productId, machine_id, lang, digest, timestamp, random );

		this.email = email;
		this.compInfo = compInfo;
		this.version = version;
	}

	/**
	 * <P><SPAN CLASS="strong">preWrite</SPAN> is called by <SPAN CLASS="strong">write</SPAN> to update all values in this <SPAN CLASS="strong">RequestLicenseFile</SPAN>.</P>
	 */
	protected void preWrite()
	{
		super.preWrite();

		updateValue( "email", this.email );
		
		try
		{
			// Old CompInfo sub keys are dropped first so repeated writes do not stack duplicates;
			// their absence is expected and ignored.
			removeSubKeys( CompInfo.class.getName() );
		}
		catch ( ElementNotFoundExpt enfe )
		{
		}
		
		// Sets computer info as sub key
		if ( compInfo != null )
		{
			// A null compInfo writes no sub key at all, and postRead then falls back to a root
			// "host" value.
			addSubKey( compInfo );
		}
		
		updateValue( "version", this.version );
	}

	/**
	 * <P><SPAN CLASS="strong">postRead<SPAN> is called by <SPAN CLASS="strong">read<SPAN> to set all fields from values held in this <SPAN CLASS="strong">RequestLicenseFile</SPAN>.</P>
	 */
	protected void postRead()
		throws InvalidValueTypeExpt
	{
		super.postRead();

		this.email  = getStringValue( "email" );
		
		// Tries to get computer info as sub key, in case it is not present, we will use the old host name field at root level
		try
		{
			// If there is no CompInfo sub key, a root-level "host" value is used as the only
			// computer detail.
			this.compInfo = (CompInfo) getSubKey( CompInfo.class.getName() );
		}
		catch ( ElementNotFoundExpt enfe )
		{
			// Read host name at root level
			String strHostName = getStringValue( "host" );
			// This yields a CompInfo holding just the host, or null when neither form is present.
			this.compInfo = strHostName != null ? new CompInfo( strHostName, null, null, null, null ) : null;
		}
		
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
		if ( ! name.equals( RequestLicenseFile.class.getName() ) )
		{
			throw new SettingException( "Namespace must be " + RequestLicenseFile.class.getName() );
		}
	}
}
