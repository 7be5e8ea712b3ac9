/*
 * Holds a quota and an available amount as two longs, set and read through plain accessors without
 * checks.
 */
package com.ixdaria.afc.cloud.restclient.entity.onedrive;

public class QuotaEntity {
	/**
	 * Both values stay zero until their setters are called.
	 */
	private long lQuota;
	private long lAvailable;

	public long getQuota() {
		return lQuota;
	}
	
	public void setQuota(long lQuota) {
		this.lQuota = lQuota;
	}

	public long getAvailable() {
		return lAvailable;
	}
	
	public void setAvailable(long lAvailable) {
		this.lAvailable = lAvailable;
	}
}
