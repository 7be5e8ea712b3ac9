/*
 * Gives JavaMail a fixed username and password when an SMTP server asks for authentication.
 */
package com.alrero.backup;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class SmtpAuthenticator extends Authenticator {
    private String username;
    private String password;

    public SmtpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * JavaMail calls this on demand, and each call builds a new PasswordAuthentication from the
     * stored pair.
     */
    public final PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
