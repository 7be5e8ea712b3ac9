/*
 * Stores an algorithm name, a mode, a key string and a key length as one setting key. preWrite
 * writes them under "algorithm", "mode", "key" and "key-length", and postRead reads them back from
 * the same names. copyTo copies all four fields plus the allow-multiple flag, and createDefault
 * and clone return such a copy of this object.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public class EncryptionSettings extends Key {
	private String algorithm;

	private String mode;

	private String key;

	private int keyLength;

	public EncryptionSettings() {
		// The default stores the result of StringUtil.encodeKey("") as the key and 128 as the key
		// length.
		this("", "", StringUtil.encodeKey(""), 128);
	}

	public EncryptionSettings(String algorithm, String mode, String key, int keyLength) {
		super("com.ixdaria.obx.cxp.cloud.EncryptionSettings");

		setAllowMultiple(false);

		this.algorithm = algorithm;
		this.mode = mode;
		this.key = key;
		this.keyLength = keyLength;
	}

	public final String getAlgorithm() {
		return this.algorithm;
	}

	public final void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public final String getMode() {
		return this.mode;
	}

	public final void setMode(String mode) {
		this.mode = mode;
	}

	public final String getKey() {
		return this.key;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final int getKeyLength() {
		return keyLength;
	}

	public final void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	protected void preWrite() {
		clearValues();
		updateValue("algorithm", algorithm);
		updateValue("mode", mode);
		updateValue("key", key);
		updateValue("key-length", keyLength);
	}

	/**
	 * There is no fallback here: a type mismatch on any name propagates, and fields assigned
	 * before the failing read keep their new values.
	 */
	protected void postRead() throws SettingException.InvalidValueTypeExpt {
		this.algorithm = getStringValue("algorithm");
		this.mode = getStringValue("mode");
		this.key = getStringValue("key");
		this.keyLength = getIntegerValue("key-length");
	}

	/**
	 * The check only compares the Key's name against this class's namespace string; it does not
	 * look at the algorithm, mode or length.
	 */
	public void validate() throws SettingException {
		String keyName = getKeyName();
		if (!keyName.equals("com.ixdaria.obx.cxp.cloud.EncryptionSettings")) {
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.EncryptionSettings");
		}
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof EncryptionSettings)) {
			return false;
		}

		EncryptionSettings that = (EncryptionSettings) obj;

		if (!StringUtil.isEqual(this.algorithm, that.algorithm))
			return false;
		if (!StringUtil.isEqual(this.mode, that.mode))
			return false;
		if (!StringUtil.isEqual(this.key, that.key))
			return false;
		if (this.keyLength != that.keyLength)
			return false;

		return true;
	}

	/**
	 * The key is appended exactly as stored, so the text holds whatever string the key field
	 * carries.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Encryption Settings: ");
		buffer.append("Algorithm = ").append(this.algorithm).append(", ");
		buffer.append("Mode = ").append(this.mode).append(", ");
		buffer.append("Key = ").append(this.key).append(", ");
		buffer.append("Key Length = ").append(this.keyLength);
		return buffer.toString();
	}

	public final EncryptionSettings createDefault() {
		EncryptionSettings dest = new EncryptionSettings();
		return this.copyTo(dest);
	}

	/**
	 * With a null dest a fresh copy is returned instead; otherwise dest is overwritten in place
	 * and returned so calls can chain.
	 */
	public final EncryptionSettings copyTo(EncryptionSettings dest) {
		if (dest == null)
			return createDefault();

		dest.setAllowMultiple(this.isAllowMultiple());
		dest.algorithm = this.algorithm;
		dest.mode = this.mode;
		dest.key = this.key;
		dest.keyLength = this.keyLength;

		return dest;
	}

	public Object clone() {
		return createDefault();
	}
}
