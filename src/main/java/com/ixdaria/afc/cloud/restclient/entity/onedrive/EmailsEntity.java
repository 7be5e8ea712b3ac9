package com.ixdaria.afc.cloud.restclient.entity.onedrive;

/**
 * The e-mail addresses of a OneDrive user.
 */
public class EmailsEntity {
	private String account;

	public String getAccountEmail() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}
}
