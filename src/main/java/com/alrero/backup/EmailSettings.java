package com.alrero.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;
import javax.mail.internet.AddressException;

/**
 * The mail server, sender and recipients of a test or report mail. Recipients are given as one
 * text with the addresses separated by commas or semicolons.
 */
public final class EmailSettings
{
	private final MailServer smtp;
	private String adminAddress = "";
	private String recipients = "";

	public EmailSettings(MailServer smtp)
	{
		this.smtp = smtp;
	}

	public final MailServer getSmtp()
	{
		return smtp;
	}

	/** The servers to try, here the one server. */
	public final Collection<MailServer> getSmtpList()
	{
		ArrayList<MailServer> list = new ArrayList<MailServer>(1);
		list.add(smtp);
		return list;
	}

	public final void setAdminAddress(String address)
	{
		adminAddress = address == null ? "" : address.trim();
	}

	/** The sender. */
	public final MailAddress getAdminAddress() throws AddressException
	{
		return new MailAddress(adminAddress);
	}

	public final void setRecipients(String recipients)
	{
		this.recipients = recipients == null ? "" : recipients.trim();
	}

	public final String getRecipients()
	{
		return recipients;
	}

	public final Collection<MailAddress> getRecipientList() throws AddressException
	{
		ArrayList<MailAddress> list = new ArrayList<MailAddress>();
		for (StringTokenizer st = new StringTokenizer(recipients, ",;"); st.hasMoreTokens();)
		{
			String address = st.nextToken().trim();
			if (address.length() > 0)
			{
				list.add(new MailAddress(address));
			}
		}
		return list;
	}
}
