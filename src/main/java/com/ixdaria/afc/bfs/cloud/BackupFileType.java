package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * Available file types for backup
 */
public enum BackupFileType
{
	DIR("T"),
	FILE("F"),
	DELTA_DIFF("D"),
	DELTA_INC("I"),

	// For Checksum
	CHECKSUM("C"),
	CHECKSUM_DELTA("CD"),
	LINK("LD"), // for link
	LINK_CHECKSUM("LC"), // for link checksum
	
	// Temporary types
	FILE_TMP("FT"),
	CHECKSUM_TMP("CT"),
	CHECKSUM_DELTA_TMP("CDT"),
	DELTA_DIFF_TMP("DT"),
	DELTA_INC_TMP("IT");

	/**
	 * a constant prefix added to the name of each backup file in cloud
	 */
	private String code;

	/**
	 * private constructor to create a new BackupFileType instance
	 */
	private BackupFileType(String code)
	{
		this.code = code;
	}

	/**
	 * return the constant prefix of a BackupFileType instance which will be added to the
	 * name of each backup file in cloud
	 */
	public final String getCode()
	{
		return code;
	}

	/**
	 * The type code BackupFile uses for this type.
	 */
	public final byte getValue()
	{
		return BackupFile.getTypeCode(code);
	}

	/**
	 * return true if the constant prefix of a BackupFileType instance matches the specified
	 * piteCode
	 */
	public final boolean matchesCode(String piteCode)
	{
		return this.code.equals(piteCode);
	}

	/**
	 * return the BackupFileType instance with a prefix matching the specified piteCode
	 */
	public final static BackupFileType fromCode(String piteCode)
	{
		// A linear scan over a copy of all values; codes are distinct, so at most one constant
		// matches.
		BackupFileType[] aBFT = BackupFileType.copyValues();
		for(BackupFileType bft: aBFT)
		{
			if(bft.code.equals(piteCode) )
			{
				return bft;
			}
		}
		// A CbfsException escapes without a throws clause; an unknown or null code reaches here,
		// since equals on null is false.
		throw BackupFileType.<RuntimeException>sneakyThrow(new CbfsException("[IConstant.BackupFileType.getInstance] Invalid type '" + piteCode + "'"));
	}
	
	/**
	 * Return true if the passed in value object is a checksum
	 */
	public final boolean isChecksum()
	{
		// Only the five checksum codes count; LINK and the other types are not checksums.
		if ( this == BackupFileType.LINK_CHECKSUM
		||	 this == BackupFileType.CHECKSUM
		||	 this == BackupFileType.CHECKSUM_DELTA
		||	 this == BackupFileType.CHECKSUM_TMP
		||	 this == BackupFileType.CHECKSUM_DELTA_TMP)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * return an array cloned from all values of this enumeration
	 */
	public final static BackupFileType[] copyValues()
	{
		// Cloned so callers cannot change the shared values array.
		return values().clone();
	}

	/**
	 * throw the given exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast lets the caller choose T, so a checked exception passes through
		// undeclared.
		throw (T) thrown;
	}
}
