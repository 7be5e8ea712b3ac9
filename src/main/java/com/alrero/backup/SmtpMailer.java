/*
 * Sends plain-text mail, with optional attachments, through a list of SMTP servers tried in order.
 * send() forwards to sendToServers, which tries each server with its credentials and, after a
 * SendFailedException, once more without them; the first successful send ends the loop.
 * sendViaServer builds a fresh JavaMail session from a copy of the system properties, then builds
 * and sends one message. Three system properties, read once at class load, choose a mail.host
 * override and which extra X-Mailer headers are added.
 */
package com.alrero.backup;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public final class SmtpMailer {
    /**
     * Null when the property is unset; in that case mail.host is set only for senders matched by
     * the domain check below.
     */
    private static final String mailHost = System
        .getProperty("com.ixdaria.afc.mail.SMTPMailer.mailHost");
    /**
     * This flag and the next are true only for the value true in any letter case; unset properties
     * give false.
     */
    private static final boolean useDesknowHeaders = "true".equalsIgnoreCase(System
        .getProperty("com.ixdaria.afc.mail.SMTPMailer.useDesknowXHeaders"));
    private static final boolean useOutlookHeaders = "true".equalsIgnoreCase(System
        .getProperty("com.ixdaria.afc.mail.SMTPMailer.useOutlookXHeaders"));

    public static void send(Collection servers, MailAddress from, Collection to, String subject,
                            String body) throws IOException {
        File files[] = null;
        String fileNames[] = null;
        String charset;
        charset = "utf-8";
        // No attachments are passed, so sendViaServer takes the single-part text path.
        sendToServers(servers, from, to, null, null, subject, body, files, fileNames, charset);
    }

    private static void sendToServers(Collection servers, MailAddress from, Collection to,
                                      Collection cc, Collection bcc, String subject, String body,
                                      File files[], String fileNames[], String charset)
        throws IOException {
        StringBuffer errorMessage = new StringBuffer(256);
        // An empty server collection skips the loop and ends in an IOException whose message lists
        // no servers.
        for (Iterator i = servers.iterator(); i.hasNext();) {
            MailServer server = (MailServer) i.next();
            String host = server.getHost();
            String username = server.getUsername();
            String password = server.getPassword();
            try {
                // A SendFailedException from the authenticated attempt triggers the retry below.
                // Any other exception, or a failure of the retry, is logged and recorded, and the
                // loop moves on to the next server.
                try {
                    sendViaServer(host, from, to, null, null, subject, body, username, password, files,
                        fileNames, charset);
                    return;
                } catch (SendFailedException e) {
                    // retry the same server without authentication
                    sendViaServer(host, from, to, null, null, subject, body, null, null, files,
                        fileNames, charset);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Collects one line per failed server, so the final exception reports all of them.
                errorMessage.append("Server=" + host + ": " + e.getMessage());
                errorMessage.append(System.getProperty("line.separator"));
            }
        }

        throw new IOException("Unable to send email " + errorMessage.toString());
    }

    private static void sendViaServer(String server, MailAddress from, Collection to, Collection cc,
                                      Collection bcc, String subject, String body, String username,
                                      String password, File files[], String fileNames[],
                                      String charset) throws MessagingException, IOException {
        // Cloning keeps the per-send settings out of the global system properties while inheriting
        // any mail settings already set there.
        Properties props = (Properties) System.getProperties().clone();
        props.put("mail.from", from.getAddress());
        props.put("mail.transport.protocol", "SMTP");
        String localHost = "";
        // A failed local name lookup throws out of sendViaServer and counts as a failure of this
        // server.
        localHost = InetAddress.getLocalHost().getHostName();
        // An empty host name falls back to a fixed placeholder.
        if (localHost == null || "".equals(localHost))
            localHost = "dummy.dummy-domain.com";
        props.put("mail.smtp.localhost", localHost);
        boolean isVendorSender = from.getAddress().toLowerCase().endsWith("vendor.example");
        // The system property wins over the domain-based default.
        if (mailHost != null)
            props.put("mail.host", mailHost);
        else if (isVendorSender)
            props.put("mail.host", "mail.vendor.example");
        String smtpHost;
        // Splits at the first colon, so a server value name:2525 gives host name and port 2525;
        // without a colon the JavaMail default port applies.
        int portPos = server.indexOf(":");
        if (portPos == -1) {
            smtpHost = server;
            props.put("mail.smtp.host", smtpHost);
        } else {
            smtpHost = server.substring(0, portPos);
            props.put("mail.smtp.host", smtpHost);
            String smtpPort = server.substring(portPos + 1);
            props.put("mail.smtp.port", smtpPort);
        }
        props.put("mail.smtp.starttls.enable", true);
        Session session = null;
        // Authentication is turned on only with a non-empty username and a non-null password.
        // Otherwise no authenticator is passed, which is also how the retry runs.
        if (username != null && password != null && !"".equals(username)) {
            props.put("mail.smtp.auth", true);
            session = Session.getInstance(props, new SmtpAuthenticator(username, password));
        } else {
            props.put("mail.smtp.auth", false);
            session = Session.getInstance(props, null);
        }
        Message msg;
        MimeMultipart mp;
        msg = new MimeMessage(session);
        // A null subject is sent as the word null.
        if (subject == null)
            subject = "null";
        msg.setSubject(MimeUtility.encodeText(subject, "utf-8", null));
        msg.setSentDate(new Date());
        msg.setFrom(new InternetAddress(from.getAddress(), from.getPersonal(), "utf-8"));
        // Each recipient list is converted, in iteration order, into an array sized from the
        // collection, with names encoded as UTF-8.
        if (to != null) {
            int i = 0;
            InternetAddress inetAddresses[] = new InternetAddress[to.size()];
            for (Iterator it = to.iterator(); it.hasNext();) {
                MailAddress toAddress = (MailAddress) it.next();
                InternetAddress toInetAddress = new InternetAddress(toAddress.getAddress(),
                    toAddress.getPersonal(), "utf-8");
                inetAddresses[i] = toInetAddress;
                i++;
            }
            msg.addRecipients(javax.mail.Message.RecipientType.TO, inetAddresses);
        }
        if (cc != null) {
            int i = 0;
            InternetAddress inetAddresses[] = new InternetAddress[cc.size()];
            for (Iterator it = cc.iterator(); it.hasNext();) {
                MailAddress ccAddress = (MailAddress) it.next();
                InternetAddress ccInetAddress = new InternetAddress(ccAddress.getAddress(),
                    ccAddress.getPersonal(), "utf-8");
                inetAddresses[i] = ccInetAddress;
                i++;
            }
            msg.addRecipients(javax.mail.Message.RecipientType.CC, inetAddresses);
        }
        if (bcc != null) {
            int i = 0;
            InternetAddress inetAddresses[] = new InternetAddress[bcc.size()];
            for (Iterator it = bcc.iterator(); it.hasNext();) {
                MailAddress bccAddress = (MailAddress) it.next();
                InternetAddress bccInetAddress = new InternetAddress(bccAddress.getAddress(),
                    bccAddress.getPersonal(), "utf-8");
                inetAddresses[i] = bccInetAddress;
                i++;
            }
            msg.addRecipients(javax.mail.Message.RecipientType.BCC, inetAddresses);
        }
        // The first header pair takes priority. The alternative X-Mailer is used for senders in
        // the checked domain or when its flag is set.
        if (useOutlookHeaders) {
            msg.setHeader("X-Mailer", "Microsoft Office Outlook, Build 11.0.6353");
            msg.setHeader("X-MimeOLE", "Produced By Microsoft MimeOLE V6.00.2900.3138");
        } else if (isVendorSender || useDesknowHeaders)
            msg.setHeader("X-Mailer", "DeskNow 3.2.8");
        // Without attachments, the body is sent as a single quoted-printable text part in the
        // given charset.
        if (files == null || files.length == 0) {
            msg.setContent(body, "text/plain; charset=" + charset);
            msg.setHeader("Content-Transfer-Encoding", "quoted-printable");
            Transport.send(msg);
            return;
        }
        // With attachments, the body is the first part of a multipart/mixed message. Each file
        // follows as a part named by the matching entry of fileNames, which must be at least as
        // long as files.
        mp = new MimeMultipart("mixed");
        {
            MimeBodyPart mbp = new MimeBodyPart();
            TextDataSource tds = new TextDataSource(body, "", charset);
            mbp.setDataHandler(new DataHandler(tds));
            mbp.addHeader("Content-Type", "text/plain; charset=" + charset);
            mp.addBodyPart(mbp);
        }
        for (int i = 0; files != null && i < files.length; i++) {
            MimeBodyPart mbp = new MimeBodyPart();
            FileDataSource fds = new FileDataSource(files[i]);
            mbp.setDataHandler(new DataHandler(fds));
            mbp.setFileName(MimeUtility.encodeText(fileNames[i], "utf-8", null));
            mp.addBodyPart(mbp);
        }

        msg.setContent(mp);
        Transport.send(msg);
        return;
    }
}
