package com.alrero.backup;

/**
 * Common parent for the more specific tar exceptions.
 */
public abstract class AbstractTarException extends TarException
{

	/**
	 * <p>
	 * Creates a new AbstractTarException object with null as its error detail message.
	 * </p>
	 */
	public AbstractTarException()
	{
		super();
	}


	/**
	 * <p>
	 * Creates a new AbstractTarException object with the specified error detail message.
	 * </p>
	 * 
	 * @param s
	 *            String
	 */
	public AbstractTarException( String s )
	{
		super( s );
	}

}
