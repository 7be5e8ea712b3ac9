package com.ixdaria.afc.cloud.restclient.entity.onedrive;

/**
 * The signed-in OneDrive user.
 */
public class UserDataEntity {
	private String id;
	private String name;
	private String first_name;
	private String last_name;
	private EmailsEntity emails;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public EmailsEntity getEmails() {
		return emails;
	}

	public void setEmails(EmailsEntity emails) {
		this.emails = emails;
	}
}
