/*
 * Holds one set of email-report values (host, port, credentials, recipient and sender addresses,
 * and switches and numbers for backup, missed-backup and storage reports) as a single setting key.
 * preWrite clears the Key's named values and stores one per field, and postRead fills the fields
 * back from the same names, so the two name lists must stay in step. equals, toString and copyTo
 * each cover all thirteen fields. createDefault and clone both return a separate copy of this
 * object, not a blank one.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public class EmailReportSettings extends Key {
	private boolean enabled;

	private String smtpHostName;

	/**
	 * The port is kept as a String and stored and read with the string accessors, so nothing here
	 * checks that it is numeric.
	 */
	private String smtpPort;

	private String smtpAuthUser;

	private String smtpAuthPwd;

	private String email;

	private boolean sendBkpRpt;

	private String sendBkpRptMode;

	private boolean sendMissedBkpRpt;

	/**
	 * missedBkpInterval and usage are plain ints, stored with updateValue and read back through
	 * getIntegerValue.
	 */
	private int missedBkpInterval;

	private boolean sendStorageAlert;

	private int usage;

	private String reportSenderEmail;

	public EmailReportSettings() {
		// Booleans start false, ints 0 and strings empty, so a freshly built instance has no null
		// field.
		this(false, "", "", "", "", "", false, "", false, 0, false, 0, "");
	}

	public EmailReportSettings(boolean enabled, String smtpHostName, String smtpPort, String smtpAuthUser, String smtpAuthPwd, String email,
		boolean sendBkpRpt, String sendBkpRptMode, boolean sendMissedBkpRpt, int missedBkpInterval, boolean sendStorageAlert, int usage, String reportSenderEmail)
	{
		// The key name given here is the exact string validate later compares against, so the two
		// must change together.
		super("com.ixdaria.obx.cxp.cloud.EmailReportSettings");

		// Marks this key as not allowed to appear more than once; copyTo carries the flag over to
		// its destination.
		setAllowMultiple(false);

		this.enabled = enabled;
		this.smtpHostName = smtpHostName;
		this.smtpPort = smtpPort;
		this.smtpAuthUser = smtpAuthUser;
		this.smtpAuthPwd = smtpAuthPwd;
		this.email = email;
		this.sendBkpRpt = sendBkpRpt;
		this.sendBkpRptMode = sendBkpRptMode;
		this.sendMissedBkpRpt = sendMissedBkpRpt;
		this.missedBkpInterval = missedBkpInterval;
		this.sendStorageAlert = sendStorageAlert;
		this.usage = usage;
		this.reportSenderEmail = reportSenderEmail;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final String getSmtpHostName() {
		return this.smtpHostName;
	}

	public final void setSmtpHostName(String smtpHostName) {
		this.smtpHostName = smtpHostName;
	}

	public final String getSmtpPort() {
		return this.smtpPort;
	}

	public final void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public final String getSmtpAuthUser() {
		return this.smtpAuthUser;
	}

	public final void setSmtpAuthUser(String smtpAuthUser) {
		this.smtpAuthUser = smtpAuthUser;
	}

	public final String getSmtpAuthPwd() {
		return this.smtpAuthPwd;
	}

	public final void setSmtpAuthPwd(String smtpAuthPwd) {
		this.smtpAuthPwd = smtpAuthPwd;
	}

	public final String getEmail() {
		return this.email;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public final boolean isSendBkpRpt() {
		return sendBkpRpt;
	}

	public final void setSendBkpRpt(boolean sendBkpRpt) {
		this.sendBkpRpt = sendBkpRpt;
	}

	public final String getSendBkpRptMode() {
		return this.sendBkpRptMode;
	}

	public final void setSendBkpRptMode(String sendBkpRptMode) {
		this.sendBkpRptMode = sendBkpRptMode;
	}

	public final boolean isSendMissedBkpRpt() {
		return sendMissedBkpRpt;
	}

	public final void setSendMissedBkpRpt(boolean sendMissedBkpRpt) {
		this.sendMissedBkpRpt = sendMissedBkpRpt;
	}

	public final int getMissedBkpInterval() {
		return missedBkpInterval;
	}

	public final void setMissedBkpInterval(int missedBkpInterval) {
		this.missedBkpInterval = missedBkpInterval;
	}

	public final boolean isSendStorageAlert() {
		return sendStorageAlert;
	}

	public final void setSendStorageAlert(boolean sendStorageAlert) {
		this.sendStorageAlert = sendStorageAlert;
	}

	public final int getUsage() {
		return usage;
	}

	public final void setUsage(int usage) {
		this.usage = usage;
	}

	public final String getReportSenderEmail() {
		return this.reportSenderEmail;
	}

	public final void setReportSenderEmail(String reportSenderEmail) {
		this.reportSenderEmail = reportSenderEmail;
	}

	/**
	 * clearValues runs first so values from an earlier write do not survive alongside the new
	 * ones. Each name must match the one postRead reads; for example enabled is stored as
	 * "enable", not "enabled".
	 */
	protected void preWrite() {
		clearValues();
		updateValue("enable", enabled);
		updateValue("smtp-host-name", smtpHostName);
		updateValue("smtp-port", smtpPort);
		updateValue("smtp-auth-user", smtpAuthUser);
		updateValue("smtp-auth-pwd", smtpAuthPwd);
		updateValue("email", email);
		updateValue("send-bkp-rpt", sendBkpRpt);
		updateValue("send-bkp-rpt-mode", sendBkpRptMode);
		updateValue("send-missed-bkp-rpt", sendMissedBkpRpt);
		updateValue("missed-bkp-interval", missedBkpInterval);
		updateValue("send-storage-alert", sendStorageAlert);
		updateValue("usage", usage);
		updateValue("report-sender-email", reportSenderEmail);
	}

	/**
	 * Values are read in the same order preWrite writes them. If any of the first twelve reads
	 * throws InvalidValueTypeExpt, the exception propagates: fields assigned before it already
	 * hold new values and the rest keep their old ones.
	 */
	protected void postRead() throws SettingException.InvalidValueTypeExpt {
		this.enabled = getBooleanValue("enable");
		this.smtpHostName = getStringValue("smtp-host-name");
		this.smtpPort = getStringValue("smtp-port");
		this.smtpAuthUser = getStringValue("smtp-auth-user");
		this.smtpAuthPwd = getStringValue("smtp-auth-pwd");
		this.email = getStringValue("email");
		this.sendBkpRpt = getBooleanValue("send-bkp-rpt");
		this.sendBkpRptMode = getStringValue("send-bkp-rpt-mode");
		this.sendMissedBkpRpt = getBooleanValue("send-missed-bkp-rpt");
		this.missedBkpInterval = getIntegerValue("missed-bkp-interval");
		this.sendStorageAlert = getBooleanValue("send-storage-alert");
		this.usage = getIntegerValue("usage");
		// Falls back to an empty sender address when the value cannot be read
		try {
			this.reportSenderEmail = getStringValue("report-sender-email");
		} catch (com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt e) {
			this.reportSenderEmail = "";
		}
	}

	/**
	 * The only check is that the key name reported by Key equals the namespace string this class
	 * passes to super; field values are not checked.
	 */
	public void validate() throws SettingException {
		String keyName = getKeyName();
		if (!keyName.equals("com.ixdaria.obx.cxp.cloud.EmailReportSettings")) {
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.EmailReportSettings");
		}
	}

	/**
	 * Booleans and ints are compared by value and strings through StringUtil.isEqual. The first
	 * difference found returns false, and a null or non-EmailReportSettings argument is never
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof EmailReportSettings)) {
			return false;
		}

		EmailReportSettings that = (EmailReportSettings) obj;

		if (this.enabled != that.enabled)
			return false;
		if (!StringUtil.isEqual(this.smtpHostName, that.smtpHostName))
			return false;
		if (!StringUtil.isEqual(this.smtpPort, that.smtpPort))
			return false;
		if (!StringUtil.isEqual(this.smtpAuthUser, that.smtpAuthUser))
			return false;
		if (!StringUtil.isEqual(this.smtpAuthPwd, that.smtpAuthPwd))
			return false;
		if (!StringUtil.isEqual(this.email, that.email))
			return false;
		if (this.sendBkpRpt != that.sendBkpRpt)
			return false;
		if (!StringUtil.isEqual(this.sendBkpRptMode, that.sendBkpRptMode))
			return false;
		if (this.sendMissedBkpRpt != that.sendMissedBkpRpt)
			return false;
		if (this.missedBkpInterval != that.missedBkpInterval)
			return false;
		if (this.sendStorageAlert != that.sendStorageAlert)
			return false;
		if (this.usage != that.usage)
			return false;
		if (!StringUtil.isEqual(this.reportSenderEmail, that.reportSenderEmail))
			return false;

		return true;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Email Report Settings: ");
		buffer.append("Enabled = ").append(this.enabled).append(", ");
		buffer.append("Smtp Host Name = ").append(this.smtpHostName).append(", ");
		buffer.append("Smtp Port = ").append(this.smtpPort).append(", ");
		buffer.append("Smtp Auth User = ").append(this.smtpAuthUser).append(", ");
		buffer.append("Smtp Auth Pwd = ").append(this.smtpAuthPwd).append(", ");
		buffer.append("Email = ").append(this.email).append(", ");
		buffer.append("Send Bkp Rpt = ").append(this.sendBkpRpt).append(", ");
		buffer.append("Send Bkp Rpt Mode = ").append(this.sendBkpRptMode).append(", ");
		buffer.append("Send Missed Bkp Rpt = ").append(this.sendMissedBkpRpt).append(", ");
		buffer.append("Missed Bkp Interval = ").append(this.missedBkpInterval).append(", ");
		buffer.append("Send Storage Alert = ").append(this.sendStorageAlert).append(", ");
		buffer.append("Usage = ").append(this.usage).append(", ");
		buffer.append("Report Sender Email = ").append(this.reportSenderEmail);
		return buffer.toString();
	}

	/**
	 * A default instance is built and then overwritten by copyTo, so the result equals this object
	 * rather than the defaults.
	 */
	public final EmailReportSettings createDefault() {
		EmailReportSettings dest = new EmailReportSettings();
		return this.copyTo(dest);
	}

	/**
	 * A null dest gets a brand-new copy through createDefault; otherwise dest is filled in place
	 * and returned. Strings are shared by reference, which is harmless because they are immutable.
	 */
	public final EmailReportSettings copyTo(EmailReportSettings dest) {
		if (dest == null)
			return createDefault();

		dest.setAllowMultiple(this.isAllowMultiple());
		dest.enabled = this.enabled;
		dest.smtpHostName = this.smtpHostName;
		dest.smtpPort = this.smtpPort;
		dest.smtpAuthUser = this.smtpAuthUser;
		dest.smtpAuthPwd = this.smtpAuthPwd;
		dest.email = this.email;
		dest.sendBkpRpt = this.sendBkpRpt;
		dest.sendBkpRptMode = this.sendBkpRptMode;
		dest.sendMissedBkpRpt = this.sendMissedBkpRpt;
		dest.missedBkpInterval = this.missedBkpInterval;
		dest.sendStorageAlert = this.sendStorageAlert;
		dest.usage = this.usage;
		dest.reportSenderEmail = this.reportSenderEmail;

		return dest;
	}

	/**
	 * Delegates to createDefault, so a clone is a field-by-field copy.
	 */
	public Object clone() {
		return createDefault();
	}
}
