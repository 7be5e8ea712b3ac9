package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.restclient.ProxyServer;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.EmailsEntity;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.UserDataEntity;

/**
 * Exposes the OneDrive user's id and identity. The identity is the account
 * email if present, otherwise the name, otherwise first and last name.
 */
final class OneDriveProxyServer implements ProxyServer
{

	/**
	 * Holds only the user entity; the storage service passed to the constructor is not kept.
	 */
	private UserDataEntity userData;

	OneDriveProxyServer( OneDriveStorageService storageService, UserDataEntity entity )
	{
		userData = entity;
	}

	@Override
	public final String getHost()
	{
		return userData.getId();
	}

	/**
	 * The identity falls back from account email to name to "first last"; with no emails object
	 * and no names it yields "null null".
	 */
	@Override
	public final String getPort()
	{
	  EmailsEntity emails = userData.getEmails();
	  return emails != null ? emails.getAccountEmail() : ( userData.getName() != null ? userData.getName() : userData.getFirst_name() + " " + userData.getLast_name() );
	}

}
