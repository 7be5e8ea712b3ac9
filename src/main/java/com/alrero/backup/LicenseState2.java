package com.alrero.backup;

import java.util.ArrayList;

import com.ixdaria.afc.util.NumberUtil;

/** This class represents license information. */
public final class LicenseState2 {
	
	/** The license action string. */
	private String action;
	
	/** The license expiry string. */
	private String expiry;
	
	/** The license reason string. */
	private String reason;
	
	/** The license machine IDs. */
	private ArrayList<String> machineIds;
	
	/** Constructs an empty license state 2. */
	public LicenseState2() {
		// Empty strings and an empty list let the getters return non-null values without any
		// further checks.
		this("", "", "", new ArrayList<String>());
	}
	
	/** Constructs a license state 2. */
	public LicenseState2(String anAction, String aExpiry, String aReason, ArrayList<String> aMachineIds) {
    	action = anAction;
    	expiry = aExpiry;
    	reason = aReason;
    	// The list is stored as given, so getMachineIds returns the caller's own list.
    	machineIds = aMachineIds;
	}
	
	/** Returns the license action. */
	public final String getAction() {
		return action;
	}
	
	/** 
	 * Returns the formatted expiry value, or the raw string if it is not a
	 * number.
	 */
	public final String getExpiry() {
		try {
			// A numeric expiry is parsed as a long and formatted. An empty, non-numeric,
			// out-of-range or null expiry is returned unchanged.
			return NumberUtil.formatSizeShort(Long.parseLong(expiry));
		} catch(Exception e) {
			return expiry;
		}
	}

	/** Returns the license reason. */
	public final String getReason() {
		return reason;
	}

	/** Returns the machine IDs. */
	public final ArrayList<String> getMachineIds() {
		return machineIds;
	}
}
