/*
 * Holds a display name and a mail address, given directly, defaulted to placeholder text, or
 * parsed from one encoded string by JavaMail's InternetAddress. The fields are set only in the
 * constructors and read through the getters.
 */
package com.alrero.backup;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public final class MailAddress {
    private String personal;
    private String address;

    public MailAddress() {
        this("Empty-Name", "Empty-Address");
    }

    public MailAddress(String personal, String address) {
        this.personal = "";
        this.address = "";
        this.personal = personal;
        this.address = address;
    }

    /**
     * Parses a string such as name followed by an address in angle brackets. Unparsable input
     * makes InternetAddress throw AddressException, so no object is built. Input with no name part
     * leaves personal null.
     */
    public MailAddress(String encodedPersonal_Address) throws AddressException {
        personal = "";
        address = "";
        InternetAddress inetAddress = new InternetAddress(encodedPersonal_Address);
        personal = inetAddress.getPersonal();
        address = inetAddress.getAddress();
    }

    public final String getPersonal() {
        return personal;
    }

    public final String getAddress() {
        return address;
    }
}
