/*
 * Maps a region code to a fixed storage host from an unmodifiable six-entry table. An unknown
 * code, a code in other letter case, or null returns null.
 */
package com.alrero.backup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RegionEndpoints {
	private static Map<String, String> hostsByRegion = Collections.unmodifiableMap(new HashMap<String, String>() {
		{
			put("ORD", "storage101.ord1.clouddrive.com");
			put("DFW", "storage101.dfw1.clouddrive.com");
			put("HKG", "storage101.hkg1.clouddrive.com");
			put("LON", "storage101.lon3.clouddrive.com");
			put("IAD", "storage101.iad3.clouddrive.com");
			put("SYD", "storage101.syd2.clouddrive.com");
		}
	});

	public static String getHost(String region) {
		return hostsByRegion.get(region);
	}
}
