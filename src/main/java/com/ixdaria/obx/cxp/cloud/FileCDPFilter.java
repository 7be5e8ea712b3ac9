/*
 * A Filter variant whose include flag is fixed at false. Its constructors chain down to the Filter
 * constructor with that flag, and getInclude and setInclude keep it there. equals compares every
 * field, including the pattern list. createDefault, duplicate and clone all produce a copy of this
 * filter through copyTo.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;

public class FileCDPFilter extends Filter {
	public FileCDPFilter() {
		this("File CDP Filter", "C:\\", "START_WITH", false, false, false, new ArrayList<Pattern>());
	}

	public FileCDPFilter(String name, String topDir, String type, boolean only, boolean applyToDir, boolean applyToFile, ArrayList<Pattern> patterns) {
		// The id is the current time in milliseconds as text, so two filters created in the same
		// millisecond get the same id; FileCDPSettings matches filters by id.
		this(Long.toString(System.currentTimeMillis()), name, topDir, type, only, applyToDir, applyToFile, patterns);
	}

	public FileCDPFilter(String id, String name, String topDir, String type, boolean only, boolean applyToDir, boolean applyToFile,
		ArrayList<Pattern> patterns) {
		this(id, name, topDir, type, only, applyToDir, applyToFile, patterns, false);
	}

	public FileCDPFilter(String id, String name, String topDir, String type, boolean only, boolean applyToDir, boolean applyToFile,
		ArrayList<Pattern> patterns, boolean matchFullPathOnly) {
		// The sixth argument passed to Filter is the include flag, always false for this class.
		super("com.ixdaria.obx.cxp.cloud.FileCDPFilter", id, name, topDir, type, false, only, applyToDir, applyToFile, patterns, matchFullPathOnly);
	}

	// The include flag is fixed to false for CDP filters
	public final boolean getInclude() {
		return false;
	}

	/**
	 * The argument is ignored, so include keeps the false value given at construction.
	 */
	public final void setInclude(boolean include) {

	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof FileCDPFilter))
			return false;

		FileCDPFilter that = (FileCDPFilter) obj;

		if (!StringUtil.isEqual(this.id, that.id))
			return false;
		if (!StringUtil.isEqual(this.name, that.name))
			return false;
		if (!StringUtil.isEqual(this.type, that.type))
			return false;
		if (!StringUtil.isEqual(this.topDir, that.topDir))
			return false;
		if (this.include != that.include)
			return false;
		if (this.only != that.only)
			return false;
		if (this.applyToDir != that.applyToDir)
			return false;
		if (this.applyToFile != that.applyToFile)
			return false;
		// The patterns are compared with ArrayList.equals, so each pair of Pattern elements must
		// be equal and in the same order.
		if (!this.patterns.equals(that.patterns))
			return false;
		if (this.matchFullPathOnly != that.matchFullPathOnly)
			return false;
		return true;
	}

	public final FileCDPFilter createDefault() {
		FileCDPFilter dest = new FileCDPFilter();
		return this.copyTo(dest);
	}

	/**
	 * The patterns list that dest ends up with is the one copyPatterns returns when given this
	 * list and dest's current one. Every other field is assigned directly.
	 */
	protected final FileCDPFilter copyTo(FileCDPFilter dest) {
		if (dest == null)
			return createDefault();

		dest.setAllowMultiple(this.isAllowMultiple());
		dest.id = this.id;
		dest.name = this.name;
		dest.type = this.type;
		dest.topDir = this.topDir;
		dest.include = this.include;
		dest.only = this.only;
		dest.applyToDir = this.applyToDir;
		dest.applyToFile = this.applyToFile;
		dest.patterns = copyPatterns(this.patterns, dest.patterns);
		dest.matchFullPathOnly = this.matchFullPathOnly;

		return dest;
	}

	/**
	 * Returns the copy typed as the Filter base, so callers that hold only a Filter can duplicate
	 * it.
	 */
	public final Filter duplicate() {
		return createDefault();
	}

	public Object clone() {
		return createDefault();
	}
}
