/*
 * CDP settings for files: the base fields plus an exclude-system-files switch, a maximum file size
 * and an ordered list of FileCDPFilter sub-keys identified by id. preWrite adds each filter as a
 * sub-key, and postRead rebuilds the list from the stored sub-keys, keeping one entry per id.
 * copyTo, createDefault and clone all route through copyFrom, which writes this object's values
 * into another FileCDPSettings. That merge reuses the destination's filter objects where ids
 * match.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.alrero.backup.BackupSetActions;

import java.util.ArrayList;
import java.util.Collection;

public class FileCDPSettings extends AbstractCDPSettings {
	private boolean excludeSystemFiles;

	private long maxFileSize;

	private ArrayList<FileCDPFilter> filters;

	public FileCDPSettings() {
		// Defaults: empty computer name, backup interval 30, system files excluded, max file size
		// 0, and an empty filter list.
		this("", 30, true, 0L, new ArrayList<FileCDPFilter>());
	}

	public FileCDPSettings(String computerName, int backupInterval, boolean excludeSystemFiles, long maxFileSize, ArrayList<FileCDPFilter> filters) {
		super("com.ixdaria.obx.cxp.cloud.FileCDPSettings", computerName, backupInterval);
		this.excludeSystemFiles = excludeSystemFiles;
		this.maxFileSize = maxFileSize;
		this.filters = filters;
	}

	public final boolean isExcludeSystemFiles() {
		return this.excludeSystemFiles;
	}

	public final void setExcludeSystemFiles(boolean excludeSystemFiles) {
		this.excludeSystemFiles = excludeSystemFiles;
	}

	public final long getMaxFileSize() {
		return this.maxFileSize;
	}

	public final void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	/**
	 * Linear search by id that returns the first match. It returns -1 for a null or empty list or
	 * a null id, and id.equals tolerates filters whose id is null.
	 */
	private static int indexOfFilter(ArrayList<FileCDPFilter> filters, String id) {
		if (filters == null || filters.isEmpty() || id == null)
			return -1;
		int len = filters.size();
		for (int i = 0; i < len; i++) {
			FileCDPFilter filter = (FileCDPFilter) filters.get(i);
			if (id.equals(filter.getId()))
				return i;
		}
		return -1;
	}

	/**
	 * A filter whose id is already present replaces that entry at the same index, so order is
	 * kept; otherwise it is appended. Example: ids [a,b] plus a new b gives [a,b'], while a new c
	 * gives [a,b,c].
	 */
	private static void replaceOrAddFilter(ArrayList<FileCDPFilter> filters, FileCDPFilter filter) {
		if (filters == null || filter == null)
			return;
		int index = indexOfFilter(filters, filter.getId());
		if (index != -1) {
			filters.remove(index);
			filters.add(index, filter);
		} else {
			filters.add(filter);
		}
	}

	/**
	 * This is the live list, not a copy, so changes made through it are what preWrite adds on the
	 * next write.
	 */
	public final ArrayList<FileCDPFilter> getFilters() {
		return this.filters;
	}

	/**
	 * The base values are written first, then the two scalar values, then each filter in list
	 * order as a sub-key.
	 */
	protected void preWrite() {
		super.preWrite();
		updateValue("exclude-system-files", this.excludeSystemFiles);
		updateValue("max-file-size", this.maxFileSize);
		if (this.filters != null) {
			for (FileCDPFilter filter : this.filters)
				addSubKey(filter);
		}
	}

	/**
	 * The existing list is cleared rather than replaced, so a reference obtained earlier from
	 * getFilters sees the reloaded contents.
	 */
	protected void postRead() throws SettingException.InvalidValueTypeExpt {
		super.postRead();
		this.excludeSystemFiles = getBooleanValue("exclude-system-files");
		this.maxFileSize = getLongValue("max-file-size");

		if (this.filters != null) {
			this.filters.clear();
		} else {
			this.filters = new ArrayList<>();
		}

		Collection subKeys = null;

		// A missing filter sub-key is caught and treated as "no filters", leaving the list empty
		// instead of failing the read.
		try {
			subKeys = getSubKeys("com.ixdaria.obx.cxp.cloud.FileCDPFilter");
		} catch (SettingRuntimeException.ElementNotFoundExpt localElementNotFoundExpt) {
		}

		if (subKeys != null)
			for (Key key : (Collection<Key>) subKeys) {
				if (key instanceof FileCDPFilter) {
					FileCDPFilter filter = (FileCDPFilter) key;
					// Each sub-key is copied, so the list holds new objects rather than the
					// sub-keys themselves. A later sub-key with a repeated id replaces the earlier
					// one in place.
					filter = filter.createDefault();
					if (this.filters == null)
						this.filters = new ArrayList<>();
					replaceOrAddFilter(this.filters, filter);
				}
			}
	}

	public void validate() {
	}

	public boolean equals(Object obj) {
		if ((obj != null) && ((obj instanceof FileCDPSettings))) {
			if (!super.equals(obj)) {
				return false;
			} else {
				FileCDPSettings that = (FileCDPSettings) obj;

				if (this.excludeSystemFiles != that.excludeSystemFiles) {
					return false;
				} else if (this.maxFileSize != that.maxFileSize) {
					return false;
				} else if (!BackupSetActions.areListsEqual(this.filters, that.filters)) {
					return false;
				} else {
					return true;
				}
			}
		}

		return false;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("File CDP Settings: ");
		buffer.append("Computer Name = ").append(getComputerName()).append(", ");
		buffer.append("Backup Interval = ").append(getBackupInterval()).append(", ");
		buffer.append("Exclude System Files = ").append(this.excludeSystemFiles).append(", ");
		buffer.append("Max File Size = ").append(this.maxFileSize).append(", ");
		buffer.append("Filter List = [").append(BackupSetActions.listToString(this.filters)).append("]");

		return buffer.toString();
	}

	/**
	 * Despite the name, src is the destination: this object's values are copied into it and it is
	 * returned. A null argument yields a new default instance filled from this object. Any other
	 * subtype throws RuntimeException.
	 */
	private FileCDPSettings copyFrom(AbstractCDPSettings src) {
		if (src == null)
			return newDefaultSettings();
		if (!(src instanceof FileCDPSettings))
			throw new RuntimeException("Incompatible type for cloning, FileCDPSettings object is required.");

		FileCDPSettings dest = (FileCDPSettings) src;

		super.copyTo(dest);

		dest.excludeSystemFiles = this.excludeSystemFiles;

		dest.maxFileSize = this.maxFileSize;

		dest.filters = mergeFilters(this.filters, dest.filters);

		return dest;
	}

	private FileCDPSettings newDefaultSettings() {
		FileCDPSettings settings = new FileCDPSettings();

		return copyFrom(settings);
	}

	/**
	 * Returns a list ordered like src, in which filters whose id already exists in dest are the
	 * dest objects overwritten with src values and the rest are fresh copies. Example: src [a,c],
	 * dest [b,a] gives [a(dest's object), c(new)], and b is dropped. The dest list object itself
	 * is reused, but a null src returns null.
	 */
	private static ArrayList<FileCDPFilter> mergeFilters(ArrayList<FileCDPFilter> src, ArrayList<FileCDPFilter> dest) {
		if (src == null)
			return null;
		if (dest == null) {
			dest = new ArrayList<>(src.size());
		}
		ArrayList<FileCDPFilter> tmp = new ArrayList<>(src.size());
		for (FileCDPFilter f : src) {
			FileCDPFilter f2 = null;
			int index = indexOfFilter(dest, f.getId());
			if (index == -1) {
				f2 = f.createDefault();
			} else {
				f2 = f.copyTo(dest.remove(index));
			}

			tmp.add(f2);
		}

		ArrayList<FileCDPFilter> ret = dest;
		ret.clear();
		ret.addAll(tmp);
		return ret;
	}

	/**
	 * Delegates to copyFrom, so dest must be a FileCDPSettings or null.
	 */
	public final AbstractCDPSettings copyTo(AbstractCDPSettings dest) {
		return copyFrom(dest);
	}

	public final AbstractCDPSettings createDefault() {
		return newDefaultSettings();
	}

	/**
	 * Like createDefault, this returns a new FileCDPSettings filled from this object, with its
	 * filters copied.
	 */
	public Object clone() {
		return newDefaultSettings();
	}
}
