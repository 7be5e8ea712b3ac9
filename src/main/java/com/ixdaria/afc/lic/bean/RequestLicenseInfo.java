package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.cxp.SettingRuntimeException.ElementNotFoundExpt;
import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;

import java.nio.ByteBuffer;

/**
 * <P>The <CODE>RequestLicenseInfo</CODE> sent to Shop action <CODE>GetKey</CODE>.</P>
 */
public class RequestLicenseInfo extends AbstractShopReqApi
{
	private String requestForTrial;
	private CompInfo compInfo;
	private String version;
	
	/**
	 * <P>Constructs a new request page.</P>
	 */
	public RequestLicenseInfo()
	{	
		super( RequestLicenseInfo.class.getName() );

		// The no-argument form sets only the action; other fields come from read.
		setActionName( "GetKey" );
	}

	/**
	 * <P>Constructs a new request page.</P>
	 */
	public RequestLicenseInfo( String product_id, String client_id, String productId, String machine_id, String lang, byte[] digest, long timestamp, long random, String requestForTrial, CompInfo compInfo, String version )
	{
		super( RequestLicenseInfo.class.getName(), "GetKey", product_id, client_id, productId, machine_id, lang, digest, timestamp, random );

		this.requestForTrial = requestForTrial;
		this.compInfo = compInfo;
		this.version = version;
	}

	/**
	 * <P><SPAN CLASS="strong">preWrite</SPAN> is called by <SPAN CLASS="strong">write</SPAN> to update all values in this <SPAN CLASS="strong">RequestLicenseInfo</SPAN>.</P>
	 */
	protected void preWrite()
	{
		super.preWrite();

		updateValue( "request-for-trial", this.requestForTrial );
		
		try
		{
			// Old sub keys are cleared before adding so repeated writes hold at most one CompInfo.
			removeSubKeys( CompInfo.class.getName() );
		}
		catch ( ElementNotFoundExpt enfe )
		{
		}
		
		// Sets computer info as sub key
		if ( compInfo != null )
		{
			addSubKey( compInfo );
		}
		
		updateValue( "version", this.version );
	}

	/**
	 * <P><SPAN CLASS="strong">postRead<SPAN> is called by <SPAN CLASS="strong">read<SPAN> to set all fields from values held in this <SPAN CLASS="strong">RequestLicenseInfo</SPAN>.</P>
	 */
	protected void postRead()
		throws InvalidValueTypeExpt
	{
		super.postRead();

		this.requestForTrial  = getStringValue( "request-for-trial" );
		
		// Tries to get computer info as sub key, in case it is not present, we will use null for the computer information
		try
		{
			this.compInfo = (CompInfo) getSubKey( CompInfo.class.getName() );
		}
		catch ( ElementNotFoundExpt enfe )
		{
			// Unlike RequestLicenseFile, there is no fallback to a root "host" value.
			this.compInfo = null;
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

		if ( ! name.equals( RequestLicenseInfo.class.getName() ) )
		{
			throw new SettingException( "Namespace must be " + RequestLicenseInfo.class.getName() );
		}
	}
	
	
	/**
	 * Convert a byte array to hex string
	 */
	private static String bytesToHex(byte[] bytes) {
	    // Each byte becomes two upper-case hex characters, so 3 bytes give 6 characters.
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking removes sign extension so negative bytes index 0 to 255.
	        v = bytes[j] & 0xFF;
	        hexChars[j << 1] = HEX_DIGITS[v >>> 4];
	        hexChars[(j << 1) + 1] = HEX_DIGITS[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Hex digits for converting a byte array to hex
	 */
	private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Converts a byte array to an upper-case hex string
	 */
	private static String encodeBytesToHex( byte[] bSource ) 
	{
		return bytesToHex( bSource );
	}

	/**
	 * Encode an int value to hex
	 */
	public static String encodeIntToHex( int i )
	{
		// The int is taken as 4 big-endian bytes, giving 8 hex characters after encoding.
		byte[] bs = ByteBuffer.allocate(4).putInt(i).array();

		// Xor each byte with a key starting at 0xAA, incremented per byte
		byte value = 0x00 - 0x56; 
		for ( int k = 0; k < ( null == bs ? 0 : bs.length ); k++ )
			bs[ k ] ^= ( value++ );
		
		return bytesToHex( bs );
	}

	/**
	 * Decodes a hex value to get back a number
	 */
	public static int decodeHexToInt( String sHex )
	{
		// This assumes an even-length hex string; an odd length makes charAt(i+1) throw.
		byte[] bs = new byte[sHex.length()/2];
	    for (int i=0; i<sHex.length(); i+=2)
	    {
	        bs[i/2] = (byte) ((Character.digit(sHex.charAt(i), 16) << 4)
	                             + Character.digit(sHex.charAt(i+1), 16));
	    }
		
		// Xor each byte with a key starting at 0xAA, incremented per byte
		byte value = 0x00 - 0x56; 
		// This is the same XOR sequence as encodeIntToHex, so decode(encode(n)) returns n.
		for ( int k = 0; k < ( null == bs ? 0 : bs.length ); k++ )
			bs[ k ] ^= ( value++ );
		
		return NumberUtil.readInt( bs );
	}
	
	/**
	 * Formats a hex display code to something readable
	 */
	public static String formatDisplayCode( String sLicPayload, String productName )
	{
		// Only the first 8 hex characters (one encoded int) are used.
		if ( sLicPayload.length() > 8 )
		{
			sLicPayload = sLicPayload.substring( 0, 8 );
		}
		
		// The decoded int may be negative, and its digit count then differs from the 9 assumed
		// below.
		String sDisplayCode = Integer.toString( decodeHexToInt( sLicPayload ) );
		
		// Left-padding to 9 digits lets the value split into three groups of three; for example,
		// 1234567 gives "001234567" and "P-001-234-567".
		while ( sDisplayCode.length() < 9 )
		{
			sDisplayCode = "0" + sDisplayCode; 
		}
		
		return productName + "-" + sDisplayCode.substring( 0, 3 ) + "-" + sDisplayCode.substring( 3, 6 ) + "-" + sDisplayCode.substring( 6, 9 );
	}
	
	/**
	 * Decodes the trailing int of a 40-character license key, or returns -1
	 */
	public static int parseTrailingInt( String sLicenseKey )
	{
		int i = -1;
		
		// Any length other than 40 returns -1; the last 8 characters hold the int from
		// buildLicenseKey.
		if ( sLicenseKey.length() == 40 )
		{
			String s = sLicenseKey.substring( sLicenseKey.length() - 8 );
			i = decodeHexToInt( s );
		}
		
		return i;
	}

	/**
	 * Builds the license key
	 */
	public static String buildLicenseKey( String productId, String displayCode, String motherboardUuid, String harddiskUuid, int i )
	{
		// The offsets assume a one-character prefix, as in "P-001-234-567", and pull out the 9
		// digits "001234567".
		String sDisplayCode = displayCode.substring( 2, 5 ) + displayCode.substring( 6, 9 ) + displayCode.substring( 10, 13 );
		
		String s = encodeIntToHex( Integer.parseInt( sDisplayCode ) );
		
		s += generateEncodedMotherboardUuid( productId, motherboardUuid );
		
		s += generateEncodedHardDiskUuid( productId, harddiskUuid );
		
		// The layout is 8 + 12 + 12 + 8 = 40 characters, which is what parseTrailingInt expects.
		s += encodeIntToHex( i );
		
		return s;
	}
	
	/**
	 * Generate Encoded Mother Board UUID
	 */
	public static String generateEncodedMotherboardUuid( String productId, String motherboardUuid ) throws IllegalArgumentException
	{
		if ( productId == null || "".equals( productId ) )
			throw new IllegalArgumentException( "[RequestLicenseInfo.generateEncodedMotherboardUUID] sProductID cannot be null." );

		if ( motherboardUuid == null || "".equals( motherboardUuid ) )
			throw new IllegalArgumentException( "[RequestLicenseInfo.generateEncodedMotherboardUUID] sMotherboardUUID cannot be null." );
		
		// Only the first 12 hex characters of the digest are kept, so the digest must yield at
		// least 6 bytes.
		return encodeBytesToHex( StringUtil.digest( ( productId + motherboardUuid ).getBytes() ) ).toUpperCase().substring( 0, 12 );
	}
	
	/**
	 * Generate Encoded Hard Disk UUID
	 */
	public static String generateEncodedHardDiskUuid( String productId, String harddiskUuid ) throws IllegalArgumentException
	{
		if ( productId == null || "".equals( productId ) )
			throw new IllegalArgumentException( "[RequestLicenseInfo.generateEncodedHardDiskUUID] sProductID cannot be null." );

		if ( harddiskUuid == null || "".equals( harddiskUuid ) )
			throw new IllegalArgumentException( "[RequestLicenseInfo.generateEncodedHardDiskUUID] sHardDiskUUID cannot be null." );
		
		// This matches the motherboard encoding: 12 upper-case hex characters from the digest of
		// productId plus the UUID.
		return encodeBytesToHex( StringUtil.digest( ( productId + harddiskUuid ).getBytes() ) ).toUpperCase().substring( 0, 12 );
	}
	
	/**
	 * Remove dashes from UUID
	 */
	public static String removeDashes( String uuid )
	{
		return uuid.replaceAll("\\-", "");		
	}
	
	/**
	 * Insert dashes to a 32-character UUID
	 */
	public static String insertDashes( String uuid )
	{
		// Strings that are null or not exactly 32 characters long are returned unchanged.
		return uuid == null ? null : uuid.length() != 32 ? uuid : uuid.substring( 0, 8 )  + "-" + 
																 uuid.substring( 8, 12  ) + "-" +
																 uuid.substring( 12, 16 ) + "-" +
																 uuid.substring( 16, 20 ) + "-" +
																 uuid.substring( 20, 32 );
	}

	/**
	 * Whether this license key has trial flag or not
	 * @param sLicenseKey
	 * @return true or false
	 */
	public static boolean hasTrialFlag( String sLicenseKey )
	{
		String sHex = sLicenseKey;
		
		// This assumes an even-length hex string of at least 8 characters, or bs[3] fails.
		byte[] bs = new byte[ ( sHex.length() / 2 ) ];
	    for ( int i = 0; i < sHex.length(); i += 2 )
	    {
	    	byte b = (byte) ( ( ( Character.digit( sHex.charAt( i ), 16 ) << 4 ) + Character.digit( sHex.charAt( i + 1 ), 16 ) ) );
	        bs[ i / 2 ] = b;
	    }
	    
	    // The trial flag is bit 6 of the fourth byte
	    byte b = bs[ 3 ];

	    // The bit is tested after the sign-extending shift; the mask keeps only that bit.
	    byte bFlag = ( byte ) ( ( b >> 6 ) & 0x01 );
	    
	    return bFlag == 0x01 ? true : false;
	}
}
