package com.alrero.backup;

/**
 * Checked exception for tar processing errors.
 */
public class TarException extends Exception
{

	/**
	 * <p>
	 * Creates a new TarException object with null as its error detail message.
	 * </p>
	 */
	public TarException()
	{
		super();
	}


	/**
	 * <p>
	 * Creates a new TarException object with the specified error detail message.
	 * </p>
	 * 
	 * @param s
	 *            String
	 */
	public TarException( String s )
	{
		super( s );
	}

}
