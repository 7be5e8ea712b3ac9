package com.ixdaria.afc.db.bdb;

/**
 * <b>RowID.java</b>
 */
public final class RowID
{
	/**
	 * Manage row id
	 */
	private long rowNumber;

	/**
	 * return new instance of row id
	 * @param other
	 */
	public RowID( RowID other )
	{
		// A null argument gives row number -1.
		this(other == null ? -1 : other.rowNumber);
	} // end RowID


	/**
	 * return new instance of row id
	 * @param rowNumber
	 */
	public RowID( long rowNumber )
	{
		this.rowNumber = rowNumber;
	} // end RowID


	/**
	 * return row number
	 * @return row number
	 */
	public final long getRowNumber()
	{
		return rowNumber;
	} // end getRowNumber


	/**
	 * Throws instead of returning false when the argument is not a RowID, null included.
	 */
	@Override
	public final boolean equals( Object o )
	{
		if (!( o instanceof RowID ))
		{
			throw new RuntimeException( "[IBptree.RowID] other is not of RowID type!" );
		}
		RowID other;
		other = (RowID) o;
		if (rowNumber == other.rowNumber)
		{
			return true;
		}
		return false;
	}// end equals

	@Override
	public final int hashCode()
	{
		// Only the low 32 bits are used, so row numbers differing by a multiple of 2^32 share a
		// hash.
		return (int) rowNumber;
	} // end hashCode


	@Override
	public final String toString()
	{
		// Prefix is the letter O and x, not zero and x.
		return ( new StringBuilder( "Ox" ) ).append( Long.toHexString( rowNumber ) ).toString();
	} // end toString
} // end RowID
