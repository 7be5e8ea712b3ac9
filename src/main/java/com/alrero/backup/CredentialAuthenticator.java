/*
 * Answers every credential request from the java.net authentication machinery with the same user
 * name and password given at construction.
 */
package com.alrero.backup;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final
class CredentialAuthenticator
extends Authenticator
{
	private String userName = null;
	private String password = null;
	
	public
	CredentialAuthenticator( final VmHostServer vmHostServer, final String userName, final String password )
	{
		super();
		
		this.userName = userName;
		this.password = password;
	}
	
	protected final
	PasswordAuthentication getPasswordAuthentication()
	{
		// A new char array is built on each request, so password must be non-null by the time a
		// server asks for credentials.
		return ( new PasswordAuthentication( userName, password.toCharArray() ) );
	}
}
